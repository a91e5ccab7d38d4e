/*
 * Turns a schema group into an XML string and back. write walks each schema's tables and emits,
 * per table, its columns, then primary key, indexes and foreign keys, passing every value through
 * attr, which escapes it or drops the attribute when the value is null. read parses the text with
 * DOM in two passes: first every schema with its tables, columns, primary key and indexes via
 * readTable, then every fk element, because a foreign key may point at a table of a schema that
 * comes later in the text. get turns an absent attribute back into null, so names left out on
 * write return as null.
 */
package kodo.jdbc.schema;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The text form of a schema group that {@link DBSchemaFactory} stores:
 * <pre>
 * &lt;schemas&gt;&lt;schema name="S"&gt;&lt;table name="T"&gt;
 *   &lt;column name="C" type="VARCHAR" size="255" decimal-digits="0"
 *     not-null="true" auto-increment="false"/&gt;
 *   &lt;pk name="P" logical="false"&gt;&lt;on column="C"/&gt;&lt;/pk&gt;
 *   &lt;index name="I" unique="false"&gt;&lt;on column="C"/&gt;&lt;/index&gt;
 *   &lt;fk name="F" to-table="S.T2" delete-action="2" deferred="false"&gt;
 *     &lt;join column="C" to-column="C2"/&gt;&lt;/fk&gt;
 * &lt;/table&gt;&lt;/schema&gt;&lt;/schemas&gt;
 * </pre>
 * A schema or key without a name has no name attribute.
 */
class SchemaText {

