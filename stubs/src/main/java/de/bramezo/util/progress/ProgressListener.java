/*
 * Stand-in for the maker's library de.bramezo.util, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.util.progress;

/**
 * Is told of the progress of a long running task. source and key tell the task apart.
 */
public interface ProgressListener
{
    public void progressStarted(Object source, Object key, int min, int max, String text);

    /**
     * text is null when the caller gives none; the last text then stays.
     */
    public void progressUpdate(Object source, Object key, int value, String text);

    public void progressFinished(Object source, Object key);
}
