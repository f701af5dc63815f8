/*
 * Stand-in for the maker's library de.bramezo.gui, which is not to be had: written from its
 * callers in JScan, with only the members they call.
 */
package de.bramezo.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that takes only numbers: digits, and with setDecimalPointNumber(n) a decimal point
 * ('.' only, as its caller's value is read by Double.parseDouble) followed by at most n digits.
 * Empty text is allowed.
 */
public class ENumericField extends JTextField
{
    private int decimals;

    public ENumericField(int columns)
    {
        super(columns);
        ((AbstractDocument) getDocument()).setDocumentFilter(new NumberFilter());
    }

    /**
     * Sets how many digits may follow the decimal point; 0 (the default) allows no point.
     */
    public void setDecimalPointNumber(int n)
    {
        decimals = Math.max(0, n);
    }

    private boolean isAccepted(String text)
    {
        if(text.isEmpty())
        {
            return true;
        }
        String regex = decimals == 0 ? "\\d+" : "\\d+(\\.\\d{0," + decimals + "})?";
        return text.matches(regex);
    }

    /**
     * Lets a change through only when the resulting text is accepted.
     */
    private class NumberFilter extends DocumentFilter
    {
        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
                throws BadLocationException
        {
            replace(fb, offset, 0, text, attr);
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
        {
            if(isAccepted(changed(fb, offset, length, "")))
            {
                fb.remove(offset, length);
            }
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException
        {
            if(isAccepted(changed(fb, offset, length, text)))
            {
                fb.replace(offset, length, text, attrs);
            }
        }

        /**
         * The text as it would be after the change.
         */
        private String changed(FilterBypass fb, int offset, int length, String text)
                throws BadLocationException
        {
            String old = fb.getDocument().getText(0, fb.getDocument().getLength());
            return old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
        }
    }
}
