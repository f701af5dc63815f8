/*
 * Stand-in for the maker's library de.bramezo.configuration, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Holds the program's base configuration.
 */
public class ConfigurationFactory
{
    private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();
    private final Properties properties = new Properties();

    public static ConfigurationFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Loads the properties at the URL.
     */
    public void init(URL url) throws IOException
    {
        try (InputStream in = url.openStream())
        {
            properties.load(in);
        }
    }
}
