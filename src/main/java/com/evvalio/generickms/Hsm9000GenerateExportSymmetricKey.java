/*
 * Menu command that shows the symmetric key dialog, and can run only when a provider exists and
 * reports itself authorised.
 */
package com.evvalio.generickms;

import javax.swing.JDialog;

public class Hsm9000GenerateExportSymmetricKey extends ProviderCommand {
    public Hsm9000GenerateExportSymmetricKey(Kms parent) {
        super(parent);
    }

    public boolean canExecute() {
        // The null test comes first so that isAuthorised is never called on a missing provider.
        return getProvider() != null && getProvider().isAuthorised();
    }

    public void execute() {
        JDialog detailsDlg = new Hsm9000GenerateSymmetricKeyDlg(getParent(), true);
        detailsDlg.setVisible(true);
    }

    public String getDisplayName() {
        return "Generate & export symmetric key";
    }
}
