/*
 * Shows the Type elements of a dom4j document as a read-only two-column table of each type's name
 * and fileTargetName. Rows are looked up by XPath on every call, so the table follows the
 * document's current contents.
 */
package de.bramezo.scan;

import javax.swing.table.DefaultTableModel;

import org.dom4j.Document;
import org.dom4j.Element;

class DocTypeTableModel extends DefaultTableModel
{
	private Document doc;

	public DocTypeTableModel(Document doc)
	{
		super();
		this.doc = doc;
	}
	
	@Override
	public String getColumnName(int column)
	{
		if(column == 0) return "Name";
		else if(column == 1) return "Filename";
		return null;
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	@Override
	public int getRowCount()
	{
		if(doc == null) return 0;
		return doc.selectNodes("/DocTypes/Type").size();
	}

	@Override
	public int getColumnCount()
	{
		return 2;
	}

	public int indexOf(Element element)
	{
		// Returns -1 when the element is not one of the Type nodes.
		return doc.selectNodes("/DocTypes/Type").indexOf(element);
	}
	@Override
	public Object getValueAt(int row, int column)
	{
		// XPath positions start at 1, so row 0 maps to Type[1].
		Element elem = (Element) doc.selectSingleNode("/DocTypes/Type[" + (row + 1) + "]");
		if(elem != null)
		{
			if(column == 0)
			{
				return elem.attributeValue("name");
			}
			else if(column == 1)
			{
				return elem.attributeValue("fileTargetName");
			}
		}
		return null;
	}
}
