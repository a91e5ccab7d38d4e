package com.belridex.ide.util.syntax;

/**
 * A token found by a {@link SyntaxLexer}.
 */
public interface SyntaxToken
{
    /**
     * The lexer's type code of this token.
     */
    public int getType();

    /**
     * Document offset of the first character.
     */
    public int getCharStart();

    /**
     * Document offset just past the last character.
     */
    public int getCharEnd();

    /**
     * The key of this token's style in the highlighter's style map.
     */
    public String getSyntaxTag();
}
