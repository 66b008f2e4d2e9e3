package com.evvalio.generickms;

import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Generate symmetric keys command class.
 */
public class Hsm9000GenerateSymmetricKeyActionCommand extends ProviderCommand {

	private static final Logger log = Logger.getLogger(Hsm9000GenerateSymmetricKeyActionCommand.class);

	/**
	 * Reference to dialog where command is launched from.
	 */
	private final Hsm9000GenerateSymmetricKeyDlg dialog;

	/**
	 * Constructor.
	 * 
	 * @param kms
	 *            parent kms reference.
	 * @param dialog
	 *            dialog where command is launched from.
	 */
	public Hsm9000GenerateSymmetricKeyActionCommand(Kms kms, Hsm9000GenerateSymmetricKeyDlg dialog) {
		super(kms);
		this.dialog = dialog;
	}

	@Override
	public String getDisplayName() {
		return "Generate";
	}

	/**
	 * Controlled by state of dlg context.
	 */
	@Override
	public boolean canExecute() {
		return dialog.isComplete();
	}

	/**
	 * Produces new key based on contextual information supplied by dialog.
	 */
	@Override
	public void execute() {
		log.trace("enter: execute()");
		try {
			// Only SecureCryptoException is caught here; on failure the dialog stays open so the
			// user can retry with the same entries.
			RefinedKeyUsage rku = dialog.getRefinedKeyUsage();
			int keySize = dialog.getKeyLength();
			// Key size is passed on exactly as the dialog returns it; the usage array depends on
			// both the refined usage and this size.
			KeyUsage[] keyUsage = rku.getKeyUsageArray(keySize);
			ProtectedKey newKey = getSCI().generateKey(keyUsage, rku, null, null);
			String keyName = new KmsFileName("P", dialog.getKeyName()).toString();
			String keyDescription = rku.toString();
			KeyTableItem kti = new KeyTableItem(newKey, keyName, keyDescription);
			// The check value is computed before the item is added; if that fails the new key is
			// not stored and the dialog stays open.
			getKeyRepository().addKeyTableItem(kti, KmsUtilities.convertBytes(getSCI().calculateKeyCheckValue(newKey)));
			dialog.setVisible(false);
			getParent().getLoggingWindow().addLogMessage("Created symmetric key " + keyName);
		} catch (SecureCryptoException x) {
			log.warn("Failed to generate symmetric key", x);
			getParent().getLoggingWindow().addLogMessage("Failed to generate symmetric key " + x.getMessage());
			JOptionPane.showMessageDialog(dialog, "Failed to generate symmetric key " + x.getMessage(), "Key generation failed",
					JOptionPane.ERROR_MESSAGE);
		}
		log.trace("exit: execute()");
	}

}
