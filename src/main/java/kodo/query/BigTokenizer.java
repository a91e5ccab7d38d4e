package kodo.query;

import java.io.IOException;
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
 */
class BigTokenizer {

    /**
     * The text of a word or the body of a quoted string.
     */
    public String sval = null;

    /**
     * The value of a number token.
     */
    public BigDecimal bdval = null;

    // read by the tokenizing that issue #6 adds
    private final Reader _in;

    public BigTokenizer(Reader in) {
        _in = in;
    }

    /**
     * Make the given character a token of its own.
     */
    public void ordinaryChar(int ch) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Make the given character a string quote.
     */
    public void quoteChar(int ch) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Make the characters in the given range part of words.
     */
    public void wordChars(int low, int high) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Read the next token and return its type.
     */
    public int nextToken() throws IOException {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Make the next call to {@link #nextToken} return the current token
     * again.
     */
    public void pushBack() {
        throw new UnsupportedOperationException("#6");
    }
}
