/*
 * Stand-in for the maker's library de.bramezo.util.rcp, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util.rcp;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose names end in "." and one of the extensions, in any case.
 */
public class FileExtensionFilter implements FileFilter
{
    private final String[] extensions;

    public FileExtensionFilter(String... extensions)
    {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file)
    {
        String name = file.getName().toLowerCase();
        for (String extension : extensions)
        {
            if(name.endsWith("." + extension.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }
}
