package kodo.jdbc.meta;

import com.belridex.log.Log;
import com.belridex.util.StringDistance;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.util.FatalInternalException;

import serp.util.Localizer;

/**
 * Utility methods to generate new {@link Mapping Mappings}
 * and configure them.
 *
 * @nojavadoc
 */
public class Mappings {

    public static final int DEFAULT = 0;
    public static final int TRUE = 1;
    public static final int FALSE = 2;
    public static final int UNIQUE = 3;
    public static final int LOB = -1;

    public static final int FKOID_ALL = 0;
    public static final int FKOID_TRUE = 1;
    public static final int FKOID_FALSE = 2;

    public static final Column[] EMPTY_COLUMNS = new Column[0];
    private static final Object[] EMPTY_VALUES = new Object[0];

    private static final int CONSTANT_NONE = 0;
    private static final int CONSTANT_LOCAL = 1;
    private static final int CONSTANT_PK = 2;

    /**
     * The default field mappings, looked up by their mapping type alias.
     */
    private static final FieldMapping[] _fieldMappings = new FieldMapping[]{
        new NoneFieldMapping           (null),
        new VirtualFieldMapping        (null),
        new ByteArrayFieldMapping      (null),
        new BlobFieldMapping           (null),
        new ClobFieldMapping           (null),
        new EmbeddedOneToOneFieldMapping  (null),
        new PCObjectOneToOneFieldMapping  (null),
        new OneToOneFieldMapping          (null),
        new PCObjectCollectionFieldMapping(null),
        new ManyToManyFieldMapping        (null),
        new OneToManyFieldMapping         (null),
        new CollectionFieldMapping        (null),
        new PCObjectMapFieldMapping       (null),
        new PCObjectToManyMapFieldMapping (null),
        new ManyToPCObjectMapFieldMapping (null),
        new ManyToManyMapFieldMapping     (null),
        new NToPCObjectMapFieldMapping    (null),
        new NToManyMapFieldMapping        (null),
        new PCObjectToNMapFieldMapping    (null),
        new ManyToNMapFieldMapping        (null),
        new MapFieldMapping            (null),
        new ValueFieldMapping          (null),
    };

    /**
     * The default class mappings, looked up by their mapping type alias.
     */
    private static final ClassMapping[] _classMappings = new ClassMapping[]{
        new NoneClassMapping          (null),
        new HorizontalClassMapping    (null),
        new BaseClassMapping          (null),
        new FlatClassMapping          (null),
        new VerticalClassMapping      (null),
    };


    /**
     * Log a warning.
     *
     * @param msg the message key
     * @param mapping the current mapping
     * @param forClass the class that the resource bundle is under
     */
    public static void log(String msg, Mapping mapping, Class forClass) {
        log(msg, mapping, forClass, null);
    }

    /**
     * Log a warning.
     *
     * @param msg the message key
     * @param mapping the current mapping
     * @param params the optional message parameters
     * @param forClass the class that the resource bundle is under
     */
    public static void log(String msg, Mapping mapping, Class forClass,
        Object[] params) {
        MappingRepository repos = mapping.getMappingRepository();
        Log log = repos.getLog();
        if (log.isWarnEnabled())
            log.warn(getMsg(msg, mapping, forClass, params));
    }

    /**
     * Return an invalid mapping exception.
     *
     * @param msg the message key
     * @param mapping the current mapping
     * @param forClass the class that the resource bundle is under
     */
    public static MappingInfoNotFoundException invalidMapping(String msg, Mapping mapping, Class forClass) {
    	return invalidMapping(msg, mapping, forClass, null);
    }

    /**
     * Return an invalid mapping exception.
     *
     * @param msg the message key
     * @param mapping the current mapping
     * @param params the optional message parameters
     * @param forClass the class that the resource bundle is under
     */
    public static MappingInfoNotFoundException invalidMapping(String msg, Mapping mapping, Class forClass,
        Object[] params) {
        return new MappingInfoNotFoundException(getMsg(msg, mapping, forClass, params));
    }

    /**
     * Create the warning / error message.
     */
    private static String getMsg(String msg, Mapping mapping, Class forClass,
        Object[] params) {
        // With no extra parameters the mapping is the only argument; otherwise it is placed before
        // the parameters, so message patterns index the mapping as the first argument.
        if (params == null || params.length == 0)
            return Localizer.forPackage(forClass).get(msg, mapping);

        Object[] p = new Object[params.length + 1];
        p[0] = mapping;
        System.arraycopy(params, 0, p, 1, params.length);
        return Localizer.forPackage(forClass).get(msg, p);
    }


