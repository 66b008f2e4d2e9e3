/*
 * Base dialog that tells registered listeners whether its input is complete and records whether it
 * was closed by an action. Subclasses call fireCompletionEvent as input changes and close the
 * dialog through hide(boolean). For a modal dialog, callers read wasActioned after show returns.
 */
package com.evvalio.generickms;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

public abstract class KmsCompletableDialog extends JDialog implements KmsCompletableComponent {
	private final JFrame frame;

	private final List<KmsCompletionListener> listeners;

	/**
	 * False until hide(true) is called, and afterwards holds the last value passed to hide.
	 */
	private boolean dialogActioned;

	public KmsCompletableDialog(JFrame frame, String title, boolean modal) {
		this(frame, modal);
		setTitle(title);
	}

	public KmsCompletableDialog(JFrame frame, boolean modal) {
		super(frame, modal);
		this.frame = frame;
		listeners = new ArrayList<KmsCompletionListener>();
	}

	public void addCompletionListener(KmsCompletionListener kui) {
		listeners.add(kui);
	}

	public void hide(boolean actioned) {
		this.dialogActioned = actioned;
		this.setVisible(false);
	}

	public boolean wasActioned() {
		return dialogActioned;
	}

	public void show() {
		this.setLocationRelativeTo(frame);
		super.show();
	}

	protected void fireCompletionEvent(boolean completed) {
		for (KmsCompletionListener listener : listeners) {
			if (completed) {
				listener.completed();
			} else {
				listener.uncompleted();
			}
		}
	}
}
