/*
 * Collects an addressee's name, title, organisation and four address lines, and lets them be
 * loaded from or saved to a properties file through file choosers. Every edit to any of the seven
 * fields runs one completeness check. That check enables Save only while all seven fields hold
 * text. It also tells registered listeners when that state flips. The `addressComplete` flag holds
 * the last state reported to listeners, so each completion or loss of completion is announced
 * once. The getters read the current field text for whoever consumes the completed details.
 */
package com.evvalio.generickms;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

class KmsDiskDetailsPanel extends JPanel implements DocumentListener {
	
	JTextField toField = new JTextField();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JLabel toLabel = new JLabel();
	JLabel titleLabel = new JLabel();
	JTextField titleField = new JTextField();
	JLabel companyLabel = new JLabel();
	JTextField companyField = new JTextField();
	JLabel addressLabel = new JLabel();
	JTextField addressField1 = new JTextField();
	JTextField addressField2 = new JTextField();
	JTextField addressField3 = new JTextField();
	JTextField addressField4 = new JTextField();
	JPanel loadSavePanel = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JButton loadFromFile = new JButton();
	JButton saveToFile = new JButton();
	
	private static final String TO = "Name";
	private static final String TITLE = "Title";
	private static final String COMPANY = "Organisation";
	private static final String ADDR1 = "Address1";
	private static final String ADDR2 = "Address2";
	private static final String ADDR3 = "Address3";
	private static final String ADDR4 = "Address4";
	/**
	 * Static, so every panel shares these two choosers, and each chooser keeps its current
	 * directory from one use to the next.
	 */
	private static final JFileChooser openChooser = new JFileChooser();
	private static final JFileChooser saveChooser = new JFileChooser();
	
	static {
		openChooser.setDialogTitle("Load GKMS key addressee");
		saveChooser.setDialogTitle("Save GKMS key addressee");
	}
	
	/**
	 * Raw list of DiskDetailsPanelListener objects; the elements are cast back when notifications
	 * go out.
	 */
	private ArrayList listeners = new ArrayList();
	/**
	 * The state last reported to listeners. It starts false, so the first time all seven fields
	 * hold text, detailsCompleted fires.
	 */
	private boolean addressComplete = false;
	
