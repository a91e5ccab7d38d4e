package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.LiveSchemaFactory;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.meta.ClassMetaDataImpl;
import kodo.meta.FieldMetaData;
import kodo.meta.FieldMetaDataImpl;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.meta.JDOMetaDataSerializer;

import serp.bytecode.BCClass;
import serp.bytecode.Project;

/**
 * Generates persistent classes, metadata and mappings from an existing
 * schema. Each default class mapping, then each default field mapping, is
 * asked to reverse map the schema and registers what it finds here.
 */
public class ReverseMappingTool {

    private final JDBCConfiguration _conf;
    /**
     * Keyed by table, so a second mapping registered for the same table replaces the first.
     * Insertion order is the order in which run writes the classes.
     */
    private final Map _tables = new LinkedHashMap();
    private ReverseCustomizer _customizer = null;
    private boolean _datastoreIdentity = false;
    private boolean _blobAsObject = false;
    private boolean _pkOnJoin = false;
    private boolean _oneToMany = false;
    private String _package = null;
    private MappingRepository _repos = null;
    private final Project _project = new Project();
    /**
     * Keeps each generated BCClass by class name, so fields declared later through
     * newFieldMetaData are in the bytes written by run.
     */
    private final Map _bcs = new HashMap();
    private final GeneratedLoader _loader = new GeneratedLoader
        (ReverseMappingTool.class.getClassLoader());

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
     * Register a new class mapping under its table and reference its schema
     * components.
     */
    public void addClassMapping(ClassMapping mapping) {
        // Created lazily and then shared by every mapping registered with this tool.
        if (_repos == null)
            _repos = new MappingRepository(_conf);
        mapping.setRepository(_repos);
        mapping.refSchemaComponents();
        _tables.put(mapping.getTable(), mapping);
    }

    /**
     * The class mapping registered for the given table, or null.
     */
    public ClassMapping getClassMapping(Table table) {
        return (ClassMapping) _tables.get(table);
    }

    /**
     * The package of the generated classes; null for none.
     */
    public String getPackageName() {
        return _package;
    }

    public void setPackageName(String pkg) {
        _package = pkg;
    }

    /**
     * The class name to generate for the given table: the package name and
     * the table name in camel case, e.g. ORDER_LINE gives OrderLine.
     */
    public String getClassName(Table table) {
        String name = camelCase(table.getName(), true);
        // An empty package is treated the same as null: the name stays unqualified.
        return (_package == null || _package.length() == 0) ? name
            : _package + "." + name;
    }

    /**
     * Generate and load a class of the given name; the superclass may be
     * null. Its fields are added as field metadata is made for it.
     */
    public Class generateClass(String name, Class superclass) {
        // The class is defined as soon as it is generated. GeneratedLoader can define a name only
        // once, so calling this twice with the same name fails.
        BCClass bc = _project.loadClass(name);
        bc.setSuperclass((superclass == null) ? Object.class : superclass);
        bc.addDefaultConstructor().makePublic();
        _bcs.put(name, bc);
        return _loader.define(name, bc.toByteArray());
    }

    public ClassMetaData newClassMetaData(Class cls, Class superclass,
        int identityType) {
        ClassMetaDataImpl meta = new ClassMetaDataImpl();
        meta.setDescribedType(cls);
        meta.setPCSuperclass(superclass);
        meta.setIdentityType(identityType);
        meta.setPMClassLoader(_loader);
        return meta;
    }

    /**
     * A field name for the given column or table name, unique in the given
     * class.
     */
    public String getFieldName(String name, ClassMapping parent) {
        String base = camelCase(name, false);
        String field = base;
        // Suffixes start at 2, so the candidates are "name", then "name2", then "name3", until one
        // is not yet declared in the parent.
        for (int i = 2; parent.getMetaData().getDeclaredField(field) != null;
            i++)
            field = base + i;
        return field;
    }

