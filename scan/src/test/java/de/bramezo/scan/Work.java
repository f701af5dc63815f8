package de.bramezo.scan;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import de.bramezo.util.rcp.RCPUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * The working folder the program runs in during the tests (surefire's workingDirectory,
 * target/work), and the documents the tests feed it.
 */
class Work
{
    /** Where the openPdfCommand of the tests copies the file that the program opens. */
    static final File OPENED = new File("opened").getAbsoluteFile();
    static final File SOURCES = new File("../..");

    /**
     * Empties the working folder and puts the sample files there. With settings, also a
     * config.properties: the sample, the SANE test device, an openPdfCommand that copies to
     * OPENED, and the settings given.
     */
    static void prepare(String... settings) throws IOException
    {
        for (File f : new File(".").getAbsoluteFile().listFiles())
        {
            RCPUtilities.delete(f, true);
        }
        OPENED.mkdirs();
        Files.copy(new File(SOURCES, "config.properties.sample").toPath(), Path.of("config.properties.sample"));
        Files.copy(new File(SOURCES, "docTypes.xml.sample").toPath(), Path.of("docTypes.xml.sample"));
        if(settings != null)
        {
            String config = Files.readString(Path.of("config.properties.sample"))
                    + "\nselectedScanner=test\\:0|Noname frontend-tester\nopenPdfCommand=cp\nopenPdfCommand.parameter.1=-t\n"
                    + "openPdfCommand.parameter.2=" + OPENED + "\n" + String.join("\n", settings) + "\n";
            Files.writeString(Path.of("config.properties"), config);
        }
    }

    /** A white page with the lines in large black letters. */
    static BufferedImage image(String... lines)
    {
        BufferedImage image = new BufferedImage(1240, 300 + lines.length * 90, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        for (int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], 100, 200 + i * 90);
        }
        g.dispose();
        return image;
    }

    /** A PDF whose page holds the lines as text. */
    static File pdf(File file, String... lines) throws IOException
    {
        try(PDDocument doc = new PDDocument())
        {
            PDPage page = new PDPage();
            doc.addPage(page);
            try(PDPageContentStream content = new PDPageContentStream(doc, page))
            {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                for (String line : lines)
                {
                    content.showText(line);
                    content.newLineAtOffset(0, -20);
                }
                content.endText();
            }
            doc.save(file);
        }
        return file;
    }
}
