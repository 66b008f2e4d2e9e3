/*
 * Connects HSM console callbacks to the Swing application. Messages and yes/no questions go to the
 * parent Kms window, and text input is gathered through a UserInfoDialog. Waits for a status
 * change use a modal StateChangeDialog that listens on the same console session. The two shorter
 * getData overloads fill in defaults (cancel button shown, no document) and delegate to the
 * four-argument form.
 */
package com.evvalio.generickms.thales;

import com.evvalio.generickms.Kms;
import com.evvalio.hsmconsole.HsmConsoleUserInteraction;
import com.evvalio.hsmconsole.IHsmConsoleSession;

import javax.swing.JOptionPane;
import javax.swing.text.Document;

public class ThalesHsmConsoleUI implements HsmConsoleUserInteraction {

	/**
	 * The parent KMS
	 */
	private final Kms kms;
	
	/**
	 * The console session
	 */
	private final IHsmConsoleSession consoleSession;
	
	
	/**
	 * Main constructor
	 * @param kms The parent KMS
	 * @param consoleSession The console session
	 */
	public ThalesHsmConsoleUI(Kms kms, IHsmConsoleSession consoleSession) {
		this.kms = kms;
		this.consoleSession = consoleSession;
	}
	
	
	public void informationMessage(String message) {
		kms.displayMessage(message, JOptionPane.INFORMATION_MESSAGE);
	}
	
	public void errorMessage(String message) {
		kms.displayMessage(message, JOptionPane.ERROR_MESSAGE);
	}
	
	public String getData(String message, boolean hidden) {
		return getData(message, hidden, false);
	}
	public String getData(String message, boolean hidden, boolean hideCancelButton) {
		return getData(message, hidden, hideCancelButton, null);
	}
	/**
	 * Returns null unless the dialog reports that data was entered, so callers must handle a null
	 * result.
	 */
	public String getData(String message, boolean hidden, boolean hideCancelButton, Document document) {
		UserInfoDialog userInfo = new UserInfoDialog(kms, consoleSession, "HSM input required", message, hidden, hideCancelButton, document);
		userInfo.run();
		String data = null;
		if (userInfo.dataEntered()) {
			data = userInfo.getData();
		}
		return data;
	}

	/**
	 * Returns true only when the user cancelled. If every required status bit is already set, no
	 * dialog is shown and the result is false; for example, status 0b0110 with required 0b0100
	 * passes the mask test.
	 */
	public boolean waitForStatusChange(int requiredStatus, String message) {
		boolean userCancelled = false;
		if ((consoleSession.getHsmStatus() & requiredStatus) != requiredStatus) {
			StateChangeDialog scDlg = new StateChangeDialog(kms, consoleSession, requiredStatus, message);
			scDlg.run();	//This will block until the HSM status changes to the required status (or the user cancels out of it)
			userCancelled = !scDlg.stateChanged();
		}
		return userCancelled;
	}
	
	public void waitForMessage(String message) {
	}
	
	public void closeWaitForMessage() {
	}
	
	public boolean userQuery(String message) {
		return kms.askQuestion(message);
	}
	
}
