/*
 * Runs FilterParser.main as a command-line tool and checks both its output and its errors. The
 * first test captures standard output while main prints the parse tree of a filter over
 * kodo.test.Sub. It compares that tree, with all whitespace removed, to the expected nodes. The
 * second writes a broken .jdo file into a temporary directory and puts that directory on the
 * thread's context class loader so the file can be found. It then checks that the resulting
 * JDOException names the file's URI.
 */
package kodo.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.jdo.JDOException;

import org.junit.Test;

/**
 * The parse-tree printer: <code>java kodo.query.FilterParser class filter</code>.
 */
public class FilterParserTest {

    /**
     * Not persistent; its metadata file is broken.
     */
    public static class Broken {
        /**
         * Only x exists; the metadata file written below names a field y, which is what makes it
         * broken.
         */
        private int x;
    }

    @Test
    public void testMainPrintsTree() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer and restored in finally, so a failure in main
        // cannot leave System.out redirected.
        System.setOut(new PrintStream(buf, true));
        try {
            FilterParser.main(new String[]{ "kodo.test.Sub",
                "number - 1 > -2.5 && name == \"a b\"" });
        } finally {
            System.setOut(out);
        }

        // the tree in one line: an AND of a GREATER over a SUBTRACT and
        // the negative number, and an EQUAL_EQUAL of the field and the string
        String tree = buf.toString().replaceAll("\\s+", "");
        // Whitespace removal also turns the literal a b into ab. The -2.5 is a single NUMBER node
        // rather than a negation, and SUBTRACT sits under GREATER, which sits under
        // CONDITIONAL_AND.
        assertEquals("<nodetype=\"CONDITIONAL_AND\"><value>null</value><left>"
            + "<nodetype=\"GREATER\"><value>null</value><left>"
            + "<nodetype=\"SUBTRACT\"><value>null</value>"
            + "<left><nodetype=\"ID\"><value>number</value></node></left>"
            + "<right><nodetype=\"NUMBER\"><value>1</value></node></right>"
            + "</node></left><right><nodetype=\"NUMBER\"><value>-2.5</value>"
            + "</node></right></node></left><right>"
            + "<nodetype=\"EQUAL_EQUAL\"><value>null</value>"
            + "<left><nodetype=\"ID\"><value>name</value></node></left>"
            + "<right><nodetype=\"STRING\"><value>ab</value></node></right>"
            + "</node></right></node>", tree);
    }

    @Test
    public void testMetaDataErrorNamesFile() throws Exception {
        File dir = Files.createTempDirectory("fpt").toFile();
        // The file is laid out under Broken's package directories with the nested class name, so a
        // loader rooted at dir can find it there.
        File jdo = new File(dir, "kodo/query/FilterParserTest$Broken.jdo");
        jdo.getParentFile().mkdirs();
        FileWriter w = new FileWriter(jdo);
        w.write("<jdo><package name=\"kodo.query\">\n"
            + "<class name=\"FilterParserTest$Broken\">\n"
            + "<field name=\"y\"/></class></package></jdo>");
        w.close();

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The new loader searches dir and delegates to the previous loader as parent; the previous
        // one is put back in finally.
        thread.setContextClassLoader(new URLClassLoader
            (new URL[]{ dir.toURI().toURL() }, loader));
        try {
            FilterParser.main(new String[]{ Broken.class.getName(), "x == 1" });
            fail();
        } catch (JDOException je) {
            assertTrue(je.getMessage(),
                je.getMessage().contains(jdo.toURI().toString()));
        } finally {
            // Deletes the file and then each directory from the innermost out, since File.delete
            // removes a directory only when it is empty.
            thread.setContextClassLoader(loader);
            jdo.delete();
            jdo.getParentFile().delete();
            new File(dir, "kodo").delete();
            dir.delete();
        }
    }
}
