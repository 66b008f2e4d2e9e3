/*
 * Stand-in for IAIK-JCE (iaik.asn1): DER decoding handed on to BouncyCastle.
 */
package iaik.asn1;

/**
 * Thrown when DER data cannot be decoded.
 */
public class CodingException extends Exception {
    public CodingException(String message) {
        super(message);
    }
}
