package com.evvalio.generickms.thales;

import com.evvalio.generickms.Kms;
import com.evvalio.generickms.ProviderCommand;
import com.evvalio.hsmconsole.HsmConsoleException;

import org.apache.log4j.Logger;

public class CancelAuthorisedStateCommand extends ProviderCommand {

	/**
	 * The log4j logger instance
	 */
	private final static Logger log = Logger.getLogger(CancelAuthorisedStateCommand.class);
	
	/**
	 * true = this command is used to cancel multiple (all) authorised states; false = this command is used to cancel a single authorised state
	 */
	private final boolean multipleAuthStates;
	
	/**
	 * The parent provider
	 */
	private final ThalesKmProvider kmProvider;
	
	
	/**
	 * Main constructor
	 * @param parent The parent KMS
	 * @param multipleAuthStates true = this command is used to cancel multiple (all) authorised states; false = this command is used to cancel a single authorised state
	 */
	public CancelAuthorisedStateCommand(Kms parent, boolean multipleAuthStates) {
		super(parent);
		this.multipleAuthStates = multipleAuthStates;
		// kmProvider stays null for other providers; execute expects it to be non-null, which
		// canExecute ensures when it returns true.
		if (getProvider() instanceof ThalesKmProvider) {
			kmProvider = (ThalesKmProvider) getProvider();
		} else {
			kmProvider = null;
		}
	}
	
	
	@Override
	public String getDisplayName() {
		return multipleAuthStates? "Cancel all authorised states": "Cancel authorised state";
	}
	
	@Override
	public boolean canExecute() {
		// Cancelling is offered only while the session is authorised.
		return kmProvider != null && kmProvider.isAuthorised();
	}
	
	@Override
	public void execute() {
		try {
			kmProvider.getConsoleSession().cancelAuthorisedState();
			// Runs only after the cancel succeeded; an exception skips it.
			kmProvider.setConnectionStatus();
			getParent().getLoggingWindow().addLogMessage("Cancelled authorised state");
			log.info("Cancelled authorised state");
		} catch (HsmConsoleException x) {
			log.warn("Error occurred whilst attempting to cancel authorised state", x);
			getParent().getLoggingWindow().addLogMessage("Failed to cancel authorised state " + x);
		}
	}

}
