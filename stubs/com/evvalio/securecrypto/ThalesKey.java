/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * A DES key under the LMK in Thales notation: 16 hex digits for a single-length key, U and 32
 * hex digits for a double-length key, T and 48 hex digits for a triple-length key.
 */
public class ThalesKey {
    private static final String FORM = "[0-9A-F]{16}|U[0-9A-F]{32}|T[0-9A-F]{48}";

    private final String key;

    /** @param keyText the key text; case and surrounding blanks do not matter */
    public ThalesKey(String keyText) throws SecureCryptoException {
        if (!isFormedCorrectly(keyText)) {
            throw new SecureCryptoException("Badly formed Thales key: " + keyText);
        }
        key = keyText.trim().toUpperCase();
    }

    /** The key in Thales notation, scheme letter first. */
    public String getKey() {
        return key;
    }

    /** Key length in bits: 64, 128 or 192. */
    public int getKeySize() {
        return key.length() / 16 * 64;
    }

    public static boolean isFormedCorrectly(String keyText) {
        return keyText != null && keyText.trim().toUpperCase().matches(FORM);
    }

    /** The Thales text of a key enciphered under the LMK. */
    static String of(byte[] enciphered) {
        return (enciphered.length == 16 ? "U" : enciphered.length == 24 ? "T" : "") + SoftwareHsm.hex(enciphered);
    }
}
