/*
 * Keeps a token's type code, text, line and start and end offsets, fixed at construction, and
 * returns them unchanged; subclasses must supply getSyntaxTag from SyntaxToken.
 */
package com.belridex.ide.util.syntax;

/**
 * Base of the tokens: type, text and position.
 */
public abstract class AbstractToken
    implements SyntaxToken
{
    private final int _type;
    private final String _text;
    private final int _line;
    private final int _charStart;
    private final int _charEnd;

    /**
     * @param x not kept (always 0 from the lexers)
     */
    protected AbstractToken(int type, String text, int line, int charStart,
        int charEnd, int x)
    {
        _type = type;
        _text = text;
        _line = line;
        _charStart = charStart;
        _charEnd = charEnd;
    }

    public int getType()
    {
        return _type;
    }

    public String getText()
    {
        return _text;
    }

    public int getLine()
    {
        return _line;
    }

    public int getCharStart()
    {
        return _charStart;
    }

    public int getCharEnd()
    {
        // SyntaxToken treats this as one past the last character, so a start of 4 and an end of 7
        // span three characters.
        return _charEnd;
    }
}
