/*
 * A Swing dialog that edits document types held in a dom4j XML tree, whose root DocTypes holds
 * Type elements, each with select children carrying pattern, parameter and importance attributes.
 * The table lists the Type elements, and selecting a row rebuilds the lower panel with text fields
 * bound to that Type and its selects. Every key release writes straight into the tree, and the
 * table buttons add, remove or copy Type elements before refreshing the model. Nothing reaches
 * disk until OK calls save, which stores the properties and then the XML. Building a new dialog
 * hides the one built before it.
 */
package de.bramezo.scan;

import de.bramezo.gui.ENumericField;
import de.bramezo.gui.ModifiableTable;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.TableManager;
import de.bramezo.gui.icons.CopyIcon;
import de.bramezo.log.Log;
import de.bramezo.util.Localizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Holds the open document and its file as shared state for the table model, every listener and
 * save; selectPath swaps both together.
 */
public class SettingsDialog extends JDialog
{
    private static final Log LOG = Log.getLogger(SettingsDialog.class);

    private File docTypeFile;
    private File confFile;
    private Properties props;
    private JTextField docTypeFilePath;
    /**
     * Read from docTypeFile in the constructor and replaced by selectPath, so listeners read this
     * field each time rather than keeping a copy.
     */
    private Document doc;
    private ModifiableTable table;
    private PartitionedPanel typeContent;
    /**
     * The most recently constructed dialog, kept so the next constructor can hide it.
     */
    private static SettingsDialog instance;
    
    public SettingsDialog(File docTypeFile, File confFile, Properties props)
    {
        // Hides the earlier dialog before this one takes its place in the static field.
        if(instance != null) instance.setVisible(false);
        instance = this;
        this.docTypeFile = docTypeFile;
        this.confFile = confFile;
        this.props = props;
        setTitle(getString("settings.text"));
        SAXReader reader = new SAXReader();
        try
        {
            doc = reader.read(docTypeFile);
        }
        catch (DocumentException e)
        {
            LOG.error("", e);
            // A missing or unreadable file starts with no types.
            doc = DocumentHelper.createDocument(DocumentHelper.createElement("DocTypes"));
        }
        createViews();
    }

