/*
 * Checks the program's start-up: the first configuration written from the sample, the scanner
 * choice kept across restarts, and the updater, which runs ExtensionManager in its own JVM inside
 * a prepared folder. updateFolder builds that folder with an update site offering version 9.0.0
 * and two versions of each plug-in, and start launches the process there with its output in
 * out.txt. One test expects the newest plug-ins to be copied to update/libs and the process to
 * exit; the other, in a folder named update-dist, expects no update and a program that keeps
 * running.
 */
package de.bramezo.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import de.bramezo.util.rcp.RCPUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class JScanStartTest
{
    /**
     * Plug-ins whose folders the update test creates and then expects in update/libs.
     */
    private static final String[] PLUGINS = {"de.bramezo.util", "de.bramezo.util.rcp", "de.bramezo.update", "commons-compress", "de.bramezo.log", "de.bramezo.log.rcp"};

    @AfterEach
    public void closeWindows()
    {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    @Test
    public void startOpensTheWindowWithTheConfigurationFromTheSample() throws Exception
    {
        // A null array writes no config.properties, so the program has to create one from the
        // sample.
        Work.prepare((String[]) null);
        Gui.start().get();
        JScan jscan = Gui.waitFor(JScan.class, f -> true);
        assertEquals("JScan 2.0.0", jscan.getTitle());
        Properties props = new Properties();
        props.load(new FileInputStream("config.properties"));
        assertEquals("scanimage", props.getProperty("scanCommand"));
        assertTrue(new File("update/update.settings").exists());

        // Application.update removes a leftover update/libs folder.
        new File("update/libs/de.bramezo.util").mkdirs();
        Application.update();
        assertFalse(new File("update/libs").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theScannerListShowsLabelsAndSavesTheChoice() throws Exception
    {
        // A first start: no scanner was saved, so the first device is chosen and saved.
        Work.prepare((String[]) null);
        Gui.start().get();
        JComboBox<String> scanner = Gui.waitFor(JComboBox.class, c -> c.getItemCount() == 2 && String.valueOf(c.getItemAt(0)).startsWith("test:0|"));
        assertEquals("test:0|Noname frontend-tester", scanner.getSelectedItem());
        Properties props = new Properties();
        props.load(new FileInputStream("config.properties"));
        assertEquals("test:0|Noname frontend-tester", props.getProperty("selectedScanner"));
        // The renderer shows the label without the device id in front of the |.
        JLabel shown = (JLabel) scanner.getRenderer().getListCellRendererComponent(new JList<>(), scanner.getItemAt(1), 1, false, false);
        assertEquals("Noname frontend-tester", shown.getText());

        Gui.onEdt(() ->
        {
            scanner.setSelectedIndex(1);
            return null;
        });
        closeWindows();
        Gui.start().get();
        // c != scanner skips the list of the disposed window; the restarted program must select
        // the saved test:1.
        JComboBox<String> restarted = Gui.waitFor(JComboBox.class, c -> c != scanner && c.getItemCount() == 2 && String.valueOf(c.getItemAt(0)).startsWith("test:0|"));
        assertEquals("test:1|Noname frontend-tester", restarted.getSelectedItem());
    }

    /** A folder offering version 9.0.0 and two versions of each plug-in the updater needs. */
    private static File updateFolder(File dir) throws Exception
    {
        // Clears what an earlier run left behind.
        if(dir.exists())
            RCPUtilities.delete(dir, true);
        new File(dir, "site").mkdirs();
        Files.writeString(new File(dir, "site/version").toPath(), "9.0.0\n");
        new File(dir, "update").mkdirs();
        // Autoupdate is on, and the site is a file: URL pointing to the folder that offers 9.0.0.
        Files.writeString(new File(dir, "update/update.settings").toPath(), "autoupdate=true\nupdateSite=file:" + dir + "/site\n");
        for (String plugin : PLUGINS)
        {
            // 1.10.0 must win over 1.9.0, which holds only if versions compare by number: compared
            // as text, "1.1" sorts before "1.9".
            new File(dir, "plugins/" + plugin + "_1.10.0/v1.10.0").mkdirs();
            new File(dir, "plugins/" + plugin + "_1.9.0/v1.9.0").mkdirs();
        }
        Files.copy(new File(Work.SOURCES, "config.properties.sample").toPath(), new File(dir, "config.properties.sample").toPath());
        return dir;
    }

    private static Process start(File dir) throws Exception
    {
        // Same Java and class path as the test, but working in dir, with error and standard output
        // together in out.txt.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "de.bramezo.trizia.ExtensionManager")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    }

    @Test
    public void theNewestPluginsAreCopiedForTheUpdaterAndTheProgramEnds() throws Exception
    {
        // Not under the project, which may lie in /tmp/, where no update runs.
        File dir = updateFolder(new File(System.getProperty("user.home"), ".jscan-update-test"));
        Process p = start(dir);
        assertTrue(p.waitFor(2, TimeUnit.MINUTES));
        assertEquals(0, p.exitValue());
        for (String plugin : PLUGINS)
        {
            assertTrue(new File(dir, "update/libs/" + plugin + "/v1.10.0").exists(), plugin);
            assertFalse(new File(dir, "update/libs/" + plugin + "/v1.9.0").exists(), plugin);
        }
        // No config.properties: the program ends for the update before writing one.
        assertFalse(new File(dir, "config.properties").exists());
        RCPUtilities.delete(dir, true);
    }

    @Test
    public void noUpdateStartsInADistFolder() throws Exception
    {
        File dir = updateFolder(new File("../update-dist").getAbsoluteFile());
        Process p = start(dir);
        try
        {
            // Polls for up to 600 × 200 ms, two minutes, until config.properties shows the program
            // has started.
            for (int i = 0; i < 600 && !new File(dir, "config.properties").exists(); i++)
                Thread.sleep(200);
            assertTrue(new File(dir, "config.properties").exists());
            assertTrue(p.isAlive());
            assertFalse(new File(dir, "update/libs").exists());
        }
        finally
        {
            // The program keeps running, so the process is destroyed even when an assertion fails.
            p.destroy();
        }
    }
}
