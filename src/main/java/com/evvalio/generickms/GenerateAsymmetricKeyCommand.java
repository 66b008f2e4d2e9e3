package com.evvalio.generickms;

/** 
     This class provides a command object to generate asymmetric keys.  A command object is intended to be
     used by user interface buttons or menu items, but can also be called directly.
     
     <p>This command must be used with a KMS capable of using KeyTableModel, since the keys are displayed
     in the Key Tree as they are generated.
     
     @see KeyTableModel
*/ 
public class GenerateAsymmetricKeyCommand 
        extends ProviderCommand
{

    public GenerateAsymmetricKeyCommand(Kms parent)
    {
        super(parent);
    }

    /**
         Returns the caption of the menu item that this class is used by.

         @return "Asymmetric key"
     */
    public String getDisplayName()
    {
        return "Asymmetric key";
    }


    /**
         Enable as long as there is a Provider.

         @return true if there is a provider
    */
    public boolean canExecute()
    {
        // Needs only a provider; unlike the transport key command, authorisation is not checked.
        return getProvider()!=null;
    }


    /**
         Open the GenerateAsymmetricKeyDlg. If everything on that dialog is specified correctly, it is passed
         to the GenerateAsymmetricKeyActionCommand, which does the work of generating and storing the key.

         @see GenerateAsymmetricKeyDlg
         @see GenerateAsymmetricKeyActionCommand
    */
    public void execute()
    {
        // The dialog creates its own GenerateAsymmetricKeyActionCommand for its Generate button,
        // so no generation happens in this method.
        GenerateAsymmetricKeyDlg gkd = new GenerateAsymmetricKeyDlg(getParent());
        gkd.show();                      
    }
}
