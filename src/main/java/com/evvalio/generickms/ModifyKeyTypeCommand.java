/*
 * canExecute both checks the selection and stores the selected item in ki, which execute then
 * passes to the dialog, so execute relies on canExecute having been called first.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.SecureCryptoException;

public class ModifyKeyTypeCommand extends ProviderCommand{

	private KeyTableItem ki;

	public ModifyKeyTypeCommand(Kms parent) {
		super(parent);
	}
	
	@Override
	public boolean canExecute() {
		
		boolean canExecute = false;
		int[] selectedRows = getParent().getTable().getSelectedRows();
		// Enabled only when exactly one row is selected, it is not a master key and its algorithm
		// is symmetric; a thrown exception leaves it disabled.
		if(selectedRows != null && selectedRows.length == 1){
			try {
				ki = getParent().getKeyTableItemAt(selectedRows[0]);
				canExecute = ( !(ki instanceof MasterKeyTableItem) && 
					ki.getKey().getEncodingAlgorithm().isSymmetric());
			} catch (SecureCryptoException scX) {
			}
		}
		return canExecute;
	}

	@Override
	public void execute() {
		
		KmsModifyKeyTypeDlg dlg = new KmsModifyKeyTypeDlg(getParent(), ki);
		dlg.show();
	}

	@Override
	public String getDisplayName() {
		return "Modify key type";
	}

}
