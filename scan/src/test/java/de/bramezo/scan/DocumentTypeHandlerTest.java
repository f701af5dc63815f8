/*
 * Checks how DocumentTypeHandler picks document types. Each test writes a rules file of Type
 * elements into a fresh temp directory and matches it against a document made from a few text
 * lines. The tests cover the winning type and its target filename with parameters filled in, ties,
 * the scoreLimit type, a rule with a broken pattern, the page sort on static lists, and the NUM
 * and CURRENT_YEAR placeholders.
 */
package de.bramezo.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DocumentTypeHandlerTest
{
    @TempDir
    File dir;

    private List<DocumentTypeHandler> find(String types, String... lines) throws Exception
    {
        // The rules always go to the same file name, so each call replaces the rules of the last.
        File rules = new File(dir, "docTypes.xml");
        Files.writeString(rules.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DocTypes>" + types + "</DocTypes>");
        return DocumentTypeHandler.findMatchingHandler(rules, Work.pdf(new File(dir, "doc.pdf"), lines));
    }

    private static List<String> names(List<DocumentTypeHandler> handlers)
    {
        List<String> ret = new ArrayList<>();
        handlers.forEach(h -> ret.add(h.getName()));
        return ret;
    }

    @Test
    public void bestScoreWinsAndFillsTheName() throws Exception
    {
        // Rechnung alone is expected. Its target takes the select parameters: jahr() gives 2024
        // for JAHR, datum() gives 12.03.2024 for DATUM, betrag(§Summe§) gives 123,45 for BETRAG,
        // and the group of Kunde\s+(\d+) gives 4711 for KUNDE, so
        // dir/${JAHR}/R_${DATUM}_${BETRAG}_${KUNDE}.pdf becomes
        // dir/2024/R_12.03.2024_123,45_4711.pdf.
        List<DocumentTypeHandler> found = find(
                "<Type name='Mahnung' fileTargetName='m.pdf'><select pattern='§Mahnung§'/><select pattern='§Rechnung§'/></Type>"
                + "<Type name='Rechnung' fileTargetName='" + dir + "/${JAHR}/R_${DATUM}_${BETRAG}_${KUNDE}.pdf'>"
                + "<select pattern='§Rechnung§' importance='2'/><select pattern='datum()' parameter='DATUM'/>"
                + "<select pattern='jahr()' parameter='JAHR'/><select pattern='betrag(§Summe§)' parameter='BETRAG'/>"
                + "<select pattern='Kunde\\s+(\\d+)' parameter='KUNDE'/><select pattern='§Lieferschein§'/></Type>",
                "RECHNUNG vom 12.03.2024 an Kunde 4711", "Summe 123,45");
        assertEquals(List.of("Rechnung"), names(found));
        assertEquals(new File(dir, "2024/R_12.03.2024_123,45_4711.pdf").getAbsolutePath(), found.get(0).getTargetFilename());
    }

    @Test
    public void equalScoresGoToTheMoreMatchesOrAreAllOffered() throws Exception
    {
        String twoOfTwo = "<Type name='A'><select pattern='§Brief§'/><select pattern='§Anlage§'/></Type>";
        String oneWithWeight = "<Type name='B'><select pattern='§Brief§' importance='2'/><select pattern='§Mahnung§'/></Type>";
        // B's weighted select matches but its other select does not, while A matches both of its
        // selects; only A comes back.
        assertEquals(List.of("A"), names(find(oneWithWeight + twoOfTwo, "Brief mit Anlage")));
        String sameAsA = "<Type name='C'><select pattern='§Anlage§'/><select pattern='§Brief§'/></Type>";
        // C has the same selects as A in another order, so both come back, in the order they stand
        // in the rules, whether the text matches them or not.
        assertEquals(List.of("A", "C"), names(find(twoOfTwo + sameAsA, "Brief mit Anlage")));
        assertEquals(List.of("A", "C"), names(find(twoOfTwo + sameAsA, "Nichts davon")));
    }

    @Test
    public void theScoreLimitTypeTakesWhatScoresBelowIt() throws Exception
    {
        String types = "<Type name='Rest' scoreLimit='0.6'/>"
                + "<Type name='Brief'><select pattern='§Brief§'/><select pattern='§Anlage§'/></Type>";
        // 'Ein Brief' matches one of Brief's two selects and the scoreLimit type Rest is returned;
        // with both matched, Brief is.
        assertEquals(List.of("Rest"), names(find(types, "Ein Brief")));
        assertEquals(List.of("Brief"), names(find(types, "Ein Brief mit Anlage")));
    }

    @Test
    public void aBrokenRuleTellsItsNumber() throws Exception
    {
        // The second Type's pattern has an unclosed group; the exception reports index 2, so Type
        // indexes count from 1.
        DocumentTypeException e = assertThrows(DocumentTypeException.class, () -> find(
                "<Type name='A'><select pattern='§Brief§'/></Type><Type name='B'><select pattern='Betrag (\\d+'/></Type>",
                "Ein Brief"));
        assertEquals(2, e.getIndex());
    }

    @Test
    public void theSortInterleavesTheHalvesOfEightPages()
    {
        // The sort reads the static originalImageFiles and writes imageFiles, so the list is set
        // on the class first. Eight pages split into 1-4 and 5-8, taken in turn.
        DocumentTypeHandler.originalImageFiles = new ArrayList<>(List.of("1", "2", "3", "4", "5", "6", "7", "8"));
        DocumentTypeHandler.sort142536();
        assertEquals(List.of("1", "5", "2", "6", "3", "7", "4", "8"), DocumentTypeHandler.imageFiles);
    }

    @Test
    public void numberCountsUpToAFreeNameAndUnknownParametersStay() throws Exception
    {
        // doc1.pdf and doc2.pdf exist, so ${NUM} is expected to become 3; with no selects, both
        // types come back, A first.
        new File(dir, "doc1.pdf").createNewFile();
        new File(dir, "doc2.pdf").createNewFile();
        List<DocumentTypeHandler> found = find("<Type name='A' fileTargetName='" + dir
                + "/doc${NUM}.pdf'/><Type name='B' fileTargetName='" + dir + "/${CURRENT_YEAR}_${WER}.pdf'/>", "Ein Brief");
        assertEquals(new File(dir, "doc3.pdf").getAbsolutePath(), found.get(0).getTargetFilename());
        int year = new GregorianCalendar().get(Calendar.YEAR);
        // ${CURRENT_YEAR} becomes this year's number, while ${WER}, which no select sets, stays as
        // written.
        assertEquals(new File(dir, year + "_${WER}.pdf").getAbsolutePath(), found.get(1).getTargetFilename());
    }
}
