/*
 * Stand-in for the maker's library de.bramezo.log, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger of one class, over java.util.logging.
 */
public class Log
{
    private final Logger logger;

    private Log(Logger logger)
    {
        this.logger = logger;
    }

    public static Log getLogger(Class<?> type)
    {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void error(String message, Throwable t)
    {
        logger.log(Level.SEVERE, message, t);
    }

    public void warn(String message, Throwable t)
    {
        logger.log(Level.WARNING, message, t);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    public void debug(String message)
    {
        logger.fine(message);
    }
}
