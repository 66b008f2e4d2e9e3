/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * What RSA key pair to generate: usage, modulus length in bits and public exponent (big-endian).
 */
public class RsaKeyGenOptions {
    final KeyUsage keyUsage;

    final int keyBits;

    final byte[] publicExponent;

    PKIKeyType pkiKeyType;

    public RsaKeyGenOptions(KeyUsage keyUsage, int keyBits, byte[] publicExponent) {
        this.keyUsage = keyUsage;
        this.keyBits = keyBits;
        this.publicExponent = publicExponent;
    }

    public void setPkiKeyType(PKIKeyType pkiKeyType) {
        this.pkiKeyType = pkiKeyType;
    }
}
