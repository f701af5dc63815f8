/*
 * Modal dialog that shows scanned pages as thumbnails, which the user can reorder by drag and drop
 * or with two interleaving presets, and rotate from a right-click menu. The list passed in is
 * reordered in place, so the caller sees the new order, while a copy of the starting order feeds
 * the presets. The view is first built after the first paint and is built again after every
 * reorder. Thumbnails are cached per file, so a rebuild reads only the missing ones. Rotations
 * rewrite the file on disk and add up in rotateInfo.
 */
package de.bramezo.scan;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.TitledPanel;
import de.bramezo.gui.dnd.DnDUtilities;
import de.bramezo.gui.dnd.DragComponent;
import de.bramezo.gui.dnd.DropComponent;
import de.bramezo.log.Log;
import de.bramezo.util.Localizer;
import de.bramezo.util.rcp.ImageUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ImageOrderDialog extends JDialog
{
    private static final Log LOG = Log.getLogger(ImageOrderDialog.class);
    
    /**
     * The first ComponentTransferable constructor fills this array; getAcceptedDropFlavors reads
     * element 0, so it relies on that constructor having run.
     */
    static DataFlavor[] flavors;

    /**
     * The caller's own list, not a copy; every reorder changes it directly.
     */
    private List<File> imageFiles;
    /**
     * The order at construction time; both presets start from it, so applying one discards any
     * order made by dragging.
     */
    private List<File> originalImageFiles;
    /**
     * Thumbnails scaled to 300 by 400, filled lazily by makeUI and replaced by rotate.
     */
    private Map<File, BufferedImage> images;
    /**
     * Sum of the rotations per file modulo 360; for example, 90 and then 270 leave an entry of 0
     * rather than no entry.
     */
    private Map<File, Integer> rotateInfo = new HashMap<File, Integer>();
    private boolean initialPaint;

    public ImageOrderDialog(Window parent, List<File> imageFiles)
    {
        super(parent);
        this.images = new HashMap<File, BufferedImage>();
        setModal(true);
        this.imageFiles = imageFiles;
        this.originalImageFiles = new ArrayList<File>(imageFiles);
        getContentPane().add(new JLabel("Loading images"));
    }
    
    @Override
    public void setVisible(boolean b)
    {
        super.setVisible(b);
    }
    
    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        // paint runs on every repaint, so the flag makes makeUI run only once from here;
        // invokeLater lets the placeholder label show before the slow image loading starts.
        if(initialPaint == false)
        {
            initialPaint = true;
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        makeUI();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void makeUI() throws IOException
    {
        // Thumbnails are 300 pixels wide, so the column count is the dialog width divided by 300;
        // for example, a width of 950 gives 3 columns.
        int width = getWidth();
        TitledPanel tpanel = new TitledPanel(getString("ImageOrderDialog.helptitle.text"));
        PartitionedPanel buttons = new PartitionedPanel(3);
        JButton sort162534 = new JButton(getString("sort162534.text"));
        sort162534.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sort162534();
            }
            
        });
        buttons.add(sort162534);
        JButton sort142536 = new JButton(getString("sort142536.text"));
        sort142536.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sort142536();
            }
            
        });
        buttons.add(sort142536);
        final JPanel cpanel = new JPanel();
        cpanel.setLayout(new BorderLayout());
        PartitionedPanel panel = new PartitionedPanel(width / 300);
        JScrollPane spane = new JScrollPane(panel);
        cpanel.add(buttons, BorderLayout.NORTH);
        cpanel.add(spane, BorderLayout.CENTER);
        tpanel.setComponent(cpanel);
        panel.breakRow();
        // Files already in the cache are not read again, so a rebuild after a reorder costs only
        // the layout work.
        for(int i=0;i<imageFiles.size();i++)
        {
            final File file = imageFiles.get(i);
            BufferedImage image = images.get(file);
            if(image == null)
            {
                image = ImageIO.read(file);
                image = ImageUtilities.scaleImage(image, 300, 400, AffineTransformOp.TYPE_BICUBIC);
                images.put(file, image);
            }
            DragLabel dlabel = new DragLabel(new ImageIcon(image));
            // DragLabel.move reads this property back to find which file each label stands for.
            dlabel.putClientProperty("file", file);
            panel.add(dlabel);
            final BufferedImage img = image;
            dlabel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    super.mouseClicked(e);
                    if(SwingUtilities.isRightMouseButton(e))
                    {
                        showContextMenu(dlabel, file, img, e.getX(), e.getY());
                    }
                }
            });
        }
        getContentPane().removeAll();
        getContentPane().add(tpanel);
        revalidate();
    }
    
    /**
     * Interleaves the first half of the pages with the second half, and the first half takes the
     * extra page when the count is odd. With six pages, next starts at 3: page 4 moves to index 1,
     * then 5 moves to index 3, then 6 stays at index 5, giving 1,4,2,5,3,6. Five pages give
     * 1,4,2,5,3. With two pages or fewer the method returns without rebuilding.
     */
    protected void sort142536()
    {
        if(originalImageFiles.size() <= 2)
        {
            return;
        }
        imageFiles.clear();
        imageFiles.addAll(originalImageFiles);
        int i = 0;
        int next = imageFiles.size() / 2 + imageFiles.size() % 2;
        int end = imageFiles.size() - 1;
        while(i < end)
        {
            File f = imageFiles.remove(next);
            imageFiles.add(i + 1, f);
            i += 2;
            next++;
        }
        try
        {
            makeUI();
        }
        catch(IOException e1)
        {
            LOG.error("",e1);
        }
    }
    
    /**
     * Interleaves from both ends, taking one page from the front and then one from the back. With
     * six pages, 6 moves to index 1, then 5 to index 3, then 4 stays at index 5, giving
     * 1,6,2,5,3,4; four pages give 1,4,2,3. A single page returns without rebuilding.
     */
    protected void sort162534()
    {
        if(originalImageFiles.size() <= 1)
        {
            return;
        }
        
        imageFiles.clear();
        imageFiles.addAll(originalImageFiles);
        // last stays the last index, because each removal is matched by one insert and the list
        // size does not change.
        int last = imageFiles.size() - 1;
        int end = imageFiles.size() - 1;
        for(int i = 0;i < end; i += 2)
        {
            File f = imageFiles.remove(last);
            imageFiles.add(i + 1, f);
        }
        try
        {
            makeUI();
        }
        catch(IOException e1)
        {
            LOG.error("",e1);
        }
    }

    /**
     * The pages rotated in this dialog, each with its rotation in degrees clockwise.
     */
    public Map<File, Integer> getRotateInfo()
    {
        return rotateInfo;
    }

    /**
     * Looks the localizer up on each call and passes no substitution arguments.
     */
    private String getString(String key)
    {
        Localizer localizer = Localizer.getInstance("/localization/de.bramezo.scan");
        return localizer.getString(key, new String[0]);
    }

    /**
     * Offers rotations of 90, 180 and 270 degrees; the menu opens 5 pixels to the right of and
     * below the click point, in label coordinates.
     */
    protected void showContextMenu(JLabel label, File file, BufferedImage image, int x, int y)
    {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction(getString("rotate.right.text"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                rotate(label, file, 90);
            }
        });
        menu.add(new AbstractAction(getString("rotate.updown.text"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                rotate(label, file, 180);
            }
        });
        menu.add(new AbstractAction(getString("rotate.left.text"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                rotate(label, file, 270);
            }
        });
        menu.show(label, x + 5, y + 5);
    }

    /**
     * Rotates the full-resolution file, not the thumbnail, and writes the result back over the
     * same file in TIFF format, whatever its extension. The thumbnail is then rescaled and cached,
     * so later rebuilds show the rotated page.
     */
    protected void rotate(JLabel label, File file, int grad)
    {
        try
        {
            BufferedImage image = ImageIO.read(file);
            image = ImageUtilities.rotateImage(image, grad);
            ImageIO.write(image, "tiff", file);
            // Each turn adds to the stored total; for example, 90 and 90 give 180, and 270 and 180
            // give 90.
            rotateInfo.merge(file, grad, (a, b) -> (a + b) % 360);
            image = ImageUtilities.scaleImage(image, 300, 400, AffineTransformOp.TYPE_BICUBIC);
            images.put(file, image);
            label.setIcon(new ImageIcon(image));
            revalidate();
        }
        catch(IOException e)
        {
            LOG.error("",e);
        }
    }


    /**
     * Thumbnail that is both a drag source and a drop target, set up by DnDUtilities.init; only
     * moves are offered and accepted, and copy does nothing.
     */
    class DragLabel extends JLabel implements DragComponent, DropComponent
    {
        public DragLabel(ImageIcon imageIcon)
        {
            super(imageIcon);
            DnDUtilities.init(this);
        }

        @Override
        public boolean isStartDragOK(DragGestureEvent e)
        {
            return true;
        }

        @Override
        public DragSourceListener getDragSourceListener()
        {
            return null;
        }

        @Override
        public Transferable getTransferable()
        {
            return new ComponentTransferable(this);
        }

        @Override
        public int getDragActions()
        {
            return DnDConstants.ACTION_MOVE;
        }

        @Override
        public Component getComponent()
        {
            return this;
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent e)
        {
        }

        @Override
        public boolean isDropOK(List flavors, Point p)
        {
            return true;
        }

        /**
         * Moves the dragged file to the drop target's place in imageFiles and rebuilds. On
         * [a,b,c,d], dropping a on c removes a, finds c at index 1, and inserts at 2 because a
         * came from before c, giving [b,c,a,d]. Dropping d on b inserts at index 1, giving
         * [a,d,b,c]. A page dropped on itself is ignored.
         */
        @Override
        public void move(DropTargetDropEvent e, DataFlavor flavor, Object o)
        {
            if(o == this)
            {
                return;
            }
            File target = (File)getClientProperty("file");
            DragLabel dlabel = (DragLabel)o;
            File source = (File)dlabel.getClientProperty("file");
            int sindex = imageFiles.indexOf(source);
            imageFiles.remove(source);
            int tindex = imageFiles.indexOf(target);
            // tindex is looked up after the removal, so the increment makes a forward move land
            // after the target, while a backward move lands before it.
            if(sindex <= tindex)
            {
                tindex++;
            }
            imageFiles.add(tindex, source);
            try
            {
                makeUI();
            }
            catch(IOException e1)
            {
                e1.printStackTrace();
            }
        }

        @Override
        public void copy(DropTargetDropEvent e, DataFlavor flavor, Object o)
        {
        }

        @Override
        public int getDropActions()
        {
            return DnDConstants.ACTION_MOVE;
        }

        /**
         * Ignores the list argument and accepts only the shared local-object flavor.
         */
        @Override
        public List getAcceptedDropFlavors(List list)
        {
            List<DataFlavor> flavor = new ArrayList<DataFlavor>();
            flavor.add(ImageOrderDialog.flavors[0]);
            return flavor;
        }
    }
}
