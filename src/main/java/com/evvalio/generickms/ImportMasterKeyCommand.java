/*
 * Menu command that asks the current provider to load the module master key. It is enabled only
 * when a provider exists and reports that it can load a master key; without a provider, execute
 * does nothing.
 */
package com.evvalio.generickms;

public class ImportMasterKeyCommand extends ProviderCommand {

	/**
	 * Constructs a new {@code ImportMasterKeyCommand} instance.
	 * 
	 * @param parent
	 *            The parent.
	 */
	public ImportMasterKeyCommand(Kms parent) {
		super(parent);
	}

	@Override
	public boolean canExecute() {
		boolean canExecute = false;
		KmProvider km = getProvider();
		if (km != null) {
			canExecute = km.canLoadMasterKey();
		}
		return canExecute;
	}

	@Override
	public void execute() {
		KmProvider km = getProvider();
		if (km != null) {
			km.loadModuleMasterKey();
		}

	}

	@Override
	public String getDisplayName() {
		return "Import master key";
	}

}
