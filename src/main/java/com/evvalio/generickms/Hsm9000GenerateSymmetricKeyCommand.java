package com.evvalio.generickms;

import javax.swing.JDialog;

import org.apache.log4j.Logger;

/**
 * Launches symmetric key dialog.
 */
public class Hsm9000GenerateSymmetricKeyCommand extends ProviderCommand {

	private static final Logger log = Logger.getLogger(Hsm9000GenerateSymmetricKeyCommand.class);

	public Hsm9000GenerateSymmetricKeyCommand(Kms parent) {
		super(parent);
	}

	/**
	 * Launches generate symmetric key dlg
	 */
	@Override
	public void execute() {
		// A new dialog is built on every run; false wires its Generate button to the non-export
		// action command.
		JDialog dialog = new Hsm9000GenerateSymmetricKeyDlg(getParent(), false);
		dialog.setVisible(true);
	}

	@Override
	public String getDisplayName() {
		return "Symmetric key";
	}

	/**
	 * Provided a provider has been previously chosen.
	 */
	@Override
	public boolean canExecute() {
		return getProvider() != null;
	}
}