	public KmsDiskDetailsPanel() {
		this.setBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)));
		this.setLayout(gridBagLayout2);
		toLabel.setText("Name:");
		titleLabel.setText("Title:");
		companyLabel.setText("Organisation:");
		addressLabel.setText("Address:");
		loadSavePanel.setLayout(gridLayout1);
		gridLayout1.setColumns(1);
		gridLayout1.setRows(2);
		gridLayout1.setVgap(10);
		loadFromFile.setText("Load from file");
		loadFromFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadFromFile_actionPerformed(e);
			}
		});
		saveToFile.setText("Save to file");
		saveToFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveToFile_actionPerformed(e);
			}
		});
		// Starts disabled because every field starts empty; from here on
		// checkAddressFieldsComplete alone switches it.
		saveToFile.setEnabled(false);
		
		// Each of the seven documents reports inserts, removals and attribute changes to this
		// panel, so any edit, typed or set by code, re-runs the completeness check.
		toField.getDocument().addDocumentListener(this);
		titleField.getDocument().addDocumentListener(this);
		companyField.getDocument().addDocumentListener(this);
		addressField1.getDocument().addDocumentListener(this);
		addressField2.getDocument().addDocumentListener(this);
		addressField3.getDocument().addDocumentListener(this);
		addressField4.getDocument().addDocumentListener(this);
		
		this.add(
			toField,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 0),
				0,
				0));
		this.add(
			toLabel,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(5, 5, 5, 10),
				0,
				0));
		this.add(
			titleLabel,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 5, 5, 10),
				0,
				0));
		this.add(
			titleField,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		this.add(
			companyLabel,
			new GridBagConstraints(
				0,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 5, 5, 10),
				0,
				0));
		this.add(
			companyField,
			new GridBagConstraints(
				1,
				2,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		this.add(
			addressLabel,
			new GridBagConstraints(
				0,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 5, 5, 10),
				0,
				0));
		this.add(
			addressField1,
			new GridBagConstraints(
				1,
				3,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		this.add(
			addressField2,
			new GridBagConstraints(
				1,
				4,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		this.add(
			addressField3,
			new GridBagConstraints(
				1,
				5,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		this.add(
			addressField4,
			new GridBagConstraints(
				1,
				6,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		// The load/save buttons sit in column 2 and span rows 0 to 5 (gridheight 6). Their weight
		// is zero and fill is NONE, so they keep their preferred size.
		this.add(
			loadSavePanel,
			new GridBagConstraints(
				2,
				0,
				1,
				6,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 10, 0, 5),
				0,
				0));
		loadSavePanel.add(loadFromFile, null);
		loadSavePanel.add(saveToFile, null);
	}

	/**
	 * Fills the seven fields from the keys Name, Title, Organisation and Address1 to Address4.
	 * Each setText fires document events, so completeness is rechecked as each field is replaced.
	 * Reloading into a complete form can therefore report detailsMissing and then detailsCompleted
	 * again.
	 */
	private void loadFromFile_actionPerformed(ActionEvent e) {
		// Cancel or a dialog error leaves the fields as they are.
		if(JFileChooser.APPROVE_OPTION == openChooser.showOpenDialog(this)) {
			Properties addresseeProperty = new Properties();
			try (FileInputStream fis = new FileInputStream(openChooser.getSelectedFile())) {
				addresseeProperty.load(fis);
				toField.setText(addresseeProperty.getProperty(TO));
				titleField.setText(addresseeProperty.getProperty(TITLE));
				companyField.setText(addresseeProperty.getProperty(COMPANY));
				addressField1.setText(addresseeProperty.getProperty(ADDR1));
				addressField2.setText(addresseeProperty.getProperty(ADDR2));
				addressField3.setText(addresseeProperty.getProperty(ADDR3));
				addressField4.setText(addresseeProperty.getProperty(ADDR4));
			} catch(IOException ioExp) {
				// Any failure is reported as an invalid file by name only. A non-IOException, such
				// as a malformed escape rejected by Properties.load, is also caught. Fields set
				// before the failure keep their new text.
				invalidPropertyFile(openChooser.getSelectedFile().getName());
			} catch(Exception ex) {;
				invalidPropertyFile(openChooser.getSelectedFile().getName());
			}
		}
	}
	
	/**
	 * Shows a modal error dialog over this panel naming the rejected file.
	 */
	private void invalidPropertyFile(String fName) {
		JOptionPane.showMessageDialog(
			this,
			fName + " is not a valid address property file",
			"Invalid file format",
			JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Save is reachable only while the button is enabled, so every value written here is non-empty
	 * text.
	 */
	private void saveToFile_actionPerformed(ActionEvent e) {
		// Anything but APPROVE_OPTION writes nothing.
		if(JFileChooser.APPROVE_OPTION == saveChooser.showSaveDialog(this)) {
			Properties addresseeProperty = new Properties();
			addresseeProperty.setProperty(TO, toField.getText());
			addresseeProperty.setProperty(TITLE, titleField.getText());
			addresseeProperty.setProperty(COMPANY, companyField.getText());
			addresseeProperty.setProperty(ADDR1, addressField1.getText());
			addresseeProperty.setProperty(ADDR2, addressField2.getText());
			addresseeProperty.setProperty(ADDR3, addressField3.getText());
			addresseeProperty.setProperty(ADDR4, addressField4.getText());
			// FileOutputStream replaces any existing file at the chosen path. Properties.store
			// writes the given comment as a header line before the keys.
			try (FileOutputStream fos = new FileOutputStream(saveChooser.getSelectedFile())) {
				addresseeProperty.store(fos, "KMS Key Addressee");
			} catch(IOException ioExp) {
				JOptionPane.showMessageDialog(
					this,
					"Cannot save the addressee: " + ioExp.getMessage(),
					"Save failed",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 * All three document callbacks lead to the same check, so the kind of edit does not matter.
	 */
	public void changedUpdate(DocumentEvent e) {
		checkAddressFieldsComplete();		
	}

	public void insertUpdate(DocumentEvent e) {
		checkAddressFieldsComplete();
	}

	public void removeUpdate(DocumentEvent e) {
		checkAddressFieldsComplete();
	}
	
	/**
	 * A field counts as filled if its document length is above zero, so a single space is enough.
	 * The Save button is updated on every call, but listeners hear only transitions. For example,
	 * filling the seventh field fires detailsCompleted once. More typing fires nothing. Clearing
	 * any one field then fires detailsMissing once.
	 */
	private void checkAddressFieldsComplete() {
		if(
			(toField.getDocument().getLength() > 0) &&
			(titleField.getDocument().getLength() > 0) &&
			(companyField.getDocument().getLength() > 0) &&
			(addressField1.getDocument().getLength() > 0) &&
			(addressField2.getDocument().getLength() > 0) &&
			(addressField3.getDocument().getLength() > 0) &&
			(addressField4.getDocument().getLength() > 0)
		   ) {
			saveToFile.setEnabled(true);
			if(!addressComplete) {
				addressComplete = true;
				fireDiskDetailsComplete(true);
			}
		} else {
			saveToFile.setEnabled(false);
			if(addressComplete) {
				addressComplete = false;
				fireDiskDetailsComplete(false);
			}
		}
	}
	
	/**
	 * No duplicate check is made: a listener added twice is notified twice per transition.
	 */
	public void addDiskDetailsPanelListener(DiskDetailsPanelListener l) {
		listeners.add(l);
	}
	
	/**
	 * Notifies listeners in the order they were added, on whichever thread made the document edit.
	 * Each listener gets detailsCompleted or detailsMissing depending on the flag.
	 */
	private void fireDiskDetailsComplete(boolean completed) {
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) {
			if(completed)
				((DiskDetailsPanelListener)iter.next()).detailsCompleted();
			else
				((DiskDetailsPanelListener)iter.next()).detailsMissing();
		}	
	}

	/**
	 * Returns the last reported state, which is brought up to date by every document event on the
	 * seven fields.
	 */
	public boolean isCompleted() {
		return addressComplete;
	}
	
	/**
	 * Reads the whole document from offset 0 to its length. If getText throws
	 * BadLocationException, null is returned instead of text.
	 */
	private String getFieldVal(Document doc) {
		String retStr = null;
		try {
			retStr = doc.getText(0,doc.getLength());
		} catch(BadLocationException blEx) {;}
		return retStr;
	}
	
	/**
	 * Each getter returns the current text of one field; the text is empty if the field has not
	 * been filled.
	 */
	public String getTo() {
		return getFieldVal(toField.getDocument());
	}
	
	public String getTitle() {
		return getFieldVal(titleField.getDocument());
	}
	
	public String getCompany() {
		return getFieldVal(companyField.getDocument());
	}
	
	public String getAddress1() {
		return getFieldVal(addressField1.getDocument());
	}
	
	public String getAddress2() {
		return getFieldVal(addressField2.getDocument());
	}
	
	public String getAddress3() {
		return getFieldVal(addressField3.getDocument());
	}
	
	public String getAddress4() {
		return getFieldVal(addressField4.getDocument());
	}
}
