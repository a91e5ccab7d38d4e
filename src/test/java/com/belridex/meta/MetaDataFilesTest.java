/*
 * Writes metadata with a small CFMetaDataSerializer subclass and reads it back with
 * ClassArgParser, which also takes class names from class files, Java sources and plain strings.
 * Serializer groups Meta objects by package under a jdo root, each class with one field, and
 * writes either to a given file or, through SourceTracker, to each object's own file. Further
 * tests check that a DOCTYPE URL is not loaded while validation still applies, that a Recorder
 * reads root, package and class .meta resources in that order and each only once until cleared,
 * and how CFMetaDataParser.classForName resolves short names.
 */
package com.belridex.meta;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;

import static org.junit.Assert.*;

/**
 * Metadata files: written by a CFMetaDataSerializer, read back by the
 * CFMetaDataParser side, and class names from ClassArgParser.
 */
public class MetaDataFilesTest {

    /**
     * A fresh directory for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A class name with the file it came from.
     */
    static class Meta implements SourceTracker {
        final String name;
        final File file;

        Meta(String name, File file) {
            this.name = name;
            this.file = file;
        }

        public File getSourceFile() {
            return file;
        }
    }

    /**
     * Writes each class with one nested field element.
     */
    static class Serializer extends CFMetaDataSerializer {
        /**
         * Fixed list that getObjects hands to the serializer as the objects to write.
         */
        final List objs;

        Serializer(Meta[] metas) {
            objs = Arrays.asList(metas);
        }

        protected Collection getObjects() {
            return objs;
        }

        protected String getPackageName(Object obj) {
            String name = ((Meta) obj).name;
            // Everything before the last dot, so a.b.C gives a.b; a name without a dot makes
            // lastIndexOf return -1 and substring throw.
            return name.substring(0, name.lastIndexOf('.'));
        }

        protected String getRootElementName() {
            return "jdo";
        }

        /**
         * Each attribute is added before the startElement call that opens its element.
         */
        protected void serializeClass(Object obj) throws org.xml.sax
            .SAXException {
            addAttribute("name", getClassName(((Meta) obj).name));
            startElement("class");
            addAttribute("name", "f");
            startElement("field");
            endElement("field");
            endElement("class");
        }
    }

    /**
     * Parent directories are created first, so nested resource paths under the temporary root can
     * be written.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Writer out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    @Test
    public void testWriteReadAndClassArgs() throws Exception {
        File file = new File(tmp.getRoot(), "package.jdo");
        // Given as x.E, a.b.C, a.b.D; the names read back below come out as a.b.C, a.b.D, x.E.
        new Serializer(new Meta[]{ new Meta("x.E", null),
            new Meta("a.b.C", null), new Meta("a.b.D", null) })
            .serialize(file, false, true);

        ClassArgParser parser = new ClassArgParser();
        assertEquals(Arrays.asList("a.b.C", "a.b.D", "x.E"),
            Arrays.asList(parser.parseClassNames(file.getPath())));

        // A compiled class file, whose class name must be read from the file itself.
        File cls = new File(MetaDataFilesTest.class.getResource
            ("MetaDataFilesTest.class").toURI());
        assertEquals(MetaDataFilesTest.class.getName(),
            parser.parseClassNames(cls.getPath())[0]);
        // A source file: the package line after a leading comment plus the class name give
        // p.q.Src.
        File java = write("Src.java", "// x\npackage p.q;\nclass Src {}\n");
        assertEquals("p.q.Src", parser.parseClassNames(java.getPath())[0]);
        // A string naming no file comes back unchanged as a class name.
        assertEquals("no.such.Cls", parser.parseClassNames("no.such.Cls")[0]);
    }

    @Test
    public void testSerializeToSourceFilesWithBackup() throws Exception {
        File one = write("one.jdo", "old");
        File two = new File(tmp.getRoot(), "two.jdo");
        // With no target file, each object goes to its own source: a.A and a.C to one.jdo, b.B to
        // two.jdo, which does not exist yet.
        new Serializer(new Meta[]{ new Meta("a.A", one),
            new Meta("b.B", two), new Meta("a.C", one) }).serialize();

        ClassArgParser parser = new ClassArgParser();
        assertEquals(Arrays.asList("a.A", "a.C"),
            Arrays.asList(parser.parseClassNames(one.getPath())));
        assertEquals(Arrays.asList("b.B"),
            Arrays.asList(parser.parseClassNames(two.getPath())));
        // one.jdo already had content, so the old file is kept beside it with a ~ suffix.
        assertTrue(new File(one.getPath() + "~").exists());
    }

    @Test
    public void testDoctypeNotFetchedAndValidationFails() throws Exception {
        // a loopback URL that refuses connections: reading it would fail
        File remote = write("r.jdo", "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE jdo SYSTEM \"http://127.0.0.1:1/jdo.dtd\">\n"
            + "<jdo><package name=\"a\"><class name=\"R\"/></package></jdo>");
        // The class name is still read from the document while the external DTD stays unread.
        assertEquals("a.R", new ClassArgParser().parseClassNames
            (remote.getPath())[0]);

        // The internal subset declares jdo EMPTY, so the package child breaks it.
        File invalid = write("i.jdo", "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE jdo [<!ELEMENT jdo EMPTY>]>\n"
            + "<jdo><package name=\"a\"/></jdo>");
        ClassArgParser parser = new ClassArgParser();
        // With validation on, the violation must surface as an IOException from parse.
        parser.setValidating(true);
        try {
            parser.parse(invalid);
            fail("invalid document accepted");
        } catch (IOException ioe) {
        }
    }

    /**
     * Records the classes it meets; resources end in ".meta".
     */
    static class Recorder extends ClassArgParser {
        /**
         * Makes the parser look for resources ending in .meta.
         */
        protected String getExtension() {
            return "meta";
        }
    }

