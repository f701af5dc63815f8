/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A 16x16 icon of two overlapping sheets.
 */
public class CopyIcon implements Icon
{
    private static final int SIZE = 16;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Graphics g2 = g.create();
        sheet(g2, x + 1, y + 1);
        sheet(g2, x + 5, y + 4);
        g2.dispose();
    }

    private void sheet(Graphics g, int x, int y)
    {
        g.setColor(Color.WHITE);
        g.fillRect(x, y, 9, 11);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(x, y, 9, 11);
    }

    @Override
    public int getIconWidth()
    {
        return SIZE;
    }

    @Override
    public int getIconHeight()
    {
        return SIZE;
    }
}
