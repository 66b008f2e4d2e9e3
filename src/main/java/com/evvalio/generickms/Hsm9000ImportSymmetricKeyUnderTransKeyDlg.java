/*
 * A dialog for importing a symmetric key enciphered under a transport key, built on
 * Hsm9000ClearImportDlg. The user names the key and picks its refined key usage in the
 * identification panel, chooses the transport key, and enters the enciphered key in the single,
 * double or triple hex panels inherited from the base class. The Load and Edit buttons call the
 * inherited loadPressed and editPressed. The import button's command gets this dialog and reads
 * back the transport key, the usage and the stored key name through the three getters. This dialog
 * also registers itself as a listener of the identification panel.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.Key;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Dialog used to import a symmetric key enciphered under a PS9000 transport key (ZMK).
 */
public class Hsm9000ImportSymmetricKeyUnderTransKeyDlg extends Hsm9000ClearImportDlg {
	/**
	 * Class logger.
	 */
	private static final Logger log = Logger.getLogger(Hsm9000ImportSymmetricKeyUnderTransKeyDlg.class);

	/**
	 * Supplies the key identifier used by getKeyName. This dialog adds the key type row to this
	 * panel at grid row 3.
	 */
	private final KmsKeyIdentPanel kmsKeyIdentPanel = new KmsKeyIdentPanel();

	/**
	 * The source of getRefinedKeyUsage.
	 */
	private final RefinedKeyUsageCombo rkuCombo = new RefinedKeyUsageCombo();

	/**
	 * Holds the KeyTableItems of the transport keys.
	 */
	private final JComboBox encipheringKeyComboBox = new JComboBox();

	/**
	 * Transport keys are added in list order, and the first one added becomes the initial
	 * selection.
	 */
	public Hsm9000ImportSymmetricKeyUnderTransKeyDlg(Kms parent, Hsm9000ImportSymmetricKeyUnderTransKey cmd) {
		super(parent, "Import symmetric key under transport key", "Load enciphered key");
		for (KeyTableItem trk : cmd.getTransportKeyList()) {
			encipheringKeyComboBox.addItem(trk);
		}
		kmsKeyIdentPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134,
				134)), "Key identification"));
		// The label and combo box share grid row 3 of the identification panel, with the label in
		// column 0 and the combo box in column 1.
		kmsKeyIdentPanel.add(new JLabel("Key Type:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		kmsKeyIdentPanel.add(rkuCombo, new GridBagConstraints(1, 3, 1, 1, 0.2, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

		JPanel encipheringKeyPanel = new JPanel(new GridBagLayout());
		encipheringKeyPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134,
				134, 134)), "Transport Key"));
		encipheringKeyPanel.add(new JLabel("Enciphering key"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		encipheringKeyPanel.add(encipheringKeyComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		JPanel keyDataPanel = new JPanel(new GridBagLayout());
		keyDataPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134,
				134)), "Enciphered key"));
		keyDataPanel.add(new JLabel("Single key data"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		keyDataPanel.add(singleHexBytePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		keyDataPanel.add(new JLabel("Double key data"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		keyDataPanel.add(doubleHexBytePanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		keyDataPanel.add(new JLabel("Triple key data"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		keyDataPanel.add(tripleHexBytePanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

		JButton loadDataButton = new JButton("Load enciphered key");
		// A mouse click on this button does not take keyboard focus away from the field being
		// edited.
		loadDataButton.setRequestFocusEnabled(false);
		loadDataButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadPressed();
			}
		});
		JButton editDataButton = new JButton("Edit Data String");
		editDataButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editPressed();
			}
		});
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		// The command is given this dialog so that, when the button is pressed, it can read the
		// transport key, usage and key name back through the getters below.
		KmsButton importButton = new KmsButton(new Hsm9000ImportSymmetricKeyUnderTransKeyCommand(parent, this));
		importButton.setContextSensitive(this);

		// One row of four equal-width buttons with 5-pixel gaps, in the order load, edit, import,
		// close.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 5, 5));
		buttonPanel.add(loadDataButton);
		buttonPanel.add(editDataButton);
		buttonPanel.add(importButton);
		buttonPanel.add(closeButton);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.add(kmsKeyIdentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(encipheringKeyPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(keyDataPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(10, 5, 10, 5), 0, 0));
		// Placed in NORTH so the stacked panels keep their preferred heights.
		getContentPane().add(mainPanel, BorderLayout.NORTH);

		// The lookup comes from the main window's key names file. The panel reports changes to
		// this dialog, so this dialog must be of the panel's listener type, which it inherits.
		kmsKeyIdentPanel.loadLookUp(parent.getKeyNamesFilename());
		kmsKeyIdentPanel.setFrame(parent);
		kmsKeyIdentPanel.addKmsKeyIdentListener(this);
		// Packed only after every panel and the lookup are in place, so the dialog is sized to its
		// full contents.
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * @return the selected transport key; the command casts it to ProtectedKey.
	 */
	Key getEncipheringKey() {
		// Unlike the export dialog, this returns the Key held by the selected item, not the table
		// item itself.
		return ((KeyTableItem) encipheringKeyComboBox.getSelectedItem()).getKey();
	}

	/**
	 * Returns whatever usage is currently selected in the Key Type combo box.
	 */
	RefinedKeyUsage getRefinedKeyUsage() {
		return rkuCombo.getSelectedRKU();
	}

	/**
	 * @return the stored table name, so the duplicate check and the new row use the same name.
	 */
	String getKeyName() {
		// Combines the type letter "P" with the identifier that the panel accepts as valid.
		return new KmsFileName("P", kmsKeyIdentPanel.getValidKeyIdentifier()).toString();
	}
}
