/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

/**
 * An RG7000-family public key: DER RSAPublicKey and MAC under the LMK, LMK pair 38-39 variant 9.
 * The library gives no public class for it; the stand-in HSM makes and reads it back.
 */
class RG7000AuthenticKey extends AuthenticKey {
    RG7000AuthenticKey(KeyUsage[] keyUsage, int keyBits, String mkId, byte[] keyData, Component component) {
        super("RG7000", keyUsage, keyBits, keyData, mkId, RefinedKeyUsage.RSA_PUB.smExt7000, component);
    }
}
