/*
 * Generates a symmetric key from the choices made in GenerateSymmetricKeyDlg and adds it to the
 * key repository. execute asks the SCI for a key built from the dialog's per-level key usages and
 * a length of 8 or 16. It then gets the key's description and check value, stores a KeyTableItem,
 * hides the dialog and logs the key name. A SecureCryptoException is logged, written to the
 * logging window and shown in an error box over the dialog. canExecute follows the dialog's
 * completion flag.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class GenerateSymmetricKeyActionCommand extends ProviderCommand {
    private static final Logger log = Logger.getLogger(GenerateSymmetricKeyActionCommand.class);

    private final GenerateSymmetricKeyDlg gskDlg;

    public GenerateSymmetricKeyActionCommand(Kms kms,
            GenerateSymmetricKeyDlg gskDlg) {
        super(kms);
        this.gskDlg = gskDlg;
    }

    public String getDisplayName() {
        return "Generate";
    }

    public boolean canExecute() {
        return gskDlg.isComplete();
    }

    public void execute() {
        log.trace("enter: execute()");

        try {
            // Passes 8 when the L0 algorithm is single DES, otherwise 16.
            ProtectedKey newKey = getSCI().generateKey(gskDlg.getKeyUsage(), (gskDlg.isSingleLength() ? 8 : 16));
            String keyName = gskDlg.getKeyName();

            String keyDescription = getSCI().getKeyDescription(newKey);
            KeyTableItem kti = new KeyTableItem(newKey, keyName,
                    keyDescription);
            // The check value is computed by the SCI and converted with KmsUtilities.convertBytes
            // before the repository stores it beside the item.
            getKeyRepository().addKeyTableItem(kti,
                    KmsUtilities.convertBytes(getSCI().calculateKeyCheckValue(newKey)));
            // The dialog is hidden only on success, so after a failure it stays open and the user
            // can try again.
            gskDlg.setVisible(false);
            getParent().getLoggingWindow().addLogMessage("Created symmetric key "+keyName);
        } catch (SecureCryptoException x) {
            log.warn("Failed to generate symmetric key", x);
            getParent().getLoggingWindow().addLogMessage("Failed to generate symmetric key "+x.getMessage());
            JOptionPane.showMessageDialog(gskDlg, "Failed to generate symmetric key " + x.getMessage(), "Key generation failed", JOptionPane.ERROR_MESSAGE);
        }
        log.trace("exit: execute()");
    }
}
