/*
 * Command that asks the current provider for the selected key's clear value and shows it as a hex
 * string in a ShowKeyValueDlg. canExecute stores both the provider and the single selected key
 * item in fields, and execute reads them, so canExecute must run for the current selection first.
 * A null result shows nothing. A SecureCryptoException is logged and reported in an error box.
 */
package com.evvalio.generickms.special;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.generickms.KeyTableItem;
import com.evvalio.generickms.KmProvider;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.MasterKeyTableItem;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Allows the user view a clear key value.
 */
public class ShowClearKeyValue extends ProviderCommand {

	private static final Logger log = Logger.getLogger(ShowClearKeyValue.class);

	// fields
	private KeyTableItem ki;
	/**
	 * One dialog per command, created once and reused on each execute.
	 */
	private final ShowKeyValueDlg display;
	private KmProvider prov;

	// constructor
	public ShowClearKeyValue(final Kms owner) {
		super(owner);
		display = new ShowKeyValueDlg(owner);
	}

	// public methods
	/**
	 * @see com.evvalio.generickms.Command#execute()
	 */
	@Override
	public void execute() {
		try {
			// Uses the prov and ki stored by the last canExecute call.
			final byte[] clearValue = prov.showClearKey(ki);
			// A null value ends the command quietly, with no dialog and no message.
			if (clearValue != null) {
				final String clearValueHex = ByteArrayUtilities.stringify_nospaces(clearValue);
				display.setKeyData(clearValueHex);
				display.setVisible(true);
			}
		} catch (final SecureCryptoException scx) {
			log.warn("Failed to show clear key value", scx);
			JOptionPane.showMessageDialog(getParent(), "Unable to show clear key: " + scx.getMessage(), "Cannot show clear key", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * @see com.evvalio.generickms.Command#canExecute()
	 */
	@Override
	public boolean canExecute() {
		boolean canExecute = false;
		// Cleared first, so a failed check never leaves the previous key behind for execute.
		ki = null;
		final int[] selectedRows = getParent().getTable().getSelectedRows();
		prov = getProvider();
		if (prov != null && prov.canShowClearKey()) {
			if (selectedRows != null && selectedRows.length == 1) {
				ki = getParent().getKeyTableItemAt(selectedRows[0]);
				// Exactly one selected row is required, and master key rows are refused.
				canExecute = !(ki instanceof MasterKeyTableItem);
			}
		}
		return canExecute;
	}

	/**
	 * @see com.evvalio.generickms.Command#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return "Show Clear Key Value";
	}
}
