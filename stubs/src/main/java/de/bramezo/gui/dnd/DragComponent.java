/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui.dnd;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceListener;

/**
 * A component that can be dragged; set up with DnDUtilities.init.
 */
public interface DragComponent
{
    /**
     * The DnDConstants actions this component offers.
     */
    int getDragActions();

    boolean isStartDragOK(DragGestureEvent e);

    Transferable getTransferable();

    /**
     * Told when the drag has ended, when not null.
     */
    DragSourceListener getDragSourceListener();

    /**
     * Called when a drag from this component has ended.
     */
    void dragDropEnd(DragSourceDropEvent e);

    Component getComponent();
}
