package kodo.jdbc.schema;

/**
 * Supplies the schema that the mappings are checked against. Plug-in
 * returned by <code>JDBCConfiguration.getSchemaFactoryInstance()</code>.
 */
public interface SchemaFactory {

    /**
     * Read the schema; an empty group if there is none.
     */
    public SchemaGroup readSchema();
}
