/*
 * Opens the generate-and-export asymmetric key dialog, which does the rest; the command is
 * available only while a provider is set.
 */
package com.evvalio.generickms;

import javax.swing.JDialog;

public class Hsm9000GenerateExportAsymmetricKeyCommand extends ProviderCommand
{
    public Hsm9000GenerateExportAsymmetricKeyCommand(Kms parent)
    {
        super(parent);
    }

    public String getDisplayName()
    {
        return "Generate & export asymmetric key";
    }

    public boolean canExecute()
    {
        return getProvider() != null;
    }

    public void execute()
    {
        JDialog dialog = new Hsm9000GenerateExportAsymmetricKeyDlg(getParent());
        dialog.setVisible(true);
    }
}
