package kodo.jdbc.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassIndicator;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.JoinableMapping;
import kodo.jdbc.meta.VersionIndicator;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.util.ApplicationIds;
import kodo.util.Id;

/**
 * One SELECT being built: the selected columns and ids, table aliases, joins, where
 * conditions, ordering, subselects and eager batch selects.
 * Subclass modes for selecting a mapping: 1 the mapping and its subclasses, 2 this class
 * only, 3 all joinable subclasses without class conditions, 4 embedded.
 * Eager modes: 0 none, 1 no eager fetching (large result sets), 2 full.
 * Each table gets one alias ("t0", "t1", ...) per join path: plain joins stay on the path
 * they start from, relation joins start a path named after the relation.
 */
public class Select
{
    private final JDBCConfiguration _conf;
    private final DBDictionary _dict;
    private boolean _aggregate = false;
    private boolean _distinct = false;
    private int _rsType = -1;
    private int _joinSyntax = -1;

    /**
     * Selected SQL texts, in select list order.
     */
    private final List _selects = new ArrayList();
    /**
     * Selected column or id to its 1-based position in the select list, and the same for
     * each selected column text.
     */
    private final Map _positions = new HashMap();
    private final Map _texts = new HashMap();
    /**
     * (path, table) to alias index; tables by alias index.
     */
    private final Map _aliases;
    private final List _tables;
    /**
     * Alias indexes used by the statement, and the joins between aliases.
     */
    private final Set _used = new HashSet();
    private final Set _joins = new LinkedHashSet();
    private final List _wheres = new ArrayList();
    private SQLBuffer _order = null;
    /**
     * The ordering expressions, in order.
     */
    private final List _orderBys = new ArrayList();
    /**
     * The select this one is a correlated subselect of, or null.
     */
    private Select _parent = null;
    /**
     * The parent joins a subselect is correlated through, or null.
     */
    private SelectJoins _outer = null;

    public Select(JDBCConfiguration conf) {
        _conf = conf;
        _dict = conf.getDBDictionaryInstance();
        _aliases = new HashMap();
        _tables = new ArrayList();
    }

    /**
     * A select sharing the table aliases of the given one, with its joins and join syntax;
     * for {@link #joinsSelect}.
     */
    private Select(Select sel) {
        this(sel, sel._parent);
        _used.addAll(sel._used);
        _joins.addAll(sel._joins);
        _distinct = sel._distinct;
        _outer = sel._outer;
    }

