package com.evvalio.generickms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * This class extends JMenuItem so that commands can
 * be added to a JMenu instance.
 */
public class KmsMenuItem extends JMenuItem implements ActionListener {

	private final Command command;

	/**
	 * Creates a new menu item
	 *
	 * @param command command to associate with item
	 * @param menuKey keyboard short cut for item
	 */
	public KmsMenuItem(Command command, KeyStroke menuKey) {
		// The label comes from the command, so a null command throws here.
		super(command.getDisplayName());
		this.command = command;
		if (menuKey != null) {
			this.setAccelerator(menuKey);
		}
		addActionListener(this);
	}

	/**
	 * Creates a new menu item
	 *
	 * @param command command
	 */
	public KmsMenuItem(Command command) {
		this(command, null);
	}

	/**
	 * Enables or disables item based on command state
	 */
	public void setEnabled() {
		// Call after the command's state changes; the item does not follow canExecute by itself.
		setEnabled(command.canExecute());
	}

	/**
	 * Calls Command.execute()
	 *
	 * @param e event
	 */
	public void actionPerformed(ActionEvent e) {
		// Rechecked on click, so a stale enabled state never runs a command that cannot execute.
		if (command.canExecute()) {
			command.execute();
		}
	}
}
