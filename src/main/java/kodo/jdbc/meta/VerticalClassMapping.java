/*
 * Maps a subclass to its own table, whose key columns reference the table of the nearest
 * non-virtual superclass mapping through one foreign key, _fk. The table, key columns and joins
 * are all derived from that key, and the version and class indicators are delegated to the
 * superclass mapping. map builds the key by importing the superclass key columns, making them the
 * primary key and adding a foreign key. fromMappingInfo instead reads it from the "table"
 * attribute and the "ref" foreign key, and one of them must run before getTable, insert or resolve
 * use _fk. resolve then caches, per column, the superclass's joinable mappings wrapped to route
 * through _fk, and getJoinableMapping consults that cache first.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Class which is mapped to a separate table linked to the mapping's table
 * via a foreign key.
 *
 */
public class VerticalClassMapping
    extends AbstractClassMapping {

    public static final String TYPE = "vertical";

    /**
     * Mapping-info attribute names; addMappingInfoAttributes registers all three.
     */
    static final String ATTR_TABLE = "table";
    static final String ATTR_REFCOL = "ref-column";
    static final String ATTR_REFCONST = "ref-constant";

    /**
     * Foreign key from this class's table to the superclass table; null until map,
     * fromMappingInfo, setRefForeignKey or reverse mapping sets it.
     */
    private ForeignKey _fk = null;
    private Column[] _pks = null;
    /**
     * Cached result of Mappings.isForeignKeyObjectId, where -1 means not yet computed;
     * isPrimaryKeyObjectId fills it lazily.
     */
    private int _fkOid = -1;
    /**
     * Built by resolve, mapping each column of a joinable mapping reached through _fk to that
     * mapping; null before resolve.
     */
    private Map _fkJoins = null;

    public VerticalClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public boolean isVirtualMapping() {
        return false;
    }

    /**
     * Return the logical foreign key joining this table to the superclass's
     * table.
     */
    public ForeignKey getRefForeignKey() {
        return _fk;
    }

    /**
     * Set the logical foreign key joining this table to the superclass's
     * table.
     */
    public void setRefForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    //////////////////////////
    // Non-owned Indicators //
    //////////////////////////

    public VersionIndicator getVersionIndicator() {
        // This class keeps no indicator of its own; the getter returns null when there is no
        // non-virtual superclass mapping.
        if (getNonVirtualPCSuperclassMapping() == null)
            return null;
        return getNonVirtualPCSuperclassMapping().getVersionIndicator();
    }

    public void setVersionIndicator(VersionIndicator version) {
        // Requires a non-virtual superclass mapping to hold the indicator.
        getNonVirtualPCSuperclassMapping().setVersionIndicator(version);
    }

    public ClassIndicator getClassIndicator() {
        if (getNonVirtualPCSuperclassMapping() == null)
            return null;
        return getNonVirtualPCSuperclassMapping().getClassIndicator();
    }

    public void setClassIndicator(ClassIndicator cls) {
        getNonVirtualPCSuperclassMapping().setClassIndicator(cls);
    }

    public JoinableMapping getJoinableMapping(Column col) {
        // Requires resolve to have run, since _fkJoins is built there; columns not in the cache
        // fall back to the superclass lookup.
        assertResolved();
        JoinableMapping join = (JoinableMapping) _fkJoins.get(col);
        return (join == null) ? super.getJoinableMapping(col) : join;
    }

    public Table getTable() {
        // Table and primary key columns are both read off _fk, so they are valid only after _fk is
        // set.
        return _fk.getTable();
    }

    public Column[] getPrimaryKeyColumns() {
        return _fk.getColumns();
    }

    public synchronized boolean isPrimaryKeyObjectId(boolean hasAll) {
        // The method is synchronized, so concurrent callers do not compute the cached value at the
        // same time.
        if (_fkOid == -1) {
            _fkOid = Mappings.isForeignKeyObjectId(getPCSuperclassMapping(),
                _fk);
        }
        // FKOID_ALL means the key is always the object id; FKOID_TRUE means it is only
        // when not all values are required.
        return _fkOid == Mappings.FKOID_ALL || (_fkOid == Mappings.FKOID_TRUE && !hasAll);
    }

    ///////////////
    // Meta data //
    ///////////////

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        // Writes the table's full name from the dictionary and the foreign key under the prefix
        // ref, which fromMappingInfo reads back.
        DBDictionary dict = getDBDictionary();
        info.addAttribute(ATTR_TABLE,
            dict.getFullName(getTable(), true));
        Mappings.setForeignKey(info, "ref", _fk);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt);
        // A class can be mapped vertically only if it has a superclass and a non-virtual
        // superclass mapping.
        if (getPCSuperclass() == null
            || getNonVirtualPCSuperclassMapping() == null)
            throw Mappings.invalidMapping("not-subclass",
            this, VerticalClassMapping.class);

        SchemaGroup schema = getMappingRepository().getSchemaGroup();
        // The table must already exist in the repository's schema group; a missing table is
        // reported with the name given in the attribute.
        Table table = schema.findTable(info.getAttribute(ATTR_TABLE));
        if (table == null)
            throw Mappings.invalidMapping("no-vert-table", this,
                VerticalClassMapping.class,
                new Object[]{ info.getAttribute(ATTR_TABLE) });
        ForeignKey fk = Mappings.getForeignKey(this, info, "ref", table,
            getNonVirtualPCSuperclassMapping().getTable());
        // When adapting with a nonzero reference delete action, both that action and its deferred
        // flag are applied to the key.
        if (adapt && getRefDeleteAction() != 0) {
            fk.setDeleteAction(getRefDeleteAction());
            fk.setDeferred(isRefDeleteActionDeferred());
        }

        // give the table a logical primary key that matches its foreign key
        if (table.getPrimaryKey() == null) {
            // Example: a table with columns ID and NAME and no primary key, whose ref foreign key
            // is on ID, gets a logical primary key on ID.
            PrimaryKey pk = table.addPrimaryKey();
            pk.setLogical(true);
            pk.setColumns(fk.getColumns());
        }
        setRefForeignKey(fk);
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_TABLE);
        attrs.add(ATTR_REFCOL);
        attrs.add(ATTR_REFCONST);
    }

    public boolean map() {
        // Declines with false when there is no non-virtual superclass mapping to reference.
        if (getNonVirtualPCSuperclassMapping() == null)
            return false;

        Table superTable = getNonVirtualPCSuperclassMapping().getTable();
        // The new table goes into the superclass table's schema, each superclass key column is
        // imported, and every column the table then has becomes its primary key.
        Table table = Mappings.createTable(this, superTable.getSchema());
        Column[] superPKCols = getNonVirtualPCSuperclassMapping().
            getPrimaryKeyColumns();
        for (int i = 0; i < superPKCols.length; i++)
            table.importColumn(superPKCols[i]);
        table.addPrimaryKey().setColumns(table.getColumns());

        // add the foreign key from this table to the superclass's table
        Column[] cols = table.getPrimaryKey().getColumns();
        DBDictionary dict = getDBDictionary();

        // The key is named from the superclass table name plus _ref, made valid by the dictionary,
        // and its columns are joined to the superclass key columns.
        ForeignKey fk = table.addForeignKey(
            dict.getValidForeignKeyName(superTable.getName() + "_ref",
                table, superTable));
        fk.setJoins(cols, superPKCols);
        // A nonzero reference delete action is applied to the new key.
        int deleteAction = getRefDeleteAction();
        if (deleteAction != 0)
            fk.setDeleteAction(deleteAction);
        _fk = fk;
        return true;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // Reverse mapping of vertical subclasses relies on the customizer to pick subclass tables;
        // without one, nothing is added.
        if (tool.getCustomizer() == null)
            return;

        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        PrimaryKey pk;
        ForeignKey[] fks;
        ClassMapping mapping;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                pk = tabs[j].getPrimaryKey();
                // A candidate table has a primary key that nothing references and is judged a
                // subclass table by the customizer. Its first foreign key whose columns match that
                // key, and whose target has a mapping with a class indicator, registers it, and
                // the break stops the search there.
                if (pk != null && pk.getRefCount() <= 0
                    && tool.getCustomizer().isSubclassTable(tabs[j])) {
                    fks = tabs[j].getForeignKeys();
                    for (int k = 0; k < fks.length; k++) {
                        if (pk.columnsMatch(fks[k].getColumns())) {
                            mapping = tool.getClassMapping
                                (fks[k].getPrimaryKeyTable());
                            if (mapping != null 
                                && mapping.getClassIndicator() != null) {
                                reverseMap(tabs[j], fks[k], mapping, tool);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Register the vertical mapping.
     */
    private void reverseMap(Table table, ForeignKey fk, ClassMapping parent,
        ReverseMappingTool tool) {
        // The generated class extends the parent's described type and takes its identity type; the
        // parent becomes the superclass mapping alongside the foreign key.
        String name = tool.getClassName(table);
        Class cls = tool.generateClass(name, parent.getDescribedType());
        ClassMetaData meta = tool.newClassMetaData(cls,
            parent.getDescribedType(), parent.getIdentityType());

        VerticalClassMapping mapping = new VerticalClassMapping(meta);
        mapping.setRefForeignKey(fk);
        mapping.setPCSuperclassMapping(parent);

        tool.addClassMapping(mapping);
    }

    public void refSchemaComponents() {
        // Marks the foreign key, the table's primary key and that key's columns as referenced.
        _fk.ref();
        PrimaryKey pk = _fk.getTable().getPrimaryKey();
        pk.ref();
        pk.refColumns();
    }

    ///////////////
    // Mapping SQL //
    ///////////////

    public void joinSuperclass(Joins joins) {
        // Joins across _fk to reach the superclass table.
        joins.join(_fk, false, false);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Insert obtains the row, sets this table's key from the object and sets the foreign key
        // values pointing at the superclass row.
        Row row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
        row.setPrimaryKey(sm);
        row.setForeignKey(_fk, sm);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // When getRow returns null for the update, no conditions are added.
        Row row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, false);
        if (row != null) {
            row.wherePrimaryKey(sm);
            row.whereForeignKey(_fk, sm);
        }
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Delete targets the row by both its primary key and the foreign key.
        Row row = rm.getRow(getTable(), Row.ACTION_DELETE, sm, true);
        row.wherePrimaryKey(sm);
        row.whereForeignKey(_fk, sm);
    }

    ////////////
    // Fields //
    ////////////

    public void resolve() {
        // Returns early on repeat calls; super.resolve runs before the cache is built.
        if (isResolved())
            return;
        super.resolve();

        // cache joinable mappings to our foreign key columns. Note that
        // it is possible for multiple columns of the foreign key to join
        // to the same superclass pk col, so cache by column, not pk
        ClassMapping sup = getPCSuperclassMapping();
        Column[] cols = _fk.getColumns();
        _fkJoins = new HashMap();
        JoinableMapping join;
        Column[] joinCols;
        for (int i = 0; i < cols.length; i++) {
            // A column already filled in from an earlier mapping's column set is skipped.
            if (_fkJoins.containsKey(cols[i]))
                continue;

            // get the joinable mapping through the primary key column of the
            // superclass mapping joined to by this foreign key col.
            join = sup.getJoinableMapping(_fk.getPrimaryKeyColumn(cols[i]));

            // store mapping keyed by each of its columns, so that given
            // any of those columns we can quickly find the mapping
            if (join != null) {
                // route the mapping through the given foreign key
                join = new DelegatingJoinableMapping(join, _fk);

                // Read after wrapping, so the cache keys are the wrapper's columns.
                joinCols = join.getColumns();
                for (int j = 0; j < joinCols.length; j++)
                    _fkJoins.put(joinCols[j], join);
            }
        }
    }
}
