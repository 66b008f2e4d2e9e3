/*
 * Shows a modal dialog with a text area that holds PS9000 key object text. The user can load that
 * text from a file, save it, validate it, reformat it, or import it. Every action reparses the
 * current text with SCIKeyObjects, and nothing parsed is cached between clicks. Import reads the
 * key name and first issue number from the key-ident panel and gives each parsed key the next
 * issue number in turn. It then computes a check value and description through the HSM object and
 * adds the key to the main KMS key table. Close only hides the dialog, so the caller has to
 * dispose of it.
 */
package com.evvalio.generickms.special.keymigration;

import com.evvalio.generickms.GkmsHsm;
import com.evvalio.generickms.KeyTableItem;
import com.evvalio.generickms.Kms;
import com.evvalio.generickms.KmsFileName;
import com.evvalio.generickms.KmsKeyIdentPanel;
import com.evvalio.generickms.KmsUtilities;
import com.evvalio.securecrypto.Key;
import com.evvalio.securecrypto.KeyType;
import com.evvalio.securecrypto.ProtectedKey;
import com.evvalio.securecrypto.SecureCryptoException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class Hsm9000ImportKeyObjectsDlg extends JDialog {

	private static final Logger log = Logger.getLogger(Hsm9000ImportKeyObjectsDlg.class);

	/**
	 * Shared with the inner panel, where importPressed uses it to build the identifier of each
	 * imported key.
	 */
	private final KmsKeyIdentPanel keyIdentPanel;
	private final Kms kms;
	/**
	 * Used only during import, to get each key's description and, for DES protected keys, its
	 * check value.
	 */
	private final GkmsHsm sci;

	public Hsm9000ImportKeyObjectsDlg(Kms kms, GkmsHsm sci) {
		// The third argument makes the dialog modal, so setVisible(true) blocks the caller until
		// okPressed hides the dialog.
		super(kms, "Import Key Objects", true);

		this.kms = kms;
		this.sci = sci;
		final KeyObjectPanel ps9000Panel = new KeyObjectPanel();
		
		keyIdentPanel = new KmsKeyIdentPanel();
		keyIdentPanel.setTitle("FOR IMPORTING KEYS: Key Name, and Issue Number of the first key to import:");
		keyIdentPanel.loadLookUp(kms.getKeyNamesFilename());
		keyIdentPanel.setFrame(kms);
		
		// Squeeze the key ident panel
		final JPanel squeezedKeyIdentPanel = new JPanel(new BorderLayout());
		// In BorderLayout, NORTH keeps the panel at its preferred height. Any extra height goes to
		// the empty centre instead of stretching the fields.
		squeezedKeyIdentPanel.add(keyIdentPanel, BorderLayout.NORTH);
		squeezedKeyIdentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		

		setSize(640, 600);
		setLocationRelativeTo(kms);

		JPanel buttonPanel = new JPanel();

		JButton mainButton = new JButton("Close");
		mainButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed();
			}
		});
		buttonPanel.add(mainButton);

		// A 1x1 grid lets the key object panel fill all of the centre region as the dialog is
		// resized.
		JPanel inputsPanel = new JPanel(new GridLayout(1,1));
		inputsPanel.add(ps9000Panel);
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
		bottomPanel.add(squeezedKeyIdentPanel);
		bottomPanel.add(buttonPanel);


		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(inputsPanel, BorderLayout.CENTER);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);


		Container contentPane = getContentPane();
		contentPane.add(mainPanel);
	}

	private void okPressed() {
		// The dialog is hidden rather than disposed, which lets the blocked setVisible call
		// return. Disposal is left to the code that opened the dialog.
		setVisible(false);
	}

	/**
	 * This is a non-static inner class, so its handlers reach the dialog's kms, sci and
	 * keyIdentPanel directly.
	 */
	private class KeyObjectPanel extends JPanel {

		private final JTextArea textArea;
		private final JFileChooser fileChooser;

		private KeyObjectPanel() {
			// Load and save share one chooser, so the directory last used by either one is offered
			// by the other.
			fileChooser = new JFileChooser();

			// Do the text button panel (Clear, Import)
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton clearButton = new JButton("Clear");
			clearButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					clearPressed();
				}
			});
			buttonPanel.add(clearButton);

			JButton importBtn = new JButton("Import to key table");
			importBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					importPressed();
				}
			});
			buttonPanel.add(importBtn);

			// Do the icon button panel (Validate, Format, Load, Save)
			JPanel iconPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			
			final ImageIcon validateIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("information.png")));
			final JButton validateBtn = new JButton(validateIcon);
			validateBtn.setToolTipText("Validate the content");
			validateBtn.setBorder(BorderFactory.createEmptyBorder());
			validateBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					validatePressed();
				}
			});
			iconPanel.add(validateBtn);

			JPanel mainButtonPanel = new JPanel(new BorderLayout());
			mainButtonPanel.add(buttonPanel, BorderLayout.WEST);
			mainButtonPanel.add(iconPanel, BorderLayout.EAST);

			final ImageIcon formatIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("normalise.png")));
			final JButton formatBtn = new JButton(formatIcon);
			formatBtn.setToolTipText("Format the content");
			formatBtn.setBorder(BorderFactory.createEmptyBorder());
			formatBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					formatPressed();
				}
			});
			iconPanel.add(formatBtn);

			final Image openImage = Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("open.png"));
			final ImageIcon loadIcon = new ImageIcon(openImage);
			final JButton loadBtn = new JButton(loadIcon);
			loadBtn.setToolTipText("Load SCI Key Objects from a file");
			loadBtn.setBorder(BorderFactory.createEmptyBorder());
			loadBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					loadPressed();
				}
			});
			iconPanel.add(loadBtn);

			final ImageIcon saveIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(Kms.class.getResource("save.png")));
			final JButton saveBtn = new JButton(saveIcon);
			saveBtn.setToolTipText("Save SCI Key Objects to a file");
			saveBtn.setBorder(BorderFactory.createEmptyBorder());
			saveBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					savePressed();
				}
			});
			iconPanel.add(saveBtn);

			textArea = new JTextArea();
			String fontName = textArea.getFont().getName();
			// The font keeps the family of the text area and drops the size to 9 points, so long
			// key object lines need less horizontal scrolling.
			textArea.setFont(new Font(fontName, Font.PLAIN, 9));
			JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			JLabel titleLabel = new JLabel("Key Objects (PS9000)");

			setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			setLayout(new BorderLayout());
			add(titleLabel, BorderLayout.NORTH);
			add(scrollPane, BorderLayout.CENTER);
			add(mainButtonPanel, BorderLayout.SOUTH);

		}

		private void importPressed() {
			try {
				SCIKeyObjects keyObjects = new SCIKeyObjects(textArea.getText());
				Key[] keys = keyObjects.getSCIKeys();
				
				//	Tell the user how many keys will be imported
				final String numKeysMsg = keys.length + " key object(s) were found and will be imported.";
				// The count is shown before any key is named or added. Every parsed key is then
				// attempted, even if an earlier one fails.
				JOptionPane.showMessageDialog(getParent(), numKeysMsg, "Validation succeeded", JOptionPane.INFORMATION_MESSAGE);	
				
				// 	Give each of the keys a name
				String issueTxt = keyIdentPanel.getIssueNumber().trim();
				String issueStem;
				int issue;
				try {
					// Issue "5" numbers the keys 5, 6, 7 and so on. A blank field also throws
					// here, since parseInt rejects "", and it falls to the catch block.
					issue = Integer.parseInt(issueTxt);
					issueStem = "";
				}
				catch (NumberFormatException x) {
					//	A non-numeric issue number was supplied
					
					if (issueTxt.length() == 0) {
						issueStem = "";
					}
					else {
						// Non-numeric text becomes a prefix before a counter that starts at 1. For
						// example, "A" gives "A-1" and "A-2", and a blank field gives "1" and "2".
						issueStem = issueTxt + "-";
					}
					
					issue = 1;
					
					log.debug("A non-integer issue number was supplied, so we shall use: " + issueStem + "<number>");
				}
				
				for (Key key : keys) {
					String issueStr = issueStem + issue;
					final String keyId = keyIdentPanel.getValidKeyIdentifier(issueStr);
					// The result is ignored. A failed key has already shown its own error, and the
					// issue number still advances, so the next key skips that number.
					addKeyToKeyTable(key, keyId);
					
					issue++;
				}

			} catch (InvalidSCIKeyObjectTextException x) {
				JOptionPane.showMessageDialog(getParent(),
					"Validation failed: " + x.getMessage(),
					"Validation failed", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		
		private boolean addKeyToKeyTable(Key key, String keyId) {
			
			boolean succeeded = false;
			
			try {
				String keyType;
				// The letter goes into KmsFileName along with the identifier, which separates
				// protected keys from all others in the stored name.
				if (key.getKeyType() == KeyType.PROTECTED) {
					keyType = "P";
				} else {
					keyType = "C";
				}
				String keyName = new KmsFileName(keyType, keyId).toString();
				String kvc = "N/A";
				// Check values are computed only for protected keys with DES encoding. Every other
				// key is stored with "N/A".
				if (key instanceof ProtectedKey && key.getEncodingAlgorithm().isDES()) {
					ProtectedKey pk = (ProtectedKey) key;
					kvc = KmsUtilities.convertBytes(sci.calculateKeyCheckValue(pk));
				}
				String keyDescription = sci.getKeyDescription(key);
				KeyTableItem kti = new KeyTableItem(key, keyName, keyDescription);
				succeeded = kms.addKeyTableItem(kti, kvc);
			} catch (Throwable x) {
				log.warn("Failed to load a key", x);
				JOptionPane.showMessageDialog(getParent(), "Failed to import key: " + keyId, "Failed to import a key", JOptionPane.ERROR_MESSAGE);
			}
			
			return succeeded;
		}

		private void clearPressed() {
			textArea.setText("");
		}

		private void validatePressed() {
			try {
				// This only parses the text and counts the keys. The text area and the key table
				// are left untouched.
				SCIKeyObjects keyObjects = new SCIKeyObjects(textArea.getText());
				Key[] keys = keyObjects.getSCIKeys();
				JOptionPane.showMessageDialog(getParent(),
					"Validation succeeded.  " + keys.length + " key object(s) were found.",
					"Validation succeedced",
					JOptionPane.INFORMATION_MESSAGE);
			} catch (InvalidSCIKeyObjectTextException x) {
				JOptionPane.showMessageDialog(getParent(),
					"Validation failed: " + x.getMessage(),
					"Validation failed", JOptionPane.ERROR_MESSAGE);
			}
		}

		private void formatPressed() {
			try {
				SCIKeyObjects keyObjects = new SCIKeyObjects(textArea.getText());
				// The text area is replaced only after a successful parse and render, so failed
				// input stays in place for the user to correct.
				String newText = keyObjects.getAsText();
				textArea.setText(newText);
			} catch (InvalidSCIKeyObjectTextException x) {
				JOptionPane.showMessageDialog(getParent(),
					"Not a valid list of SCI Key Objects: " + x.getMessage(),
					"Invalid source", JOptionPane.ERROR_MESSAGE);
			} catch (SecureCryptoException x) {
				log.warn("Error occurred during formatting key object text", x);
				JOptionPane.showMessageDialog(getParent(),
					"An unexpected error occurred: " + x.getMessage(),
					"Error occurred", JOptionPane.ERROR_MESSAGE);
			}
		}

		private void loadPressed() {
			String errMsg = null;

			int option = fileChooser.showOpenDialog(getParent());
			if (option == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				if (file.exists()) {
					if (file.isFile()) {
						FileInputStream in = null;
						try {
							in = new FileInputStream(file);

							// available() is taken as the file size. The file is read with a
							// single read call, and a short read is reported as an error instead
							// of being retried.
							int numBytes = in.available();
							byte[] data = new byte[numBytes];
							int bytesRead = in.read(data);
							if (bytesRead != data.length) {
								errMsg = "Failed to load whole file";
							} else {
								boolean containsBinary = false;
								for (byte b : data) {
									int val = b & 0xff;
									// Control bytes other than tab, LF and CR count as binary, for
									// example 0x00 or 0x1B. Bytes from 0x80 upward are masked to
									// 128 to 255, so they are not flagged.
									containsBinary |= (val<32) && (val!=13) && (val!=10) && (val!=9);

								}
								
								boolean fileAccepted = true;
								if (containsBinary) {
									option = JOptionPane.showConfirmDialog(getParent(), "This file appears to contain binary content.  Continue loading?", "Binary content found", JOptionPane.YES_NO_CANCEL_OPTION);
									// Both No and Cancel leave the text area unchanged and raise
									// no error.
									fileAccepted = (option == JOptionPane.YES_OPTION);
								}
								
								if (fileAccepted) {
									// Decoding uses the platform default charset, which is the
									// same charset getBytes uses when saving.
									String text = new String(data);
									textArea.setText(text);
								}
							}
						} catch (IOException x) {
							errMsg = "Failed to load the file";
							if (x.getMessage() != null) {
								errMsg += ": " + x.getMessage();
							}
							log.warn(errMsg, x);
						} finally {
							// The stream is closed even after a read error. A failure to close is
							// only logged, and the user is not told.
							if (in != null) {
								try {
									in.close();
								} catch (IOException x) {
									log.warn("Failed to close the file", x);
								}
							}
						}
					} else {
						errMsg = "You did not select a valid file.";
					}
				} else {
					errMsg = "File does not exist.";
				}
			} else if (option == JFileChooser.ERROR_OPTION) {
				errMsg = "An error occurred in the filechooser dialog.";
			}

			// Every error collected by the branches above ends in one message dialog here.
			if (errMsg != null) {
				JOptionPane.showMessageDialog(getParent(), errMsg, "Error occurred", JOptionPane.ERROR_MESSAGE);
			}
		}

		private void savePressed() {
			String errMsg = null;

			int option = fileChooser.showSaveDialog(getParent());
			if (option == JFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				FileOutputStream out = null;
				try {
					// FileOutputStream replaces an existing file of the same name without asking
					// first.
					out = new FileOutputStream(file);
					// The text is encoded with the platform default charset, so the file loads
					// back the same way on the same platform.
					out.write(textArea.getText().getBytes());
					out.flush();
				} catch (IOException x) {
					errMsg = "Failed to save the file";
					if (x.getMessage() != null) {
						errMsg += ": " + x.getMessage();
					}
					log.warn(errMsg, x);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException x) {
							log.warn("Failed to close the file", x);
						}
					}
				}
			} else if (option == JFileChooser.ERROR_OPTION) {
				errMsg = "An error occurred in the filechooser dialog.";
			}

			if (errMsg != null) {
				JOptionPane.showMessageDialog(getParent(), errMsg, "Error occurred", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
