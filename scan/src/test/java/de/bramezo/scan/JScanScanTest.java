/*
 * Scans through the program from the SANE test device and checks the documents it files and opens.
 * start prepares the working folder with the given settings, starts the program, waits until the
 * device and resolution lists are filled, and then chooses 75. set switches the main window's
 * options, and scan runs the scan on its own thread so the test can answer the dialogs it raises.
 * The opened PDF is read back with PDFBox to describe each page's orientation and whether it
 * carries text, and in the TIFF case the images are counted with ImageIO.
 */
package de.bramezo.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.UIManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Scans from the SANE test device: the feeder gives ten black pages, the flatbed one.
 */
public class JScanScanTest
{
    /**
     * Folder the scans are expected in: archiv/ followed by the current year.
     */
    private static final File ARCHIVE = new File("archiv/" + new GregorianCalendar().get(Calendar.YEAR));

    /**
     * Main window, set by start and used by set and scan.
     */
    private JScan jscan;

    @AfterEach
    public void closeWindows()
    {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    private void start(String... settings) throws Exception
    {
        Work.prepare(settings);
        Gui.start().get();
        jscan = Gui.waitFor(JScan.class, f -> true);
        // Two devices listed, the first being test:0, show that the device query has finished
        // before the resolution is set.
        Gui.waitFor(JComboBox.class, c -> c.getItemCount() == 2 && String.valueOf(c.getItemAt(0)).startsWith("test:0|"));
        JComboBox<?> resolution = Gui.waitFor(JComboBox.class, c -> "75".equals(c.getItemAt(0)));
        Gui.onEdt(() ->
        {
            // The resolution list is found by its first item, 75, and 75 is chosen for every scan
            // in these tests.
            resolution.setSelectedItem("75");
            return null;
        });
    }

    /** Clicks the option of the main window with the text, when it is not already as wanted. */
    private void set(String text, boolean selected) throws Exception
    {
        AbstractButton b = Gui.find(jscan, AbstractButton.class, x -> text.equals(x.getText()));
        Gui.onEdt(() ->
        {
            // Clicking only on a difference keeps an option that is already in the wanted state
            // from being turned off.
            if(b.isSelected() != selected)
                b.doClick();
            return null;
        });
    }

    private Future<?> scan()
    {
        // Runs the scan off the test thread, which stays free to answer the dialogs the scan
        // opens; get on the future then waits for the scan to end.
        return Executors.newSingleThreadExecutor().submit(() -> jscan.scan());
    }

    /** Scans the flatbed page, saves it under the name offered and gives the pages opened. */
    private List<String> scanTheFlatbedPage() throws Exception
    {
        set("Flachbett", true);
        Future<?> scan = scan();
        // Ja accepts the offered name Dokument_1.pdf.
        Gui.click("Ja");
        scan.get();
        return pages("Dokument_1.pdf");
    }

    /** The PDF that the program opened: its page sizes, and whether each page has recognised text. */
    private static List<String> pages(String name) throws Exception
    {
        List<String> ret = new ArrayList<>();
        try(PDDocument doc = PDDocument.load(new File(Work.OPENED, name)))
        {
            for (PDPage page : doc.getPages())
            {
                // A page counts as having text if its resources list at least one font.
                boolean text = page.getResources().getFontNames().iterator().hasNext();
                // Wider than high counts as landscape, as with a page turned by 90 degrees.
                ret.add((page.getMediaBox().getWidth() > page.getMediaBox().getHeight() ? "landscape" : "portrait") + (text ? "" : " without text"));
            }
        }
        return ret;
    }

    @Test
    public void feederPagesAreRecognisedJoinedFiledAndOpened() throws Exception
    {
        start();
        Future<?> scan = scan();
        Gui.click("Ja");
        scan.get();
        // Ten feeder pages, all upright and all with text.
        assertEquals(List.of("portrait", "portrait", "portrait", "portrait", "portrait", "portrait", "portrait", "portrait", "portrait", "portrait"), pages("Dokument_1.pdf"));
        assertTrue(new File(ARCHIVE, "Dokument_1.pdf").exists());
    }

    @Test
    public void withoutADeviceListTheScanGoesToTheDefaultDevice() throws Exception
    {
        Work.prepare("getScannerCommand=none");
        Gui.start().get();
        jscan = Gui.waitFor(JScan.class, f -> true);
        // With getScannerCommand=none the device list stays empty, and the flatbed scan still
        // yields one page.
        Gui.waitFor(JComboBox.class, c -> c.getItemCount() == 0);
        assertEquals(List.of("portrait"), scanTheFlatbedPage());
    }

    @Test
    public void aPageWhoseRecognitionFailsStopsTheScanWithTheError() throws Exception
    {
        // The false program exits with a nonzero status, so each recognition run fails.
        start("textRecognitionCommand=false");
        set("Flachbett", true);
        Future<?> scan = scan();
        Gui.message("Unable to do Textrecognition");
        Gui.click(UIManager.getString("OptionPane.okButtonText"));
        scan.get();
        // After the failed recognition nothing is opened.
        assertEquals(0, Work.OPENED.list().length);
    }

    @Test
    public void tesseractInProcessRecognisesTheFlatbedPage() throws Exception
    {
        // A failing command shows that the recognition does not go through it.
        start("tesseract.enabled=true", "textRecognitionCommand=false");
        assertEquals(List.of("portrait"), scanTheFlatbedPage());
    }

    @Test
    public void withoutRecognitionThePagesBecomeOneTiff() throws Exception
    {
        start();
        set("Texterkennung", false);
        // No Ja is clicked, since this run asks no question before the TIFF is opened.
        scan().get();
        File[] opened = Work.OPENED.listFiles();
        assertEquals(1, opened.length);
        assertTrue(opened[0].getName().endsWith(".tif"));
        try(ImageInputStream in = ImageIO.createImageInputStream(opened[0]))
        {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // getNumImages(true) reads through the file to count every image: ten, one for each
            // feeder page.
            assertEquals(10, reader.getNumImages(true));
        }
    }

    @Test
    public void multiscanAddsAFurtherFlatbedPage() throws Exception
    {
        start();
        set("Flachbett", true);
        set("Mehrere Stapel", true);
        Future<?> scan = scan();
        // Yes scans a further stack and no ends; with the flatbed each stack is one page, giving
        // two pages.
        Gui.click(UIManager.getString("OptionPane.yesButtonText"));
        Gui.click(UIManager.getString("OptionPane.noButtonText"));
        // Multiscan turns on sorting: the order dialog shows the two pages.
        ImageOrderDialog order = Gui.waitFor(ImageOrderDialog.class, d -> Gui.find(d, ImageOrderDialog.DragLabel.class, l -> true) != null);
        Gui.close(order, true);
        Gui.click("Ja");
        scan.get();
        assertEquals(List.of("portrait", "portrait"), pages("Dokument_1.pdf"));
    }

    @Test
    public void sortedAndRotatedPagesAreRecognisedAgainInTheirNewOrder() throws Exception
    {
        start();
        set("Sortieren und drehen", true);
        Future<?> scan = scan();
        ImageOrderDialog order = Gui.waitFor(ImageOrderDialog.class, d -> Gui.find(d, ImageOrderDialog.DragLabel.class, l -> true) != null);
        // Interleaves the first half with the second: with ten pages the order becomes
        // 1,6,2,7,3,8,4,9,5,10.
        Gui.press("Sortieren 1-4-2-5-3-6");
        Gui.onEdt(() ->
        {
            // Each label carries its page file as the client property "file"; out002.tif is the
            // second scanned page.
            ImageOrderDialog.DragLabel second = Gui.find(order, ImageOrderDialog.DragLabel.class, l -> ((File) l.getClientProperty("file")).getName().equals("out002.tif"));
            order.rotate(second, (File) second.getClientProperty("file"), 90);
            return null;
        });
        Gui.close(order, true);
        Gui.click("Ja");
        scan.get();
        // 1,6,2,7,3,8,4,9,5,10: the second page, turned, is now the third.
        assertEquals(List.of("portrait", "portrait", "landscape", "portrait", "portrait", "portrait", "portrait", "portrait", "portrait", "portrait"), pages("Dokument_1.pdf"));
    }
}
