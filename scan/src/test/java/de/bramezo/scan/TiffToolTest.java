/*
 * Checks TiffTool.concatTiffs on blank pages written to a JUnit temporary folder: several pages
 * are joined in the order given, and a single page is copied byte for byte.
 */
package de.bramezo.scan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TiffToolTest
{
    @TempDir
    File dir;

    /**
     * Each page is 50 pixels high and is told apart by its width, which also names its file.
     */
    private File page(int width) throws Exception
    {
        File file = new File(dir, "page" + width + ".tif");
        ImageIO.write(new BufferedImage(width, 50, BufferedImage.TYPE_INT_RGB), "tiff", file);
        return file;
    }

    @Test
    public void pagesKeepTheirOrder() throws Exception
    {
        List<File> pages = List.of(page(30), page(10), page(20));
        File target = new File(dir, "all.tif");
        TiffTool.concatTiffs(target, pages);
        List<Integer> widths = new ArrayList<>();
        try(ImageInputStream in = ImageIO.createImageInputStream(target))
        {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            // getNumImages(true) reads through the file, so every joined page is counted.
            for (int i = 0; i < reader.getNumImages(true); i++)
            {
                widths.add(reader.getWidth(i));
            }
        }
        // The input order 30, 10, 20 is not sorted, so a reordering would show.
        assertEquals(List.of(30, 10, 20), widths);
    }

    @Test
    public void oneInputIsCopiedAsIs() throws Exception
    {
        File page = page(40);
        File target = new File(dir, "one.tif");
        TiffTool.concatTiffs(target, page);
        // A single input must come out identical, not re-encoded.
        assertArrayEquals(Files.readAllBytes(page.toPath()), Files.readAllBytes(target.toPath()));
    }
}
