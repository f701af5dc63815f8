/*
 * Stand-in for the maker's library de.bramezo.util.rcp, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util.rcp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an external program with its parameters.
 */
public class ApplicationHandler
{
    private final String command;
    private final List<String> parameters = new ArrayList<>();
    private final List<String> searchPath = new ArrayList<>();
    private String output = "";
    private String error = "";

    public ApplicationHandler(String command)
    {
        this.command = command;
    }

    public void addParameter(String parameter)
    {
        parameters.add(parameter);
    }

    /**
     * A folder searched for the program before PATH.
     */
    public void addSearchPath(String dir)
    {
        searchPath.add(dir);
    }

    /**
     * The whole command line: the program, found in the search path where it lies there, and
     * its parameters.
     */
    public String[] getCommand()
    {
        String program = command;
        for (String dir : searchPath)
        {
            File file = new File(dir, command);
            if(file.isFile() && file.canExecute())
            {
                program = file.getPath();
                break;
            }
        }
        List<String> ret = new ArrayList<>();
        ret.add(program);
        ret.addAll(parameters);
        return ret.toArray(new String[0]);
    }

    /**
     * Starts the program and, with wait, gives its exit code once it has ended; without wait it
     * gives 0 at once. Its output is read all the while, so that it cannot block.
     */
    public int execute(boolean wait) throws IOException
    {
        Process process = new ProcessBuilder(getCommand()).start();
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread outReader = read(process.getInputStream(), out);
        Thread errReader = read(process.getErrorStream(), err);
        if(!wait)
        {
            return 0;
        }
        try
        {
            int ret = process.waitFor();
            outReader.join();
            errReader.join();
            output = out.toString(Charset.defaultCharset());
            error = err.toString(Charset.defaultCharset());
            return ret;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + command, e);
        }
    }

    private static Thread read(InputStream in, ByteArrayOutputStream target)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                in.transferTo(target);
            }
            catch (IOException e)
            {
                // The program has gone; what was read stays.
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * The lines the program wrote to its standard output.
     */
    public List<String> getOutput()
    {
        return output.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(output.split("\\r?\\n")));
    }

    /**
     * What the program wrote to its standard error.
     */
    public String getErrorString()
    {
        return error;
    }
}
