/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * A key imported into the key table with the check value to show for it.
 */
public class ImportedKey {
    private final Key key;

    private final String keyCV;

    public ImportedKey(Key key, String keyCV) {
        this.key = key;
        this.keyCV = keyCV;
    }

    public Key getKey() {
        return key;
    }

    public String getKeyCV() {
        return keyCV;
    }
}
