/*
 * Drives a desktop scanning tool: it scans pages with an external command or imports PDF, TIFF and
 * other image files, turns each page into a text-searchable PDF, joins the pages into one
 * document, matches it against document-type rules and opens the result. Scan and import write
 * page images as imageNNN.tif into a fresh temporary folder, while a watcher thread started by
 * parallelOCR recognises each new image in the background. The scanning thread and the watcher
 * share the volatile flags scanComplete, parallelOCRRunning and ocrError, so scanComplete must be
 * false before the watcher starts and set true once the last page is written. processFiles then
 * orders and joins the pages, names and saves the document through identifyDocument and opens it.
 * External commands and their parameters come from config.properties through createAppHandler.
 */
package de.bramezo.scan;

import com.kitfox.svg.app.beans.SVGIcon;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.TitledPanel;
import de.bramezo.log.Log;
import de.bramezo.pdf.PdfTools;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.Plugin;
import de.bramezo.util.Localizer;
import de.bramezo.util.progress.ProgressUtilities;
import de.bramezo.util.rcp.ApplicationHandler;
import de.bramezo.util.rcp.FileExtensionFilter;
import de.bramezo.util.rcp.OperatingSystem;
import de.bramezo.util.rcp.RCPUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.ITesseract.RenderedFormat;
import net.sourceforge.tess4j.TesseractException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.DocumentException;

/**
 * The constructor builds the window, shows it and then imports any files given as program
 * arguments, so creating the frame is enough to start the tool.
 */
public class JScan extends JFrame
{
    private static final Log LOG = Log.getLogger(JScan.class);
    
    private JComboBox<String> resolution;
    private JCheckBox texterkennung;
    private JCheckBox multiscan;
    private JCheckBox sortRotate;
    private JRadioButton adf;
    private JRadioButton duplex;
    private JRadioButton flatbed;
    /**
     * Settings loaded from config.properties in the working directory. Every external command is
     * built from them, a scanner choice is written back to the same file, and the same object is
     * handed to SettingsDialog.
     */
    private Properties props = new Properties();
    /**
     * Holds the target name pattern of the matched document type, which the user edits in
     * showSaveDialog and identifyDocument resolves and saves under.
     */
    private String targetFilename;
    /**
     * When true, scanToTiff draws a test page instead of running the scan command.
     */
    private boolean test = false;
    /**
     * Created only on systems other than Windows; elsewhere it stays null, and scanToTiff then
     * passes an empty device.
     */
    private JComboBox<String> scanner;
    /**
     * Set true by parallelOCR before its watcher thread starts and false by that thread after
     * every submitted recognition has ended; waitForParallelOCRCompletion polls it.
     */
    private volatile boolean parallelOCRRunning;
    /**
     * Written by the thread that produces pages and read by the watcher: while false the watcher
     * keeps polling the folder, and once true it makes one last pass and stops.
     */
    private volatile boolean scanComplete;
    /**
     * Failure of a background recognition task, kept until waitForParallelOCRCompletion reads and
     * clears it.
     */
    private volatile Exception ocrError;
    /**
     * Recognition engines kept for reuse. Access is synchronized on the list itself, and it grows
     * to as many instances as recognitions have run at the same time.
     */
    private List<ITesseract> tesseractPool = new ArrayList<>();
    
    /**
     * Constructor
     */
    public JScan()
    {
        setTitle(getString("JScan.title.text") + " " + getApplicationVersion());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        PartitionedPanel pp = new PartitionedPanel();
        pp.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        TitledPanel titledPanel = new TitledPanel(getString("JScan.helptitle.text"));
        titledPanel.setComponent(pp);
        getContentPane().add(titledPanel);
        try
        {
            // A missing configuration is first created from the sample file beside it, so the
            // program can start on a fresh install.
            File conf = new File("config.properties");
            if(!conf.exists())
            {
                RCPUtilities.copy(new File("config.properties.sample"), conf);
            }
            try(InputStream in = new FileInputStream(conf))
            {
                props.load(in);
            }
            if(!OperatingSystem.isWindows())
            {
                pp.add(new JLabel("Scanner"));
                scanner = new JComboBox<>();
                // Until the device list arrives, the combo holds only the saved scanner, so a scan
                // started early still uses it.
                scanner.addItem(props.getProperty("selectedScanner"));
                scanner.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // The listener also fires while the list is being refilled, overwriting
                        // the saved value, which is why the refill reads the saved scanner before
                        // clearing the combo. Each change is stored to the file at once.
                        props.setProperty("selectedScanner", "" + scanner.getSelectedItem());
                        try(FileOutputStream out = new FileOutputStream(conf))
                        {
                            props.store(out, null);
                        }
                        catch (FileNotFoundException e1)
                        {
                            LOG.error("", e1);
                        }
                        catch (IOException e1)
                        {
                            LOG.error("", e1);
                        }
                    }
                });
                pp.add(scanner);
                scanner.setRenderer(new DefaultListCellRenderer()
                {
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                    {
                        String s = null;
                        if(value != null)
                        {
                            s = value.toString();
                            // Only the first bar splits the entry: "dev|a|b" is shown as "a|b",
                            // and an entry without a bar is shown whole.
                            if(s.contains("|"))
                                s = s.substring(s.indexOf('|') + 1);
                        }
                        return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
                    }
                });
                // Listing devices runs an external command, so it runs on its own thread and hands
                // the result to the event thread with invokeLater.
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            final List<String> list = getScanner();
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Filling the list selects its first entry, so a saved
                                    // scanner is chosen again afterwards.
                                    String selected = props.getProperty("selectedScanner");
                                    scanner.removeAllItems();
                                    // With the listing disabled the list is null and the combo
                                    // stays empty, because a non-editable combo ignores
                                    // setSelectedItem for a value it does not contain.
                                    if(list != null)
                                    {
                                        for (String string : list)
                                        {
                                            scanner.addItem(string);
                                        }
                                    }
                                    if(selected != null)
                                        scanner.setSelectedItem(selected);
                                }
                            });
                        }
                        catch (IOException e)
                        {
                            // A failed listing is only logged, and the combo keeps the saved
                            // scanner entry.
                            LOG.error("", e);
                        }
                    }
                }.start();
            }
