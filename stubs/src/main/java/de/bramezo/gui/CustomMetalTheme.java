/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The program's Metal theme; here simply the default Metal colours and fonts.
 */
public class CustomMetalTheme extends DefaultMetalTheme
{
    private static final CustomMetalTheme INSTANCE = new CustomMetalTheme();

    private CustomMetalTheme()
    {
    }

    public static CustomMetalTheme getInstance()
    {
        return INSTANCE;
    }

    /**
     * Makes this the current Metal theme and sets the Metal look and feel.
     */
    public void installTheme()
    {
        MetalLookAndFeel.setCurrentTheme(this);
        try
        {
            UIManager.setLookAndFeel(new MetalLookAndFeel());
        }
        catch (UnsupportedLookAndFeelException e)
        {
            Logger.getLogger(CustomMetalTheme.class.getName()).log(Level.WARNING, "Metal look and feel not set", e);
        }
    }
}
