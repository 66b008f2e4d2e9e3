/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Failure of a host command or of handling a key object.
 */
public class SecureCryptoException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecureCryptoException(String message) {
        super(message);
    }

    public SecureCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
