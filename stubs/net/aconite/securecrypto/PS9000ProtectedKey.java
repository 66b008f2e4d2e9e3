/*
 * Stand-in for the outside HSM host-command library (net.aconite.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package net.aconite.securecrypto;

import com.evvalio.securecrypto.Component;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.ThalesKey;

/**
 * A PS9000 key under the LMK: for DES the key in Thales notation as ASCII text (no letter single,
 * U double, T triple length); for RSA the PKCS#8 private key enciphered under the LMK. The SM
 * extension is the PS9000 key type code followed by the key scheme (Z, U or T) for DES keys.
 */
public class PS9000ProtectedKey extends ProtectedKey {
    /** An RSA private key of the given modulus length. */
    public PS9000ProtectedKey(int modulusBits, KeyUsage keyUsage, String mkId, byte[] privateKeyBlob) {
        super("PS9000", new KeyUsage[] {keyUsage}, modulusBits, privateKeyBlob, mkId,
                RefinedKeyUsage.RSA_PRIV.getSmExt9000().getBytes(), Component.Complete);
    }

    /** A DES key of the given type. */
    public PS9000ProtectedKey(ThalesKey key, RefinedKeyUsage rku, String mkId) {
        super("PS9000", rku.getKeyUsageArray(key.getKeySize()), key.getKeySize(), key.getKey().getBytes(), mkId,
                (rku.getSmExt9000() + "ZUT".charAt(key.getKeySize() / 64 - 1)).getBytes(), Component.Complete);
    }

    /** A DES key of the given type from its native value, Thales key text as ASCII. */
    public PS9000ProtectedKey(RefinedKeyUsage rku, String mkId, byte[] nativeKey) throws SecureCryptoException {
        this(new ThalesKey(new String(nativeKey)), rku, mkId);
    }
}
