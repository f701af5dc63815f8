/*
 * Stand-in for the maker's library de.bramezo.rre, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.rre;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression written readably: a sequence of literals (text between two paragraph
 * signs, U+00A7) and function calls name(parameters), matched in order with white space between
 * them.
 */
public class ReadablePattern
{
    // The paragraph sign (U+00A7) that encloses literal text
    private static final char PARAGRAPH = '\u00A7';

    // Function names of all languages added, mapped to the extension's function name
    private static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    private final Pattern pattern;

    private ReadablePattern(Pattern pattern)
    {
        this.pattern = pattern;
    }

    /**
     * Parses text as a readable pattern. Throws IllegalArgumentException when text is not one.
     */
    public static ReadablePattern compile(List<ReadablePatternExtension> extensions, String text,
            boolean caseSensitive)
    {
        Builder builder = new Builder();
        builder.flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        int n = text.length();
        int i = 0;
        int items = 0;
        while(true)
        {
            while(i < n && Character.isWhitespace(text.charAt(i)))
            {
                i++;
            }
            if(i >= n)
            {
                break;
            }
            if(items > 0)
            {
                builder.addRegEx("\\s+");
            }
            char c = text.charAt(i);
            if(c == PARAGRAPH)
            {
                int end = text.indexOf(PARAGRAPH, i + 1);
                if(end < 0 || end == i + 1)
                {
                    throw notReadable(text);
                }
                builder.addRegEx(quote(text.substring(i + 1, end)));
                i = end + 1;
            }
            else if(Character.isJavaIdentifierStart(c))
            {
                int start = i;
                while(i < n && Character.isJavaIdentifierPart(text.charAt(i)))
                {
                    i++;
                }
                String name = text.substring(start, i);
                if(i >= n || text.charAt(i) != '(')
                {
                    throw notReadable(text);
                }
                int end = closingParenthesis(text, i);
                String parameters = text.substring(i + 1, end);
                i = end + 1;
                String function = LANGUAGE.getOrDefault(name, name);
                ReadablePatternExtension extension = null;
                for (ReadablePatternExtension e : extensions)
                {
                    if(function.equals(e.getFunctionName()))
                    {
                        extension = e;
                    }
                }
                if(extension == null)
                {
                    throw notReadable(text);
                }
                extension.createRegEx(builder, parameters);
            }
            else
            {
                throw notReadable(text);
            }
            items++;
        }
        if(items == 0)
        {
            throw notReadable(text);
        }
        return builder.build();
    }

    // Index of the ')' closing the '(' at open; parentheses inside a literal don't count
    private static int closingParenthesis(String text, int open)
    {
        int depth = 0;
        boolean literal = false;
        for (int i = open; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == PARAGRAPH)
            {
                literal = !literal;
            }
            else if(!literal && c == '(')
            {
                depth++;
            }
            else if(!literal && c == ')')
            {
                depth--;
                if(depth == 0)
                {
                    return i;
                }
            }
        }
        throw notReadable(text);
    }

    // Quotes literal text; each run of white space matches \s+
    private static String quote(String literal)
    {
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("\\s+").matcher(literal);
        int last = 0;
        while(m.find())
        {
            if(m.start() > last)
            {
                sb.append(Pattern.quote(literal.substring(last, m.start())));
            }
            sb.append("\\s+");
            last = m.end();
        }
        if(last < literal.length())
        {
            sb.append(Pattern.quote(literal.substring(last)));
        }
        return sb.toString();
    }

    private static IllegalArgumentException notReadable(String text)
    {
        return new IllegalArgumentException("No readable pattern: " + text);
    }

    public Matcher matcher(CharSequence input)
    {
        return pattern.matcher(input);
    }

    @Override
    public String toString()
    {
        return pattern.pattern();
    }

    /**
     * Collects a regular expression piece by piece.
     */
    public static class Builder
    {
        private final StringBuilder regEx = new StringBuilder();
        private int flags;

        public Builder()
        {
        }

        public Builder addRegEx(String regex)
        {
            regEx.append(regex);
            return this;
        }

        public Builder capture()
        {
            regEx.append('(');
            return this;
        }

        public Builder captureEnd()
        {
            regEx.append(')');
            return this;
        }

        /**
         * A date as d.m.yyyy, yyyy-mm-dd or d/m/yyyy, not within a longer run of digits.
         */
        public Builder date()
        {
            regEx.append("(?<!\\d)(?:[0-3]?[0-9]\\.[01]?[0-9]\\.\\d{4}|\\d{4}-[01]?[0-9]-[0-3]?[0-9]"
                    + "|[0-3]?[0-9]/[01]?[0-9]/\\d{4})(?!\\d)");
            return this;
        }

        /**
         * Throws PatternSyntaxException when the expression is broken.
         */
        public ReadablePattern build()
        {
            return new ReadablePattern(Pattern.compile(regEx.toString(), flags));
        }

        /**
         * Trims text and strips the paragraph signs at its start and end, if there.
         */
        public static String removeParagraph(String text)
        {
            String s = text.trim();
            if(s.length() > 0 && s.charAt(0) == PARAGRAPH)
            {
                s = s.substring(1);
            }
            if(s.length() > 0 && s.charAt(s.length() - 1) == PARAGRAPH)
            {
                s = s.substring(0, s.length() - 1);
            }
            return s;
        }

        /**
         * Adds the function names of a language (name=function) to the table shared by all compiles.
         */
        public static void addLanguage(Properties properties)
        {
            for (String name : properties.stringPropertyNames())
            {
                LANGUAGE.put(name, properties.getProperty(name).trim());
            }
        }
    }

    /**
     * A function of readable patterns: appends its regular expression for the given parameters.
     */
    public interface ReadablePatternExtension
    {
        String getFunctionName();

        void createRegEx(Builder builder, String parameters);
    }
}
