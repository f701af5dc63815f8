/*
 * Edits an XML list of document types: a DocTypes root holding Type elements, each carrying name
 * and fileTargetName attributes and select children with pattern and parameter attributes. The
 * document is parsed once into a dom4j tree and shown in a sortable table. Selecting a row
 * rebuilds the lower panel with text fields that write straight into the chosen element. All edits
 * change only the in-memory tree until OK calls save, which writes the properties file and then
 * the XML file.
 */
package de.bramezo.scan;

import de.bramezo.gui.ModifiableTable;
import de.bramezo.gui.PartitionedPanel;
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
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class SettingsDialog extends JDialog
{
    private static final Log LOG = Log.getLogger(SettingsDialog.class);
    private File docTypeFile;
    private File confFile;
    /**
     * Shared properties object; save puts the current XML path under docTypes.file before storing
     * it to confFile.
     */
    private Properties props;
    private JTextField docTypeFilePath;
    /**
     * The tree every view edits in place; selectPath replaces it with the tree of the newly chosen
     * file.
     */
    private Document doc;
    private ModifiableTable table;
    /**
     * The most recently constructed dialog, kept so that building a new one can hide the previous
     * one.
     */
    private static SettingsDialog instance;
    /**
     * Holds the fields of the selected type; showSelects empties and refills it on every selection
     * or select change.
     */
    private PartitionedPanel typeContent;

    /**
     * If parsing fails, the error is logged and the dialog starts with no types.
     */
    public SettingsDialog(File docTypeFile, File confFile, Properties props)
    {
        // The earlier dialog is only hidden, not disposed, so just the newest one stays on screen.
        if(instance != null)
        {
            instance.setVisible(false);
        }
        instance = this;
        this.docTypeFile = docTypeFile;
        this.confFile = confFile;
        this.props = props;
        setTitle(getString("settings.text"));
        SAXReader reader = createReader();
        try
        {
            doc = reader.read(docTypeFile);
        }
        catch (DocumentException e1)
        {
            LOG.error("", e1);
            // The fallback root is named DocTypes so the /DocTypes/Type lookups still match types
            // added later.
            doc = DocumentHelper.createDocument(DocumentHelper.createElement("DocTypes"));
        }
        createViews();
    }
    /** Creates a reader that does not resolve external entities or DTDs. */
    private SAXReader createReader()
    {
        SAXReader reader = new SAXReader();
        try
        {
            // setFeature throws on the first unsupported feature, so the features after it stay
            // unset and the reader is still returned.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e)
        {
            LOG.error("", e);
        }
        return reader;
    }
    private void createViews()
    {
        // Two columns: a label followed by its field on each row.
        PartitionedPanel pp = new PartitionedPanel(2);
        getContentPane().add(pp);
        JLabel label;
        label = new JLabel(getString("docTypeFile.text"));
        pp.add(label);
        docTypeFilePath = new JTextField(30);
        docTypeFilePath.setText(docTypeFile.getPath());
        // Disabled so the path can change only through the chooser button, which keeps it in step
        // with doc.
        docTypeFilePath.setEnabled(false);
        JButton button = new JButton("...");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectPath();
            }
        });
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout(5,5));
        p.add(docTypeFilePath, BorderLayout.CENTER);
        p.add(button, BorderLayout.EAST);
        pp.add(p);
        pp.addSeparator("Types");
        table = new ModifiableTable();
        table.setEditButtonVisible(false);
        DocTypeTableModel model = new DocTypeTableModel(doc);
        table.setModel(model);
        // With sorting on, view rows differ from model rows, which is why every selected row is
        // converted before use.
        table.getTable().setAutoCreateRowSorter(true);
        table.setSingleSelection(true);
        ListSelectionModel lsm = table.getTable().getSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int row = SettingsDialog.this.table.getSelectedRow();
                // The row is -1 when the selection is cleared, for example after a data change;
                // the lower panel is then left as it was.
                if(row >= 0)
                {
                    row = SettingsDialog.this.table.getTable().convertRowIndexToModel(row);
                    // XPath positions are 1-based, so model row 0 maps to Type[1]; this relies on
                    // model row i being the (i+1)-th Type child of the root.
                    Element type = (Element)SettingsDialog.this.doc.selectSingleNode("/DocTypes/Type["+(row+1)+"]");
                    showSelects(type);
                }
            }
        });
        table.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The table's model of now: choosing another file in selectPath sets a new one.
                DocTypeTableModel lmodel = (DocTypeTableModel) SettingsDialog.this.table.getModel();
                if("ADD".equals(e.getActionCommand()))
                {
                    // The new Type has no attributes and is appended after all others; its model
                    // row is turned into the view row of the sorted table.
                    SettingsDialog.this.doc.getRootElement().addElement("Type");
                    // Makes the model re-read its rows so the appended Type appears before its
                    // view row is looked up.
                    lmodel.fireTableDataChanged();
                    int last = SettingsDialog.this.table.getTable().convertRowIndexToView(lmodel.getRowCount() - 1);
                    SettingsDialog.this.table.getTable().setRowSelectionInterval(last, last);
                }
                else if("REMOVE".equals(e.getActionCommand()))
                {
                    int row = SettingsDialog.this.table.getSelectedRow();
                    // With nothing selected, REMOVE does nothing.
                    if(row >= 0)
                    {
                        row = SettingsDialog.this.table.getTable().convertRowIndexToModel(row);
                        Element type = (Element)SettingsDialog.this.doc.selectSingleNode("/DocTypes/Type["+(row+1)+"]");
                        // Takes the element out of the tree, so the next save no longer writes it.
                        type.detach();
                        lmodel.fireTableDataChanged();
                    }
                }
            }
        });
        table.setPreferredSize(new Dimension(700, 200));
        pp.add(table, 1, 2,1, 1.0, 1.0);

        pp.addSeparator("Configuration");
        // Five columns match one select row: pattern label, pattern field, parameter label,
        // parameter field and the minus button.
        typeContent = new PartitionedPanel(5);
        typeContent.setIndentSize(5);
        JScrollPane sp = new JScrollPane(typeContent);
        sp.setPreferredSize(new Dimension(700, 200));
        pp.add(sp,  1, 2, 1, 1.0, 1.0);
        
        JButton b = new JButton(getString("OK.text"));
        pp.add(b);
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(save())
                {
                    // The dialog stays open when saving fails, so the edits are kept and can be
                    // saved again.
                    SettingsDialog.this.setVisible(false);
                }
            }
        });
        if(table.getModel().getRowCount() > 0)
        {
            // Selecting the first row fires the selection listener, which fills the lower panel
            // for that type.
            table.getTable().setRowSelectionInterval(0, 0);
        }
    }
    /**
     * A save dialog lets a file be chosen that does not exist yet. docTypeFile changes only once
     * the chosen file has been parsed. If parsing fails, the path, doc and the table stay as they
     * were.
     */
    protected void selectPath()
    {
        // getAbsoluteFile gives a relative path a parent folder, so the chooser opens where the
        // current file lies.
        JFileChooser fc = new JFileChooser(docTypeFile.getAbsoluteFile().getParentFile());
        fc.setSelectedFile(docTypeFile);
        int ret = fc.showSaveDialog(this);
        if(ret == JFileChooser.APPROVE_OPTION)
        {
            if(fc.getSelectedFile() != null)
            {
                SAXReader reader = createReader();
                try
                {
                    doc = reader.read(fc.getSelectedFile());
                    docTypeFile = fc.getSelectedFile();
                    table.setModel(new DocTypeTableModel(doc));
                    docTypeFilePath.setText(docTypeFile.getPath());
                    // The old fields point into the previous tree, so the panel is cleared;
                    // selecting row 0 below rebuilds it for the new tree.
                    typeContent.removeAll();
                    if(table.getModel().getRowCount() > 0)
                    {
                        table.getTable().setRowSelectionInterval(0, 0);
                    }
                }
                catch (DocumentException e)
                {
                    LOG.error("", e);
                }
            }
        }
    }
    /**
     * Binds one text field to one attribute of one element: the constructor copies the current
     * value into the field, and each key release copies the field back.
     */
    class AttributeKeyAdapter extends KeyAdapter
    {
        JTextField field;
        Element element;
        String attribute;
        public AttributeKeyAdapter(JTextField field, final Element element, final String attribute)
        {
            this.field = field;
            this.element = element;
            this.attribute = attribute;
            field.setText(element.attributeValue(attribute));
        }
        public void keyReleased(KeyEvent e)
        {
            super.keyReleased(e);
            // Writes the whole field text on every key release and replaces any earlier value, so
            // clearing the field leaves the attribute present with an empty value.
            element.addAttribute(attribute, field.getText());
        }
    }
    /**
     * Rebuilds typeContent for one Type: two rows for name and fileTargetName, then one row per
     * select child, then a plus button.
     */
    protected void showSelects(final Element type)
    {
        typeContent.removeAll();
        JLabel label;
        JTextField tf;
        
        label = new JLabel("Name");
        typeContent.add(label);
        tf = new JTextField(30);
        tf.addKeyListener(new AttributeKeyAdapter(tf, type, "name"));
        typeContent.add(tf);
        typeContent.breakRow();
        label = new JLabel("Filename");
        typeContent.add(label);
        tf = new JTextField(30);
        tf.addKeyListener(new AttributeKeyAdapter(tf, type, "fileTargetName"));
        typeContent.add(tf);
        typeContent.breakRow();

        // Only direct select children are found, in document order.
        List selects = type.selectNodes("select");
        for(int i = 0; i < selects.size(); i++)
        {
            final Element select = (Element)selects.get(i);
            label = new JLabel("Pattern");
            typeContent.add(label);
            tf = new JTextField(30);
            tf.addKeyListener(new AttributeKeyAdapter(tf, select, "pattern"));
            typeContent.add(tf);
            label = new JLabel("Parameter");
            typeContent.add(label);
            tf = new JTextField(10);
            tf.addKeyListener(new AttributeKeyAdapter(tf, select, "parameter"));
            typeContent.add(tf);
            JButton minusButton = new JButton("-");
            typeContent.add(minusButton);
            minusButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The panel is rebuilt after removal so no fields remain bound to the removed
                    // select.
                    type.remove(select);
                    showSelects(type);
                }
            });
        }
        JButton addSelect = new JButton("+");
        addSelect.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The new select has no attributes and is appended last; the rebuild shows it with
                // empty fields.
                type.addElement("select");
                SettingsDialog.this.showSelects(type);
            }
        });
        typeContent.add(addSelect);
    }

    /**
     * Records the chosen XML path in the properties, so the next start uses that file. The
     * properties are written first; if that fails, the XML is not written. A failure is shown and
     * gives false.
     */
    protected boolean save()
    {
        // Set before storing so the written properties already carry the path that is about to be
        // written.
        props.setProperty("docTypes.file", docTypeFile.getPath());
        try
        {
            // Replaces the whole configuration file with the current contents of props.
            OutputStream os = new FileOutputStream(confFile);
            props.store(os, null);
            os.close();
            os = new FileOutputStream(docTypeFile);
            // Pretty printing indents the XML; the file written here is the one read again by the
            // constructor or selectPath.
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer = new XMLWriter( os, format);
            writer.write(doc);
            writer.close();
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
        // The bundle is looked up through Localizer on every call; keys such as settings.text and
        // OK.text come from it.
        return Localizer.getInstance("/localization/de.bramezo.scan").getString(key);
    }
}
