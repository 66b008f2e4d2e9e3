/*
 * Dialog that wraps a SymmetricKeyOptionsPanel in a tab, with Generate and Cancel buttons below
 * it. The panel's completion events arrive at completed or uncompleted. Both recompute the panel's
 * state and fire this dialog's own completion event only when that state changes. isSingleLength,
 * getKeyUsage and getKeyName forward to the panel, and close hides and disposes the dialog for
 * GenerateTransportKeyCommand.
 */
package com.evvalio.generickms;

import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.Usage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

public class GenerateTransportKeyDlg extends KmsCompletableDialog implements
		KmsCompletionListener {
	private static final Logger log = Logger
			.getLogger(GenerateTransportKeyDlg.class);

	private SymmetricKeyOptionsPanel symKeyOptionsPanel;

	/**
	 * isComplete returns false until fieldsChanged first sees the panel complete, so Generate
	 * starts unavailable.
	 */
	private boolean currentCompletionState = false;

	public GenerateTransportKeyDlg(Kms frame) {
		super(frame, "Generate Transport Key", true);

		try {
			UsageCombo uc = new UsageCombo(false, true, false, false, true);
			symKeyOptionsPanel = new SymmetricKeyOptionsPanel(frame, uc, false);

			try {
				// Removes the item at index 2 from each level's algorithm list. Any failure, such
				// as a list with fewer than three items, is swallowed so that construction carries
				// on.
				symKeyOptionsPanel.l0KeyAlgCombo.removeItemAt(2);
				symKeyOptionsPanel.l1KeyAlgCombo.removeItemAt(2);
				symKeyOptionsPanel.l2KeyAlgCombo.removeItemAt(2);
				symKeyOptionsPanel.l3KeyAlgCombo.removeItemAt(2);
			} catch (Throwable t) {
				// Failure to remove the item is ignored
			}
			// Panel completion changes reach completed and uncompleted from here on.
			symKeyOptionsPanel.addCompletionListener(this);
			symKeyOptionsPanel.setL1Usage(Usage.ECK);
			symKeyOptionsPanel.setL2Usage(Usage.ECK);
			symKeyOptionsPanel.setL3Usage(Usage.ECK);

			JPanel mainPanel = new JPanel(new GridBagLayout());

			GridLayout gridLayout = new GridLayout();
			JPanel buttonPanel = new JPanel(gridLayout);

			gridLayout.setColumns(3);
			gridLayout.setHgap(10);

			JTabbedPane tabbedPane = new JTabbedPane();
			getContentPane().add(mainPanel);
			// The tabbed pane sits in row 1 and the buttons in row 5, both spanning four columns.
			mainPanel.add(buttonPanel, new GridBagConstraints(0, 5, 4, 1, 0.0,
					0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(5, 5, 5, 5), 0, 0));

			mainPanel
					.add(
							tabbedPane,
							new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH, new Insets(0, 5,
											0, 5), 0, 0));

			tabbedPane.add(symKeyOptionsPanel.createSymmeticOpionsPanel(),
					"Symmetric Key Options");

			KmsButton generateButton = new KmsButton(
					new GenerateTransportKeyCommand(frame, this));

			// Ties the Generate button to this dialog, whose isComplete is what
			// GenerateTransportKeyCommand.canExecute returns.
			generateButton.setContextSensitive(this);
			KmsButton cancelButton = new KmsButton(new CancelDialogCommand(
					frame, this));
			cancelButton.setVerifyInputWhenFocusTarget(false);
			buttonPanel.add(generateButton);
			buttonPanel.add(cancelButton);

			this.pack();
		} catch (Exception x) {
			log.warn("Exception constructing object", x);
			x.printStackTrace();
		}
	}

	public boolean isComplete() {
		return currentCompletionState;
	}

	/**
	 * Example: when the panel turns complete, the state goes from false to true and true is fired.
	 * A second call while the panel is still complete fires nothing.
	 */
	private void fieldsChanged() {
		boolean newState = symKeyOptionsPanel.isComplete();
		if (currentCompletionState != newState) {
			currentCompletionState = newState;
			fireCompletionEvent(currentCompletionState);
		}
	}

	public void completed() {
		fieldsChanged();
	}

	public void uncompleted() {
		fieldsChanged();
	}

	public boolean isSingleLength() {
		return symKeyOptionsPanel.isSingleLength();
	}

	public KeyUsage[] getKeyUsage() {
		return symKeyOptionsPanel.getKeyUsage();
	}

	public String getKeyName() {
		return symKeyOptionsPanel.getKeyName();
	}

	/**
	 * Called by GenerateTransportKeyCommand once generation has been attempted. The dialog is
	 * hidden first and then disposed.
	 */
	void close() {
		hide();
		dispose();
	}

}
