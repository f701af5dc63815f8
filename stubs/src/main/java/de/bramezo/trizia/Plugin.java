/*
 * Stand-in for the maker's plug-in platform de.bramezo.trizia, which hosts the program and is
 * not to be had: written from its callers in JScan, with only the members they call.
 */
package de.bramezo.trizia;

/**
 * A plug-in as its plugin.xml declares it.
 */
public class Plugin
{
    private final String version;

    Plugin(String version)
    {
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }
}