    /**
     * The Java type for values of the given column: a primitive for a not
     * null column unless <code>forceObject</code>.
     */
    public Class getFieldType(Column col, boolean forceObject) {
        // NUMERIC, DECIMAL, character, date and binary columns always map to object types, whether
        // or not they allow null.
        boolean prim = col.isNotNull() && !forceObject;
        switch (col.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return (prim) ? boolean.class : Boolean.class;
            case Types.TINYINT:
                return (prim) ? byte.class : Byte.class;
            case Types.SMALLINT:
                return (prim) ? short.class : Short.class;
            case Types.INTEGER:
                return (prim) ? int.class : Integer.class;
            case Types.BIGINT:
                return (prim) ? long.class : Long.class;
            case Types.REAL:
                return (prim) ? float.class : Float.class;
            case Types.FLOAT:
            case Types.DOUBLE:
                return (prim) ? double.class : Double.class;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return BigDecimal.class;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return String.class;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return Date.class;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                // With blobAsObject set, binary columns become Object fields.
                return (_blobAsObject) ? Object.class : byte[].class;
            default:
                return Object.class;
        }
    }

    /**
     * A field name for a relation through the given foreign key: from the
     * related class name, plural for collections.
     */
    public String getRelationName(Class fieldType, boolean coll,
        ForeignKey fk, boolean inverse, ClassMapping parent) {
        // Uses the simple name of the type, e.g. p.Item gives "Items" for a collection, which
        // getFieldName turns into "items". The foreign key and inverse flag do not affect the
        // name.
        String name = fieldType.getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        return getFieldName((coll) ? name + "s" : name, parent);
    }

    /**
     * Field metadata for a new field of the given class; the generated class
     * gets a private field of the type.
     */
    public FieldMetaData newFieldMetaData(String name, Class type,
        ClassMapping parent) {
        // The parent's class must have been made by generateClass on this tool; otherwise no
        // BCClass is found here.
        BCClass bc = (BCClass) _bcs.get(parent.getDescribedType().getName());
        bc.declareField(name, type.getName()).makePrivate();
        FieldMetaDataImpl fmd = new FieldMetaDataImpl(name, type);
        fmd.setExplicit(true);
        fmd.setOwner(parent.getMetaData());
        return fmd;
    }

    /**
     * Add the given field mapping to the given class and reference its
     * schema components.
     */
    public boolean addFieldMapping(FieldMapping mapping, ClassMapping parent) {
        parent.addDeclaredField(mapping);
        mapping.refSchemaComponents();
        return true;
    }

    /**
     * Reverse map the given tables: every default class mapping, then every
     * default field mapping, is asked for its classes and fields. Then the
     * classes, their JDO metadata (package.jdo) and their mappings
     * (package.mapping) are written under the given directory.
     */
    public void run(SchemaGroup schema, File dir)
        throws IOException {
        // Class mappings run before field mappings, so field mappings can find the classes for
        // their tables through getClassMapping.
        ClassMapping[] classes = Mappings.getClassMappingDefaults();
        for (int i = 0; i < classes.length; i++)
            classes[i].reverseMap(schema, this);
        FieldMapping[] fields = Mappings.getFieldMappingDefaults();
        for (int i = 0; i < fields.length; i++)
            fields[i].reverseMap(schema, this);

        JDOMetaDataRepositoryImpl metas = new JDOMetaDataRepositoryImpl(_conf);
        MappingInfoRepository infos = new MappingInfoRepository(_conf);
        for (Iterator itr = _tables.values().iterator(); itr.hasNext();) {
            ClassMapping mapping = (ClassMapping) itr.next();
            String path = mapping.getDescribedType().getName().
                replace('.', '/');
            File pkg = new File(dir, path).getParentFile();
            // Creates the package directory before the class file is written into it.
            pkg.mkdirs();
            ((BCClass) _bcs.get(mapping.getDescribedType().getName())).
                write(new File(dir, path + ".class"));

            ClassMetaData meta = mapping.getMetaData();
            // Only base classes get an object-id class; application identity subclasses inherit
            // theirs.
            if (meta.getIdentityType() == ClassMetaData.ID_APPLICATION && meta.getPCSuperclass() == null)
                meta.setObjectIdClass(generateObjectIdClass(meta, dir));
            // Every class of a package shares that package's package.jdo and package.mapping
            // files.
            meta.setSourceFile(new File(pkg, "package.jdo"));
            meta.setValidate(metas.getValidate());
            metas.addMetaData(meta);
            infos.addMappingInfo(mapping);
            infos.getMappingInfo(mapping.getDescribedType(), false).
                setSourceFile(new File(pkg, "package.mapping"));
        }

        // Serialization waits until all classes are added, so each shared package file is written
        // with every one of its classes.
        JDOMetaDataSerializer metaSer = new JDOMetaDataSerializer(_conf);
        metaSer.addMetaDatas(metas);
        metaSer.serialize();
        XMLMappingInfoSerializer mapSer = new XMLMappingInfoSerializer(_conf);
        mapSer.setRepository(infos);
        mapSer.serialize();
    }

