package com.evvalio.generickms.certificates;

import com.evvalio.generickms.KmsUtilities;
import com.evvalio.generickms.OutputFolderChooser;
import com.evvalio.hsmconsole.UserRequestStatus;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.DerEncodedPublicKey;
import com.evvalio.securecrypto.SecureCryptoException;

import iaik.utils.PemOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.apache.log4j.Logger;

/**
 * Base class for public key certificates. Subclasses build the
 * certificate from the public key modulus and exponent in their
 * own format.
 */
public abstract class KeyCertificate {
    
    private static final Logger log = Logger.getLogger(KeyCertificate.class);
    private final BigInteger mod;
    private final BigInteger exp;
    
    /**
     * Stays null until a subclass calls setCertBytes, so getCertificateBytes and saveCertificate
     * see null before that.
     */
    private byte[] certBytes = null;
    
    /**
     * Modulus and exponent are read once from the DER-encoded public key and stay fixed for the
     * life of the object.
     */
    protected KeyCertificate(AuthenticKey publicKey)
    throws SecureCryptoException {
        // First extract the certification information:
        byte[] publicKeyBytes = publicKey.extractPublicKey();
        DerEncodedPublicKey derPublicKey = new DerEncodedPublicKey(publicKeyBytes);
        mod = derPublicKey.getModulus();
        exp = derPublicKey.getExponent();
    }
    
    /**
     * Get the public key certificate in binary form.
     * @return the certificate bytes
     */
    public byte[] getCertificateBytes() {
        return certBytes;
    }
    
    /**
     * Save the certificate to a file in the user designated folder.
     * 
     * @param certFileName the name of the file to write
     * @return USER_CANCELLED if no folder was chosen, otherwise OK
     * @throws IOException if there is an I/O error saving the certificate file
     */
    public UserRequestStatus saveCertificate(String certFileName)
    throws IOException {
        
        String certType = getCertificateType();
        File folder =
            OutputFolderChooser.getInstance().run("Save " + certType + " Certificate");

        UserRequestStatus status;
        
        // A cancelled chooser writes nothing and leaves any existing file untouched.
        if ( folder == null ) {
            status = UserRequestStatus.USER_CANCELLED;
        }
        else
        {
            // An existing file of the same name is overwritten. The stream is closed even when the
            // write throws, and the IOException reaches the caller without being logged.
            try (FileOutputStream out = new FileOutputStream(new File(folder, certFileName))) {
                out.write(certBytes);
            }
            log.info("Sucessfully stored certified key " + certFileName + " as " + certType);
            status = UserRequestStatus.OK;
        }

        return status;

    }
    
    public abstract String getCertificateType();

    protected BigInteger getMod()
    {
        return mod;
    }

    protected BigInteger getExp()
    {
        return exp;
    }
    
    protected byte[] modAsBytes()
    {
        return KmsUtilities.bigIntegerToByte(mod);
    }
    
    protected byte[] expAsBytes()
    {
        return KmsUtilities.bigIntegerToByte(exp);
    }
    
    /**
     * When converting, the stored bytes are PEM text with the certificate request header and
     * footer, whatever the subclass passed in.
     */
    protected void setCertBytes(byte[] certBytes,
        boolean convertToBase64File
    ) throws SecureCryptoException {
        if ( convertToBase64File )
            // Convert to a base 64 message with prepending and appending texts:
            this.certBytes = convertToBase64File(certBytes);
        else
            this.certBytes = certBytes;
    }
    
    private static byte[] convertToBase64File(byte[] certBytes)
    throws SecureCryptoException {
        
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PemOutputStream strm = new PemOutputStream(baos, 
                "-----BEGIN CERTIFICATE REQUEST-----", "-----END CERTIFICATE REQUEST-----");
            strm.write(certBytes);
            strm.flush();
            // Closing before reading baos makes sure everything the PEM stream buffered is in the
            // buffer.
            strm.close();

            return baos.toByteArray();
        }
        catch (IOException x)
        {
            String errMsg = "Failed to generate a certificate file from a certificate byte array";
            log.error(errMsg, x);
            // The IOException is only logged here. The thrown exception carries the message but
            // not the cause.
            throw new SecureCryptoException(errMsg);
        }
    }
}
