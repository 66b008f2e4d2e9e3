/*
 * Generates a transport key from the symmetric key dialog's name, refined usage and length, adds
 * it to the key table and hides the dialog. It refuses to run when a "P"-prefixed file of that
 * name already exists in the repository. canExecute mirrors the dialog's completeness.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.RefinedKeyUsage;

import javax.swing.JOptionPane;

public class Hsm9000GenerateExportSymmetricKeyCommand extends ProviderCommand {
    private final Hsm9000GenerateSymmetricKeyDlg dlg;

    public Hsm9000GenerateExportSymmetricKeyCommand(Kms parent, Hsm9000GenerateSymmetricKeyDlg dlg) {
        super(parent);
        this.dlg = dlg;
    }

    public void execute() {
        final String keyName = dlg.getKeyName();
        // The duplicate check uses the same "P" file name that the new table entry is stored
        // under.
        if (!getKeyRepository().isDuplicateName(new KmsFileName("P", keyName).toString())) {
            final RefinedKeyUsage rku = dlg.getRefinedKeyUsage();
            final int keySize = dlg.getKeyLength();
            // The usage array depends on the key size as well as on the refined usage.
            final KeyUsage keyUsage[] = rku.getKeyUsageArray(keySize);
            TransportKeyWholeData tkwd = getProvider().generateTransportKey(keyName, keyUsage, rku, keySize);
            // When the provider returns null, nothing is added and no success is logged, but the
            // dialog is still hidden below.
            if (tkwd != null) {
                Key trk = tkwd.getWholeTransportKey();
                String keyDescription = rku.toString();
                String keyFileName = new KmsFileName("P", keyName).toString();
                getParent().addKeyTableItem(new KeyTableItem(trk, keyFileName, keyDescription), tkwd.getKeyCV());
                getParent().getLoggingWindow().addLogMessage("Generate and exported transport key components completed successfully");
                getParent().setWaitCursorOn(dlg, false);
            }
            // Reached on success and on a null result alike; the wait cursor is reset only on
            // success.
            dlg.setVisible(false);
        } else {
            // The dialog stays open so the user can enter another key name.
            JOptionPane.showMessageDialog(getParent(), "Enter another key name as the one given is already present in the key table", "Duplicate key name", JOptionPane.ERROR_MESSAGE);
        }
    }

    public boolean canExecute() {
        return dlg.isComplete();
    }

    public String getDisplayName() {
        return "Generate and store";
    }
}
