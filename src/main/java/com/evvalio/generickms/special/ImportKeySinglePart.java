/*
 * A provider command that imports a native key entered in ImportKeySinglePartDlg. The algorithm of
 * the first key usage chooses the path: DES keys go through importDesKey and all others through
 * importRsaKey. The resulting key is named with a "P" prefix if it is a ProtectedKey and "C"
 * otherwise, then added to the repository. A key check value is stored only for DES-encoded keys.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.KeyTableItem;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsFileName;
import com.evvalio.generickms.KmsUtilities;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.DerEncodedPublicKey;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyType;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ImportKeySinglePart extends ProviderCommand {
	private static final Logger log = Logger.getLogger(ImportKeySinglePart.class);
	/**
	 * Created once in the constructor, so every execute shows the same dialog instance.
	 */
	private final ImportKeySinglePartDlg display;
	
	public ImportKeySinglePart(Kms kms) {
		super(kms);
		display = new ImportKeySinglePartDlg(kms);
	}
	
	@Override
	public void execute() {
		display.setVisible(true);
		if (display.importKey()) {
			try {
				KeyUsage[] usage = display.getKeyUsage();
				Algorithm alg = usage[0].getAlgorithm();
				Key key;
				// The choice uses usage[0] only, so an empty usage array would throw here and be
				// reported by the catch below.
				if (alg.isDES())
					key = importDesKey();
				else
					key = importRsaKey();
				String keyType = (key instanceof ProtectedKey ? "P" : "C");
				String keyName = (new KmsFileName(keyType,  display.getKeyId())).toString();
				String keyDescription = getSCI().getKeyDescription(key);
				KeyTableItem kti = new KeyTableItem(key, keyName, keyDescription);
				String kcv;
				// The check value is computed only when the key's encoding algorithm is DES. Other
				// keys, and DES keys whose calculation fails, get "N/A".
				if (key.getEncodingAlgorithm().isDES()) {
					try {
						kcv = KmsUtilities.convertBytes(getSCI().calculateKeyCheckValue((ProtectedKey)key));
					} catch (SecureCryptoModuleException x) {
						JOptionPane.showMessageDialog(getParent(),
								x.getMessage(), "Failed to calculate key check value", JOptionPane.ERROR_MESSAGE);
						kcv = "N/A";
					}
				} else
					kcv = "N/A";
				getKeyRepository().addKeyTableItem(kti, kcv);
				getParent().getLoggingWindow().addLogMessage("Successfully imported key.");
			} catch (Exception x) {
				String message = "Failed to import key. " + x.getMessage();
				getParent().getLoggingWindow().addLogMessage(message);
				JOptionPane.showMessageDialog(getParent(), message,
						"Failed to import key", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	public boolean canExecute() {
		return getProvider() != null;
	}

	@Override
	public String getDisplayName() {
		return "Import Native Key";
	}

	/**
	 * Imports an RSA key as AUTHENTIC with RSA_PUB for a public key, or as PROTECTED with RSA_PRIV
	 * for a private key.
	 */
	private Key importRsaKey() throws SecureCryptoException {
		String smType = "RG7000";
		KeyUsage[] keyUsage = display.getKeyUsage();
		if (keyUsage.length != 1)
			throw new SecureCryptoException("RSA Keys must not be multi-level");
		byte[] keyData = display.getKeyData();
		boolean publicKey = display.isPublicKey();
		int keySize = display.getKeySize();
		// For a public key the size typed in the dialog is ignored and replaced by the size read
		// from the DER data.
		if (publicKey)
			keySize = verifyPublicKey(keyData);
		return getSCI().importNativeKey(
					publicKey ? KeyType.AUTHENTIC : KeyType.PROTECTED,
					smType, keySize, keyData,
					publicKey ? RefinedKeyUsage.RSA_PUB : RefinedKeyUsage.RSA_PRIV,
					keyUsage, null, null,
					-1);
	}
	
	/**
	 * Returns the key size from the DER part of the data. For example, 166 bytes of data give 162
	 * DER bytes and a 4-byte MAC. A DER parse failure is logged and re-thrown with a friendlier
	 * message.
	 */
	private int verifyPublicKey(byte[] keyData) throws SecureCryptoException {
		if (keyData.length < 4)
			throw new SecureCryptoException("Public key is too short");
		// the key data is the DER encoded public key followed by a 4 byte MAC
		byte[] derPublicKeyBytes = new byte[keyData.length - 4];
		System.arraycopy(keyData, 0, derPublicKeyBytes, 0, derPublicKeyBytes.length);
		int keySize;
		try {
			DerEncodedPublicKey derKey = new DerEncodedPublicKey(derPublicKeyBytes);
			keySize = derKey.getKeySize();
		} catch (SecureCryptoException x) {
			log.warn("Invaild DER public key entered", x);
			throw new SecureCryptoException("Invalid public key entered:\n"	+ x.getMessage());
		}	
		byte[] mac = new byte[4];
		System.arraycopy(keyData, keyData.length - 4, mac, 0, 4);
		return keySize;
	}
	
	/**
	 * DES import uses the overload without a key type or size and always passes the LMK_3839_V9
	 * refined usage along with the dialog's usage array.
	 */
	private Key importDesKey() throws SecureCryptoException {
		String smType = "RG7000";
		KeyUsage[] keyUsage = display.getKeyUsage();
		return getSCI().importNativeKey(smType, display.getKeyData(), 
				RefinedKeyUsage.LMK_3839_V9, keyUsage,
				null, null,
				-1);
	}
}
