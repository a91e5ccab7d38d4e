package com.belridex.ide.util.syntax;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits text into {@link SyntaxToken}s.
 */
public interface SyntaxLexer
{
    /**
     * Starts over on the text of the given reader.
     */
    public void reset(Reader reader)
        throws IOException;

    /**
     * The next token, or null at the end of the text.
     */
    public SyntaxToken getNextToken()
        throws IOException;
}
