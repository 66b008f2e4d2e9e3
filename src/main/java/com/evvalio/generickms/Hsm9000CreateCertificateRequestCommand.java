/*
 * Offers certificate request creation for the key table rows selected in the parent, then opens a
 * request preparation dialog with their key names and the provider's interface. canExecute stores
 * the rows it checks, and execute reads that stored array, so canExecute must run first.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.SecureCryptoException;

import org.apache.log4j.Logger;

public class Hsm9000CreateCertificateRequestCommand extends ProviderCommand {

	private static final Logger log = Logger.getLogger(Hsm9000CreateCertificateRequestCommand.class);
        
	private int[] selectedRows;
	
	public Hsm9000CreateCertificateRequestCommand(Kms parent) {
		super(parent);
	}

	@Override
	public boolean canExecute() {
		log.trace("enter: canExecute()");
		boolean canExecute = false;

		selectedRows = getParent().getTable().getSelectedRows();
		
		if (selectedRows != null && selectedRows.length > 0) {
			canExecute = true;
			for (int selectedRow : selectedRows) {
				KeyTableItem ki = getParent().getKeyTableItemAt(selectedRow);
				try {
					// Every selected row must hold a non-master key whose encoding algorithm is
					// RSA; one failing row, or an exception during the check, disables the
					// command.
					canExecute &= !(ki instanceof MasterKeyTableItem) && ki.getKey().getEncodingAlgorithm().isRSA();
				} catch (SecureCryptoException x) {
					log.warn("Failed to test if a selected row contains an RSA key: selectedRow=" + selectedRow, x);
					canExecute = false;
				}
			}
		}

		log.trace("exit: canExecute()");
		return canExecute;
	}
	@Override
	public void execute() {
            String[] selectedKeys = new String[selectedRows.length];
            
            for (int i = 0; i < selectedRows.length; i++) {
                selectedKeys[i] = getParent().getKeyTableItemAt(selectedRows[i]).getKeyName();
            }            
            new Hsm9000PrepareCertRequestDlg(getParent(), selectedKeys, getSCI()).setVisible(true);
	}

	@Override
	public String getDisplayName() {
                return "Create Certificate Request";
	}
}
