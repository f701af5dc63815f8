/*
 * Stand-in for the maker's library de.bramezo.util.rcp, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util.rcp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class RCPUtilities
{
    public static void copy(File source, File target) throws IOException
    {
        copy(source, target, false);
    }

    /**
     * Copies a file over an existing one, or with recursive a folder with its contents.
     */
    public static void copy(File source, File target, boolean recursive) throws IOException
    {
        if(source.isDirectory())
        {
            target.mkdirs();
            File[] files = source.listFiles();
            for (int i = 0; recursive && i < files.length; i++)
            {
                copy(files[i], new File(target, files[i].getName()), true);
            }
        }
        else
        {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes a file, or with recursive a folder with its contents.
     */
    public static void delete(File file, boolean recursive)
    {
        File[] files = file.listFiles();
        for (int i = 0; recursive && files != null && i < files.length; i++)
        {
            delete(files[i], true);
        }
        file.delete();
    }

    public static byte[] readAll(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }
}
