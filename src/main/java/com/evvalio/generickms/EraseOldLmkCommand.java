package com.evvalio.generickms;

public class EraseOldLmkCommand extends ProviderCommand 
{
	public EraseOldLmkCommand(Kms parent)
	{
		super(parent);
	}
	
	public boolean canExecute()
	{
		// Enabled only while a provider can reach its master keys; execute checks for null again.
		return this.getProvider() != null && this.getProvider().canLoadMasterKey();
	}
	
	public void execute()
	{
		KmProvider km = this.getProvider();
		if (km != null)
			km.eraseOldMasterKey();
	}
	
	public String getDisplayName()
	{
		return "Erase old master key";
	}
}
