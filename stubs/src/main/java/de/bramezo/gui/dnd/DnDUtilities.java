/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComponent;

/**
 * Sets up drag and drop for DragComponents and DropComponents.
 */
public class DnDUtilities
{
    /**
     * Makes c a drag source if it is a DragComponent and a drop target if it is a DropComponent.
     */
    public static void init(JComponent c)
    {
        if(c instanceof DragComponent)
        {
            DragComponent dc = (DragComponent) c;
            DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(c, dc.getDragActions(),
                    e -> startDrag(dc, e));
        }
        if(c instanceof DropComponent)
        {
            new DropTarget(c, ((DropComponent) c).getDropActions(), new DropListener((DropComponent) c), true);
        }
    }

    private static void startDrag(DragComponent dc, DragGestureEvent e)
    {
        if(dc.isStartDragOK(e))
        {
            e.startDrag(null, dc.getTransferable(), new SourceListener(dc));
        }
    }

    /**
     * The flavor to take the drop in, or null when the drop is not wanted. Asks the drop
     * component only now, while a drag is over it.
     */
    private static DataFlavor findFlavor(DropComponent dc, DataFlavor[] current, Predicate<DataFlavor> supported,
            Point p, int action)
    {
        if((action & dc.getDropActions()) == 0)
        {
            return null;
        }
        List accepted = dc.getAcceptedDropFlavors(Arrays.asList(current));
        for (Object o : accepted)
        {
            DataFlavor f = (DataFlavor) o;
            if(supported.test(f))
            {
                return dc.isDropOK(accepted, p) ? f : null;
            }
        }
        return null;
    }

    /**
     * Tells the drag component, and its own listener if it has one, when the drag has ended.
     */
    private static class SourceListener extends DragSourceAdapter
    {
        private final DragComponent dc;

        SourceListener(DragComponent dc)
        {
            this.dc = dc;
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent e)
        {
            if(dc.getDragSourceListener() != null)
            {
                dc.getDragSourceListener().dragDropEnd(e);
            }
            dc.dragDropEnd(e);
        }
    }

    private static class DropListener extends DropTargetAdapter
    {
        private final DropComponent dc;

        DropListener(DropComponent dc)
        {
            this.dc = dc;
        }

        @Override
        public void dragEnter(DropTargetDragEvent e)
        {
            check(e);
        }

        @Override
        public void dragOver(DropTargetDragEvent e)
        {
            check(e);
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent e)
        {
            check(e);
        }

        private void check(DropTargetDragEvent e)
        {
            if(findFlavor(dc, e.getCurrentDataFlavors(), e::isDataFlavorSupported, e.getLocation(),
                    e.getDropAction()) != null)
            {
                e.acceptDrag(e.getDropAction());
            }
            else
            {
                e.rejectDrag();
            }
        }

        @Override
        public void drop(DropTargetDropEvent e)
        {
            int action = e.getDropAction();
            DataFlavor flavor = findFlavor(dc, e.getCurrentDataFlavors(), e::isDataFlavorSupported,
                    e.getLocation(), action);
            if(flavor == null)
            {
                e.rejectDrop();
                return;
            }
            e.acceptDrop(action);
            try
            {
                Object data = e.getTransferable().getTransferData(flavor);
                if(action == DnDConstants.ACTION_MOVE)
                {
                    dc.move(e, flavor, data);
                }
                else
                {
                    dc.copy(e, flavor, data);
                }
                e.dropComplete(true);
            }
            catch (UnsupportedFlavorException | IOException ex)
            {
                e.dropComplete(false);
            }
        }
    }
}