    /**
     * A select sharing the table aliases of the given one, with its join syntax, inside
     * the given parent select or null; for {@link #subSelect}.
     */
    private Select(Select sel, Select parent) {
        _conf = sel._conf;
        _dict = sel._dict;
        _aliases = sel._aliases;
        _tables = sel._tables;
        _joinSyntax = sel._joinSyntax;
        _parent = parent;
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
     * Select the data of the given mapping, reached through the given joins: the primary key
     * columns of each table of the mapping (joined to its superclass tables), the default
     * fetch group fields, the version and class indicators, and with subclasses the fields of
     * subclasses that live in tables already selected. Unless subs is 3, the class indicator
     * limits the rows to the mapping (and its subclasses for subs 1).
     */
    public void select(ClassMapping mapping, int subs, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eager, Joins joins) {
        if (joins == null)
            joins = newJoins();
        for (ClassMapping sup = mapping; sup != null;
            sup = sup.getPCSuperclassMapping()) {
            if (sup.isVirtualMapping())
                continue;
            sup.joinSuperclass(joins);
            select(sup.getPrimaryKeyColumns(), joins);
        }

        // the fields, which make their joins with newJoins(), are reached through the
        // given joins too
        Joins base = _base;
        _base = joins;
        try {
            FieldMapping[] fields = mapping.getDefaultFetchGroupFieldMappings();
            for (int i = 0; i < fields.length; i++)
                fields[i].select(this, null, store, fetch, eager);
            fields = mapping.getPrimaryKeyFieldMappings();
            for (int i = 0; i < fields.length; i++)
                fields[i].select(this, null, store, fetch, eager);

            VersionIndicator version = mapping.getVersionIndicator();
            if (version != null)
                version.select(this);
            ClassIndicator cls = mapping.getClassIndicator();
            if (cls != null) {
                cls.select(this);
                if (subs != 3)
                    cls.addClassConditions(store, this, mapping, subs != 2);
            }
            if (subs != 2)
                selectSubclasses(mapping, store, fetch, eager);
        } finally {
            _base = base;
        }
    }

    /**
     * Select the default fetch group fields declared by the subclasses of the mapping whose
     * tables are already selected.
     */
    private void selectSubclasses(ClassMapping mapping, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eager) {
        ClassMapping[] subs = mapping.getPCSubclassMappings();
        FieldMapping[] fields;
        for (int i = 0; i < subs.length; i++) {
            fields = subs[i].getDeclaredFieldMappings();
            for (int j = 0; j < fields.length; j++)
                if (fields[j].isInDefaultFetchGroup()
                    && fields[j].containsSelectTables(this))
                    fields[j].select(this, null, store, fetch, eager);
            selectSubclasses(subs[i], store, fetch, eager);
        }
    }

    public void select(Column col) {
        select(col, null);
    }

    public void select(Column col, Joins joins) {
        if (joins == null)
            joins = newJoins();
        Integer pos = addSelect(joins.getColumnAlias(col));
        if (!_positions.containsKey(col))
            _positions.put(col, pos);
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
        use(joins);
        _selects.add(sql);
        _positions.put(id, new Integer(_selects.size()));
    }

    /**
     * Add the given column text to the select list unless it is there already; return its
     * position.
     */
    private Integer addSelect(String text) {
        Integer pos = (Integer) _texts.get(text);
        if (pos == null) {
            _selects.add(text);
            pos = new Integer(_selects.size());
            _texts.put(text, pos);
        }
        return pos;
    }

    /**
     * Select the primary key columns of the given mapping.
     */
    public void selectPrimaryKey(ClassMapping mapping) {
        select(mapping.getPrimaryKeyColumns(), null);
    }

    /**
     * The select to add eager batch selections of the given field to, or null when the field
     * cannot be batched; its results come back through Result.getBatchedResult(field).
     * Selects are never batched, so this is always null.
     */
    public Select batchSelect(FieldMapping field, ClassMapping elementMapping,
        int batchType) {
        return null;
    }

    /**
     * The 1-based position of the given selected column or id, or null if it is not selected.
     */
    Integer getPosition(Object key) {
        return (Integer) _positions.get(key);
    }

    /**
     * The dictionary this select writes its SQL with.
     */
    DBDictionary getDictionary() {
        return _dict;
    }

    ///////////
    // Joins //
    ///////////

    // the joins a mapping is being selected through (see select(ClassMapping, ...))
    private Joins _base = null;

    /**
     * A new, empty join set for this select; while a mapping is selected through joins, a
     * copy of those joins.
     */
    public Joins newJoins() {
        if (_base != null)
            return combine(null, _base, false);
        SelectJoins joins = new SelectJoins(null);
        if (_parent != null)
            joins.setVariable("sub");
        return joins;
    }

    /**
     * The joins of both sets; either may be null.
     */
    public Joins and(Joins joins1, Joins joins2) {
        return combine(joins1, joins2, false);
    }

    /**
     * The joins of either set, for conditions combined with OR; either may be null.
     */
    public Joins or(Joins joins1, Joins joins2) {
        return combine(joins1, joins2, true);
    }

    /**
     * The same joins made outer joins.
     */
    public Joins outer(Joins joins) {
        return combine(null, joins, true);
    }

    /**
     * A new join set on the path of the second set (or the first when the second is null)
     * with the joins of both, made outer joins if asked; null when both are null.
     */
    private Joins combine(Joins joins1, Joins joins2, boolean outer) {
        if (joins1 == null && joins2 == null)
            return null;
        SelectJoins joins = new SelectJoins(((SelectJoins) ((joins2 == null)
            ? joins1 : joins2))._path);
        joins.add((SelectJoins) joins1, outer);
        joins.add((SelectJoins) joins2, outer);
        return joins;
    }

    /**
     * Append the join conditions to where text, for traditional join syntax. Nothing is
     * appended: the conditions of every join the statement uses are written with its where
     * conditions (or in its FROM list) when the statement is written.
     */
    public void addJoins(SQLBuffer sql, Joins joins) {
    }

    /**
     * The alias index of the table on the given join path, made if new.
     */
    private int getAlias(String path, Table table) {
        List key = Arrays.asList(new Object[]{ path, table });
        Integer idx = (Integer) _aliases.get(key);
        if (idx == null) {
            idx = new Integer(_tables.size());
            _tables.add(table);
            _aliases.put(key, idx);
        }
        return idx.intValue();
    }

    private static String toAlias(int idx) {
        return "t" + idx;
    }

    /**
     * Mark the tables and joins of the given join set as part of the statement.
     */
    private void use(Joins joins) {
        if (joins != null)
            ((SelectJoins) joins).use(this);
    }

    /**
     * Add a join to the statement unless it has it; an outer join replaces the same join
     * made inner, since a condition under OR must not lose rows.
     */
    private void addJoin(Join join) {
        for (Iterator itr = _joins.iterator(); itr.hasNext();) {
            Join other = (Join) itr.next();
            if (other.getForeignKey() == join.getForeignKey()
                && ((other.getAlias1().equals(join.getAlias1())
                && other.getAlias2().equals(join.getAlias2()))
                || (other.getAlias1().equals(join.getAlias2())
                && other.getAlias2().equals(join.getAlias1())))) {
                if (join.getType() != Join.TYPE_OUTER
                    || other.getType() == Join.TYPE_OUTER)
                    return;
                itr.remove();
                break;
            }
        }
        _joins.add(join);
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

    /**
     * Add a condition; conditions are combined with AND.
     */
    public void where(SQLBuffer sql, Joins joins) {
        use(joins);
        if (sql != null && sql.getSQL().length() > 0)
            _wheres.add(sql);
    }

    /**
     * Select the row of the given object id.
     */
    public void wherePrimaryKey(Object oid, ClassMapping mapping) {
        where(mapping.getPrimaryKeyColumns(), oid, mapping, null);
    }

    /**
     * Select the rows whose foreign key refers to the given object id.
     */
    public void whereForeignKey(ForeignKey fk, Object oid,
        ClassMapping mapping) {
        Column[] cols = fk.getColumns();
        Column[] pks = fk.getPrimaryKeyColumns();
        Object[] vals = getPrimaryKeyValues(oid, mapping, pks);
        SQLBuffer buf = new SQLBuffer(_dict);
        Joins joins = newJoins();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0)
                buf.append(" AND ");
            buf.append(joins.getColumnAlias(cols[i])).append(" = ").
                appendValue(vals[i]);
        }
        where(buf);
    }

