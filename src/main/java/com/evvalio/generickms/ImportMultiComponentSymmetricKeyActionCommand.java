/*
 * Command behind the import button of a multi-component symmetric key dialog, importing one key
 * component each time it runs. Each run checks the key name against the repository, sends the
 * dialog's usage, component number and data to the provider, and asks the user to confirm the
 * returned check value. Confirmed components advance the dialog's component number until the
 * third. After the third, the provider forms the ZMK from the encrypted components and the result
 * is added to the repository. The display name tracks the current component number.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.ImportedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

public class ImportMultiComponentSymmetricKeyActionCommand extends
		ProviderCommand {

	private final ImportMultiCompSymKeyDlg dlg;

	/**
	 * Constructs a new {@code ImportMultiComponentSymmetricKeyActionCommand}
	 * instance.
	 * 
	 * @param parent
	 * @param dlg
	 */
	public ImportMultiComponentSymmetricKeyActionCommand(Kms parent,
			ImportMultiCompSymKeyDlg dlg) {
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
			// The duplicate check runs for every component, so a name taken between components
			// stops the import before the provider is called.
			if (!getKeyRepository().isDuplicateName(keyName)) {
				int componentNumber = dlg.getKeyComponentNumber();
				String componentCV = getProvider()
						.importMultiComponentSymmetricKey(dlg.getKeyUsage(),
								RefinedKeyUsage.ZMK, componentNumber,
								dlg.getKeyData());
				int option = JOptionPane.showConfirmDialog(dlg,
						"Check value: " + componentCV,
						"Confirm key check value", JOptionPane.YES_NO_OPTION);
				// Answering No leaves the component number unchanged, so the same number is
				// offered again.
				if (JOptionPane.YES_OPTION == option) {
					// Numbers below 3 advance; for example, confirming component 2 sets the dialog
					// to 3. At 3 or more, the components are combined instead of advancing.
					if (componentNumber < 3) {
						dlg.setKeyComponentNumber(componentNumber + 1);
						getParent().getLoggingWindow()
								.addLogMessage(
										"Successfully loaded and verified component "
												+ componentNumber);
					} else {
						ImportedKey pKey = getProvider()
								.formSymmetricKeyFromEncryptedComponents(
										RefinedKeyUsage.ZMK);
						String keyDescription = getSCI().getKeyDescription(
								pKey.getKey());
						KeyTableItem kti = new KeyTableItem(pKey.getKey(),
								keyName, keyDescription);
						String message;
						// When the repository rejects the item, the failure is shown as an error
						// and the dialog stays open.
						boolean added = getKeyRepository().addKeyTableItem(kti,
								pKey.getKeyCV());
						if (added) {
							message = "Successfully loaded and verified imported key "
									+ keyName;

						} else {
							message = "Failed to loaded and verify imported key "
									+ keyName;
						}

						getParent().getLoggingWindow().addLogMessage(message);
						JOptionPane.showMessageDialog(dlg, message,
								added ? "Multi component key loaded" : "Import key failed",
								added ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
						if (added) {
							dlg.close();
						}
					}

				}
			} else {
				JOptionPane
						.showMessageDialog(
								dlg,
								"Duplicate key name please select another.",
								"Import key failed",
								JOptionPane.ERROR_MESSAGE);
			}
		} catch (KmsException x) {
			// Both catch blocks report the component number the dialog currently shows. The value
			// -1 is JOptionPane.PLAIN_MESSAGE, so these errors appear without an icon.
			getParent()
					.getLoggingWindow()
					.addLogMessage(
							"Unable in import key component "
									+ dlg.getKeyComponentNumber() + " "
									+ x.getMessage());
			JOptionPane.showMessageDialog(dlg,
					"Unable in import key component "
							+ dlg.getKeyComponentNumber() + " "
							+ x.getMessage(), "Import key failed", -1);
		} catch (SecureCryptoException x) {
			getParent()
					.getLoggingWindow()
					.addLogMessage(
							"Unable in import key component "
									+ dlg.getKeyComponentNumber() + " "
									+ x.getMessage());
			JOptionPane.showMessageDialog(dlg,
					"Unable in import key component "
							+ dlg.getKeyComponentNumber() + " "
							+ x.getMessage(), "Import key failed", -1);

		}
	}

	@Override
	public String getDisplayName() {
		return "Import Component " + dlg.getKeyComponentNumber();
	}

}
