package com.evvalio.generickms;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.apache.log4j.Logger;

/**
     This class provides a command handler for the Export Key button on the ExportSymmetricKeyUnderTransKeyDlg.

     @see ExportSymmetricKeyUnderTransKeyDlg
     @see ExportSymmetricKeyUnderTransKey
*/
public class ExportSymmetricKeyUnderTransKeyCommand
        extends ProviderCommand
{
    /** The log4j reference     */
    public static final Logger log = Logger.getLogger(ExportSymmetricKeyUnderTransKey.class);

    /**
     * Supplies both the transport key and the row indexes of the keys to export; both are read
     * when the command executes.
     */
    private final ExportSymmetricKeyUnderTransKeyDlg dlg;

    /**
        Constructor. Assigns the dialog, so that the key selections from the keystore can be obtained from it.
        @param dlg The dialog
    */
    public ExportSymmetricKeyUnderTransKeyCommand(Kms parent,ExportSymmetricKeyUnderTransKeyDlg dlg) {
        super(parent);
        this.dlg=dlg;
    }

    /**
        When clicking the "Export" button on the dialog, the selected keys are enciphered under the
        selected transport key in a background thread.

        Each enciphered key is checked to be hex and written to a file with an "ENCIPHERED" qualifier.
        The key check value is also calculated and saved to a file with the "KEYCV" qualifier.

        A single result message is shown when all keys have been processed or an error occurs.
     */
    public void execute() {

        // Both selections are captured before the worker thread starts, so the thread uses the
        // choice made at click time.
        final KeyTableItem selectedKey = dlg.getEncipheringKey();
        final int[] selectedRows = dlg.getSelectedRows();

        // With no transport key selected, or one that is not a ProtectedKey, nothing happens and
        // no message is shown.
        if(selectedKey !=null) {
            Key key = selectedKey.getKey();
            if(key instanceof ProtectedKey) {
                final ProtectedKey keyEncipheringKey = (ProtectedKey)key;

                new Thread() {

                    public void run() {

                        String errorMessage = null;
                        StringBuilder successMessage = new StringBuilder("Successfully exported ");

                        KeyTableItem kti = null;

                        // Progress runs from 0 to the number of selected rows, and the popup
                        // decision is made after 1 ms. With no rows selected the loop is skipped
                        // and the success message names no keys.
                        ProgressMonitor progressMonitor = new ProgressMonitor(getParent(), "Enciphering and storing keys", "", 0, selectedRows.length);
                        progressMonitor.setMillisToDecideToPopup(1);
                        progressMonitor.setProgress(0);

                        try {

                            for (int i=0; i < selectedRows.length; i++) {

                                kti = getParent().getKeyTableItemAt(selectedRows[i]);
                                // Each selected key must be a ProtectedKey for this cast to
                                // succeed.
                                ProtectedKey keyForEncipherment = (ProtectedKey)kti.getKey();

                                byte[] exportedKey = getSCI().exportEncipheredKey(keyEncipheringKey, keyForEncipherment);

                                // Remove any leading X or Y on the enciphered key.

                                String exportedKeyHex = new String(exportedKey);
                                // Only one leading X or Y is removed. For example, "XAB12" becomes
                                // "AB12", which then converts to the two bytes AB 12.
                                if (exportedKeyHex.startsWith("X") || exportedKeyHex.startsWith("Y")) {
                                    exportedKeyHex = exportedKeyHex.substring(1);
                                }

                                byte[] exportedKeyBinary;
                                try {
                                    // Non-hex text is rethrown as a SecureCryptoException that
                                    // quotes the raw reply, so it is reported like any other
                                    // export failure.
                                    exportedKeyBinary = ByteArrayUtilities.byteify_nospaces(exportedKeyHex);
                                } catch(NumberFormatException x) {
                                    throw new SecureCryptoException("Received non-hex exported key from HSM: "+new String(exportedKey));
                                }
                                
                                // One file name object serves both files; only the qualifier
                                // changes, so the ENCIPHERED and KEYCV files share the key name.
                                KmsFileName encipheredFileName = new KmsFileName(kti.getKeyName());
                                encipheredFileName.setQualifier("ENCIPHERED");
                                String fileName=encipheredFileName.toString();                                
                                KmsUtilities.writeBytes(fileName, exportedKeyBinary, "Save Symmetric Key encrypted under Transport Key");

                                // Calculate the key check value of the exported key, and save that too...

                                encipheredFileName.setQualifier("KEYCV");
                                fileName=encipheredFileName.toString();
                                // The check value is taken from the key being exported, not from
                                // the enciphered bytes.
                                KmsUtilities.writeBytes(fileName, getSCI().calculateKeyCheckValue(keyForEncipherment), null);
                                
                                successMessage.append(kti.getKeyName()).append(" ");
                                // Setting progress to i+1 makes the bar reach its maximum after
                                // the last key.
                                progressMonitor.setProgress(i+1);

                            }
                            dlg.close();

                            // Reached only when every key was written; the transport key name ends
                            // the message.
                            successMessage.append(" under ").append(selectedKey.getKeyName());

                        } catch (SecureCryptoException x) {
                            // kti is the key being processed when the failure happened. Keys
                            // written before it stay on disk, and no later keys are processed.
                            errorMessage = "Failed to export and store "+kti.getKeyName()+" : "+x.getMessage();
                            log.warn(errorMessage, x);
                        } catch(IOException x) {
                            errorMessage = "Failed to export and store "+kti.getKeyName()+" : "+x.getMessage();
                            log.warn(errorMessage, x);
                        } catch (KmsFileNameException x) {
                            errorMessage = "Failed to export and store "+kti.getKeyName()+" : "+x.getMessage();
                            log.warn(errorMessage, x);
                        } finally {
                            // The monitor closes itself only after the last key, so an error
                            // closes it here.
                            progressMonitor.close();
                            // Exactly one result dialog is shown: the error text if a caught
                            // exception set it, otherwise the success text.
                            if(errorMessage!=null) {
                                getParent().getLoggingWindow().addLogMessage(errorMessage);
                                JOptionPane.showMessageDialog(getParent(), errorMessage, "Export key result", JOptionPane.PLAIN_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(getParent(), successMessage.toString(), "Export key result", JOptionPane.PLAIN_MESSAGE);
                            }
                        }
                    }
                }.start();

            }

        }

    }

    /**
        The command can always be enabled on the dialog.

        @return always true.
    */
    public boolean canExecute() {
        return true;
    }

    /**
        Returns "Export", which is the caption on the command button.  Obviously, this is called
        from a user interface component.

        @return  "Export"
    */
    public String getDisplayName() {
        return "Export";
    }

}