    /**
     * Add "col = value" for each of the columns, the values being those of the oid.
     */
    private void where(Column[] cols, Object oid, ClassMapping mapping,
        Joins joins) {
        Object[] vals = getPrimaryKeyValues(oid, mapping, cols);
        if (joins == null)
            joins = newJoins();
        SQLBuffer buf = new SQLBuffer(_dict);
        for (int i = 0; i < cols.length; i++) {
            if (i > 0)
                buf.append(" AND ");
            buf.append(joins.getColumnAlias(cols[i])).append(" = ").
                appendValue(vals[i]);
        }
        where(buf, joins);
    }

    /**
     * The values of the given primary key columns of the mapping for the given object id: the
     * number of a datastore id, or the values of the application id's key fields.
     */
    static Object[] getPrimaryKeyValues(Object oid, ClassMapping mapping,
        Column[] cols) {
        Object[] vals = new Object[cols.length];
        if (mapping.getIdentityType() == ClassMetaData.ID_DATASTORE) {
            for (int i = 0; i < cols.length; i++)
                vals[i] = new Long(((Id) oid).id);
            return vals;
        }

        Object[] pks = ApplicationIds.toPKValues(oid, mapping);
        JoinableMapping join;
        for (int i = 0; i < cols.length; i++) {
            join = mapping.getJoinableMapping(cols[i]);
            vals[i] = join.getJoinValue(pks[join.getFieldMapping().
                getPrimaryKeyIndex()], cols[i]);
        }
        return vals;
    }

