/*
 * Swing front end that scans pages by running external commands configured in config.properties,
 * joins them into one TIFF, optionally runs text recognition and document identification, then
 * opens the result. The constructor loads the properties and builds the option controls. The SCAN
 * button calls scan(), which runs scanToTiff once or repeatedly, optionally lets the user reorder
 * pages, then calls concatTiffs, doTextRecognition, identifyDocument and openFile in that order.
 * Every external program is built by createAppHandler from a command and its numbered parameters
 * in the shared props.
 */
package de.bramezo.scan;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.TitledPanel;
import de.bramezo.log.Log;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.Plugin;
import de.bramezo.util.Localizer;
import de.bramezo.util.LocalizerLoader;
import de.bramezo.util.rcp.ApplicationHandler;
import de.bramezo.util.rcp.FileExtensionFilter;
import de.bramezo.util.rcp.LocalizerLoaderImpl;
import de.bramezo.util.rcp.RCPUtilities;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.dom4j.DocumentException;

public class JScan extends JFrame
{
	private static final Log LOG = Log.getLogger(JScan.class);
	private JComboBox<String> resolution;
	private JCheckBox texterkennung;
	private JCheckBox multiscan;
	private JCheckBox sortRotate;

    private JCheckBox adf;
    private JComboBox<String> scanner;
    
	/**
	 * Filled from config.properties in the constructor; createAppHandler, openFile, getScanner and
	 * identifyDocument all read their settings from here, so it must be loaded before any of them
	 * runs.
	 */
	private Properties props = new Properties();
	
	
	public static void main(String[] args)
    {
		LocalizerLoader.setLocalizerLoader(new LocalizerLoaderImpl());
		new JScan();
    }

