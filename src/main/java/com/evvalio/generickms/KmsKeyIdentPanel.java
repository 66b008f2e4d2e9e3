package com.evvalio.generickms;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * A composite panel which asks for a key name and issue number, and
 * provides the means to formulate a valid key identifier if that's what is
 * required.
 */
public class KmsKeyIdentPanel extends JPanel {

	private static final Logger log = Logger.getLogger(KmsKeyIdentPanel.class);

	private final JComboBox keyNameCombo = new JComboBox();
	private final JTextField keyIssueField = new JTextField();
	private final Properties keyNameLookUp = new Properties();
	/**
	 * Listeners are told in the order they were added. Duplicates are not filtered, so a listener
	 * added twice hears every event twice.
	 */
	private final List<KmsKeyIdentListener> listenersList = new ArrayList<KmsKeyIdentListener>();
	/**
	 * Set by checkItems on every issue-field edit and on every combo selection made while the
	 * panel is showing. It stays false until the first such check.
	 */
	private boolean identPanelComplete = false;

	/**
	 * Kept so that addKeyName writes back to the same file. It is stored even when loading then
	 * fails.
	 */
	private String lookUpFileName;

	// For implementing own dialog boxes
	private JFrame frame = null;

	// Border
	private final TitledBorder titledBorder;

