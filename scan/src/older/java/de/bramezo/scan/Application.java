/*
 * Starts the application: it sets up logging, localization, the Metal theme and the progress
 * dialog, then reads update/update.settings, creating the file with autoupdate=true when it is
 * absent. When that flag is true it runs update before opening JScan. update asks SoftwareUpdate
 * for a newer version. If there is one and the working directory is neither under /tmp/ nor has
 * dist in its path, it copies the updater's libraries from plugins into update/libs, starts a
 * separate JVM on them and exits; otherwise it deletes any update/libs directory.
 */
package de.bramezo.scan;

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

public class Application implements Runnable
{
    private static final Log LOG = Log.getLogger(Application.class);
    
    @Override
    public void run()
    {
        LogImpl.loadConfiguration(getClass().getResource("/config/log.config"));
        LogImpl.setRedirectSystemOut(true);
        
        LocalizerLoader.setLocalizerLoader(new LocalizerLoaderImpl());
        
        MetalLookAndFeel.setCurrentTheme(CustomMetalTheme.getInstance());
        CustomMetalTheme.getInstance().installTheme();

        ProgressDialog dlg = ProgressDialog.getDefaultInstance();
        ProgressUtilities.setDefaultListener(dlg);
        
        // The same key is used for progressStarted and progressFinished, so the progress entry
        // opened here is closed after the update check.
        String ident = "ident";
        ProgressUtilities.progressStarted(this, ident, 0, 1, "Update running");
        File updateProps = new File("update/update.settings");
        Properties props = new Properties();
        try
        {
            // A missing file gets the default written out; if that write fails, the in-memory
            // default of true still applies. A failed read leaves the property absent, and
            // parseBoolean(null) is false, so no update runs.
            if(updateProps.exists() == false)
            {
                props.setProperty("autoupdate", "true");
                try(FileOutputStream out = new FileOutputStream(updateProps))
                {
                    props.store(out, null);
                }
            }
            else
            {
                try(FileInputStream in = new FileInputStream(updateProps))
                {
                    props.load(in);
                }
            }
        }
        catch(IOException ex)
        {
            LOG.warn("Unable to read or create update.settings", ex);
        }

        if(Boolean.parseBoolean(props.getProperty("autoupdate")))
        {
            Application.update();
        }
        // Reached only when update did not exit the JVM.
        ProgressUtilities.progressFinished(this, ident);

        new JScan();
    }

    public static void update()
    {
        try
        {
            File dir = new File(".");
            SoftwareUpdate su = new SoftwareUpdate(dir);
            String path = dir.getAbsolutePath();
            URL updateURL = su.checkForUpdate();
            // The check uses the absolute path of the current directory; for example, /opt/app/.
            // passes, while /tmp/app/. or any path containing dist skips the update.
            if(updateURL != null && path.startsWith("/tmp/") == false && path.contains("dist") == false)
            {
                // The classpath is built from the copies in update/libs, joined with the
                // platform's path separator, ':' or ';'.
                StringBuilder command = new StringBuilder("java -cp");
                copy("de.bramezo.util");
                command.append(" update/libs/de.bramezo.util/de.bramezo.util.jar");
                
                copy("de.bramezo.util.rcp");
                command.append(File.pathSeparatorChar);
                command.append("update/libs/de.bramezo.util.rcp/de.bramezo.util.rcp.jar");
                
                copy("de.bramezo.update");
                command.append(File.pathSeparatorChar);
                command.append("update/libs/de.bramezo.update/de.bramezo.update.jar");

                copy("commons-compress");
                command.append(File.pathSeparatorChar);
                command.append("update/libs/commons-compress/commons-compress.jar");
                
                copy("de.bramezo.log");
                command.append(File.pathSeparatorChar);
                command.append("update/libs/de.bramezo.log/de.bramezo.log.jar");
                
                copy("de.bramezo.log.rcp");
                command.append(File.pathSeparatorChar);
                command.append("update/libs/de.bramezo.log.rcp/de.bramezo.log.rcp.jar");

                command.append(" -DrestartCommand=");
                command.append(" de.bramezo.update.SoftwareUpdateRunner");
                // Runtime.exec(String) splits the command on whitespace, so none of these paths
                // may contain spaces.
                Runtime.getRuntime().exec(command.toString());
                LOG.info("Update started");
                // Exits right after starting the updater and does not wait for the child process.
                System.exit(0);
            }
            else
            {
                // Without a newer version, or when run from /tmp/ or a dist path, the libraries
                // that update/libs holds are removed.
                File file = new File("update/libs");
                if(file.exists())
                {
                    RCPUtilities.delete(file, true);
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure is only logged, so run still goes on to open JScan.
            LOG.error("Error while trying to update.", ex);
        }
    }
    
    /**
     * Copies the plugins directory named "<name>_<version>" to update/libs/<name>. The prefix
     * includes the underscore, so "de.bramezo.log" does not pick "de.bramezo.log.rcp_…". With
     * several candidates, the parts after the last '_' are compared with
     * Utilities.compareVersions, e.g. "de.bramezo.util_1.2.0" gives "1.2.0".
     */
    private static void copy(String name) throws IOException
    {
        // The path is relative to the working directory, the same one update checks.
        File plugins = new File("plugins");
        File[] dirs = plugins.listFiles();
        File selectedFile = null;
        for(File dir : dirs)
        {
            if(dir.getName().startsWith(name + "_"))
            {
                if(selectedFile == null)
                {
                    selectedFile = dir;
                }
                else
                {
                    String firstVersion = selectedFile.getName();
                    firstVersion = firstVersion.substring(firstVersion.lastIndexOf('_') + 1);
                    String secondVersion = dir.getName();
                    secondVersion = secondVersion.substring(secondVersion.lastIndexOf('_') + 1);
                    if(Utilities.compareVersions(firstVersion, secondVersion) > 0)
                    {
                        selectedFile = dir;
                    }
                }
            }
        }
        RCPUtilities.copy(selectedFile, new File("update/libs/"+name), true);
    }

}
