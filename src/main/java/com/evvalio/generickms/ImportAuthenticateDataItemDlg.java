/*
 * Modal dialog that imports a Multos key from hex data and adds it to the Kms key table under a
 * user-chosen identifier. The user types or loads hex bytes into a HexFormatDocument, picks TKCK
 * public key or hash modulus with the radio buttons, and completes the key identifier panel.
 * Listeners on the document and the panel keep the Authenticate button enabled only while both
 * inputs are present. Pressing it parses the bytes with the matching Multos file class, asks the
 * user to confirm any warnings or a failed hash check, and passes the data to the provider. On
 * success it adds a key table item and closes.
 */
package com.evvalio.generickms;

import com.evvalio.generickms.multoskeyfiles.MultosHashModulusFile;
import com.evvalio.generickms.multoskeyfiles.MultosTkckFile;
import com.evvalio.securecrypto.AuthenticKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

public class ImportAuthenticateDataItemDlg extends JDialog {

	private static final Logger log = Logger
			.getLogger(ImportAuthenticateDataItemDlg.class);

	private static final String TKCK_FILE_ENDING = ".key";

	private static final String HASH_MODULUS_FILE_ENDING = ".mhm";

	private static final String TKCK_DESCRIPTION = "Multos TKCK files";

	private static final String HASH_MODULUS_DESCRIPTION = "Multos Hash Modulus files";

	/**
	 * Starts disabled. After construction only updateCertifyButton and the identifier panel's
	 * invalidation listener change its enabled state.
	 */
	private final JButton authenticateButton;

	/**
	 * Backs dataTextArea, so both typed text and loadBinaryPressed end up here; the import methods
	 * read their bytes from it through getByteData.
	 */
	private final HexFormatDocument keyDataDoc;

	private final KmsKeyIdentPanel kmsKeyIdentPanel;

	/**
	 * Its selected state decides the import path, the file filter offered and the wording of log
	 * and error messages.
	 */
	private final JRadioButton multosTKCK_PKRadioButton;

	private final JTextArea dataTextArea;

	/**
	 * Kept for the dialog's lifetime, so the chooser reopens in the directory last used.
	 */
	private final JFileChooser fileChooser;

	private final Kms parent;

	private final KmProvider provider;

