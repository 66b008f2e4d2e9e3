/*
 * Implements the Thales provider for the RG7000, CM250 and RG8000 HSM types, chosen from the
 * "hsmType" entry of the construction parameters. Unlike the PS9000 provider, it forms keys
 * through the inherited consoleSession. It stores the stripped encrypted ZMK text inside an
 * RG7000ProtectedKey. generateTransportKey generates and saves clear components, joins them on the
 * HSM, then asks the user to save the key check value file. Every failure in that flow is reported
 * by log and dialog, and the method returns null instead of throwing.
 */
package com.evvalio.generickms.thales.rg7000;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsException;
import com.evvalio.generickms.KmsFileName;
import com.evvalio.generickms.KmsUtilities;
import com.evvalio.generickms.TransportKeyWholeData;
import com.evvalio.generickms.menubar.KmsMenuBar;
import com.evvalio.generickms.menubar.RG7000MenuBar;
import com.evvalio.generickms.thales.ThalesKmProvider;
import com.evvalio.hsmconsole.EncryptedZMK;
import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.HsmStatusChangeListener;
import com.evvalio.securecrypto.HsmType;
import com.evvalio.securecrypto.ImportedKey;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RG7000ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.IOException;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class RG7000KmProvider extends ThalesKmProvider 
implements HsmStatusChangeListener
{
    private static final Logger log = Logger.getLogger(RG7000KmProvider.class);
    
    /**
     * The HSM type has to be worked out in a static helper because it is an argument to the
     * superclass constructor, and no instance state exists yet.
     */
    public RG7000KmProvider(Kms parent, Map<String, String> params)
    {
        super(parent, hsmType(params));
    }
    
    /**
     * Matches the "hsmType" value without regard to case, so "rg8000" yields RG8000_HSM_TYPE. A
     * missing entry, or any other value such as "PS9000", throws IllegalArgumentException and
     * stops construction. A null map fails earlier, with NullPointerException at params.get.
     */
    private static HsmType hsmType(Map<String, String> params)
    {
        String hsmTypeStr = params.get("hsmType");
        
        if (hsmTypeStr == null) 
        {
            throw new IllegalArgumentException("hsmType param missing");
        }
        
        HsmType hsmType;
        if (hsmTypeStr.equalsIgnoreCase("RG7000"))
        {
            hsmType = HsmType.RG7000_HSM_TYPE;
        }
        else if (hsmTypeStr.equalsIgnoreCase("CM250"))
        {
            hsmType = HsmType.CM250_HSM_TYPE;
        }
        else if (hsmTypeStr.equalsIgnoreCase("RG8000"))
        {
            hsmType = HsmType.RG8000_HSM_TYPE;
        }
        else
        {
            throw new IllegalArgumentException("Invalid hsmType param: " + hsmTypeStr);
        }
        
        return hsmType;
    }

    public KmsMenuBar getMenuBar(Kms kms)
    {
        return new RG7000MenuBar(kms);
    }
    
    /**
     * Returns false here, in contrast to true in PS9000KmProvider.
     */
    protected boolean isMultipleAuthStates()
    {
        return false;
    }
        
    /**
     * Use the underlying HSM to take the encrypted components and form a key of 
     * the given key usage.  Associate an id with the key and return it as an
     * ImportedKey.
     */
    protected ImportedKey formSymmetricKeyFromEncryptedComponents(final String[] zmkComponents,
                                                                  final KeyUsage[] multiCompUsage,
                                                                  final RefinedKeyUsage rku)
    throws KmsException
    {
        // Read before the try, so a failure here is not reworded as "Failed to form resultant
        // key".
        String mkId = getLMKCheckValue();
        
        try
        {
            // "New Key" is the label sent to the console for this operation; the transport path
            // uses "Generated key".
            EncryptedZMK newKey =
                consoleSession.formZMKfromEncryptedComponents("New Key",
                                                              zmkComponents);
            
            // strip all the padding from the data before storing in the 
            // Protected Key
            byte[] keyData = KmsUtilities.stripSpaces(newKey.getZMK()).getBytes();
            
            // The key size is four times the character count of the stripped key text, e.g. 32
            // characters give 128. The multi-component usage array is stored, and the rku argument
            // is not used.
            ProtectedKey pKey =
                new RG7000ProtectedKey(multiCompUsage,
                                       keyData.length * 4,
                                       mkId,
                                       (byte)4,
                                       (byte)0,
                                       keyData);
            
            // The console's check value goes through the inherited convertKeyCV before being
            // attached to the imported key.
            return new ImportedKey(pKey,
                                   convertKeyCV(newKey.getKeyCV()));
        }
        
        
        catch (Exception x)
        {
            // The catch covers every Exception, including runtime ones such as a null ZMK string,
            // and reduces each to a KmsException with its message.
            log.warn("Failed to form resultant key", x);
            throw new KmsException("Failed to form resultant key: " +
                                   x.getMessage());
        }
    }
    
    /**
     * Forms the transport key on the console and builds the same spaced, lowercase six-character
     * check value as the PS9000 helper. For example, "ABCDEF01" becomes "ab cd ef". The check
     * value needs at least six characters after stripping, or substring throws. Console and I/O
     * errors are reworded as KmsException. A SecureCryptoException from reading the LMK check
     * value propagates unchanged.
     */
    private TransportKeyWholeData formZMKfromEncryptedComponents(final KeyUsage[] keyUsage,
                                                                 final String[] encryptedComponents)
    throws KmsException, SecureCryptoException
    {
        EncryptedZMK eZMK;
        
        try 
        {
            eZMK = consoleSession.formZMKfromEncryptedComponents("Generated key", 
                                                                 encryptedComponents);
        }
        catch (HsmConsoleException x)
        {
            log.warn("Error forming ZMK from components",
                     x);
            throw new KmsException("Error forming ZMK from components: " +
                                   x.getMessage());
        }
        catch (IOException x)
        {
            log.warn("Error forming ZMK from components",
                     x);
            throw new KmsException("Error forming ZMK from components: " +
                                   x.getMessage());
        }
        
        // Capacity 8 matches the "xx xx xx" result.
        StringBuffer sb = new StringBuffer(8);
        
        String keyCV = KmsUtilities.stripSpaces(eZMK.getKeyCV());
        
        sb.append(keyCV.substring(0, 2).toLowerCase()).append(" ");
        sb.append(keyCV.substring(2, 4).toLowerCase()).append(" ");
        sb.append(keyCV.substring(4, 6).toLowerCase());
        
        // The bytes come from getBytes() with the platform default charset, after spaces are
        // stripped from the ZMK text.
        byte[] eZmkBytes = KmsUtilities.stripSpaces(eZMK.getZMK()).getBytes();
        
        // The key size follows the same rule as above: four bits per stripped character of the
        // encrypted ZMK.
        return new TransportKeyWholeData(sb.toString(), 
                                         new RG7000ProtectedKey(keyUsage,
                                                                eZmkBytes.length * 4,
                                                                /*MK Check Value*/getSCI().getLMKCheckValue(),
                                                                (byte)4,
                                                                (byte)0,
                                                                eZmkBytes));
    }
    
    /**
     * The rku is used only for component generation. The keyUsage array is what ends up in the
     * protected key.
     */
    @Override
    public TransportKeyWholeData generateTransportKey(final String keyName,
                                                      final KeyUsage[] keyUsage,
                                                      final RefinedKeyUsage rku,
                                                      final int keySize)
    {
        // Remains null when generating components or forming the key fails.
        TransportKeyWholeData tKwd = null;
        
        try
        {
            String[] encryptedComponents =
                    generateAndSaveClearKeyComponents(keyName,
                                                      rku,
                                                      keySize);
                        
            tKwd = formZMKfromEncryptedComponents(keyUsage, 
                                                  encryptedComponents);
            
            // Removes the spaces inserted by the helper so only the six check-value characters are
            // converted and written.
            String keyCV = KmsUtilities.stripSpaces(tKwd.getKeyCV());
            
            JOptionPane.showMessageDialog(getUI(),
                                          "Please specify where you saved component 1, first replacing the floppy\n" +
                                          "disk or USB flash drive if necessary.",
                                          "Exporting key CV",
                                          JOptionPane.INFORMATION_MESSAGE);
            // An IOException from this write is caught below after tKwd is already assigned, so
            // the formed key is still returned.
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
        // Null signals that no transport key was formed; callers must check for it.
        return tKwd;
    }
}
