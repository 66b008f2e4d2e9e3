/*
 * A modal dialog that collects a key identifier, a refined key usage from a combo box, and the key
 * text for a native symmetric key import. Edits to the key text and changes to the identifier
 * re-run isComplete. That method enables Import only when the identifier panel is complete and
 * ThalesKey accepts the text as correctly formed. After the dialog closes, the caller checks
 * importKey() and reads the key, the usage and the identifier.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsKeyIdentListener;
import com.evvalio.generickms.KmsKeyIdentPanel;
import com.evvalio.generickms.RefinedKeyUsageCombo;
import com.evvalio.securecrypto.RefinedKeyUsage;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.ThalesKey;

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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Hsm9000ImportSymmetricKeySinglePartDlg extends JDialog {
	private final JButton importButton;
	
	private final JTextArea keyTextArea;
	private final KmsKeyIdentPanel kmsKeyIdentPanel = new KmsKeyIdentPanel();
	private final RefinedKeyUsageCombo rkuCombo;
	
	/**
	 * Set to true only by importPressed. Cancel or any other close leaves it false.
	 */
	private boolean importActioned;
	
	public Hsm9000ImportSymmetricKeySinglePartDlg(Kms kms) {
		super(kms, "Import Native Symmetric Key Value", true);
		// The identifier lookup is loaded from the Kms key-names file, and the panel's listener
		// keeps the Import button in step with identifier validity.
		kmsKeyIdentPanel.loadLookUp(kms.getKeyNamesFilename());
		kmsKeyIdentPanel.setFrame(kms);
		kmsKeyIdentPanel.addKmsKeyIdentListener(new KmsKeyIdentListener() {
			public void keyIdentifierFormedValidated() {
				setImportButton();
			}

			public void keyIdentifierFormedInvalidated() {
				setImportButton();
			}
		});

		// The combo has no listener here, because the selected usage is not part of isComplete.
		rkuCombo = new RefinedKeyUsageCombo();
		
		keyTextArea = new JTextArea();
		importButton = new JButton("Import");
		
		// Every insert, remove or attribute change in the key text re-checks whether Import may be
		// enabled.
		keyTextArea.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent documentEvent) {
				setImportButton();
			}

			public void insertUpdate(DocumentEvent documentEvent) {
				setImportButton();
			}

			public void removeUpdate(DocumentEvent documentEvent) {
				setImportButton();
			}
		});
		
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
		
		JPanel keyPanel = new JPanel(new BorderLayout());
		keyPanel.setBorder(BorderFactory.createTitledBorder("Key data:"));
		keyPanel.add(new JScrollPane(keyTextArea,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			BorderLayout.CENTER);
		
		JPanel mainPanel = new JPanel(new GridBagLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(kmsKeyIdentPanel, new GridBagConstraints(0, 0, 2, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(new JLabel("Key Type:"), new GridBagConstraints(0, 1, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		mainPanel.add(rkuCombo, new GridBagConstraints(1, 1, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		// An empty label in row 2 spaces the usage row from the key text panel.
		mainPanel.add(new JLabel(" "), new GridBagConstraints(1, 2, 1, 1, 0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// The key panel is the only component with nonzero weights, so it takes all extra space in
		// the window.
		mainPanel.add(keyPanel, new GridBagConstraints(0, 3, 2, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		pack();
		// Replaces the packed size with a fixed 450 by 250 window.
		setSize(new Dimension(450, 250));
		setLocationRelativeTo(kms);
		// Disabled until the first edit or identifier change calls setImportButton.
		importButton.setEnabled(false);
	}
	
	public boolean importKey() {
		return importActioned;
	}
	
	/**
	 * Builds a new ThalesKey from the raw text on each call, and may throw SecureCryptoException.
	 */
	public ThalesKey getThalesKey() throws SecureCryptoException {
		return new ThalesKey(keyTextArea.getText());
		
	}
	
	RefinedKeyUsage getRefinedKeyUsage() {
		return rkuCombo.getSelectedRKU();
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
		importButton.setEnabled(this.isComplete());
	}
	
	/**
	 * Both the identifier panel and ThalesKey.isFormedCorrectly must accept their input, or the
	 * button stays disabled.
	 */
	private boolean isComplete() {
		boolean complete = kmsKeyIdentPanel.isComplete();
		complete &= ThalesKey.isFormedCorrectly(keyTextArea.getText());
		return complete;
	}
}
