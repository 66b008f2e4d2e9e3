/*
 * Creates the enciphered key print dialog on the first execute and shows that same dialog again on
 * later runs.
 */
package com.evvalio.generickms;

public class PrintEncipheredKeyCommand extends ProviderCommand{

	private KmsPrint dlg;
	
	public PrintEncipheredKeyCommand(Kms parent) {
		super(parent);
	}

	public boolean canExecute() {
		return true;
	}

	public void execute() {
		if(dlg==null){			
			dlg = new KmsPrint(getParent(), "Print Enciphered Key", KmsPrint.ENCIPHERED);
		}
		dlg.show();
	}

	public String getDisplayName() {
		return "Enciphered key";
	}

}