    ///////////////////////
    // Mapping User Questions
    ///////////////////////

    /**
     * Add a new table to the schema for the given mapping.
     */
    public static Table createTable(ClassMapping mapping, Schema schema) {
        MappingRepository repos = mapping.getMappingRepository();
        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        // With no schema given, the configured schema list picks the name, and the schema is
        // created in the group if it is not there yet.
        if (schema == null) {
            String schemaName = Schemas.getNewTableSchema(conf.
                getSchemasList());
            SchemaGroup group = repos.getSchemaGroup();
            schema = group.getSchema(schemaName);
            if (schema == null)
                schema = group.addSchema(schemaName);
        }

        DBDictionary dict = conf.getDBDictionaryInstance();
        String name = mapping.getDescribedType().getName();
        // Only the simple class name is kept and '$' becomes '_': an inner class a.b.Outer$Inner
        // gives Outer_Inner. The dictionary may still alter it to fit naming rules.
        name = name.substring(name.lastIndexOf('.') + 1);
        name = name.replace('$', '_');
        Table table = schema.addTable(dict.getValidTableName(name, schema));
        table.addPrimaryKey(dict.getValidPrimaryKeyName(name, table));
        return table;
    }

    /**
     * Add a column to the schema for the given mapping.
     */
    public static Column createColumn(Mapping mapping, String name,
        int jdbcType, int size, Table table) {
        MappingRepository repos = mapping.getMappingRepository();
        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        DBDictionary dict = conf.getDBDictionaryInstance();
        Column col = table.addColumn(dict.getValidColumnName(name, table));
        col.setType(jdbcType);

        // A size of 0 on VARCHAR means use the dictionary's maximum character length. A negative
        // size leaves the column's size untouched.
        if (size == 0 && col.getType() == Types.VARCHAR)
            col.setSize(dict.getMaxCharacterFieldLength());
        else if (size > 0)
            col.setSize(size);
        return col;
    }

