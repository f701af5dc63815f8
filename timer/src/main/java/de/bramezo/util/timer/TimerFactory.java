/*
 * Global timer factory, recorded by the first subclass constructed; getInstance returns null
 * before that.
 */
package de.bramezo.util.timer;

public abstract class TimerFactory
{
    private static TimerFactory instance;

    /**
     * Registers this factory as the single global instance.
     */
    protected TimerFactory()
    {
        // Any second construction throws, keeping the first factory registered.
        if(instance != null)
        {
            throw new RuntimeException("Duplicate initialization of " + getClass().getName());
        }
        instance = this;
    }

    public static TimerFactory getInstance()
    {
        return instance;
    }

    public abstract TimerInterface createTimer();

}
