/*
 * Command that deletes the selected keys after an OK/Cancel confirmation. canExecute caches the
 * selection for execute. The master key row is never deleted: selected on its own it disables the
 * command, and in a larger selection execute skips it.
 */
package com.evvalio.generickms;

import javax.swing.JOptionPane;

public class DeleteKeyCommand extends Command {
    
    private int[] selectedRows;
    
    public DeleteKeyCommand(Kms parent) {
        super(parent);
    }

    @Override
    public void execute() {
        if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(
                this.getParent(),
                "Are you sure you want to delete the selected keys?",
                "Delete selected keys",
                JOptionPane.OK_CANCEL_OPTION))
        {
            // Delete the selected rows
            for (int i = selectedRows.length-1; i>-1; i--) {
                // The loop runs from the last selected row back to the first, so each deletion
                // leaves the lower indices still to be visited unchanged. JTable returns the
                // selected rows in ascending order.
                KeyTableItem ki = this.getParent().getKeyTableItemAt(selectedRows[i]);
                if (!(ki instanceof MasterKeyTableItem)) {
                    this.getParent().deleteKeyTableItemAt(selectedRows[i]);
                    this.getParent().getLoggingWindow().addLogMessage("Deleted " + ki.getKeyName());
                }
            }
        }
    }

    @Override
    public boolean canExecute() {
        boolean canExecute = false;
        selectedRows = this.getParent().getTable().getSelectedRows();
        if (selectedRows != null) {
            // Any multi-row selection enables the command even if it includes the master key,
            // which execute then skips.
            if (selectedRows.length > 1) {
                canExecute = true;
            }
            else if (selectedRows.length == 0) {
                canExecute = false;
            }
            else {
                KeyTableItem ki = this.getParent().getKeyTableItemAt(selectedRows[0]);
                canExecute = !(ki instanceof MasterKeyTableItem);
            }
        }
        return canExecute;
    }

    @Override
    public String getDisplayName() {
        return "Delete";
    }
}
