package com.belridex.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A list of strings, written as comma-separated text.
 */
public class StringListValue
    extends Value {

    private String[] _values = new String[0];

    public StringListValue(String prop) {
        super(prop);
    }

    /**
     * The values; empty, never null, when nothing is set.
     */
    public String[] get() {
        return _values;
    }

    /**
     * The values; null clears them.
     */
    public void set(String[] values) {
        // The given array is kept as is.
        _values = (values == null) ? new String[0] : values;
    }

    /**
     * The values joined with commas, or null when there are none.
     */
    public String getString() {
        // alias(null) lets an alias whose value is null stand for the empty list.
        if (_values.length == 0)
            return alias(null);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < _values.length; i++) {
            if (i > 0)
                buf.append(',');
            buf.append(_values[i]);
        }
        return alias(buf.toString());
    }

    /**
     * Splits at commas; entries are trimmed and blank ones dropped.
     */
    public void setString(String val) {
        val = unalias(val);
        List list = new ArrayList();
        if (val != null) {
            // Every comma splits, parentheses included, unlike plug-in lists. "a,,b" gives "a" and
            // "b".
            StringTokenizer tok = new StringTokenizer(val, ",");
            while (tok.hasMoreTokens()) {
                String s = tok.nextToken().trim();
                if (s.length() > 0)
                    list.add(s);
            }
        }
        _values = (String[]) list.toArray(new String[list.size()]);
    }
}
