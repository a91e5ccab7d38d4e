/*
 * Writes a two-class mapping document to a temporary directory and puts that directory on the
 * thread's context class loader, so FileMappingFactory finds "test.mapping" by name. It then
 * checks what readMapping puts in a MappingInfoRepository. The same check runs again on a fresh
 * repository read back after storeMappings, so it covers writing as well as reading. The finally
 * block restores the loader and removes the directory.
 */
package kodo.jdbc.meta;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.junit.Test;

/**
 * Mapping files read and written by the file mapping factory.
 */
public class FileMappingFactoryTest {

    @Test
    public void testWriteAndReadBack() throws Exception {
        File dir = Files.createTempDirectory("fmft").toFile();
        File file = new File(dir, "test.mapping");
        FileWriter w = new FileWriter(file);
        // Base gets a base class mapping, a class indicator column and a value field; Sub gets a
        // vertical mapping, a version indicator and an embedded field holding a nested value field
        // x.
        w.write("<mapping><package name=\"kodo.test\">"
            + "<class name=\"Base\">"
            + "<jdbc-class-map type=\"base\" table=\"BASE_T\" pk-column=\"ID\"/>"
            + "<jdbc-class-ind type=\"in-class-name\" column=\"TYP\"/>"
            + "<field name=\"name\"><jdbc-field-map type=\"value\""
            + " column=\"NAME\"/></field></class>"
            + "<class name=\"Sub\"><jdbc-class-map type=\"vertical\""
            + " table=\"SUB_T\" ref-column.ID=\"ID\"/>"
            + "<jdbc-version-ind type=\"version-number\" column=\"V\"/>"
            + "<field name=\"emb\"><jdbc-field-map type=\"embedded\"/>"
            + "<field name=\"x\"><jdbc-field-map type=\"value\" column=\"X\"/>"
            + "</field></field></class></package></mapping>");
        w.close();

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The new loader finds resources in dir and has the previous loader as its parent.
        thread.setContextClassLoader(new URLClassLoader
            (new URL[]{ dir.toURI().toURL() }, loader));
        try {
            JDBCConfiguration conf = new JDBCConfigurationImpl();
            FileMappingFactory factory = new FileMappingFactory();
            factory.setSingleFile(true);
            factory.setFileName("test.mapping");
            factory.setConfiguration(conf);

            MappingInfoRepository infos = new MappingInfoRepository(conf);
            factory.readMapping(null, infos);
            check(infos);

            factory.storeMappings(infos, null);
            // A fresh repository keeps the second check from seeing what the first read left in
            // memory.
            infos = new MappingInfoRepository(conf);
            factory.readMapping(null, infos);
            check(infos);
        } finally {
            thread.setContextClassLoader(loader);
            // Every file in dir is deleted, not only test.mapping, because File.delete on a
            // directory succeeds only when it is empty.
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
                files[i].delete();
            dir.delete();
        }
    }

    private static void check(MappingInfoRepository infos) {
        ClassMappingInfo[] classes = infos.getMappingInfos();
        // The check expects the classes in document order, Base at index 0 and Sub at index 1.
        assertEquals(2, classes.length);
        assertEquals("kodo.test.Base", classes[0].getClassName());
        assertEquals("base", classes[0].getMappingType());
        assertEquals("ID", classes[0].getAttribute("pk-column"));
        assertEquals("TYP", classes[0].getClassIndicator().
            getAttribute("column"));
        assertEquals("NAME", classes[0].getField("name").
            getAttribute("column"));

        // The dotted name ref-column.ID is stored and read as one attribute key.
        assertEquals("ID", classes[1].getAttribute("ref-column.ID"));
        assertEquals("version-number", classes[1].getVersionIndicator().
            getMappingType());
        FieldMappingInfo emb = classes[1].getField("emb");
        assertEquals("embedded", emb.getMappingType());
        assertEquals("X", emb.getField("x").getAttribute("column"));
    }
}
