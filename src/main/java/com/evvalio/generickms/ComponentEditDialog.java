/*
 * Modal dialog for entering key data as hex. The text area uses a HexFormatDocument whose maximum
 * length comes from the longest allowed byte length. Every key event turns the text blue when its
 * length matches one of the allowed lengths. Accept stores the document's bytes in keyData and
 * Cancel sets it to null; after the dialog closes, the caller reads the result with getKeyData.
 */
package com.evvalio.generickms;

import com.evvalio.common.utilities.ByteArrayUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;

public class ComponentEditDialog extends JDialog {

	private static final Logger log = Logger.getLogger(ComponentEditDialog.class);
	
	private final JTextArea dataEditTextArea = new JTextArea();
	private final HexFormatDocument hexDoc = new HexFormatDocument();
	// Acceptable lengths that the user can enter
	private int[] allowedByteLengths;
	// Key data in the dialog
	private byte[] keyData;
	
	public ComponentEditDialog(Kms parent) {
		super(parent, "Edit key data string", true);
		dataEditTextArea.setDocument(hexDoc);
		try {
			JPanel mainPanel = new JPanel(new BorderLayout());
			mainPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134, 134, 134)));
			dataEditTextArea.setLineWrap(true);
			dataEditTextArea.setBorder(BorderFactory.createEmptyBorder());
			dataEditTextArea.addKeyListener(new KeyListener()
			{
				public void keyTyped(KeyEvent e) {
					ComponentEditDialog.this.valueChanged();
				}

				public void keyPressed(KeyEvent e) {
					ComponentEditDialog.this.valueChanged();
				}

				public void keyReleased(KeyEvent e) {
					ComponentEditDialog.this.valueChanged();
				}
			});
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) {
					ComponentEditDialog.this.cancelPressed();
				}
			});
			JButton acceptButton = new JButton("Accept");
			acceptButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) {
					ComponentEditDialog.this.acceptPressed();	
				}
			});
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(acceptButton);
			buttonPanel.add(cancelButton);
			getContentPane().add(mainPanel,  BorderLayout.CENTER);
			mainPanel.add(dataEditTextArea, BorderLayout.CENTER);
			mainPanel.add(buttonPanel, BorderLayout.SOUTH);
			pack();
			setSize(new Dimension(200,200));
			setLocationRelativeTo(parent);
			// Starts with no allowed lengths, so the text cannot turn blue until setAllowedLengths
			// is called.
			this.allowedByteLengths = new int[0];
		}
		catch (Exception x)
		{
			log.warn("An error occurred", x);
		}
	}
	
	public void setAllowedLengths(int[] allowedByteLengths) {
		this.allowedByteLengths = allowedByteLengths;
		// The limit is twice the largest length because each byte takes two hex characters. For
		// {8, 16, 24} the document gets a limit of 48 characters, and an empty array passes 0.
		int max = 0;
		for (int i : allowedByteLengths) {
			max = Math.max(max,  i);
		}
		hexDoc.setMaxLength(max * 2);		
	}
	
	public byte[] getKeyData() {
		return keyData;
	}

	public void setKeyData(byte[] data) {
		// A null argument leaves the current text unchanged.
		if (data != null) {
			String hex = ByteArrayUtilities.stringify_nospaces(data);
			dataEditTextArea.setText(hex);
		}
	}
	
	private void valueChanged() {
		boolean allowedLength = false;
		for (int i : allowedByteLengths) {
			// A text of 32 hex characters turns blue when 16 is among the allowed byte lengths.
			// The colour is only a hint, because acceptPressed does not check the length.
			allowedLength |= dataEditTextArea.getText().length() == i * 2;
		}
		dataEditTextArea.setForeground(allowedLength ? Color.BLUE : Color.BLACK);
	}
	
	private void cancelPressed() {
		// A null result tells the caller that the dialog was cancelled.
		keyData = null;
		close();
	}

	private void acceptPressed() {
		keyData = hexDoc.getByteData();
		close();		
	}

	private void close() {
		setVisible(false);
		dispose();		
	}
}
