/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

import java.util.Arrays;

/**
 * A public key authenticated by the HSM: its value is the DER RSAPublicKey followed by a 4-byte
 * MAC under the LMK.
 */
public abstract class AuthenticKey extends Key {
    protected AuthenticKey(String smType, KeyUsage[] keyUsage, int keySize, byte[] keyValue, String mkId,
            byte[] smExtension, Component component) {
        super(smType, KeyType.AUTHENTIC, keyUsage, keySize, keyValue, mkId, smExtension, component);
    }

    /** The DER RSAPublicKey, SEQUENCE { modulus, publicExponent }, without the MAC. */
    public byte[] extractPublicKey() {
        return Arrays.copyOf(keyValue, keyValue.length - 4);
    }
}
