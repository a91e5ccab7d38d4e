/*
 * Maps a persistent class onto a table of its own that no superclass shares. The table and its
 * primary-key columns come from map (forward mapping), fromMappingInfo (an existing schema) or
 * reverseMap (classes generated from tables). Datastore identity uses one BIGINT-compatible key
 * column that is set once. Application identity builds its key columns lazily from the primary-key
 * fields' columns, and invalidateResolve clears that cache. Insert, update and delete each take
 * this table's row from the RowManager and key it by the instance's primary key.
 */
package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOTypes;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * Maps a class to its own primary table.
 */
public class BaseClassMapping
    extends AbstractClassMapping {

    public static final String TYPE = "base";

    static final String ATTR_TABLE = "table";
    static final String ATTR_PKCOL = "pk-column";

    private static final Localizer _loc = Localizer.forPackage
        (BaseClassMapping.class);

    /**
     * The class's own table; set by map, fromMappingInfo or setTable before any row operation uses
     * it.
     */
    private Table _table = null;
    /**
     * For application identity a lazily built cache, cleared by invalidateResolve; for datastore
     * identity the single jdoId or configured key column.
     */
    private Column[] _pkCols = null;
    private VersionIndicator _versionInd = null;
    private ClassIndicator _classInd = null;

    public BaseClassMapping(ClassMetaData meta) {
        super(meta);
    }

    public boolean isVirtualMapping() {
        return false;
    }

    public void setTable(Table tab) {
        _table = tab;
    }

    public void setPrimaryKeyColumns(Column[] pkCols) {
        _pkCols = pkCols;
    }

    public VersionIndicator getVersionIndicator() {
        return _versionInd;
    }

    public void setVersionIndicator(VersionIndicator ver) {
        // The indicator is linked back to this mapping before it is stored; null clears it without
        // a link.
        if (ver != null)
            ver.setOwnerMapping(this);
        _versionInd = ver;
    }

    public ClassIndicator getClassIndicator() {
        return _classInd;
    }

    public void setClassIndicator(ClassIndicator ind) {
        if (ind != null)
            ind.setOwnerMapping(this);
        _classInd = ind;
    }

    public Table getTable() {
        return _table;
    }

    public Column[] getPrimaryKeyColumns() {
        // Concatenates the columns of each primary-key field in order, e.g. fields mapped to (A)
        // and (B, C) give [A, B, C]; other identity types return whatever was set, which may be
        // null.
        if (_pkCols == null && getIdentityType() == ClassMetaData.ID_APPLICATION) {
            FieldMapping[] pks = getPrimaryKeyFieldMappings();
            Collection cols = new ArrayList(pks.length);
            for (int i = 0; i < pks.length; i++) {
                Column[] fieldCols = pks[i].getColumns();
                for (int j = 0; j < fieldCols.length; j++)
                    cols.add(fieldCols[j]);
            }
            _pkCols = (Column[]) cols.toArray(new Column[cols.size()]);
        }
        return _pkCols;
    }

    public boolean isPrimaryKeyObjectId(boolean hasAll) {
        // Always true whatever hasAll is, since this class's own table holds the full primary key.
        return true;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        DBDictionary dict = getDBDictionary();
        info.addAttribute(ATTR_TABLE, dict.getFullName(_table, true));
        // Only datastore identity writes a key-column attribute; application identity keys are
        // found through its fields' columns.
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            info.addAttribute(ATTR_PKCOL, getPrimaryKeyColumns()[0].
                getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // The superclass reads its part of the info first; only then are the table and key column
        // resolved.
        super.fromMappingInfo(info, adapt);

        // first, make sure this class doesn't subclass a non-virtual
        // persistence-capable superclass
        if (getNonVirtualPCSuperclassMapping() != null)
            throw Mappings.invalidMapping("not-base", this, 
                BaseClassMapping.class);

        // look for a table with the given name
        SchemaGroup schema = getMappingRepository().getSchemaGroup();
        String tableName = info.getAttribute(ATTR_TABLE);
        Table table = schema.findTable(tableName);
        if (table == null)
            throw Mappings.invalidMapping("bad-prim-table", this,
                BaseClassMapping.class, new Object[]{ tableName });

        // check for datastore-identity column
        Column pkCol = null;

        // make sure the table has a primary key, adding a logical one
        // if it doesn't
        if (table.getPrimaryKey() == null)
            table.addPrimaryKey().setLogical(true);

        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            String pkColname = info.getAttribute(ATTR_PKCOL);
            pkCol = table.getColumn(pkColname);
            if (pkCol == null)
                throw Mappings.invalidMapping("no-pk", this, 
                    BaseClassMapping.class, new Object[]{ pkColname });
            // The datastore identity column must be compatible with BIGINT, because identity
            // values are longs.
            if (!pkCol.isCompatible(Types.BIGINT, 0))
                throw Mappings.invalidMapping("bad-pk", this, 
                    BaseClassMapping.class, new Object[]{ pkColname });

            // if logical pk, add as column
            if (table.getPrimaryKey().isLogical())
                table.getPrimaryKey().addColumn(pkCol);
            if (isAutoIncrement())
                pkCol.setAutoIncrement(true);
            _pkCols = new Column[]{ pkCol };
        }
        _table = table;
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_TABLE);
        attrs.add(ATTR_PKCOL);
    }

    public boolean map() {
        // Declined with false when a non-virtual persistent superclass exists, as such a class
        // belongs in that superclass's table.
        if (getNonVirtualPCSuperclassMapping() != null)
            return false;

        Table table = Mappings.createTable(this, null);

        Column pkCol;
        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            DBDictionary dict = getDBDictionary();
            // The dictionary may rename jdoId if it clashes or is not a valid column name in this
            // table.
            pkCol = table.addColumn(dict.getValidColumnName
                ("jdoId", table));
            // Type code LONG is the metadata long type, matching the BIGINT check used for existing
            // datastore identity columns.
            pkCol.setType(dict.getJDBCType(JDOTypes.LONG, false));
            pkCol.setNotNull(true);
            table.getPrimaryKey().addColumn(pkCol);
            if (isAutoIncrement())
                pkCol.setAutoIncrement(true);
            _pkCols = new Column[]{ pkCol };
       }
       _table = table;
       return true;
    }

    /**
     * Maps each table that has a primary key nobody references yet and that is not a collection,
     * join or customizer-declared subclass table.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                // ensure that this is a base table, and that it's not
                // a join or collection table
                if (tabs[j].getPrimaryKey() == null
                    || tabs[j].getPrimaryKey().getRefCount() != 0
                    || CollectionFieldMapping.isCollectionTable
                        (tabs[j], tool)
                    || ManyToManyFieldMapping.isJoinTable
                        (tabs[j], tool)
                    || (tool.getCustomizer() != null &&
                        tool.getCustomizer().isSubclassTable(tabs[j])))
                    continue;

                reverseMap(tabs[j], tool);
            }
        }
    }

    /**
     * Creates a base class mapping for the given table and adds it
     * to the tool.
     */
    private void reverseMap(Table table, ReverseMappingTool tool) {
        // generate a class for the table
        String name = tool.getClassName(table);
        Class cls = tool.generateClass(name, null);

        // determine id strategy based on pk columns
        int idType = ClassMetaData.ID_APPLICATION;
        PrimaryKey pk = table.getPrimaryKey();
        // Datastore identity is used only when the tool asks for it and the key is one
        // BIGINT-compatible column; otherwise the info log explains why, and application identity
        // is kept.
        if (tool.getUseDatastoreIdentity()) {
            if (pk.getColumns().length == 1
                && pk.getColumns()[0].isCompatible(Types.BIGINT, 0))
                idType = ClassMetaData.ID_DATASTORE;
            else {
                Log log = tool.getLog();
                if (log.isInfoEnabled())
                    log.info(_loc.get("cant-use-datastore-id", table));
            }
        }

        // configure new metadata and mapping for this table
        ClassMetaData meta = tool.newClassMetaData(cls, null, idType);
        BaseClassMapping mapping = new BaseClassMapping(meta);
        mapping.setTable(table);
        // The table's key columns are taken as is, whichever identity type was chosen.
        mapping.setPrimaryKeyColumns(pk.getColumns());
        tool.addClassMapping(mapping);
    }

    public void refSchemaComponents() {
        // Marks the key as in use; for datastore identity its columns are marked too, as no field
        // mapping claims them.
        _table.getPrimaryKey().ref();
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            _table.getPrimaryKey().refColumns();
    }

    public void joinSuperclass(Joins joins) {
        // we don't have a superclass
    }

    public void insert(KodoStateManager sm, RowManager rowMgr)
        throws SQLException {
        // get the insert row; for datastore identity, set its primary key
        Row row = rowMgr.getRow(_table, Row.ACTION_INSERT, sm, true);
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            row.setPrimaryKey(sm);
    }

    public void update(KodoStateManager sm, RowManager rowMgr)
        throws SQLException {
        Row row = rowMgr.getRow(_table, Row.ACTION_UPDATE, sm, false);
        // The row manager may return null here, which the check treats as nothing to update in
        // this table.
        if (row != null)
            row.wherePrimaryKey(sm);
    }

    public void delete(KodoStateManager sm, RowManager rowMgr)
        throws SQLException {
        Row row = rowMgr.getRow(_table, Row.ACTION_DELETE, sm, true);
        row.wherePrimaryKey(sm);
    }

    /**
     * Only the application-identity column cache is derived from field mappings, so only it is
     * dropped; datastore key columns stay.
     */
    public void invalidateResolve() {
        super.invalidateResolve();
        if (getIdentityType() == ClassMetaData.ID_APPLICATION)
            _pkCols = null;
    }

    public void resolve() {
        super.resolve();
        // Called to build the application-identity key column cache right after resolving.
        getPrimaryKeyColumns();
    }
}