//Resolution
            pp.add(new JLabel(getString("resolution.text")));
            // Values are dots per inch, default 300. The chosen text is passed as the resolution
            // placeholder of the scan command and written into the profile file as "Dpi" plus the
            // value.
            resolution = new JComboBox<>();
            resolution.addItem("75");
            resolution.addItem("150");
            resolution.addItem("300");
            resolution.addItem("600");
            resolution.setSelectedItem("300");
            pp.add(resolution);
//ADF
            pp.add(new JLabel(getString("source.text")));
            adf = new JRadioButton(getString("automaticDocumentFeed.text"));
            duplex = new JRadioButton(getString("automaticDocumentFeed.duplex.text"));
            flatbed = new JRadioButton(getString("flatbed.text"));
            duplex.setToolTipText(getString("automaticDocumentFeed.tooltip"));
            adf.setToolTipText(getString("automaticDocumentFeed.tooltip"));
            flatbed.setToolTipText(getString("automaticDocumentFeed.tooltip"));
            // The group keeps exactly one source selected; scanToTiff checks the feeder, then
            // duplex, and otherwise uses the flatbed names.
            ButtonGroup bg = new ButtonGroup();
            bg.add(adf);
            bg.add(duplex);
            bg.add(flatbed);
            adf.setSelected(true);
            pp.add(adf);
            pp.breakRow();
            pp.nextColumn();
            pp.add(duplex);
            pp.breakRow();
            pp.nextColumn();
            pp.add(flatbed);
            
//Texterkennung
            texterkennung = new JCheckBox(getString("textrecognition.text"));
            texterkennung.setSelected(true);
            pp.add(texterkennung);
            
//multiscan
            multiscan = new JCheckBox(getString("multiscan.text"));
            multiscan.setToolTipText(getString("multiscan.tooltip"));
            multiscan.setSelected(false);
            pp.add(multiscan);
            pp.add(new JLabel());

//cleanup and rotate
            sortRotate = new JCheckBox(getString("sortRotate.text"));
            sortRotate.setToolTipText(getString("sortRotate.tooltip"));
            sortRotate.setSelected(false);
            pp.add(sortRotate);
            
//Multiscan select sortRotate
            multiscan.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Selecting multiscan also selects sortRotate; clearing multiscan leaves
                    // sortRotate as it is.
                    if(multiscan.isSelected())
                    {
                        sortRotate.setSelected(true);
                    }
                }
            });            
            
//ADD Scan-Button
            SVGIcon icon = new SVGIcon();
            icon.setAntiAlias(true);
            icon.setPreferredSize(new Dimension(32, 32));
            icon.setAutosize(SVGIcon.AUTOSIZE_STRETCH);
            icon.setSvgURI(getClass().getResource("/icons/scanner.svg").toURI());
            JButton b = new JButton("SCAN", icon);
            pp.add(b);
            b.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // scan runs on a new thread so that the event thread stays free to repaint the
                    // window and progress while the external scan command runs.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scan();
                        }
                    }).start();
                }
            });            
