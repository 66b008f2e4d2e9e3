/*
 * Abstract provider command that keeps a reference to the dialog passed in at construction.
 */
package com.evvalio.generickms;

import javax.swing.JDialog;

public abstract class DialogCommand extends ProviderCommand {
    
    private JDialog dialog;

    public DialogCommand(Kms parent, JDialog dialog) {
        super(parent);
        this.dialog = dialog;
    }
}
