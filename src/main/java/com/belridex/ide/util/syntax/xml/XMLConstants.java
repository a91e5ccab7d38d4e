/*
 * Type codes for XML tokens, which the lexer stores on each XMLToken and which getSyntaxTag maps
 * to syntax tags; the value 6 is not assigned.
 */
package com.belridex.ide.util.syntax.xml;

/**
 * Constants used in the XML editor UI.
 */
public interface XMLConstants
{
  public static final short ATTRIBUTE_NAME  = 1;
  public static final short ATTRIBUTE_VALUE = 2;
  public static final short NODE_NAME       = 3;
  public static final short COMMENT         = 4;
  public static final short WHITESPACE      = 5;
  public static final short ERROR           = 7;
  public static final short XML_DECLARATION = 8;
  public static final short DOCTYPE         = 9;
}
