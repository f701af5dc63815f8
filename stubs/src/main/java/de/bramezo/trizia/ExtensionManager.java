/*
 * Stand-in for the maker's plug-in platform de.bramezo.trizia, which hosts the program and is
 * not to be had: written from its callers in JScan, with only the members they call.
 */
package de.bramezo.trizia;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the program and knows the extensions that the plugin.xml files on the class path declare.
 */
public class ExtensionManager
{
    private static String[] arguments;
    private static Map<String, ExtensionPoint> extensionPoints;

    /**
     * The start: keeps the arguments and runs each "platform.runners" extension marked
     * isMainApplication.
     */
    public static void main(String[] args) throws Exception
    {
        arguments = args;
        for (Extension extension : getExtensionPoint("platform.runners").getExtensions())
        {
            if("true".equals(extension.getXml().getAttribute("isMainApplication")))
            {
                Class<?> runner = Class.forName(extension.getXml().getAttribute("class"));
                ((Runnable) runner.getDeclaredConstructor().newInstance()).run();
            }
        }
    }

    /**
     * The arguments given to main, or null when main did not run.
     */
    public static String[] getArguments()
    {
        return arguments;
    }

    /**
     * The extension point with this id; one without extensions when no plug-in names it.
     */
    public static synchronized ExtensionPoint getExtensionPoint(String id)
    {
        if(extensionPoints == null)
        {
            extensionPoints = new HashMap<>();
            try
            {
                Enumeration<URL> urls = ExtensionManager.class.getClassLoader().getResources("plugin.xml");
                while(urls.hasMoreElements())
                {
                    readPlugin(urls.nextElement());
                }
            }
            catch (Exception e)
            {
                Logger.getLogger(ExtensionManager.class.getName()).log(Level.WARNING, "Unable to read the plug-ins", e);
            }
        }
        return extensionPoints.computeIfAbsent(id, k -> new ExtensionPoint());
    }

    private static void readPlugin(URL url) throws Exception
    {
        try (InputStream in = url.openStream())
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            if(!"plugin".equals(root.getTagName()))
            {
                return;
            }
            Plugin plugin = new Plugin(root.getAttribute("version"));
            NodeList nodes = root.getElementsByTagName("extension");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element xml = (Element) nodes.item(i);
                getExtensionPoint(xml.getAttribute("point")).getExtensions().add(new Extension(plugin, xml));
            }
        }
    }
}
