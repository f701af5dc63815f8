/*
 * Stand-in for the maker's library de.bramezo.util, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The texts of one bundle, loaded through the LocalizerLoader.
 */
public class Localizer
{
    private static final Map<String, Localizer> INSTANCES = new HashMap<>();
    private final Properties texts = new Properties();

    private Localizer(String bundle)
    {
        try
        {
            texts.putAll(LocalizerLoader.getLocalizerLoader().load(bundle));
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getLogger(Localizer.class.getName()).log(Level.WARNING, "Unable to load " + bundle, e);
        }
    }

    public static synchronized Localizer getInstance(String bundle)
    {
        return INSTANCES.computeIfAbsent(bundle, Localizer::new);
    }

    public String getString(String key)
    {
        return getString(key, new String[0]);
    }

    /**
     * The text of the key with {0}, {1}... replaced by the arguments, or the key when it is
     * missing.
     */
    public String getString(String key, String[] args)
    {
        String text = texts.getProperty(key, key);
        for (int i = 0; i < args.length; i++)
        {
            text = text.replace("{" + i + "}", args[i]);
        }
        return text;
    }
}
