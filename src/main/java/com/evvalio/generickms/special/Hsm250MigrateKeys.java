/*
 * Menu command that shows a key migration dialog. Each execution builds a fresh migrator from the
 * command's SCI and passes it, with a fixed title, to the dialog it then shows.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.generickms.special.keymigration.CM250ToPS9000KeyMigrator;
import com.evvalio.generickms.special.keymigration.HsmMigrateKeysDlg;
import com.evvalio.generickms.special.keymigration.KeyMigrator;

import org.apache.log4j.Logger;

/**
 * Command that opens the "Migrate Keys" dialog box
 */
public class Hsm250MigrateKeys extends ProviderCommand {
	private static final Logger log = Logger.getLogger(Hsm250MigrateKeys.class);

	public Hsm250MigrateKeys(Kms parent) {
		super(parent);
	}


	/**
	 * Always available, unlike the import command, which requires a provider.
	 */
	public boolean canExecute() {
		return true;
	}


	public void execute() {
		// A new migrator is created for every execution, so no migration state carries over
		// between runs.
		KeyMigrator migrator = new CM250ToPS9000KeyMigrator(getSCI());
		HsmMigrateKeysDlg dialog = new HsmMigrateKeysDlg(getParent(), migrator, "Migrate Keys to PS9000", true);
		dialog.setVisible(true);
	}


	public String getDisplayName() {
		return "Migrate Keys to PS9000";
	}

}
