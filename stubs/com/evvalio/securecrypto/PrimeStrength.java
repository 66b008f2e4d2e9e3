/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Strength of the RSA primes to generate.
 */
public enum PrimeStrength {
    STRONG
}
