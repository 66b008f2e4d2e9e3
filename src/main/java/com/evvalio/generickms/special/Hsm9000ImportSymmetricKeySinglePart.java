/*
 * A provider command that imports a native DES symmetric key. It opens the symmetric import dialog
 * and, if the user confirms, builds a protected key through the SCI from the dialog's ThalesKey
 * and refined key usage. It then names the key from the identifier with a "P" prefix and adds it
 * to the key repository together with its key check value. Any failure is logged and shown in an
 * error dialog.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.KeyTableItem;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsException;
import com.evvalio.generickms.KmsFileName;
import com.evvalio.generickms.KmsUtilities;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.Component;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyType;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.ThalesKey;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class Hsm9000ImportSymmetricKeySinglePart extends ProviderCommand {
	private static final Logger log = Logger.getLogger(Hsm9000ImportSymmetricKeySinglePart.class);
	
	public Hsm9000ImportSymmetricKeySinglePart(Kms kms) {
		super(kms);
	}

	@Override
	public void execute() {
		Hsm9000ImportSymmetricKeySinglePartDlg display =
			new Hsm9000ImportSymmetricKeySinglePartDlg(getParent());
		// The dialog is modal, so this call blocks until the user presses Import or Cancel.
		display.setVisible(true);
		if (display.importKey()) {
			try {
				RefinedKeyUsage rku = display.getRefinedKeyUsage();
				ThalesKey thalesKey = display.getThalesKey();
				int keyBitSize = thalesKey.getKeySize();
				// The usage array is derived from the key's own size. Only the first entry's
				// algorithm decides whether the import is allowed.
				KeyUsage[] usage = rku.getKeyUsageArray(keyBitSize);
				Algorithm alg = usage[0].getAlgorithm();
				// A non-DES usage throws here, and the outer catch reports it to the user.
				if (!alg.isDES())
					throw new KmsException("Import native key is not supported for non-DES keys");
				Key key = getSCI().importNativeKey(KeyType.PROTECTED,
						"PS9000",
						keyBitSize,  thalesKey.getKey().getBytes(), rku, usage,
						null, Component.Complete,
						1);
				String keyName = (new KmsFileName("P", display.getKeyId())).toString();
				String keyDescription = getSCI().getKeyDescription(key);
				KeyTableItem kti = new KeyTableItem(key, keyName, keyDescription);
				String kcv;
				// If the key check value fails, an error is shown but the key is still added, with
				// "N/A" in place of the value.
				try {
					kcv = KmsUtilities.convertBytes(getSCI().calculateKeyCheckValue((ProtectedKey)key));
				} catch (SecureCryptoModuleException x) {
					JOptionPane.showMessageDialog(getParent(),
						x.getMessage(), "Failed to calculate key check value", JOptionPane.ERROR_MESSAGE);
					kcv = "N/A";
				}
				getKeyRepository().addKeyTableItem(kti, kcv);
				getParent().getLoggingWindow().addLogMessage("Successfully imported key.");
			} catch (Exception x) {
				String message = "Failed to import key: " + x.getMessage();
				log.warn(message, x);
				getParent().getLoggingWindow().addLogMessage(message);
				JOptionPane.showMessageDialog(getParent(), message,	"Failed to import key",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	public boolean canExecute() {
		return getProvider() != null;
	}

	@Override
	public String getDisplayName() {
		return "Import Symmetric Native Key";
	}
}
