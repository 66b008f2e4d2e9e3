/*
 * Abstract base for a crypto-module provider. It keeps the Kms window it drives and the current
 * GkmsHsm handle, and subclasses supply the module operations such as key import, transport key
 * generation and master key handling. Installing a handle through setSCI(GkmsHsm) first closes the
 * handle of the provider ProviderCommand currently reports. It then resets the key table so it
 * shows only the master key row. loadModuleMasterKey is the guarded entry point: it checks
 * canLoadMasterKey before calling loadMasterKey.
 */
package com.evvalio.generickms;

import com.evvalio.generickms.menubar.KmsMenuBar;
import com.evvalio.securecrypto.AuthenticKey;
import com.evvalio.securecrypto.ImportedKey;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

public abstract class KmProvider {
	private static final Logger log = Logger.getLogger(KmProvider.class);

	private final Kms kms;

	/**
	 * Null until setSCI(GkmsHsm) is called; getSCI returns it as is.
	 */
	private GkmsHsm sci;

	public KmProvider(Kms kms) {
		this.kms = kms;
	}

	public abstract KmsMenuBar getMenuBar(Kms ui);

	public void loadModuleMasterKey() {
		if (this.canLoadMasterKey()) {
			loadMasterKey();
		}
	}

	public abstract boolean canShowClearKey();

	public abstract byte[] showClearKey(KeyTableItem kti) throws SecureCryptoException;

	public abstract ProtectedKey importEncipheredKey(
			byte[] encipheredKey,
			ProtectedKey wrappingKey, String description) throws KmsException;

	public abstract String[] getImportEncipheredKeyTypes();

	protected Kms getUI() {
		return kms;
	}

	protected void setSCI(GkmsHsm sci) {
		log.debug("Setting new SCI");
		// Closes the handle held by whichever provider ProviderCommand reports, which may be this
		// one or another, before the new handle is stored here.
		KmProvider currentProvider = ProviderCommand.getProvider();
		if (currentProvider != null && currentProvider.sci != null) {
			currentProvider.sci.close();
		}
		this.sci = sci;
		this.setSCI();
		log.info("New SCI has been set.");
	}

	/**
	 * Clears every row, then adds a master key row with check value "N/A" when getMasterKeyID
	 * returns non-null. It is protected, so subclasses can call it alone to rebuild the table
	 * without swapping handles.
	 */
	protected void setSCI() {
		kms.deleteAll();
		String masterKeyID = getMasterKeyID();
		if (masterKeyID != null) {
			kms.addKeyTableItem(new MasterKeyTableItem(masterKeyID), "N/A");
		}
	}

	protected GkmsHsm getSCI() {
		return sci;
	}

	public abstract void close();

	public abstract boolean configureProvider() throws KmsException;

	public abstract TransportKeyWholeData generateTransportKey(String msg,
			KeyUsage[] keys, RefinedKeyUsage refinedUsage, int keyLengthInBits);

	public abstract String getMasterKeyID();

	public abstract void dispose();

	public abstract void setConnectionStatus();

	public abstract Command[] getExtraModuleCommands();

	public abstract Command[] getExitCommands();

	public abstract String getExtraModuleName();

	public abstract boolean isAuthorised();

	public abstract int getNumComponents();

	public abstract String importMultiComponentSymmetricKey(KeyUsage[] keys,
			RefinedKeyUsage refinedUsage, int componentNum, byte[] component)
			throws KmsException;

	public abstract ImportedKey formSymmetricKeyFromEncryptedComponents(
			RefinedKeyUsage refinedUsage) throws KmsException;

	public abstract void abortMultiComponentImport();

	public abstract void modifyKeyType(KeyTableItem kti);

	public abstract boolean canLoadMasterKey();

	public abstract void loadMasterKey();

	public abstract void loadOldMasterKey();

	public abstract void eraseOldMasterKey();

	public abstract boolean canImportMultosCAPublicKey();

	public abstract boolean canImportMultosHashModulus();

	public abstract AuthenticKey importMultosCAPublicKey(byte[] encipheredKey)
			throws KmsException;

	public abstract AuthenticKey importMultosHashModulus(byte[] hashModulus)
			throws KmsException;

	public abstract boolean canGenerateExportMasterKey();

	public abstract void generateExportMasterKey();

	public abstract String getProviderID();
}
