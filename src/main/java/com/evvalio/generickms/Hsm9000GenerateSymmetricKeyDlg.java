package com.evvalio.generickms;

import com.evvalio.securecrypto.RefinedKeyUsage;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Generic generate symmetric key screen.
 */
public class Hsm9000GenerateSymmetricKeyDlg extends KmsCompletableDialog implements KmsKeyIdentListener {
	/**
	 * Class logger.
	 */
	private static final Logger log = Logger.getLogger(Hsm9000GenerateSymmetricKeyDlg.class);

	/**
	 * Shared key entry panel.
	 */
	private final KmsKeyIdentPanel kmsKeyIdentPanel = new KmsKeyIdentPanel();

	/**
	 * Key type and length are read straight from these combos; they take no part in deciding
	 * whether the screen is complete.
	 */
	private final RefinedKeyUsageCombo rkuCombo = new RefinedKeyUsageCombo();
	private final KeyLengthCombo keyLenCombo = new KeyLengthCombo();

	/**
	 * Indicates whether dialog is in completed state or not.
	 */
	private boolean screenCompleted;

	/**
	 * Constructor.
	 * 
	 * @param kms
	 *            parent reference.
	 * @param export
	 *            whether key is exported or not. If, <code>true</code> command
	 *            wired to exported key symmetric key action command
	 *            implementation.
	 */
	public Hsm9000GenerateSymmetricKeyDlg(Kms kms, boolean export) {
		super(kms, "Generate Symmetric Key", true);
		kmsKeyIdentPanel.loadLookUp(kms.getKeyNamesFilename());
		kmsKeyIdentPanel.setFrame(kms);
		try {
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
					new Color(134, 134, 134)), "Symmetric Key Options"));

			JPanel buttonPanel = new JPanel(new GridLayout(1, 2,5,0));
			KmsButton generateButton;

			// The export flag only chooses which command the Generate button runs; the rest of the
			// screen is the same.
			if (export) {
				generateButton = new KmsButton(new Hsm9000GenerateExportSymmetricKeyCommand(kms, this));
			} else {
				generateButton = new KmsButton(new Hsm9000GenerateSymmetricKeyActionCommand(kms, this));
			}

			// Ties the button's enabled state to this dialog's completion events.
			generateButton.setContextSensitive(this);
			buttonPanel.add(generateButton);
			KmsButton cancelButton = new KmsButton(new CancelDialogCommand(kms, this));
			// Lets Cancel take focus and act even when the focused field fails its input verifier.
			cancelButton.setVerifyInputWhenFocusTarget(false);
			buttonPanel.add(cancelButton);
			panel.add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

			panel.add(kmsKeyIdentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			// Type and length rows are added inside the key identifier panel, at grid rows 3 and 4
			// of that panel.
			kmsKeyIdentPanel.add(new JLabel("Key Type:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
			kmsKeyIdentPanel.add(rkuCombo, new GridBagConstraints(1, 3, 1, 1, 0.2, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
			kmsKeyIdentPanel.add(new JLabel("Key Length:"), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
			kmsKeyIdentPanel.add(keyLenCombo, new GridBagConstraints(1, 4, 1, 1, 0.2, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

			kmsKeyIdentPanel.addKmsKeyIdentListener(this);

			getContentPane().add(panel);
			pack();
			setLocationRelativeTo(kms);
		} catch (Exception x) {
			// A layout failure is only logged; the constructor still returns, possibly with a
			// dialog missing its controls.
			log.error("Error occurred producing Generate Symmetric Key dialog", x);
		}
	}

	@Override
	public void keyIdentifierFormedValidated() {
		// The flag is set before firing, so listeners that call isComplete see the new state.
		screenCompleted = true;
		fireCompletionEvent(true);
	}

	@Override
	public void keyIdentifierFormedInvalidated() {
		screenCompleted = false;
		fireCompletionEvent(false);
	}

	/**
	 * Indicates whether dialog is in completed state or not.
	 * 
	 * @return <code>true</code> if screen has been completed validly by the
	 *         user or <code>false</code> otherwise.
	 */
	public boolean isComplete() {
		return screenCompleted;
	}

	/**
	 * 
	 * @return refined key usage object describing key under construct.
	 */
	public RefinedKeyUsage getRefinedKeyUsage() {
		return rkuCombo.getSelectedRKU();
	}

	/**
	 * 
	 * @return encoded user supplied key length .
	 */
	public int getKeyLength() {
		return keyLenCombo.getSelectedKeySize();
	}

	/**
	 * 
	 * @return user supplied key name. Note : may not be valid for a particular
	 *         provider which may have its own format requirements.
	 */
	public String getKeyName() {
		return kmsKeyIdentPanel.getValidKeyIdentifier();
	}

}
