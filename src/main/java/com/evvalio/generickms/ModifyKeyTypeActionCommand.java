/*
 * Binds one key item at construction and, when executed, hands it to the provider's modifyKeyType;
 * it is always enabled.
 */
package com.evvalio.generickms;

public class ModifyKeyTypeActionCommand extends ProviderCommand{

	private KeyTableItem kti;
	
	public ModifyKeyTypeActionCommand(Kms parent, KeyTableItem kti) {
		super(parent);
		this.kti = kti;
	}
	
	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
		getProvider().modifyKeyType(kti);
	}

	@Override
	public String getDisplayName() {
		return "Modify key type";
	}

}
