/*
 * Runs one step of the three-component import each time the dialog's import button is pressed. It
 * checks the key name against the repository, sends the current component to the provider, and
 * asks the user to confirm the returned check value. Components 1 and 2 advance the dialog to the
 * next component; component 3 forms the key and adds it to the key table.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.ImportedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;

import javax.swing.JOptionPane;

/**
 * Import multi-component symmetric key command.
 */
public class Hsm9000ImportMultiComponentSymmetricKeyActionCommand extends ProviderCommand {
	private final Hsm9000ImportMultiCompSymKeyDlg dlg;

	public Hsm9000ImportMultiComponentSymmetricKeyActionCommand(Kms parent, Hsm9000ImportMultiCompSymKeyDlg dlg) {
		super(parent);
		this.dlg = dlg;
	}

	@Override
	public boolean canExecute() {
		return dlg.isComplete();
	}

	@Override
	public void execute() {
		try {
			String keyName = dlg.getKeyName();
			// The name is checked again on every component.
			if (!getKeyRepository().isDuplicateName(keyName)) {
				int componentNumber = dlg.getKeyComponentNumber();
				RefinedKeyUsage rku = dlg.getRefinedKeyUsage();
				// The key usage array comes from the dialog's current data length and the selected
				// key type.
				String componentCV = getProvider().importMultiComponentSymmetricKey(dlg.getKeyUsage(), rku, componentNumber,
						dlg.getKeyData());
				int option = JOptionPane.showConfirmDialog(dlg, "Check value: " + componentCV, "Confirm key check value",
						JOptionPane.YES_NO_OPTION);
				// Answering No leaves the component number and entered data unchanged, so the same
				// component can be corrected and imported again.
				if (JOptionPane.YES_OPTION == option) {
					// Three components always form a key: after component 2 is confirmed the
					// number becomes 3, and confirming 3 takes the else branch.
					if (componentNumber < 3) {
						dlg.fixKeySize();
						dlg.setKeyComponentNumber(componentNumber + 1);
						dlg.clearKeyData();
						getParent().getLoggingWindow().addLogMessage("Successfully loaded and verified component " + componentNumber);
					} else {
						// Reading the key type again gives the same value as rku, because the
						// combo is disabled after component 1.
						ImportedKey pKey = getProvider().formSymmetricKeyFromEncryptedComponents(dlg.getRefinedKeyUsage());
						// Format the key description.
						String keyDescription = rku.toString();
						KeyTableItem kti = new KeyTableItem(pKey.getKey(), keyName, keyDescription);
						String message;
						// A false return is reported as failure, and the dialog stays open.
						boolean added = getKeyRepository().addKeyTableItem(kti, pKey.getKeyCV());
						if (added) {
							message = "Successfully loaded and verified imported key " + keyName;
						} else {
							message = "Failed to loaded and verify imported key " + keyName;
						}
						getParent().getLoggingWindow().addLogMessage(message);
						JOptionPane.showMessageDialog(dlg, message, added ? "Multi component key loaded" : "Import key failed",
								added ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
						if (added) {
							dlg.close();
						}
					}
				}
			} else {
				JOptionPane.showMessageDialog(dlg, "Duplicate key name please select another.", "Import key failed",
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (KmsException x) {
			// The component number is the current one, so a failure leaves the dialog on the same
			// step.
			getParent().getLoggingWindow().addLogMessage("Unable in import key component " + dlg.getKeyComponentNumber() + " " + x.getMessage());
			JOptionPane.showMessageDialog(dlg, "Unable in import key component " + dlg.getKeyComponentNumber() + " " + x.getMessage(),
					"Import key failed", JOptionPane.PLAIN_MESSAGE);
		}

	}

	@Override
	public String getDisplayName() {
		return "Import Component " + dlg.getKeyComponentNumber();
	}

}