    /**
     * Get a foreign key from the given table to the given table.
     */
    public static ForeignKey getForeignKey(Mapping mapping, MappingInfo info,
        String attrPrefix, Table table, Table toTable) {
        String colPrefix = (attrPrefix == null) ? "column."
            : attrPrefix + "-column.";
        String constPrefix = (attrPrefix == null) ? "constant."
            : attrPrefix + "-constant.";

        Collection fromList = null, toList = null; // non-constant joins
        Collection constColList = null, constList = null; // constant joins 
        Collection constColPKList = null, constPKList = null; // pk constant joins 

        Column fromCol;
        Column toCol;
        int constant;
        String name;
        String[] names = info.getAttributeNames();
        for (int i = 0; i < names.length; i++) {
            // Attributes carrying neither prefix belong to something else and are skipped. With
            // attrPrefix "foo" the keys look like "foo-column.X" and "foo-constant.X".
            if (names[i].startsWith(colPrefix)) {
                constant = CONSTANT_NONE;
                name = names[i].substring(colPrefix.length());
            } else if (names[i].startsWith(constPrefix)) {
                constant = CONSTANT_LOCAL;
                name = names[i].substring(constPrefix.length());
            } else
                continue;

            // <column or constant>-<column> => <from value>
            String val = info.getAttribute(names[i]);
            // An empty or missing value cannot name a column or a constant, so it fails at once
            // instead of being treated as a column name.
            if (val == null || val.length() == 0)
                throw invalidForeignKey("fk-no-attr", mapping, attrPrefix,
                    new Object[]{names[i]});

            // is it a constant?
            Object constVal = null;
            // OTHER remains the type for the null constant, and compatibility checks below run
            // against it.
            int constType = Types.OTHER;
            // A value that is the literal null, starts with a quote or starts with a digit is a
            // constant. Under the column prefix such a constant is matched against a column of the
            // target table, so the join becomes a primary key constant join; under the constant
            // prefix it stays a local constant join.
            if ("null".equals(val)) { // null
                if (constant == CONSTANT_NONE)
                	constant = CONSTANT_PK;
            } else if (val.charAt(0) == '\'') { // string
                if (constant == CONSTANT_NONE)
                	constant = CONSTANT_PK;
                // The first and last characters are dropped as the quotes, so "'abc'" yields abc.
                // The closing character is not checked, and a lone "'" makes substring throw.
                constVal = val.substring(1, val.length() - 1);
                constType = Types.VARCHAR;
            } else if (Character.isDigit(val.charAt(0))) {
                if (constant == CONSTANT_NONE)
                	constant = CONSTANT_PK;
                // A dot picks the floating point type: "12" becomes Integer 12 of type INTEGER,
                // "1.5" becomes Double 1.5 of type DOUBLE. A malformed number such as "1x" throws
                // NumberFormatException here.
                if (val.indexOf('.') == -1) {
                    constVal = new Integer(val); // int
                    constType = Types.INTEGER;
                } else {
                    constVal = new Double(val); // fp
                    constType = Types.DOUBLE;
                }
            }

            switch (constant) {
                case CONSTANT_NONE:
                    // is there a column in the foreign table with this val? 
                    toCol = toTable.getColumn(name);
                    if (toCol == null)
                        throw invalidForeignKey("fk-no-tocol", mapping,
                            attrPrefix, new Object[]{name, toTable});

                    // is there a compatible column in the local table with 
                    // this val?
                    fromCol = table.getColumn(val);
                    if (fromCol == null)
                        throw invalidForeignKey("fk-no-fromcol", mapping,
                            attrPrefix, new Object[]{val, table});
                    if (!fromCol.isCompatible(toCol.getType(),
                        toCol.getSize())) {
                        throw invalidForeignKey("fk-fromcol-not-compat",
                            mapping, attrPrefix, new Object[]{fromCol, toCol,
                                fromCol.getDescription(),
                                toCol.getDescription()});
                    }

                    // add join
                    if (fromList == null)
                        fromList = new ArrayList(3);
                    // fromList and toList only ever grow together, so index i in each forms one
                    // column pair.
                    fromList.add(fromCol);
                    if (toList == null)
                        toList = new ArrayList(3);
                    toList.add(toCol);
                    break;
                case CONSTANT_LOCAL:
                    // is there a column in the local table with this val?
                    fromCol = table.getColumn(name);
                    if (fromCol == null)
                        throw invalidForeignKey("fk-const-no-fromcol",
                            mapping, attrPrefix, new Object[]{name});

                    // is the column compatible with the val?
                    if (!fromCol.isCompatible(constType, 0)) {
                        throw invalidForeignKey("fk-const-fromcol-not-compat",
                            mapping, attrPrefix, new Object[]{fromCol,
                                Schemas.getJDBCName(fromCol.getType()),
                                Schemas.getJDBCName(constType)});
                    }

                    // add constant join
                    if (constList == null)
                        constList = new ArrayList(3);
                    constList.add(constVal);
                    if (constColList == null)
                        constColList = new ArrayList(3);
                    constColList.add(fromCol);
                    break;
                case CONSTANT_PK:
                	// is there a column in the foreign table with this val? 
                    toCol = toTable.getColumn(name);
                    if (toCol == null)
                        throw invalidForeignKey("fk-pk-no-tocol", mapping,
                            attrPrefix, new Object[]{name, toTable});

                    // is the foreign column compatible with the val?
                    if (!toCol.isCompatible(constType, 0)) {
                        throw invalidForeignKey("fk-pk-tocol-not-compat",
                            mapping, attrPrefix, new Object[]{toCol,
                                Schemas.getJDBCName(toCol.getType()),
                                Schemas.getJDBCName(constType)});
                    }

                    // add pk constant join
                    if (constPKList == null)
                        constPKList = new ArrayList(3);
                    constPKList.add(constVal);
                    if (constColPKList == null)
                        constColPKList = new ArrayList(3);
                    constColPKList.add(toCol);
                    break;
                default:
                }
        }

        // do we have any joins?
        if (fromList == null && constColList == null && constColPKList == null)
            throw invalidForeignKey("fk-nospec", mapping, attrPrefix, new Object[]{
                colPrefix, constPrefix});

        Column[] fromCols = (fromList == null) 
        	? EMPTY_COLUMNS
            : (Column[]) fromList.toArray(new Column[fromList.size()]);
        Column[] toCols = (toList == null) 
    		? EMPTY_COLUMNS 
    	    : (Column[]) toList.toArray(new Column[toList.size()]);
    	Column[] constCols = (constColList == null) 
    		? EMPTY_COLUMNS 
    	    : (Column[]) constColList.toArray(new Column[constColList.size()]);
        Object[] consts = (constList == null) 
        	? EMPTY_VALUES 
    	    : constList.toArray();
    	Column[] constColsPK = (constColPKList == null) 
    		? EMPTY_COLUMNS 
    	    : (Column[]) constColPKList.toArray(new Column[constColPKList.size()]);
        Object[] constsPK = (constPKList == null) 
        	? EMPTY_VALUES 
    	    : constPKList.toArray();

        // first try and find an existing foreign key with the same join
        if (constCols.length == 0 && constColsPK.length == 0) {
            ForeignKey[] fks = table.getForeignKeys();
            for (int i = 0; i < fks.length; i++)
                if (fks[i].getConstantColumns().length == 0 
                		&& fks[i].getConstantPrimaryKeyColumns().length == 0
                        && fks[i].columnsMatch(fromCols, toCols))
                    return fks[i];
        }

        // The key is added to the table before its joins are set, so the table holds it from this
        // point on.
        ForeignKey fk = table.addForeignKey();
        fk.setJoins(fromCols, toCols);
        fk.setConstantJoins(constCols, consts);
        // Both constant-join calls go through the one name; the argument order (columns then
        // values, or values then columns) is what tells the local constants from the primary key
        // constants.
        fk.setConstantJoins(constsPK, constColsPK);
        return fk;
    }