    @Test
    public void testParseClassReadsEachResourceOnce() throws Exception {
        String dir = "com/belridex/meta/";
        // Three resources: one at the root for package x, one for the com.belridex.meta package,
        // and one named after this test class.
        write("package.meta", "<jdo><package name=\"x\"><class name=\"Root\"/>"
            + "</package></jdo>");
        File pkg = write(dir + "package.meta", "<jdo><package name=\"com."
            + "belridex.meta\"><class name=\"Foo\"/></package></jdo>");
        File own = write(dir + "MetaDataFilesTest.meta", "<jdo><package "
            + "name=\"com.belridex.meta\"><class name=\"MetaDataFilesTest\">"
            + "<field name=\"tmp\"/></class></package></jdo>");

        Recorder parser = new Recorder();
        // A null parent limits resource lookups to the temporary directory and the bootstrap
        // loader.
        parser.setClassLoader(new URLClassLoader(new URL[]{
            tmp.getRoot().toURI().toURL() }, null));
        // A class with a file of its own gets that file.
        assertEquals(own.toURI().toURL().toString(), parser.findMetaData
            (MetaDataFilesTest.class).toString());
        // the root package file is less specific than the package's own
        assertEquals(pkg.toURI().toURL().toString(), parser.findMetaData
            (Recorder.class).toString());
        // Parsed twice, yet each class appears once in the results: resources already read are
        // skipped.
        parser.parse(MetaDataFilesTest.class);
        parser.parse(MetaDataFilesTest.class);
        // The root package file is read first, then the package file, then the class's own file.
        assertEquals(Arrays.asList("x.Root", "com.belridex.meta.Foo",
            "com.belridex.meta.MetaDataFilesTest"), parser.getResults());
        // clear() also forgets which resources were read, so parsing again yields the same three
        // classes.
        parser.clear();
        parser.parse(MetaDataFilesTest.class);
        assertEquals(3, parser.getResults().size());
    }

    @Test
    public void testClassForName() {
        ClassLoader loader = getClass().getClassLoader();
        // Map with package a.b resolves to java.util.Map and MetaDataFilesTest with its own
        // package to this class, while an unknown name gives null rather than throwing.
        assertEquals(java.util.Map.class, CFMetaDataParser.classForName
            ("Map", "a.b", false, loader));
        assertEquals(MetaDataFilesTest.class, CFMetaDataParser.classForName
            ("MetaDataFilesTest", "com.belridex.meta", false, loader));
        assertNull(CFMetaDataParser.classForName("Nope", "a.b", false,
            loader));
    }
}
