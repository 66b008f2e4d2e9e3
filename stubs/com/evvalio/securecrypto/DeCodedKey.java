/*
 * Stand-in for the outside HSM host-command library (com.evvalio.securecrypto), which no registry
 * serves: only what GKMS calls, written from its callers.
 */
package com.evvalio.securecrypto;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A DES key read from an ASN.1 (DER) key file: the first OCTET STRING found, either the whole
 * encoding or inside its SEQUENCEs.
 */
public class DeCodedKey {
    private final byte[] keyData;

    public DeCodedKey(byte[] asn1) throws SecureCryptoException {
        ASN1OctetString octets;
        try {
            octets = find(new ASN1InputStream(asn1).readObject());
        } catch (Exception x) {
            throw new SecureCryptoException("Not an ASN.1 key: " + x.getMessage(), x);
        }
        if (octets == null) {
            throw new SecureCryptoException("No key data in the ASN.1 encoding");
        }
        keyData = octets.getOctets();
    }

    private static ASN1OctetString find(ASN1Primitive primitive) {
        if (primitive instanceof ASN1OctetString) {
            return (ASN1OctetString) primitive;
        }
        if (primitive instanceof ASN1Sequence) {
            for (ASN1Encodable element : ((ASN1Sequence) primitive).toArray()) {
                ASN1OctetString found = find(element.toASN1Primitive());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public byte[] getKeyData() {
        return keyData;
    }
}
