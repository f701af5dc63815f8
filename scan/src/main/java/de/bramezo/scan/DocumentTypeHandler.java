/*
 * Picks the document type of a PDF by extracting its text with pdftotext and scoring it against
 * pattern sets read from an XML file, with one handler per Type element. match fills score,
 * matchCount and captured parameters, and getTargetFilename later puts those parameters into the
 * type's file name template, so match must run first. A static block registers the pattern
 * language and the custom functions that every handler shares.
 */
package de.bramezo.scan;

import de.bramezo.log.Log;
import de.bramezo.rre.ReadablePattern;
import de.bramezo.rre.ReadablePattern.Builder;
import de.bramezo.rre.ReadablePattern.ReadablePatternExtension;
import de.bramezo.util.rcp.ApplicationHandler;
import de.bramezo.util.rcp.RCPUtilities;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DocumentTypeHandler
{
    private static final Log LOG = Log.getLogger(DocumentTypeHandler.class);
    
	private List<Select> selects = new ArrayList<Select>();
	private String fileName;
	/**
	 * Holds captured values keyed by the select's parameter name. match adds to it without
	 * clearing it.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	private String name;
	private double score;
	private int matchCount;
	/**
	 * Zero unless set in the XML. A positive value makes the handler a fallback that
	 * findMatchingHandler skips when scoring.
	 */
	private double scoreLimit;
	private static List<ReadablePatternExtension> extensions = new ArrayList<>();
	/**
	 * Registers the language properties plus two extra keys, then adds four pattern functions. The
	 * extra keys are set even if loading the file fails.
	 */
	static
    {
        Properties properties = new Properties();
        try
        {
            properties.load(ReadablePattern.class.getResourceAsStream("german.properties"));
        }
        catch (IOException e)
        {
            LOG.error("", e);
        }
        properties.setProperty("jahr", "year");
        properties.setProperty("monat", "month");
        Builder.addLanguage(properties);

        extensions.add(new ReadablePatternExtension()
        {
            @Override
            public String getFunctionName()
            {
                return "date";
            }

            @Override
            public void createRegEx(Builder builder, String parameters)
            {
                // Wraps the date in a capture group so match can store it as a parameter.
                builder.capture()
                        .date()
                        .captureEnd();
            }
        });
        extensions.add(new ReadablePatternExtension()
        {
            @Override
            public String getFunctionName()
            {
                return "year";
            }

            // Accepts three whitespace-bounded forms, yyyy-m-d, d/m/yyyy and d.m.yyyy. Only the
            // group of the form that matched is set, and match takes the first non-null group.
            @Override
            public void createRegEx(Builder builder, String parameters)
            {
                // Alles vor und nach dem Tag muss ein Leerzeichen sein
                // In jeder Klammer ist eine Gruppe als jahr
                builder.addRegEx("(?:(?:(?<=\\s)(\\d{4})\\-[01]{0,1}[0-9]-[0-3]{0,1}[0-9](?=\\s))|(?:(?<=\\s)[0-3]{0,1}[0-9]/[01]{0,1}[0-9]/(\\d{4})(?=\\s))|(?:(?<=\\s)[0-3]{0,1}[0-9]\\.[01]{0,1}[0-9]\\.(\\d{4})(?=\\s)))");
            }
        });
        extensions.add(new ReadablePatternExtension()
        {
            @Override
            public String getFunctionName()
            {
                return "month";
            }

            @Override
            public void createRegEx(Builder builder, String parameters)
            {
                // Uses the same three forms as year, but each group holds the month.
                builder.addRegEx("(?:(?:(?<=\\s)\\d{4}\\-([01]{0,1}[0-9])-[0-3]{0,1}[0-9](?=\\s))|(?:(?<=\\s)[0-3]{0,1}[0-9]/([01]{0,1}[0-9])/\\d{4}(?=\\s))|(?:(?<=\\s)[0-3]{0,1}[0-9]\\.([01]{0,1}[0-9])\\.\\d{4}(?=\\s)))");
            }
        });
        extensions.add(new ReadablePatternExtension()
        {
            @Override
            public String getFunctionName()
            {
                return "betrag";
            }

            @Override
            public void createRegEx(Builder builder, String parameters)
            {
                // The function's parameter text, after removeParagraph, must be followed by spaces
                // and a run of digits and commas, which is captured.
                builder.addRegEx(Builder.removeParagraph(parameters))
                        .addRegEx(" +([\\d\\,]+)");
            }
        });
    }
	
	/**
	 * When true, findMatchingHandler shows the extracted text in a dialog before matching.
	 */
	public static boolean showText = false;
	
	/**
	 * Runs sort142536 on 1, 3, 2, 4. next starts at 2, so it moves 2 to index 1 and then 4 to
	 * index 3, and prints [1, 2, 3, 4].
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
	
	/**
	 * Returns every top-scoring handler, or only the fallback handler when its limit exceeds the
	 * best score. A missing config file is first created from docTypes.xml.sample.
	 */
	public static List<DocumentTypeHandler> findMatchingHandler(File docConfig, File file)
		throws DocumentException, IOException, InterruptedException, DocumentTypeException
	{
		File tmpFile = File.createTempFile(file.getName(), ".txt");
		ApplicationHandler ah = new ApplicationHandler("pdftotext");
		ah.addSearchPath("./xpdf");
		ah.addParameter("-layout");
		ah.addParameter(file.getAbsolutePath());
		ah.addParameter(tmpFile.getAbsolutePath());
		ah.execute(true);
		byte[] data = Files.readAllBytes(tmpFile.toPath());
		tmpFile.deleteOnExit();
		String text = new String(data);
		if(showText)
		{
			JTextArea jta = new JTextArea(text);
			JScrollPane jsp = new JScrollPane(jta);
			jsp.setPreferredSize(new Dimension(800, 600));
			JOptionPane.showMessageDialog(null, jsp);
		}
		List<DocumentTypeHandler> handlers = new ArrayList<DocumentTypeHandler>();

        if(!docConfig.exists())
        {
            RCPUtilities.copy(new File("docTypes.xml.sample"), docConfig);
        }
        try(InputStream is = new FileInputStream(docConfig))
        {
            readHandlers(new InputStreamReader(is, "UTF-8"), handlers);
        }
		double bestScore = 0;
		int bestMatchCount = 0;
		List<DocumentTypeHandler> bestHandlers = new ArrayList<DocumentTypeHandler>();
		DocumentTypeHandler scoreLimitHandler = null;
		// Ties on score are broken by matchCount, and ties on both keep all tied handlers. Both
		// best values start at 0, so a file that matches nothing returns every handler without a
		// scoreLimit.
		for(int i = 0; i < handlers.size(); i++)
		{
			DocumentTypeHandler handler = handlers.get(i);
			if(handler.scoreLimit > 0)
			{
				// If several handlers have a scoreLimit, the last one in the file is kept.
				scoreLimitHandler = handler;
				continue;
			}
			double score = handler.match(text);
			int matchCount = handler.getMatchCount();
			LOG.debug("Score for " + handler.name + ": " + score);
			if(score > bestScore)
			{
				bestHandlers.clear();
				bestHandlers.add(handler);
				bestScore = score;
				bestMatchCount = matchCount;
			}
			else if(score == bestScore)
			{
				if(matchCount > bestMatchCount)
				{
					bestHandlers.clear();
					bestHandlers.add(handler);
					bestMatchCount = matchCount;
				}
				else if(matchCount == bestMatchCount)
				{
					bestHandlers.add(handler);
				}
			}
		}
		// Example: a limit of 0.5 against a best score of 0.4 returns the fallback alone. At a
		// best score of 0.5 or above, the scored handlers stay.
		if(scoreLimitHandler != null && scoreLimitHandler.scoreLimit > bestScore)
		{
			bestHandlers.clear();
			bestHandlers.add(scoreLimitHandler);
			bestScore = scoreLimitHandler.scoreLimit;
		}
        return bestHandlers;
	}
	
	/**
	 * Handlers are added in document order. A pattern error aborts with the Type's 1-based
	 * position, leaving earlier handlers in the list. Other exceptions, such as a malformed number
	 * attribute, propagate unwrapped.
	 */
	private static void readHandlers(Reader reader, List<DocumentTypeHandler> handlers) throws DocumentException, DocumentTypeException
	{
		SAXReader saxReader = new SAXReader();
		Document doc = saxReader.read(reader);
		List elems = doc.selectNodes("/DocTypes/Type");
		for(int i = 0; i < elems.size(); i++)
		{
			Element elem = (Element) elems.get(i);
            try
            {
                DocumentTypeHandler handler = new DocumentTypeHandler(elem);
                handlers.add(handler);
            }
            catch(PatternSyntaxException e)
            {
                throw new DocumentTypeException(i + 1);
            }
		}
	}
	
	


	File saveFile(File file, File targetFile) throws IOException
	{
        File targetDir = targetFile.getParentFile();
		targetDir.mkdirs();
		RCPUtilities.copy(file, targetFile);
		return targetFile;
	}
	
	/**
	 * Fills ${key} placeholders from the parameters and the current year and month, then replaces
	 * ${NUM} with the first counter from 1 whose file does not exist. Example: with scan_1.pdf and
	 * scan_2.pdf present, scan_${NUM}.pdf gives scan_3.pdf. Without ${NUM}, the path is returned
	 * even if the file exists.
	 */
	String getTargetFilename()
	{
		String targetName = fileName;
		parameters.put("CURRENT_YEAR", "" + new GregorianCalendar().get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, hence the added 1.
		parameters.put("CURRENT_MONTH", "" + (new GregorianCalendar().get(Calendar.MONTH) + 1));
		for(String key: parameters.keySet())
		{
			targetName = targetName.replace("${" + key + "}", parameters.get(key));
		}
		int counter = 1;
		File file = new File(targetName.replace("${NUM}", "" + counter));
		while(file.exists() && targetName.contains("${NUM}"))
		{
			counter++;
			file = new File(targetName.replace("${NUM}", "" + counter));
		}
		return file.getAbsolutePath();
	}
	
	private double match(String text)
	{
		matchCount = 0;
		// Each select weighs 1/n of the total, scaled by its importance. For example, four selects
		// of importance 1 with three matching give 0.75. With no selects the loop never runs and
		// the score is 0.
		double maxScoreOfSingleSelect = 1.0 / selects.size();
		score = 0.0;
		for(int i = 0; i < selects.size(); i++)
		{
			Select s = selects.get(i);
            Matcher matcher = s.pattern.matcher(text);
            if(matcher.find())
			{
				score += maxScoreOfSingleSelect * s.importance;
				matchCount++;
				if(s.parameter != null)
				{
                    // The first non-null group is used as the parameter value
                    String parameter = null;
                    for (int k = 1; parameter == null && k <= matcher.groupCount(); k++)
                    {
                        parameter = matcher.group(k);
                    }
                    if(parameter != null)
                    {
                        parameters.put(s.parameter, parameter.trim());
                    }
				}
			}
		}
		return score;
	}
	
	/**
	 * Reads name, template and optional scoreLimit, then builds one Select per select child. Each
	 * pattern is first tried as a readable pattern with the registered functions. On any failure
	 * it is used as a plain regex, and a PatternSyntaxException from that reaches readHandlers.
	 */
	public DocumentTypeHandler(Element elem)
	{
		fileName = elem.attributeValue("fileTargetName");
		name = elem.attributeValue("name");
		String sl = elem.attributeValue("scoreLimit");
		if(sl != null) scoreLimit = Double.parseDouble(sl);
		List selectElems = elem.selectNodes("select");
		for(int i = 0; i < selectElems.size(); i++)
		{
            Element selectElem = (Element) selectElems.get(i);
			String pattern = selectElem.attributeValue("pattern");
			ReadablePattern regEx = null;
            // Fall back to a plain regular expression if the readable pattern can't be compiled
			try
            {
                regEx = ReadablePattern.compile(extensions, pattern, false);
            }
            catch (Exception ex)
            {
                regEx = new Builder().addRegEx(pattern).build();
			}
			Select select = new Select(regEx);
			select.parameter = selectElem.attributeValue("parameter");
			String importance = selectElem.attributeValue("importance");
			if(importance != null)
			{
				select.importance = Double.parseDouble(importance);
			}
			selects.add(select);
		}
	}
	
	/**
	 * One weighted pattern. parameter is the map key for its captured value, or null to store
	 * nothing.
	 */
	class Select
	{
        ReadablePattern pattern;
		String parameter;
		double importance =1.0;
		
		public Select(ReadablePattern pattern)
		{
			this.pattern = pattern;
		}
		
	}
	

    static List<String> originalImageFiles = new ArrayList<String>();
	static List<String> imageFiles = new ArrayList<String>();
	/**
	 * Interleaves the first half (the larger half when the count is odd) with the second, so 1..6
	 * becomes 1,4,2,5,3,6 and 1..5 becomes 1,4,2,5,3. With two or fewer entries it returns without
	 * touching imageFiles, which keeps its previous contents.
	 */
	protected static void sort142536()
	{
		if(originalImageFiles.size() <= 2)
		{
			return;
		}
		imageFiles = new ArrayList<String>(originalImageFiles);
		int next = imageFiles.size() / 2 + imageFiles.size() % 2;
		int end = imageFiles.size() - 1;
		for(int i = 0; i < end; i += 2)
		{
			String src = imageFiles.remove(next);
			imageFiles.add(i + 1, src);
			next++;
		}
	}

    protected String getName()
    {
        return name;
    }
    
    protected int getMatchCount()
    {
    	return matchCount;
    }
    
    
    
}