    /**
     * Return an invalid foreign key exception.
     */
    private static MappingInfoNotFoundException invalidForeignKey(String msg, Mapping mapping, String attrPrefix,
                                               Object[] params) {
        // The prefix gets a trailing space so messages read naturally, or contributes nothing when
        // absent. The message parameters become mapping type, prefix, then the caller's values.
        attrPrefix = (attrPrefix == null) ? "" : attrPrefix + " ";
        Object[] p = new Object[params.length + 2];
        p[0] = mapping.getMappingType();
        p[1] = attrPrefix;
        System.arraycopy(params, 0, p, 2, params.length);
        return invalidMapping(msg, mapping, ((mappingsClass == null)
            ? (mappingsClass = classForName("kodo.jdbc.meta.Mappings")) : mappingsClass), p);
    }

    /**
     * Set the given foreign key into the mapping info
     */
    public static void setForeignKey(MappingInfo info, String attrPrefix,
        ForeignKey fk) {
        // This is the reverse of getForeignKey: each attribute is keyed by the target column and
        // valued with the local column or a stringified constant. It relies on the key's column
        // and primary key column arrays being the same length and in pair order.
        String prefix = (attrPrefix == null) ? "column." : attrPrefix
            + "-column.";
        Column[] fromCols = fk.getColumns();
        Column[] toCols = fk.getPrimaryKeyColumns();
        for (int i = 0; i < toCols.length; i++)
            info.addAttribute(prefix + toCols[i].getName(),
                fromCols[i].getName());
        // set any constant PK columns
        toCols = fk.getConstantPrimaryKeyColumns();
        // Primary key constants are written under the column prefix, because getForeignKey reads a
        // constant value there as a primary key constant join.
        for (int i = 0; i < toCols.length; i++)
            info.addAttribute(prefix + toCols[i].getName(),
                stringifyConstant(fk.getPrimaryKeyConstant(toCols[i])));

        fromCols = fk.getConstantColumns();
        if (fromCols.length > 0) {
            prefix = (attrPrefix == null) ? "constant." : attrPrefix
                + "-constant.";
            for (int i = 0; i < fromCols.length; i++)
                info.addAttribute(prefix + fromCols[i].getName(),
                    stringifyConstant(fk.getConstant(fromCols[i])));
        }
    }

    /**
     * Stringify the given object.
     */
    private static String stringifyConstant(Object val) {
        // This must stay the inverse of the parsing in getForeignKey: null becomes "null", a
        // String is quoted, and numbers use toString, so a Double keeps its dot.
        if (val == null)
            return "null";
        if (val instanceof String)
            return "'" + val + "'";
        return val.toString();
    }

