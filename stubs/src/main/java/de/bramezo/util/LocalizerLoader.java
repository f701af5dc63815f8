/*
 * Stand-in for the maker's library de.bramezo.util, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util;

import java.io.IOException;
import java.util.Properties;

/**
 * Loads the texts of a bundle for Localizer.
 */
public abstract class LocalizerLoader
{
    private static LocalizerLoader localizerLoader;

    public static void setLocalizerLoader(LocalizerLoader loader)
    {
        localizerLoader = loader;
    }

    static LocalizerLoader getLocalizerLoader()
    {
        return localizerLoader;
    }

    /**
     * Gives the texts of the bundle by key.
     */
    public abstract Properties load(String bundle) throws IOException;
}
