/*
 * Implements the PS9000 variant of the Thales key-management provider. It forms symmetric keys
 * from encrypted components through the secure crypto interface returned by getSCI(), and wraps
 * each result in a PS9000ProtectedKey tagged with the LMK check value. generateTransportKey runs
 * the interactive flow: it calls the inherited generateAndSaveClearKeyComponents, then the private
 * formZMKfromEncryptedComponents, then asks the user to save the key check value file. Every
 * failure in that flow is logged and shown in a dialog rather than thrown.
 */
package com.evvalio.generickms.thales.ps9000;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsException;
import com.evvalio.generickms.KmsFileName;
import com.evvalio.generickms.KmsUtilities;
import com.evvalio.generickms.TransportKeyWholeData;
import com.evvalio.generickms.menubar.KmsMenuBar;
import com.evvalio.generickms.menubar.PS9000MenuBar;
import com.evvalio.generickms.thales.ThalesKmProvider;
import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.ImportedKey;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyAndCheckValue;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.ThalesKey;

import java.io.IOException;
import java.util.Map;

import javax.swing.JOptionPane;

import net.aconite.securecrypto.PS9000ProtectedKey;

import org.apache.log4j.Logger;

public class PS9000KmProvider extends ThalesKmProvider
{
    private static final Logger log =
        Logger.getLogger(PS9000KmProvider.class);

    /**
     * The params map is not read here, so the HSM type is fixed to PS9000 whatever the map
     * contains.
     */
    public PS9000KmProvider(final Kms kms,
                            final Map<String, String> params)
    {
        super(kms,
              HsmType.PS9000_HSM_TYPE);
    }

    public KmsMenuBar getMenuBar(Kms kms)
    {
        return new PS9000MenuBar(kms);
    }
    
    
    /**
     * Returns true; RG7000KmProvider returns false for the same hook.
     */
    protected boolean isMultipleAuthStates()
    {
        return true;
    }
    
    
    /**
     * Joins the components on the HSM and returns a display check value plus the protected key.
     * The check value must hold at least six characters after spaces are stripped, or substring
     * throws StringIndexOutOfBoundsException. A SecureCryptoException from forming the key is
     * reworded as a KmsException. One from getLMKCheckValue below still propagates as a
     * SecureCryptoException, which is why both are declared.
     */
    private TransportKeyWholeData formZMKfromEncryptedComponents(final RefinedKeyUsage rku,
                                                                 final String[] encryptedComponents)
    throws KmsException, SecureCryptoException
    {
        KeyAndCheckValue kAndCV;
        
        try
        {
            kAndCV = getSCI().formSymmetricKeyFromComponents(encryptedComponents,
                                                             rku);
        }
        catch (SecureCryptoException x)
        {
            log.warn("Error forming ZMK from components",
                     x);
            throw new KmsException("Error forming ZMK from components: " +
                                   x.getMessage());
        }
        
        ThalesKey thalesKey = new ThalesKey(kAndCV.getKeyValue());
        
        // Capacity 8 exactly fits the formatted result, three pairs and two spaces, e.g. "ab cd
        // ef".
        StringBuilder sb = new StringBuilder(8);
        
        // For example, a check value of "AB CD EF 01" strips to "ABCDEF01". The three substrings
        // below then give "ab cd ef", and characters after the sixth are dropped.
        String keyCV = KmsUtilities.stripSpaces(kAndCV.getCheckValue());
        
        sb.append(keyCV.substring(0, 2).toLowerCase()).append(" ");
        sb.append(keyCV.substring(2, 4).toLowerCase()).append(" ");
        sb.append(keyCV.substring(4, 6).toLowerCase());
        
        // The protected key carries the rku passed in and the current LMK check value read from
        // the SCI at this moment.
        return new TransportKeyWholeData(sb.toString(), 
                                         new PS9000ProtectedKey(thalesKey,
                                                                rku,
                                                                /*MK Check Value*/getSCI().getLMKCheckValue()));
    }
    
    
    