    /**
     * Returns whether the given foreign key represents an object id.
     * Returns {@link #FKOID_TRUE} to represent a foreign key that points
     * to a row in the primary key of some other table, and
     * {@link #FKOID_ALL} to represent a foreign key that points to a
     * row in all of the columns being used for a target table's identity.
     * Returns {@link #FKOID_FALSE} if not an oid at all.
     */
    public static int isForeignKeyObjectId(ClassMapping mapping,
        ForeignKey fk) {
        // if class does not use object ids then no foreign key can be an id
        if (!mapping.isPrimaryKeyObjectId(false))
            return FKOID_FALSE;

        // identity type ID_DATASTORE: the fk must join exactly the single pk column
        Column[] cols;
        // Identity type ID_DATASTORE counts only when the key targets exactly the first primary key
        // column, compared by reference.
        if (mapping.getIdentityType() == ClassMetaData.ID_DATASTORE) {
            cols = fk.getPrimaryKeyColumns();
            if (cols.length == 1 && cols[0] == mapping.getPrimaryKeyColumns()[0])
                return FKOID_ALL;
            return FKOID_FALSE;
        }

        // otherwise every joined column must belong to a primary key field
        cols = fk.getPrimaryKeyColumns();
        for (int i = 0; i < cols.length; i++) {
            // Any target column not backed by a primary key field means the key is not an object
            // id.
            if (!mapping.getJoinableMapping(cols[i]).getFieldMapping()
                .isPrimaryKey())
                return FKOID_FALSE;
        }
        // FKOID_ALL needs every identity column covered, judged only by count; a partial cover
        // gives FKOID_TRUE.
        if (mapping.isPrimaryKeyObjectId(true)
            && cols.length == mapping.getPrimaryKeyColumns().length)
            return FKOID_ALL;
        return FKOID_TRUE;
    }

    /**
     * Checks to see if an index should exist for the given columns.
     * Adds a new one if necessary.
     */
    public static void checkIndex(Mapping mapping, String name, int index,
        Column[] idxCols, int defaultIndexed) {
        if (idxCols.length == 0)
            return;
        // An explicit setting overrides the default; if both are DEFAULT nothing changes, not even
        // an existing index.
        int indexed = (index == DEFAULT) ? defaultIndexed : index;
        if (indexed == DEFAULT)
            return;

        // see if there's an existing index on the columns
        Table table = idxCols[0].getTable();
        Index[] idxs = table.getIndexes();
        for (int i = 0; i < idxs.length; i++) {
            // An existing index on the same columns is adjusted instead of adding a second one.
            // TRUE leaves it as it is; uniqueness is only ever turned on here, never off.
            if (idxs[i].columnsMatch(idxCols)) {
                // make the index unique or drop it if necessary
                if (indexed == UNIQUE)
                    idxs[i].setUnique(true);
                else if (indexed == FALSE)
                    table.removeIndex(idxs[i]);
                return;
            }
        }

        // Only TRUE and UNIQUE reach here, so FALSE with no matching index does nothing.
        if (indexed != FALSE) {
            MappingRepository repos = mapping.getMappingRepository();
            JDBCConfiguration conf = (JDBCConfiguration) repos.
                getConfiguration();
            DBDictionary dict = conf.getDBDictionaryInstance();
            Index idx = table.addIndex(dict.getValidIndexName(name, table));
            idx.setUnique(indexed == UNIQUE);
            idx.setColumns(idxCols);
        }
    }

    ///////////////////
    // General Utilities
    ///////////////////

    /**
     * Return true if the delete action string is deferred.
     */
    public static boolean isDeleteActionDeferred(String action) {
        // A null action is not deferred.
        return action != null && action.endsWith("-deferred");
    }

    /**
     * Return the delete action constant for the given delete action
     * string, or 0 if it is null or unknown.
     */
    public static int getDeleteActionConstant(String action) {
        // Prefix matching lets "cascade-deferred" map to the same constant as "cascade". Unknown
        // text gives 0, not an exception.
        if (action == null)
            return 0;
        if (action.startsWith("exception"))
            return ForeignKey.ACTION_EXCEPTION;
        if (action.startsWith("cascade"))
            return ForeignKey.ACTION_CASCADE;
        if (action.startsWith("null"))
            return ForeignKey.ACTION_NULL;
        if (action.startsWith("default"))
            return ForeignKey.ACTION_DEFAULT;
        if (action.startsWith("none"))
            return ForeignKey.ACTION_NONE;
        return 0;
    }

