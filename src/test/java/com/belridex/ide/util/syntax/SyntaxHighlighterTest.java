/*
 * Checks the JDOQL and XML scanners through SyntaxHighlighter. color() makes a highlighter for a
 * lexer, listens to a DefaultStyledDocument, inserts the text, and then lets the event queue run.
 * assertColor compares each character's foreground with the colour of the highlighter's style for
 * a tag. completesField uses the lexer alone, with no document.
 */
package com.belridex.ide.util.syntax;

import static org.junit.Assert.assertEquals;

import com.belridex.ide.util.syntax.jdoql.JDOQLLexer;
import com.belridex.ide.util.syntax.xml.XMLLexer;

import java.awt.Color;
import java.io.StringReader;
import java.util.Collections;

import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

import kodo.test.Holder;

import org.junit.Test;

/**
 * The concrete scanners colour a document through the highlighter and
 * complete a partial name.
 */
public class SyntaxHighlighterTest
{
    /**
     * The filter mixes a field, a method with a string literal, a map method taking parameter p,
     * the unknown name zz and a number.
     */
    private static final String FILTER =
        "name.startsWith(\"ab\") && tags.containsKey(p) || zz > 7";
    private static final String XML = "<?xml version=\"1.0\"?><!-- c -->"
        + "<jdo><package name=\"kodo.test\"/></jdo>";

    private final DefaultStyledDocument doc = new DefaultStyledDocument();
    /**
     * Set by color() and read by assertColor, so color() must run before any assertColor.
     */
    private SyntaxHighlighter highlighter;

    @Test
    public void colorsJDOQLFilter()
        throws Exception
    {
        new Holder(); // registers its fields with the JDO helper
        JDOQLLexer lexer = new JDOQLLexer();
        // Holder as candidate class gives the lexer its field names. "name" is coloured as a name,
        // while "zz", neither a field nor a declared parameter, is coloured as an error.
        lexer.setCandidateClass(Holder.class);
        // Declaring p as a parameter is what makes "p" take the name style.
        lexer.getParameters().put("p", String.class);
        color(lexer, FILTER);
        assertColor("name", "name");
        assertColor("startsWith", "reservedWord");
        assertColor("\"ab\"", "literal");
        assertColor("containsKey", "reservedWord");
        assertColor("p", "name");
        assertColor("zz", "error");
        assertColor("7", "literal");
    }

    @Test
    public void colorsXML()
        throws Exception
    {
        color(new XMLLexer(), XML);
        assertColor("<?xml", "comment");
        assertColor("<!--", "comment");
        assertColor("<package", "reservedWord");
        assertColor("\"kodo", "literal");
        assertColor("/>", "reservedWord");
    }

    @Test
    public void completesField()
        throws Exception
    {
        JDOQLLexer lexer = new JDOQLLexer();
        lexer.setCandidateClass(Holder.class);
        // The lexer reads only "na". complete on that token returns the set of matching names, and
        // Holder gives just "name".
        lexer.reset(new StringReader("na"));
        assertEquals(Collections.singleton("name"),
            lexer.complete(lexer.getNextToken()));
    }

    private void color(SyntaxLexer lexer, String text)
        throws Exception
    {
        highlighter = new SyntaxHighlighter(doc, lexer);
        // The listener is added before the insert, so the insert itself triggers the colouring.
        doc.addDocumentListener(highlighter);
        doc.insertString(0, text, null);
        // invokeAndWait on an empty Runnable returns only after the events queued before it have
        // run. Any styling the highlighter queued on the event thread is therefore applied before
        // the checks.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    /**
     * Every character of the first occurrence of <code>part</code> has the
     * colour of the style <code>tag</code>.
     */
    private void assertColor(String part, String tag)
        throws Exception
    {
        // The expected colour comes from the highlighter's own style for the tag, so the test does
        // not fix any colour values.
        Color expected = StyleConstants.getForeground(
            highlighter.getStyle(tag));
        // Only the first occurrence is checked. For example, "p" first appears as the argument in
        // containsKey(p), not inside any earlier word.
        int start = doc.getText(0, doc.getLength()).indexOf(part);
        for (int i = start; i < start + part.length(); i++)
            assertEquals(part + " at " + i, expected, StyleConstants
                .getForeground(doc.getCharacterElement(i).getAttributes()));
    }
}
