/*
 * Checks that constructing a TimerFactory subclass registers it for getInstance, and that a second
 * construction throws while the first stays registered.
 */
package de.bramezo.util.timer;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class TimerFactoryTest
{
    static class ImmediateFactory extends TimerFactory
    {
        @Override
        public TimerInterface createTimer()
        {
            // Runs each task at once on the caller's thread, ignoring the delay.
            return (task, delay) -> task.execute();
        }
    }

    @Test
    public void onlyTheFirstFactoryIsRegistered()
    {
        // Holds only while no factory was built earlier in this run.
        assertNull(TimerFactory.getInstance());
        TimerFactory first = new ImmediateFactory();
        assertSame(first, TimerFactory.getInstance());
        assertThrows(RuntimeException.class, ImmediateFactory::new);
        assertSame(first, TimerFactory.getInstance());
    }
}
