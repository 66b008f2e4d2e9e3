/*
 * Renders table cells whose value is itself a JList by returning that list, recoloured to match
 * the cell to its left.
 */
package com.evvalio.generickms;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class UsageRenderer implements TableCellRenderer
{

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        JList renderComp = null;
        if (value instanceof JList)
        {
            renderComp = (JList)value;
            // Colours come from the renderer of column - 1 for the same row and selection state,
            // so the cell matches its neighbour; this needs column to be at least 1. A value that
            // is not a JList gives null.
            renderComp.setBackground(table.getCellRenderer(row, column - 1).getTableCellRendererComponent(table, null, isSelected,
                false, row, column - 1).getBackground());
            renderComp.setForeground(table.getCellRenderer(row, column - 1).getTableCellRendererComponent(table, null, isSelected,
                false, row, column - 1).getForeground());
        }

        return renderComp;
    }
}
