package com.evvalio.generickms;

import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;

import java.math.BigInteger;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.apache.log4j.Logger;

/** 
     This class provides a command object to generate RSA keys.  A command object is intended to be
     used by user interface buttons or menu items, but can also be called directly.
     
     <p>This command must be used with a KMS capable of using KeyTableModel, since the keys are displayed
     in the Key Tree as they are generated.
     
     @see KeyTableModel
*/ 
public class GenerateAsymmetricKeyActionCommand 
        extends ProviderCommand 
{
	private static final Logger log = Logger.getLogger(GenerateAsymmetricKeyActionCommand.class);
	
    /**
     * Supplies every generation parameter and is closed by this command once generation finishes.
     */
    private final GenerateAsymmetricKeyDlg gskDlg;
    

    public GenerateAsymmetricKeyActionCommand(Kms kms, GenerateAsymmetricKeyDlg gskDlg)
    {
        super(kms);
        this.gskDlg=gskDlg;
        
    } 

    
    /**
         Returns the caption of the "Generate" button on the associated dialog

         @return "Generate" 
    */          
    public String getDisplayName()
    {
        return "Generate";
    }

    
    /**
         If the GenerateAsymmetricKeyDlg is "complete", returns true, indicating the Generate button
         should be enabled.

         @return "Whether the command can execute (ie the dialog is complete)"
         @see GenerateAsymmetricKeyDlg     
    */    
    public boolean canExecute()
    {
        // Reflects the dialog's last completeness check, so the Generate button follows field
        // edits.
        return gskDlg.isComplete();
    }
    
             
    /**
     * Spawn a thread to run the generate code in, since it may take some time, and we want to use a progress
     * monitor.
     */
    public void execute()
    {
    	// Runs off the calling thread so the progress monitor can repaint and offer Cancel while
    	// slow key generation runs. The dialog takes no input until the thread ends, so neither a
    	// second Generate nor an edit races with it.
    	gskDlg.setEnabled(false);
    	new Thread(new Runnable() {
    		public void run() 
    		{
    			executeGen();
    		}
    	}).start();
    }
            
            
    /** 
         Generates one or more keys based on the criteria on the GenerateAsymmetricKeyDlg. Stores the
         resulting keys into Key Repository and displays them in the Key Tree.
         
         @see GenerateAsymmetricKeyDlg
         @see com.evvalio.securecrypto.KeyPair
    */ 
    private void executeGen()
    {

    	log.trace("enter: executeGen()");
    	ProgressMonitor asymKeyMon = null;
    	
        try {
        
            long pubExp = gskDlg.getPublicExponent();
            int numCopies = gskDlg.getNumberofCopies();
            
            // Odd exponents give a remainder of ±1 and pass; for example, 65537 gives 1 and 3
            // gives -1. Even values give 0 and are refused.
            if (Math.IEEEremainder(pubExp, 2) != 0) {
        
            	byte[] publicExponent = KmsUtilities.bigIntegerToByte(new BigInteger(Long.toString(pubExp)));
                
                boolean issueNumberNumeric = true;
                int startIssueNumber = 0;
                // A non-numeric issue number cannot be incremented, so it is allowed only for a
                // single copy.
                try {
                        startIssueNumber = Integer.parseInt(gskDlg.getIssueNumber());
                } catch (NumberFormatException nfEx) {
                        issueNumberNumeric = false;
                }
                
                // A single copy is always allowed, while several copies need a numeric issue
                // number. A count below 1 falls to the error branch.
                if (numCopies > 1 && issueNumberNumeric || numCopies==1) {
                
                    // The progress monitor exists only for more than one copy.
                    if (numCopies>1) {
                        asymKeyMon = new ProgressMonitor(gskDlg, "Generating asymmetric keys", "", 0, numCopies);
                        asymKeyMon.setMillisToDecideToPopup(1);
                        asymKeyMon.setProgress(0);
                    }
                    // The basic algorithm is to loop around getting keys from the SCI.                 
                    int numGenerated=0;
                    // Stops after numCopies pairs or when the user cancels. A single copy has no
                    // monitor and cannot be cancelled, and pairs made before a cancel stay stored.
                    while (numGenerated<numCopies && (numCopies==1 || (asymKeyMon != null && !asymKeyMon.isCanceled()))) {

                        KeyUsage ku = new KeyUsage(gskDlg.getKeyAlgorithm(), gskDlg.getKeyUsage());
        
                            // Generate a key pair.
                            
                        RsaKeyGenOptions keyGenOptions = new RsaKeyGenOptions(ku, gskDlg.getKeyLength(), publicExponent);
                        KeyPair rsaKeys = getSCI().generateKey(keyGenOptions);

                        // Names are read from the dialog on every pass, so they reflect the issue
                        // number set at the end of the previous pass.
                        String keyName = gskDlg.getPublicKeyName();
                        KeyTableItem kti = new KeyTableItem(rsaKeys.getAuthenticKey(),keyName);
                        getKeyRepository().addKeyTableItem(kti, "N/A");

                        getParent().getLoggingWindow().addLogMessage("Created asymmetric public key "+keyName);

                        keyName = gskDlg.getPrivateKeyName();
                        kti = new KeyTableItem(rsaKeys.getProtectedKey(),keyName);
                        getKeyRepository().addKeyTableItem(kti,"N/A");

                        getParent().getLoggingWindow().addLogMessage("Created asymmetric secret key "+keyName);

                        if (issueNumberNumeric)
                                gskDlg.setIssueNumber(Integer.toString(++startIssueNumber));
                                
                        numGenerated++;
                        if (asymKeyMon != null) {
                            asymKeyMon.setProgress(numGenerated);
                        }
                        
                    }
                    
                    if (asymKeyMon != null && asymKeyMon.isCanceled()) {
                        getParent().getLoggingWindow().addLogMessage("Created asymmetric keys cancelled by user");
                    }

                    // Closed after completion or cancel. On a validation error the dialog stays
                    // open so the input can be corrected.
                    closeDlg();
                                                                
                } else {                
                        if (numCopies<1)
                                JOptionPane.showMessageDialog(gskDlg, "Number of copies must be positive", "Incorrect parameters", JOptionPane.ERROR_MESSAGE);
                        else
                                JOptionPane.showMessageDialog(gskDlg, "If the number of copies is greater than 1\n a numeric issue number must be specified", "Incorrect parameters", JOptionPane.ERROR_MESSAGE);

                }
                
            } else {
                    JOptionPane.showMessageDialog(gskDlg, "The public exponent must be odd", "Asymmetric key generation failed", JOptionPane.ERROR_MESSAGE);
            }
        
        } catch(SecureCryptoModuleException x) {
            // The module exception is caught before its parent type so it gets its own title.
            // Pairs stored before the failure remain, and the dialog stays open.
            log.warn("Failed to generate asymmetric key", x);
            JOptionPane.showMessageDialog(gskDlg, x.getMessage(), "Asymmetric key generation failed (Module restriction)", JOptionPane.ERROR_MESSAGE);
        } catch(SecureCryptoException x) {
            log.warn("Failed to generate asymmetric key", x);
            JOptionPane.showMessageDialog(gskDlg, x.getMessage(), "Asymmetric key generation failed", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Closes a monitor left open by a failure partway, and gives the dialog back its input.
            if (asymKeyMon != null) {
                asymKeyMon.close();
            }
            gskDlg.setEnabled(true);
        }
        log.trace("exit: executeGen()");

    }
    
    private void closeDlg()
    {
              
        gskDlg.setVisible(false);
        gskDlg.dispose();
        getParent().repaint();
    }
    
       
}