//ADD Settings-Button
            icon = new SVGIcon();
            icon.setAntiAlias(true);
            icon.setPreferredSize(new Dimension(32, 32));
            icon.setAutosize(SVGIcon.AUTOSIZE_STRETCH);
            icon.setSvgURI(getClass().getResource("/icons/settings.svg").toURI());
            b = new JButton(getString("settings.text"), icon);
            pp.add(b);
            b.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    showSettings(true);
                }
            });            
        }
        catch(Exception e)
        {
            // Any failure while reading the configuration or building controls is shown to the
            // user, and the window is still packed and shown with the controls added so far.
            handleException(e);
        }
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        // Each argument is imported as a file in turn on the constructor's thread. The first
        // failure stops the remaining files and resets the progress and cursor, which scanFromFile
        // itself does only when it finishes.
        String[] arguments = ExtensionManager.getArguments();
        if(arguments != null)
        {
            try
            {
                for (String string : arguments)
                {
                    scanFromFile(new File(string));
                }
            }
            catch (Exception e)
            {
                ProgressUtilities.progressFinished(this, LOG);
                setCursor(Cursor.getDefaultCursor());
                handleException(e);
            }
        }
    }

    private void scanFromFile(File file) throws IOException, TesseractException, DocumentException
    {
        // A path that does not exist is skipped without any message.
        if(!file.exists())
            return;
        ProgressUtilities.progressStarted(this, LOG, 0, 5, getString("scan.start.text"));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Each import gets its own temporary folder for page images and their recognised PDFs.
        File tempDir = Files.createTempDirectory("jscan").toFile();
        boolean processPages = true;
    
        if(file.getName().toLowerCase().endsWith(".pdf"))
        {
            PDDocument doc = PDDocument.load(file);
            String text = PdfTools.getText(doc);
            // A PDF counts as already holding text when it contains at least two words of 6 to 12
            // word characters with a space on each side; (?s) lets the match span lines. For
            // example, "Die Rechnung vom Januar ist" matches on " Rechnung " and " Januar ".
            if(text.matches("(?s).* \\w{6,12} .*? \\w{6,12} .*"))
            {
                if(texterkennung.isSelected())
                {
                    file = identifyDocument(file);
                }
                // Such a PDF is opened directly, after optional identification, and the temporary
                // folder stays unused.
                processPages = false;
                openFile(file);
            }
            else
            {
                scanComplete = false;
                parallelOCR(tempDir);
                // Each page is written as .tmp and renamed to .tif afterwards, because the watcher
                // lists only .tif files and so never picks up a half-written image. Names are
                // padded to three digits so that sorting keeps page order: page 7 becomes
                // image007.tif.
                for ( int i = 0; i< doc.getNumberOfPages(); i++)
                {
                    BufferedImage bim = PdfTools.pdfToImage(doc, i);
                    String filename = "" + (i + 1);
                    while(filename.length() < 3)
                        filename = "0" + filename;
                    File ifile = new File(tempDir, "image" + filename + ".tmp");
                    ImageIO.write(bim, "tiff", ifile);
                    ifile.renameTo(new File(tempDir, "image" + filename + ".tif"));
                }
                scanComplete = true;
                waitForParallelOCRCompletion();
            }
            doc.close();
        }
        else if(file.getName().toLowerCase().endsWith(".tif") || file.getName().toLowerCase().endsWith(".tiff"))
        {
            // Each page goes to the temporary folder as imageNNN.tif and is recognised by the
            // watcher, as the pages of a PDF without text are.
            scanComplete = false;
            parallelOCR(tempDir);
            ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
            try(ImageInputStream in = ImageIO.createImageInputStream(file))
            {
                reader.setInput(in);
                // Passing true makes the reader walk the whole file to count its pages.
                for (int i = 0; i < reader.getNumImages(true); i++)
                {
                    File ifile = new File(tempDir, String.format("image%03d.tmp", i + 1));
                    ImageIO.write(reader.read(i), "tiff", ifile);
                    ifile.renameTo(new File(tempDir, String.format("image%03d.tif", i + 1)));
                }
            }
            scanComplete = true;
            waitForParallelOCRCompletion();
        }
        else
        {
            // A plain image becomes the single page image001.tif and is recognised here directly
            // rather than by the watcher. This happens whether or not text recognition is
            // selected; processFiles later uses either the PDF or the TIFF.
            BufferedImage image = ImageIO.read(file);
            File ifile = new File(tempDir, "image001.tif");
            ImageIO.write(image, "tiff", ifile);
            doTextRecognition(ifile);
        }
        if(processPages)
        {
            // Images and their PDFs are collected together. deleteOnExit is a fallback in case
            // processFiles does not delete them, and sorting by path keeps each page's PDF and
            // TIFF next to each other in page order.
            List<File> files = Arrays.asList(tempDir.listFiles(new FileExtensionFilter("tif", "pdf")));
            for (int i = 0; i < files.size(); i++)
            {
                files.get(i).deleteOnExit();
            }
            Collections.sort(files);
            try
            {
                processFiles(files);
            }
            catch (IOException | DocumentException e)
            {
                // Failures while joining, identifying or opening are only logged here, not shown
                // in a dialog.
                LOG.error("", e);
            }
        }        
        setCursor(Cursor.getDefaultCursor());
        ProgressUtilities.progressFinished(this, LOG);
    }

    /**
     * Polls every 100 ms until the watcher thread has finished, then throws the first failure of a
     * page's text recognition, so that no document goes on without that page.
     */
    private void waitForParallelOCRCompletion() throws IOException
    {
        while(parallelOCRRunning)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                LOG.error("", e);
            }
        }
        Exception error = ocrError;
        // Clearing the stored failure before throwing keeps a later wait from reporting the same
        // failure again. An interrupted sleep above is logged and polling simply goes on.
        ocrError = null;
        if(error != null)
        {
            throw new IOException(error.getMessage(), error);
        }
    }

    protected void showSettings(boolean modal)
    {
        // The rules file path comes from the configuration, defaulting to docTypes.xml; on first
        // use it is created from the sample, and a failed copy is only logged before the dialog
        // opens.
        File docTypes = new File(props.getProperty("docTypes.file", "docTypes.xml"));
        if(!docTypes.exists())
        {
            File sample = new File("docTypes.xml.sample");
            try
            {
                RCPUtilities.copy(sample, docTypes);
            }
            catch (IOException e)
            {
                LOG.error("", e);
            }
        }
        File conf = new File("config.properties");
        SettingsDialog sd = new SettingsDialog(docTypes, conf, props);
        sd.setModal(modal);
        sd.pack();
        sd.setLocationRelativeTo(this);
        // With modal set to true this call returns only after the dialog is closed, which the
        // callers in identifyDocument rely on before identifying again.
        sd.show();
    }

    private String getString(String key)
    {
        return Localizer.getInstance("/localization/de.bramezo.scan").getString(key);
    }
    
    private void processFiles(List<File> files) throws IOException, DocumentException
    {
        // The sorted input holds both the page images and, with recognition on, one PDF per image
        // at the same position in the page order.
        List<File> tiffs = new ArrayList<>();
        List<File> pdfs = new ArrayList<>();
        for (int i = 0; i < files.size(); i++)
        {
            File f = files.get(i);
            // The per-page PDFs produced by recognition go to pdfs, the scanned images to tiffs.
            if(f.getName().endsWith(".pdf"))
            {
                pdfs.add(f);
            }
            else
            {
                tiffs.add(f);
            }
        }
        ProgressUtilities.progressUpdate(this, LOG, 1, getString("scan.sort.text"));
        // After the order dialog, the PDFs are put into the images' new order by finding each
        // image's position in the copy taken before. For example, with images [a, b, c], PDFs [pa,
        // pb, pc] and a new order [c, a, b], the PDFs become [pc, pa, pb]; this relies on
        // pdfs.get(i) belonging to the i-th image before sorting.
        if(sortRotate.isSelected())
        {
            List<File> originalSort = new ArrayList<>(tiffs);
            showAndOrder(tiffs, pdfs);
            if(texterkennung.isSelected())
            {
                List<File> newPdfs = new ArrayList<>();
                for (int i = 0; i < tiffs.size(); i++)
                {
                    int idx = originalSort.indexOf(tiffs.get(i));
                    newPdfs.add(pdfs.get(idx));
                }
                pdfs = newPdfs;
            }
        }
        ProgressUtilities.progressUpdate(this, LOG, 2, getString("scan.combine.text"));
        File targetFile;
        // The result is a temporary file in the system temp folder, joined in list order.
        if(texterkennung.isSelected())
        {
            targetFile = concatPdfs(pdfs);
        }
        else
        {
            targetFile = concatTiffs(tiffs);
        }
        // Pages are deleted first so that the loop below can remove their folders, since deleting
        // a folder that still holds files fails. Repeated attempts on a folder already removed
        // just return false.
        for (int i = 0; i < files.size(); i++)
        {
            files.get(i).delete();
        }
        for (int i = 0; i < files.size(); i++)
        {
            files.get(i).getParentFile().delete();
        }
        // The joined file is removed when the program exits. The file opened at the end is
        // whatever identifyDocument returns, which may be this temporary file.
        targetFile.deleteOnExit();
        if(texterkennung.isSelected())
        {
            ProgressUtilities.progressUpdate(this, LOG, 4, getString("scan.documentidentification.text"));
            // Identification runs only on the PDF result, never on a joined TIFF.
            targetFile = identifyDocument(targetFile);
        }
        ProgressUtilities.progressUpdate(this, LOG, 5, getString("scan.openfile.text"));
        openFile(targetFile);
    }
    
    protected void scan()
    {
        // Progress runs over five steps: scanning, sorting, combining, identification and opening.
        ProgressUtilities.progressStarted(this, LOG, 0, 5, getString("scan.start.text"));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        List<File> files = new ArrayList<>();
        try
        {
            ProgressUtilities.progressUpdate(this, LOG, 1);
            files.addAll(scanToTiff());
            if(multiscan.isSelected())
            {
                // Each YES answer scans another batch into a new temporary folder. NO, Cancel or
                // closing the question ends the loop, and all batches are then processed as one
                // document.
                while(JOptionPane.showConfirmDialog(this, "Next Document") == JOptionPane.YES_OPTION)
                {
                    files.addAll(scanToTiff());
                }
            }
            // Any failure is shown and not rethrown, so the cursor and progress below are reset in
            // every case.
            processFiles(files);
        }
        catch(Exception e)
        {
            handleException(e);
        }
        setCursor(Cursor.getDefaultCursor());
        ProgressUtilities.progressFinished(this, LOG);
    }

    private File identifyDocument(File targetFile) throws DocumentException, IOException
    {
        // The rules file is read again on each call, so changes made in the settings dialog take
        // effect on the next try.
        File docTypes = new File(props.getProperty("docTypes.file", "docTypes.xml"));

        DocumentTypeHandler handler = null;
        try
        {
            List<DocumentTypeHandler> selection = DocumentTypeHandler.findMatchingHandler(docTypes, targetFile);
            if(selection.size() > 1)
            {
                // With several matching types the user picks one; cancelling or picking no row
                // leaves the handler null, and the file is then returned unchanged, as it is when
                // nothing matches.
                handler = selectHandler(selection);
            }
            else if(selection.size() == 1)
            {
                handler = selection.get(0);
            }
        }
        catch (Exception e)
        {
            LOG.error("Fehler im Regelwerk", e);
            String message = "Fehler im Regelwerk";
            if(e instanceof DocumentTypeException)
            {
                int index = ((DocumentTypeException) e).getIndex();
                message += ". Regel Nummer " + index;
            }
            JOptionPane.showMessageDialog(this, message);
            showSettings(true);
            // After a rule error the settings dialog opens modally, and identification starts
            // again from the beginning. This repeats until the rules load without error.
            return identifyDocument(targetFile);
        }
        if(handler != null)
        {
            // The matched type's name pattern is kept in the field, so showSaveDialog can show it
            // for editing and the user's edit stays there for the steps below.
            targetFilename = handler.getTargetFilename();
            
            // The result is the index of the pressed button: 0 saves, 1 (NO) or closing the dialog
            // returns the file unchanged, 2 identifies again and 3 opens the settings before
            // identifying again.
            int res = showSaveDialog(getString("document.detection.confirm.message").replace("${DOCUMENTTYPE}", handler.getName()));
            if(res == JOptionPane.YES_OPTION) //YES
            {
                // Each ${name} placeholder in the target name is asked for in turn. A cancelled
                // input returns the unsaved file.
                while(targetFilename.contains("${"))
                {
                    // For example, "Rechnung_${Monat}.pdf" gives the placeholder "Monat"; the
                    // answer "Mai" turns it into "Rechnung_Mai.pdf". replace changes every
                    // occurrence of the same placeholder in one step.
                    int idx1 = targetFilename.indexOf("${");
                    int idx2 = targetFilename.indexOf("}", idx1);
                    String placeholder = targetFilename.substring(idx1 +2, idx2);
                    String value = JOptionPane.showInputDialog(null, getString("replaceParam.text").replace("${NAME}", placeholder).replace("${FILENAME}", targetFilename));
                    if(value != null)
                        targetFilename = targetFilename.replace("${" + placeholder + "}", value);
                    else
                        return targetFile;
                }
                // A relative name is resolved against the working directory.
                File destination = new File(targetFilename);
                if(destination.exists())
                {
                    // The first option returns YES_OPTION and replaces the existing file; the
                    // second returns NO_OPTION and keeps both files.
                    String[] options = new String[] {getString("duplicatefile.override.text"), getString("duplicatefile.appendNumber.text")};
                    int yn = JOptionPane.showOptionDialog(this, getString("duplicatefile.text"), getString("duplicatefile.title.text"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    if(yn == JOptionPane.YES_OPTION)
                    {
                        destination.delete();
                    }
                    else if(yn == JOptionPane.NO_OPTION)
                    {
                        // The number goes before the last dot and counts up until a free name is
                        // found: if "scan.pdf" and "scan_1.pdf" exist, the document is saved as
                        // "scan_2.pdf".
                        int count = 1;
                        while(destination.exists())
                        {
                            int idx = targetFilename.lastIndexOf('.'); 
                            destination = new File(targetFilename.substring(0, idx) +"_" + (count++) + targetFilename.substring(idx));
                        }
                    }
                    else
                    {
                        // Closing the question saves nothing.
                        return targetFile;
                    }
                }
                // The file returned by the handler replaces the temporary one and is the file
                // opened afterwards.
                targetFile = handler.saveFile(targetFile, destination);
            }
            else if(res == 2)
            {
                targetFile = identifyDocument(targetFile);
            }
            else if(res == 3)
            {
                showSettings(true);
                targetFile = identifyDocument(targetFile);
            }
        }
        return targetFile;
    }
    
    private DocumentTypeHandler selectHandler(final List<DocumentTypeHandler> selection)
    {
        // The table has one column with a row per matching type, and its model reads straight from
        // the given list.
        DocumentTypeHandler selectedHandler = null;
        
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(new JLabel(getString("selectHandler.text")), BorderLayout.NORTH);
        JTable table = new JTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setModel(new AbstractTableModel()
        {
            @Override
            public String getColumnName(int columnIndex)
            {
                return "Dokumetentyp";
            }
            
            @Override
            public Object getValueAt(int rowIndex, int columnIndex)
            {
                return selection.get(rowIndex).getName();
            }
            
            @Override
            public int getRowCount()
            {
                return selection.size();
            }
            
            @Override
            public int getColumnCount()
            {
                return 1;
            }
        });
        final JScrollPane scrollPane = new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);
        int res = JOptionPane.showConfirmDialog(this, panel, "", JOptionPane.OK_CANCEL_OPTION);
        if(res == JOptionPane.OK_OPTION)
        {
            // Only a row selected when OK is pressed counts; with none, null is returned.
            int selectedIndex = table.getSelectedRow();
            if(selectedIndex >= 0)
            {
                selectedHandler = selection.get(selectedIndex);
            }
        }
        return selectedHandler;
    }

    private int showSaveDialog(final String message)
    {
        // The dialog shows the message over an editable filename field with a browse button; the
        // caller's field targetFilename must be set, since its length is used for the caret.
        PartitionedPanel pp = new PartitionedPanel(2);
        
        JLabel label = new JLabel(message);
        pp.add(label, 2, 2, 1);
        final JTextField field = new JTextField(this.targetFilename, 50);
        pp.add(field);
        // The caret goes to the end and the field is scrolled there, so the end of a long path
        // stays visible.
        field.setCaretPosition(this.targetFilename.length());
        try
        {
            // The field is given a size first, because modelToView yields no rectangle for a
            // component that has no positive size yet.
            field.setSize(field.getPreferredSize());
            Rectangle rect = field.modelToView(field.getCaretPosition());
            if(rect != null)
            {
                field.scrollRectToVisible(rect);
                // Ctrl+D flips the static DocumentTypeHandler.showText flag; this key is attached
                // only when a caret rectangle could be computed.
                field.addKeyListener(new KeyAdapter()
                {
                    @Override
                    public void keyReleased(KeyEvent e)
                    {
                        super.keyReleased(e);
                        if(e.getKeyCode() == KeyEvent.VK_D && e.isControlDown())
                        {
                            DocumentTypeHandler.showText = !DocumentTypeHandler.showText;
                        }
                    }
                });
            }
        }
        catch (BadLocationException e)
        {
            LOG.error("", e);
        }
        JButton button = new JButton("...");
        pp.add(button);
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                File file = new File(field.getText());
                JFileChooser chooser = new JFileChooser();
                File directory = file.getParentFile();
                // The chooser opens in the nearest folder of the typed path that exists; with
                // none, the directory is null.
                while(directory != null && !directory.exists())
                    directory = directory.getParentFile();
                chooser.setCurrentDirectory(directory);
                chooser.setSelectedFile(file);
                if(chooser.showSaveDialog(JScan.this) == JFileChooser.APPROVE_OPTION)
                {
                    field.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        int res = JOptionPane.showOptionDialog(this, pp, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {getString("YES.text"), getString("NO.text"), getString("reidentify.text"), getString("settings.text")}, getString("YES.text"));
        // The field text is taken whichever button was pressed, so an edited name also survives
        // when the user chooses to identify again.
        this.targetFilename = field.getText();
        return res;
    }
   
    private void showAndOrder(List<File> tiffs, List<File> pdfs) throws IOException
    {
        // The images whose entry in the rotation info is set are the ones the dialog changed.
        ImageOrderDialog ipd = new ImageOrderDialog(this, tiffs);
        ipd.setSize(1024, 768);
        ipd.setVisible(true);
        Set<File> parents = new HashSet<>();
        if(ipd.getRotateInfo().size() > 0)
        {
            Set<File> set = ipd.getRotateInfo().keySet();
            for (File f : set)
            {
                parents.add(f.getParentFile());
                // Deleting the PDF of a changed image makes the watcher recognise that page again,
                // while pages that still have a PDF are skipped. The paths in the caller's PDF
                // list stay the same, so the new files are joined in their place.
                new File(f.getAbsolutePath().replaceAll(".tif$", ".pdf")).delete();
            }
            for (File f : parents)
            {
                // scanComplete is still true from the scan at this point, so each watcher makes a
                // single pass over its folder and ends once those pages are done.
                parallelOCR(f);
                waitForParallelOCRCompletion();
            }
        }
    }
    
    private void handleException(Exception e)
    {
        LOG.error("", e);
        JOptionPane.showMessageDialog(this, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
    }

    private void openFile(File resultFile) throws IOException
    {
        // The value "default" opens the file with the application the desktop assigns to it; any
        // other value names a command that receives the file path as its last parameter.
        if("default".equalsIgnoreCase(props.getProperty("openPdfCommand")))
        {
            Desktop.getDesktop().open(resultFile);
        }
        else
        {
            ApplicationHandler ah = createAppHandler("openPdfCommand");
            ah.addParameter(resultFile.getAbsolutePath());
            int ret = ah.execute(true);
            if(ret != 0)
            {
                // A non-zero exit code of the open command is reported as a failure.
                throw new IOException("Could not open File: " + resultFile + ". Exit code: " + ret);
            }
        }
    }

    private List<File> scanToTiff() throws IOException
    {
        File tempDir = Files.createTempDirectory("jscan").toFile();
        // Resetting the running flag lets the wait further down return at once when no watcher is
        // started because recognition is off.
        parallelOCRRunning = false;
        scanComplete = false;
        if(texterkennung.isSelected())
        {
            parallelOCR(tempDir);
        }
        if(test == false)
        {
            // Source names sent to the scanner come from the configuration, with built-in defaults
            // for each of the three choices.
            String source = props.getProperty("source.flatbed.name", "Document Table");
            if(adf.isSelected())
                source = props.getProperty("source.adf.name", "ADF");
            else if(duplex.isSelected())
                source = props.getProperty("source.adf.duplex.name", "ADF Duplex");
            // The scanCommand setting must be present. When it contains the checked name, paper
            // source and resolution are written into that tool's profiles.xml, created from its
            // sample if missing; each regex rewrites every element that sits on one line, for
            // example giving <Resolution>Dpi300</Resolution>.
            if(props.getProperty("scanCommand").toLowerCase().contains("naps2")) //Set profile info
            {
                File profileFile = new File("./naps2/Data/profiles.xml");
                if(!profileFile.exists())
                {
                    RCPUtilities.copy(new File("./naps2/Data/profiles.xml.sample"), profileFile);
                }
                InputStream in = new FileInputStream(profileFile);
                byte[] buffer = RCPUtilities.readAll(in);
                String xml = new String(buffer);
                in.close();
                String xml2 = xml.replaceAll("<PaperSource>.*?</PaperSource>", "<PaperSource>" + source + "</PaperSource>");
                xml2 = xml2.replaceAll("<Resolution>.*?</Resolution>", "<Resolution>Dpi" + resolution.getSelectedItem() + "</Resolution>");
                FileOutputStream out = new FileOutputStream(new File("./naps2/Data/profiles.xml"));
                out.write(xml2.getBytes());
                out.close();
            }
            String device = "";
            if(scanner != null && scanner.getSelectedItem() != null)
            {
                // Scanner entries have the form device|label. The command gets the part before the
                // bar, and the list shows the part after it. With no entry the device stays empty.
                device = (String) scanner.getSelectedItem();
                if(device.contains("|"))
                    device = device.substring(0, device.indexOf('|'));
            }
            // batch count: 1 page for the flatbed, 0 for the feeder
            ApplicationHandler ah = createAppHandler("scanCommand", "${DEVICE}", device, "${SOURCE}", source, "${SPEED}", "yes", "${RESOLUTION}", (String) resolution.getSelectedItem(), "${FILE_FORMAT}", "tiff", "${FILE_DIR}", tempDir.getAbsolutePath(), "${SANE_BATCH_COUNT}" , flatbed.isSelected() ? "1" : "0");
            LOG.debug("" + Arrays.asList(ah.getCommand()));
            int ret = ah.execute(true);
            scanComplete = true;
            // Exit code 2 is accepted as well as 0; any other code fails the scan with the command
            // and its error output in the message.
            if(ret != 0 && ret != 2)
            {
                throw new IOException("Could not scan Document. Exit code: " + ret + "\nCommand: " + Arrays.asList(ah.getCommand()) + "\nError: " + ah.getErrorString());
            }
        }
        else
        {
            // The test page is named test1.tif, so the watcher recognises it like a scanned page.
            makeTestImage(tempDir, 1);
            scanComplete = true;
        }
        // Waiting here makes the returned list contain every PDF the watcher produced for this
        // batch.
        waitForParallelOCRCompletion();
        List<File> files = Arrays.asList(tempDir.listFiles(new FileExtensionFilter("tif", "pdf")));
        for (int i = 0; i < files.size(); i++)
        {
            files.get(i).deleteOnExit();
        }
        Collections.sort(files);
        return files;
    }
    
    private void parallelOCR(File tempDir)
    {
        // The flag is set before the thread starts, so a wait that begins straight away cannot
        // return before any work has started.
        parallelOCRRunning = true;
        final List<File> alreadyRunning = new ArrayList<>();
        new Thread()
        {
            ExecutorService es = null;
            
            @Override
            public void run()
            {
                // A cached pool gives each submitted page its own thread, so pages are recognised
                // concurrently while scanning continues.
                es = Executors.newCachedThreadPool();
                while(scanComplete == false)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        LOG.error("", e);
                    }
                    ocr();
                }
                // The last pass picks up pages written between the final poll and scanComplete
                // turning true.
                ocr(); //Last run 
                es.shutdown();
                while(!es.isTerminated())
                {
                    try
                    {
                        // Waiting is repeated in 15-minute slices until all submitted recognitions
                        // have finished, and only then is the running flag cleared.
                        es.awaitTermination(15, TimeUnit.MINUTES);
                    }
                    catch (InterruptedException e)
                    {
                        LOG.error("", e);
                    }
                }
                parallelOCRRunning = false;
            }
            
            private void ocr()
            {
                File[] files = tempDir.listFiles(new FileExtensionFilter("tif"));
                for (int i = 0; files != null && i < files.length; i++)
                {
                    final File f = files[i];
                    // The list of seen images is used only by this watcher thread and keeps each
                    // image from being submitted twice.
                    if(!alreadyRunning.contains(f))
                    {
                        alreadyRunning.add(f);
                        // Images that already have a PDF with the same base name are skipped,
                        // which limits a rerun after rotating to the pages whose PDF was deleted.
                        if((new File(f.getAbsolutePath().replaceAll(".tif$", ".pdf")).exists() == false))
                        {
                            // wait until the file has not been written to for a moment
                            while(System.currentTimeMillis() - f.lastModified() < 500)
                            {
                                try
                                {
                                    Thread.sleep(100);
                                }
                                catch (InterruptedException e)
                                {
                                }
                            }
                            es.execute(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        doTextRecognition(f);
                                    }
                                    catch(Exception e)
                                    {
                                        LOG.error("", e);
                                        // Only the most recent failure is kept; other tasks keep
                                        // running.
                                        ocrError = e;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    private void makeTestImage(File tempDir, int count) throws IOException
    {
        File targetFile = new File(tempDir, "test" + count +".tif");
        BufferedImage image = new BufferedImage(500, 1000, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, 500, 1000);
        g2d.setColor(Color.black);
        g2d.setFont(new Font("Helvetica", Font.PLAIN, 8));
        // Lines are drawn at 12 pixel steps from y 0, so only the 84 lines with y below 1000 land
        // on the 500 by 1000 image.
        for (int i = 0; i < 100; i++)
        {
            g2d.drawString("Das ist mein Text " + count + "und noch mehr text den keiner BRAUCHT.DAMIT es länger dauert.", 50, i * 12);
        }
        ImageIO.write(image, "tiff", targetFile);
    }

    private List<String> getScanner() throws IOException
    {
        List<String> ret = null;
        // The value "none" turns the device listing off and yields null; otherwise each output
        // line of the listing command becomes one entry.
        if("none".equalsIgnoreCase(props.getProperty("getScannerCommand")) == false)
        {
            ApplicationHandler ah = createAppHandler("getScannerCommand");
            int exitCode = ah.execute(true);
            if(exitCode != 0)
            {
                throw new IOException("Could not get Scanner devices. Exit code: " + exitCode + "\nCommand: " + Arrays.asList(ah.getCommand()));
            }
            ret = ah.getOutput();
        }
        return ret;
    }

    private File concatTiffs(List<File> files) throws IOException
    {
        // The result is a temporary file in the system temp folder holding the pages in list
        // order.
        File ret = File.createTempFile("jscan", ".tif");
        TiffTool.concatTiffs(ret, files);
        return ret;
    }
    
    private File concatPdfs(List<File> files) throws IOException
    {
        File resFile = File.createTempFile("jscan", ".pdf");
        PdfTools.concatPdfs(resFile, files);
        return resFile;
    }

    private File doTextRecognition(File file) throws IOException, TesseractException
    {
        // With embedded recognition enabled, the engine writes the PDF itself; otherwise the
        // configured external command is run. Both paths return the PDF beside the image with the
        // same base name, which the watcher and processFiles rely on.
        if(Boolean.parseBoolean(props.getProperty("tesseract.enabled")))
        {
            List<RenderedFormat> formats = new ArrayList<>();
            formats.add(RenderedFormat.PDF);
            
            // The engine appends the extension to the base path: /tmp/jscan1/image003.tif gives
            // the base /tmp/jscan1/image003 and the output image003.pdf.
            File result = new File(file.getParentFile().getAbsolutePath() + "/" + file.getName().replaceAll("\\.tif$", ""));
            ITesseract instance;
            // The pool lock is held only to take or return an engine, not during recognition, so
            // concurrent pages each work with their own instance.
            synchronized(tesseractPool)
            {
                if(tesseractPool.size() > 0)
                {
                    instance = tesseractPool.remove(0);
                }
                else
                {
                    instance = new HighPerformanceTesseract();
                    // New engines read their data folder and language from the configuration,
                    // defaulting to tessdata and deu+eng.
                    instance.setDatapath(props.getProperty("tessdata.dir", "tessdata"));
                    instance.setLanguage(props.getProperty("tesseract.language", "deu+eng"));
                }
            }
            instance.createDocuments(file.getAbsolutePath(), result.getAbsolutePath(), formats);
            synchronized(tesseractPool)
            {
                tesseractPool.add(instance);
            }
            return new File(result.getAbsolutePath() + ".pdf");
        }
        else
        {
            ApplicationHandler ah = createAppHandler("textRecognitionCommand");
            ah.addParameter(file.getAbsolutePath());
            // The external command gets three extra parameters: the image path, the output path
            // without extension and the format "pdf".
            ah.addParameter(file.getParentFile().getAbsolutePath() + "/" + file.getName().replaceAll("\\.tif$", ""));
            ah.addParameter("pdf");
            int ret = ah.execute(true);
            if(ret != 0)
            {
                throw new IOException("Unable to do Textrecognition. Exit code: " + ret + "\nCommand: " + Arrays.asList(ah.getCommand()));
            }
            return new File(file.getParentFile().getAbsolutePath() + "/" + file.getName().replaceAll("\\.tif$", ".pdf"));
        }
    }
    
    ApplicationHandler createAppHandler(String commandKey, String... replace)
    {
        // The program comes from props[commandKey], and its parameters come from
        // commandKey.parameter.1, .2 and so on, up to the first missing number; parameter.3 is
        // ignored when parameter.2 is absent.
        ApplicationHandler ah = new ApplicationHandler(props.getProperty(commandKey));
        String link = props.getProperty(commandKey + ".parameter.1");
        int cnt = 2;
        while(link != null)
        {
            // replace holds pairs of placeholder and value, applied in order, so its length must
            // be even. For example, "--device=${DEVICE}" with the pair "${DEVICE}", "dev1" becomes
            // "--device=dev1".
            for (int i = 0; i < replace.length; i+=2)
            {
                link = link.replace(replace[i], replace[i + 1]);
            }
            ah.addParameter(link);
            link = props.getProperty(commandKey + ".parameter." + cnt++);
        }
        return ah;
    }
    
    public static String getApplicationVersion()
    {
        String ret = null;
        List<Extension> list = ExtensionManager.getExtensionPoint("platform.runners").getExtensions();
        for (Extension extension : list)
        {
            Plugin p = extension.getPlugin();
            // If several runner extensions carry the attribute, the version of the last one wins;
            // with none, null is returned.
            if(extension.getXml().hasAttribute("isMainApplication"))
            {
                ret = p.getVersion();
            }
        }
        return ret;
    }
}
