package kodo.jdbc.query;

import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

/**
 * Writes the SQL LIKE tests of the string filter listeners. A constant
 * argument becomes one LIKE pattern parameter, with '!' as the escape
 * character when the text holds a LIKE wildcard; another argument is
 * concatenated with the wildcards by CONCAT.
 */
class Likes {

    /**
     * The argument is plain text.
     */
    static final int TEXT = 0;

    /**
     * The argument is a pattern with the wildcards '*' and '?'.
     */
    static final int WILDCARD = 1;

    /**
     * The argument is a regular expression using ".", ".*" and escapes.
     */
    static final int REGEX = 2;

    /**
     * Append "target LIKE pattern" where the pattern is the argument, read
     * in the given mode, between the given prefix and suffix wildcards.
     */
    static void appendLike(SQLBuffer buf, JDBCValue target, JDBCValue arg,
        String prefix, String suffix, int mode, KodoPersistenceManager pm) {
        target.appendTo(buf, 0, pm);
        buf.append(" LIKE ");
        if (!(arg instanceof Constant)) {
            // A non-constant argument only exists in the database at run time, so its '*', '?' or
            // regex syntax cannot be translated; only TEXT is accepted.
            if (mode != TEXT)
                throw new UserException(String.valueOf(arg));
            // startsWith writes "CONCAT(col, '%')" and stringContains "CONCAT('%', col, '%')"; an
            // empty prefix or suffix is left out.
            buf.append("CONCAT(");
            if (prefix.length() > 0)
                buf.appendValue(prefix).append(", ");
            arg.appendTo(buf, 0, pm);
            if (suffix.length() > 0)
                buf.append(", ").appendValue(suffix);
            buf.append(")");
            return;
        }

        Object val = ((Constant) arg).getSQLValue();
        // A null constant is written as a NULL parameter; LIKE NULL matches no row, as evaluate
        // gives false.
        if (val == null) {
            buf.appendValue(null);
            return;
        }
        String pattern = toPattern(val.toString(), mode);
        buf.appendValue(prefix + pattern + suffix);
        // A '!' in the pattern only comes from escape(), which also doubles a literal '!', so the
        // ESCAPE clause is needed exactly then, e.g. "50%" gives '50!%'.
        if (pattern.indexOf('!') != -1)
            buf.append(" ESCAPE '!'");
    }

    /**
     * The LIKE pattern for the given text.
     */
    static String toPattern(String str, int mode) {
        // The extra 8 leaves room for escape characters.
        StringBuffer buf = new StringBuffer(str.length() + 8);
        char c;
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (mode == WILDCARD && c == '*')
                buf.append('%');
            else if (mode == WILDCARD && c == '?')
                buf.append('_');
            else if (mode == REGEX && c == '.') {
                // ".*" becomes one %, and a lone "." becomes _, e.g. "a.*b.c" gives "a%b_c".
                if (i + 1 < str.length() && str.charAt(i + 1) == '*') {
                    buf.append('%');
                    i++;
                } else
                    buf.append('_');
            } else if (mode == REGEX && c == '\\' && i + 1 < str.length())
                escape(buf, str.charAt(++i));
            else if (mode == REGEX && "[](){}|+*?^$".indexOf(c) != -1)
                throw new UserException(str);
            else
                escape(buf, c);
        }
        return buf.toString();
    }

    private static void escape(StringBuffer buf, char c) {
        // The LIKE wildcards and the escape character itself are prefixed with '!' to match
        // literally.
        if (c == '%' || c == '_' || c == '!')
            buf.append('!');
        buf.append(c);
    }

    /**
     * The regular expression for a pattern with the wildcards '*' and '?'.
     */
    static String wildcardToRegex(String str) {
        StringBuffer buf = new StringBuffer(str.length() + 8);
        char c;
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (c == '*')
                buf.append(".*");
            else if (c == '?')
                buf.append('.');
            else if (Character.isLetterOrDigit(c))
                buf.append(c);
            else
                buf.append('\\').append(c);
        }
        return buf.toString();
    }
}