	public KmsKeyIdentPanel() {
		// KMS key name list options
		JButton addKeyNameButton = new JButton("Add New");
		addKeyNameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addKeyName();
			}
		});
		keyNameCombo.setMaximumRowCount(4);
		keyNameCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				keyNameComboSelected();
			}
		});

		// Key issue number field
		keyIssueField.setPreferredSize(new Dimension(80, 21));
		// All three document callbacks recheck completeness, so listeners get a valid or invalid
		// event after every insert, removal or attribute change.
		keyIssueField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				checkItems();
			}

			public void insertUpdate(DocumentEvent e) {
				checkItems();
			}

			public void removeUpdate(DocumentEvent e) {
				checkItems();
			}
		});

		// Laying out objects
		this.setLayout(new GridBagLayout());
		titledBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Key Identifier");
		this.setBorder(titledBorder);

		this.add(new JLabel("Key Name"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 0, 0));
		this.add(keyNameCombo, new GridBagConstraints(1, 0, 1, 1, 0.2, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
				5, 5, 5, 0), 0, 0));
		this.add(addKeyNameButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
				5, 5, 0), 0, 0));
		this.add(new JLabel("Issue Number"), new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 0, 0));
		this.add(keyIssueField, new GridBagConstraints(4, 0, 1, 1, 0.8, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
				5, 5, 5, 5), 0, 0));
	}

	/**
	 * Provide the panel with a reference to the main frame, to make proprietary dialogs
	 *
	 * @param frame
	 */
	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

	/**
	 * Gets the content of the issue number field
	 *
	 * @return issue number
	 */
	public String getIssueNumber() {
		return keyIssueField.getText();
	}

	/**
	 * Puts a new value in the issue number field
	 *
	 * @param newIssue new value
	 */
	public void setIssueNumber(String newIssue) {
		keyIssueField.setText(newIssue);
	}

	/**
	 * Forms and returns a valid key identifier based on combo selection and issue number
	 * entered, or null if there is no valid combination (e.g. no issue number yet)
	 *
	 * @return key identifier or null
	 */
	public String getValidKeyIdentifier() {
		return getValidKeyIdentifier(keyIssueField.getText());
	}

	/**
	 * Forms and returns a valid key identifier based on combo selection and supplied issue
	 * number, or null if there is no valid combination (e.g. no issue number yet)
	 *
	 * @param issue issue number to use
	 * @return key identifier or null
	 */
	public String getValidKeyIdentifier(String issue) {
		String retStr = null;
		Object selectedItem = keyNameCombo.getSelectedItem();
		String comboSelection = selectedItem != null ? selectedItem.toString() : null;
		// An empty issue gives null rather than a name with empty brackets. For example, selection
		// "ZMK" with issue "3" gives "ZMK(3)".
		if (comboSelection != null && issue != null && !issue.equals("")) {
			retStr = comboSelection + "(" + issue + ")";
		}
		return retStr;
	}

	/**
	 * Adds a KmsKeyIdentListener to the list - the interested object will be
	 * informed any times getValidKeyIdentifier() is likely to return a changed result.
	 *
	 * @param l The object interested in these events
	 */
	public void addKmsKeyIdentListener(KmsKeyIdentListener l) {
		listenersList.add(l);
	}

	/**
	 * Enables or disables the entire panel
	 *
	 * @param state true to enable, false to disable
	 */
	public void setEnabled(boolean state) {
		// Only the combo and the issue field follow state; the Add New button is left as it is.
		keyNameCombo.setEnabled(state);
		keyIssueField.setEditable(state);
	}

	/**
	 * Loads a properties list containing key names and their descriptions for use with the
	 * combo box
	 *
	 * @param fromFile file from which to load values
	 */
	public void loadLookUp(String fromFile) {
		lookUpFileName = fromFile;

		if (fromFile != null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fromFile);
				// Loaded entries merge into the existing table, and every key is added to the
				// combo again, so a reload needs the combo cleared first.
				keyNameLookUp.load(fis);
				Object[] names = keyNameLookUp.keySet().toArray();
				// Sorting by natural String order lists the names alphabetically. If load throws,
				// nothing is added to the combo.
				Arrays.sort(names);
				for (Object name : names) {
					keyNameCombo.addItem(name);
				}
			} catch(IOException x) {
				log.warn("Error while loading key names file", x);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch(IOException x) {
					log.warn("Error attempting to close key names file", x);
				}
			}
		}
	}

	/**
	 * Returns state of the panel. A complete panel will return true, which means
	 * that both components have a value saved.
	 *
	 * @return complete or not
	 */
	public boolean isComplete() {
		return identPanelComplete;
	}

	/**
	 * Sets the title of the panel, which appears in the border.
	 *
	 * @param title title
	 */
	public void setTitle(String title) {
		titledBorder.setTitle(title);
	}

	private void keyNameComboSelected() {
		// Selections made while the panel is not on screen, such as those during loading, skip
		// this check. The rewrite below still reaches checkItems through the document listener
		// whenever the field holds text.
		if (isShowing()) {
			checkItems();
		}

		// Re-write the issue number so the document listeners fire again
		try {
			String ik = keyIssueField.getText();
			// Clearing and then restoring the text raises a remove and an insert event, so
			// listeners are told again even though the visible text ends up unchanged.
			keyIssueField.setText(null);
			keyIssueField.setText(ik);
			keyIssueField.requestFocus();
		} catch(Exception x) {
			log.warn("Error attempting to re-write value in keyIssueField", x);
		}
	}

	private void addKeyName() {
		if (frame != null) {
			KmsFileNameDescriptor fnDesc = new KmsFileNameDescriptor(frame);
			if (fnDesc.showDialog()) {
				String keyId = fnDesc.getKeyID();
				// A key ID that is already present gets its description replaced, not duplicated.
				keyNameLookUp.setProperty(keyId, fnDesc.getKeyDescription());
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(lookUpFileName);
					// The whole table overwrites the lookup file. The combo is then cleared and
					// refilled from that file so the new name appears in its sorted place.
					keyNameLookUp.store(fos, "Key identifier list");
					keyNameCombo.removeAllItems();
					loadLookUp(lookUpFileName);
					// Selecting the new key fires keyNameComboSelected, which rechecks the panel.
					keyNameCombo.setSelectedItem(keyId);
				} catch(IOException x) {
					log.warn("Error loading key identifier list", x);
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch(IOException x) {
						log.warn("Error closing key identifier list", x);
					}
				}
			}
		}
	}

	/** Checks selected combo index and the issue number field */
	private void checkItems() {
		// Complete means a combo selection plus any non-empty issue text; the text is not checked
		// for digits.
		if (keyNameCombo.getSelectedIndex() != (-1)
			&& keyIssueField.getText().length() > 0) {
			identPanelComplete = true;
			fireValidEvent();
		} else {
			identPanelComplete = false;
			fireInvalidEvent();
		}
	}

	private void fireValidEvent() {
		for (KmsKeyIdentListener listener : listenersList) {
			listener.keyIdentifierFormedValidated();
		}
	}

	private void fireInvalidEvent() {
		for (KmsKeyIdentListener listener : listenersList) {
			listener.keyIdentifierFormedInvalidated();
		}
	}
}
