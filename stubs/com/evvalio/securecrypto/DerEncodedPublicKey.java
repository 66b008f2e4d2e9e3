/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;

/**
 * An RSA public key decoded from its DER RSAPublicKey encoding. Bytes after the encoding (such
 * as a MAC) are ignored.
 */
public class DerEncodedPublicKey {
    private final RSAPublicKey key;

    public DerEncodedPublicKey(byte[] der) throws SecureCryptoException {
        try {
            key = RSAPublicKey.getInstance(new ASN1InputStream(der).readObject());
        } catch (Exception x) {
            throw new SecureCryptoException("Invalid DER public key", x);
        }
    }

    public BigInteger getModulus() {
        return key.getModulus();
    }

    public BigInteger getExponent() {
        return key.getPublicExponent();
    }

    /** Modulus length in bits. */
    public int getKeySize() {
        return key.getModulus().bitLength();
    }
}
