/*
 * Recolors a StyledDocument whenever it is edited, using the tokens a SyntaxLexer produces from
 * the document's whole text. Insert and remove events add a request to the inner Colorer, which
 * posts itself to the Swing event thread. When it runs, it clears all pending requests, feeds a
 * fresh text snapshot to the lexer, and applies to each token's character range the style that
 * styleMap holds under the token's syntax tag. styleMap starts from createDefaultStyleMap and can
 * be replaced with setStyleMap.
 */
package com.belridex.ide.util.syntax;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/*
 * Colors the text of a styled document according to the tokens
 * produced by a syntax lexer.
 */
public class SyntaxHighlighter
    implements DocumentListener
{
    private final StyledDocument doc;
    private final SyntaxLexer lexer;
    private final Colorer colorer = new Colorer();
    /**
     * Maps style names, the tags that tokens return from getSyntaxTag, to AttributeSet values;
     * getStyle returns null for a name not in the map.
     */
    private Map styleMap;
    
    public SyntaxHighlighter(StyledDocument doc, SyntaxLexer lexer)
    {
        // createDefaultStyleMap runs before doc and lexer are assigned, so an overriding version
        // sees both fields as null.
        styleMap = createDefaultStyleMap();
        this.doc = doc;
        this.lexer = lexer;
        try
        {
            // Primes the lexer with the document's current text; an IOException is only printed,
            // and construction still completes.
            lexer.reset(new DocumentReader(this));
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
    
    public AttributeSet getStyle(String styleName)
    {
        return (AttributeSet)styleMap.get(styleName);
    }
    
    /**
     * The keys are the tag names tokens report; every default style uses the same font, size,
     * white background and non-bold weight, and differs only in its foreground color.
     */
    protected Map createDefaultStyleMap()
    {
        Map styles = new HashMap();
        styles.put("body", style(Color.black, false));
        styles.put("reference", style(Color.black, false));
        styles.put("name", style(new Color(0x236E25), false));
        styles.put("reservedWord", style(new Color(0xFF), false));
        styles.put("tag", style(new Color(0x760F50), false));
        styles.put("endtag", style(new Color(0x760F50), false));
        styles.put("identifier", style(Color.black, false));
        styles.put("literal", style(new Color(0x891315), false));
        styles.put("value", style(new Color(0x891315), false));
        styles.put("text", style(Color.black, false));          
        styles.put("separator", style(new Color(0x80),false));
        styles.put("operator", style(Color.black, false));
        styles.put("comment", style(new Color(0x236E25), false));
        styles.put("preprocessor", style(new Color(0xA020F0), false));
        styles.put("whitespace", style(Color.black, false));
        styles.put("error", style(Color.red, false));
        styles.put("unknown", style(Color.orange, false));
        return styles;
    }
    
    private static AttributeSet style(Color foreground, boolean bold)
    {
        // Every style built here is 11-point Monospaced on white and not italic.
        return style("Monospaced", 11, Color.white, foreground, bold, false);
    }
    
    private static AttributeSet style(String fontFamily, int fontSize,
        Color background, Color foreground, boolean bold, boolean italic)
    {
        SimpleAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setFontFamily(style, fontFamily);
        StyleConstants.setFontSize(style, fontSize);
        StyleConstants.setBackground(style, background);
        StyleConstants.setForeground(style, foreground);
        StyleConstants.setBold(style, bold);
        StyleConstants.setItalic(style, italic);
        return style;
    }
    
    public void setStyleMap(Map styleMap)
    {
        this.styleMap = styleMap;
    }
    
    public Map getStyleMap()
    {
        return styleMap;
    }
    
    public void changedUpdate(DocumentEvent event)
    {
        // ignore changed
    }
    
    public void insertUpdate(DocumentEvent event)
    {
        // Events from any other document are ignored; offset and length are passed on, but the
        // Colorer rescans the whole text anyway.
        if (event.getDocument() == doc)
            colorer.color(event.getOffset(), event.getLength());
    }
    
    public void removeUpdate(DocumentEvent event)
    {
        if (event.getDocument() == doc)
            colorer.color(event.getOffset(), -1 * event.getLength());
    }
    
    public void reset()
    {
        // Requests a full recolor covering the current length; for example, a 40-character
        // document gives color(0, 40).
        colorer.color(0, getText(doc).length());
    }
    
    private synchronized void setTokenStyle(SyntaxToken tok)
    {
        int start = tok.getCharStart();
        int len = tok.getCharEnd() -start;
        // Passing true replaces the range's existing attributes instead of merging with them, so
        // styling left by an earlier pass is overwritten.
        doc.setCharacterAttributes(start, len, getStyle(tok.getSyntaxTag()), true);
    }
    
    private static String getText(Document doc)
    {
        try
        {
            // Asking from offset 0 for the document's own length covers exactly its current
            // content; a BadLocationException is rethrown as IllegalArgumentException.
            return doc.getText(0, doc.getLength());
        }
        catch (BadLocationException ble)
        {
            throw new IllegalArgumentException(ble.toString());
        }
    }
    
    /*
     * Recolors the whole document on the event thread; pending requests
     * are merged into a single pass.
     */
    private class Colorer
        implements Runnable
    {
        /**
         * Every request adds the same Integer value, so the set holds at most one element, and
         * several edits made before the event thread runs collapse into one pending entry.
         */
        private Set requests =
            Collections.synchronizedSet(new HashSet());
        
        public void colorAll()
        {
            color(0, doc.getLength());
        }
        
        public void color(int start, int adj)
        {
            // start and adj are not stored, so every request means a recolor of the whole
            // document; each call still posts this Runnable, and after the first run has cleared
            // the set, later runs find it empty and return false.
            requests.add(new Integer(1));
            SwingUtilities.invokeLater(this);
        }
        
        public void run()
        {
            update();
        }
        
        private boolean update()
        {
            // Locking the set makes the check and the clear atomic with respect to color calls on
            // other threads; lexing runs outside the lock, so an edit made during a pass adds a
            // new request that causes another pass.
            synchronized (requests)
            {
                if (requests.size() == 0)
                    return false;

                requests.clear();
            }
            try
            {
                // A new reader takes a snapshot of the full text, so token offsets count from the
                // start of the document and match the offsets used by setCharacterAttributes.
                lexer.reset(new DocumentReader(SyntaxHighlighter.this));
                for (SyntaxToken tok = lexer.getNextToken(); tok != null;
                    tok = lexer.getNextToken())
                {
                    setTokenStyle(tok);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // true reports that a pass ran; run ignores the result.
            return true;
        }
    }
    
    private static class DocumentChange
    {
        public final int start;
        public final int length;
        
        public DocumentChange(int start, int length)
        {
            this.start = start;
            this.length = length;
        }
    }
    
    private static class DocumentReader
        extends StringReader
    {
        private final SyntaxHighlighter highlighter;
        
        public DocumentReader(SyntaxHighlighter highlighter)
        {
            // The whole text is copied into the StringReader once, so later edits do not affect
            // what this reader returns.
            super(getText(highlighter.doc));
            this.highlighter = highlighter;
        }
    }
}
