package com.evvalio.generickms;

/**
 * This command opens the dialog for generating and exporting a transport key.
 */
public class GenerateExportTransportKey extends ProviderCommand
{

    @Override
    public boolean canExecute()
    {
        // Needs a provider and that provider's authorisation; with no provider, isAuthorised is
        // never called.
        return getProvider() != null && getProvider().isAuthorised();
    }

    /**
     * Execute the command.
     */
    public void execute()
    {
        // The dialog performs the generation and the export.
        GenerateTransportKeyDlg detailsDlg = new GenerateTransportKeyDlg(getParent());
        detailsDlg.show();
     }

    public GenerateExportTransportKey(Kms parent)
    {
        super(parent);
    }

    @Override
    public String getDisplayName()
    {
        return "Generate & export transport key";
    }
}
