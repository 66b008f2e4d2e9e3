/*
 * Imports RSA key material entered as hex in a dialog into the provider through importNativeKey
 * with the "PS9000" format. The public and/or private half is handled depending on the user's
 * choices. Each imported key is named from a prefix plus the dialog's key ID and wrapped in a
 * KeyTableItem. The items are added to the key repository only after every requested import has
 * completed. Any exception is logged and reported both in the logging window and in an error
 * dialog.
 */
package com.evvalio.generickms.special;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.generickms.KeyTableItem;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsFileName;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.Component;
import com.evvalio.securecrypto.DerEncodedPublicKey;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyType;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.Usage;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * HSM 9000 Import Asymmetric Key single-part
 */
public class Hsm9000ImportAsymmetricKeySinglePart extends ProviderCommand {
	private static final Logger log = Logger.getLogger(Hsm9000ImportAsymmetricKeySinglePart.class);


	public Hsm9000ImportAsymmetricKeySinglePart(Kms kms) {
		super(kms);
	}


	public void execute() {
		// display dialog box
		Hsm9000ImportAsymmetricKeySinglePartDlg display = new Hsm9000ImportAsymmetricKeySinglePartDlg(getParent());
		display.setVisible(true);

		// if the user wants to import the key...
		if (display.importKey()) {
			try {
				KeyTableItem publicKeyTableItem = null;
				KeyTableItem privateKeyTableItem = null;
				Key key;
				String keyName;
				String keyDescription;
				// Both halves share the same usage list, an RSA_CRT algorithm with BDK usage.
				KeyUsage[] usage = new KeyUsage[] {
					new KeyUsage(Algorithm.RSA_CRT, Usage.BDK)};
				// -1 marks that no size is known yet; a public key import replaces it with the
				// size parsed from its DER data.
				int keyBitSize = -1;

				if (display.isEnteringPublicKey()) {
					String keyDataStr = display.getPublicKeyData();
					byte[] keyData = ByteArrayUtilities.byteify_nospaces(keyDataStr);
					// The last 4 bytes are treated as a trailing MAC, so at least that many bytes
					// are required.
					if (keyData.length < 4)
						throw new SecureCryptoException("Public Key data is too short");

					// Only the DER part is parsed for the key size, e.g. 270 input bytes leave 266
					// DER bytes. The full data, including the 4 trailing bytes, is still passed to
					// the import.
					byte[] keyDataWithoutMac = new byte[keyData.length-4];
					System.arraycopy(keyData, 0, keyDataWithoutMac, 0, keyDataWithoutMac.length);
					keyBitSize = new DerEncodedPublicKey(keyDataWithoutMac).getKeySize();

					key = getSCI().importNativeKey(
							KeyType.AUTHENTIC,
							"PS9000",
							keyBitSize,
							keyData,
							RefinedKeyUsage.RSA_PUB,
							usage,
							null,
							Component.Complete,
							1);
					// The public key is named with prefix "C" and the private key with prefix "P",
					// each followed by the same key ID.
					keyName = new KmsFileName("C", display.getKeyId()).toString();
					keyDescription = getSCI().getKeyDescription(key);
					publicKeyTableItem = new KeyTableItem(key, keyName, keyDescription);
				}

				if (display.isEnteringPrivateKey()) {
					String keyDataStr = display.getPrivateKeyData();
					byte[] keyData = ByteArrayUtilities.byteify_nospaces(keyDataStr);

					// When both halves are entered, the private key reuses the size found in the
					// public key; otherwise the size comes from the dialog.
					if (keyBitSize < 0)
						keyBitSize = display.getKeyBitSize();

					key = getSCI().importNativeKey(
							KeyType.PROTECTED,
							"PS9000",
							keyBitSize,
							keyData,
							RefinedKeyUsage.RSA_PRIV,
							usage,
							null,
							Component.Complete,
							1);
					keyName = new KmsFileName("P", display.getKeyId()).toString();
					keyDescription = getSCI().getKeyDescription(key);
					privateKeyTableItem = new KeyTableItem(key, keyName, keyDescription);
				}

				// add imported keys to key repository
				if (publicKeyTableItem != null)
					getKeyRepository().addKeyTableItem(publicKeyTableItem, "n/a");
				if (privateKeyTableItem != null)
					getKeyRepository().addKeyTableItem(privateKeyTableItem, "n/a");

				getParent().getLoggingWindow().addLogMessage("Successfully imported key.");

			} catch (Exception x) {
				String message = "Failed to import key: " + x.getMessage();
				log.warn(message, x);
				getParent().getLoggingWindow().addLogMessage(message);
				JOptionPane.showMessageDialog(getParent(), message, "Failed to import key", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	public boolean canExecute() {
		// Requires a provider, because the import calls go through the SCI.
		return getProvider() != null;
	}


	public String getDisplayName() {
		return "Import Asymmetric Native Key";
	}

}
