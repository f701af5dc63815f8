/*
 * Base task whose cancel does nothing, leaving subclasses to supply execute.
 */
package de.bramezo.util.timer;

public abstract class AbstractTimerTask implements TimerTask
{

    @Override
    public void cancel()
    {
    }

}
