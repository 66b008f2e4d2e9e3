package com.evvalio.generickms.thales;

import com.evvalio.generickms.Kms;
import com.evvalio.hsmconsole.HSMStatusEvent;
import com.evvalio.hsmconsole.HsmStatusChangeListener;
import com.evvalio.hsmconsole.IHsmConsoleSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Modal dialog that waits until all required HSM status bits are set or the user cancels.
 */
class StateChangeDialog extends JDialog implements HsmStatusChangeListener {

	/**
	 * The console session
	 */
	private final IHsmConsoleSession consoleSession;
	
	/**
	 * The required status bits
	 */
	private final int requiredStatus;
	
	/**
	 * Indicates whether the state change has occurred (true) or not (false)
	 */
	private boolean stateChanged;


	/**
	 * Main constructor
	 * @param frame The parent frame
	 * @param consoleSession The console session
	 * @param requiredStatus The required status
	 * @param message The message to display
	 */
	public StateChangeDialog(Kms frame, IHsmConsoleSession consoleSession, int requiredStatus, String message) {
		// true makes the dialog modal, so setVisible(true) in run blocks until it is hidden.
		super(frame, "Waiting for HSM to go " + HSMStatusEvent.getStatusDescription(requiredStatus), true);
		this.consoleSession = consoleSession;
		this.requiredStatus = requiredStatus;
		stateChanged = false;
		try {
			
			//Set up button
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					close();
				}
			});
			
			//Set up panel
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(cancelButton);
			
			JTextArea infoTextArea = new JTextArea(message);
			infoTextArea.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			//Set the background color to that of the panel 
			infoTextArea.setBackground(new JPanel().getBackground());
			infoTextArea.setEditable(false);
			
			//Wrap the text area in another panel so we can put an etched border around it
			JPanel textAreaPanel = new JPanel();
			textAreaPanel.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)));
			textAreaPanel.add(infoTextArea);
			JPanel mainPanel = new JPanel(new BorderLayout());
			mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			mainPanel.add(buttonPanel, BorderLayout.SOUTH);
			mainPanel.add(textAreaPanel, BorderLayout.CENTER);
			
			//Set up content pane
			getContentPane().add(mainPanel, BorderLayout.CENTER);
	
			//Dialog-specific setup
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			// The listener is registered before the dialog is shown so that a status event can
			// close it; run removes it again.
			consoleSession.addHSMStatusListener(this);
			pack();
			setLocationRelativeTo(frame);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs this panel - displays the panel and blocks until the HSM status changes to the required status (or the user cancels the operation)
	 */
	public void run() {
		// Blocks until statusChanged or close hides the dialog, then removes the listener and
		// releases the window. Not shown at all when the required status arrived beforehand.
		if (!stateChanged) {
			setVisible(true);
		}
		consoleSession.removeHSMStatusListener(this);
		dispose();
	}

	public void statusChanged(HSMStatusEvent event) {
		// All bits of requiredStatus must be set and extra bits are allowed; with required 0x06,
		// status 0x07 passes and 0x05 does not.
		if ((event.getStatus() & requiredStatus) == requiredStatus) {
			stateChanged = true;
			setVisible(false);
		}
	}
	
	/**
	 * Indicates whether the state changed to the required state, or the user cancelled this operation (only valid after the run method returns)
	 * @return true if the state changed to the required state; false if the user cancelled this operation
	 */
	public boolean stateChanged() {
		return stateChanged;
	}
	
	/**
	 * Called when the user cancels this action
	 */
	private void close() {
		// Cancelling clears the flag, so stateChanged() reports false.
		stateChanged = false;
		setVisible(false);
		dispose();
	}
	
}
