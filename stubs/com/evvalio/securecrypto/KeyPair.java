/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * A generated RSA key pair: the public key and the private key under the LMK.
 */
public class KeyPair {
    private final AuthenticKey authenticKey;

    private final ProtectedKey protectedKey;

    KeyPair(AuthenticKey authenticKey, ProtectedKey protectedKey) {
        this.authenticKey = authenticKey;
        this.protectedKey = protectedKey;
    }

    public AuthenticKey getAuthenticKey() {
        return authenticKey;
    }

    public ProtectedKey getProtectedKey() {
        return protectedKey;
    }
}
