/*
 * Stand-in for the outside HSM host-command library (net.aconite.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package net.aconite.securecrypto;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.Component;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SoftwareHsm;

/**
 * A PS9000 public key: the DER RSAPublicKey followed by its 4-byte MAC under the LMK.
 */
public class PS9000AuthenticKey extends AuthenticKey {
    public PS9000AuthenticKey(int modulusBits, KeyUsage keyUsage, String mkId, byte[] publicKey, byte[] mac) {
        this(modulusBits, keyUsage, mkId, SoftwareHsm.concat(publicKey, mac), Component.Complete, 1);
    }

    /** From the native value (DER and MAC); the crypto engine version is not kept. */
    public PS9000AuthenticKey(int modulusBits, KeyUsage keyUsage, String mkId, byte[] nativeKey, Component component,
            int cryptoEngineVersion) {
        super("PS9000", new KeyUsage[] {keyUsage}, modulusBits, nativeKey, mkId,
                RefinedKeyUsage.RSA_PUB.getSmExt9000().getBytes(), component);
    }
}
