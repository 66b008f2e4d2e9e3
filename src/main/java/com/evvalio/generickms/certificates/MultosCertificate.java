package com.evvalio.generickms.certificates;

import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

public class MultosCertificate extends KeyCertificate {
    private static final Logger log = Logger.getLogger(MultosCertificate.class);
    
    public MultosCertificate(AuthenticKey publicKey)
    throws SecureCryptoException {
        super(publicKey);
        
        // Create the Multos Public key certificate
        // The message comprises a two-byte length and the modulus bytes.
        byte[] modulusVal = modAsBytes();
        // Key size converted from bits to bytes, so 1024 bits gives 128.
        int keySize = publicKey.getKeySize() / 8;
        // modulusVal must hold at least keySize bytes or the copy below throws, and any bytes past
        // keySize are dropped. The two length bytes are big-endian, so 128 gives 0x00 0x80 and 256
        // gives 0x01 0x00.
        byte[] multosCert = new byte[2 + keySize];
        
            // length, high byte:
        multosCert[0] = (byte)( keySize / 256 );

            // length, low byte:
        multosCert[1] = (byte)( keySize % 256 );
            
            // modulus value itself:
        System.arraycopy(modulusVal, 0, multosCert, 2, keySize);
        
        // Store this certificate. It's not a PEM complient certificate that
        // requires conversion to base64 for storing:
        setCertBytes(multosCert, false);
    }
    
    @Override
    public String getCertificateType() {
        return "Multos";
    }
}
