/*
 * Command that shows the stored native value of the selected key in a ShowKeyValueDlg. canExecute
 * accepts exactly one selected row that is not a master key and keeps that item in ki for execute
 * to use. RSA values are shown as hex without spaces. So is every value when needtoHexifyDesKey is
 * set. Any other value is turned into a String straight from its bytes, using the platform's
 * default charset.
 */
package com.evvalio.generickms.special;

import com.evvalio.common.utilities.ByteArrayUtilities;
import com.evvalio.generickms.Command;
import com.evvalio.generickms.KeyTableItem;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.MasterKeyTableItem;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.SecureCryptoException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Allows the user view a native key value.
 */
public class ShowKeyValue extends Command {

	private static final Logger log = Logger.getLogger(ShowKeyValue.class);

	// fields
	private KeyTableItem ki;
	private final ShowKeyValueDlg display;
	/**
	 * When true, non-RSA keys are shown as hex too, not as raw text.
	 */
	private final boolean needtoHexifyDesKey;

	// constructor
	public ShowKeyValue(final Kms owner, final boolean needtoHexifyDesKey) {
		super(owner);
		this.needtoHexifyDesKey = needtoHexifyDesKey;
		display = new ShowKeyValueDlg(owner);
	}

	// public methods
	/**
	 * @see com.evvalio.generickms.Command#execute()
	 */
	@Override
	public void execute() {
		try {
			final Key key = ki.getKey();
			final boolean isRsa = key.getEncodingAlgorithm().isRSA();
			final byte[] keyValue = key.getKeyValue();
			final String keyValueStr;
			// For example, with the flag false, a non-RSA key whose bytes are ASCII text is shown
			// as that text; with the flag true, it is shown as hex digits.
			if (isRsa || needtoHexifyDesKey) {
				keyValueStr = ByteArrayUtilities.stringify_nospaces(keyValue);
			} else {
				// Decodes with the default charset, so bytes that are not text may show up
				// garbled.
				keyValueStr = new String(keyValue);
			}
			display.setKeyData(keyValueStr);
			display.setVisible(true);
		} catch (final SecureCryptoException x) {
			log.warn("Failed to display key value", x);
			JOptionPane.showMessageDialog(getParent(), "Unable to show native key: " + x.getMessage(), "Cannot show native key", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * @see com.evvalio.generickms.Command#canExecute()
	 */
	@Override
	public boolean canExecute() {
		boolean canExecute = false;
		// Reset first, so execute never uses an item from an earlier selection after a failed
		// check.
		ki = null;
		final int[] selectedRows = getParent().getTable().getSelectedRows();
		if (selectedRows != null && selectedRows.length == 1) {
			ki = getParent().getKeyTableItemAt(selectedRows[0]);
			canExecute = !(ki instanceof MasterKeyTableItem);
		}
		return canExecute;
	}

	/**
	 * @see com.evvalio.generickms.Command#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return "Show Native Key";
	}
}
