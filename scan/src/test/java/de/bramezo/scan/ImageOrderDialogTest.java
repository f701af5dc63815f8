/*
 * Checks ImageOrderDialog on grey 20 by 40 TIFF pages written to a temp directory. The sort
 * methods reorder the given list in place and start from the order the dialog was made with, not
 * from the last sort. Dragging one label onto another moves a page, and rotating writes the turned
 * image back to its file and sums the angles per file. The label helper searches the component
 * tree for the DragLabel whose file property names the page.
 */
package de.bramezo.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageOrderDialogTest
{
    @TempDir
    File dir;

    private List<File> pages(int count) throws Exception
    {
        List<File> files = new ArrayList<>();
        for (int i = 1; i <= count; i++)
        {
            File file = new File(dir, i + ".tif");
            ImageIO.write(new BufferedImage(20, 40, BufferedImage.TYPE_BYTE_GRAY), "tiff", file);
            files.add(file);
        }
        return files;
    }

    private static List<String> names(List<File> files)
    {
        List<String> ret = new ArrayList<>();
        files.forEach(f -> ret.add(f.getName().replace(".tif", "")));
        return ret;
    }

    private static ImageOrderDialog.DragLabel label(Container root, String name)
    {
        for (Component c : root.getComponents())
        {
            if(c instanceof ImageOrderDialog.DragLabel && ((File) ((ImageOrderDialog.DragLabel) c).getClientProperty("file")).getName().equals(name + ".tif"))
                return (ImageOrderDialog.DragLabel) c;
            if(c instanceof Container && label((Container) c, name) != null)
                return label((Container) c, name);
        }
        return null;
    }

    @Test
    public void sortsInterleaveTheHalvesOfTheOriginalOrder() throws Exception
    {
        List<File> files = pages(6);
        ImageOrderDialog dialog = new ImageOrderDialog(null, files);
        // Six pages: the first half 1-3 alternates with the second half 4-6.
        dialog.sort142536();
        assertEquals(List.of("1", "4", "2", "5", "3", "6"), names(files));
        // This works from the first order, not from 1,4,2,5,3,6: the first half alternates with
        // the second half reversed, 6,5,4.
        dialog.sort162534();
        assertEquals(List.of("1", "6", "2", "5", "3", "4"), names(files));

        List<File> five = pages(5);
        // With an odd count the first half takes the extra page: five pages split into 1-3 and
        // 4-5.
        new ImageOrderDialog(null, five).sort142536();
        assertEquals(List.of("1", "4", "2", "5", "3"), names(five));

        List<File> ten = pages(10);
        ImageOrderDialog feeder = new ImageOrderDialog(null, ten);
        feeder.sort142536();
        assertEquals(List.of("1", "6", "2", "7", "3", "8", "4", "9", "5", "10"), names(ten));
        feeder.sort162534();
        assertEquals(List.of("1", "10", "2", "9", "3", "8", "4", "7", "5", "6"), names(ten));

        List<File> nine = pages(9);
        new ImageOrderDialog(null, nine).sort142536();
        // Nine pages split into 1-5 and 6-9, so page 5 ends the list.
        assertEquals(List.of("1", "6", "2", "7", "3", "8", "4", "9", "5"), names(nine));

        List<File> two = pages(2);
        new ImageOrderDialog(null, two).sort162534();
        // Two pages: 1, then the reversed second half, which is just 2, so the order stays.
        assertEquals(List.of("1", "2"), names(two));
    }

    @Test
    public void dragMovesAPageAndRotationIsRecorded() throws Exception
    {
        List<File> files = pages(4);
        ImageOrderDialog dialog = new ImageOrderDialog(null, files);
        dialog.setSize(1024, 768);
        dialog.makeUI();
        // move is called on the drop label with the dragged one: page 1 is taken out, giving
        // 2,3,4, and put at index 2 where page 3 stood, giving 2,3,1,4.
        label(dialog.getContentPane(), "3").move(null, null, label(dialog.getContentPane(), "1"));
        assertEquals(List.of("2", "3", "1", "4"), names(files));
        // Page 4 is taken from 2,3,1,4 and put at index 1, where 3 stood: 2,4,3,1.
        label(dialog.getContentPane(), "3").move(null, null, label(dialog.getContentPane(), "4"));
        assertEquals(List.of("2", "4", "3", "1"), names(files));

        File page = files.get(0);
        // Page 2 is now first. Turns of 90 and 180 add up to 270 in the rotate info, and the file,
        // written 20 wide and 40 high, reads back 40 by 20.
        dialog.rotate(label(dialog.getContentPane(), "2"), page, 90);
        dialog.rotate(label(dialog.getContentPane(), "2"), page, 180);
        assertEquals(Map.of(page, 270), dialog.getRotateInfo());
        BufferedImage rotated = ImageIO.read(page);
        assertEquals(40, rotated.getWidth());
        assertEquals(20, rotated.getHeight());
    }
}
