/*
 * Checkbox menu item bound to a Command. Each call to setEnabled() makes its enabled state mirror
 * canExecute and its tick mirror isExecuting. A click runs the command only if canExecute is still
 * true.
 */
package com.evvalio.generickms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public class KmsCheckBoxMenuItem extends JCheckBoxMenuItem implements ActionListener {
	private Command command;

	public KmsCheckBoxMenuItem(Command command) {
		this(command,null);
	}

	public KmsCheckBoxMenuItem(Command command,KeyStroke menuKey) {
		super(command.getDisplayName(), command.isExecuting());
		this.command = command;
		if( menuKey != null ) {
			setAccelerator(menuKey);
		}
		addActionListener(this);
	}

	public void setEnabled() {
		setEnabled(command.canExecute());
		this.setSelected(command.isExecuting());
	}

	public void actionPerformed(ActionEvent e) {
		if (command.canExecute()) {
			command.execute();
		}
	}
}
