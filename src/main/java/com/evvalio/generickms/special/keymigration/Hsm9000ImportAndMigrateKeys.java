package com.evvalio.generickms.special.keymigration;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.ProviderCommand;

import org.apache.log4j.Logger;

/**
 * Menu command that opens the key object import dialog, passing on the parent window and its HSM.
 */
public class Hsm9000ImportAndMigrateKeys extends ProviderCommand {
	private static final Logger log = Logger.getLogger(Hsm9000ImportAndMigrateKeys.class);

	public Hsm9000ImportAndMigrateKeys(final Kms parent) {
		super(parent);
	}

	@Override
	public String getDisplayName() {
		return "Import Key Objects";
	}

	@Override
	public void execute() {
		// The dialog is modal, so setVisible blocks until it is closed; Close only hides it, so it
		// is disposed here.
		final Hsm9000ImportKeyObjectsDlg dialog = new Hsm9000ImportKeyObjectsDlg(getParent(), getSCI());
		dialog.setVisible(true);
		dialog.dispose();
	}
}
