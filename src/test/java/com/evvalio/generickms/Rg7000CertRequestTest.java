/*
 * Drives a connected RG7000 session through its Swing menus and dialogs to generate RSA key pairs,
 * then creates certificate requests from them and checks the saved files byte by byte. The key
 * pairs are generated once in connectAndGenerate and shared by every test through the static kms
 * field. Each dialog handler is registered with Gui.answer before the menu choice that opens the
 * dialog. The PKCS#10 request is checked by the openssl tool. The VSDC and M/Chip signatures are
 * opened with the pair's public key through recover and compared with blocks rebuilt here.
 */
package com.evvalio.generickms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.AuthenticKey;

/**
 * Jobs 16 and 23 on an RG7000: RSA key pairs generated through Crypto › Generate › Asymmetric
 * key, and certificate requests made from them in the four layouts, each checked by recovering
 * what was signed.
 */
class Rg7000CertRequestTest {
    /**
     * One connected session shared by all tests; later tests look up rows created by the setup and
     * by other tests.
     */
    private static Kms kms;

    /**
     * Static, so every request folder in one run lives under the same directory; request can
     * create each layout's folder only once.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void connectAndGenerate() throws Exception {
        kms = Gui.startConnected("RG7000", "t4");
        // Copies counts from the given issue number: issue 1 with 2 copies yields RSA(1) and
        // RSA(2), both with exponent 65537. RSA(5) alone uses exponent 3.
        generate("1", "65537", "2");
        generate("5", "3", "1");
    }

    /** Crypto › Generate › Asymmetric key: 1024-bit RSA_CRT keys RSA(issue), … */
    private static void generate(final String issue, final String exponent, final String copies) throws Exception {
        Gui.answer("Generate Asymmetric Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "RSA", issue);
            // Three integer fields, filled in order as key size, public exponent and number of
            // copies.
            List<IntegerTextField> fields = Gui.findAll(w, IntegerTextField.class);
            Gui.type(fields.get(0), "1024");
            Gui.type(fields.get(1), exponent);
            Gui.type(fields.get(2), copies);
            Gui.click(w, "Generate");
        });
        Gui.choose(kms, "Crypto", "Generate", "Asymmetric key");
    }

    @Test
    void generatesRequestedNumberOfRsaKeyPairs() throws Exception {
        // Each generated pair shows as two rows, one with the C# prefix and one with the P#
        // prefix.
        for (String id : new String[] {"C#RSA(1)#", "P#RSA(1)#", "C#RSA(2)#", "P#RSA(2)#"}) {
            assertTrue(kms.getKeyTableItemAt(Gui.row(kms, id)).getKey().getEncodingAlgorithm().isRSA(), id);
        }
        assertEquals(BigInteger.valueOf(65537), publicKey("RSA(2)").getPublicExponent());
        assertEquals(1024, publicKey("RSA(1)").getModulus().bitLength());
    }

    /** While its pairs are generated the dialog takes no input: no second Generate, no edit. */
    @Test
    void dialogTakesNoInputWhileGenerating() throws Exception {
        // A one-element array, so the lambda can hand the enabled state back to the test thread.
        final boolean[] enabled = new boolean[1];
        Gui.answer("Generate Asymmetric Key", (Consumer<Window>) w -> {
            Gui.keyId(w, "RSA", "11");
            List<IntegerTextField> fields = Gui.findAll(w, IntegerTextField.class);
            Gui.type(fields.get(0), "1024");
            Gui.type(fields.get(2), "2");
            // The click runs on the event thread and the read follows it at once, so isEnabled is
            // sampled while the pairs are still being generated.
            Gui.onEdt(() -> Gui.button(w, "Generate").doClick());
            enabled[0] = w.isEnabled();
        });
        Gui.choose(kms, "Crypto", "Generate", "Asymmetric key");
        assertFalse(enabled[0]);
        // Issue 11 with 2 copies should end at RSA(12), which shows the generation finished after
        // the click.
        assertTrue(Gui.row(kms, "P#RSA(12)#") > 0);
    }

    private static RSAPublicKey publicKey(String id) throws Exception {
        // The C# row's key is cast to AuthenticKey, and its extracted public key is parsed as a
        // PKCS#1 RSAPublicKey.
        return RSAPublicKey.getInstance(((AuthenticKey) kms.getKeyTableItemAt(Gui.row(kms, "C#" + id + "#")).getKey()).extractPublicKey());
    }

    /** The text field beside this label where it shows. */
    private static JTextComponent field(Window w, final String label) {
        // Only a showing label counts, because the layouts' panels can carry the same label text,
        // such as iin in VSDC and M/Chip.
        JLabel l = Gui.find(w, JLabel.class, c -> label.equals(c.getText()) && c.isShowing());
        // Takes the component right after the label in its parent's child order; this depends on
        // the layout adding each field directly after its label.
        return (JTextComponent) l.getParent().getComponent(Arrays.asList(l.getParent().getComponents()).indexOf(l) + 1);
    }

    /** Crypto › Create Certificate Request for the pair RSA(issue) in this layout, saved in a new folder. */
    private static File request(String issue, final String layout, String saveTitle, final String... labelsAndValues) throws Exception {
        // The slash is stripped because it would split the path, so M/Chip gets a folder named
        // MChip; createDirectory fails if that folder already exists.
        final File folder = Files.createDirectory(dir.resolve(layout.replace("/", ""))).toFile();
        Gui.selectRows(kms, "C#RSA(" + issue + ")#", "P#RSA(" + issue + ")#");
        // The list alternates window title and handler: the request dialog fills its fields in
        // pairs, then the save dialog points at the new folder.
        List<Object> answers = new ArrayList<Object>(Arrays.asList("Create certificate request", (Consumer<Window>) w -> {
            Gui.click(w, layout);
            for (int i = 0; i < labelsAndValues.length; i += 2) {
                Gui.type(field(w, labelsAndValues[i]), labelsAndValues[i + 1]);
            }
            Gui.click(w, "Create Cert Request");
        }, saveTitle, (Consumer<Window>) w -> Gui.chooseFiles(w, folder)));
        if (layout.equals("PKCS#10") || layout.equals("Multos")) {
            // These two layouts also raise a confirmation window, which is closed with OK.
            answers.addAll(Arrays.asList("Stored certified key", (Consumer<Window>) w -> Gui.click(w, "OK")));
        }
        Gui.answer(answers.toArray());
        Gui.choose(kms, "Crypto", "Create Certificate Request");
        return folder;
    }

    private static byte[] read(File folder, String nameEnd) throws Exception {
        // Returns the first match in listing order, so each suffix should be unique in a folder.
        for (File f : folder.listFiles()) {
            if (f.getName().endsWith(nameEnd)) {
                return Files.readAllBytes(f.toPath());
            }
        }
        throw new AssertionError("No file ending " + nameEnd + " in " + Arrays.toString(folder.list()));
    }

    private static byte[] cat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            // The array grows by each part in turn and the part is copied into the new tail; with
            // no parts the result is empty.
            out = Arrays.copyOf(out, out.length + part.length);
            System.arraycopy(part, 0, out, out.length - part.length, part.length);
        }
        return out;
    }

    private static byte[] hex(String hex) {
        return ByteArrayUtilities.byteify_nospaces(hex);
    }

    /** sig^e mod n as modulus-length bytes. */
    private static byte[] recover(byte[] sig, RSAPublicKey key) {
        // toByteArray may add a leading sign byte or drop leading zeros, so the last 128 bytes are
        // taken, which is the length of a 1024-bit modulus.
        byte[] m = new BigInteger(1, sig).modPow(key.getPublicExponent(), key.getModulus()).toByteArray();
        return Arrays.copyOfRange(m, m.length - 128, m.length);
    }

    /**
     * The request fields check what is typed where it goes: the service ID keeps to 8 hex digits,
     * a digit typed before the tracking number counts there, and the expiry takes the last day of a
     * longer month than it shows.
     */
    @Test
    void requestFieldsCheckWhatIsTypedWhereItGoes() throws Exception {
        Gui.selectRows(kms, "C#RSA(1)#", "P#RSA(1)#");
        final String[] texts = new String[2];
        // The last day of a 31-day month is passed in while the month box shows February, a
        // shorter month.
        final Calendar lastOfMarch = new GregorianCalendar(2030, Calendar.MARCH, 31);
        Gui.answer("Create certificate request", (Consumer<Window>) w -> {
            final JTextComponent serviceId = field(w, "Service ID");
            Gui.type(serviceId, "A000000312");
            final JTextComponent tracking = field(w, "Tracking number");
            Gui.type(tracking, "000042");
            final DateSelectionPanel expiry = Gui.find(w, DateSelectionPanel.class, DateSelectionPanel::isShowing);
            Gui.onEdt(() -> {
                tracking.setCaretPosition(0);
                // Inserts a digit before text that is already typed; the assertion expects the
                // text to stay 000042.
                tracking.replaceSelection("1");
                texts[0] = serviceId.getText();
                texts[1] = tracking.getText();
                Gui.findAll(expiry, JComboBox.class).get(1).setSelectedIndex(Calendar.FEBRUARY);
                // setDate must leave the caller's Calendar alone, which the last two assertions
                // check.
                expiry.setDate(lastOfMarch);
            });
            // Cancel closes the dialog, so no request is written.
            Gui.click(w, "Cancel");
        });
        Gui.choose(kms, "Crypto", "Create Certificate Request");
        assertEquals(Arrays.asList("", "000042"), Arrays.asList(texts));
        assertEquals(31, lastOfMarch.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, lastOfMarch.get(Calendar.MONTH));
    }

    @Test
    void pkcs10RequestVerifiesWithOpenssl() throws Exception {
        File folder = request("1", "PKCS#10", "Save PKCS#10 Certificate", "Country name", "GB", "Organization name", "Test", "Common name", "Test");
        File pem = folder.listFiles()[0];
        assertTrue(pem.getName().startsWith("#RSA(1)#PUBKEY#"), pem.getName());
        File report = dir.resolve("openssl.txt").toFile();
        // openssl has to be on the PATH; stderr is merged into the same report file so that every
        // message can be searched.
        Process openssl = new ProcessBuilder("openssl", "req", "-in", pem.getPath(), "-verify", "-noout", "-subject").redirectErrorStream(true).redirectOutput(report).start();
        assertEquals(0, openssl.waitFor());
        String out = new String(Files.readAllBytes(report.toPath()));
        assertTrue(out.contains("verify OK") && out.contains("C = GB, O = Test, CN = Test"), out);
    }

    @Test
    void vsdcRequestSignsBlock2AndItsHash() throws Exception {
        File folder = request("1", "VSDC", "Save VSDC Certificate and Hash", "Tracking number", "1", "Service ID", "A0000003", "iin", "123456");
        RSAPublicKey key = publicKey("RSA(1)");
        // A 1024-bit modulus has its top bit set, so toByteArray gives 129 bytes with a leading
        // zero; bytes 1 to 128 are the bare modulus.
        byte[] n = Arrays.copyOfRange(key.getModulus().toByteArray(), 1, 129);
        byte[] e = {1, 0, 1};
        // Block 1 is 2 + 128 + 1 + 3 + 3 = 137 bytes, and the signature follows it in the file.
        byte[] block1 = cat(new byte[] {0x22, (byte) 128}, n, new byte[] {3}, e, hex("000001"));
        byte[] inp = read(folder, "CC000001.INP");
        assertArrayEquals(block1, Arrays.copyOf(inp, block1.length));
        // 19 fixed bytes, the first 86 modulus bytes and the 3 exponent bytes make 108, and the
        // 20-byte SHA-1 brings the signed block to 128. The month and year are today's, as the
        // request writes them.
        byte[] block2 = cat(hex("23A000000302123456FF" + new SimpleDateFormat("MMyy").format(new Date()) + "0000010101" + "8003"), Arrays.copyOf(n, 128 - 39 - 3), e);
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(block2);
        assertArrayEquals(cat(block2, hash), recover(Arrays.copyOfRange(inp, block1.length, inp.length), key));
        // The HASH file holds the digest as uppercase hex text, not raw bytes.
        assertEquals(KmsUtilities.convertBytes(hash, false, false).toUpperCase(), new String(read(folder, "CC000001.HASH")));
    }

    @Test
    void mchipRequestRecoversMessageHeaderModulusAndHash() throws Exception {
        File folder = request("5", "M/Chip", "Save MChip Certificate and Hash", "Issuer Public Key File Index", "000001", "Certificate Serial Number", "000002", "iin", "543210");
        RSAPublicKey key = publicKey("RSA(5)");
        byte[] n = Arrays.copyOfRange(key.getModulus().toByteArray(), 1, 129);
        byte[] sip = read(folder, "01000001.sip");
        // 10 header bytes, 128 modulus bytes and the 1-byte exponent make the 139 bytes ahead of
        // the signature.
        assertArrayEquals(cat(hex("543210FF000001018001"), n, new byte[] {3}), Arrays.copyOf(sip, 139));
        // The message is a 14-byte header, the full modulus and the exponent byte: 143 bytes are
        // hashed.
        byte[] msg = cat(hex("11543210FF" + new SimpleDateFormat("MMyy").format(new Date()) + "00000201018001"), n, new byte[] {3});
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(msg);
        assertArrayEquals(hash, read(folder, "01000001.hip"));
        // The recovered block is 1 leading byte, the 14 header bytes, the first 92 modulus bytes,
        // the 20-byte hash and 1 trailing byte, which is 128 in all.
        assertArrayEquals(cat(new byte[] {0x6A}, Arrays.copyOf(msg, 14), Arrays.copyOf(n, 92), hash, new byte[] {(byte) 0xBC}),
                recover(Arrays.copyOfRange(sip, 139, sip.length), key));
    }

    @Test
    void multosRequestHoldsModulusLengthAndModulus() throws Exception {
        File folder = request("2", "Multos", "Save Multos Certificate");
        byte[] n = Arrays.copyOfRange(publicKey("RSA(2)").getModulus().toByteArray(), 1, 129);
        File cert = folder.listFiles()[0];
        assertTrue(cert.getName().startsWith("#RSA(2)#PUBKEY#"), cert.getName());
        // The file is a two-byte big-endian length of 128 followed by the 128 modulus bytes, 130
        // bytes in all.
        assertArrayEquals(cat(new byte[] {0, (byte) 128}, n), Files.readAllBytes(cert.toPath()));
    }
}
