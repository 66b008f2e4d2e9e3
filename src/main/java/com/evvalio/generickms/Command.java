/*
 * Base for KMS actions: subclasses define execute, canExecute and a display name, and reach the
 * owning Kms as parent or as key repository.
 */
package com.evvalio.generickms;

public abstract class Command
{
	// The parent/owner of this command
	private Kms kms;
	
	public abstract void execute();
	
	public abstract boolean canExecute();
	
	public abstract String getDisplayName();	
	
	public Command(Kms kms)
	{
		this.kms = kms;
	}
	
	public Kms getParent()
	{
		return kms;
	}
	
	public KmsKeyRepository getKeyRepository()
	{
		return kms;
	}
	
	public boolean isExecuting()
	{
		return false;
	}
}
