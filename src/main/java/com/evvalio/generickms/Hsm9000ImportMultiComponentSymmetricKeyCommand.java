/*
 * Opens the multi-component symmetric key import dialog, enabled only when a provider is chosen
 * and reports itself authorised.
 */
package com.evvalio.generickms;

import javax.swing.JDialog;

/**
 * Import multi component symmetric key command. Available in HSM9000
 * implementation.
 */
public class Hsm9000ImportMultiComponentSymmetricKeyCommand extends ProviderCommand {

	public Hsm9000ImportMultiComponentSymmetricKeyCommand(Kms parent) {
		super(parent);
	}

	@Override
	public boolean canExecute() {
		return getProvider() != null && getProvider().isAuthorised();
	}

	@Override
	public void execute() {
		JDialog dialog = new Hsm9000ImportMultiCompSymKeyDlg(getParent());
		dialog.setVisible(true);
	}

	@Override
	public String getDisplayName() {
		return "Import multi-component symmetric key";
	}

}
