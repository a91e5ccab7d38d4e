package kodo.query;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.math.BigDecimal;

/**
 * Splits query text into tokens by the rules of
 * {@link java.io.StreamTokenizer} (TT_EOF -1, TT_NUMBER -2, TT_WORD -3; any
 * other character comes back as itself; a quoted string returns the quote
 * character with its body in {@link #sval}), except that numbers are read
 * exactly into {@link #bdval}, "1.5" stays one number even with '.' made
 * ordinary, '-' never continues a word, and a '-' followed by a digit
 * where no value precedes it starts a negative number.
 * <br />
 * Whitespace is every character up to the space. Words start with a word
 * character (letters and characters from 128 on, plus those added with
 * {@link #wordChars}) and go on with word characters and digits. A number
 * may end in one of the suffixes l, f or d of Java literals, which is
 * dropped. There are no comment characters.
 */
class BigTokenizer {

    private static final int TT_EOF = -1;
    private static final int TT_NUMBER = -2;
    private static final int TT_WORD = -3;

    // character types
    private static final byte ORDINARY = 0;
    private static final byte WORD = 1;
    private static final byte QUOTE = 2;
    private static final byte SPACE = 3;

    /**
     * The text of a word or the body of a quoted string.
     */
    public String sval = null;

    /**
     * The value of a number token.
     */
    public BigDecimal bdval = null;

    private final PushbackReader _in;
    private final byte[] _types = new byte[256];
    private int _ttype = 0;
    private boolean _pushedBack = false;
    /**
     * True after a word, number, quoted string or ')'. Then "x-1" gives x, '-', 1, while "(-1" and
     * "x - -1" end in the number -1.
     */
    private boolean _afterValue = false;

    public BigTokenizer(Reader in) {
        // The pushback buffer holds two characters because readNumber unreads a suffix character
        // after peeking at the one that follows it.
        _in = new PushbackReader(in, 2);
        // Control characters and the space are whitespace.
        for (int c = 0; c <= ' '; c++)
            _types[c] = SPACE;
        wordChars('a', 'z');
        wordChars('A', 'Z');
        wordChars(128, 255);
        quoteChar('"');
        quoteChar('\'');
    }

    /**
     * Make the given character a token of its own.
     */
    public void ordinaryChar(int ch) {
        if (ch >= 0 && ch < _types.length)
            _types[ch] = ORDINARY;
    }

    /**
     * Make the given character a string quote.
     */
    public void quoteChar(int ch) {
        if (ch >= 0 && ch < _types.length)
            _types[ch] = QUOTE;
    }

    /**
     * Make the characters in the given range part of words.
     */
    public void wordChars(int low, int high) {
        for (int c = Math.max(low, 0); c <= high && c < _types.length; c++)
            _types[c] = WORD;
    }

    /**
     * Read the next token and return its type.
     */
    public int nextToken() throws IOException {
        // A pushed-back token also keeps its sval and bdval, since nothing is read.
        if (_pushedBack) {
            _pushedBack = false;
            return _ttype;
        }

        int c = _in.read();
        while (c != -1 && type(c) == SPACE)
            c = _in.read();

        boolean afterValue = _afterValue;
        _afterValue = true;
        if (c == -1)
            return _ttype = TT_EOF;
        // A '-' starts a number only where no value precedes it and a digit follows.
        if (isDigit(c) || (c == '-' && !afterValue && isDigit(peek())))
            return _ttype = readNumber(c);
        if (type(c) == WORD) {
            StringBuffer buf = new StringBuffer();
            buf.append((char) c);
            // Digits go on a word, so "a1" is one word; '-' never does unless it is added with
            // wordChars.
            while (type(peek()) == WORD || isDigit(peek()))
                buf.append((char) _in.read());
            sval = buf.toString();
            return _ttype = TT_WORD;
        }
        if (type(c) == QUOTE) {
            sval = readQuoted(c);
            return _ttype = c;
        }

        // Among ordinary characters only ')' counts as a value for a following '-'.
        _afterValue = c == ')';
        return _ttype = c;
    }

    /**
     * Make the next call to {@link #nextToken} return the current token
     * again.
     */
    public void pushBack() {
        _pushedBack = true;
    }

    private int readNumber(int c) throws IOException {
        StringBuffer buf = new StringBuffer();
        buf.append((char) c);
        boolean dot = false;
        while (true) {
            c = _in.read();
            if (isDigit(c))
                buf.append((char) c);
            else if (c == '.' && !dot && isDigit(peek())) {
                dot = true;
                buf.append('.');
            } else {
                unread(c);
                break;
            }
        }

        // drop a literal suffix that does not start a word
        c = _in.read();
        // The suffix is kept as text when a word character or digit follows. "10L" gives 10, but
        // "10Lx" gives 10 then the word "Lx".
        if (c != -1 && "lLfFdD".indexOf(c) != -1) {
            int next = peek();
            if (type(next) == WORD || isDigit(next))
                unread(c);
        } else
            unread(c);
        // The digits are kept exactly, scale included: "-0.10" has scale 2.
        bdval = new BigDecimal(buf.toString());
        return TT_NUMBER;
    }

    private String readQuoted(int quote) throws IOException {
        StringBuffer buf = new StringBuffer();
        // A string with no closing quote ends at end of input without an error.
        for (int c = _in.read(); c != -1 && c != quote; c = _in.read()) {
            if (c == '\\') {
                c = _in.read();
                if (c == -1)
                    break;
                // Only b, f, n, r and t are mapped. Any other escaped character is taken as
                // itself, so \' or \\ give ' or \.
                int idx = "bfnrt".indexOf(c);
                if (idx != -1)
                    c = "\b\f\n\r\t".charAt(idx);
            }
            buf.append((char) c);
        }
        return buf.toString();
    }

    private byte type(int c) {
        if (c < 0)
            return ORDINARY;
        // Characters from 256 on are always word characters, since the table only covers 0 to 255.
        return (c >= _types.length) ? WORD : _types[c];
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private int peek() throws IOException {
        int c = _in.read();
        // At end of input nothing is unread and -1 is returned.
        unread(c);
        return c;
    }

    private void unread(int c) throws IOException {
        if (c != -1)
            _in.unread(c);
    }
}
