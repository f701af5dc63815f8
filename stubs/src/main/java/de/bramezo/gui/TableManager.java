/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

/**
 * Keeps a table's column widths, and optionally its sort keys, in the user preferences under a
 * name: restores them now and saves them whenever they change.
 */
public class TableManager
{
    private final JTable table;
    private final Preferences prefs;

    public TableManager(JTable table, String name, boolean sortKeys)
    {
        this.table = table;
        prefs = Preferences.userNodeForPackage(TableManager.class).node(name);
        for (int i = 0; i < table.getColumnCount(); i++)
        {
            TableColumn column = table.getColumnModel().getColumn(i);
            int width = prefs.getInt("width." + column.getModelIndex(), -1);
            if(width > 0)
            {
                column.setPreferredWidth(width);
            }
        }
        table.getColumnModel().addColumnModelListener(new WidthListener());
        RowSorter<?> sorter = table.getRowSorter();
        if(sortKeys && sorter != null)
        {
            // Stored as "0:ASCENDING;2:DESCENDING"
            List<RowSorter.SortKey> keys = new ArrayList<>();
            for (String key : prefs.get("sortKeys", "").split(";"))
            {
                String[] pair = key.split(":");
                if(pair.length == 2 && Integer.parseInt(pair[0]) < table.getModel().getColumnCount())
                {
                    keys.add(new RowSorter.SortKey(Integer.parseInt(pair[0]), SortOrder.valueOf(pair[1])));
                }
            }
            sorter.setSortKeys(keys);
            sorter.addRowSorterListener(e ->
            {
                if(e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED)
                {
                    StringBuilder sb = new StringBuilder();
                    for (RowSorter.SortKey key : sorter.getSortKeys())
                    {
                        sb.append(key.getColumn()).append(':').append(key.getSortOrder().name()).append(';');
                    }
                    prefs.put("sortKeys", sb.toString());
                }
            });
        }
    }

    /**
     * Saves the widths whenever a column is resized.
     */
    private class WidthListener implements TableColumnModelListener
    {
        @Override
        public void columnMarginChanged(ChangeEvent e)
        {
            for (int i = 0; i < table.getColumnCount(); i++)
            {
                TableColumn column = table.getColumnModel().getColumn(i);
                prefs.putInt("width." + column.getModelIndex(), column.getWidth());
            }
        }

        @Override
        public void columnAdded(TableColumnModelEvent e)
        {
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e)
        {
        }

        @Override
        public void columnMoved(TableColumnModelEvent e)
        {
        }

        @Override
        public void columnSelectionChanged(ListSelectionEvent e)
        {
        }
    }
}
