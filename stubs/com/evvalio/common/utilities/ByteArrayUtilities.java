/*
 * Stand-in for the outside hex helper library (com.evvalio.common.utilities), which no registry
 * serves: only the members GKMS calls, written from its callers.
 */
package com.evvalio.common.utilities;

/**
 * Converts between byte arrays and hexadecimal text.
 */
public class ByteArrayUtilities {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Hex text, spaces and other separators tolerated, to bytes.
     */
    public static byte[] byteify(String hex) {
        return byteify_nospaces(hex.replaceAll("[\\s:-]", ""));
    }

    /**
     * Hex text with nothing between the digits to bytes; an odd length is read with a leading zero.
     * @throws NumberFormatException on a character that is not a hex digit
     */
    public static byte[] byteify_nospaces(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new NumberFormatException("Not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Upper-case hex, a space between bytes.
     */
    public static String stringify(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Upper-case hex digits only.
     */
    public static String stringify_nospaces(byte[] data) {
        return stringify(data).replace(" ", "");
    }
}
