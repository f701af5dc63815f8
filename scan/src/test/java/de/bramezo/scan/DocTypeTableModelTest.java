/*
 * Checks that DocTypeTableModel reads its rows live from the document's Type elements, with name
 * in column 0 and fileTargetName in column 1, no editable cells, and zero rows for a null
 * document.
 */
package de.bramezo.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

public class DocTypeTableModelTest
{
    @Test
    public void rowsFollowTheTypesOfTheDocument() throws Exception
    {
        Document doc = DocumentHelper.parseText("<DocTypes><Type name='A' fileTargetName='a.pdf'/><Type name='B'/></DocTypes>");
        DocTypeTableModel model = new DocTypeTableModel(doc);
        assertEquals(2, model.getRowCount());
        assertEquals("A", model.getValueAt(0, 0));
        assertEquals("a.pdf", model.getValueAt(0, 1));
        // Type B has no fileTargetName, so its cell is null.
        assertNull(model.getValueAt(1, 1));
        assertFalse(model.isCellEditable(0, 0));

        // The Type is added to the document after the model is built, and the model shows it at
        // once as row 2, with no fire call.
        Element added = doc.getRootElement().addElement("Type").addAttribute("name", "C");
        assertEquals(3, model.getRowCount());
        assertEquals(2, model.indexOf(added));
        assertEquals("C", model.getValueAt(2, 0));
        assertEquals(0, new DocTypeTableModel(null).getRowCount());
    }
}
