/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Usage of one key level: bi-directional, enciphering, deciphering, key derivation, transport (inward), verification.
 */
public enum Usage {
    BDK, ECK, DCK, KDK, TRK, VEK
}
