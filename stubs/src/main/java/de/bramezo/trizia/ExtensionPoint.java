/*
 * Stand-in for the maker's plug-in platform de.bramezo.trizia, which hosts the program and is
 * not to be had: written from its callers in JScan, with only the members they call.
 */
package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

/**
 * A named place that plug-ins extend.
 */
public class ExtensionPoint
{
    private final List<Extension> extensions = new ArrayList<>();

    public List<Extension> getExtensions()
    {
        return extensions;
    }
}
