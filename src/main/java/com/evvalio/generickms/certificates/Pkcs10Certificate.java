package com.evvalio.generickms.certificates;

import com.evvalio.generickms.GkmsHsm;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.HashParams;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

public class Pkcs10Certificate extends KeyCertificate {
    private static final Logger log = Logger.getLogger(Pkcs10Certificate.class);
    
    // Some Object identifier bytes:
    private static final byte[] COUNTRY_OID_BYTES = 
        new byte[] { 0x55, 0x04, 0x06, };
    private static final byte[] ORGANISATION_OID_BYTES =
        new byte[] { 0x55, 0x04, 0x0A, };
    private static final byte[] COMMON_NAME_OID_BYTES =
        new byte[] { 0x55, 0x04, 0x03, };
    
    // The algorithm OID bytes are specific to this scheme:
    private static final byte[] RSA_ENC_OID_BYTES = {
        0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01,
    };
    private static final byte[] SHA1_WITH_RSA_ENC_OBI_BYTES = {
        0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x05,
    };

    /**
     * Used only to sign the encoded request info with the private key.
     */
    private final GkmsHsm sci;

    public Pkcs10Certificate(AuthenticKey publicKey,
        ProtectedKey privateKey, String country,
        String organisation, String commonName, GkmsHsm sci
    ) throws SecureCryptoException {
        super(publicKey);
        
        this.sci = sci;

        // Create the PKCS#10 style certificate request for onward transmission.
        // The certification request is built up as a concatenation of 3 major
        // parts:
        
        // 1 - the modulus and exponent, which are nested within a sequence.
        //     Modulus and exponent are represented as DER integer messages; the
        //     modulus gets a leading zero byte so it stays positive, and both
        //     are encapsulated with an outer sequence:
        byte[] modBytes = modAsBytes();
        // Every modulus gets a zero prefix so its INTEGER reads as positive even when the top bit
        // is set. The exponent is encoded as is.
        byte[] paddedMod = prependWithZeroByte(modBytes);
        DerMessage modTLV = new DerMessage(DerMessage.INTEGER_TAG,
                                           paddedMod);
        DerMessage expTLV = new DerMessage(DerMessage.INTEGER_TAG,
                                           expAsBytes());
        DerMessage modAndExpSeqTLV = new DerMessage(DerMessage.SEQUENCE_TAG,
                                                    modTLV, expTLV);
        // Encoded separately because these bytes, with a zero prefix, become the BIT STRING
        // content of the subject public key info.
        byte[] modAndExpSeqTLVBytes = modAndExpSeqTLV.getBytes();
        
        // 2 - The certification request info, comprising the following:
        //           a one byte version = 0
        //           the country, organisation and common name
        //           the public key including its above modulus and exponent value.
        //           any attributes, of which we have none
        DerMessage certRequestInfo = new DerMessage(
                DerMessage.SEQUENCE_TAG,
                // the version (force to zero)
                new DerMessage(DerMessage.INTEGER_TAG, new byte[]{0}),
                // the C= country, O= organisation and CN= common name strings:
                new DerMessage(DerMessage.SEQUENCE_TAG,
                    makeNameSet(COUNTRY_OID_BYTES,country),
                    makeNameSet(ORGANISATION_OID_BYTES,organisation),
                    makeNameSet(COMMON_NAME_OID_BYTES,commonName)),
                // subjectPKInfo : there's a bit boring little nesting here for
                // the public key sequence. This is due to the original public key
                // being ANS.1 DER encoded and then being represented as a bit string:
                new DerMessage(DerMessage.SEQUENCE_TAG,
                    new DerMessage(DerMessage.SEQUENCE_TAG,
                        new DerMessage(DerMessage.OID_TAG, RSA_ENC_OID_BYTES),
                        new DerMessage(DerMessage.NULL_TAG, new byte[]{})),
                    new DerMessage(DerMessage.BIT_STRING_TAG,
                        prependWithZeroByte(modAndExpSeqTLVBytes))), 
                // attributes (empty):
                new DerMessage(DerMessage.ATTRIBUTES_TAG)
        );
        
        // 3 - the signature, effectively signing the above pkcs10 request sub-message
        //     to protect against tampering. To conform to ANS.1 for the bit string,
        //     a leading zero byte needs to be prepended to the front of the sign
        //     value byte array:
        byte[] certRequestInfoBytes = certRequestInfo.getBytes();
        // certRequestInfo is encoded again inside certRequest below. getBytes depends only on
        // tags, values and children, so the embedded bytes match the signed ones as long as
        // nothing is added to it in between.
        byte[] signatureBytes = signMessage(certRequestInfoBytes, privateKey);
        // The first octet of a BIT STRING counts the unused bits in the last byte. Zero means
        // every bit is used.
        signatureBytes = prependWithZeroByte(signatureBytes);
        
        // Finally, assemble the final message that contains the final certification
        //  information sequence, the algorithm OID, and the message signature:
        DerMessage certRequest = new DerMessage(
            DerMessage.SEQUENCE_TAG,
            // 1 - the certification information sequence:
            certRequestInfo,
            // 2 - the signature algorithm sequence:
            new DerMessage(
                DerMessage.SEQUENCE_TAG,
                new DerMessage(DerMessage.OID_TAG, SHA1_WITH_RSA_ENC_OBI_BYTES),
                new DerMessage(DerMessage.NULL_TAG, new byte[]{})
            ),
            // 3 - the bit string for the signature:
            new DerMessage(DerMessage.BIT_STRING_TAG, signatureBytes)
        );
        
        // Child order in each sequence is part of the encoding: request info, then algorithm, then
        // signature.
        byte[] certReqBytes = certRequest.getBytes();
        
        // Store this certification. Ensure we convert it to base64 for storage
        //   in file to be sent over:
        setCertBytes(certReqBytes, true);
    }
    
    @Override
    public String getCertificateType() {
        return "PKCS#10";
    }

    /**
     * Each name is its own SET holding one SEQUENCE of OID and PrintableString, so the order of
     * the calls fixes the subject order. The value bytes use the platform default charset, and a
     * null value throws.
     */
    private DerMessage makeNameSet(byte[] oid, String value) {
        DerMessage seqMsg = new DerMessage(DerMessage.SEQUENCE_TAG);
        seqMsg.add(new DerMessage(DerMessage.OID_TAG, oid));
        seqMsg.add(new DerMessage(DerMessage.PRINTABLE_STRING_TAG, value.getBytes()));
        DerMessage setMsg = new DerMessage(DerMessage.SET_TAG);
        setMsg.add(seqMsg);
        return setMsg;
    }
    
    private static byte[] prependWithZeroByte(byte[] bytes) {
        byte[] retVal = new byte[bytes.length + 1];
        retVal[0] = 0;
        System.arraycopy(bytes, 0, retVal, 1, bytes.length);
        return retVal;
    }
    
    private byte[] signMessage(byte[] message, ProtectedKey privateKey)
    throws SecureCryptoException {
        // SHA1 with PKCS1 padding must stay in step with the signature algorithm OID placed in the
        // request, since that OID tells the verifier how the signature was made.
        return sci.signMessage(message, HashParams.SHA1, PadMode.PKCS1, privateKey);
    }
}
