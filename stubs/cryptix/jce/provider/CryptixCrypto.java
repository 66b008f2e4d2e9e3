/*
 * Stand-in for the Cryptix JCE provider (cryptix.jce.provider): its SHA1 digest is handed on to
 * BouncyCastle's.
 */
package cryptix.jce.provider;

import java.security.Provider;

/**
 * A JCA provider that answers MessageDigest "SHA1" with BouncyCastle's SHA-1.
 */
public final class CryptixCrypto extends Provider {
    public CryptixCrypto() {
        super("CryptixCrypto", 1.0, "Stand-in for the Cryptix provider (SHA1 from BouncyCastle)");
        put("MessageDigest.SHA1", "org.bouncycastle.jcajce.provider.digest.SHA1$Digest");
    }
}
