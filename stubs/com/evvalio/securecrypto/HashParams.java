/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Hash applied before signing or hashing: SHA-1 or none.
 */
public enum HashParams {
    SHA1, NO_HASH
}
