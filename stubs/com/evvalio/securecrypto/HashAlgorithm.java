/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Hash algorithm of EMV certificates.
 */
public enum HashAlgorithm {
    SHA1
}
