/*
 * Command that opens a new GenerateSymmetricKeyDlg, and that can run only while a provider is set.
 */
package com.evvalio.generickms;

public class GenerateSymmetricKeyCommand extends ProviderCommand {

    public GenerateSymmetricKeyCommand(Kms parent) {
        super(parent);
    }

    public void execute() {
        (new GenerateSymmetricKeyDlg(getParent() )).show();
    }

    public String getDisplayName() {
        return "Symmetric key";
    }

    public boolean canExecute() {
        return (getProvider() != null);
    }
}
