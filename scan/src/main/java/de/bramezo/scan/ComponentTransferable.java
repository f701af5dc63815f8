/*
 * Wraps a dragged Swing component as transfer data under the single local-object flavor kept in
 * ImageOrderDialog.flavors. The first constructor call creates that flavor, and all later
 * instances share it. getTransferData returns the component itself without checking the flavor, so
 * a drop target in the same JVM receives the live label.
 */
package de.bramezo.scan;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;

class ComponentTransferable implements Transferable
{
    JComponent component;
    
    public ComponentTransferable(JComponent component)
    {
        this.component = component;
        try
        {
            if(ImageOrderDialog.flavors == null)
            {
                ImageOrderDialog.flavors = new DataFlavor[1];
                ImageOrderDialog.flavors[0] = new DataFlavor("application/x-java-jvm-local-objectref;class="+ImageOrderDialog.DragLabel.class.getName()); 
            }
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        } 
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        return ImageOrderDialog.flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        // Compares only against element 0, the one flavor offered.
        return flavor.equals(ImageOrderDialog.flavors[0]);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        return component;
    }
}