	public ImportAuthenticateDataItemDlg(Kms frame, KmProvider provider) {
		super(frame, "Import & Authenticate Multos Key", true);
		parent = frame;
		this.provider = provider;
		keyDataDoc = new HexFormatDocument();
		kmsKeyIdentPanel = new KmsKeyIdentPanel();
		fileChooser = new JFileChooser();

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelPressed();
			}
		});
		authenticateButton = new JButton("Authenticate");
		authenticateButton.setEnabled(false);
		authenticateButton.setActionCommand("Authenticate");
		authenticateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				authenticatePressed();
			}
		});
		JButton loadbinaryButton = new JButton("Load binary data");
		loadbinaryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadBinaryPressed();
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(loadbinaryButton);
		buttonPanel.add(authenticateButton);
		buttonPanel.add(cancelButton);
		dataTextArea = new JTextArea(keyDataDoc);
		dataTextArea.setLineWrap(true);
		JPanel dataPanel = new JPanel(new GridBagLayout());
		dataPanel.add(kmsKeyIdentPanel, new GridBagConstraints(0, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

		// TKCK starts selected, so the default import path is the CA public key.
		multosTKCK_PKRadioButton = new JRadioButton("MULTOS TKCK_PK", true);
		JRadioButton multosHashModulusRadioButton = new JRadioButton(
				"MULTOS Hash Modulus");
		ButtonGroup dataButtonGroup = new ButtonGroup();
		dataButtonGroup.add(multosTKCK_PKRadioButton);
		dataButtonGroup.add(multosHashModulusRadioButton);
		JPanel dataTypePanel = new JPanel();
		dataTypePanel.add(multosTKCK_PKRadioButton);
		dataTypePanel.add(multosHashModulusRadioButton);
		dataPanel.add(dataTypePanel, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		JScrollPane dataScrollPane = new JScrollPane();
		dataScrollPane.getViewport().add(dataTextArea, null);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
				Color.white, new Color(134, 134, 134)), "Import data"));

		mainPanel.add(dataPanel, BorderLayout.NORTH);
		mainPanel.add(dataScrollPane, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		kmsKeyIdentPanel.addKmsKeyIdentListener(new KmsKeyIdentListener() {

			public void keyIdentifierFormedValidated() {
				updateCertifyButton();
			}

			public void keyIdentifierFormedInvalidated() {
				authenticateButton.setEnabled(false);
			}
		});
		pack();
		// Keeps the packed width, which holds the Key Identifier row, with a fixed height.
		setSize(new Dimension(getWidth(), 300));
		setLocationRelativeTo(frame);
		keyDataDoc.addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				updateCertifyButton();
			}

			public void removeUpdate(DocumentEvent e) {
				updateCertifyButton();
			}

			public void changedUpdate(DocumentEvent e) {
				updateCertifyButton();
			}
		});
		// Loads the known key names for the identifier panel from the file named by the frame.
		kmsKeyIdentPanel.loadLookUp(frame.getKeyNamesFilename());
		kmsKeyIdentPanel.setFrame(frame);
		// A provider that cannot import a hash modulus leaves only the TKCK option usable.
		multosHashModulusRadioButton.setEnabled(provider
				.canImportMultosHashModulus());
	}

	private void close() {
		setVisible(false);
		dispose();
		parent.repaint();
	}

	/**
	 * Builds the key name from the prefix "C" and the panel's identifier, rejects a name already
	 * in the table, then imports by the selected type. A null result means the user declined a
	 * prompt: nothing is added, nothing is logged and the dialog stays open. A KmsException from
	 * either import method is logged and shown, and the dialog also stays open for another try.
	 */
	private void authenticateValue() {
		log.trace("enter: authenticateValue");
		StringBuffer message = new StringBuffer(200);
		String newKeyName = KmsFileName.toString("C",
				kmsKeyIdentPanel.getValidKeyIdentifier());
		try {
			if (!parent.isDuplicateName(newKeyName)) {
				AuthenticKey multosKey;
				if (multosTKCK_PKRadioButton.isSelected()) {
					multosKey = importTkck();
				} else {
					multosKey = importHashModulus();
				}
				if (multosKey != null) {
					// Adding and closing happen only for a non-null key, so a declined import
					// never produces a table item.
					parent.addKeyTableItem(new KeyTableItem(multosKey,
							newKeyName), "N/A");
					message.append("Successfully imported multos ");
					message.append(multosTKCK_PKRadioButton.isSelected() ? "CA public key "
							: " hash modulus ");
					message.append(newKeyName);
					parent.getLoggingWindow().addLogMessage(message.toString());
					log.info(message.toString());
					close();
				}
			} else {
				String msg = "Enter another key name as the one given is already present in the key table";
				log.debug(msg);
				JOptionPane.showMessageDialog(parent, msg, "Duplicate key name",
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (KmsException x) {
			message.append("Failed to import Multos ");
			message.append(multosTKCK_PKRadioButton.isSelected() ? "CA public key "
					: " Hash Modulus ");
			message.append(newKeyName);
			message.append(' ');
			message.append(x.getMessage());
			parent.getLoggingWindow().addLogMessage(message.toString());
			log.debug(x);
			log.info(message.toString());
			JOptionPane.showMessageDialog(parent, x.getMessage(),
					"Failed to import multos CA public key",
					JOptionPane.ERROR_MESSAGE);
		}
		log.trace("exit: authenticateValue");
	}

	/**
	 * Parses the document bytes as a TKCK file only to report warnings and check its hash; the
	 * provider receives the raw document bytes, not a value taken from the parser. Each prompt
	 * offers Yes, No and Cancel, but only Yes continues; No, Cancel or closing the prompt makes
	 * the method return null. Once the user declines the warnings, the hash prompt is skipped.
	 */
	private AuthenticKey importTkck() throws KmsException {
		boolean okToContinue = true;
		MultosTkckFile tkckFile = new MultosTkckFile(keyDataDoc.getByteData());
		if (log.isDebugEnabled()) {
			log.debug("Interpreting " + tkckFile.toString());
		}
		if (tkckFile.isWarningsExist()) {
			int option = JOptionPane
					.showConfirmDialog(
							getParent(),
							"The Multos TKCK was interpreted with the following warnings:\n\n"
									+ tkckFile.getWarnings()
									+ "\n\nDo you wish to continue?",
							"Import Warnings", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE);
			okToContinue = (option == JOptionPane.YES_OPTION);
		}
		if (okToContinue && !tkckFile.validateHash()) {
			int option = JOptionPane.showConfirmDialog(getParent(),
					"The hash in the TKCK did not validate successfully.\n\nDo you wish to continue?",
					"Invalid Hash", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			okToContinue = (option == JOptionPane.YES_OPTION);
		}
		AuthenticKey multosKey = null;
		if (okToContinue) {
			multosKey = provider.importMultosCAPublicKey(keyDataDoc
					.getByteData());
		}
		return multosKey;
	}

	/**
	 * Follows the same prompt sequence as importTkck, but the provider receives the key data
	 * extracted by MultosHashModulusFile rather than the whole document.
	 */
	private AuthenticKey importHashModulus() throws KmsException {
		boolean okToContinue = true;
		MultosHashModulusFile mhmFile = new MultosHashModulusFile(
				keyDataDoc.getByteData());
		if (log.isDebugEnabled()) {
			log.debug("Interpreting " + mhmFile.toString());
		}
		if (mhmFile.isWarningsExist()) {
			int option = JOptionPane
					.showConfirmDialog(
							getParent(),
							"The Hash Modulus was interpreted with the following warnings:\n\n"
									+ mhmFile.getWarnings()
									+ "\n\nDo you wish to continue?",
							"Import Warnings", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE);
			okToContinue = (option == JOptionPane.YES_OPTION);
		}
		if (okToContinue && !mhmFile.validateHash()) {
			int option = JOptionPane
					.showConfirmDialog(
							getParent(),
							"The hash in the Hash Modulus did not validate successfully.\n\nDo you wish to continue?",
							"Invalid Hash", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE);
			okToContinue = (option == JOptionPane.YES_OPTION);
		}
		AuthenticKey multosKey = null;
		if (okToContinue) {
			multosKey = provider.importMultosHashModulus(mhmFile.getKeyData());
		}
		return multosKey;
	}

	/**
	 * Enabled only when the identifier panel is complete and the text area holds at least one
	 * character; for example, a complete identifier with empty data keeps the button disabled.
	 */
	private void updateCertifyButton() {
		authenticateButton.setEnabled(kmsKeyIdentPanel.isComplete()
				&& dataTextArea.getText().length() > 0);
	}

	private void cancelPressed() {
		close();
	}

	private void authenticatePressed() {
		parent.setWaitCursorOn(this, true);
		authenticateValue();
		parent.setWaitCursorOn(this, false);
	}

	/**
	 * User has requested to load binary data from file
	 */
	private void loadBinaryPressed() {
		log.trace("enter: loadBinaryPressed");
		// The filter reads the radio button each time it is asked, so the extension and
		// description follow the type selected when the chooser opens: ".key" for TKCK, ".mhm" for
		// hash modulus. Directories always pass, so the user can navigate through them.
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File f) {
				String fileExtension = multosTKCK_PKRadioButton.isSelected() ? TKCK_FILE_ENDING
						: HASH_MODULUS_FILE_ENDING;
				return f.isDirectory() || f.getName().endsWith(fileExtension);
			}

			public String getDescription() {
				return multosTKCK_PKRadioButton.isSelected() ? TKCK_DESCRIPTION
						: HASH_MODULUS_DESCRIPTION;
			}
		};
		fileChooser.setFileFilter(fileFilter);
		// display the file chooser
		int userChoice = fileChooser.showOpenDialog(this);
		// once Open button pressed we may safely remove the file filter
		fileChooser.removeChoosableFileFilter(fileFilter);
		if (userChoice == JFileChooser.APPROVE_OPTION) {
			// Now we can process the selected file
			byte[] data = new byte[2048];
			// read in some data
			File binaryFile = fileChooser.getSelectedFile();
			DataInputStream dis = null;
			try {
				FileInputStream fis = new FileInputStream(binaryFile);
				dis = new DataInputStream(fis);
				// A single read call returns at most 2048 bytes, the buffer size, and may return
				// fewer than the file holds. A negative count means the file is empty, which is
				// reported as a load failure.
				int bytesRead = dis.read(data);
				if (bytesRead < 0) {
					throw new IOException("EOF Met");
				}
				// Copies only the bytes read; for example, 300 bytes read into the 2048-byte
				// buffer give a 300-byte array, so unfilled zeros never reach the text area.
				// Setting the hex text fires the document listener, which updates the Authenticate
				// button.
				byte[] trimmed = new byte[bytesRead];
				System.arraycopy(data, 0, trimmed, 0, trimmed.length);
				dataTextArea.setText(KmsUtilities.convertBytes(trimmed, false,
						false));
			} catch (IOException x) {
				log
						.warn("Failed to load binary data from "
								+ binaryFile.getName(), x);
				JOptionPane.showMessageDialog(this,
						"Unable to load data from " + binaryFile.getName(),
						"Load data failed", JOptionPane.ERROR_MESSAGE);
			} finally {
				// Closing the DataInputStream also closes the wrapped FileInputStream. A close
				// failure is only logged, so it does not replace the load result.
				try {
					if (dis != null)
						dis.close();
				} catch (IOException x) {
					log.warn("Failed to close data input stream", x);
				}
			}
		}

		log.trace("exit: loadBinaryPressed");
	}
}
