package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

/**
 * Generates persistent classes, metadata and mappings from an existing
 * schema. Each default class mapping, then each default field mapping, is
 * asked to reverse map the schema and registers what it finds here.
 */
public class ReverseMappingTool {

    private final JDBCConfiguration _conf;
    private final Map _tables = new HashMap();
    private ReverseCustomizer _customizer = null;
    private boolean _datastoreIdentity = false;
    private boolean _blobAsObject = false;
    private boolean _pkOnJoin = false;
    private boolean _oneToMany = false;

    public ReverseMappingTool(JDBCConfiguration conf) {
        _conf = conf;
    }

    public Log getLog() {
        return _conf.getLog("kodo.Tool");
    }

    /**
     * The customizer, or null if none.
     */
    public ReverseCustomizer getCustomizer() {
        return _customizer;
    }

    public void setCustomizer(ReverseCustomizer customizer) {
        _customizer = customizer;
    }

    /**
     * Whether to use datastore identity for tables whose primary key allows
     * it.
     */
    public boolean getUseDatastoreIdentity() {
        return _datastoreIdentity;
    }

    public void setUseDatastoreIdentity(boolean datastoreIdentity) {
        _datastoreIdentity = datastoreIdentity;
    }

    /**
     * Whether to map binary columns to Object fields instead of byte[].
     */
    public boolean getBlobAsObject() {
        return _blobAsObject;
    }

    public void setBlobAsObject(boolean blobAsObject) {
        _blobAsObject = blobAsObject;
    }

    /**
     * Whether join tables may have a primary key.
     */
    public boolean getPrimaryKeyOnJoin() {
        return _pkOnJoin;
    }

    public void setPrimaryKeyOnJoin(boolean pkOnJoin) {
        _pkOnJoin = pkOnJoin;
    }

    /**
     * Whether to add the inverse one-to-many side of foreign keys.
     */
    public boolean getOneToManyRelations() {
        return _oneToMany;
    }

    public void setOneToManyRelations(boolean oneToMany) {
        _oneToMany = oneToMany;
    }

    /**
     * Register a new class mapping under its table.
     */
    public void addClassMapping(ClassMapping mapping) {
        _tables.put(mapping.getTable(), mapping);
    }

    /**
     * The class mapping registered for the given table, or null.
     */
    public ClassMapping getClassMapping(Table table) {
        return (ClassMapping) _tables.get(table);
    }

    /**
     * The class name to generate for the given table.
     */
    public String getClassName(Table table) {
        throw new UnsupportedOperationException("#8");
    }

    /**
     * Generate and load a class of the given name; the superclass may be
     * null.
     */
    public Class generateClass(String name, Class superclass) {
        throw new UnsupportedOperationException("#8");
    }

    public ClassMetaData newClassMetaData(Class cls, Class superclass,
        int identityType) {
        throw new UnsupportedOperationException("#8");
    }

    /**
     * A field name for the given column or table name, unique in the given
     * class.
     */
    public String getFieldName(String name, ClassMapping parent) {
        throw new UnsupportedOperationException("#8");
    }

    /**
     * The Java type for values of the given column.
     */
    public Class getFieldType(Column col, boolean forceObject) {
        throw new UnsupportedOperationException("#8");
    }

    /**
     * A field name for a relation through the given foreign key.
     */
    public String getRelationName(Class fieldType, boolean coll,
        ForeignKey fk, boolean inverse, ClassMapping parent) {
        throw new UnsupportedOperationException("#8");
    }

    public FieldMetaData newFieldMetaData(String name, Class type,
        ClassMapping parent) {
        throw new UnsupportedOperationException("#8");
    }

    /**
     * Add the given field mapping to the given class; false if refused.
     */
    public boolean addFieldMapping(FieldMapping mapping, ClassMapping parent) {
        throw new UnsupportedOperationException("#8");
    }
}
