/*
 * Runs the whole program through Gui on three inputs with no text layer: a PNG, a PDF holding one
 * drawn image, and a two-page TIFF. The test answers the program's dialogs and checks where the
 * resulting PDFs land and how many pages they have. A second test makes recognition fail and
 * expects an error message and no output.
 */
package de.bramezo.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Files given on the command line that hold no text: they are rendered, recognised and identified.
 */
public class JScanFilesTest
{
    /**
     * Every window is disposed after each test, so a dialog left by one test cannot be found by
     * Gui.waitFor in the next.
     */
    @AfterEach
    public void closeWindows()
    {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    private static int pages(File pdf) throws Exception
    {
        try(PDDocument doc = PDDocument.load(pdf))
        {
            return doc.getNumberOfPages();
        }
    }

    @Test
    public void anImageAScannedPdfAndATiffAreRecognisedAndIdentified() throws Exception
    {
        Work.prepare();
        File png = new File("brief.png");
        ImageIO.write(Work.image("Ihre Rechnung vom 12.03.2024", "Summe 111,00"), "png", png);

        File pdf = new File("scan.pdf");
        try(PDDocument doc = new PDDocument())
        {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDImageXObject image = LosslessFactory.createFromImage(doc, Work.image("Ihre Rechnung vom 13.03.2024", "Summe 222,00"));
            try(PDPageContentStream content = new PDPageContentStream(doc, page))
            {
                // The page is 612 by 792 points. The image is drawn full width with its height
                // scaled by the same factor, and its lower edge is put at 792 minus that height,
                // so it sits at the top.
                content.drawImage(image, 0, 792 - 612 * image.getHeight() / image.getWidth(), 612, 612 * image.getHeight() / image.getWidth());
            }
            doc.save(pdf);
        }

        File tif = new File("seiten.tif");
        File first = new File("seite1.tif");
        File second = new File("seite2.tif");
        ImageIO.write(Work.image("Ihre Rechnung vom 14.03.2024"), "tiff", first);
        ImageIO.write(Work.image("Summe 333,00"), "tiff", second);
        // The two one-page TIFFs are joined into one file of two pages.
        TiffTool.concatTiffs(tif, first, second);

        Future<?> run = Gui.start(png.getPath(), pdf.getPath(), tif.getPath());
        // Three Ja dialogs are answered in turn; run.get then waits until the program ends and
        // fails the test if it threw.
        Gui.click("Ja");
        Gui.click("Ja");
        Gui.click("Ja");
        run.get();
        // The PNG and the PDF end up in archiv/2024 with one page each, and the TIFF in
        // Work.OPENED with both its pages.
        assertEquals(1, pages(new File("archiv/2024/Rechnung_12.03.2024_111,00.pdf")));
        assertEquals(1, pages(new File("archiv/2024/Rechnung_13.03.2024_222,00.pdf")));
        assertEquals(2, pages(new File(Work.OPENED, "Rechnung_14.03.2024_333,00.pdf")));
    }

    @Test
    public void aPageWhoseRecognitionFailsShowsTheError() throws Exception
    {
        Work.prepare("textRecognitionCommand=false");
        File tif = new File("seite.tif");
        ImageIO.write(Work.image("Ihre Rechnung vom 14.03.2024"), "tiff", tif);
        Future<?> run = Gui.start(tif.getPath());
        Gui.message("Unable to do Textrecognition");
        // The OK text comes from UIManager, so the button is found in any locale.
        Gui.click(UIManager.getString("OptionPane.okButtonText"));
        run.get();
        // Nothing was written to Work.OPENED.
        assertEquals(0, Work.OPENED.list().length);
    }
}
