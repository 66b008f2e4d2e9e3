/*
 * Always-enabled command that asks the owning Kms to exit.
 */
package com.evvalio.generickms;

public class ExitCommand extends Command {
	
	public ExitCommand(Kms parent)
	{
		super(parent);
	}

	public void execute()
	{
		this.getParent().exit();
	}

	public boolean canExecute()
	{
		return true;
	}
	
	public String getDisplayName()
	{
		return "Exit";
	}
}
