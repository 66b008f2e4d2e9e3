/*
 * Offers the four PKI key types, with Signature_and_Key_Management selected by default.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.PKIKeyType;

import javax.swing.JComboBox;

public class PKIKeyTypeCombo extends JComboBox{

	public PKIKeyTypeCombo(){
		super();
		addItem(PKIKeyType.Signature);
		addItem(PKIKeyType.Key_management);
		addItem(PKIKeyType.Signature_and_Key_Management);
		addItem(PKIKeyType.Type3);
		setSelectedItem(PKIKeyType.Signature_and_Key_Management);
	}

	public PKIKeyType getSelectedPKIKeyType(){
		// The cast holds because only PKIKeyType items are added; it is null when nothing is
		// selected.
		return (PKIKeyType)getSelectedItem();
	}
}
