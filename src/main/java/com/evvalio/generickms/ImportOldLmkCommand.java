package com.evvalio.generickms;

public class ImportOldLmkCommand extends ProviderCommand {

	public ImportOldLmkCommand(Kms parent) {
		super(parent);
	}

	@Override
	public boolean canExecute() {
		// Only a provider is required, unlike the master key command, which also asks the
		// provider.
		return getProvider() != null;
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
