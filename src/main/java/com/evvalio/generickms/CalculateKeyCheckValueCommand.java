/*
 * Menu command that shows the check value of one selected DES key in a message dialog. canExecute
 * inspects the table selection and caches the chosen key in pKey, and execute uses that cached
 * key, so canExecute must run before execute. Failures are logged and written to the KMS logging
 * window, not shown in a dialog.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class CalculateKeyCheckValueCommand extends ProviderCommand {

    private static final Logger log = Logger.getLogger(CalculateKeyCheckValueCommand.class);

    /**
     * Set only by canExecute. It keeps the last protected key that canExecute saw, even when that
     * key then failed the DES test.
     */
    private ProtectedKey pKey;

    public CalculateKeyCheckValueCommand(Kms parent) {
        super(parent);
    }

    @Override
    public String getDisplayName() {
        return "Calculate key check value";
    }

    @Override
    public boolean canExecute() {
        boolean canExecute = false;
        int[] selectedRows = getParent().getTable().getSelectedRows();

        // Only a single-row selection can qualify, and the master key row never does.
        if (selectedRows.length == 1) {
            KeyTableItem ki = this.getParent().getTableModel().getValueAt(selectedRows[0]);

            if (!(ki instanceof MasterKeyTableItem)) {
                // Ok, not the LMK
                Key key = ki.getKey();
                if (key instanceof ProtectedKey) {
                    this.pKey = (ProtectedKey) key;
                    try {
                        // Ok, only DES keys
                        canExecute = this.pKey.getEncodingAlgorithm().isDES();
                    } catch (SecureCryptoException x) {
                        // ignore
                    }
                }
            }
        }

        return canExecute;
    }

    @Override
    public void execute() {
        try {
            byte[] keyCV = getSCI().calculateKeyCheckValue(pKey);
            String checkValue = KmsUtilities.convertBytes(keyCV);
            JOptionPane.showMessageDialog(getParent(), checkValue, "Key check value", JOptionPane.INFORMATION_MESSAGE);
        } catch (SecureCryptoException x) {
            log.warn("CalculateKeyCheckValueCommand: Error occurred during execution", x);
            getParent().getLoggingWindow().addLogMessage("Check value calculation failed " + x.getMessage());
        }
    }
}
