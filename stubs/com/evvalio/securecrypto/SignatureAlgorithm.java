/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Signature algorithm of EMV certificates.
 */
public enum SignatureAlgorithm {
    EmvRSA
}
