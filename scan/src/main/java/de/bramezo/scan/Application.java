/*
 * Starts the desktop application in a fixed order: configuration, logging, localization and theme,
 * a progress listener, an optional self-update, then the JScan window. Whether to update is read
 * from update/update.settings, which is created with autoupdate=true when absent. An update copies
 * helper plugin jars into update/libs, starts a separate JVM on them and exits this one; otherwise
 * that folder is removed.
 */
package de.bramezo.scan;

import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.CustomMetalTheme;
import de.bramezo.gui.progress.ProgressDialog;
import de.bramezo.log.Log;
import de.bramezo.log.rcp.LogImpl;
import de.bramezo.update.SoftwareUpdate;
import de.bramezo.util.LocalizerLoader;
import de.bramezo.util.Utilities;
import de.bramezo.util.progress.ProgressUtilities;
import de.bramezo.util.rcp.LocalizerLoaderImpl;
import de.bramezo.util.rcp.RCPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Initializes configuration, logging and the look and feel, optionally runs the
 * software update and then starts the GUI.
 */
public class Application implements Runnable
{
	private static final Log LOG = Log.getLogger(Application.class);

	@Override
    public void run()
    {
    	// Initialize the configuration factory.
    	try
		{
			// A failed configuration load is only logged, and startup carries on with whatever
			// state the factory is left in.
			ConfigurationFactory.getInstance().init(getClass().getResource("/config/base.config"));
		}
		catch (IOException e)
		{
			LOG.error("", e);
		}

		// Initialize Logging
        URL logConfig = getClass().getResource("/config/log.config");
        // Logging is configured only here, so an error logged above goes out before this
        // configuration applies.
        LogImpl.loadConfiguration(logConfig);
        LogImpl.setRedirectSystemOut(true);
        
        // Localization and look and feel
        LocalizerLoader.setLocalizerLoader(new LocalizerLoaderImpl());
        MetalLookAndFeel.setCurrentTheme(CustomMetalTheme.getInstance());
        CustomMetalTheme.getInstance().installTheme();
        
        // Check update
        ProgressUtilities.setDefaultListener(ProgressDialog.getDefaultInstance()); 
        String identifier = "ident";
        File settings = new File("update/update.settings");
        Properties properties = new Properties();
        try
        {
            if(!settings.exists())
            {
                settings.getParentFile().mkdirs();
                // The value is set before storing, so autoupdate stays true in memory even if
                // writing the file fails.
                properties.setProperty("autoupdate", "true");
                try(FileOutputStream out = new FileOutputStream(settings))
                {
                    properties.store(out, null);
                }
            }
            else
            {
                try(FileInputStream in = new FileInputStream(settings))
                {
                    properties.load(in);
                }
            }
		}
        catch(IOException ex)
        {
            LOG.warn("Unable to read or create update.settings", ex);
        }
        // If the file could not be read, the key is absent, parseBoolean(null) yields false and
        // the update is skipped.
        boolean autoupdate = Boolean.parseBoolean(properties.getProperty("autoupdate"));
        if(autoupdate)
        {
        	ProgressUtilities.progressStarted(this, identifier, 0, 1, "Update running");
        	update();
        	// Not reached when update() starts the updater, because that path calls System.exit.
        	ProgressUtilities.progressFinished(this, identifier);
        }
        // Start the GUI
    	new JScan();
    }
    
	/**
	 * Starts the updater in a new JVM and ends this one only when checkForUpdate returns non-null
	 * and the working directory neither starts with /tmp/ nor contains dist. Any exception is
	 * logged and startup continues.
	 */
	public static void update()
    {
        try
        {
            File workingDir = new File(".");
            SoftwareUpdate update = new SoftwareUpdate(workingDir);
            String workDir = workingDir.getAbsolutePath();
            if(update.checkForUpdate() != null && (!workDir.startsWith("/tmp/") && !workDir.contains("dist")))
            {
            	// The classpath lists only the copies under update/libs, joined with the platform
            	// path separator. Each copy call must succeed before its jar is added.
            	StringBuilder cp = new StringBuilder("java -cp");
            	copy("de.bramezo.util");
            	cp.append(" update/libs/de.bramezo.util/de.bramezo.util.jar");

            	copy("de.bramezo.util.rcp");
            	cp.append(File.pathSeparatorChar);
            	cp.append("update/libs/de.bramezo.util.rcp/de.bramezo.util.rcp.jar");
            	
            	copy("de.bramezo.update");
            	cp.append(File.pathSeparatorChar);
            	cp.append("update/libs/de.bramezo.update/de.bramezo.update.jar");
            	
            	copy("commons-compress");
            	cp.append(File.pathSeparatorChar);
            	cp.append("update/libs/commons-compress/commons-compress.jar");

            	copy("de.bramezo.log");
            	cp.append(File.pathSeparatorChar);
            	cp.append("update/libs/de.bramezo.log/de.bramezo.log.jar");

            	copy("de.bramezo.log.rcp");
            	cp.append(File.pathSeparatorChar);
            	cp.append("update/libs/de.bramezo.log.rcp/de.bramezo.log.rcp.jar");
            	
            	cp.append(" -DrestartCommand=");
                cp.append(" de.bramezo.update.SoftwareUpdateRunner");
                // The child process is not waited for, and this JVM exits right after starting it.
                Runtime.getRuntime().exec(cp.toString());
                LOG.info("Update started");
				System.exit(0);
            }
            else
            {
            	File libs = new File("update/libs");
            	if(libs.exists())
            	{
                	// With no update to run, the jar copies this method makes are deleted if
                	// present.
                	RCPUtilities.delete(libs, true);
            	}
            }
        }
        catch(Exception e)
        {
            LOG.error("Error while trying to update.", e);
        }
    }

    /**
     * Picks an entry in plugins named plugin + "_" + suffix and copies it into
     * update/libs/<plugin>. The underscore keeps de.bramezo.util from matching
     * de.bramezo.util.rcp_ entries. Among several candidates, the current choice is replaced
     * whenever Utilities.compareVersions(current suffix, candidate suffix) is positive, e.g.
     * compareVersions("1.2", "1.3") for suffixes 1.2 and 1.3.
     */
    private static void copy(String plugin) throws IOException
    {
    	File f = null;
    	// listFiles returns null if plugins is missing, and the loop then throws
    	// NullPointerException, which update() catches and logs.
    	File[] files = new File("plugins").listFiles();
    	for (File plug: files)
		{
			if(plug.getName().startsWith(plugin + "_"))
			{
				if(f == null)
    			{
    				f = plug;
    			}
    			else
    			{
    				String filename = f.getName();
    				String version = filename.substring(filename.lastIndexOf('_') + 1);
    				String plugName = plug.getName();
    				String newVersion = plugName.substring(plugName.lastIndexOf('_') + 1);
    				if(Utilities.compareVersions(version, newVersion) > 0) f = plug;
    			}
			}
		}
    	RCPUtilities.copy(f,  new File("update/libs/" + plugin), true);
    }
}
