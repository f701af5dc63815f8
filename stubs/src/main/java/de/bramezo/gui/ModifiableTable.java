/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * A table with a column of buttons at its right. Each button fires an ActionEvent with its
 * command ("ADD", "EDIT", "REMOVE" or one given to addButton) to the registered listeners.
 */
public class ModifiableTable extends JPanel
{
    private final JTable table = new JTable();
    private final JPanel buttons = new JPanel(new GridBagLayout());
    private final JButton editButton;
    private final List<ActionListener> listeners = new ArrayList<>();

    public ModifiableTable()
    {
        super(new BorderLayout(5, 5));
        add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
        addButton(new JButton("+"), "ADD", "Hinzufügen");
        editButton = addButton(new JButton("..."), "EDIT", "Bearbeiten");
        addButton(new JButton("-"), "REMOVE", "Entfernen");
    }

    public JTable getTable()
    {
        return table;
    }

    public void addActionListener(ActionListener l)
    {
        listeners.add(l);
    }

    /**
     * Adds one more button below the others, firing command.
     */
    public void addButton(String command, String tooltip, Icon icon)
    {
        addButton(new JButton(icon), command, tooltip);
    }

    public void setEditButtonVisible(boolean visible)
    {
        editButton.setVisible(visible);
    }

    public void setModel(TableModel model)
    {
        table.setModel(model);
    }

    public TableModel getModel()
    {
        return table.getModel();
    }

    /**
     * true allows one selected row, false several.
     */
    public void setSingleSelection(boolean single)
    {
        table.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION
                : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * The selected view row, -1 when none.
     */
    public int getSelectedRow()
    {
        return table.getSelectedRow();
    }

    private JButton addButton(JButton b, String command, String tooltip)
    {
        b.setActionCommand(command);
        b.setToolTipText(tooltip);
        b.addActionListener(e -> fire(command));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 5, 0);
        buttons.add(b, gbc);
        return b;
    }

    private void fire(String command)
    {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener l : listeners)
        {
            l.actionPerformed(e);
        }
    }
}
