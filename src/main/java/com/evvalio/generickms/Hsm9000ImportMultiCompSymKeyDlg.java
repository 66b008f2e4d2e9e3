/*
 * Builds the dialog for importing a symmetric key as three clear components entered one at a time,
 * and holds the step counter the import command reads and advances. The identifier panel carries
 * the key name and key type, the three hex panels carry the component data, and the import button
 * runs Hsm9000ImportMultiComponentSymmetricKeyActionCommand against this dialog. After each
 * confirmed component that command calls setKeyComponentNumber and clearKeyData, which relabel the
 * screen, lock the name and key type, and empty the data fields for the next component.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.RefinedKeyUsage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Dialog used to perform the multiple component key import protocol, one
 * component at a time.
 */
public class Hsm9000ImportMultiCompSymKeyDlg extends Hsm9000ClearImportDlg {
	/**
	 * Class logger.
	 */
	private static final Logger log = Logger.getLogger(Hsm9000ImportMultiCompSymKeyDlg.class);
	/**
	 * Key entry panel.
	 */
	private final KmsKeyIdentPanel kmsKeyIdentPanel;

	/**
	 * Titled border reference.
	 */
	private final TitledBorder titledBorder;

	/**
	 * Import button.
	 */
	private final KmsButton importButton;

	/**
	 * Current component number.
	 */
	private int componentNumber = 1;

	/**
	 * Enabled only while component 1 is current (see setKeyComponentNumber), so every component
	 * and the final formed key share the key type chosen at the start.
	 */
	private final RefinedKeyUsageCombo rkuCombo = new RefinedKeyUsageCombo();

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            parent kms provider reference.
	 */
	public Hsm9000ImportMultiCompSymKeyDlg(Kms parent) {
		// The hex byte panels and kmsParent used below are not declared here, so they come from
		// the superclass and already exist once this constructor body runs.
		super(parent, "Import Multi-Component Symmetric Key Direct", "Load binary key");
		kmsKeyIdentPanel = new KmsKeyIdentPanel();
		// Kept as a field so setKeyComponentNumber can retitle it; it starts as "Component 1"
		// because componentNumber is initialised to 1.
		titledBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)),
				"Component " + componentNumber);
		kmsKeyIdentPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134,
				134)), "Key type"));

		// The key type row is added inside the identifier panel at grid row 3, so it sits with the
		// key name controls rather than with the component data.
		kmsKeyIdentPanel.add(new JLabel("Key Type:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		kmsKeyIdentPanel.add(rkuCombo, new GridBagConstraints(1, 3, 1, 1, 0.2, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

		JButton loadDataButton = new JButton("Load Binary Data");
		loadDataButton.setRequestFocusEnabled(false);
		loadDataButton.setMargin(new Insets(2, 2, 2, 2));
		loadDataButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadPressed();
			}
		});

		JButton editDataButton = new JButton("Edit Data String");
		editDataButton.setMargin(new Insets(2, 2, 2, 2));
		editDataButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editPressed();
			}
		});

		JButton closeButton = new JButton("Close");
		closeButton.setMargin(new Insets(2, 2, 2, 2));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closePressed();
			}
		});

		// The command's canExecute reads this dialog's isComplete, and its display name reads
		// getKeyComponentNumber.
		importButton = new KmsButton(new Hsm9000ImportMultiComponentSymmetricKeyActionCommand(kmsParent, this));
		importButton.setContextSensitive(this);
		importButton.setMargin(new Insets(2, 2, 2, 2));

		JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 5, 5));
		buttonPanel.add(loadDataButton);
		buttonPanel.add(editDataButton);
		buttonPanel.add(importButton);
		buttonPanel.add(closeButton);

		JPanel keyDataPanel = new JPanel(new GridBagLayout());
		keyDataPanel.setBorder(titledBorder);
		// Labels go in column 0 and the three data panels in column 1, on rows 0 to 2 for single,
		// double and triple length data.
		keyDataPanel.add(singleHexBytePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		keyDataPanel.add(new JLabel("Single key data"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		keyDataPanel.add(new JLabel("Double key data"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		keyDataPanel.add(new JLabel("Triple key data"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		keyDataPanel.add(doubleHexBytePanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		keyDataPanel.add(tripleHexBytePanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.add(kmsKeyIdentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(keyDataPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(10, 5, 10, 5), 0, 0));

		// Anchored NORTH, so extra height when the dialog is resized goes below the controls.
		getContentPane().add(mainPanel, BorderLayout.NORTH);
		kmsKeyIdentPanel.loadLookUp(parent.getKeyNamesFilename());
		kmsKeyIdentPanel.setFrame(parent);
		pack();
		setLocationRelativeTo(parent);
		// The dialog listens to all three hex panels and, below, to the identifier panel; the
		// completion state these events feed is what isComplete reports, since isComplete is not
		// defined in this class.
		singleHexBytePanel.addHexBytePanelCompeltionListener(this);
		singleHexBytePanel.setRequestFocusEnabled(false);

		doubleHexBytePanel.addHexBytePanelCompeltionListener(this);
		doubleHexBytePanel.setRequestFocusEnabled(false);

		tripleHexBytePanel.addHexBytePanelCompeltionListener(this);
		tripleHexBytePanel.setRequestFocusEnabled(false);

		kmsKeyIdentPanel.addKmsKeyIdentListener(this);
	}

	/**
	 * Wired to the Close button; closing is left to the inherited close method.
	 */
	private void closePressed() {
		close();
	}

	/**
	 * 
	 * @return an array of key usage flags.
	 */
	KeyUsage[] getKeyUsage() {
		// The byte size is turned into bits before asking for usage flags, so 16 bytes of key data
		// are passed as 128.
		return getRefinedKeyUsage().getKeyUsageArray(getKeyByteSize() * 8);
	}

	/**
	 * 
	 * @return current component group number.
	 */
	int getKeyComponentNumber() {
		return componentNumber;
	}

	/**
	 * 
	 * @param compNum
	 *            new component number.
	 */
	void setKeyComponentNumber(int compNum) {
		// Called by the import command after each confirmed component, for example with 2 after
		// the first; the button then reads "Import Component 2" and the border "Component 2".
		componentNumber = compNum;
		importButton.setText("Import Component " + componentNumber);
		titledBorder.setTitle("Component " + componentNumber);
		// Disabling the identifier panel fixes the key name for the remaining components, so the
		// name checked for duplicates stays the same.
		kmsKeyIdentPanel.setEnabled(false);
		rkuCombo.setEnabled(compNum ==1);
		// Needed so the changed border title is redrawn.
		this.repaint();
	}

	/**
	 * Clear displayed key data.
	 */
	void clearKeyData() {
		// All three panels are cleared so the next component starts from empty fields whatever
		// length the previous one used.
		singleHexBytePanel.clearData();
		doubleHexBytePanel.clearData();
		tripleHexBytePanel.clearData();
	}

	/**
	 * 
	 * @return refined key usage object describing key under construct.
	 */
	RefinedKeyUsage getRefinedKeyUsage() {
		return rkuCombo.getSelectedRKU();
	}

	/**
	 * 
	 * @return corresponding imported key name.
	 */
	String getKeyName() {
		// The "P" prefix gives the same naming form the generate command uses, and this form is
		// what the import command checks for duplicates.
		return new KmsFileName("P", kmsKeyIdentPanel.getValidKeyIdentifier()).toString();
	}
}
