package kodo.jdbc.meta;

import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;

/**
 * A class indicator storing a value per class in its column, so selects of
 * a class restrict the column to the values of the wanted classes.
 */
public abstract class InValueClassIndicator
    extends ColumnClassIndicator {

    /**
     * Restrict the column to the value of the given class, and of its
     * subclasses if <code>subs</code> is true. Selecting a whole hierarchy
     * from its base class needs no condition.
     */
    public void addClassConditions(JDBCStoreManager store, Select sel,
        ClassMapping cls, boolean subs) {
        // A base class with all its subclasses covers every value the column can hold, so any
        // condition would match every row.
        if (subs && cls.getPCSuperclassMapping() == null)
            return;

        List vals = new ArrayList();
        addValues(cls, subs, vals);
        SQLBuffer sql = new SQLBuffer(getDBDictionary());
        sql.append(sel.newJoins().getColumnAlias(getColumn()));
        // One value gives "col = v"; several give "col IN (v1, v2, ...)". For a class with two
        // subclasses and subs true, that is three values.
        if (vals.size() == 1)
            sql.append(" = ").appendValue(vals.get(0));
        else {
            sql.append(" IN (");
            for (int i = 0; i < vals.size(); i++) {
                if (i > 0)
                    sql.append(", ");
                sql.appendValue(vals.get(i));
            }
            sql.append(")");
        }
        sel.where(sql);
    }

    /**
     * Add the indicator value of the given class, and of all its subclasses
     * if <code>subs</code> is true.
     */
    private void addValues(ClassMapping cls, boolean subs, List vals) {
        // The class's own value comes first, then its subclasses' values depth first.
        vals.add(getClassIndicator(cls));
        if (!subs)
            return;
        ClassMapping[] subMappings = cls.getPCSubclassMappings();
        for (int i = 0; i < subMappings.length; i++)
            addValues(subMappings[i], true, vals);
    }
}
