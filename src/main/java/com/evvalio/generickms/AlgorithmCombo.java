/*
 * A Swing combo box offering five DES variants and, optionally, two RSA text entries.
 * getSelectedAlgorithm decides by index: any index outside 0 to 4 maps to Algorithm.RSA_CRT, so
 * the DES items must stay at indices 0 to 4. isPublicKey tells the two RSA choices apart.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Algorithm;

import javax.swing.JComboBox;

public class AlgorithmCombo extends JComboBox {

	public static final String RSA_PUBLIC_KEY = "RSA Public Key";
	public static final String RSA_PRIVATE_KEY = "RSA Private Key";
	
	public AlgorithmCombo() {
		this(false);
	}
	
	public AlgorithmCombo(boolean rsa) {
		this.addItem(Algorithm.DES1E);
		this.addItem(Algorithm.DES1D);
		this.addItem(Algorithm.DES2EEE);
		this.addItem(Algorithm.DES2EDE);
		this.addItem(Algorithm.DES2DDD);
		if (rsa) {
			this.addItem(RSA_PUBLIC_KEY);
			this.addItem(RSA_PRIVATE_KEY);
		}

		// Index 3 is DES2EDE, the fourth item added above.
		this.setSelectedIndex(3);
	}
	
	public void showAlgorithm(boolean show, Algorithm alg) {
		if (show)
			addItem(alg);
		else
			removeItem(alg);
    }
	
	public String getSelectedAlgorithmStr() {
		return getSelectedItem().toString();
	}
	
	public Algorithm getSelectedAlgorithm() {
		int idx = getSelectedIndex();
		Algorithm alg;
		if (idx >= 0 && idx <=4)
			alg = (Algorithm)getSelectedItem();
		else
			alg = Algorithm.RSA_CRT;  
		return alg;
	}
	
	public boolean isPublicKey() {
	    return getSelectedItem().equals(RSA_PUBLIC_KEY);
    }
	
	public void setSelectedAlgorithm(Algorithm alg) {
		this.setSelectedItem(alg);
	}	
}
