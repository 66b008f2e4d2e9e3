/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * An RG7000-family key under the LMK: for DES the upper-case hex text of the key enciphered under
 * the LMK; for RSA the PKCS#8 private key enciphered under the LMK.
 */
public class RG7000ProtectedKey extends ProtectedKey {
    /**
     * @param lmkPair first number of the LMK pair (e.g. 4 for 04-05)
     * @param variant LMK variant
     */
    public RG7000ProtectedKey(KeyUsage[] keyUsage, int keyBits, String mkId, byte lmkPair, byte variant,
            byte[] keyData) {
        super("RG7000", keyUsage, keyBits, keyData, mkId, new byte[] {lmkPair, variant}, Component.Complete);
    }
}
