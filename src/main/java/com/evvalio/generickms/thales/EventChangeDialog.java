package com.evvalio.generickms.thales;

import com.evvalio.generickms.Kms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * A non-modal dialog that displays a message while waiting for an HSM message
 */
public class EventChangeDialog extends JDialog {
	
	/**
	 * The log4j logger instance
	 */
	private final static Logger log = Logger.getLogger(EventChangeDialog.class);
	
	
	/**
	 * Main constructor
	 * @param frame The parent frame
	 * @param message The message to be displayed
	 */
	public EventChangeDialog(Kms frame, String message) {
		// false makes the dialog non-modal, so showing it does not block the caller.
		super(frame, "Waiting for HSM Message", false);
		JPanel mainPanel = new JPanel(new GridBagLayout());
		try {
			
			//Set up main panel
			mainPanel.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)));
			getContentPane().add(mainPanel, BorderLayout.CENTER);
			mainPanel.add(new JLabel(message), new GridBagConstraints(0, 0, 1, 0, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(30, 30, 30, 30), 0, 0));
			
			//Set up details and size of this dialog
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			pack();
			setLocationRelativeTo(frame);
			
		} catch(Exception e) {
			log.warn("Failed to initialise EventChangeDialog.", e);
			e.printStackTrace();
		}
	}
	
}
