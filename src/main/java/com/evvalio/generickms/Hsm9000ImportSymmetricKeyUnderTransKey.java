/*
 * Opens the dialog for importing a symmetric key enciphered under a transport key, passing itself
 * so the dialog can obtain the candidate keys. The candidates come from the parent's key lookup by
 * SM extension, run once for each of two groups whose extensions differ only in the fourth byte.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.RefinedKeyUsage;

import java.util.ArrayList;
import java.util.List;

public class Hsm9000ImportSymmetricKeyUnderTransKey extends ProviderCommand {

	public Hsm9000ImportSymmetricKeyUnderTransKey(Kms parent) {
		super(parent);
	}

	@Override
	public boolean canExecute() {
		// Enabled only when at least one key of either group exists.
		return getParent() != null && getTransportKeyList() != null && getTransportKeyList().size() > 0;
	}

	@Override
	public void execute() {
		Hsm9000ImportSymmetricKeyUnderTransKeyDlg importSymKey = new Hsm9000ImportSymmetricKeyUnderTransKeyDlg(getParent(), this);
		importSymKey.show();
	}

	@Override
	public String getDisplayName() {
		return "Import Symmetric Key under a Transport Key";
	}
	
	/**
	 * Get list of available Universal and TDES Key Enciphering Keys
	 * 
	 * @return list of keys suitable for use in importing symmetric keys
	 */
	protected List<KeyTableItem> getTransportKeyList() {
		byte[] zmkSmExtension = RefinedKeyUsage.ZMK.getSmExt9000().getBytes();
		
		// Fetch universal keys first
		byte[] zmkSmExtensionU = new byte[4];
		// The first three bytes of the ZMK extension are copied and the fourth is set per group,
		// so the ZMK extension must hold at least three bytes or arraycopy throws.
		System.arraycopy(zmkSmExtension, 0, zmkSmExtensionU, 0, 3);
		zmkSmExtensionU[3] = 0x55;
		List<KeyTableItem> uList = getParent().getBySmExtension(zmkSmExtensionU);
		
		// Then fetch TDES keys  
		byte[] zmkSmExtensionT = new byte[4];
		System.arraycopy(zmkSmExtension, 0, zmkSmExtensionT, 0, 3);
		zmkSmExtensionT[3] = 0x54;
		List<KeyTableItem> tList = getParent().getBySmExtension(zmkSmExtensionT);
		
		// Universal keys are listed before TDES keys; a null result from either lookup adds
		// nothing, so the returned list is never null.
		List<KeyTableItem> allList = new ArrayList<KeyTableItem>();
		if (uList != null) {
			allList.addAll(uList);
		}
		if (tList != null) {
			allList.addAll(tList);
		}

		return allList;
	}

}
