/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Whether a key object is a secret/private key under the LMK or an authenticated public key.
 */
public enum KeyType {
    PROTECTED, AUTHENTIC
}
