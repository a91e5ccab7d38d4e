package com.belridex.ide.util.syntax.xml;

import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.IOException;
import java.io.Reader;

/**
 * Hand-written scanner of XML text. Outside a tag: comments, declarations
 * and processing instructions, doctypes, the start of a tag with its name,
 * and character data (which takes the plain WHITESPACE style, having no
 * type of its own). Inside a tag (<code>nextState</code> 1): attribute names
 * (an '=' takes their style), quoted values, and the closing '>' or '/>',
 * which takes the node name's style.
 */
public class XMLLexer extends AbstractXMLLexer
{
  /**
   * Each new reader starts outside any tag, so a state left inside a tag by earlier text does not
   * carry over.
   */
  public void yyreset(Reader reader) throws IOException
  {
    super.yyreset(reader);
    nextState = 0;
  }

  public SyntaxToken getNextToken() throws IOException
  {
    // Returns null once nextMatch reports nothing more to scan.
    if (!nextMatch())
      return null;

    // The first character is always consumed, so every token is at least one character long and
    // the scan always moves on.
    char c = text.charAt(end++);
    if (Character.isWhitespace(c))
    {
      while (end < text.length() && Character.isWhitespace(text.charAt(end)))
        end++;
      return token(WHITESPACE);
    }
    if (nextState == 0)
    {
      if (c != '<')
      {
        // Character data runs up to the next '<' or the end of the text.
        while (end < text.length() && text.charAt(end) != '<')
          end++;
        return token(WHITESPACE);
      }
      // An unclosed comment, instruction or declaration takes the rest of the text as one ERROR
      // token.
      if (startsWith("!--"))
        return token(skipPast("-->") ? COMMENT : ERROR);
      if (startsWith("?"))
        return token(skipPast("?>") ? XML_DECLARATION : ERROR);
      if (startsWith("!"))
        return token(skipPast(">") ? DOCTYPE : ERROR);
      // An end tag's '/' belongs to the name token: '</a' is one NODE_NAME.
      if (startsWith("/"))
        end++;
      // '<' or '</' with no name after it is an ERROR, and the state stays outside a tag.
      if (end == text.length() || !isNameChar(text.charAt(end)))
        return token(ERROR);
      skipName();
      nextState = 1;
      return token(NODE_NAME);
    }

    // '/' closes the tag only when '>' follows it; a lone '/' falls through to ERROR.
    if (c == '>' || (c == '/' && startsWith(">")))
    {
      if (c == '/')
        end++;
      nextState = 0;
      return token(NODE_NAME);
    }
    if (c == '=')
      return token(ATTRIBUTE_NAME);
    if (c == '"' || c == '\'')
      return token(skipPast(String.valueOf(c)) ? ATTRIBUTE_VALUE : ERROR);
    if (isNameChar(c))
    {
      skipName();
      return token(ATTRIBUTE_NAME);
    }
    return token(ERROR);
  }

  private boolean startsWith(String prefix)
  {
    return text.startsWith(prefix, end);
  }

  /**
   * Moves the end of the match just past the next <code>s</code>; to the
   * end of the buffer, returning false, if there is none.
   */
  private boolean skipPast(String s)
  {
    int index = text.indexOf(s, end);
    end = (index == -1) ? text.length() : index + s.length();
    return index != -1;
  }

  private static boolean isNameChar(char c)
  {
    return Character.isLetterOrDigit(c) || ":_-.".indexOf(c) != -1;
  }

  private void skipName()
  {
    while (end < text.length() && isNameChar(text.charAt(end)))
      end++;
  }

  public char[] getBuffer()
  {
    return text.toCharArray();
  }

  public int getLineIndex()
  {
    return line;
  }

  public int getCharIndex()
  {
    return start;
  }

  public int getColumnIndex()
  {
    return column;
  }
}
