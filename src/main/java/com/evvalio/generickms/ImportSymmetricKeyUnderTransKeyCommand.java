/*
 * Imports a symmetric key that arrives enciphered under a transport key, using the values held in
 * the dialog, and stores it in the key repository. execute first rejects a name already in the
 * table. It then imports through getSCI for the Standard type, or through getProvider with the
 * type string for any other type. Next it builds a table item with a description and a hex check
 * value and adds it. A failure is logged and shown while the dialog stays open; success closes the
 * dialog. canExecute follows the dialog's completion state.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

public class ImportSymmetricKeyUnderTransKeyCommand extends ProviderCommand {
    private ImportSymmetricKeyUnderTransKeyDlg dlg;

    public ImportSymmetricKeyUnderTransKeyCommand(Kms parent, ImportSymmetricKeyUnderTransKeyDlg dlg) {
        super(parent);
        this.dlg = dlg;
    }

    @Override
    public void execute() {
        // The buffer also records the outcome: if it is still empty when the finally block runs,
        // the import succeeded and the dialog is closed.
        StringBuffer errorMessage = new StringBuffer();
        try {

            String keyName = dlg.getKeyName();
            if (!getKeyRepository().isDuplicateName(keyName)) {
                ProtectedKey importedKey;
                if (dlg.getImportType().equals(ImportSymmetricKeyUnderTransKeyDlg.STANDARD_TYPE)) {
                    importedKey = getSCI().importEncipheredKey(dlg.getKeyData(), (ProtectedKey) dlg.getEncipheringKey());
                } else {
                    importedKey = getProvider().importEncipheredKey(dlg.getKeyData(), (ProtectedKey) dlg.getEncipheringKey(), dlg.getImportType());
                }
                String keyDescription = getSCI().getKeyDescription(importedKey);
                KeyTableItem kti = new KeyTableItem(importedKey, keyName, keyDescription);
                // The check value bytes are turned into a string and stored with the item, so the
                // repository keeps it alongside the key.
                String cv = KmsUtilities.convertBytes(getSCI().calculateKeyCheckValue(importedKey));
                // A false return is reported as an error rather than thrown, so it reaches the
                // same log-and-show path as the caught exceptions.
                if (!getKeyRepository().addKeyTableItem(kti, cv)) {
                    errorMessage.append("Failed to import enciphered key ").append(keyName).append(" Unable to add key to table");
                }
            } else {
                // The error text keeps the dialog open, so another name can be entered.
                errorMessage.append("Enter another key name as the one given is already present in the key table");
            }
        } catch (KmsException kmsx) {
            errorMessage.append("Failed to import enciphered key ").append(dlg.getKeyName()).append(" ").append(kmsx.getMessage());
        } catch (SecureCryptoException scx) {
            errorMessage.append("Failed to import enciphered key ").append(dlg.getKeyName()).append(" ").append(scx.getMessage());
        } finally {
            if (errorMessage.length() != 0) {
                getParent().getLoggingWindow().addLogMessage(errorMessage.toString());
                JOptionPane.showMessageDialog(getParent(), errorMessage.toString(), "Error importing enciphered symmetic key", JOptionPane.ERROR_MESSAGE);
            } else {
                dlg.close();
            }
        }
    }

    @Override
    public boolean canExecute() {
        return dlg.isComplete();
    }

    @Override
    public String getDisplayName() {
        return "Import";
    }
}
