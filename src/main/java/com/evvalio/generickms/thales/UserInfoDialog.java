/*
 * A modal dialog that asks the user for one value, shown masked when sensitiveData is set, and
 * that closes itself if the HSM status changes while it is open. run() shows it and blocks until
 * OK, Cancel, Enter, Escape or a status event hides it. After that, dataEntered() and getData()
 * report the outcome. The dialog registers itself as an HSM status listener when it is built and
 * removes itself on close or when run() returns.
 */
package com.evvalio.generickms.thales;

import com.evvalio.generickms.Kms;
import com.evvalio.hsmconsole.HSMStatusEvent;
import com.evvalio.hsmconsole.HsmStatusChangeListener;
import com.evvalio.hsmconsole.IHsmConsoleSession;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.Document;

public class UserInfoDialog extends JDialog implements HsmStatusChangeListener {

  private final IHsmConsoleSession consoleSession;
  private final String message;
  private final boolean hideCancelButton;
  private final JTextField dataField;
  /**
   * Only okPressed sets this to true. It stays false after Cancel, Escape or a close caused by a
   * status change, so callers should check it before using getData.
   */
  private boolean dataEntered;

  public UserInfoDialog(Kms frame, IHsmConsoleSession consoleSession, String title, String message,
                        boolean sensitiveData, boolean hideCancelButton, Document document) {

    super(frame, title, true); //Modal dialog
    this.consoleSession = consoleSession;
    this.message = message;
    this.hideCancelButton = hideCancelButton;

    // A JPasswordField masks the typed characters, so sensitive input is not shown on screen.
    this.dataField = (sensitiveData ? new JPasswordField() : new JTextField());

    // A supplied Document replaces the field's default one, which lets the caller control what
    // text the field accepts.
    if (document != null) {
      dataField.setDocument(document);
    }

    dataField.addKeyListener(new KeyListener() {
      public void keyTyped(java.awt.event.KeyEvent keyEvent) {
      }

      public void keyReleased(java.awt.event.KeyEvent keyEvent) {
      }

      public void keyPressed(java.awt.event.KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
          UserInfoDialog.this.okPressed();
        }
        if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
          UserInfoDialog.this.cancelPressed();
        }
      }
    });

    try {
      initComponents();
      consoleSession.addHSMStatusListener(this);
      pack();
      setLocationRelativeTo(frame);
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public boolean dataEntered() {
    return dataEntered;
  }

  public String getData() {
    return dataField.getText();
  }

  /**
   * Hiding the modal dialog makes setVisible(true) in run() return, while dataEntered keeps its
   * current value.
   */
  public void statusChanged(HSMStatusEvent event) {
    setVisible(false);
  }

  /**
   * The listener is removed here as well, because a close caused by a status change hides the
   * dialog without going through close().
   */
  public void run() {
    setVisible(true);
    consoleSession.removeHSMStatusListener(this);
    dispose();
  }

  private void initComponents() throws Exception {

    JPanel mainPanel = new JPanel(new GridBagLayout());
    JButton okButton = new JButton("OK");
    okButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            okPressed();
          }
        }
    );

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            cancelPressed();
          }
        }
    );

    getContentPane().add(mainPanel);

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(okButton);
    if (!hideCancelButton) {
      buttonPanel.add(cancelButton);
    }

    // Rows 0, 1 and 2 of one column stack the message, the input field and the buttons from top to
    // bottom.
    mainPanel.add(new JLabel(message), new GridBagConstraints(
        0, 0, 1, 1, .0, .0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(5, 5, 5, 5), 0, 0));
    mainPanel.add(dataField, new GridBagConstraints(
        0, 1, 1, 1, .0, .0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(5, 5, 5, 5), 0, 0));
    mainPanel.add(buttonPanel, new GridBagConstraints(
        0, 2, 1, 1, .0, .0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(5, 5, 5, 5), 0, 0));
  }

  private void okPressed() {
    dataEntered = true;
    close();
  }

  private void cancelPressed() {
    dataEntered = false;
    // Clearing the field means getData returns an empty string after a cancel.
    dataField.setText(null);
    close();
  }

  private void close() {
    consoleSession.removeHSMStatusListener(this);
    setVisible(false);
    dispose();
  }

}
