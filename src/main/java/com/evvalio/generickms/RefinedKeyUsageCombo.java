package com.evvalio.generickms;

import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;

import java.util.EnumSet;
import java.util.Set;

import javax.swing.JComboBox;

import org.apache.log4j.Logger;

/**
 * Picker of the symmetric (DES) refined key usages, in declaration order; the RSA usages and the
 * RG7000 LMK 38-39 variant 9 type are not offered.
 */
public class RefinedKeyUsageCombo extends JComboBox {
	private static final Logger log = Logger.getLogger(RefinedKeyUsageCombo.class);

	private static final Set<RefinedKeyUsage> SYMMETRIC = EnumSet.complementOf(
			EnumSet.of(RefinedKeyUsage.RSA_PUB, RefinedKeyUsage.RSA_PRIV, RefinedKeyUsage.LMK_3839_V9));

	public RefinedKeyUsageCombo() {
		for (RefinedKeyUsage rku : SYMMETRIC) {
			addItem(rku);
		}
	}

	public RefinedKeyUsage getSelectedRKU() {
		return (RefinedKeyUsage) getSelectedItem();
	}

	/**
	 * Lists again the usages that give a DES key of this key's size; a key that is not DES (RSA,
	 * whose migration takes no usage) leaves the list empty.
	 */
	public void updateOptions(Key key) throws SecureCryptoException {
		removeAllItems();
		if (key.getEncodingAlgorithm().isDES()) {
			for (RefinedKeyUsage rku : SYMMETRIC) {
				if (rku.getKeyUsageArray(key.getKeySize())[0].getAlgorithm().isDES()) {
					addItem(rku);
				}
			}
		}
	}

	public void removeOption(RefinedKeyUsage rku) {
		removeItem(rku);
	}
}
