/*
 * Stand-in for the maker's plug-in platform de.bramezo.trizia, which hosts the program and is
 * not to be had: written from its callers in JScan, with only the members they call.
 */
package de.bramezo.trizia;

import org.w3c.dom.Element;

/**
 * One extension element of a plugin.xml.
 */
public class Extension
{
    private final Plugin plugin;
    private final Element xml;

    Extension(Plugin plugin, Element xml)
    {
        this.plugin = plugin;
        this.xml = xml;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public Element getXml()
    {
        return xml;
    }
}
