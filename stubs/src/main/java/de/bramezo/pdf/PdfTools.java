/*
 * Stand-in for the maker's library de.bramezo.pdf, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.pdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDF helpers over PDFBox.
 */
public class PdfTools
{
    /**
     * All the text of the document.
     */
    public static String getText(PDDocument doc) throws IOException
    {
        return new PDFTextStripper().getText(doc);
    }

    /**
     * The page as an image at 300 dpi.
     */
    public static BufferedImage pdfToImage(PDDocument doc, int pageIndex) throws IOException
    {
        return new PDFRenderer(doc).renderImageWithDPI(pageIndex, 300);
    }

    /**
     * Writes one PDF of all pages of the PDFs in list order.
     */
    public static void concatPdfs(File target, List<File> pdfs) throws IOException
    {
        PDFMergerUtility merger = new PDFMergerUtility();
        for (File pdf : pdfs)
        {
            merger.addSource(pdf);
        }
        merger.setDestinationFileName(target.getAbsolutePath());
        merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
    }
}
