package com.belridex.ide.util.syntax;

import java.io.IOException;
import java.io.Reader;

/**
 * Base of the lexers: holds the text being scanned and the bounds and
 * position of the current match; the subclasses supply the matching.
 */
public abstract class AbstractLexer
    implements SyntaxLexer
{
    protected String text = "";
    protected int start;
    protected int end;
    protected int line;
    protected int column;

    public void reset(Reader reader)
        throws IOException
    {
        yyreset(reader);
    }

    /**
     * Points the scanner at the given reader, from its start.
     */
    public void yyreset(Reader reader)
        throws IOException
    {
        StringBuffer buf = new StringBuffer();
        // The whole reader is read into memory, so lexers can index the text freely. The reader is
        // left open.
        for (int c; (c = reader.read()) != -1; )
            buf.append((char) c);
        text = buf.toString();
        start = 0;
        end = 0;
        line = 0;
        // Lines and columns count from 0.
        column = 0;
    }

    /**
     * The text of the current match.
     */
    public String yytext()
    {
        // start is inclusive and end exclusive.
        return text.substring(start, end);
    }

    /**
     * Moves the start past the last match, counting lines and columns;
     * false at the end of the text.
     */
    protected boolean nextMatch()
    {
        // Only '\n' starts a new line, so in "\r\n" the '\r' counts as a column.
        for (; start < end; start++)
        {
            if (text.charAt(start) == '\n')
            {
                line++;
                column = 0;
            }
            else
                column++;
        }
        // True while characters remain after the last match.
        return start < text.length();
    }
}
