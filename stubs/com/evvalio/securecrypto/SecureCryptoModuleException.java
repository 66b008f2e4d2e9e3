/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * A host command refused by a restriction of the security module.
 */
public class SecureCryptoModuleException extends SecureCryptoException {
    private static final long serialVersionUID = 1L;

    SecureCryptoModuleException(String message) {
        super(message);
    }
}
