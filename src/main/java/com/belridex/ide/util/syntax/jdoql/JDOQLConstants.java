/*
 * Defines the numeric token types that the JDOQL lexer gives its tokens; getSyntaxTag,
 * identifierToken and complete branch on them. The values run from 1 to 22 without duplicates, so
 * each code identifies a single kind.
 */
package com.belridex.ide.util.syntax.jdoql;

/**
 * This class holds the token type constants of the JDOQL lexer.
 */
public interface JDOQLConstants
{
    short JDOQLMETHOD = 1;
    
    short WHITESPACE = 2;
    
    short KEYWORD = 3;
    
    short OPERATOR = 4;
    
    short LITERAL_STRING = 5;
    
    short UNCLOSED_STRING = 6;
    
    short MALFORMED_UNCLOSED_STRING = 7;
    
    short MALFORMED_STRING = 8;
    
    short LITERAL_CHAR = 9;
    
    short UNCLOSED_CHARACTER = 10;
    
    short MALFORMED_UNCLOSED_CHARACTER = 11;
    
    short MALFORMED_CHAR = 12;
    
    short DIGIT = 13;
    
    short LETTER = 14;
    
    short STRING = 15;
    
    short IDENTIFIER = 16;
    
    short ERROR_IDENTIFIER = 17;
    
    short INVALID_CHARACTER = 18;
    
    short BLOCK = 19;
    
    short DOT = 20;
    
    /**
     * Marks a word that could not be resolved; complete treats it as a partial word to finish, and
     * isReplaceable allows it to be replaced.
     */
    short INVALID_IDENTIFIER = 21;
    
    short NUMBER = 22;
}