    /**
     * Use the underlying HSM to take the encrypted components and form a key of 
     * the given key usage.  Associate an id with the key and return it as an
     * ImportedKey.
     */
    protected ImportedKey formSymmetricKeyFromEncryptedComponents(final String[] components,
                                                                  final KeyUsage[] multiCompUsage,
                                                                  final RefinedKeyUsage rku)
    throws KmsException
    {
        try
        {
            KeyAndCheckValue kAndCV =
                getSCI().formSymmetricKeyFromComponents(components,
                                                        rku);

            ThalesKey thalesKey = new ThalesKey(kAndCV.getKeyValue());
            
            // Uses the inherited getLMKCheckValue, whereas the private helper above asks getSCI()
            // directly.
            String mkId = getLMKCheckValue();

            Key key = new PS9000ProtectedKey(thalesKey,
                                             rku,
                                             /*MK Check Value*/mkId);
            
            // The check value is passed on exactly as the HSM returned it, without the lowercase,
            // spaced six-character formatting used on the transport key path.
            return new ImportedKey(key,
                                   kAndCV.getCheckValue());
        }
        catch (SecureCryptoException x)
        {
            // Only the message is carried into the KmsException; the full stack trace survives
            // only in this log entry.
            log.warn("Error using HSM to form a key from encrypted components",
                     x);
            throw new KmsException("Error using HSM to form a key from encrypted components: " +
                                   x.getMessage());
        }
    }
    
    
    
    @Override
    public TransportKeyWholeData generateTransportKey(final String keyName,
                                                      final KeyUsage[] keyUsage,
                                                      final RefinedKeyUsage rku,
                                                      final int keySize)
    {
        // Stays null if component generation or key forming fails, so callers get null rather than
        // an exception in those cases.
        TransportKeyWholeData tKwd = null;
        
        try
        {
            String[] encryptedComponents =
                    generateAndSaveClearKeyComponents(keyName, rku, keySize);
                        
            tKwd = formZMKfromEncryptedComponents(rku, 
                                                  encryptedComponents);
            
            // Undoes the spacing added by formZMKfromEncryptedComponents, so "ab cd ef" becomes
            // "abcdef" before conversion to binary.
            String keyCV = KmsUtilities.stripSpaces(tKwd.getKeyCV());
            
            // The prompt comes before the write so the user knows which location to pick when the
            // save step runs.
            JOptionPane.showMessageDialog(getUI(),
                                          "Please specify where you saved component 1, first replacing the floppy\n" +
                                          "disk or USB flash drive if necessary.",
                                          "Exporting key CV",
                                          JOptionPane.INFORMATION_MESSAGE);
            // The file name is built from keyName and the "KEYCV" tag. If this write throws
            // IOException, tKwd is already set, so the transport key is still returned after the
            // error dialog.
            KmsUtilities.writeBytes(KmsFileName.toString(null, 
                                                         keyName,
                                                         "KEYCV"),
                                                         KmsUtilities.convertASCIIBytesToBinary(keyCV),
                                                         "Save Transport Key Check Value");
        }
        catch (IOException x)
        {
            log.warn("Failed to write to file", x);
            JOptionPane.showMessageDialog(getUI(),
                                          "Failed to write to file: " +
                                          x.getMessage(),
                                          "I/O Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
        catch (HsmConsoleException x)
        {
            log.warn("An HSM Console error occurred", 
                     x);
            
            JOptionPane.showMessageDialog(getUI(),
                                          "An HSM Console error occurred: " +
                                          x.getMessage(),
                                          "HSM Console Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
        catch (KmsException x)
        {
            log.warn("Failed to generate Transport Key", 
                     x);
            
            JOptionPane.showMessageDialog(getUI(),
                                          "Failed to generate Transport Key: " +
                                          x.getMessage(),
                                          "Failed to generate Transport Key",
                                          JOptionPane.ERROR_MESSAGE);
        }
        catch (SecureCryptoException x)
        {
            log.warn("An HSM Error occurred", x);
            
            JOptionPane.showMessageDialog(getUI(),
                                          "An HSM error occurred: " +
                                          x.getMessage(),
                                          "HSM Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
        // Non-null only when the key was formed; the check value file may or may not have been
        // written.
        return tKwd;
    }
}
