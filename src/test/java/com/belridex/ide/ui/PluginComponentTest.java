/*
 * Runs the main methods of PluginComboBox and PluginComponent, each in a child JVM started on
 * MainDriver, which accepts the first dialog the main opens. runMain sends the child's stdout and
 * stderr to a temp file, fails on timeout or on a nonzero exit, and returns the text so the test
 * can look for each main's marker.
 */
package com.belridex.ide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in editors' own main methods, each in a JVM of its own since
 * they exit. Needs a display.
 */
public class PluginComponentTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String runMain(Class main) throws Exception
    {
        File out = tmp.newFile();
        // The child uses this JVM's java binary and class path, so it finds MainDriver and the
        // plug-in classes.
        Process p = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            MainDriver.class.getName(), main.getName())
            .redirectErrorStream(true).redirectOutput(out).start();
        // After 30 seconds the child is killed and the test fails with the class name, so a hung
        // child cannot stall the run.
        if (!p.waitFor(30, TimeUnit.SECONDS))
        {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + main.getName());
        }
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The captured output is the assert message, so a failing exit code shows what the child
        // printed.
        assertEquals(text, 0, p.exitValue());
        return text;
    }

    @Test
    public void mainsRun() throws Exception
    {
        String text = runMain(PluginComboBox.class);
        assertTrue(text, text.contains("Value:double"));
        text = runMain(PluginComponent.class);
        assertTrue(text, text.contains("Props;false"));
    }
}