    /**
     * The text of the given group.
     */
    static String write(SchemaGroup group) {
        StringBuffer buf = new StringBuffer("<schemas>");
        Schema[] schemas = group.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            // The default schema has a null name, so attr omits the attribute; on read get yields
            // null and addSchema(null) rebuilds the default schema.
            buf.append("<schema").append(attr("name", schemas[i].getName())).
                append('>');
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++)
                write(tables[j], buf);
            buf.append("</schema>");
        }
        return buf.append("</schemas>").toString();
    }

    private static void write(Table table, StringBuffer buf) {
        buf.append("<table").append(attr("name", table.getName())).
            append('>');
        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++)
            buf.append("<column").append(attr("name", cols[i].getName())).
                append(attr("type", Schemas.getJDBCName(cols[i].getType()))).
                append(attr("size", String.valueOf(cols[i].getSize()))).
                append(attr("decimal-digits",
                    String.valueOf(cols[i].getDecimalDigits()))).
                append(attr("not-null", String.valueOf(cols[i].isNotNull()))).
                append(attr("auto-increment",
                    String.valueOf(cols[i].isAutoIncrement()))).
                append("/>");

        PrimaryKey pk = table.getPrimaryKey();
        if (pk != null) {
            buf.append("<pk").append(attr("name", pk.getName())).
                append(attr("logical", String.valueOf(pk.isLogical()))).
                append('>');
            on(pk.getColumns(), buf);
            buf.append("</pk>");
        }
        Index[] idxs = table.getIndexes();
        for (int i = 0; i < idxs.length; i++) {
            buf.append("<index").append(attr("name", idxs[i].getName())).
                append(attr("unique", String.valueOf(idxs[i].isUnique()))).
                append('>');
            on(idxs[i].getColumns(), buf);
            buf.append("</index>");
        }
        ForeignKey[] fks = table.getForeignKeys();
        for (int i = 0; i < fks.length; i++) {
            Table to = fks[i].getPrimaryKeyTable();
            // A foreign key with no target table is left out entirely, so it is gone after a read.
            if (to == null)
                continue;
            buf.append("<fk").append(attr("name", fks[i].getName())).
                append(attr("to-table", to.getFullName())).
                append(attr("delete-action",
                    String.valueOf(fks[i].getDeleteAction()))).
                append(attr("deferred", String.valueOf(fks[i].isDeferred()))).
                append('>');
            Column[] fkCols = fks[i].getColumns();
            Column[] pkCols = fks[i].getPrimaryKeyColumns();
            // The two column arrays are read in step by index, so pkCols must be at least as long
            // as fkCols.
            for (int j = 0; j < fkCols.length; j++)
                buf.append("<join").append(attr("column", fkCols[j].getName())).
                    append(attr("to-column", pkCols[j].getName())).
                    append("/>");
            buf.append("</fk>");
        }
        buf.append("</table>");
    }

    private static void on(Column[] cols, StringBuffer buf) {
        for (int i = 0; i < cols.length; i++)
            buf.append("<on").append(attr("column", cols[i].getName())).
                append("/>");
    }

    private static String attr(String name, String value) {
        // Returning "" rather than an empty attribute keeps null distinct from "" across a write
        // and read.
        if (value == null)
            return "";
        StringBuffer buf = new StringBuffer(" ").append(name).append("=\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only these three characters are escaped, e.g. a"b&c becomes a&quot;b&amp;c inside
            // the double-quoted value.
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.append('"').toString();
    }

    /**
     * The group the given text describes.
     */
    static SchemaGroup read(String text) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().
            newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        SchemaGroup group = new SchemaGroup();
        NodeList schemas = doc.getDocumentElement().
            getElementsByTagName("schema");
        // tables first: foreign keys refer to tables of any schema
        for (int i = 0; i < schemas.getLength(); i++) {
            Element el = (Element) schemas.item(i);
            Schema schema = group.addSchema(get(el, "name"));
            // The search covers all descendants of this schema element, which holds only its own
            // tables.
            NodeList tables = el.getElementsByTagName("table");
            for (int j = 0; j < tables.getLength(); j++)
                readTable(schema, (Element) tables.item(j));
        }
        // Runs after all tables exist. A to-table of "S.T2" is resolved in schema S; an
        // unqualified one, as getFullName writes for the default schema, is tried in the default
        // schema first, then in the others.
        NodeList fks = doc.getElementsByTagName("fk");
        for (int i = 0; i < fks.getLength(); i++) {
            Element el = (Element) fks.item(i);
            // Relies on write's nesting: fk sits directly in table, which sits directly in schema;
            // a schema without a name attribute maps to the default schema.
            Element tableEl = (Element) el.getParentNode();
            Schema schema = group.getSchema(get((Element) tableEl.
                getParentNode(), "name"));
            Table table = schema.getTable(get(tableEl, "name"));
            Table to = group.findTable(get(el, "to-table"));
            ForeignKey fk = table.addForeignKey(get(el, "name"));
            // write always emits delete-action, so parseInt gets a number; text without it makes
            // parseInt throw NumberFormatException.
            fk.setDeleteAction(Integer.parseInt(get(el, "delete-action")));
            fk.setDeferred("true".equals(get(el, "deferred")));
            NodeList joins = el.getElementsByTagName("join");
            for (int j = 0; j < joins.getLength(); j++) {
                Element join = (Element) joins.item(j);
                // Column names are matched regardless of case; an unknown name gives a null
                // column.
                fk.join(table.getColumn(get(join, "column")),
                    to.getColumn(get(join, "to-column")));
            }
        }
        return group;
    }

    private static void readTable(Schema schema, Element el) {
        Table table = schema.addTable(get(el, "name"));
        NodeList cols = el.getElementsByTagName("column");
        for (int i = 0; i < cols.getLength(); i++) {
            Element col = (Element) cols.item(i);
            Column c = table.addColumn(get(col, "name"));
            c.setType(Schemas.getJDBCType(get(col, "type")));
            c.setSize(Integer.parseInt(get(col, "size")));
            c.setDecimalDigits(Integer.parseInt(get(col, "decimal-digits")));
            c.setNotNull("true".equals(get(col, "not-null")));
            c.setAutoIncrement("true".equals(get(col, "auto-increment")));
        }
        NodeList pks = el.getElementsByTagName("pk");
        // Only the first pk element counts, matching write, which emits at most one.
        if (pks.getLength() > 0) {
            Element pkEl = (Element) pks.item(0);
            PrimaryKey pk = table.addPrimaryKey(get(pkEl, "name"));
            pk.setLogical("true".equals(get(pkEl, "logical")));
            // Searching within pkEl keeps the index elements' on children out of the primary key.
            NodeList on = pkEl.getElementsByTagName("on");
            for (int i = 0; i < on.getLength(); i++)
                pk.addColumn(table.getColumn(get((Element) on.item(i),
                    "column")));
        }
        NodeList idxs = el.getElementsByTagName("index");
        for (int i = 0; i < idxs.getLength(); i++) {
            Element idxEl = (Element) idxs.item(i);
            Index idx = table.addIndex(get(idxEl, "name"));
            idx.setUnique("true".equals(get(idxEl, "unique")));
            // Likewise scoped to this index element, so each index gets only its own columns.
            NodeList on = idxEl.getElementsByTagName("on");
            for (int j = 0; j < on.getLength(); j++)
                idx.addColumn(table.getColumn(get((Element) on.item(j),
                    "column")));
        }
    }

    /**
     * DOM getAttribute returns "" for a missing attribute, so hasAttribute is needed to tell
     * absent from empty.
     */
    private static String get(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }
}
