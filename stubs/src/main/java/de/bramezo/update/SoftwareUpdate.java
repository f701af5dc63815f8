/*
 * Stand-in for the maker's library de.bramezo.update, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.update;

import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Asks the update site named in update/update.settings whether a newer version is offered.
 */
public class SoftwareUpdate
{
    private final File installDir;

    public SoftwareUpdate(File installDir)
    {
        this.installDir = installDir;
    }

    /**
     * The update site when it offers a newer version than the one installed, else null. Without
     * the property updateSite there is no update.
     */
    public URL checkForUpdate() throws IOException
    {
        Properties settings = new Properties();
        File file = new File(installDir, "update/update.settings");
        if(file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                settings.load(in);
            }
        }
        String site = settings.getProperty("updateSite");
        if(site == null || site.isBlank())
        {
            return null;
        }
        String offered;
        try (InputStream in = new URL(site + "/version").openStream())
        {
            offered = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        String installed = null;
        for (Extension extension : ExtensionManager.getExtensionPoint("platform.runners").getExtensions())
        {
            if(extension.getXml().hasAttribute("isMainApplication"))
            {
                installed = extension.getPlugin().getVersion();
            }
        }
        if(installed != null && Utilities.compareVersions(installed, offered) > 0)
        {
            return new URL(site);
        }
        return null;
    }
}
