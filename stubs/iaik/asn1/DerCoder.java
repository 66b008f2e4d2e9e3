/*
 * Stand-in for IAIK-JCE (iaik.asn1): DER decoding handed on to BouncyCastle.
 */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Decodes DER with BouncyCastle's parser into SEQUENCE and INTEGER objects.
 */
public class DerCoder {
    public static ASN1Object decode(byte[] encoding) throws CodingException {
        try {
            return wrap(ASN1Primitive.fromByteArray(encoding));
        } catch (IOException | RuntimeException x) {
            throw new CodingException("Cannot decode DER data: " + x.getMessage());
        }
    }

    private static ASN1Object wrap(ASN1Encodable value) throws CodingException {
        if (value instanceof ASN1Integer) {
            return new INTEGER(((ASN1Integer) value).getValue());
        }
        if (value instanceof ASN1Sequence) {
            ASN1Encodable[] elements = ((ASN1Sequence) value).toArray();
            ASN1Object[] components = new ASN1Object[elements.length];
            for (int i = 0; i < elements.length; i++) {
                components[i] = wrap(elements[i]);
            }
            return new SEQUENCE(components);
        }
        // Types other than INTEGER and SEQUENCE fail here, unlike IAIK's DerCoder, which also
        // decodes other ASN.1 types.
        throw new CodingException("Unsupported ASN.1 type: " + value.getClass().getSimpleName());
    }
}
