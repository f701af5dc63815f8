/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A bold title above one component.
 */
public class TitledPanel extends JPanel
{
    private JComponent component;

    public TitledPanel(String title)
    {
        super(new BorderLayout());
        JLabel label = new JLabel(title);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(label, BorderLayout.NORTH);
    }

    /**
     * Shows the component below the title, in place of an earlier one.
     */
    public void setComponent(JComponent c)
    {
        if(component != null)
        {
            remove(component);
        }
        component = c;
        add(c, BorderLayout.CENTER);
        revalidate();
        repaint();
    }
}
