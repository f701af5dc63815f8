/*
 * Merges several single TIFF files into one multi-page TIFF. The List overload passes its elements
 * on as an array. The array overload hands a lone input to RCPUtilities.copy; otherwise it decodes
 * each input in turn and appends it as a page through one TIFF ImageWriter with JPEG compression.
 */
package de.bramezo.scan;

import de.bramezo.util.rcp.RCPUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class TiffTool
{

    public static void concatTiffs(File target, List<File> tiffs)
            throws IOException
    {
        concatTiffs(target, tiffs.toArray(new File[tiffs.size()]));
    }
    public static void concatTiffs(File target, File... tiffs)
            throws IOException
    {
        // With exactly one input nothing is decoded or re-encoded. With two or more inputs, every
        // page is written again with JPEG compression.
        if(tiffs.length == 1 )
        {
            RCPUtilities.copy(tiffs[0], target, true);
            return;
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff");
        // Takes the first TIFF writer that ImageIO offers; if none is registered, next() throws
        // NoSuchElementException.
        ImageWriter writer = writers.next();
        ImageOutputStream out = ImageIO.createImageOutputStream(target);
        writer.setOutput(out);

        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType("JPEG");
        writer.prepareWriteSequence(null);

        // Pages are appended in array order, so the caller's order of files is the page order of
        // the target.
        for (int i = 0; i < tiffs.length; i++)
        {
            BufferedImage raster = ImageIO.read(tiffs[i]);
            IIOImage image = new IIOImage(raster, null, null);
            writer.writeToSequence(image, param);
        }
        out.close();
    }
    
    public static void main(String[] args) throws IOException
    {
        TiffTool.concatTiffs(new File("/tmp/target.tiff"), new File("/tmp/1.tiff"), new File("/tmp/2.tiff"));
    }
    
}
