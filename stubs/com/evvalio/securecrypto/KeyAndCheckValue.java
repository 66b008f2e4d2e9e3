/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * A key under the LMK in Thales notation with its check value (6 upper-case hex digits).
 */
public class KeyAndCheckValue {
    private final String keyValue;

    private final String checkValue;

    KeyAndCheckValue(String keyValue, String checkValue) {
        this.keyValue = keyValue;
        this.checkValue = checkValue;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public String getCheckValue() {
        return checkValue;
    }
}
