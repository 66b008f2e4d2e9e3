/*
 * Stand-in for the Thales HSM console library (com.evvalio.hsmconsole).
 */
package com.evvalio.hsmconsole;

/**
 * A key formed from components, enciphered under the LMK, with its check value (upper-case hex).
 */
public class EncryptedZMK {
    private final String zmk;

    private final String keyCV;

    EncryptedZMK(String zmk, String keyCV) {
        this.zmk = zmk;
        this.keyCV = keyCV;
    }

    public String getZMK() {
        return zmk;
    }

    public String getKeyCV() {
        return keyCV;
    }
}
