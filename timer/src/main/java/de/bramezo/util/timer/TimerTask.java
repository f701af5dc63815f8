/*
 * Task contract pairing an execute action with a cancel hook.
 */
package de.bramezo.util.timer;

public interface TimerTask
{
    public void execute();

    public void cancel();
}