    /**
     * Return the {@link ForeignKey} delete action string for the
     * given constant.
     */
    public static String getDeleteActionConstant(int action, boolean deferred) {
        String name = null;
        switch (action) {
            case ForeignKey.ACTION_EXCEPTION:
                name = "exception";
                break;
            case ForeignKey.ACTION_CASCADE:
                name = "cascade";
                break;
            case ForeignKey.ACTION_NULL:
                name = "null";
                break;
            case ForeignKey.ACTION_DEFAULT:
                name = "default";
                break;
            case ForeignKey.ACTION_NONE:
                name = "none";
                break;
            default:
                return null;
        }
        // A none action is never marked deferred, so this output round-trips through the String
        // overload.
        if (deferred && !"none".equals(name))
            name = name + "-deferred";
        return name;
    }

    /**
     * Return the {@link #DEFAULT} style constant for the given value.
     */
    public static int getIndexedConstant(String value) {
        // Matching is exact and case-sensitive; anything else, including null, means DEFAULT.
        if ("unique".equals(value))
            return UNIQUE;
        if ("true".equals(value))
            return TRUE;
        if ("false".equals(value))
            return FALSE;
        return DEFAULT;
    }

    /**
     * Return the string for the {@link #DEFAULT} style indexed constant.
     */
    public static String getIndexedConstant(int value) {
        switch (value) {
            case TRUE:
                return "true";
            case FALSE:
                return "false";
            case UNIQUE:
                return "unique";
            default:
                return null;
        }
    }

    /**
     * Return true if the given type code is for a value.
     */
    public static boolean isValue(int type) {
        switch (type) {
            case JDOTypes.BOOLEAN:
            case JDOTypes.BYTE:
            case JDOTypes.CHAR:
            case JDOTypes.DOUBLE:
            case JDOTypes.FLOAT:
            case JDOTypes.INT:
            case JDOTypes.LONG:
            case JDOTypes.NUMBER:
            case JDOTypes.SHORT:
            case JDOTypes.STRING:
            case JDOTypes.DATE:
            case JDOTypes.BOOLEAN_OBJ:
            case JDOTypes.BYTE_OBJ:
            case JDOTypes.CHAR_OBJ:
            case JDOTypes.DOUBLE_OBJ:
            case JDOTypes.FLOAT_OBJ:
            case JDOTypes.INT_OBJ:
            case JDOTypes.LONG_OBJ:
            case JDOTypes.SHORT_OBJ:
            case JDOTypes.BIGDECIMAL:
            case JDOTypes.BIGINTEGER:
            case JDOTypes.LOCALE:
                return true;
            default:
                return false;
        }
    }

    
    ///////////////////
    // Config Utilities
    ///////////////////

    /**
     * Return a new field mapping instance of the given type. If the
     * given type string matches one of the alias names return a new instance
     * of that alias class.
     */
    public static FieldMapping newFieldMappingInstance(String type,
        FieldMetaData meta) {
        if (type == null || type.length() == 0)
            return null;
        // Aliases are matched first; any other string is taken as a fully qualified class name.
        for (int i = 0; i < _fieldMappings.length; i++) {
            if (_fieldMappings[i].getMappingType().equals(type))
                return forFieldMappingName(_fieldMappings[i].getClass().
                    getName(), meta);
        }
        return forFieldMappingName(type, meta);
    }

