/*
 * Shows or hides the shared logging window, and reports it as executing while that window is
 * showing.
 */
package com.evvalio.generickms;

public class KmsViewLogCommand extends Command{

	private KmsLogger loggingWindow;
	
	public KmsViewLogCommand(Kms parent) {
		super(parent);
		this.loggingWindow = parent.getLoggingWindow();
	}

	public String getDisplayName() {
		return "Log";
	}

	public boolean canExecute() {
		return true;
	}

	public boolean isExecuting() {
		return loggingWindow.isShowing();
	}

	public void execute() {
		if(loggingWindow.isShowing()){
			loggingWindow.hide();
			// The parent is repainted after hiding so the area the log window covered is redrawn.
			getParent().repaint();
		}
		else
			loggingWindow.show();
	}

}
