package com.evvalio.generickms;

import com.evvalio.securecrypto.SecureCryptoException;

import java.awt.Dimension;
import java.awt.Font;
import java.io.ByteArrayOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * Command for exporting the selected keys and displaying them as XML.
 */
public class ViewSelectedKeys extends Command {
    private static final Logger log = Logger.getLogger(ViewSelectedKeys.class);
    
    /**
     * Filled by canExecute and read by execute, so execute relies on canExecute having run for the
     * current selection.
     */
    private int[] selectedRows;
    
    public ViewSelectedKeys(Kms parent) {
        super(parent);
    }

    @Override
    public String getDisplayName() {
        return "View";
    }

    @Override
    public boolean canExecute() {
        boolean canExecute = false;
        // Only return true if at least one key in the table is selected,
        //   and no selected key is a MasterKeyTableItem.
        selectedRows = getParent().getTable().getSelectedRows();
        // The loop runs from the last selected row down to the first and stops at the first master
        // key, so any master key in the selection leaves it false. With no selection it stays
        // false.
        for ( int i = selectedRows.length - 1; i > -1; i-- )
        {
            KeyTableItem ki = getParent().
                getKeyTableItemAt(selectedRows[i]);
            
            canExecute = !(ki instanceof MasterKeyTableItem);
            if (!canExecute)
            {
                break;
            }
        }
        return canExecute;
    }

    @Override
    public void execute() {
        StringBuilder buff = new StringBuilder();
        buff.append("SCI KEY OBJECTS:\n\n");
        try
        {
            for ( int row : selectedRows ) {
                KeyTableItem ki = getParent().
                    getKeyTableItemAt(row);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ki.getKey().exportKey(out);
                // Decoded with the platform default charset.
                String xml = new String(out.toByteArray());
                // Strips the XML declaration so each key block starts at its root element. Without
                // DOTALL the match stays within one line.
                xml = xml.replaceAll("\\<\\?.*\\?\\>", "");
                buff.append(xml);
                buff.append("\n------------------------------------------------------------------------------\n");
            }
            
            // Nothing is shown if any key export fails, because the exception skips this call.
            displayResult(buff.toString());
        }
        catch (SecureCryptoException x)
        {
            String errMsg = "Failed to display SCI Key Objects";
            if (x.getMessage() != null) {
                errMsg += ": " + x.getMessage();
            }
            JOptionPane.showMessageDialog(getParent(), errMsg,
                "Failed to view", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void displayResult(String text) {
        JTextArea ta = new JTextArea(text);
        ta.setEditable(false);
        Font font = ta.getFont();
        // Keeps the current font family but fixes the style to plain and the size to 12.
        ta.setFont(new Font(font.getName(),Font.PLAIN,12));
        JScrollPane scrollPane = new JScrollPane(ta, 
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(600, 350));
        JOptionPane.showMessageDialog(getParent(), scrollPane,
            "View SCI Key Objects", JOptionPane.INFORMATION_MESSAGE);
    }
}
