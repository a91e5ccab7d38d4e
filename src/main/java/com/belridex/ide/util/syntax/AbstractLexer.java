package com.belridex.ide.util.syntax;

import java.io.IOException;
import java.io.Reader;

/**
 * Base of the lexers; a generated scanner supplies the matching.
 */
public abstract class AbstractLexer
    implements SyntaxLexer
{
    public void reset(Reader reader)
        throws IOException
    {
        yyreset(reader);
    }

    /**
     * Points the scanner at the given reader, from its start.
     */
    public abstract void yyreset(Reader reader)
        throws IOException;

    /**
     * The text of the current match.
     */
    public abstract String yytext();
}
