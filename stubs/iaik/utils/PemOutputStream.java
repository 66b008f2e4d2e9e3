/*
 * Stand-in for IAIK-JCE (iaik.utils): PEM writing with the JDK's Base64.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Collects the bytes written to it and, on close, writes them to the underlying stream as the
 * header line, Base64 in 64-character lines, and the footer line.
 */
public class PemOutputStream extends FilterOutputStream {
    private final String header;

    private final String footer;

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public PemOutputStream(OutputStream out, String header, String footer) {
        super(out);
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void write(int b) {
        data.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        String base64 = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(data.toByteArray());
        out.write((header + "\n" + base64 + "\n" + footer + "\n").getBytes(StandardCharsets.US_ASCII));
        super.close();
    }
}
