/*
 * Creates the key audit print dialog once when constructed and shows it on every execute.
 */
package com.evvalio.generickms;

public class PrintKeyAuditCommand extends ProviderCommand{

	private KmsKeyAuditPrintDlg auditDlg;

	public PrintKeyAuditCommand(Kms parent) {
		super(parent);
		auditDlg = new KmsKeyAuditPrintDlg(parent);
	}
	
	public boolean canExecute() {
		return true;
	}

	public void execute() {
		auditDlg.show();
	}

	public String getDisplayName() {
		return "Key audit";
	}

}