	public JScan()
	{
	    setTitle(getString("JScan.title.text") + " " + getApplicationVersion());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		PartitionedPanel panel = new PartitionedPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		TitledPanel tpanel = new TitledPanel(getString("JScan.helptitle.text"));
		tpanel.setComponent(panel);
		getContentPane().add(tpanel);
		try
        {
            // The file is resolved against the working directory; when it is missing,
            // config.properties.sample is copied over first, so a first start runs on the sample
            // settings.
            File conf = new File("config.properties");
            if(!conf.exists())
            {
                // Default...
                File sample = new File("config.properties.sample");
                RCPUtilities.copy(sample, conf);
            }
            try(InputStream in = new FileInputStream(conf))
            {
                props.load(in);
            }
            
            // A null list means getScannerCommand is set to none; then no scanner combo is built,
            // the field stays null and scanToTiff passes an empty device. Otherwise each output
            // line of the command becomes one entry.
            List<String> list = getScanner();
            if(list != null)
            {
                JLabel label = new JLabel("Scanner");
                panel.add(label);
                scanner = new JComboBox<String>();
                for(String sc : list)
                {
                    scanner.addItem(sc);
                }
                panel.add(scanner);
            }
            
            JLabel label = new JLabel(getString("resolution.text"));
            panel.add(label);
            resolution = new JComboBox<String>();
            // The choices are DPI strings that go unchanged into the ${RESOLUTION} placeholder of
            // the scan command; 300 is preselected.
            resolution.addItem("75");
            resolution.addItem("150");
            resolution.addItem("300");
            resolution.addItem("600");
            resolution.setSelectedItem("300");
            panel.add(resolution);

            texterkennung = new JCheckBox(getString("textrecognition.text"));
            texterkennung.setSelected(true);
            panel.add(texterkennung);
            
            multiscan = new JCheckBox(getString("multiscan.text"));
            multiscan.setToolTipText(getString("multiscan.tooltip"));
            multiscan.setSelected(false);
            panel.add(multiscan);

            adf = new JCheckBox(getString("automaticDocumentFeed.text"));
            adf.setToolTipText(getString("automaticDocumentFeed.tooltip"));
            adf.setSelected(true);
            panel.add(adf);
            
            sortRotate = new JCheckBox(getString("sortRotate.text"));
            sortRotate.setToolTipText(getString("sortRotate.tooltip"));
            sortRotate.setSelected(false);
            panel.add(sortRotate);

            // Turning multiscan on also ticks sortRotate, so pages from several passes can be put
            // in order before merging; turning multiscan off leaves sortRotate as it is.
            multiscan.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if(multiscan.isSelected())
                    {
                        sortRotate.setSelected(true);
                    }
                }
            });
            
            JButton bt = new JButton("SCAN");
            panel.add(bt);
            bt.addActionListener(new ActionListener()
            {
                
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    scan();
                }
            });
        }
        catch (IOException e)
        {
            handleException(e);
        }
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Looks up key in the de.bramezo.scan bundle with no substitution arguments.
	 */
	private String getString(String key)
	{
		Localizer localizer = Localizer.getInstance("/localization/de.bramezo.scan");
		return localizer.getString(key, new String[0]);
	}

    /**
     * Runs one complete job on the event thread under a wait cursor. Any exception stops the
     * remaining steps and is shown to the user; because the catch does not rethrow, the cursor is
     * still reset afterwards.
     */
    protected void scan()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        List<File> files = new ArrayList<File>();
        try
        {
            files.addAll(scanToTiff());
            if(multiscan.isSelected())
            {
                while(true)
                {
                    // Each OK starts another scan pass whose pages are appended after the earlier
                    // ones; No, Cancel or closing the dialog ends the loop.
                    int ret = JOptionPane.showConfirmDialog(JScan.this, "Next Document");
                    if(ret == JOptionPane.OK_OPTION)
                    {
                        files.addAll(scanToTiff());
                    }
                    else
                    {
                        break;
                    }
                }
            }
            if(sortRotate.isSelected())
            {
                showAndOrder(files);
            }
            // The merged file is a new temp file. With text recognition on, f is replaced by the
            // PDF it produces, so identifyDocument and openFile see the PDF; otherwise openFile
            // gets the TIFF.
            File f = concatTiffs(files);
            if(texterkennung.isSelected())
            {
                f = doTextRecognition(f);
                identifyDocument(f);
            }
            openFile(f);
            
        }
        catch (Exception e)
        {
            handleException(e);
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Finds the document type for the file and, on confirmation, fills the placeholders in the
     * handler's target name and saves the file under that name. Errors from the lookup are
     * reported and end the method without saving. When no handler matches, nothing happens.
     */
    private void identifyDocument(File f) throws DocumentException, IOException, InterruptedException
    {
        File conf = new File(props.getProperty("docTypes.file", "docTypes.xml"));
        DocumentTypeHandler handler = null;
        try
        {
            handler = DocumentTypeHandler.findMatchingHandler(conf, f);
        }
        catch (Exception e)
        {
            handleException(e);
            return;
        }
        if(handler != null)
        {
            String targetFilename = handler.getTargetFilename();
            String message = getString("document.detection.confirm.message");
            message = message.replace("${DOCUMENTNAME}", targetFilename);
            message = message.replace("${DOCUMENTTYPE}", handler.getName());
            // With three custom buttons the return value is the button index: 0 is YES_OPTION, 1
            // is No, and 2 equals CANCEL_OPTION, which here means reidentify. Closing the dialog
            // returns CLOSED_OPTION and does nothing.
            int ret = JOptionPane.showOptionDialog(this, message, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { getString("YES.text"), getString("NO.text"), getString("reidentify.text")}, getString("YES.text"));
            if(ret == JOptionPane.YES_OPTION)
            {
                // Ask the user for every ${...} placeholder left in the file name
                while(targetFilename.contains("${"))
                {
                    // Each pass takes the first placeholder, asks for its value and replaces every
                    // occurrence of it. For example, Invoice_${NUMBER}.pdf gives param NUMBER, and
                    // input 42 turns it into Invoice_42.pdf. The loop ends only when no ${ is
                    // left.
                    int index = targetFilename.indexOf("${");
                    int endIndex = targetFilename.indexOf("}", index);
                    String param = targetFilename.substring(index + 2, endIndex);
                    message = getString("replaceParam.text");
                    message = message.replace("${NAME}", param);
                    message = message.replace("${FILENAME}", targetFilename);
                    String input = JOptionPane.showInputDialog(null, message);
                    if(input != null)
                    {
                        targetFilename = targetFilename.replace("${" + param + "}", input);
                    }
                    else
                    {
                        // A cancelled input saves nothing.
                        return;
                    }
                }
                handler.saveFile(f, targetFilename);
            }
            else if(ret == JOptionPane.CANCEL_OPTION)
            {
                // Reidentify runs the whole lookup again on the same file through recursion, so
                // each repeated choice adds a stack frame.
                identifyDocument(f);
            }
        }
    }

    /**
     * The dialog receives the same list object that is merged afterwards, so any reordering it
     * does on that list carries into the output.
     */
    private void showAndOrder(List<File> files)
    {
        ImageOrderDialog dlg = new ImageOrderDialog(this, files);
        dlg.setSize(1024, 768);
        dlg.setVisible(true);
        
    }

    private void handleException(Exception ex)
    {
	    // Logged with an empty message plus the stack trace, while the dialog shows only the
	    // exception message.
	    LOG.error("", ex);
	    JOptionPane.showMessageDialog(JScan.this, ex.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
    }

    private void openFile(File f) throws IOException, InterruptedException
    {
        int ret = 0;
        // With the value default, the desktop's associated application opens the file. Any other
        // value is run as a command with the file's absolute path added after its configured
        // parameters, and a nonzero exit code becomes an IOException.
        String command = props.getProperty("openPdfCommand");
        if("default".equalsIgnoreCase(command))
        {
            Desktop.getDesktop().open(f);
        }
        else
        {
            ApplicationHandler app = createAppHandler("openPdfCommand");
            app.addParameter(f.getAbsolutePath());
            ret = app.execute(true);
            if(ret != 0)
            {
                throw new IOException("Could not open File: " + f + ". Exit code: " + ret);
            }
        }
    }
    
	private List<File> scanToTiff() throws IOException, InterruptedException
	{
	    boolean test = false;
	    // Each call scans into its own fresh temp directory, so a later pass cannot pick up files
	    // from an earlier one.
	    File dir = Files.createTempDirectory("jscan").toFile();
	    if(!test)
		{
	        // The ADF uses batch count 0 and the document table uses 1. The values fill the ${...}
	        // placeholders of the scanCommand parameters; the device is the chosen scanner.
	        String source = adf.isSelected() ? "ADF" : "Document Table";
	        String device = scanner == null || scanner.getSelectedItem() == null ? "" : (String) scanner.getSelectedItem();
            ApplicationHandler app = createAppHandler("scanCommand", 
                "${DEVICE}", device,
                "${SOURCE}", source, 
                "${SPEED}", "yes",
                "${RESOLUTION}", (String)resolution.getSelectedItem(),
                "${FILE_FORMAT}", "tiff",
                "${FILE_DIR}", dir.getAbsolutePath(),
                "${SANE_BATCH_COUNT}", adf.isSelected() ? "0" : "1"
            );
            LOG.debug("" + Arrays.asList(app.getCommand()));
            int ret = app.execute(true);
            // Exit codes 0 and 2 are both accepted; any other code aborts the scan with the full
            // command in the message.
            if(ret != 0 && ret != 2)
            {
                throw new IOException("Could not scan Document. Exit code: " + ret + "\nCommand: " + Arrays.asList(app.getCommand()));
            }
		}
	    else
		{
	        makeTestImage(dir, 1);
	        makeTestImage(dir, 2);
	        makeTestImage(dir, 3);
	        makeTestImage(dir, 4);
	        makeTestImage(dir, 5);
	        makeTestImage(dir, 6);
		}
	    // Only files accepted by FileExtensionFilter for tif are collected, each marked for
	    // deletion when the JVM exits. Sorting uses File's lexicographic path order, so file names
	    // decide page order: for example, test10 sorts before test2.
	    List<File> files = Arrays.asList(dir.listFiles(new FileExtensionFilter("tif")));
	    for(int i = 0; i < files.size(); i++)
        {
	        files.get(i).deleteOnExit();
        }
	    Collections.sort(files);
	    return files;
	}
	
    /**
     * Draws a 100x200 blue image with its number in red at (50,50) and writes it as
     * test<number>.tif in dir.
     */
    private void makeTestImage(File dir, int number) throws IOException
    {
        File file = new File(dir, "test" + number + ".tif");
        BufferedImage img = new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = (Graphics2D)img.getGraphics();
        g2d.setColor(Color.blue);
        g2d.fillRect(0, 0, 100, 200);
        g2d.setColor(Color.red);
        g2d.drawString("" + number, 50, 50);
        ImageIO.write(img, "tiff", file);
    }

    /**
     * When the property is none, no command runs and null is returned. Otherwise the command's
     * output lines are returned, and a nonzero exit raises IOException.
     */
    private List<String> getScanner() throws IOException
    {
        List<String> list = null;
        String command = props.getProperty("getScannerCommand");
        if(!"none".equalsIgnoreCase(command))
        {
            ApplicationHandler app = createAppHandler("getScannerCommand");
            int ret = app.execute(true);
            if(ret != 0)
            {
                throw new IOException("Could not get Scanner devices. Exit code: " + ret + "\nCommand: " + Arrays.asList(app.getCommand()));
            }
            list = app.getOutput();
        }
        return list;
    }
	
	private File concatTiffs(List<File> files) throws IOException
	{
	    // The target is a new temp file that TiffTool fills with the merged pages. Unlike the
	    // scanned pages, it is not marked for deletion.
	    File f = File.createTempFile("jscan", ".tif");
	    TiffTool.concatTiffs(f, files);
        return f;
	}
	
	private File doTextRecognition(File f) throws IOException
    {
        ApplicationHandler app = createAppHandler("textRecognitionCommand");
        app.addParameter(f.getAbsolutePath());
        // The command gets the input path, an output base named out in the same directory, and the
        // format pdf. The result is then taken to be out.pdf beside the input, so every run in
        // that directory writes the same out.pdf.
        app.addParameter(f.getParentFile().getAbsolutePath() + "/out");
        app.addParameter("pdf");
        int ret = app.execute(true);
        if(ret != 0)
        {
            throw new IOException("Unable to do Textrecognition. Exit code: " + ret + "\nCommand: " + Arrays.asList(app.getCommand()));
        }
        return new File(f.getParentFile().getAbsolutePath() + "/out.pdf");
	}

	/**
	 * Builds the command from the properties; variables are pairs of placeholder and replacement value.
	 */
	ApplicationHandler createAppHandler(String key, String... variables)
	{
	    ApplicationHandler app = new ApplicationHandler(props.getProperty(key));
        // Parameters are read as key.parameter.1, .2 and so on until the first missing number, so
        // a gap ends the list. Every placeholder pair is applied to each value:
        // scanCommand.parameter.1 = --resolution=${RESOLUTION} with the pair ${RESOLUTION}, 300
        // adds --resolution=300. variables must have even length, or variables[x + 1] runs past
        // the end.
        String param = props.getProperty(key + ".parameter.1");
        int i = 2;
        while(param != null)
        {
            for (int x = 0; x < variables.length; x += 2)
            {
                param = param.replace(variables[x], variables[x + 1]);
            }
            app.addParameter(param);
            param = props.getProperty(key + ".parameter." + i++);
        }
	    return app;
	}
	
	/**
	 * Returns the version of the plugin behind the last extension of platform.runners whose XML
	 * has an isMainApplication attribute, or null if none has one.
	 */
	public static String getApplicationVersion()
	{
	    String version = null;
	    ExtensionPoint point = ExtensionManager.getExtensionPoint("platform.runners");
        Iterator<Extension> iter = point.getExtensions().iterator();
        while(iter.hasNext())
        {
            Extension extension = iter.next();
            Plugin plug = extension.getPlugin();
            if(extension.getXml().hasAttribute("isMainApplication"))
            {
                version = plug.getVersion();
            }
        }
        return version;
	}
}
