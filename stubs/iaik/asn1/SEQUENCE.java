/*
 * Stand-in for IAIK-JCE (iaik.asn1): DER decoding handed on to BouncyCastle.
 */
package iaik.asn1;

/**
 * A decoded ASN.1 SEQUENCE.
 */
public class SEQUENCE extends ASN1Object {
    private final ASN1Object[] components;

    SEQUENCE(ASN1Object[] components) {
        this.components = components;
    }

    public ASN1Object getComponentAt(int index) {
        return components[index];
    }
}
