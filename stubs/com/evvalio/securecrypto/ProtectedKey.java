/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * A secret or private key, held enciphered under the LMK.
 */
public abstract class ProtectedKey extends Key {
    protected ProtectedKey(String smType, KeyUsage[] keyUsage, int keySize, byte[] keyValue, String mkId,
            byte[] smExtension, Component component) {
        super(smType, KeyType.PROTECTED, keyUsage, keySize, keyValue, mkId, smExtension, component);
    }
}
