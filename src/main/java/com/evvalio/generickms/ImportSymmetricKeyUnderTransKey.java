/*
 * Menu command that opens the dialog for importing a symmetric key under a transport key. It is
 * enabled only when the parent frame exists and getByType returns a key for Usage.TRK, so a
 * transport key must already be present.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Usage;

public class ImportSymmetricKeyUnderTransKey extends ProviderCommand {

	/**
	 * Constructs a new {@code ImportSymmetricKeyUnderTransKey} instance.
	 * 
	 * @param parent
	 */
	public ImportSymmetricKeyUnderTransKey(Kms parent) {
		super(parent);
	}

	@Override
	public boolean canExecute() {
		return getParent() != null
				&& getParent().getByType(Usage.TRK) != null;
	}

	@Override
	public void execute() {
		ImportSymmetricKeyUnderTransKeyDlg importSymKey = new ImportSymmetricKeyUnderTransKeyDlg(
				getParent());
		importSymKey.show();
	}

	@Override
	public String getDisplayName() {
		return "Import Symmetric Key under a Transport Key";
	}

}
