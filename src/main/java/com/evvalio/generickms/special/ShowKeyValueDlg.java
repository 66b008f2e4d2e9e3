/*
 * Modal dialog that shows one read-only, line-wrapped value with a Close button. Each command
 * creates one in its constructor and reuses it, calling setKeyData before every setVisible(true).
 * Any exception while building the layout is logged and shown in a message box instead of being
 * thrown, so the constructor always returns, possibly with an incomplete dialog.
 */
package com.evvalio.generickms.special;

import com.evvalio.generickms.Kms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;

/**
 * Dialog that shows key data.
 */
class ShowKeyValueDlg extends JDialog {

	private static final Logger log = Logger.getLogger(ShowKeyValueDlg.class);

	// fields
	private final JTextArea keyDisplayTextArea = new JTextArea();

	// constructor
	public ShowKeyValueDlg(final Kms parent) {
		// Modal, so the command's setVisible(true) blocks until Close is pressed.
		super(parent, "Key Value", true);
		try {
			keyDisplayTextArea.setBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(178, 178, 178)));
			keyDisplayTextArea.setLineWrap(true);
			keyDisplayTextArea.setEditable(false);

			// With horizontal scrolling off and line wrap on, a long hex string wraps within the
			// 400-pixel width.
			final JScrollPane scrollPane = new JScrollPane(keyDisplayTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			final JPanel keyDisplayPanel = new JPanel(new BorderLayout());

			keyDisplayPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			keyDisplayPanel.add(scrollPane, BorderLayout.CENTER);

			final JButton closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					closePressed();
				}
			});

			final JPanel buttonPanel = new JPanel();
			buttonPanel.add(closeButton, null);

			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(keyDisplayPanel, BorderLayout.CENTER);
			this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			this.pack();
			// This fixed size replaces the packed size, so the dialog opens at 400 by 200 whatever
			// the value's length.
			this.setSize(new Dimension(400, 200));
			setLocationRelativeTo(parent);
		} catch (final Exception x) {
			log.warn("An error occurred attempting to display Key Value dialog.", x);
			JOptionPane.showMessageDialog(parent, "Is it not possible to display this key's value:\n\n" + x.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// public methods
	public void setKeyData(final String keyValue) {
		keyDisplayTextArea.setText(keyValue);
		// Moving the caret to 0 makes the scroll pane show the start of a long value instead of
		// its end.
		keyDisplayTextArea.setCaretPosition(0);
	}

	// helper methods
	/**
	 * Event handler for the close button
	 */
	private void closePressed() {
		// Disposing frees the native window, but the reused dialog can still be shown again by a
		// later setVisible(true).
		this.dispose();
		this.setVisible(false);
	}
}
