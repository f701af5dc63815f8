/*
 * Timer contract whose schedule method takes a task and a delay value.
 */
package de.bramezo.util.timer;

public interface TimerInterface
{
    public void schedule(TimerTask task, long delay);
}
