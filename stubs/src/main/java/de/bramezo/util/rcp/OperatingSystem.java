/*
 * Stand-in for the maker's library de.bramezo.util.rcp, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util.rcp;

/**
 * Tells the operating system the program runs on.
 */
public class OperatingSystem
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
