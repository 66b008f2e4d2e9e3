/*
 * Menu command that is always enabled. It shows a modal dialog over the main window with the
 * version from Version.getVersion, and repaints that window once the dialog closes.
 */
package com.evvalio.generickms;

import javax.swing.JOptionPane;

public class KmsAboutCommand extends Command {


    public KmsAboutCommand(Kms parent) {
        super(parent);
    }

    @Override
    public String getDisplayName() {
        return "About";
    }

    
    @Override
    public boolean canExecute() {
        return true;
    }
    
    public void execute() {
        
        JOptionPane
                .showMessageDialog(
                        getParent(),
                        "GKMS version "+Version.getVersion(),
                        "About GKMS",
                        JOptionPane.INFORMATION_MESSAGE);
        getParent().repaint();

    }
}
