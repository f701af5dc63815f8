/*
 * Stand-in for the maker's library de.bramezo.util.rcp, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util.rcp;

import de.bramezo.util.LocalizerLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Loads "<bundle>.properties" from the class path as UTF-8.
 */
public class LocalizerLoaderImpl extends LocalizerLoader
{
    @Override
    public Properties load(String bundle) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = LocalizerLoaderImpl.class.getResourceAsStream(bundle + ".properties"))
        {
            if(in == null)
            {
                throw new IOException("No such bundle: " + bundle);
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }
}
