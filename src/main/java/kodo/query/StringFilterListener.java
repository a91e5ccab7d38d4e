/*
 * Evaluates the string methods of in-memory JDOQL filters, one instance per tag, with the tag
 * alone choosing the operation. Each call works on the target's toString() form and returns either
 * a String or a Boolean.
 */
package kodo.query;

/**
 * The standard string methods of in-memory JDOQL, by tag: startsWith,
 * endsWith, stringContains, matches (a regular expression), wildcardMatch
 * ('*' and '?') taking an argument, and toLowerCase and toUpperCase giving
 * a value.
 */
class StringFilterListener
    implements FilterListener
{
    private final String _tag;

    StringFilterListener(String tag) {
        _tag = tag;
    }

    public String getTag() {
        return _tag;
    }

    public boolean expectsArgument() {
        return isExpression();
    }

    public boolean expectsTarget() {
        return true;
    }

    /**
     * Tags starting with "to" return a transformed string and take no argument; every other tag
     * returns a Boolean and expects an argument.
     */
    public boolean isExpression() {
        return !_tag.startsWith("to");
    }

    public Object evaluate(Object target, Object arg) {
        // A null target is false for the boolean tags and null for the case conversions.
        if (target == null)
            return (isExpression()) ? Boolean.FALSE : null;
        String str = target.toString();
        if ("toLowerCase".equals(_tag))
            return str.toLowerCase();
        if ("toUpperCase".equals(_tag))
            return str.toUpperCase();
        // A null argument makes every boolean tag false.
        if (arg == null)
            return Boolean.FALSE;
        String a = arg.toString();
        boolean res;
        // Any tag not named below is handled as wildcardMatch.
        if ("startsWith".equals(_tag))
            res = str.startsWith(a);
        else if ("endsWith".equals(_tag))
            res = str.endsWith(a);
        else if ("stringContains".equals(_tag))
            res = str.indexOf(a) != -1;
        else if ("matches".equals(_tag))
            res = str.matches(a);
        else
            res = str.matches(toRegex(a));
        return Boolean.valueOf(res);
    }

    /**
     * The regular expression of a pattern with the wildcards '*' and '?'.
     */
    private static String toRegex(String pattern) {
        StringBuffer buf = new StringBuffer(pattern.length() + 8);
        char c;
        for (int i = 0; i < pattern.length(); i++) {
            c = pattern.charAt(i);
            // Every character that is not a letter or digit is escaped, so it matches literally:
            // "a*b?" becomes "a.*b.", and "x.y" becomes "x\.y".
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
