package com.belridex.ide.util.syntax.jdoql;

import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Hand-written scanner of JDOQL filters: names, the literals true, false
 * and null, numbers, quoted strings and characters, operators, dots and
 * parentheses. Names are resolved by {@link #identifierToken}.
 */
public class JDOQLLexer
    extends AbstractJDOQLLexer
{
    private static final List KEYWORDS =
        Arrays.asList(new String[]{ "true", "false", "null" });
    private static final String OPERATORS = "=!<>&|+-*/%~^,";

    public SyntaxToken getNextToken()
        throws IOException
    {
        // After nextMatch, start is where the last token ended, and each token runs from start to
        // end.
        if (!nextMatch())
            return null;

        // end always moves past at least one character, so every token is non-empty and the scan
        // always advances.
        char c = text.charAt(end++);
        if (Character.isWhitespace(c))
        {
            while (end < text.length() && Character.isWhitespace(text.charAt(end)))
                end++;
            return token(WHITESPACE);
        }
        if (Character.isJavaIdentifierStart(c))
        {
            skipName();
            // the extension methods, e.g. ext:toLowerCase
            if ("ext".equals(yytext()) && end + 1 < text.length()
                && text.charAt(end) == ':'
                && Character.isJavaIdentifierStart(text.charAt(end + 1)))
            {
                end++;
                skipName();
            }
            // The check is case-sensitive, so "TRUE" goes to identifierToken.
            if (KEYWORDS.contains(yytext()))
                return token(KEYWORD);
            return identifierToken();
        }
        if (Character.isDigit(c))
        {
            // digits, a decimal point, hex digits and type suffixes
            while (end < text.length() && (text.charAt(end) == '.'
                || Character.isLetterOrDigit(text.charAt(end))))
                end++;
            return token(NUMBER);
        }
        if (c == '"')
            return token(skipQuoted(c) ? LITERAL_STRING : UNCLOSED_STRING);
        if (c == '\'')
            return token(skipQuoted(c) ? LITERAL_CHAR : UNCLOSED_CHARACTER);
        if (c == '.')
            return token(DOT);
        if (c == '(' || c == ')')
            return token(BLOCK);
        if (OPERATORS.indexOf(c) != -1)
        {
            // A run of operator characters is one token: "<=", "&&", and also mixes such as "=-".
            while (end < text.length() && OPERATORS.indexOf(text.charAt(end)) != -1)
                end++;
            return token(OPERATOR);
        }
        return token(INVALID_CHARACTER);
    }

    private void skipName()
    {
        while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end)))
            end++;
    }

    /**
     * Moves past the rest of a literal opened by <code>quote</code>;
     * false if the text ends before its closing quote.
     */
    private boolean skipQuoted(char quote)
    {
        for (; end < text.length(); end++)
        {
            // A backslash skips the next character, so an escaped quote does not close the
            // literal.
            if (text.charAt(end) == '\\')
                end++;
            else if (text.charAt(end) == quote)
            {
                end++;
                return true;
            }
        }
        // A backslash as the last character pushes end past the text, so end is reset to keep
        // yytext in bounds. Example: 'ab\ ends with end at the text length.
        end = text.length();
        return false;
    }

    public int getLineIndex()
    {
        return line;
    }

    public int getCharIndex()
    {
        // The offset of the first character of the current token.
        return start;
    }

    public int getColumnIndex()
    {
        return column;
    }
}
