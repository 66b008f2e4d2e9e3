/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Padding of a message before an RSA signature: PKCS#1 v1.5 or none (raw RSA).
 */
public enum PadMode {
    PKCS1, NoPadding
}
