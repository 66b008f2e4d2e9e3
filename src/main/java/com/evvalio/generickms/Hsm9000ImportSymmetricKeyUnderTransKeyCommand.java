/*
 * Imports a key enciphered under a chosen transport key and adds it to the key table. Failures are
 * collected as text in one buffer; the finally block logs and shows that text and leaves the
 * dialog open, and closes the dialog only when the buffer is empty.
 */
package com.evvalio.generickms;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

public class Hsm9000ImportSymmetricKeyUnderTransKeyCommand extends ProviderCommand {

	private final Hsm9000ImportSymmetricKeyUnderTransKeyDlg dlg;

	public Hsm9000ImportSymmetricKeyUnderTransKeyCommand(Kms parent, Hsm9000ImportSymmetricKeyUnderTransKeyDlg dlg) {
		super(parent);
		this.dlg = dlg;
	}

	@Override
	public void execute() {
		StringBuffer errorMessage = new StringBuffer();
		try {
			String keyName = dlg.getKeyName();

			// Check for duplicate key name; the error text keeps the dialog open for another name
			if (getKeyRepository().isDuplicateName(keyName)) {
				errorMessage.append("Enter another key name as the one given is already present in the key table");
			} else {
				// Get the key to import and the KEK
				byte[] keyToImport = dlg.getKeyData();
				ProtectedKey encipheringKey = (ProtectedKey) dlg.getEncipheringKey();
				RefinedKeyUsage rku = dlg.getRefinedKeyUsage();

				// import the key
				String firstChar;
				// The data length picks the prefix sent ahead of the key text: 8 bytes get none,
				// 16 get "X" and 24 get "Y".
				switch (keyToImport.length) {
				case 8: {
					firstChar = "";
					break;
				}
				case 16: {
					firstChar = "X";
					break;
				}
				case 24: {
					firstChar = "Y";
					break;
				}
				default: {
					// Any other length, such as 12 bytes, is thrown here and reported by the catch
					// below like a provider failure.
					throw new SecureCryptoException("Invalid key length: " + keyToImport.length + " bytes");
				}
				}
				String keyToImportStr = firstChar + ByteArrayUtilities.stringify_nospaces(keyToImport);
				// Upper-casing means the text sent to the provider is the same whatever case the
				// byte conversion produced.
				keyToImportStr = keyToImportStr.toUpperCase();
				ProtectedKey importedKey = getSCI().importEncipheredKey(keyToImportStr.getBytes(),
						encipheringKey, rku);

				// Make a new key table item
				KeyTableItem kti = new KeyTableItem(importedKey, keyName, rku.toString());

				// Get the CV of the key and add the key to the key table
				String cv = KmsUtilities.convertBytes(getSCI().calculateKeyCheckValue(importedKey));
				// A false return is reported as an error, so the dialog stays open.
				if (!getKeyRepository().addKeyTableItem(kti, cv)) {
					errorMessage.append("Failed to import enciphered key ").append(keyName).append(" Unable to add key to table");
				}
			}

		} catch (SecureCryptoException x) {
			// Also catches the invalid length thrown above.
			errorMessage.append("Failed to import enciphered key ").append(dlg.getKeyName()).append(" ").append(
					x.getMessage());

		} finally {
			// An empty buffer means every step succeeded, so only then is the dialog closed.
			if (errorMessage.length() != 0) {
				getParent().getLoggingWindow().addLogMessage(errorMessage.toString());
				JOptionPane.showMessageDialog(getParent(), errorMessage.toString(),
						"Error importing enciphered symmetic key", JOptionPane.ERROR_MESSAGE);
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
