/*
 * A modal dialog for exporting the keys selected in the main key table. The dialog records the
 * selected table rows once, shows the keys at those rows, and fills a combo box with the transport
 * keys supplied by the command. The export button's command is given this dialog and can read the
 * chosen transport key and the recorded rows through the package-private getters. If no row is
 * selected, or no transport key is available, construction stops with a KmsException before any
 * component is built.
 */
package com.evvalio.generickms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Lets the user pick the transport key under which the keys selected in the key table are
 * exported; the export itself is done by ExportSymmetricKeyUnderTransKeyCommand.
 */
public class ExportSymmetricKeyUnderTransKeyDlg extends JDialog {
    private static final Logger log = Logger.getLogger(ExportSymmetricKeyUnderTransKeyDlg.class);

    /**
     * Kept so that close can repaint the main window after this dialog is disposed.
     */
    private final Kms kmsParent;
    /**
     * Filled once, in the order of the transport key list. Because that list is checked to be
     * non-empty, the first key added becomes the initial selection.
     */
    private final JComboBox encipheringKeyComboBox = new JComboBox();
    /**
     * Rows of the main key table, taken when the dialog opens.
     */
    private final int[] selectedRows;

    public ExportSymmetricKeyUnderTransKeyDlg(Kms parent, ExportSymmetricKeyUnderTransKey cmd) throws KmsException {
        super(parent, "Export symmetric key under transport key", true);
        kmsParent = parent;
        // The rows are taken once, here. Selecting other rows in the table later does not change
        // which keys this dialog exports.
        selectedRows = parent.getTable().getSelectedRows();
        List<KeyTableItem> transportKeyList = cmd.getTransportKeyList();
        // The list is fetched first, but the empty selection is checked first. If both checks
        // fail, the message reports the missing selection.
        if (selectedRows.length == 0) {
            throw new KmsException("No key is selected for export");
        }
        // A null list and an empty list are both rejected, so the combo box always has at least
        // one item.
        if (transportKeyList == null || transportKeyList.isEmpty()) {
            throw new KmsException("No transport key is available");
        }
        for (KeyTableItem trk : transportKeyList) {
            encipheringKeyComboBox.addItem(trk);
        }
        // Keeps the order of the selection. For example, rows {2, 5} give a two-entry array
        // holding the items at row 2 and row 5.
        KeyTableItem[] keys = new KeyTableItem[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            keys[i] = parent.getKeyTableItemAt(selectedRows[i]);
        }
        // Only shows the keys; no listener is attached, so selecting in this list has no effect
        // here.
        JList keyList = new JList(keys);

        JPanel mainPanel = new JPanel(new GridBagLayout());
        JPanel encipheringKeyPanel = new JPanel(new GridBagLayout());
        encipheringKeyPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Transport Key"));
        encipheringKeyPanel.add(new JLabel("Enciphering key"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        encipheringKeyPanel.add(encipheringKeyComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        JPanel keyListPanel = new JPanel(new BorderLayout());
        keyListPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Keys to export"));
        keyListPanel.add(new JScrollPane(keyList));

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        JPanel buttonPanel = new JPanel();
        // The command is handed this dialog before the layout is finished. It reads its inputs
        // later, when the button is pressed.
        buttonPanel.add(new KmsButton(new ExportSymmetricKeyUnderTransKeyCommand(parent, this)));
        buttonPanel.add(closeButton);

        mainPanel.add(encipheringKeyPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(keyListPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 10, 5), 0, 0));
        // Placed in NORTH so the panel keeps its preferred height when the dialog is resized.
        getContentPane().add(mainPanel, BorderLayout.NORTH);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Hides the dialog, releases its resources, then repaints the main window so the table is
     * redrawn once the dialog is gone.
     */
    void close() {
        setVisible(false);
        dispose();
        kmsParent.repaint();
    }

    /**
     * Never null after construction, because the combo box always holds at least one transport key
     * and one of them is always selected.
     */
    KeyTableItem getEncipheringKey() {
        return (KeyTableItem) encipheringKeyComboBox.getSelectedItem();
    }

    /**
     * Returns the recorded array itself, not a copy, so any change a caller makes is seen by later
     * callers.
     */
    int[] getSelectedRows() {
        return selectedRows;
    }
}
