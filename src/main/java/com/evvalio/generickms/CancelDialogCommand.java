/*
 * Command that hides the completable dialog through hide(false), disposes it and then repaints the
 * KMS root pane; it is always executable.
 */
package com.evvalio.generickms;

public class CancelDialogCommand extends Command {

    private KmsCompletableDialog dialog;

    public CancelDialogCommand(Kms kms, KmsCompletableDialog dialog) {
        super(kms);
        this.dialog = dialog;
    }

    @Override
    public void execute() {
        dialog.hide(false);
        dialog.dispose();
        this.getParent().getRootPane().repaint();
    }

    @Override
    public String getDisplayName() {
        return "Cancel";
    }

    @Override
    public boolean canExecute() {
        return true;
    }
}
