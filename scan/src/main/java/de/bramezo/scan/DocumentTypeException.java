/*
 * Signals a document type definition that cannot be used. readHandlers builds it with the 1-based
 * position of the Type element whose pattern failed.
 */
package de.bramezo.scan;

public class DocumentTypeException extends Exception
{
    /**
     * Set only by the int constructor; the other constructors leave it 0.
     */
    private int index;

    public DocumentTypeException(int index)
    {
        super();
        this.index = index;
    }

    public DocumentTypeException(String message)
    {
        super(message);
    }

    public DocumentTypeException(Throwable cause)
    {
        super(cause);
    }

    public DocumentTypeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DocumentTypeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public int getIndex()
    {
        return index;
    }
}
