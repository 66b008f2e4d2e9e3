/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole).
 */
package com.evvalio.hsmconsole;

/**
 * A key component in clear and enciphered under the LMK, with its check value (upper-case hex).
 */
public class ZMKComponent {
    private final String clearZMK;

    private final String encryptedZMK;

    private final String keyCV;

    ZMKComponent(String clearZMK, String encryptedZMK, String keyCV) {
        this.clearZMK = clearZMK;
        this.encryptedZMK = encryptedZMK;
        this.keyCV = keyCV;
    }

    public String getClearZMK() {
        return clearZMK;
    }

    public String getEncryptedZMK() {
        return encryptedZMK;
    }

    public String getkeyCV() {
        return keyCV;
    }
}
