/*
 * Opens a modal KmsPrint dialog in COMPONENTS mode, and can run even when no provider is
 * connected.
 */
package com.evvalio.generickms;

public class PrintKeyComponentsCommand extends ProviderCommand{

	private KmsPrint dlg;
	
	public PrintKeyComponentsCommand(Kms parent) {
		super(parent);
	}

	public boolean canExecute() {
		return true;
	}

	public void execute() {
		// The dialog is built once and reused, so it keeps the file and addressee entered on
		// earlier runs.
		if(dlg==null){			
			dlg = new KmsPrint(getParent(), "Print Key Components", KmsPrint.COMPONENTS);
		}
		dlg.show();
	}

	public String getDisplayName() {
		return "Key components";
	}

}
