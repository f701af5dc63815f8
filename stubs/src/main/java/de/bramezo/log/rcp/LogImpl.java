/*
 * Stand-in for the maker's library de.bramezo.log, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.log.rcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Configures java.util.logging and can send System.out and System.err into the log.
 */
public class LogImpl
{
    private static final PrintStream ORIGINAL_ERR = System.err;

    /**
     * Reads a java.util.logging configuration from the URL.
     */
    public static void loadConfiguration(URL url)
    {
        try (InputStream in = url.openStream())
        {
            LogManager.getLogManager().readConfiguration(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * With true every line written to System.out or System.err is logged instead, System.out at
     * INFO and System.err at WARNING.
     */
    public static void setRedirectSystemOut(boolean redirect)
    {
        if(redirect)
        {
            // The console handlers are made now, so that they keep writing to the real console.
            Logger.getLogger("").getHandlers();
            System.setOut(new PrintStream(new LogStream(Logger.getLogger("System.out"), Level.INFO), true));
            System.setErr(new PrintStream(new LogStream(Logger.getLogger("System.err"), Level.WARNING), true));
        }
    }

    /**
     * Collects bytes up to a line end and logs the line. A line written while logging, such as by
     * a console handler made later, goes to the real System.err rather than back into the log.
     */
    private static class LogStream extends OutputStream
    {
        private static final ThreadLocal<Boolean> LOGGING = ThreadLocal.withInitial(() -> Boolean.FALSE);
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final Logger logger;
        private final Level level;

        LogStream(Logger logger, Level level)
        {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public synchronized void write(int b)
        {
            if(LOGGING.get())
            {
                ORIGINAL_ERR.write(b);
            }
            else if(b == '\n')
            {
                String text = line.toString().replaceAll("\r$", "");
                line.reset();
                LOGGING.set(Boolean.TRUE);
                try
                {
                    logger.log(level, text);
                }
                finally
                {
                    LOGGING.set(Boolean.FALSE);
                }
            }
            else
            {
                line.write(b);
            }
        }
    }
}
