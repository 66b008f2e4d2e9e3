package com.evvalio.generickms;

/**
 * This command has the provider generate and export a master key.
 */
public class GenerateMasterKeyCommand extends ProviderCommand
{

    @Override
    public boolean canExecute()
    {
        boolean canExecute = false;
        // Disabled when there is no provider; otherwise the provider decides whether a master key
        // can be generated and exported.
        KmProvider km = getProvider();
        if(km != null ) 
        {
            canExecute = km.canGenerateExportMasterKey();
        }
        return canExecute;
    }

    /**
     * Execute the command.
     */
    public void execute()
    {
        // Precondition: canExecute returned true, since the provider is not checked again here.
        getProvider().generateExportMasterKey();
    }

    /**
     * Create an instance.
     * @param parent the owning frame.
     */
    public GenerateMasterKeyCommand(Kms parent)
    {
        super(parent);
    }

    @Override
    public String getDisplayName()
    {
        return "Generate & export master key";
    }


}
