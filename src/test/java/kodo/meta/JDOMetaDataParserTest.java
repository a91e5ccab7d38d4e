/*
 * Loads .jdo metadata into a JDOMetaDataRepositoryImpl and checks both field numbering and the
 * values parsed from a file. The first test reads metadata for test classes and checks absolute,
 * declared and primary-key indexes. The second writes a .jdo file for the nested Owner class,
 * parses it and checks the result. It then serializes the repository and parses the same path
 * again with a fresh repository, running the same check. Anything lost in the serializer's output
 * therefore fails the second check.
 */
package kodo.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.test.AppIdItem;
import kodo.test.Sub;

import org.junit.Test;

/**
 * Reading .jdo files into metadata, and writing them back.
 */
public class JDOMetaDataParserTest {

    /**
     * Not persistent; described by the file the round trip writes.
     */
    public static class Owner {
        /**
         * Only items, map and name are described in the written file; nums and other are left to
         * the defaults that check() verifies.
         */
        private String name;
        private List items;
        private Map map;
        private int[] nums;
        private Object other;
    }

    /**
     * Fields are numbered in the enhancer's order (jdoFieldNames), after
     * the superclass fields, whatever the order of the file.
     */
    @Test
    public void testEnhancedFieldOrder() {
        JDOMetaDataRepository repos = new JDOMetaDataRepositoryImpl
            (new JDOConfigurationImpl());
        // Sub's own field number comes after the superclass field name, so its absolute index is 1
        // while its index among Sub's declared fields is 0.
        ClassMetaData sub = repos.getMetaData(Sub.class, null, true);
        assertEquals(1, sub.getField("number").getIndex());
        assertEquals(0, sub.getField("number").getDeclaredIndex());
        assertEquals(sub.getField("name"), sub.getField(0));

        // the file lists code and num; label comes between them
        FieldMetaData[] pks = repos.getMetaData(AppIdItem.class, null, true).
            getPrimaryKeyFields();
        // Two key fields with label numbered between them: num has absolute index 2 but is the
        // second key, so its primary-key index is 1.
        assertEquals(2, pks.length);
        assertEquals("num", pks[1].getName());
        assertEquals(2, pks[1].getIndex());
        assertEquals(1, pks[1].getPrimaryKeyIndex());
    }

    @Test
    public void testWriteAndReadBack() throws Exception {
        File file = File.createTempFile("owner", ".jdo");
        FileWriter w = new FileWriter(file);
        w.write("<jdo><package name=\"kodo.meta\">"
            + "<class name=\"JDOMetaDataParserTest$Owner\""
            + " requires-extent=\"false\">"
            + "<field name=\"items\" default-fetch-group=\"true\">"
            + "<collection element-type=\"String\" embedded-element=\"false\"/>"
            + "<extension vendor-name=\"kodo\" key=\"jdbc-field-map\""
            + " value=\"many\"><extension vendor-name=\"kodo\" key=\"table\""
            + " value=\"T\"/></extension></field>"
            + "<field name=\"map\"><map key-type=\"String\""
            + " value-type=\"Integer\"/></field>"
            + "<field name=\"name\" persistence-modifier=\"transactional\""
            + " null-value=\"exception\"/>"
            + "<extension vendor-name=\"x\" key=\"k\" value=\"v\"/>"
            + "</class></package></jdo>");
        w.close();
        try {
            JDOConfiguration conf = new JDOConfigurationImpl();
            JDOMetaDataRepository repos = new JDOMetaDataRepositoryImpl(conf);
            // Parsing puts the file's metadata into this repository before Owner is looked up.
            repos.getParser().parse(file);
            check(repos.getMetaData(Owner.class, null, true));

            JDOMetaDataSerializer ser = new JDOMetaDataSerializer(conf);
            // Collects the repository's metadata for writing; the fresh repository below then
            // parses the same path again, so the second check covers what serialize left there.
            ser.addMetaDatas(repos);
            ser.serialize();

            repos = new JDOMetaDataRepositoryImpl(conf);
            repos.getParser().parse(file);
            check(repos.getMetaData(Owner.class, null, true));
        } finally {
            file.delete();
            // Also removes the file of the same name with a trailing tilde, in case one was left
            // next to it.
            new File(file.getPath() + "~").delete();
        }
    }

    /**
     * Checks every value the file sets, including the kodo extension nested inside another and the
     * extension under the foreign vendor x, plus the defaults for the two unlisted fields.
     */
    private static void check(ClassMetaData meta) {
        assertFalse(meta.getRequiresExtent());
        assertEquals("v", meta.getStringExtension("x", "k"));

        FieldMetaData items = meta.getField("items");
        assertTrue(items.isInDefaultFetchGroup());
        assertEquals(String.class, items.getElementType());
        assertFalse(items.isElementEmbedded());
        assertEquals("many", items.getStringExtension("jdbc-field-map"));
        // The table extension is nested inside jdbc-field-map, so it is read from that extension's
        // embedded extensions rather than from the field itself.
        assertEquals("T", items.getEmbeddedExtensions("jdbc-field-map",
            false).getStringExtension("table"));

        FieldMetaData map = meta.getField("map");
        assertEquals(String.class, map.getKeyType());
        assertEquals(Integer.class, map.getElementType());

        FieldMetaData name = meta.getField("name");
        assertEquals(FieldMetaData.MANAGE_TRANSACTIONAL, name.getManagement());
        assertEquals(FieldMetaData.NULL_EXCEPTION, name.getNullValue());

        // unlisted: an int[] is persistent, an Object is not
        assertEquals(FieldMetaData.MANAGE_PERSISTENT,
            meta.getField("nums").getManagement());
        // Four managed fields: items, map, name and nums; other is not managed, so it appears only
        // among the declared unmanaged fields.
        assertEquals(4, meta.getFields().length);
        assertEquals("other", meta.getDeclaredUnmanagedFields()[0].getName());
    }
}