    public void orderBy(Column col, boolean asc) {
        orderBy(col, asc, null);
    }

    public void orderBy(Column col, boolean asc, Joins joins) {
        if (joins == null)
            joins = newJoins();
        SQLBuffer buf = new SQLBuffer(_dict);
        buf.append(joins.getColumnAlias(col));
        use(joins);
        addOrder(buf, asc);
    }

    public void orderBy(Column[] cols, boolean asc) {
        for (int i = 0; i < cols.length; i++)
            orderBy(cols[i], asc, null);
    }

    public void orderBy(SQLBuffer sql, boolean asc) {
        addOrder(sql, asc);
    }

    private void addOrder(SQLBuffer sql, boolean asc) {
        _orderBys.add(sql);
        if (_order == null)
            _order = new SQLBuffer(_dict);
        else
            _order.append(", ");
        _order.append(sql).append((asc) ? " ASC" : " DESC");
    }

    ////////////
    // Copies //
    ////////////

    /**
     * A copy that keeps the joins but not the where conditions or ordering (nor the selected
     * columns); it shares this select's table aliases and keeps its distinct flag.
     */
    public Select joinsSelect() {
        return new Select(this);
    }

    /**
     * A correlated subselect of this select, joined through the given outer joins. It shares
     * this select's table aliases, and takes the candidate's tables (those on the null join
     * path) and the tables of the outer joins from this select rather than listing them
     * itself; the first join of each of its join sets reaches a table on a path of its own, so
     * those tables are its own.
     */
    public Select subSelect(Joins outer) {
        Select sub = new Select(this, this);
        sub._outer = (SelectJoins) outer;
        return sub;
    }

    /**
     * The aliases of the tables on the null join path (the candidate's tables), which a
     * subselect takes from its parent.
     */
    private Set getRootAliases() {
        Set aliases = new HashSet();
        for (Iterator itr = _aliases.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            if (((List) entry.getKey()).get(0) == null)
                aliases.add(entry.getValue());
        }
        return aliases;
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
     * The join syntax, or -1 (or JOIN_SYNTAX_DATABASE) for the dictionary's.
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
        Collection tables = new HashSet();
        for (Iterator itr = _used.iterator(); itr.hasNext();)
            tables.add(_tables.get(((Integer) itr.next()).intValue()));
        return tables;
    }

    /////////
    // SQL //
    /////////

    public SQLBuffer toSelect(boolean forUpdate) {
        return toSelect(getSelects(), forUpdate, _order);
    }

    /**
     * The selected columns, and those a distinct select orders by.
     */
    private SQLBuffer getSelects() {
        SQLBuffer selects = new SQLBuffer(_dict);
        for (int i = 0; i < _selects.size(); i++) {
            if (i > 0)
                selects.append(", ");
            Object sel = _selects.get(i);
            if (sel instanceof SQLBuffer)
                selects.append((SQLBuffer) sel);
            else
                selects.append((String) sel);
        }
        // a distinct select must list what it orders by
        for (int i = 0; _distinct && i < _orderBys.size(); i++)
            if (!_texts.containsKey(((SQLBuffer) _orderBys.get(i)).getSQL()))
                selects.append(", ").append((SQLBuffer) _orderBys.get(i));
        return selects;
    }

    /**
     * A select of the number of matching rows. A distinct select with columns counts its
     * distinct rows in a derived table, without its ordering, since DISTINCT around COUNT(*)
     * would apply to the one count row.
     */
    public SQLBuffer toSelectCount() {
        if (!_distinct || _selects.isEmpty())
            return toSelect(new SQLBuffer(_dict).append("COUNT(*)"), false, null);
        return new SQLBuffer(_dict).append("SELECT COUNT(*) FROM (").
            append(toSelect(getSelects(), false, null)).append(") c");
    }

