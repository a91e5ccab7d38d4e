package kodo.jdbc.sql;

import java.util.Collection;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;

/**
 * One SELECT being built: the selected columns and ids, table aliases, joins, where
 * conditions, ordering, subselects and eager batch selects.
 * Subclass modes for selecting a mapping: 1 the mapping and its subclasses, 2 this class
 * only, 3 all joinable subclasses without class conditions, 4 embedded.
 * Eager modes: 0 none, 1 no eager fetching (large result sets), 2 full.
 */
public class Select
{
    private final JDBCConfiguration _conf;
    private boolean _aggregate = false;
    private boolean _distinct = false;
    private int _rsType = -1;
    private int _joinSyntax = -1;

    public Select(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * The configuration this select was made for.
     */
    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    ///////////////
    // Selection //
    ///////////////

    /**
     * Select the data of the given mapping.
     */
    public void select(ClassMapping mapping, int subs, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eager) {
        select(mapping, subs, store, fetch, eager, null);
    }

    /**
     * Select the data of the given mapping, reached through the given joins.
     */
    public void select(ClassMapping mapping, int subs, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eager, Joins joins) {
        throw new UnsupportedOperationException("#4");
    }

    public void select(Column col) {
        select(col, null);
    }

    public void select(Column col, Joins joins) {
        throw new UnsupportedOperationException("#4");
    }

    public void select(Column[] cols, Joins joins) {
        for (int i = 0; i < cols.length; i++)
            select(cols[i], joins);
    }

    /**
     * Select the given SQL; the id is the key to read it back from the result.
     */
    public void select(SQLBuffer sql, Object id) {
        select(sql, id, null);
    }

    public void select(SQLBuffer sql, Object id, Joins joins) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Select the primary key columns of the given mapping.
     */
    public void selectPrimaryKey(ClassMapping mapping) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The select to add eager batch selections of the given field to, or null when the field
     * cannot be batched; its results come back through Result.getBatchedResult(field).
     */
    public Select batchSelect(FieldMapping field, ClassMapping elementMapping,
        int batchType) {
        throw new UnsupportedOperationException("#4");
    }

    ///////////
    // Joins //
    ///////////

    /**
     * A new, empty join set for this select.
     */
    public Joins newJoins() {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The joins of both sets; either may be null.
     */
    public Joins and(Joins joins1, Joins joins2) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The joins of either set, for conditions combined with OR; either may be null.
     */
    public Joins or(Joins joins1, Joins joins2) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * The same joins made outer joins.
     */
    public Joins outer(Joins joins) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Append the join conditions to where text, for traditional join syntax.
     */
    public void addJoins(SQLBuffer sql, Joins joins) {
        throw new UnsupportedOperationException("#4");
    }

    /////////////////////
    // Where and order //
    /////////////////////

    public void where(SQLBuffer sql) {
        where(sql, null);
    }

    public void where(Joins joins) {
        where(null, joins);
    }

    public void where(SQLBuffer sql, Joins joins) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Select the row of the given object id.
     */
    public void wherePrimaryKey(Object oid, ClassMapping mapping) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * Select the rows whose foreign key refers to the given object id.
     */
    public void whereForeignKey(ForeignKey fk, Object oid,
        ClassMapping mapping) {
        throw new UnsupportedOperationException("#4");
    }

    public void orderBy(Column col, boolean asc) {
        orderBy(col, asc, null);
    }

    public void orderBy(Column col, boolean asc, Joins joins) {
        throw new UnsupportedOperationException("#4");
    }

    public void orderBy(Column[] cols, boolean asc) {
        for (int i = 0; i < cols.length; i++)
            orderBy(cols[i], asc, null);
    }

    public void orderBy(SQLBuffer sql, boolean asc) {
        throw new UnsupportedOperationException("#4");
    }

    ////////////
    // Copies //
    ////////////

    /**
     * A copy that keeps the joins but not the where conditions or ordering.
     */
    public Select joinsSelect() {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * A correlated subselect of this select, joined through the given outer joins.
     */
    public Select subSelect(Joins outer) {
        throw new UnsupportedOperationException("#4");
    }

    ///////////
    // Flags //
    ///////////

    public boolean isAggregate() {
        return _aggregate;
    }

    public void setAggregate(boolean aggregate) {
        _aggregate = aggregate;
    }

    public boolean isDistinct() {
        return _distinct;
    }

    public void setDistinct(boolean distinct) {
        _distinct = distinct;
    }

    /**
     * The result set type, or -1 for the fetch configuration's.
     */
    public int getResultSetType() {
        return _rsType;
    }

    public void setResultSetType(int type) {
        _rsType = type;
    }

    /**
     * The join syntax, or -1 for the dictionary's.
     */
    public int getJoinSyntax() {
        return _joinSyntax;
    }

    public void setJoinSyntax(int syntax) {
        _joinSyntax = syntax;
    }

    /**
     * The tables selected from.
     */
    public Collection getSelectedTables() {
        throw new UnsupportedOperationException("#4");
    }

    /////////
    // SQL //
    /////////

    public SQLBuffer toSelect(boolean forUpdate) {
        throw new UnsupportedOperationException("#4");
    }

    /**
     * A select of the number of matching rows.
     */
    public SQLBuffer toSelectCount() {
        throw new UnsupportedOperationException("#4");
    }
}
