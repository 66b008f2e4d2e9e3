/*
 * Base command for exporting selected DES keys under a transport key; subclasses supply the
 * candidate transport keys. canExecute enables it only when at least one transport key exists and
 * every selected row is a non-master ProtectedKey with a DES algorithm. execute opens
 * ExportSymmetricKeyUnderTransKeyDlg and passes it this command. Errors from building or showing
 * the dialog are logged and reported in an error dialog.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public abstract class ExportSymmetricKeyUnderTransKey extends ProviderCommand {
    private static final Logger log = Logger.getLogger(ExportSymmetricKeyUnderTransKey.class);
    
    public ExportSymmetricKeyUnderTransKey(Kms parent) {
        super(parent);
    }
    
    public boolean canExecute() {
        boolean canExecute = false;
        List availableTransportKeys = getTransportKeyList();
        // A null or empty list from getTransportKeyList disables the command before the selection
        // is examined.
        if (availableTransportKeys != null && availableTransportKeys.size() > 0) {
            int[] selectedRows = this.getParent().getTable().getSelectedRows();
            if ((selectedRows != null) && (selectedRows.length > 0)) {
                try {
                    canExecute = true;
                    for (int selectedRow : selectedRows) {
                        KeyTableItem ki = getParent().getKeyTableItemAt(selectedRow);
                        // We can only export DES keys that are not the LMK
                        boolean isDesKey = ((ki.getKey() instanceof ProtectedKey) && ki.getKey().getEncodingAlgorithm().isDES());
                        boolean isLmk = (ki instanceof MasterKeyTableItem);
                        // One non-DES row or master-key row disables export for the whole
                        // selection.
                        canExecute &= (isDesKey && !isLmk);
                    }
                }
                catch (SecureCryptoException x) {
                    // An algorithm lookup failure on any row disables the command.
                    canExecute = false;
                }
            }
        }
        return canExecute;
    }

    public void execute() {
        try {
            JDialog dialog = new ExportSymmetricKeyUnderTransKeyDlg(getParent(), this);
            dialog.setVisible(true);
        }
        catch (KmsException x) {
            log.warn("Failed to export symmetric key under transport key", x);
            JOptionPane.showMessageDialog(getParent(), x.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        catch (Throwable x) {
            // Unexpected errors show only "Internal error" to the user; the details go to the log.
            log.warn("Failed to export symmetric key under transport key", x);
            JOptionPane.showMessageDialog(getParent(), "Internal error", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    public String getDisplayName() {
        return "Export Symmetric Key under a Transport Key";
    }
    
    /**
     * Returns a list of the possible transport keys that can be used to export a selected key.
     * 
     * @return a list of available transport keys, or null if no transport keys are available
     */
    protected abstract List<KeyTableItem> getTransportKeyList();    
}
