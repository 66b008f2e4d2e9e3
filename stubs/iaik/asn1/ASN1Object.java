/*
 * Stand-in for IAIK-JCE (iaik.asn1): DER decoding handed on to BouncyCastle.
 */
package iaik.asn1;

/**
 * A decoded ASN.1 value.
 */
public abstract class ASN1Object {
}
