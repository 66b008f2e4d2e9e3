/*
 * Button that runs a Command when clicked and keeps its enabled state in step with the command's
 * canExecute. It re-checks canExecute on construction, on setCommand, and on every completion
 * event from components registered through setContextSensitive.
 */
package com.evvalio.generickms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class KmsButton extends JButton implements ActionListener, KmsCompletionListener {
    private Command command;

    public KmsButton(Command command) {
        super(command.getDisplayName());
        this.command = command;
        addActionListener(this);
        setEnabled();
    }

    public void setCommand(Command command){
        this.command = command;
        setText(command.getDisplayName());
        setEnabled();
    }
    
    public void setEnabled() {
        boolean state = command.canExecute();
        // Only an actual change of state reaches the inherited setEnabled(boolean).
        if (isEnabled() != state) {
            this.setEnabled(state);
        }
    }

    public void actionPerformed(ActionEvent e) {
        command.execute();
    }

    public void setContextSensitive(KmsCompletableComponent comp) {
        comp.addCompletionListener(this);
    }

    public void completed() {
        setEnabled();

    }

    public void uncompleted() {
        setEnabled();
    }
}
