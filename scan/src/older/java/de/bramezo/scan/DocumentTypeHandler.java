/*
 * Picks a document type for a PDF from its text and builds the path to file it under.
 * findMatchingHandler converts the PDF with pdftotext -layout and loads one handler per Type
 * element of the XML config. It scores each handler as the share of its patterns found in the
 * text. A handler with a scoreLimit above zero is not scored; it serves as the fallback when the
 * best score is below that limit. Matching fills the handler's parameters from captured groups,
 * and getTargetFilename then substitutes them into its file name template. The static lists and
 * main exercise a copy of the 1-4-2-5-3-6 interleave.
 */
package de.bramezo.scan;

import de.bramezo.rre.ReadablePattern;
import de.bramezo.util.rcp.ApplicationHandler;
import de.bramezo.util.rcp.RCPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DocumentTypeHandler
{
    private List<Select> selects;
    private String fileName;
    private Map<String, String> parameters;
    private String name;
    private double score;
    private double scoreLimit;
    
    /**
     * With the input 1,3,2,4, the interleave moves index 2 to index 1 and then leaves index 3 in
     * place, so main prints [1, 2, 3, 4].
     */
    public static void main(String[] args)
    {
        originalImageFiles.add("1");
        originalImageFiles.add("3");
        originalImageFiles.add("2");
        originalImageFiles.add("4");
        sort142536();
        System.out.println(imageFiles);
    }
    
    static List<String> originalImageFiles = new ArrayList<String>();
    static List<String> imageFiles = new ArrayList<String>();
    
    protected static void sort142536()
    {
        if(originalImageFiles.size() <= 2)
        {
            return;
        }
        // Replaces the list rather than clearing it, so an earlier reference to imageFiles does
        // not see the new order.
        imageFiles = new ArrayList<String>(originalImageFiles);
        int i = 0;
        int next = imageFiles.size() / 2 + imageFiles.size() % 2;
        int end = imageFiles.size() - 1;
        while(i < end)
        {
            String f = imageFiles.remove(next);
            imageFiles.add(i + 1, f);
            i += 2;
            next++;
        }
    }
    
    public static DocumentTypeHandler findMatchingHandler(File confFile, File file) throws DocumentException, IOException, InterruptedException
    {
        // The temporary text file is named after the input, and pdftotext is also searched for in
        // ./xpdf.
        File txtFile = File.createTempFile(file.getName(), ".txt");
        ApplicationHandler app = new ApplicationHandler("pdftotext");
        app.addSearchPath("./xpdf");
        app.addParameter("-layout");
        app.addParameter(file.getAbsolutePath());
        app.addParameter(txtFile.getAbsolutePath());
        app.execute(true);

        byte[] data = Files.readAllBytes(txtFile.toPath());
        txtFile.deleteOnExit();
        // Decoded with the platform default charset.
        String text = new String(data);
        List<DocumentTypeHandler> handlers = new ArrayList<DocumentTypeHandler>();
        if(confFile.exists() == false)
        {
            // A missing config is seeded from the sample in the working directory before it is
            // read.
            File sample = new File("docTypes.xml.sample");
            RCPUtilities.copy(sample, confFile);
        }
        try(InputStream in = new FileInputStream(confFile))
        {
            Reader reader = new InputStreamReader(in, "UTF-8");
            readHandlers(reader, handlers);
        }
        
        double maxScore = 0;
        DocumentTypeHandler bestMatch = null;
        DocumentTypeHandler defaultHandler = null;
        
        // Only the last handler with a scoreLimit is kept as the fallback. Ties keep the earlier
        // handler because the comparison is strict.
        for(int i=0;i<handlers.size();i++)
        {
            DocumentTypeHandler handler = handlers.get(i);
            if(handler.scoreLimit > 0)
            {
                defaultHandler = handler;
            }
            else
            {
                double score = handler.match(text);
                System.out.println("Score for " + handler.name + ": " + score);
                if(score > maxScore)
                {
                    bestMatch = handler;
                    maxScore = score;
                }
            }
         }
        // For example, a best score of 0.5 and a fallback limit of 0.6 pick the fallback with 0.6,
        // while a best score of 0.75 keeps the match. If nothing scores above zero and there is no
        // fallback, the result is null.
        if(defaultHandler != null && defaultHandler.scoreLimit > maxScore)
        {
            bestMatch = defaultHandler;
            maxScore = defaultHandler.scoreLimit;
        }
        if(maxScore > 0)
        {
            return bestMatch;
        }
        else
        {
            return null;
        }
    }

    private static void readHandlers(Reader in, List<DocumentTypeHandler> handlers) throws DocumentException
    {
        SAXReader reader = new SAXReader();
        try
        {
            // Turns off external entities and external DTD loading before the config is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch(SAXException e)
        {
            // parser does not support these features; keep its defaults
        }
        Document doc = reader.read(in);
        List<Element> types = doc.selectNodes("/DocTypes/Type");
        for(int i=0;i<types.size();i++)
        {
            Element el = types.get(i);
            DocumentTypeHandler handler = new DocumentTypeHandler(el);
            handlers.add(handler);
        }
    }

    void saveFile(File file, String targetFilename) throws IOException
    {
        File target = new File(targetFilename);
        target.getParentFile().mkdirs();
        RCPUtilities.copy(file, target);
    }

    /**
     * Fills ${KEY} placeholders from the captured parameters plus CURRENT_YEAR and CURRENT_MONTH;
     * the month is 1-based and not padded, so March gives 3. ${NUM} then counts up from 1 until
     * the name is free: with bill_1.pdf and bill_2.pdf present, bill_${NUM}.pdf yields bill_3.pdf.
     * Without ${NUM}, the path is returned even if the file exists.
     */
    String getTargetFilename()
    {
        String filename = fileName;
        parameters.put("CURRENT_YEAR", ""+new GregorianCalendar().get(GregorianCalendar.YEAR));
        parameters.put("CURRENT_MONTH", ""+(new GregorianCalendar().get(GregorianCalendar.MONTH) + 1));
        for(String key : parameters.keySet())
        {
            filename = filename.replace("${"+key+"}", parameters.get(key));
        }
        int i = 1;
        File f = new File(filename.replace("${NUM}", "" + i));
        while(f.exists() && filename.contains("${NUM}"))
        {
            i++;
            f = new File(filename.replace("${NUM}", "" + i));
        }
        return f.getAbsolutePath();
    }

    /**
     * The score is the number of patterns found divided by the number defined; for example, 3 of 4
     * give 0.75. With no patterns, 0.0/0 is NaN, which never beats maxScore. A found pattern that
     * has a parameter stores its first group, trimmed, so such a pattern needs at least one group.
     */
    private double match(String text)
    {
        int score = 0;
        for(int i=0;i<selects.size();i++)
        {
            Select select = selects.get(i);
            Matcher matcher = select.pattern.matcher(text);
            if(matcher.find())
            {
                score++;
                if(select.parameter != null)
                {
                    parameters.put(select.parameter, matcher.group(1).trim());
                }
            }
        }
        this.score = (1.0 * score) / selects.size();
        return this.score;
    }

    public DocumentTypeHandler(Element xmlConfig)
    {
        this.selects = new ArrayList<Select>();
        this.parameters = new HashMap<String, String>();
        this.fileName = xmlConfig.attributeValue("fileTargetName");
        name = xmlConfig.attributeValue("name");
        // Without a scoreLimit attribute the limit stays 0, which makes this an ordinary scored
        // handler.
        String tmp = xmlConfig.attributeValue("scoreLimit");
        if(tmp != null)
        {
            scoreLimit = Double.parseDouble(tmp);
        }
        List<Element> nodes = xmlConfig.selectNodes("select");
        for(int i=0;i<nodes.size();i++)
        {
            Element eselect = nodes.get(i);
            String patt = eselect.attributeValue("pattern"); 
            ReadablePattern pattern = null;
            try
            {
                
                // If the text does not compile as a ReadablePattern, it is used as a plain regular
                // expression.
                pattern = ReadablePattern.compile(patt);
            }
            catch(Exception e)
            {
                pattern = new ReadablePattern.Builder().addRegEx(patt).build();
            }
            Select select = new Select(pattern);
            select.parameter = eselect.attributeValue("parameter");
            selects.add(select);
        }
    }

    /**
     * One pattern, plus the optional name of the parameter that its first group is stored under.
     */
    class Select
    {
        ReadablePattern pattern;
        String parameter;
        
        public Select(ReadablePattern pattern)
        {
            this.pattern = pattern;
        }
    }

    protected String getName()
    {
        return name;
    }
}
