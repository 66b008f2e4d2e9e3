/*
 * A modal dialog that shows the name of one key table item and hosts a button bound to
 * ModifyKeyTypeActionCommand for that item. The command does the modification; this dialog only
 * displays the key and offers Close, which disposes the dialog.
 */
package com.evvalio.generickms;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Modal dialog that shows the selected key and asks the provider to modify its key type.
 */
class KmsModifyKeyTypeDlg extends JDialog {

	private static final Logger log = Logger.getLogger(KmsModifyKeyTypeDlg.class);

	/**
	 * kti must be non-null, because its key name is read when the label is built.
	 */
	public KmsModifyKeyTypeDlg(Kms parent, KeyTableItem kti) {
		super(parent, "Modify key type", true);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disposes the dialog rather than hiding it, so this instance is not reused.
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		// The command is bound to this one item, so a new dialog is needed for each key.
		buttonPanel.add(new KmsButton(new ModifyKeyTypeActionCommand(parent, kti)));
		buttonPanel.add(closeButton);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Key ID"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
		panel.add(new JLabel(kti.getKeyName()), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 10), 0, 0));
		panel.add(buttonPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(parent);
	}
}
