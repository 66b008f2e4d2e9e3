package com.evvalio.generickms;

import com.evvalio.securecrypto.KeyPair;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.PKIKeyType;
import com.evvalio.securecrypto.RsaKeyGenOptions;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.Usage;

import java.math.BigInteger;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.apache.log4j.Logger;

/**
 * Action behind the Generate button: validates the dialog's RSA parameters and stores each
 * generated key pair in the key table.
 */
public class Hsm9000GenerateAsymmetricKeyActionCommand extends ProviderCommand {
    
    private static final Logger log = Logger.getLogger(Hsm9000GenerateAsymmetricKeyActionCommand.class);
    
    private final Hsm9000GenerateAsymmetricKeyDlg gskDlg;
    
    public Hsm9000GenerateAsymmetricKeyActionCommand(Kms kms, Hsm9000GenerateAsymmetricKeyDlg gskDlg) {
        super(kms);
        this.gskDlg = gskDlg;
    }

    @Override
    public String getDisplayName() {
        return "Generate";   
    }

    @Override
    public boolean canExecute() {
        return gskDlg.isComplete();
    }    
    
    @Override
    public void execute() {
        // Generation runs on its own thread so the event thread stays free while the module works.
        // The dialog takes no input until the thread ends, so nothing the user does races with it.
        gskDlg.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                executeGen();
            }
        }).start();
    }
    
    private void executeGen() {
            log.trace("enter: executeGen()");
            ProgressMonitor asymKeyMon = null;
            try {
            //
            // First extract all the parameters from the dialogue box
            //
            long pubExp = gskDlg.getPublicExponent();
            int numCopies = gskDlg.getNumberofCopies();
            int keySize = gskDlg.getKeyLength();

            //
            // Now do some sanity checking
            //
            if (keySize >= 512) {

                // Checks for a multiple of 8 bits, e.g. 1024 passes and 1028 fails (1028 & 7 = 4).
                if ((keySize & 7) == 0) {
                    // Nonzero means odd: 65537 gives 1 and 3 gives -1, while even values give 0.
                    if (Math.IEEEremainder(pubExp, 2) != 0) {

                        byte[] publicExponent = KmsUtilities.bigIntegerToByte(new BigInteger(Long.toString(pubExp)));

                        //
                        // if a user selects to generate more than one key then
                        // the issue number MUST be a valid integer. For example
                        // the first key will be generated with a 5 in the Issue
                        // property, followed by the second key with the Issue
                        // property set to 6... etc...
                        //
                        int startIssueNumber = 0;
                        boolean issueNumberNumeric = true;

                        // A non-numeric issue number is acceptable for a single copy; only several
                        // copies need it to be numeric.
                        try {
                            startIssueNumber = Integer.parseInt(gskDlg.getIssueNumber());
                        } catch (NumberFormatException nfEx) {
                            issueNumberNumeric = false;
                        }

                        // A count of zero or less fails this test and is reported below.
                        if ((numCopies > 1 && issueNumberNumeric) || numCopies == 1) {

                            //
                            // if the number of copies to generate is more than one then
                            // create and popup a progress monitor dialog to hold the user's
                            // attention whilst many keys are generated
                            //
                            if (numCopies > 1) {
                                asymKeyMon = new ProgressMonitor(gskDlg, "Generating asymmetric keys", "", 0, numCopies);
                                // A 1 ms delay makes the monitor appear almost at once.
                                asymKeyMon.setMillisToDecideToPopup(1);
                                asymKeyMon.setProgress(0);
                            }
                            //
                            // Now generate the asymmetric keys
                            //
                            for (int numGenerated = 0; numGenerated < numCopies && (numCopies == 1 || (asymKeyMon != null && !asymKeyMon.isCanceled())); numGenerated++) {
                                KeyUsage ku = new KeyUsage(gskDlg.getKeyAlgorithm(), Usage.BDK);
                                PKIKeyType pkiKeyType = gskDlg.getPKIKeyType();
                                RsaKeyGenOptions keyGenOptions = new RsaKeyGenOptions(ku, keySize, publicExponent);
                                keyGenOptions.setPkiKeyType(pkiKeyType);
                                KeyPair rsaKeys = getSCI().generateKey(keyGenOptions);

                                String keyName = gskDlg.getPublicKeyName();

                                //
                                // First push the public key into the key table
                                // and log the event
                                //
                                KeyTableItem kti = new KeyTableItem(rsaKeys.getAuthenticKey(), keyName, "Public Key");
                                getKeyRepository().addKeyTableItem(kti, "N/A");
                                getParent().getLoggingWindow().addLogMessage("Created asymmetric public key " + keyName);

                                keyName = gskDlg.getPrivateKeyName();

                                //
                                // Now push the private key into the key table
                                // and log the event
                                //
                                kti = new KeyTableItem(rsaKeys.getProtectedKey(), keyName, "Private Key");
                                getKeyRepository().addKeyTableItem(kti, "N/A");
                                getParent().getLoggingWindow().addLogMessage("Created asymmetric secret key " + keyName);

                                //
                                // if the issue number is numeric then increase
                                // it for the next round of generation
                                //
                                if (issueNumberNumeric) {
                                    // Incremented after both keys are stored, e.g. start 5 gives
                                    // the first pair issue 5 and the next pair 6.
                                    gskDlg.setIssueNumber(Integer.toString(++startIssueNumber));
                                }
                                //
                                // if this was a slow operation then we may
                                // need to update the progress monitor
                                //
                                if (asymKeyMon != null) {
                                    asymKeyMon.setProgress(numGenerated + 1);
                                }
                            }
                            //
                            // this final message need not be a progress message,
                            // and can be considered a regular log message
                            //
                            if (asymKeyMon != null && asymKeyMon.isCanceled()) {
                                getParent().getLoggingWindow().addLogMessage("Created asymmetric keys cancelled by user");
                            }
                            // Closes the dialog after success or cancel; after a parameter error
                            // it stays open so the values can be corrected.
                            closeDlg();
                        } else {
                            if (numCopies < 1) {
                                JOptionPane.showMessageDialog(gskDlg, "Number of copies must be positive", "Incorrect parameters", JOptionPane.ERROR_MESSAGE);
                            } else { // several copies but non-numeric issue number

                                JOptionPane.showMessageDialog(gskDlg, "If the number of copies is greater than 1\n" + " a numeric issue number must be specified", "Incorrect parameters", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    } else { // bad public exponent

                        JOptionPane.showMessageDialog(gskDlg, "The public exponent must be odd", "Asymmetric key generation failed", JOptionPane.ERROR_MESSAGE);
                    }
                } else { // bad key size
                    throw new SecureCryptoException("Key size must be a multiple of 8 bytes");
                }
            } else {
                throw new SecureCryptoException("Key size is too low (minimum is 512 bits)");
            }
        } catch (SecureCryptoModuleException x) {
            log.warn("Failed to generate asymmetric key", x);
            JOptionPane.showMessageDialog(gskDlg, x.getMessage(), "Asymmetric key generation failed (Module restriction)", JOptionPane.ERROR_MESSAGE);
        } catch (SecureCryptoException x) {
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
    
    private void closeDlg() {
        gskDlg.setVisible(false);
        gskDlg.dispose();
        getParent().repaint();
    }     
}
