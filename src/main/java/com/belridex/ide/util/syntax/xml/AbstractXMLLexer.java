/*
 * Builds XMLToken objects for an XML lexer and chains each new token to the one produced before
 * it. token(type, value) records the type and takes its text from the value or, if the value is
 * null, from yytext(). It places the token at getCharIndex() and getLineIndex(), which subclasses
 * supply. XMLToken.getSyntaxTag turns the token's type code into a syntax class name.
 */
package com.belridex.ide.util.syntax.xml;

import com.belridex.ide.util.syntax.AbstractLexer;
import com.belridex.ide.util.syntax.AbstractToken;

/**
 * Abstract lexer providing base XML functionality.
 */
public abstract class AbstractXMLLexer extends AbstractLexer 
  implements XMLConstants
{
  protected StringBuffer string = new StringBuffer();
  protected int nextState = 0;
  protected XMLToken previousToken = null;
  protected int lastToken;
  
  XMLToken token(int type, Object value)
  {
    // The end offset is the start plus the text length: text "abc" at char index 10 gives offsets
    // 10 to 13.
    lastToken = type;
    String stringValue = (value != null) ? value.toString() : yytext();
    int startOffset = getCharIndex();
    int endOffset = getCharIndex() + stringValue.length();
    // The new token keeps a reference to the previous one, so previousToken is always the newest
    // link of a backward chain through every token made so far.
    previousToken = new XMLToken(type, 
      stringValue, getLineIndex(), startOffset, endOffset, previousToken);
    
    return previousToken;
  }
  
  XMLToken token(int type)
  {
    return token(type, null);
  }
  
  /* NOTE: These methods must be implemented by derived classes. */
  
  public abstract char[] getBuffer();
  public abstract int getLineIndex();
  public abstract int getCharIndex();
  public abstract int getColumnIndex();

  
  /**
   * An XMLToken represents an extension of an AbstractToken for the XML 
   * language.
   */
  public class XMLToken extends AbstractToken implements XMLConstants
  {
    private final XMLToken previousToken;
    private Class fieldClass;
    
    XMLToken(int type, String value, int lineIndex, int charIndex, 
      int causeIndex, XMLToken previousToken)
    {
      super(type, value, lineIndex, charIndex, causeIndex, 0);
      this.previousToken = previousToken;
    }
    
    /**
     * Returns the tag that designates the syntax class of this categorized 
     * source token.
     */
    public String getSyntaxTag()
    {
      // ERROR, like any other unlisted type code, falls through to the default "error" tag.
      switch (getType())
      {
        case ATTRIBUTE_NAME:
          return "identifier";
          
        case ATTRIBUTE_VALUE:
          return "literal";
          
        case NODE_NAME:
          return "reservedWord";
          
        case COMMENT:
        case XML_DECLARATION:
        case DOCTYPE:
          return "comment";
          
        case WHITESPACE:
          return "whitespace";
        
        default:
          return "error";
      }
    }
  }
}
