/*
 * Drives the running program through its Swing windows to check two things: how documents are
 * identified by the rules file and filed under names built from their values, and how the settings
 * dialog edits and saves those rules. Each test empties the working folder with Work.prepare,
 * builds PDFs with known text, starts the program through Gui, and answers its dialogs in the
 * order the program raises them, so a step out of order waits on a window that never comes.
 * Helpers that touch components do so inside Gui.onEdt. Results are read back from the archive
 * folders, the folder of opened files, docTypes.xml and config.properties.
 */
package de.bramezo.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import de.bramezo.gui.ModifiableTable;

public class JScanIdentifyTest
{
    /**
     * Button labels come from the look and feel's defaults, so the clicks find them in whatever
     * language those defaults use.
     */
    private static final String OK = UIManager.getString("OptionPane.okButtonText");
    private static final String CANCEL = UIManager.getString("OptionPane.cancelButtonText");
    /**
     * The current year as text; the Kontoauszug file carries no date and is expected under archiv/
     * with this year, while the dated invoices go under archiv/2024.
     */
    private static final String YEAR = "" + new GregorianCalendar().get(Calendar.YEAR);

    /**
     * Disposes every window after each test so the next test's waitFor calls cannot match a frame
     * or dialog left over from this one.
     */
    @AfterEach
    public void closeWindows()
    {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    /**
     * A PDF holding an invoice date and a sum; as the first test's assertions show, 12.03.2024 and
     * 123,45 lead to archiv/2024/Rechnung_12.03.2024_123,45.pdf.
     */
    private static File invoice(String name, String date) throws Exception
    {
        return Work.pdf(new File(name), "Ihre Rechnung vom " + date + " bitte bezahlen", "Summe 123,45");
    }

    /** Types the text into the field, as the settings take it on each key. */
    private static void type(JTextField field, String text) throws Exception
    {
        Gui.onEdt(() ->
        {
            field.setText(text);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
            // onEdt takes a task that yields a value, so a task done only for its effect returns
            // null.
            return null;
        });
    }

    private static void selectRow(JTable table, String name) throws Exception
    {
        Gui.onEdt(() ->
        {
            // Selects every row whose first column equals the name; with duplicates the last match
            // stays selected, since each setRowSelectionInterval call replaces the selection.
            for (int row = 0; row < table.getRowCount(); row++)
                if(name.equals(table.getValueAt(row, 0)))
                    table.setRowSelectionInterval(row, row);
            return null;
        });
    }

    /** Starts the program without files and opens its settings. */
    private static SettingsDialog openSettings() throws Exception
    {
        // Waits on the future that Gui.start returns before searching for the main window.
        Gui.start().get();
        JScan jscan = Gui.waitFor(JScan.class, f -> true);
        AbstractButton open = Gui.find(jscan, AbstractButton.class, b -> "Einstellungen".equals(b.getText()));
        Gui.onEdt(() ->
        {
            // The click is queued with invokeLater so the onEdt call returns first; if the
            // settings dialog is modal, showing it inside the task would hold the task until the
            // dialog closed.
            SwingUtilities.invokeLater(open::doClick);
            return null;
        });
        return Gui.waitFor(SettingsDialog.class, d -> true);
    }

    /** Chooses the file as the settings' rules file. */
    private static void choose(File file) throws Exception
    {
        Gui.press("...");
        JFileChooser chooser = Gui.waitFor(JFileChooser.class, c -> true);
        Gui.onEdt(() ->
        {
            chooser.setSelectedFile(file);
            // approveSelection commits the file as if the user had confirmed the chooser.
            chooser.approveSelection();
            return null;
        });
    }

    /** The fields of the chosen type in the settings, from its name down. */
    private static List<JTextField> fields(SettingsDialog settings, ModifiableTable types) throws Exception
    {
        return Gui.onEdt(() ->
        {
            List<JTextField> ret = new ArrayList<>();
            // The predicate always yields false, so no single field counts as the match, while ret
            // collects each field tested; only showing, enabled fields outside the types table are
            // kept, which leaves out hidden fields and the table's own editor.
            Gui.find(settings, JTextField.class, f -> f.isShowing() && f.isEnabled() && f.getParent() != types.getTable() && ret.add(f) && false);
            return ret;
        });
    }

    private static List<String> names(File dir)
    {
        // dir.list() gives names in no set order; copying them into a mutable list lets them be
        // sorted.
        List<String> ret = new ArrayList<>(List.of(dir.list()));
        // Natural String order puts capitals before lower case, so "Rechnung_..." sorts before
        // "beides.pdf" and "jscan...".
        ret.sort(null);
        return ret;
    }

    @Test
    public void theTypeNamesTheFileAskingForMissingValuesAndExistingNames() throws Exception
    {
        Work.prepare();
        File invoice = invoice("rechnung.pdf", "12.03.2024");
        File either = Work.pdf(new File("beides.pdf"), "Ihre Rechnung und Kontostand anbei");
        // The clicks below rely on the six files being handled in the order given: four invoices,
        // then two files that mention both Rechnung and Kontoauszug.
        Future<?> run = Gui.start(invoice.getPath(), invoice.getPath(), invoice.getPath(), invoice.getPath(), either.getPath(), either.getPath());
        // First invoice: saved as Rechnung_12.03.2024_123,45.pdf.
        Gui.click("Ja");
        Gui.click("Ja");
        // Second invoice: the name already exists, so appending a number gives
        // Rechnung_12.03.2024_123,45_1.pdf.
        Gui.click("Nummer anhängen");
        // Before the third invoice is confirmed, the first archived file is replaced by three
        // bytes, so a later overwrite can be told apart from no write.
        Files.writeString(Path.of("archiv/2024/Rechnung_12.03.2024_123,45.pdf"), "alt");
        Gui.click("Ja");
        // Closing the question saves nothing: the file there keeps its 3 bytes.
        JOptionPane exists = Gui.waitFor(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith("Die Datei gibt es schon"));
        Gui.close(SwingUtilities.getWindowAncestor(exists), true);
        // Fourth invoice: asked again about the existing file and overwritten by the click below,
        // as the length check at the end confirms.
        Gui.click("Ja");
        assertEquals(3, new File("archiv/2024/Rechnung_12.03.2024_123,45.pdf").length());
        Gui.click("Überschreiben");
        // Rechnung and Kontoauszug score the same: the user chooses.
        JTable choice = Gui.waitFor(JTable.class, t -> t.getRowCount() == 2 && "Kontoauszug".equals(t.getValueAt(1, 0)));
        selectRow(choice, "Kontoauszug");
        Gui.click(OK);
        Gui.click("Ja");
        // The Kontoauszug type asks for a value named NUMMER that the text does not give; 7 yields
        // Kontoauszug_7.pdf under this year's folder.
        JOptionPane ask = Gui.waitFor(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("NUMMER"));
        type(Gui.find(ask, JTextField.class, f -> true), "7");
        Gui.click(OK);
        // A cancelled value saves nothing and asks no more.
        selectRow(Gui.waitFor(JTable.class, t -> t.getRowCount() == 2 && "Kontoauszug".equals(t.getValueAt(1, 0))), "Kontoauszug");
        Gui.click(OK);
        Gui.click("Ja");
        Gui.message("NUMMER");
        Gui.click(CANCEL);
        // Waits for all six files to be handled, failing with a timeout after two minutes rather
        // than hanging.
        run.get(2, TimeUnit.MINUTES);
        // The third invoice added nothing, so only the first name and its _1 variant exist.
        assertEquals(List.of("Rechnung_12.03.2024_123,45.pdf", "Rechnung_12.03.2024_123,45_1.pdf"), names(new File("archiv/2024")));
        assertTrue(new File("archiv/2024/Rechnung_12.03.2024_123,45.pdf").length() > 3);
        assertEquals(List.of("Kontoauszug_7.pdf"), names(new File("archiv/" + YEAR)));
        // Unsaved, the recognised invoice is opened from the temporary folder.
        List<String> opened = names(Work.OPENED);
        // The cancelled file appears under its own name beides.pdf, and capitals sorting first
        // puts the temporary jscan file fifth.
        assertEquals(List.of("Kontoauszug_7.pdf", "Rechnung_12.03.2024_123,45.pdf", "Rechnung_12.03.2024_123,45_1.pdf", "beides.pdf"), opened.subList(0, 4));
        assertTrue(opened.get(4).startsWith("jscan"));
    }

    @Test
    public void aBrokenRuleOpensTheSettingsAndIdentifiesAgainOnceMended() throws Exception
    {
        Work.prepare();
        // Dropping the closing parenthesis of each (\\d+) group leaves an unclosed group that
        // cannot be compiled; the message names rule number 2.
        Files.writeString(Path.of("docTypes.xml"), Files.readString(Path.of("docTypes.xml.sample")).replace("(\\d+)", "(\\d+"));
        Future<?> run = Gui.start(invoice("rechnung.pdf", "12.03.2024").getPath());
        assertEquals("Fehler im Regelwerk. Regel Nummer 2", Gui.message("Fehler im Regelwerk"));
        Gui.click(OK);
        SettingsDialog settings = Gui.waitFor(SettingsDialog.class, d -> true);
        selectRow(Gui.find(settings, JTable.class, t -> true), "Kontoauszug");
        // The broken pattern's field is found by its text, and the full Kontoauszug pattern is
        // typed in its place.
        type(Gui.waitFor(JTextField.class, f -> f.getText().endsWith("(\\d+")), "Kontoauszug\\s+Nr\\.?\\s*(\\d+)");
        Gui.click("OK");
        Gui.click("Ja");
        // Once the settings are saved, the waiting invoice is identified again and archived.
        run.get();
        assertTrue(new File("archiv/2024/Rechnung_12.03.2024_123,45.pdf").exists());
        // The trailing quote checks that the pattern was written whole as an attribute value.
        assertTrue(Files.readString(Path.of("docTypes.xml")).contains("Kontoauszug\\s+Nr\\.?\\s*(\\d+)\""));
    }

    @Test
    public void anUnreadableRulesFileOpensTheSettingsWithNoTypesToBeginAgain() throws Exception
    {
        Work.prepare();
        // A rules file cut off mid-tag cannot be parsed at all, unlike the single bad rule of the
        // previous test.
        Files.writeString(Path.of("docTypes.xml"), "<DocTypes><Type");
        Future<?> run = Gui.start(invoice("rechnung.pdf", "12.03.2024").getPath());
        Gui.message("Fehler im Regelwerk");
        Gui.click(OK);
        SettingsDialog settings = Gui.waitFor(SettingsDialog.class, d -> true);
        // With no types loaded, a type is added; waiting for its jahr() field makes sure the new
        // type's fields are showing before they are collected.
        Gui.press("Hinzufügen");
        Gui.waitFor(JTextField.class, f -> "jahr()".equals(f.getText()));
        List<JTextField> fields = fields(settings, Gui.find(settings, ModifiableTable.class, t -> true));
        type(fields.get(0), "Rechnung");
        // Field 0 holds the type name and field 1 the target path; the new type's defaults fill
        // ${JAHR} and ${DATUM}, giving archiv/2024/R_12.03.2024.pdf for the invoice.
        type(fields.get(1), "archiv/${JAHR}/R_${DATUM}.pdf");
        Gui.click("OK");
        Gui.click("Ja");
        run.get();
        assertTrue(new File("archiv/2024/R_12.03.2024.pdf").exists());
    }

    @Test
    public void aRulesFileThatCannotBeReadOrWrittenIsNotTaken() throws Exception
    {
        Work.prepare();
        File broken = new File("kaputt.xml").getAbsoluteFile();
        Files.writeString(broken.toPath(), "<DocTypes><Type");
        SettingsDialog settings = openSettings();
        // The unreadable file is offered as the rules file; the types already in the dialog are
        // kept, and the file itself is left unchanged, as the last assertion checks.
        choose(broken);
        // Saving to the rules file fails: the error shows and the settings stay open.
        Files.delete(Path.of("docTypes.xml"));
        // A folder under the rules file's name makes the save fail.
        new File("docTypes.xml").mkdir();
        Gui.press("OK");
        Gui.close(SwingUtilities.getWindowAncestor(Gui.waitFor(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("docTypes.xml"))), true);
        assertTrue(Gui.onEdt(settings::isShowing));
        // Removing the folder lets the next OK save.
        new File("docTypes.xml").delete();
        Gui.click("OK");
        // Three types are saved to docTypes.xml, none of them taken from the broken file.
        assertEquals(3, new SAXReader().read(new File("docTypes.xml")).selectNodes("/DocTypes/Type").size());
        assertEquals("<DocTypes><Type", Files.readString(broken.toPath()));
    }

    @Test
    public void settingsEditTypesAndSaveThemToTheChosenFile() throws Exception
    {
        Work.prepare();
        File other = new File("andere.xml").getAbsoluteFile();
        Files.copy(Path.of("docTypes.xml.sample"), other.toPath());
        SettingsDialog settings = openSettings();
        choose(other);
        ModifiableTable types = Gui.find(settings, ModifiableTable.class, t -> true);
        Gui.press("Hinzufügen");
        // The new type starts with datum() into DATUM and jahr() into JAHR.
        Gui.waitFor(JTextField.class, f -> "jahr()".equals(f.getText()));
        List<JTextField> fields = fields(settings, types);
        // Eight fields show for a new type; the indices used below rely on this order.
        assertEquals(8, fields.size());
        type(fields.get(0), "Vertrag");
        type(fields.get(1), "archiv/Vertrag_${DATUM}.pdf");
        type(fields.get(5), "§Vertrag§");
        type(fields.get(6), "");
        // A decimal comma is refused, as the rules read the value with Double.parseDouble.
        type(fields.get(7), "2,5");
        // The refused input leaves the field at its previous value, 1.
        assertEquals("1", fields.get(7).getText());
        type(fields.get(7), "2");
        Gui.onEdt(() ->
        {
            // The types table has its own + button; isAncestorOf skips it, so this click adds a
            // row to the chosen type.
            Gui.find(settings, AbstractButton.class, b -> "+".equals(b.getText()) && !types.isAncestorOf(b)).doClick();
            return null;
        });
        // A further field holding 1, other than fields 4 and 7 which already do, shows that the
        // added row is there.
        Gui.waitFor(JTextField.class, f -> f.isShowing() && "1".equals(f.getText()) && f != fields.get(4) && f != fields.get(7));
        Gui.onEdt(() ->
        {
            List<AbstractButton> minus = new ArrayList<>();
            // The same always-false trick collects every - button outside the types table.
            Gui.find(settings, AbstractButton.class, b -> "-".equals(b.getText()) && !types.isAncestorOf(b) && minus.add(b) && false);
            // The last - removes the row just added, so the type keeps two select entries, as
            // counted below.
            minus.get(minus.size() - 1).doClick();
            return null;
        });
        // Kopieren copies the chosen Vertrag type, which is why the name appears twice.
        Gui.press("Kopieren");
        // Removing Sonstiges leaves Rechnung, Kontoauszug and the two Vertrag types.
        selectRow(types.getTable(), "Sonstiges");
        Gui.press("Entfernen");
        Gui.click("OK");

        Document doc = new SAXReader().read(other);
        List<String> names = new ArrayList<>();
        for (Object type : doc.selectNodes("/DocTypes/Type"))
            names.add(((Element) type).attributeValue("name"));
        assertEquals(List.of("Rechnung", "Kontoauszug", "Vertrag", "Vertrag"), names);
        Element added = (Element) doc.selectSingleNode("/DocTypes/Type[3]");
        assertEquals("archiv/Vertrag_${DATUM}.pdf", added.attributeValue("fileTargetName"));
        assertEquals(2, added.selectNodes("select").size());
        Element second = (Element) added.selectSingleNode("select[2]");
        // Pattern, importance and parameter are joined with | into one string; an absent parameter
        // attribute would join as "null", so the trailing empty part shows that it was written
        // empty.
        assertEquals("§Vertrag§|2|", second.attributeValue("pattern") + "|" + second.attributeValue("importance") + "|" + second.attributeValue("parameter"));
        Properties props = new Properties();
        props.load(new FileInputStream("config.properties"));
        // The chosen rules file is kept in config.properties under docTypes.file.
        assertEquals(other.getPath(), props.getProperty("docTypes.file"));
    }
}
