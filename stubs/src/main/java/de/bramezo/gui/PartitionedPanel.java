/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A panel that places its components in cells from left to right, a given number of columns per
 * row.
 */
public class PartitionedPanel extends JPanel
{
    private final int columns;
    private int indentSize = 5;
    private int column;
    private int row;

    public PartitionedPanel()
    {
        this(2);
    }

    public PartitionedPanel(int columns)
    {
        super(new GridBagLayout());
        this.columns = Math.max(1, columns);
    }

    /**
     * Puts the component in the next cell, left aligned and at its preferred size.
     */
    @Override
    public Component add(Component c)
    {
        return add(c, GridBagConstraints.NONE, 1, 1, 0.0, 0.0);
    }

    public Component add(Component c, int fill, int gridwidth, int gridheight)
    {
        return add(c, fill, gridwidth, gridheight, 0.0, 0.0);
    }

    /**
     * Puts the component in the next cell, spanning gridwidth columns; fill is a
     * GridBagConstraints constant.
     */
    public Component add(Component c, int fill, int gridwidth, int gridheight, double weightx, double weighty)
    {
        GridBagConstraints gbc = constraints();
        gbc.fill = fill;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        super.add(c, gbc);
        advance(gridwidth);
        // Callers fill a showing panel anew, so it is laid out again.
        revalidate();
        repaint();
        return c;
    }

    /**
     * Starts a new row, unless the current one is still empty.
     */
    public void breakRow()
    {
        if(column > 0)
        {
            column = 0;
            row++;
        }
    }

    /**
     * Leaves one cell empty.
     */
    public void nextColumn()
    {
        advance(1);
    }

    /**
     * Adds a row of its own holding the title and a line.
     */
    public void addSeparator(String title)
    {
        breakRow();
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(0, 0, 0, 5);
        p.add(new JLabel(title), g);
        g.insets = new Insets(0, 0, 0, 0);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        p.add(new JSeparator(), g);
        add(p, GridBagConstraints.HORIZONTAL, columns, 1);
        breakRow();
    }

    /**
     * Sets the gap around each cell; default 5.
     */
    public void setIndentSize(int indentSize)
    {
        this.indentSize = indentSize;
    }

    /**
     * Also starts filling again at the first cell.
     */
    @Override
    public void removeAll()
    {
        super.removeAll();
        column = 0;
        row = 0;
        revalidate();
        repaint();
    }

    private GridBagConstraints constraints()
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = column;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(indentSize, indentSize, indentSize, indentSize);
        return gbc;
    }

    private void advance(int cells)
    {
        column += cells;
        if(column >= columns)
        {
            column = 0;
            row++;
        }
    }
}
