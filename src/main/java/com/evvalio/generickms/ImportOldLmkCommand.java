package com.evvalio.generickms;

public class ImportOldLmkCommand extends ProviderCommand {

	public ImportOldLmkCommand(Kms parent) {
		super(parent);
	}

	@Override
	public boolean canExecute() {
		// As for the master key command, the provider must be able to load a master key.
		return getProvider() != null && getProvider().canLoadMasterKey();
	}

	@Override
	public void execute() {
		KmProvider km = getProvider();
		if (km != null) {
			km.loadOldMasterKey();
		}
	}

	@Override
	public String getDisplayName() {
		return "Import old master key";
	}

}
