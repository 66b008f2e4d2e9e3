package com.evvalio.generickms.thales;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.hsmconsole.HsmConsoleException;
import com.evvalio.hsmconsole.IHsmConsoleSession;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class EnterAuthorisedStateCommand extends ProviderCommand {

	/**
	 * The log4j logger instance
	 */
	private final static Logger log = Logger.getLogger(EnterAuthorisedStateCommand.class);
	
	/**
	 * true = this command is used to change multiple authorised states; false = this command is used to add a single authorised state
	 */
	private final boolean multipleAuthStates;
	
	/**
	 * The parent provider
	 */
	private final ThalesKmProvider kmProvider;
	
	
	/**
	 * Main constructor
	 * @param parent The parent KMS
	 * @param multipleAuthStates true = this command is used to change multiple authorised states; false = this command is used to add a single authorised state
	 */
	public EnterAuthorisedStateCommand(Kms parent, boolean multipleAuthStates) {
		super(parent);
		this.multipleAuthStates = multipleAuthStates;
		if (getProvider() instanceof ThalesKmProvider) {
			kmProvider = (ThalesKmProvider) getProvider();
		} else {
			kmProvider = null;
		}
	}
	
	
	@Override
	public String getDisplayName() {
		return multipleAuthStates? "Change authorised states": "Enter authorised state";
	}
	
	@Override
	public boolean canExecute() {
		// Both modes need a Thales provider with a console session. Multiple mode is then enabled
		// even in an authorised session; single mode needs an unauthorised one.
		return kmProvider != null && kmProvider.getConsoleSession() != null && (multipleAuthStates || !kmProvider.isAuthorised());
	}
	
	@Override
	public void execute() {
		try {
			IHsmConsoleSession consoleSession = kmProvider.getConsoleSession();
			consoleSession.enterAuthorisedState(new ThalesHsmConsoleUI(getParent(), consoleSession));
			// The session is checked again after the call, and success is reported only if it is
			// now authorised.
			if (consoleSession.isAuthorised()) {
				kmProvider.setConnectionStatus();
				getParent().getLoggingWindow().addLogMessage("Entered authorised state");
				log.info("Entered authorised state");
			}
		} catch (HsmConsoleException x) {
			String errMsg = "Failed to enter to authorised state: " + x.getMessage(); 
			log.warn(errMsg, x);
			getParent().getLoggingWindow().addLogMessage(errMsg);
			// Besides logging, the failure is shown in a modal error dialog.
			JOptionPane.showMessageDialog(getParent(), errMsg, "Access denied", JOptionPane.ERROR_MESSAGE);
		}
	}

}
