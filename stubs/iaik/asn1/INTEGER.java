/*
 * Stand-in for IAIK-JCE (iaik.asn1): DER decoding handed on to BouncyCastle.
 */
package iaik.asn1;

import java.math.BigInteger;

/**
 * A decoded ASN.1 INTEGER; its value is a BigInteger.
 */
public class INTEGER extends ASN1Object {
    private final BigInteger value;

    INTEGER(BigInteger value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
