/*
 * Command that builds a ThalesOldToNewLMKKeyMigrator over the provider's SCI and opens it in an
 * HsmMigrateKeysDlg.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.generickms.special.keymigration.HsmMigrateKeysDlg;
import com.evvalio.generickms.special.keymigration.KeyMigrator;
import com.evvalio.generickms.special.keymigration.ThalesOldToNewLMKKeyMigrator;

public class MigrateFromOldToNewLmk extends ProviderCommand {

	public MigrateFromOldToNewLmk(final Kms windows) {
		super(windows);
	}

	@Override
	public void execute() {
		// A new migrator and dialog are created on each run, so no state carries over between
		// migrations.
		final KeyMigrator km = new ThalesOldToNewLMKKeyMigrator(getSCI());
		final HsmMigrateKeysDlg hmkd = new HsmMigrateKeysDlg(getParent(), km, "Migrate Keys from old to new LMK", false);
		hmkd.setVisible(true);
	}

	@Override
	public boolean canExecute() {
		// Enabled whenever a provider is loaded, with no check on the selection.
		return getProvider() != null;
	}

	@Override
	public String getDisplayName() {
		return "Migrate Key from Old to New LMK";
	}
}
