/*
 * Modal dialog that collects a key folder path and an audit description, then hands them to
 * KmsKeyAuditPrint. A document listener on both text fields keeps Print and Print Preview enabled
 * only while both fields hold text. Each button press builds a new audit page from the folder's
 * current listing. Print Preview opens the modal preview dialog with that page, and Print sends it
 * straight to the printer.
 */
package com.evvalio.generickms;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class KmsKeyAuditPrintDlg extends JDialog implements DocumentListener{
	JPanel printOptionsPanel = new JPanel();

	JLabel keyLocationLabel = new JLabel();

	GridBagLayout gridBagLayout1 = new GridBagLayout();

	JTextField keyLocationTextField = new JTextField();

	JButton browseButton = new JButton();

	JLabel auditDescriptionLabel = new JLabel();

	JTextField auditDescriptionTextField = new JTextField();

	Border border1;

	TitledBorder titledBorder1;

	JPanel buttonPanel = new JPanel();

	GridLayout gridLayout1 = new GridLayout();

	JButton printButton = new JButton();

	JButton closeButton = new JButton();

	JButton printPreviewButton = new JButton();

	JFileChooser keyDirectory = new JFileChooser();
    
    private Kms kmsParent;
	
	/**
	 * Creates the modal print options dialog for the given parent.
	 */
	public KmsKeyAuditPrintDlg(Kms parent) 
	{
		// The true argument makes the dialog modal, so input to the parent is blocked while it is
		// shown.
		super(parent, true);
        kmsParent = parent;
		try
		{
			jbInit();
            // The listeners react only to later edits, so the initial enabled state of the buttons
            // has to be set explicitly further down.
            keyLocationTextField.getDocument().addDocumentListener(this);
            auditDescriptionTextField.getDocument().addDocumentListener(this);
			setTitle("Print Audit Log");
			// pack must run before setLocationRelativeTo so that the dialog's final size is known
			// when it is centred on the parent.
			pack();
			keyDirectory.setDialogTitle("Open audit directory");
			// The chooser can only return folders, but the text field can still be typed into
			// freely, so createAuditPage checks the path again.
			keyDirectory.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            setPrintButtons();
            setLocationRelativeTo(parent);
		}
		catch (Exception e)
		{
			// A failure here is only printed. The dialog may then be partly built, with listeners
			// or button states missing.
			e.printStackTrace();
		}
	}

	//Component initialization
	private void jbInit() throws Exception
	{
		// Etched border with white highlight and grey shadow, wrapped by the titled border below.
		border1 = BorderFactory.createEtchedBorder(Color.white, new Color(
				134, 134, 134));
		titledBorder1 = new TitledBorder(border1, "Key Audit Print Options");
		keyLocationLabel.setText("Key Location");
		printOptionsPanel.setLayout(gridBagLayout1);
		browseButton.setText("Browse");
		browseButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				browseButton_actionPerformed(e);
			}
		});
		auditDescriptionLabel.setText("Audit Description");
		printOptionsPanel.setBorder(titledBorder1);
		buttonPanel.setLayout(gridLayout1);
		// Three columns, one for each of the three buttons. GridLayout gives them equal widths.
		gridLayout1.setColumns(3);
		gridLayout1.setHgap(10);
		gridLayout1.setVgap(10);
		printButton.setText("Print");
		printButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				printButton_actionPerformed(e);
			}
		});
		closeButton.setText("Close");
		closeButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeButton_actionPerformed(e);
			}
		});
		printPreviewButton.setText("Print Preview");
		printPreviewButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				printPreviewButton_actionPerformed(e);
			}
		});
		this.getContentPane().add(printOptionsPanel, null);
		// Row 0 holds the label, the path field and Browse. Row 1 holds the label and a
		// description field spanning two columns. Row 2 holds the button panel across all three
		// columns with a 20-pixel top gap. Only the text fields have weight, so they take any
		// extra width.
		printOptionsPanel.add(keyLocationLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		printOptionsPanel.add(keyLocationTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0,0));
		printOptionsPanel.add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		printOptionsPanel.add(auditDescriptionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		printOptionsPanel.add(auditDescriptionTextField, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0,0));
		printOptionsPanel.add(buttonPanel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 5, 5, 5), 0, 0));
		buttonPanel.add(printButton, null);
		buttonPanel.add(printPreviewButton, null);
		buttonPanel.add(closeButton, null);
	}

	void browseButton_actionPerformed(ActionEvent e) 
	{
		// A cancel leaves the field unchanged.
		if (JFileChooser.APPROVE_OPTION == keyDirectory.showOpenDialog(this))
		{
			keyLocationTextField.setText(keyDirectory.getSelectedFile().getAbsolutePath());
		}
	}
	
	private void close() 
	{
		// Hiding first takes the modal dialog off screen and returns control to the caller.
		// dispose then releases its native window resources.
		this.hide();
		this.dispose();
	}
	
	/**
	 * Both fields must be non-empty. Whitespace counts as text, and the directory is checked only
	 * when Print or Print Preview is pressed.
	 */
	private void setPrintButtons()
	{
        boolean buttonStatus = ((keyLocationTextField.getText().length() > 0) && (auditDescriptionTextField.getText().length() > 0));
		printButton.setEnabled(buttonStatus);
		printPreviewButton.setEnabled(buttonStatus);
	}

	void closeButton_actionPerformed(ActionEvent e) 
	{
		close();
	}

    /**
     * Insert, remove and attribute-change events from either document all re-evaluate the button
     * state in the same way.
     */
    public void insertUpdate(DocumentEvent e)
    {
        setPrintButtons();
    }

    public void removeUpdate(DocumentEvent e)
    {
        setPrintButtons();
    }

    public void changedUpdate(DocumentEvent e)
    {
        setPrintButtons();
    }

	void printPreviewButton_actionPerformed(ActionEvent e)
	{
		// A fresh page object is built on each press, so field edits made after an earlier preview
		// take effect. The preview is modal, so show returns only after it closes.
		KmsKeyAuditPrint auditPage = createAuditPage();
		if (null != auditPage)
		{
			new KmsKeyAuditPrintPreviewDlg(this, auditPage).show();
		}
	}

	void printButton_actionPerformed(ActionEvent e)
	{
		KmsKeyAuditPrint auditPage = createAuditPage();
		if (null != auditPage)
		{
			// Printer failures are logged inside print, and nothing is reported back to this
			// dialog.
			auditPage.print();
		}
	}

	/**
	 * Each action builds a fresh KmsKeyAuditPrint from the current field values; a key location
	 * that is not a folder is reported and gives null.
	 */
	private KmsKeyAuditPrint createAuditPage()
	{
		File keyLoc = new File(keyLocationTextField.getText());
		// File.listFiles returns null when the path is not a directory.
		File[] fileList = keyLoc.listFiles();
		if (null == fileList)
		{
			JOptionPane.showMessageDialog(this, keyLoc + " is not a folder", "Invalid key location", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// Every entry of the folder is passed on. KmsKeyAuditPrint itself selects which files
		// appear on the printed audit.
		return new KmsKeyAuditPrint(fileList, auditDescriptionTextField.getText());
	}
}