    private SQLBuffer toSelect(SQLBuffer selects, boolean forUpdate,
        SQLBuffer order) {
        SQLBuffer from = new SQLBuffer(_dict);
        SQLBuffer where = new SQLBuffer(_dict);
        int syntax = (_joinSyntax == -1
            || _joinSyntax == JDBCFetchConfiguration.JOIN_SYNTAX_DATABASE)
            ? _dict.getJoinSyntaxConstant() : _joinSyntax;
        forUpdate = forUpdate && supportsLocking(order);
        appendFrom(from, where,
            syntax == JDBCFetchConfiguration.JOIN_SYNTAX_TRADITIONAL, forUpdate);
        for (int i = 0; i < _wheres.size(); i++) {
            if (where.getSQL().length() > 0)
                where.append(" AND ");
            if (_wheres.size() > 1)
                where.append("(").append((SQLBuffer) _wheres.get(i)).append(")");
            else
                where.append((SQLBuffer) _wheres.get(i));
        }
        return _dict.toSelect(selects, from, where, order, _distinct,
            forUpdate);
    }

    /**
     * Whether the dictionary can lock the rows of this select with the given order; a select
     * it can't lock runs without the lock clause.
     */
    private boolean supportsLocking(SQLBuffer order) {
        if ((_distinct && !_dict.getSupportsLockingWithDistinctClause())
            || (order != null && !_dict.getSupportsLockingWithOrderClause())
            || (_used.size() > 1
            && !_dict.getSupportsLockingWithMultipleTables()))
            return false;
        for (Iterator itr = _joins.iterator(); itr.hasNext();) {
            Join join = (Join) itr.next();
            if (!_used.contains(new Integer(alias(join.getAlias1())))
                || !_used.contains(new Integer(alias(join.getAlias2()))))
                continue;
            if ((join.getType() == Join.TYPE_OUTER)
                ? !_dict.getSupportsLockingWithOuterJoin()
                : !_dict.getSupportsLockingWithInnerJoin())
                return false;
        }
        return true;
    }

    /**
     * Write the used tables, linked by the joins between them: SQL92 joins, or a table list
     * with the join conditions in the where text for traditional syntax. Tables no join
     * reaches are cross joined.
     */
    private void appendFrom(SQLBuffer from, SQLBuffer where,
        boolean traditional, boolean forUpdate) {
        List joins = new ArrayList();
        for (Iterator itr = _joins.iterator(); itr.hasNext();) {
            Join join = (Join) itr.next();
            if (_used.contains(new Integer(alias(join.getAlias1())))
                && _used.contains(new Integer(alias(join.getAlias2()))))
                joins.add(join);
        }

        Set done = new HashSet();
        if (_parent != null)
            done.addAll(getRootAliases());
        if (_outer != null)
            done.addAll(_outer._pathAliases);
        boolean first = true;
        List aliases = new ArrayList(_used);
        Collections.sort(aliases);
        for (Iterator itr = aliases.iterator(); itr.hasNext();) {
            Integer idx = (Integer) itr.next();
            if (done.contains(idx))
                continue;
            if (first) {
                first = false;
                from.append(_dict.getFullName((Table) _tables.get
                    (idx.intValue()))).append(" ").append(toAlias
                    (idx.intValue()));
            } else if (traditional)
                from.append(", ").append(_dict.getFullName((Table) _tables.get
                    (idx.intValue()))).append(" ").append(toAlias
                    (idx.intValue()));
            else
                from.append(_dict.toSQL92Join(new Join(null, null,
                    (Table) _tables.get(idx.intValue()), toAlias
                    (idx.intValue()), null, false, Join.TYPE_CROSS),
                    forUpdate, false));
            done.add(idx);

            // add every join that reaches a new table from the tables written
            for (boolean added = true; added;) {
                added = false;
                for (Iterator jitr = joins.iterator(); jitr.hasNext();) {
                    Join join = (Join) jitr.next();
                    Integer a1 = new Integer(alias(join.getAlias1()));
                    Integer a2 = new Integer(alias(join.getAlias2()));
                    if (!done.contains(a1) && !done.contains(a2))
                        continue;
                    jitr.remove();
                    added = true;
                    if (done.contains(a2) && !done.contains(a1)) {
                        join = join.reverse();
                        a2 = a1;
                    }
                    if (traditional) {
                        if (!done.contains(a2))
                            from.append(", ").append(join.getTable2()).
                                append(" ").append(join.getAlias2());
                        if (where.getSQL().length() > 0)
                            where.append(" AND ");
                        where.append(_dict.toTraditionalJoin(join));
                    } else if (done.contains(a2)) {
                        // both tables are already written: a condition only
                        if (where.getSQL().length() > 0)
                            where.append(" AND ");
                        where.append(_dict.toTraditionalJoin(join));
                    } else
                        from.append(_dict.toSQL92Join(join, forUpdate, false));
                    done.add(a2);
                }
            }
        }
    }

