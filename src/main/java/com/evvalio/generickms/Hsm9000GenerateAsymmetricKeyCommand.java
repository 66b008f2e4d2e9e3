/*
 * Opens a new asymmetric key generation dialog over the parent, offered only while the parent has
 * a provider.
 */
package com.evvalio.generickms;

import javax.swing.JDialog;

public class Hsm9000GenerateAsymmetricKeyCommand extends ProviderCommand {

    public Hsm9000GenerateAsymmetricKeyCommand(Kms parent) {
        super(parent);
    }

    @Override
    public String getDisplayName() {
        return "Asymmetric key";
    }

    @Override
    public boolean canExecute() {
        return getProvider() != null;
    }

    @Override
    public void execute() {
		JDialog dialog = new Hsm9000GenerateAsymmetricKeyDlg(getParent());
		dialog.setVisible(true);
    }
}
