/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * Algorithm of one key level. The digit in a DES name is the key length in DES keys (1 single,
 * 2 double, 3 triple), the letters the DES operations of the mode.
 */
public enum Algorithm {
    DES1E, DES1D, DES2EEE, DES2EDE, DES2DDD, DES3EDE, RSA_CRT, RSA_MODEXP, RSA, RSA_ALL;

    public boolean isDES() {
        return name().startsWith("DES");
    }

    public boolean isSingleDES() {
        return name().startsWith("DES1");
    }

    public boolean isDoubleDES() {
        return name().startsWith("DES2");
    }

    public boolean isTripleDES() {
        return name().startsWith("DES3");
    }

    public boolean isRSA() {
        return name().startsWith("RSA");
    }

    public boolean isSymmetric() {
        return isDES();
    }
}
