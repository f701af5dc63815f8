/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDropEvent;
import java.util.List;

/**
 * A component that takes drops; set up with DnDUtilities.init. Flavors are asked for only while
 * a drag is over the component.
 */
public interface DropComponent
{
    /**
     * The DnDConstants actions this component takes.
     */
    int getDropActions();

    /**
     * Of the drag's flavors given, the DataFlavors this component takes, best first.
     */
    List getAcceptedDropFlavors(List flavors);

    boolean isDropOK(List flavors, Point p);

    void move(DropTargetDropEvent e, DataFlavor flavor, Object o);

    void copy(DropTargetDropEvent e, DataFlavor flavor, Object o);

    Component getComponent();
}
