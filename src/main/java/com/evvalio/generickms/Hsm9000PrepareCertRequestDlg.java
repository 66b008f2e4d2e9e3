/*
 * A dialog that creates a certificate request for each RSA key pair chosen in the key table. The
 * selected names are reduced to type-less names and kept in a sorted set, and each name is shown
 * once. The user picks PKCS#10 or Multos. PKCS#10 needs the country, organization and common name
 * fields from the base class filled in, while Multos disables those fields. The create button's
 * command re-evaluates its enabled state whenever the radio choice or one of those fields changes.
 * Pressing it looks up the public item "C"+name and the private item "P"+name for each entry and
 * either generates a PKCS#10 request or saves a Multos certificate, closing the dialog only if
 * every entry succeeds.
 */
package com.evvalio.generickms;

import com.evvalio.generickms.certificates.MultosCertificate;
import com.evvalio.securecrypto.SecureCryptoException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * PS9000 dialog that creates a PKCS#10 or a Multos certificate request for each selected RSA key
 * pair.
 */
@SuppressWarnings("serial")
public class Hsm9000PrepareCertRequestDlg extends Hsm9000PrepareCertRequestDlgBase {
	/**
	 * Used to log a key name that fails to parse and a failed request.
	 */
	private static final Logger log = Logger.getLogger(Hsm9000PrepareCertRequestDlg.class);

	/**
	 * PKCS#10 starts selected, so the three subject fields start enabled.
	 */
	private final JRadioButton pkcs10RadioButton = new JRadioButton("PKCS#10", true);
	private final JRadioButton multosRadioButton = new JRadioButton("Multos");
	/**
	 * Assigned in the constructor because its command refers to the radio buttons and the text
	 * fields.
	 */
	private final KmsButton createCertButton;

	/**
	 * Key names without key type, sorted and without duplicates; "C" and "P" plus a name give
	 * the public and private key IDs.
	 */
	private final Set<String> keyNames = new TreeSet<String>();

	public Hsm9000PrepareCertRequestDlg(Kms frame, String[] selectedKeyNames, GkmsHsm sci) {
		super(frame, sci);
		// The try block wraps the whole loop, so the first name that fails to parse stops it.
		// Names before it stay in the set and names after it are never added. For example, ["A",
		// "bad", "B"] yields only A's name.
		try {
			for (String selectedKeyName : selectedKeyNames) {
				// A public and a private key of the same pair reduce to the same type-less name,
				// so the TreeSet keeps just one entry for the pair.
				keyNames.add(new KmsFileName(selectedKeyName).noTypeToString());
			}
		} catch (KmsFileNameException x) {
			log.warn("Failed to parse a selected key name", x);
		}
		createCertButton = new KmsButton(new Command(frame) {
			public void execute() {
				createCertPressed();
			}

			public boolean canExecute() {
				// Multos needs no subject fields. PKCS#10 needs all three to be non-empty, so an
				// empty common name keeps the button disabled.
				return multosRadioButton.isSelected() || (countryNameTextField.getText().length() > 0
						&& organizationNameTextField.getText().length() > 0 && commonNameTextField.getText().length() > 0);
			}

			public String getDisplayName() {
				return "Create Cert Request";
			}
		});
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
		ActionListener radioListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The subject fields can be edited only while PKCS#10 is selected.
				countryNameTextField.setEnabled(pkcs10RadioButton.isSelected());
				organizationNameTextField.setEnabled(pkcs10RadioButton.isSelected());
				commonNameTextField.setEnabled(pkcs10RadioButton.isSelected());
				// The no-argument setEnabled is called after every change that canExecute reads,
				// here and in the document listener below.
				createCertButton.setEnabled();
			}
		};
		// Every kind of edit to any of the three fields refreshes the create button.
		DocumentListener documentListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				createCertButton.setEnabled();
			}

			public void removeUpdate(DocumentEvent e) {
				createCertButton.setEnabled();
			}

			public void changedUpdate(DocumentEvent e) {
				createCertButton.setEnabled();
			}
		};
		pkcs10RadioButton.addActionListener(radioListener);
		multosRadioButton.addActionListener(radioListener);
		// The group makes the two radio buttons exclusive, so exactly one certificate type is
		// selected.
		ButtonGroup certTypeGroup = new ButtonGroup();
		certTypeGroup.add(pkcs10RadioButton);
		certTypeGroup.add(multosRadioButton);
		countryNameTextField.getDocument().addDocumentListener(documentListener);
		organizationNameTextField.getDocument().addDocumentListener(documentListener);
		commonNameTextField.getDocument().addDocumentListener(documentListener);

		// Shows the type-less names in sorted order, three rows at a time.
		JList keyNameList = new JList(keyNames.toArray());
		keyNameList.setVisibleRowCount(3);
		JPanel certTypePanel = new JPanel();
		certTypePanel.add(pkcs10RadioButton);
		certTypePanel.add(multosRadioButton);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(createCertButton);
		buttonPanel.add(closeButton);

		JPanel panel = new JPanel(new GridBagLayout());
		// Fixes the preferred size, so pack gives the dialog 450 by 250 pixels for this panel.
		panel.setPreferredSize(new Dimension(450, 250));
		panel.add(new JLabel("Key name"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(new JScrollPane(keyNameList), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
		panel.add(certTypePanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(new JLabel("Country name"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(countryNameTextField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		panel.add(new JLabel("Organization name"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(organizationNameTextField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		panel.add(new JLabel("Common name"), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(commonNameTextField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
		panel.add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Creates a request for every key name in turn and closes the dialog; the first failure is
	 * reported and leaves the dialog open.
	 */
	private void createCertPressed() {
		// Requests already created for earlier names are not undone when a later name fails.
		try {
			for (String name : keyNames) {
				KeyTableItem cKeyItem = parent.getByID("C" + name);
				KeyTableItem pKeyItem = parent.getByID("P" + name);
				// Multos needs only the public item, while PKCS#10 needs both. For example, if
				// "C"+K exists but "P"+K does not, Multos succeeds for K and PKCS#10 throws.
				if (cKeyItem == null || (pkcs10RadioButton.isSelected() && pKeyItem == null)) {
					throw new SecureCryptoException("Key pair " + name + " is not complete in the key table");
				}
				if (pkcs10RadioButton.isSelected()) {
					generatePKCS10Cert(cKeyItem, pKeyItem);
				} else {
					// The Multos certificate wraps the public key after it has passed
					// checkAuthenticKey, and it is saved under the public item's key name.
					saveCertificate(new MultosCertificate(checkAuthenticKey(cKeyItem)), cKeyItem.getKeyName());
				}
			}
			// Reached only after every name succeeds.
			closeDialog();
		} catch (SecureCryptoException x) {
			log.warn("Failed to create certificate request", x);
			// The same text goes to the main window's logging window and to the error box.
			String errorMessage = "Failed to store certified key - " + x.getMessage();
			parent.getLoggingWindow().addLogMessage(errorMessage);
			JOptionPane.showMessageDialog(this, errorMessage, "Certificate generation failed", JOptionPane.ERROR_MESSAGE);
		}
	}
}