    private void createViews()
    {
        PartitionedPanel p = new PartitionedPanel(2);
        getContentPane().add(p);
        p.add(new JLabel(getString("docTypeFile.text")));
        docTypeFilePath = new JTextField(30);
        docTypeFilePath.setText(docTypeFile.getPath());
        // Disabled, so the path can only change through the browse button, which also reloads the
        // document.
        docTypeFilePath.setEnabled(false);
        JButton browseButton = new JButton("...");
        browseButton.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                selectPath();
            }
        });
        JPanel pa = new JPanel();
        pa.setLayout(new BorderLayout(5, 5));
        pa.add(docTypeFilePath, BorderLayout.CENTER);
        pa.add(browseButton, BorderLayout.EAST);

        p.add(pa);

        p.addSeparator("Types");
        table = new ModifiableTable();
        table.setEditButtonVisible(false);
        DocTypeTableModel model = new DocTypeTableModel(doc);
        table.setModel(model);
        // With sorting on, view and model row indices differ, so every handler below converts the
        // selected row before it looks up an element.
        table.getTable().setAutoCreateRowSorter(true);
        table.setSingleSelection(true);
        table.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                int row = table.getSelectedRow();
                if(row >= 0)
                {
                    row = table.getTable().convertRowIndexToModel(row);
                    // XPath positions start at 1, so model row n is looked up as the (n+1)-th
                    // Type. For example, model row 2 becomes /DocTypes/Type[3].
                    Element n = (Element)doc.selectSingleNode("/DocTypes/Type["+(row+1)+"]");
                    showSelects(n);
                }
            }
        });
        
        table.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The table's model of now: choosing another file in selectPath sets a new one.
                DocTypeTableModel model = (DocTypeTableModel) table.getModel();
                if("ADD".equals(e.getActionCommand()))
                {
                    // A new Type gets no name, only two default selects with the patterns datum()
                    // and jahr().
                    Element type = doc.getRootElement().addElement("Type");
                    
                    Element s = type.addElement("select");
                    s.addAttribute("pattern", "datum()");
                    s.addAttribute("parameter", "DATUM");
                    s = type.addElement("select");
                    s.addAttribute("pattern", "jahr()");
                    s.addAttribute("parameter", "JAHR");
                    model.fireTableDataChanged();
                    // The new element's model index is converted to a view index because sorting
                    // may place it elsewhere. Selecting it fires the selection listener, which
                    // shows its fields.
                    int idx = model.indexOf(type);
                    idx = table.getTable().convertRowIndexToView(idx);
                    table.getTable().setRowSelectionInterval(idx, idx);
                }
                else if("REMOVE".equals(e.getActionCommand()))
                {
                    int row = table.getSelectedRow();
                    if(row >= 0)
                    {
                        row = table.getTable().convertRowIndexToModel(row);
                        Element type = (Element)doc.selectSingleNode("/DocTypes/Type["+(row+1)+"]");
                        // Removes the Type from the tree itself, so save no longer writes it.
                        type.detach();
                        model.fireTableDataChanged();
                    }
                }
                else if("COPY".equals(e.getActionCommand()))
                {
                    int row = table.getSelectedRow();
                    if(row >= 0)
                    {
                        row = table.getTable().convertRowIndexToModel(row);
                        Element type = (Element)doc.selectSingleNode("/DocTypes/Type["+(row+1)+"]");
                        // createCopy gives a deep, parentless copy. Adding it to the same parent
                        // appends it after the last Type.
                        Element copy = type.createCopy();
                        type.getParent().add(copy);
                        model.fireTableDataChanged();
                        int idx = model.indexOf(copy);
                        idx = table.getTable().convertRowIndexToView(idx);
                        table.getTable().setRowSelectionInterval(idx, idx);
                    }
                }
            }
        });
        // Its action command, COPY, is the one the table listener above checks for.
        table.addButton("COPY", "Kopieren", new CopyIcon());
        
        table.setPreferredSize(new Dimension(700, 200));
        p.add(table, 1, 2, 1, 1.0, 1.0);
        
        p.addSeparator("Configuration");

        // Seven matches the seven components that each select row adds: three label and field
        // pairs plus its remove button.
        typeContent = new PartitionedPanel(7);
        typeContent.setIndentSize(5);
        p.add(new JScrollPane(typeContent), 1, 2, 1, 1.0, 1.0);
        

        JButton okButton = new JButton(getString("OK.text"));
        p.add(okButton);
        okButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The dialog is hidden only after save succeeds; an IO failure is shown and the
                // dialog stays open.
                if(save())
                    setVisible(false);
            }
        });

        new TableManager(table.getTable(), "settings", true);
        // Selecting the first row, when nothing is selected yet, fires the selection listener, so
        // the first type's fields appear at once.
        if(table.getModel().getRowCount() > 0)
        {
            if(table.getSelectedRow() < 0)
            {
                table.getTable().setRowSelectionInterval(0, 0);
            }
        }
    }

    protected void selectPath()
    {
        // The chooser opens in the current file's folder. A name that cannot be read as XML ends
        // in the catch below and changes nothing.
        JFileChooser fc = new JFileChooser(docTypeFile.getAbsoluteFile().getParentFile());
        fc.setSelectedFile(docTypeFile);
        if(fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            if(fc.getSelectedFile() != null)
            {
                SAXReader reader = new SAXReader();
                try
                {
                    // The path changes only once the chosen file has been read.
                    doc = reader.read(fc.getSelectedFile());
                    docTypeFile = fc.getSelectedFile();
                    // A fresh model is needed because the old one was built on the previous
                    // document.
                    table.setModel(new DocTypeTableModel(doc));
                    docTypeFilePath.setText(docTypeFile.getPath());
                    // The old fields are bound to elements of the discarded document, so they are
                    // cleared before any new row is selected.
                    typeContent.removeAll();
                    if(table.getModel().getRowCount() > 0)
                    {
                        table.getTable().setRowSelectionInterval(0, 0);
                    }
                }
                catch (DocumentException e1)
                {
                    LOG.error("", e1);
                }
            }           
        }
    }
   
    /**
     * Binds one text field to one attribute of an element. The constructor fills the field from
     * the attribute, and each key release copies the whole field text back. A missing importance
     * is shown as "1" but is only written once a key is released in that field.
     */
    class AttributeKeyAdapter extends KeyAdapter
    {
        JTextField field;
        Element element;
        String attribute;

        public AttributeKeyAdapter(JTextField field, Element element, String attribute)
        {
            this.field = field;
            this.element = element;
            this.attribute = attribute;
            String attrval = element.attributeValue(attribute);
            if(attribute.equals("importance") && attrval == null) attrval = "1";
            field.setText(attrval);
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            super.keyReleased(e);
            // dom4j's addAttribute replaces an existing value of the same name, so repeated
            // releases keep one attribute.
            element.addAttribute(attribute, field.getText());
        }
    }
    
    /**
     * Rebuilds the whole configuration panel for one Type. It runs when a row is selected and
     * again after a select is added or removed, so the fields always follow the current children.
     */
    protected void showSelects(Element type)
    {
        typeContent.removeAll();
        JLabel l = new JLabel("Name");
        typeContent.add(l);
        JTextField f = new JTextField(30);
        f.addKeyListener(new AttributeKeyAdapter(f, type, "name"));
        typeContent.add(f);

        // Starts a new row, so the name, file name and select groups each begin on their own line.
        typeContent.breakRow();
        l = new JLabel("Filename");
        typeContent.add(l);
        f = new JTextField(30);
        f.addKeyListener(new AttributeKeyAdapter(f, type, "fileTargetName"));
        typeContent.add(f);

        typeContent.breakRow();
        // Only direct children named select are listed, in document order.
        List selects = type.selectNodes("select");
        for(int i = 0; i < selects.size(); i++)
        {
            // Final, because the remove listener captures it.
            final Element select = (Element)selects.get(i);
            
            l = new JLabel("Pattern");
            typeContent.add(l);
            final JTextField pattern = new JTextField(30);
            pattern.addKeyListener(new AttributeKeyAdapter(pattern, select, "pattern"));
            pattern.setToolTipText(getString("pattern.tooltip"));
            typeContent.add(pattern);
            
            l = new JLabel("Parameter");
            typeContent.add(l);
            JTextField parameter = new JTextField(10);
            parameter.addKeyListener(new AttributeKeyAdapter(parameter, select, "parameter"));
            typeContent.add(parameter);
            
            l = new JLabel("Wichtigkeit");
            typeContent.add(l);
            ENumericField importance = new ENumericField(3);
            importance.setDecimalPointNumber(2);
            importance.addKeyListener(new AttributeKeyAdapter(importance, select, "importance"));
            typeContent.add(importance);

            JButton b = new JButton("-");
            typeContent.add(b);
            b.addActionListener(new ActionListener()
            {
                
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Removes the select from the tree, then redraws, so the panel no longer shows
                    // fields bound to the removed element.
                    type.remove(select);
                    showSelects(type);
                }
            });
        }
        JButton b = new JButton("+");
        b.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The new select has no attributes, so its pattern and parameter fields start
                // empty and its importance shows 1.
                type.addElement("select");
                showSelects(type);
            }
        });
        typeContent.add(b);
    }
    
    /**
     * Edits only live in the DOM until this runs: the chosen file path goes into the properties,
     * the properties go to the config file, then the document is written pretty-printed to the doc
     * type file. Gives false, after showing the error, when writing fails.
     */
    protected boolean save()
    {
        // The chosen path is put into the properties before they are stored, so the config file
        // names the doc type file being written.
        props.setProperty("docTypes.file", docTypeFile.getPath());
        try
        {
            OutputStream os = new FileOutputStream(confFile);
            props.store(os, null);
            os.close();
            
            os = new FileOutputStream(docTypeFile);
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter xmlWriter = new XMLWriter(os, format);
            // Writes the whole tree, including every attribute set by the key listeners since
            // loading.
            xmlWriter.write(doc);
            xmlWriter.close();
            os.close();
            return true;
        }
        catch (IOException e)
        {
            LOG.error("", e);
            JOptionPane.showMessageDialog(this, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    private String getString(String key)
    {
        // Looks the key up in the scan localization bundle, passing no substitution arguments.
        return Localizer.getInstance("/localization/de.bramezo.scan").getString(key, new String[0]);
    }

}
