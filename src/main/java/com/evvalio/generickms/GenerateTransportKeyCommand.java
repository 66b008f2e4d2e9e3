/*
 * Generates a transport key through the provider from GenerateTransportKeyDlg's choices and
 * records it in the key table. execute first rejects a name whose "P" KmsFileName form is already
 * in the repository, showing an error and leaving the dialog open. Otherwise it asks the provider
 * for the key data, adds a KeyTableItem with the provider's check value through the parent, and
 * closes the dialog. A null result from the provider adds nothing, but the dialog still closes.
 * canExecute follows the dialog's completion flag.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class GenerateTransportKeyCommand extends ProviderCommand {

	private static final Logger log = Logger
			.getLogger(GenerateTransportKeyCommand.class);

	private final GenerateTransportKeyDlg dlg;

	public GenerateTransportKeyCommand(Kms parent, GenerateTransportKeyDlg dlg) {
		super(parent);
		this.dlg = dlg;
	}

	public void execute() {
		String keyName = dlg.getKeyName();
        if (!getKeyRepository().isDuplicateName(new KmsFileName("P", keyName).toString())) {
			// The refined usage is always ZMK. The length is 64 bits for single DES at L0,
			// otherwise 128.
			TransportKeyWholeData tkwd = getProvider()
					.generateTransportKey(keyName, 
							dlg.getKeyUsage(),
							RefinedKeyUsage.ZMK, 
							dlg.isSingleLength() ? 64 : 128);
			if (tkwd != null) {
				Key trk = tkwd.getWholeTransportKey();

				try {
					String keyDescription = getSCI().getKeyDescription(trk);
					KeyTableItem kti = null;
					// The table entry uses the KmsFileName form, as the duplicate check does. The
					// generation used the raw name.
					String keyFileName = new KmsFileName("P", keyName).toString();
					kti = new KeyTableItem(trk, keyFileName, keyDescription);
					// The check value comes from the provider's returned data rather than from an
					// SCI calculation.
					getParent().addKeyTableItem(kti, tkwd.getKeyCV());
					getParent().getLoggingWindow().addLogMessage(
							"Generate and exported transport key components completed successfully");
					getParent().setWaitCursorOn(dlg, false);
				} catch (SecureCryptoException x) {
					log.warn("Failed to generate a transport key", x);
					JOptionPane.showMessageDialog(getParent()
							, "Failed to generate a transport key: "
							+x.getMessage(), "Failed", JOptionPane.ERROR_MESSAGE);
				}

			}
			// Reached after a success, a null provider result or a SecureCryptoException alike, so
			// the dialog closes in all three cases.
			dlg.close();
		} else {
			// For a duplicate name the dialog stays open, so the user can enter another name.
			JOptionPane.showMessageDialog(getParent(), "Duplicate key name",
	                "Enter another key name as the one given is already present in the key table",
	                JOptionPane.ERROR_MESSAGE);
		}
	}

	public boolean canExecute() {
		return dlg.isComplete();
	}

	public String getDisplayName() {
		return "Generate and store";
	}
}
