/*
 * Modal dialog that collects a key value, a key size and symmetric key options (name, usage,
 * algorithm) from an embedded SymmetricKeyOptionsPanel, then hands them back through accessors
 * after it closes. The Import button stays disabled until the options panel reports it is complete
 * and the key text area holds at least one character. This check runs again on every document
 * edit, every completion event and every level 0 algorithm change. Import or Cancel records the
 * choice in importActioned and disposes the dialog, so callers read importKey() and the getters
 * once their modal setVisible(true) call returns.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.HexFormatDocument;
import com.evvalio.generickms.IntegerTextField;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsCompletionListener;
import com.evvalio.generickms.Level0AlgorithmListener;
import com.evvalio.generickms.SymmetricKeyOptionsPanel;
import com.evvalio.generickms.UsageCombo;
import com.evvalio.securecrypto.KeyUsage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ImportKeySinglePartDlg extends JDialog {
	// fields
	private final JButton importButton;
	private final JTextArea keyTextArea;
	/**
	 * Backs keyTextArea, so the area and getKeyData share one model and the bytes come from this
	 * document rather than from the raw text.
	 */
	private final HexFormatDocument keyDataDoc = new HexFormatDocument();
	private final IntegerTextField keySizeTextField;

	private final SymmetricKeyOptionsPanel symKeyOptionsPanel;

	/**
	 * Only importPressed sets this true. It starts false and stays false if the window is closed
	 * any other way.
	 */
	private boolean importActioned;

	// constructor
	public ImportKeySinglePartDlg(final Kms windows) {
		// Modal, so the caller blocks in setVisible(true) until close() runs.
		super(windows, "Import Native Key Value", true);

		keyTextArea = new JTextArea(keyDataDoc);
		keySizeTextField = new IntegerTextField();
		importButton = new JButton("Import");

		final UsageCombo uc = new UsageCombo(true, true, true, true, true);
		symKeyOptionsPanel = new SymmetricKeyOptionsPanel(windows, uc, true);

		// uncompleted disables the button at once, but completed still goes through
		// setImportButton, so a complete options panel alone does not enable Import while the key
		// area is empty.
		symKeyOptionsPanel.addCompletionListener(new KmsCompletionListener() {
			@Override
			public void completed() {
				setImportButton();
			}

			@Override
			public void uncompleted() {
				importButton.setEnabled(false);
			}
		});
		symKeyOptionsPanel.addLevel0AlgorithmListener(new Level0AlgorithmListener() {
			@Override
			public void algorithmChanged() {
				ImportKeySinglePartDlg.this.algorithmChanged();
			}
		});
		// All three callbacks recheck completeness, so typing, deleting or attribute changes keep
		// the button in step with the text.
		final DocumentListener docListener = new DocumentListener() {
			@Override
			public void changedUpdate(final DocumentEvent e) {
				setImportButton();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				setImportButton();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				setImportButton();
			}
		};
		keyTextArea.getDocument().addDocumentListener(docListener);
		importButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				importPressed();
			}
		});

		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				cancelPressed();
			}
		});
		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(importButton);
		buttonPanel.add(cancelButton);

		keyTextArea.setLineWrap(true);
		final JPanel keyLabelPanel = new JPanel(new BorderLayout());
		keyLabelPanel.add(new JLabel("Key:"), BorderLayout.WEST);
		final JScrollPane keyScrollPane = new JScrollPane(keyTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		final JPanel keyPanel = new JPanel(new BorderLayout());
		keyPanel.add(keyLabelPanel, BorderLayout.NORTH);
		keyPanel.add(keyScrollPane);

		final JPanel mainPanel = new JPanel(new GridBagLayout());
		final JLabel keySizeLabel = new JLabel("Key Size");
		final JPanel keySizePanel = new JPanel(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Rows run top to bottom: options at row 0, key size at row 1, and the key area at row 2,
		// which takes all extra space through its 1.0 weights.
		mainPanel.add(keyPanel, new GridBagConstraints(0, 2, 2, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		mainPanel.add(keySizePanel, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		keySizePanel.add(keySizeLabel, BorderLayout.WEST);
		keySizePanel.add(keySizeTextField, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		mainPanel.add(symKeyOptionsPanel.createSymmeticOpionsPanel(), new GridBagConstraints(0, 0, 1, 1, 0.1D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		pack();
		// Keeps the packed width, which holds the Key Identifier row, with a fixed height.
		this.setSize(new Dimension(getWidth(), 450));
		setLocationRelativeTo(windows);

		// initial state
		importButton.setEnabled(false);
	}

	// public methods
	/**
	 * Accessor method
	 */
	public boolean importKey() {
		return importActioned;
	}

	/**
	 * Accessor method
	 */
	public String getKeyId() {
		return symKeyOptionsPanel.getKeyName();
	}

	/**
	 * Accessor method
	 */
	public KeyUsage[] getKeyUsage() {
		return symKeyOptionsPanel.getKeyUsage();
	}

	/**
	 * Accessor method
	 */
	public boolean isPublicKey() {
		return symKeyOptionsPanel.isPublicKey();
	}

	/**
	 * Accessor method
	 */
	public byte[] getKeyData() {
		// Returns the bytes as the HexFormatDocument produces them from the current text.
		return keyDataDoc.getByteData();
	}

	public int getKeySize() {
		// isComplete ignores this field, so Import can be pressed while it is empty; callers get
		// whatever IntegerTextField returns then.
		return keySizeTextField.getValue();
	}

	// helper methods
	/**
	 * Called when the level 0 algorithm changes
	 */
	private void algorithmChanged() {
		setImportButton();
	}

	/**
	 * Event handler for cancel button
	 */
	private void cancelPressed() {
		importActioned = false;
		close();
	}

	/**
	 * Event handler for import button
	 */
	private void importPressed() {
		importActioned = true;
		close();
	}

	/**
	 * Method that closes the dialog
	 */
	private void close() {
		// Disposing the window ends the modal loop, so the caller's setVisible(true) returns with
		// importActioned already set.
		this.dispose();
		this.setVisible(false);
	}

	/**
	 * Returns whether the panel is completed or not
	 */
	private boolean isComplete() {
		// The key text is checked only after the options panel passes. For example, a complete
		// panel with text "" gives false, while the same panel with "0A" gives true.
		boolean complete = symKeyOptionsPanel.isComplete();
		if (complete) {
			final String key = keyTextArea.getText();
			complete = key != null && key.length() > 0;
		}
		return complete;
	}

	/**
	 * Sets the import button state.
	 */
	private void setImportButton() {
		importButton.setEnabled(isComplete());
	}
}
