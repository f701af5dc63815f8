/*
 * Stand-in for the maker's library de.bramezo.util, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util.progress;

/**
 * Hands the progress of a task on to the default listener.
 */
public class ProgressUtilities
{
    private static ProgressListener defaultListener;

    public static void setDefaultListener(ProgressListener listener)
    {
        defaultListener = listener;
    }

    public static void progressStarted(Object source, Object key, int min, int max, String text)
    {
        if(defaultListener != null)
        {
            defaultListener.progressStarted(source, key, min, max, text);
        }
    }

    public static void progressUpdate(Object source, Object key, int value)
    {
        progressUpdate(source, key, value, null);
    }

    public static void progressUpdate(Object source, Object key, int value, String text)
    {
        if(defaultListener != null)
        {
            defaultListener.progressUpdate(source, key, value, text);
        }
    }

    public static void progressFinished(Object source, Object key)
    {
        if(defaultListener != null)
        {
            defaultListener.progressFinished(source, key);
        }
    }
}