    /**
     * Return a new field mapping instance for the given class name.
     */
    private static FieldMapping forFieldMappingName(String type,
        FieldMetaData meta) {
        try {
            // The class is loaded through the FieldMapping class's loader and must have a public
            // constructor taking FieldMetaData. Any failure is wrapped as fatal.
            Class mappingClass = Class.forName(type, true,
                ((fieldMappingClass == null) 
                	? (fieldMappingClass = classForName("kodo.jdbc.meta.FieldMapping")) 
                	: fieldMappingClass).getClassLoader());
            return (FieldMapping) mappingClass.getDeclaredConstructor(
            	((fieldMetaDataClass == null) 
            		? (fieldMetaDataClass = classForName("kodo.meta.FieldMetaData")) 
            		: fieldMetaDataClass))
                .newInstance(meta);
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
    }

    /**
     * Return the default field mappings.
     */
    public static FieldMapping[] getFieldMappingDefaults() {
        // The shared array itself is returned, so changes made by a caller alter the alias table
        // for everyone.
        return _fieldMappings;
    }

    /**
     * Return a new class mapping instance of the given type. If the
     * given type string matches one of the alias names return a new instance
     * of that alias class.
     */
    public static ClassMapping newClassMappingInstance(String type,
        ClassMetaData meta) {
        if (type == null || type.length() == 0)
            return null;
        for (int i = 0; i < _classMappings.length; i++) {
            if (_classMappings[i].getMappingType().equals(type))
                return forClassMappingName(_classMappings[i].getClass().
                    getName(), meta);
        }
        return forClassMappingName(type, meta);
    }

    /**
     * Return a new class mapping instance for the given class name.
     */
    private static ClassMapping forClassMappingName(String type,
        ClassMetaData meta) {
        try {
            // The class is loaded through the ClassMapping class's loader and must have a
            // constructor taking ClassMetaData. Any failure is wrapped as fatal.
            Class mappingClass = Class.forName(type, true,
                ((classMappingClass == null)
                	? (classMappingClass = classForName("kodo.jdbc.meta.ClassMapping"))
                	: classMappingClass).getClassLoader());
            return (ClassMapping) mappingClass.getDeclaredConstructor(
            	(
				(classMetaDataClass == null)
            		? (classMetaDataClass = classForName("kodo.meta.ClassMetaData"))
					: classMetaDataClass))
                .newInstance(meta);
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
    }

    /**
     * Return the default class mappings.
     */
    public static ClassMapping[] getClassMappingDefaults() {
        // The shared array itself is returned, so changes made by a caller alter the alias table
        // for everyone.
        return _classMappings;
    }

    ///////////////////
    // Internal Utilities
    ///////////////////

    /**
     * Do some checking to make sure the Mapping does not contain any
     * unknown attributes.
     *
     * @param mapping the mapping to validate
     * @param info the MappingInfo describing the mapping
     */
    protected static void validateMappingInfoAttributes(Mapping mapping,
        MappingInfo info) {
        // Get all the valid attribute names for this mapping.
        Set validNames = new TreeSet();
        mapping.addMappingInfoAttributes(validNames);

        // Scan through the attributes given and see if they are valid.
        String[] attrs = info.getAttributeNames();
        // A null attribute array is treated as empty.
        for (int i = 0; attrs != null && i < attrs.length; i++) {
            String attrName = attrs[i];
            // Only the text before the first dot is validated, so "column.ID" is checked as
            // "column". The suffix is added back onto a suggestion.
            int index = attrName.indexOf('.');
            String suffix = null;
            if (index != -1) {
                suffix = attrName.substring(index);
                attrName = attrName.substring(0, index);
            }
            if (!validNames.contains(attrName)) {
                // A suggestion is only logged when a close enough match exists under the 0.5
                // threshold. Either way an unknown attribute is only warned about, never rejected.
                String closest = StringDistance
                    .getClosestLevenshteinDistance(attrName, validNames, 0.5f);
                if (closest == null)
                    log("unrecognized-attribute", mapping, (mappingsClass ==
                        null
                        ? (mappingsClass = classForName(
                                "kodo.jdbc.meta.Mappings"))
                        : mappingsClass), new Object[]{
                        mapping.getMappingType(),
                        attrs[i],
                        info.getAttribute(attrs[i]),
                        validNames});
                else {
                    if (suffix != null)
                        closest += suffix;
                    log("unrecognized-attribute-suggestion", mapping, (
                        mappingsClass == null
                        ? (mappingsClass = classForName(
                                "kodo.jdbc.meta.Mappings"))
                        : mappingsClass), new Object[]{
                        mapping.getMappingType(),
                        attrs[i],
                        info.getAttribute(attrs[i]),
                        closest,
                        validNames});
                }
            }
        }
    }

    // lazily resolved class references
    static Class mappingsClass;
    static Class fieldMappingClass;
    static Class fieldMetaDataClass;
    static Class classMappingClass;
    static Class classMetaDataClass;

    static Class classForName(String className) {
    	try {
	    	return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	    	// A missing class is a broken install, so it is rethrown as an Error instead of a
	    	// checked exception.
	    	throw new NoClassDefFoundError(e.getMessage());
	    }
    }
}