    /**
     * Generate, load and write under the given directory the object-id
     * class of the given base class of application identity: a public
     * field of the same name and type for each primary key field.
     */
    private Class generateObjectIdClass(ClassMetaData meta, File dir)
        throws IOException {
        // Named as a nested class, e.g. p.Order$Oid, which is written to p/Order$Oid.class.
        String name = meta.getDescribedType().getName() + "$Oid";
        BCClass bc = _project.loadClass(name);
        bc.setSuperclass(Object.class);
        bc.declareInterface(Serializable.class);
        bc.addDefaultConstructor().makePublic();
        FieldMetaData[] pks = meta.getPrimaryKeyFields();
        for (int i = 0; i < pks.length; i++)
            bc.declareField(pks[i].getName(), pks[i].getDeclaredType()).
                makePublic();
        bc.write(new File(dir, name.replace('.', '/') + ".class"));
        return _loader.define(name, bc.toByteArray());
    }

    /**
     * The name in camel case: separators dropped, the letter after one
     * upper case; an all upper case name is lowered first.
     */
    private static String camelCase(String name, boolean upper) {
        // An all upper case name is lowered apart from the letters made upper, e.g. ORDER_LINE
        // gives OrderLine. A mixed case name keeps its case apart from the first letter.
        boolean lower = name.equals(name.toUpperCase());
        StringBuffer buf = new StringBuffer();
        boolean up = upper;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                // A leading separator only raises the next letter when upper is set, e.g. "_ID"
                // gives "id" for a field name.
                up = buf.length() > 0 || upper;
                continue;
            }
            if (up)
                c = Character.toUpperCase(c);
            else if (lower || buf.length() == 0)
                c = Character.toLowerCase(c);
            buf.append(c);
            up = false;
        }
        return buf.toString();
    }

    /**
     * Read every table of the configured schema list (entries "SCHEMA" or
     * "SCHEMA.TABLE"; all tables when it is empty) from the database.
     */
    public SchemaGroup readSchema()
        throws SQLException {
        LiveSchemaFactory live = new LiveSchemaFactory();
        live.setConfiguration(_conf);
        SchemaGroup group = live.readSchema();
        String[] schemas = _conf.getSchemasList();
        if (schemas == null || schemas.length == 0)
            schemas = new String[]{ null };
        Connection conn = _conf.getDataSource().getConnection();
        try {
            for (int i = 0; i < schemas.length; i++) {
                // An entry with a dot names one table directly.
                if (schemas[i] != null && schemas[i].indexOf('.') != -1) {
                    group.findTable(schemas[i]);
                    continue;
                }
                List names = new ArrayList();
                ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(),
                    schemas[i], "%", new String[]{ "TABLE" });
                while (rs.next())
                    names.add(rs.getString("TABLE_NAME"));
                rs.close();
                for (int j = 0; j < names.size(); j++)
                    group.findTable((schemas[i] == null) ? (String) names.
                        get(j) : schemas[i] + "." + names.get(j));
            }
        } finally {
            conn.close();
        }
        return group;
    }

    /**
     * Usage: <code>ReverseMappingTool &lt;properties file&gt; &lt;output
     * directory&gt; [package]</code>
     */
    public static void main(String[] args)
        throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ReverseMappingTool <properties file> "
                + "<output directory> [package]");
            return;
        }
        Properties props = new Properties();
        InputStream in = new FileInputStream(args[0]);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        conf.fromProperties(props);
        // the licence is read as a persistence manager reads it, whatever
        // the driver
        conf.getLicense();
        ReverseMappingTool tool = new ReverseMappingTool(conf);
        if (args.length > 2)
            tool.setPackageName(args[2]);
        tool.run(tool.readSchema(), new File(args[1]));
    }

    /**
     * Defines the generated classes.
     */
    private static class GeneratedLoader
        extends ClassLoader {

        /**
         * The tool's own loader is the parent, so generated classes can resolve the classes the
         * tool can see.
         */
        GeneratedLoader(ClassLoader parent) {
            super(parent);
        }

        Class define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
