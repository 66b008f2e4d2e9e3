/*
 * Command that opens the certificate request dialog for the selected RSA keys. canExecute stores
 * the table selection, and execute turns those same rows into key names for PrepareCertRequestDlg.
 * execute therefore relies on an earlier canExecute call.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

public class CreateCertificateRequestCommand extends ProviderCommand {
    
    private static final Logger log = Logger.getLogger(CreateCertificateRequestCommand.class);
    
    private int[] selectedRows;
    
    public CreateCertificateRequestCommand(Kms parent) {
        super(parent);
    }    

    @Override
    public boolean canExecute() {
        log.trace("enter: canExecute()");
        boolean canExecute = false;
        selectedRows = getParent().getTable().getSelectedRows();
        if ((selectedRows != null) && (selectedRows.length > 0)) {
            // Initialize
            canExecute = true;
            // We can only create certificate request on RSA keys that are not the LMK
            for (int selectedRow : selectedRows) {
                KeyTableItem ki = getParent().getKeyTableItemAt(selectedRow);
                try {
                    // Every selected row must be a non-master RSA key, and one failing row makes
                    // the result false for the whole selection.
                    canExecute &= !(ki instanceof MasterKeyTableItem) && ki.getKey().getEncodingAlgorithm().isRSA();
                }
                catch (SecureCryptoException x) {
                    log.warn("Failed to test if a selected row contains an RSA key: selectedRow=" + selectedRow, x);
                    // A key whose algorithm cannot be read disables the command; the row is not
                    // skipped.
                    canExecute = false;
                }
            }
        }
        log.trace("exit: canExecute()");
        return canExecute;
    }

    @Override
    public void execute() {
        log.trace("enter: execute()");
        String[] selectedKeys = new String[selectedRows.length];
        for (int i=0;i<selectedRows.length;i++) {
            // Names are read when execute runs, so if rows changed after canExecute, the names
            // come from whatever is now in those positions.
            selectedKeys[i] = getParent().getKeyTableItemAt(selectedRows[i]).getKeyName();
        }
        new PrepareCertRequestDlg(getParent(), selectedKeys, getSCI()).setVisible(true);
        log.trace("exit: execute()");
    }

    @Override
    public String getDisplayName() {
        return "Create Certificate Request";
    }
}