    private static int alias(String alias) {
        return Integer.parseInt(alias.substring(1));
    }

    public String toString() {
        return toSelect(false).getSQL(true);
    }

    /**
     * Joins of this select along one join path.
     */
    private class SelectJoins
        implements Joins
    {
        private String _path;
        private String _var = null;
        private final List _pathJoins = new ArrayList();
        private final Set _pathAliases = new HashSet();

        public SelectJoins(String path) {
            _path = path;
        }

        public String getColumnAlias(Column col) {
            int idx = getAlias(_path, col.getTable());
            _pathAliases.add(new Integer(idx));
            use(Select.this);
            return toAlias(idx) + "." + col.getName();
        }

        public Joins join(ForeignKey fk, boolean inverse, boolean toMany) {
            return join(_path, fk, inverse, Join.TYPE_INNER);
        }

        public Joins outerJoin(ForeignKey fk, boolean inverse,
            boolean toMany) {
            return join(_path, fk, inverse, Join.TYPE_OUTER);
        }

        public Joins joinRelation(String name, ForeignKey fk, boolean inverse,
            boolean toMany) {
            return join(relationPath(name), fk, inverse, Join.TYPE_INNER);
        }

        public Joins outerJoinRelation(String name, ForeignKey fk,
            boolean inverse, boolean toMany) {
            return join(relationPath(name), fk, inverse, Join.TYPE_OUTER);
        }

        /**
         * The table the next join reaches goes on a path of its own, named after the
         * variable; the table it starts from keeps its alias.
         */
        public Joins setVariable(String var) {
            _var = var;
            return this;
        }

        private String relationPath(String name) {
            return (_path == null) ? name : _path + "." + name;
        }

        /**
         * Join from the key's table to its primary key table, or back when inverse; the target
         * table is on the given path, which becomes this join set's path.
         */
        private Joins join(String toPath, ForeignKey fk, boolean inverse,
            int type) {
            Table from = (inverse) ? fk.getPrimaryKeyTable() : fk.getTable();
            Table to = (inverse) ? fk.getTable() : fk.getPrimaryKeyTable();
            if (_var != null) {
                toPath = (toPath == null) ? _var : toPath + "." + _var;
                _var = null;
            }
            int fromIdx = getAlias(_path, from);
            int toIdx = getAlias(toPath, to);
            Join join = new Join(from, toAlias(fromIdx), to, toAlias(toIdx),
                fk, inverse, type);
            _pathJoins.add(join);
            _pathAliases.add(new Integer(fromIdx));
            _pathAliases.add(new Integer(toIdx));
            _path = toPath;
            return this;
        }

        /**
         * Make the tables and joins of this path part of the given statement.
         */
        void use(Select sel) {
            sel._used.addAll(_pathAliases);
            for (int i = 0; i < _pathJoins.size(); i++)
                sel.addJoin((Join) _pathJoins.get(i));
        }

        /**
         * Add the aliases and joins of the given set, made outer joins if asked.
         */
        void add(SelectJoins joins, boolean outer) {
            if (joins == null)
                return;
            _pathAliases.addAll(joins._pathAliases);
            Join join;
            for (int i = 0; i < joins._pathJoins.size(); i++) {
                join = (Join) joins._pathJoins.get(i);
                if (outer && join.getType() == Join.TYPE_INNER)
                    join = new Join(join.getTable1(), join.getAlias1(),
                        join.getTable2(), join.getAlias2(),
                        join.getForeignKey(), join.isForeignKeyInverse(),
                        Join.TYPE_OUTER);
                _pathJoins.add(join);
            }
        }
    }
}
