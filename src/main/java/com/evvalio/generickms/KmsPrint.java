package com.evvalio.generickms;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Modal dialog that previews and prints a key transmission form for a key file written by this
 * program. The matching check value files are read from the key file's folder and the addressee
 * comes from a KmsDiskDetailsPanel. Print and Print Preview are enabled once a file is named and the
 * addressee is complete.
 */
class KmsPrint extends JDialog implements ActionListener, DiskDetailsPanelListener, DocumentListener {

	private static final Logger log = Logger.getLogger(KmsPrint.class);

	/** Mode for an ENCIPHERED file with its KEYCV file (ExportSymmetricKeyUnderTransKeyCommand). */
	static final int ENCIPHERED = 1;
	/** Mode for a COMP&lt;n&gt; file with its COMP&lt;n&gt;CV file and, for component 1, its KEYCV file. */
	static final int COMPONENTS = 2;

	private final int mode;
	private final JTextField fileField = new JTextField(30);
	private final JTextField transportKeyField = new JTextField();
	private final KmsDiskDetailsPanel addressee = new KmsDiskDetailsPanel();
	private final JButton browseButton = new JButton("Browse");
	private final JButton printButton = new JButton("Print");
	private final JButton previewButton = new JButton("Print Preview");
	private final JButton closeButton = new JButton("Close");
	private final JFileChooser fileChooser = new JFileChooser();

	public KmsPrint(Kms parent, String title, int mode) {
		super(parent, title, true);
		this.mode = mode;
		JPanel panel = new JPanel(new GridBagLayout());
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 10, 10));
		panel.add(new JLabel(mode == ENCIPHERED ? "Enciphered key file" : "Key component file"), at(0, 0, 1, GridBagConstraints.NONE));
		panel.add(fileField, at(1, 0, 1, GridBagConstraints.HORIZONTAL));
		panel.add(browseButton, at(2, 0, 1, GridBagConstraints.NONE));
		// The file names only the enciphered key, so the user names the transport key.
		if (mode == ENCIPHERED) {
			panel.add(new JLabel("Transport key"), at(0, 1, 1, GridBagConstraints.NONE));
			panel.add(transportKeyField, at(1, 1, 2, GridBagConstraints.HORIZONTAL));
		}
		panel.add(addressee, at(0, 2, 3, GridBagConstraints.HORIZONTAL));
		panel.add(buttonPanel, at(0, 3, 3, GridBagConstraints.HORIZONTAL));
		buttonPanel.add(printButton);
		buttonPanel.add(previewButton);
		buttonPanel.add(closeButton);
		getContentPane().add(panel);
		browseButton.addActionListener(this);
		printButton.addActionListener(this);
		previewButton.addActionListener(this);
		closeButton.addActionListener(this);
		fileField.getDocument().addDocumentListener(this);
		addressee.addDiskDetailsPanelListener(this);
		fileChooser.setDialogTitle(mode == ENCIPHERED ? "Open enciphered key file" : "Open key component file");
		setPrintButtons();
		pack();
		setLocationRelativeTo(parent);
	}

	private static GridBagConstraints at(int x, int y, int width, int fill) {
		return new GridBagConstraints(x, y, width, 1, fill == GridBagConstraints.NONE ? 0.0 : 1.0, 0.0,
				GridBagConstraints.WEST, fill, new Insets(5, 5, 5, 5), 0, 0);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == browseButton) {
			if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(this)) {
				fileField.setText(fileChooser.getSelectedFile().getAbsolutePath());
			}
		} else if (e.getSource() == closeButton) {
			dispose();
		} else {
			try {
				KmsKeyTransmissionForm form = buildForm();
				if (e.getSource() == printButton) {
					form.print();
				} else {
					JOptionPane.showMessageDialog(this, form, "Print Preview", JOptionPane.PLAIN_MESSAGE);
				}
			} catch (Exception x) {
				log.warn("Failed to read the key files", x);
				JOptionPane.showMessageDialog(this, "Cannot read the key files: " + x.getMessage(),
						"Invalid key file", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Fills a form from the chosen file, its check value files and the addressee. Component n
	 * comes from the qualifier COMP&lt;n&gt;.
	 */
	private KmsKeyTransmissionForm buildForm() throws Exception {
		KmsFileName name = new KmsFileName(new File(fileField.getText()));
		String qualifier = name.getQualifier();
		if (mode == ENCIPHERED ? !KmsFileName.ENCIPHERED.equals(qualifier)
				: qualifier == null || !qualifier.matches("COMP[123]")) {
			throw new KmsFileNameException("Not " + (mode == ENCIPHERED ? "an enciphered key" : "a key component") + " file");
		}
		KmsKeyTransmissionForm form = new KmsKeyTransmissionForm();
		form.setKeyID(name.getKeyId());
		form.setGenDate(new SimpleDateFormat(KmsKeyTransmissionForm.DATE_FORMAT).format(
				new SimpleDateFormat(KmsFileName.DATEFORMAT).parse(name.getGenerationDate())));
		byte[] key = Files.readAllBytes(name.getFile().toPath());
		if (mode == ENCIPHERED) {
			form.setKeyType(transportKeyField.getText());
			form.setEncipheredKey(key);
			form.setCheckValue(read(name, KmsFileName.KEYCV));
		} else {
			int comp = qualifier.charAt(4) - '1';
			// The key check value is written next to component 1 only, and printed only there.
			if (comp == 0) {
				form.setCheckValue(read(name, KmsFileName.KEYCV));
			}
			form.setComponentData(comp, key);
			form.setComponentCVData(comp, read(name, qualifier + KmsFileName.CV));
		}
		form.setDestinationAddress(addressee);
		return form;
	}

	/** Reads the file in the same folder whose name differs only in the qualifier. */
	private static byte[] read(KmsFileName name, String qualifier) throws IOException {
		name.setQualifier(qualifier);
		return Files.readAllBytes(new File(name.getFile().getParentFile(), name.toString()).toPath());
	}

	private void setPrintButtons() {
		boolean ready = fileField.getText().length() > 0 && addressee.isCompleted();
		printButton.setEnabled(ready);
		previewButton.setEnabled(ready);
	}

	public void detailsCompleted() {
		setPrintButtons();
	}

	public void detailsMissing() {
		setPrintButtons();
	}

	public void insertUpdate(DocumentEvent e) {
		setPrintButtons();
	}

	public void removeUpdate(DocumentEvent e) {
		setPrintButtons();
	}

	public void changedUpdate(DocumentEvent e) {
		setPrintButtons();
	}
}
