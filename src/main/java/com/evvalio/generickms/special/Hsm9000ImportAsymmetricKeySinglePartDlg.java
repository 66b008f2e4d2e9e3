/*
 * A modal dialog for importing a native asymmetric key. It collects the public key text, the
 * private key text or both, plus a key bit size and a key identifier. The radio buttons call
 * setEnableds, which sets the radio selection and decides which inputs are enabled. Every text
 * edit and every key-identifier change re-runs isComplete, which enables the Import button only
 * when the current choice has all its data. The caller shows the dialog, waits for it to close,
 * checks importKey(), and only then reads the getters.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsKeyIdentListener;
import com.evvalio.generickms.KmsKeyIdentPanel;
import com.evvalio.securecrypto.SecureCryptoException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Hsm9000ImportAsymmetricKeySinglePartDlg extends JDialog {
	private final JButton importButton;
	
	private final JTextArea publicKeyTextArea;
	private final JTextArea privateKeyTextArea;
	/**
	 * The key size label and field are enabled only in private-only mode, which is also the only
	 * mode in which isComplete checks the size.
	 */
	private final JLabel keySizeLabel;
	private final JTextField keySizeTextField;
	private final KmsKeyIdentPanel kmsKeyIdentPanel = new KmsKeyIdentPanel();
	/**
	 * The three radios are not in a ButtonGroup. setEnableds selects them by hand so that exactly
	 * one is on after each call.
	 */
	private final JRadioButton publicKeyRadio;
	private final JRadioButton privateKeyRadio;
	private final JRadioButton bothRadio;
	
	/**
	 * Only importPressed sets this to true. Cancelling or closing the window any other way leaves
	 * it false.
	 */
	private boolean importActioned;
	
	public Hsm9000ImportAsymmetricKeySinglePartDlg(Kms kms) {
		super(kms, "Import Native Asymmetric Key Value", true);
		// Loads the key-name lookup from the Kms-provided file before the listener below starts
		// reacting to identifier changes.
		kmsKeyIdentPanel.loadLookUp(kms.getKeyNamesFilename());
		kmsKeyIdentPanel.setFrame(kms);
		// Both a valid and an invalid identifier re-run the completeness check, so the Import
		// button follows the identifier panel's state.
		kmsKeyIdentPanel.addKmsKeyIdentListener(new KmsKeyIdentListener() {
			public void keyIdentifierFormedValidated() {
				setImportButton();
			}
			
			public void keyIdentifierFormedInvalidated() {
				setImportButton();
			}
		});
		
		publicKeyRadio = new JRadioButton("Authentic (public)");
		publicKeyRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setEnableds(true, false);
			}
		});
		privateKeyRadio = new JRadioButton("Protected (private)");
		privateKeyRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setEnableds(false, true);
			}
		});
		bothRadio = new JRadioButton("Both");
		bothRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setEnableds(true, true);
			}
		});
		
		publicKeyTextArea = new JTextArea();
		publicKeyTextArea.setLineWrap(true);
		privateKeyTextArea = new JTextArea();
		privateKeyTextArea.setLineWrap(true);
		keySizeLabel = new JLabel("Key size (bits):");
		keySizeTextField = new JTextField();
		importButton = new JButton("Import");
		
		// One listener is shared by both text areas and the key size field, so any edit to them
		// re-evaluates the Import button.
		DocumentListener docListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent documentEvent) {
				setImportButton();
			}

			public void insertUpdate(DocumentEvent documentEvent) {
				setImportButton();
			}

			public void removeUpdate(DocumentEvent documentEvent) {
				setImportButton();
			}
		};
		
		publicKeyTextArea.getDocument().addDocumentListener(docListener);
		privateKeyTextArea.getDocument().addDocumentListener(docListener);
		keySizeTextField.getDocument().addDocumentListener(docListener);
		
		importButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importPressed();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelPressed();
			}
		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(importButton);
		buttonPanel.add(cancelButton);
		
		JPanel publicKeyPanel = new JPanel(new BorderLayout());
		publicKeyPanel.setBorder(BorderFactory.createTitledBorder("Public key data:"));
		publicKeyPanel.add(new JScrollPane(publicKeyTextArea,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			BorderLayout.CENTER);
		JPanel privateKeyPanel = new JPanel(new BorderLayout());
		privateKeyPanel.setBorder(BorderFactory.createTitledBorder("Private key data:"));
		privateKeyPanel.add(new JScrollPane(privateKeyTextArea,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			BorderLayout.CENTER);
		
		JPanel keySizePanel = new JPanel(new BorderLayout());
		keySizePanel.add(keySizeLabel, BorderLayout.WEST);
		keySizePanel.add(keySizeTextField, BorderLayout.CENTER);
		
		JPanel mainPanel = new JPanel(new GridBagLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(kmsKeyIdentPanel, new GridBagConstraints(0, 0, 4, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(new JLabel("Key Type:"), new GridBagConstraints(0, 1, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(publicKeyRadio, new GridBagConstraints(1, 1, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(privateKeyRadio, new GridBagConstraints(2, 1, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(bothRadio, new GridBagConstraints(3, 1, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		// An empty label in row 2 acts as a vertical spacer between the radios and the key text
		// panels.
		mainPanel.add(new JLabel(" "), new GridBagConstraints(1, 2, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Weight 1 in both directions lets the public and private key panels share any extra
		// space. The other rows have weight 0 and stay at their preferred height.
		mainPanel.add(publicKeyPanel, new GridBagConstraints(0, 3, 4, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		mainPanel.add(privateKeyPanel, new GridBagConstraints(0, 4, 4, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(keySizePanel, new GridBagConstraints(0, 5, 2, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		pack();
		// Replaces the packed size with a fixed 450 by 480 window.
		setSize(new Dimension(450, 480));
		setLocationRelativeTo(kms);
		// Starts disabled. The following setEnableds(true, true) selects "Both" and recomputes the
		// button from the actual inputs.
		importButton.setEnabled(false);
		setEnableds(true, true);
	}
	
	public boolean importKey() {
		return importActioned;
	}
	
	/**
	 * Returns the text area content as typed, with no trimming or parsing.
	 */
	public String getPublicKeyData() throws SecureCryptoException {
		return publicKeyTextArea.getText();
	}
	
	public String getPrivateKeyData() throws SecureCryptoException {
		return privateKeyTextArea.getText();
	}
	
	/**
	 * True in "Authentic (public)" and "Both" modes.
	 */
	boolean isEnteringPublicKey() {
		return publicKeyRadio.isSelected() || bothRadio.isSelected();
	}
	
	boolean isEnteringPrivateKey() {
		return privateKeyRadio.isSelected() || bothRadio.isSelected();
	}
	
	/**
	 * Trims the field before parsing. For example, " 1024 " gives 1024, while "" or "1k" raise a
	 * SecureCryptoException that quotes the trimmed text.
	 */
	int getKeyBitSize() throws SecureCryptoException {
		String keySizeStr = keySizeTextField.getText().trim();
		try {
			return Integer.parseInt(keySizeStr);
		} catch (NumberFormatException x) {
			throw new SecureCryptoException("Bit size is not a valid integer value: " + keySizeStr);
		}
	}
	
	public String getKeyId() {
		return kmsKeyIdentPanel.getValidKeyIdentifier();
	}
	
	private void cancelPressed() {
		importActioned = false;
		close();
	}
	
	private void importPressed() {
		importActioned = true;
		close();
	}
	
	private void close() {
		dispose();
		setVisible(false);
	}
	
	private void setImportButton() {
		importButton.setEnabled(isComplete());
	}
	
	/**
	 * Starts from the identifier panel's state and ANDs in each requirement, so any single failing
	 * check leaves the button disabled.
	 */
	private boolean isComplete() {
		boolean complete = kmsKeyIdentPanel.isComplete();
		// A text area counts only when its key part is being entered. In public-only mode an empty
		// private area does not block the import.
		complete &= !isEnteringPublicKey() || publicKeyTextArea.getText().length() > 0;
		complete &= !isEnteringPrivateKey() || privateKeyTextArea.getText().length() > 0;
		// The size is checked only in private-only mode. For example, 1024 passes because 1024 & 7
		// is 0, while 1020 fails because 1020 & 7 is 4. An unparseable or empty field gives false
		// through the catch.
		if (privateKeyRadio.isSelected()) {
			try {
				int keySize = getKeyBitSize();
				complete &= keySize > 0;
				// key size must be a whole number of bytes
				complete &= (keySize & 7) == 0;
			} catch (SecureCryptoException x) {
				complete = false;
			}
		}
		return complete;
	}
	
	/**
	 * Each radio's selection is derived from the pair of flags: (true,false) selects public,
	 * (false,true) selects private, and (true,true) selects both. Each text area is enabled to
	 * match its flag.
	 */
	private void setEnableds(boolean enteringPublicKey, boolean enteringPrivateKey) {
		publicKeyRadio.setSelected(enteringPublicKey && !enteringPrivateKey);
		publicKeyTextArea.setEnabled(enteringPublicKey);
		privateKeyRadio.setSelected(enteringPrivateKey && !enteringPublicKey);
		privateKeyTextArea.setEnabled(enteringPrivateKey);
		bothRadio.setSelected(enteringPublicKey && enteringPrivateKey);
		// The size inputs are disabled whenever public data is entered, which covers both the
		// public and "Both" modes.
		keySizeLabel.setEnabled(!enteringPublicKey);
		keySizeTextField.setEnabled(!enteringPublicKey);
		setImportButton();
	}
}
