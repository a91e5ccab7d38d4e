/*
 * Checks the log plug-in of a JDOConfigurationImpl. Each test builds a fresh configuration through
 * log(), sets its kodo.Log string and asks for the kodo.Runtime channel. The default kodo factory
 * is checked by writing to a temporary file and reading it back. The none, commons and log4j
 * factories are checked by their enabled levels.
 */
package com.belridex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import kodo.conf.JDOConfigurationImpl;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The kodo.Log plug-in of the configuration: the default factory's
 * channels and levels, and the none, commons and log4j factories.
 */
public class LogFactoryTest {

    /**
     * A new configuration on each call, so plug-in settings from one call never reach another.
     */
    private static Log log(String plugin) {
        JDOConfigurationImpl conf = new JDOConfigurationImpl();
        conf.setLog(plugin);
        return conf.getLog("kodo.Runtime");
    }

    @Test
    public void testChannelsAndLevels() throws Exception {
        File file = File.createTempFile("logtest", ".log");
        file.deleteOnExit();
        // DefaultLevel=WARN puts info below the threshold and warn at it, and File sends the
        // output to the temporary file read back below.
        Log log = log("kodo(DefaultLevel=WARN, File=" + file.getPath() + ")");
        assertFalse(log.isInfoEnabled());
        assertTrue(log.isWarnEnabled());
        log.info("dropped");
        log.warn("kept", new IllegalStateException("cause"));

        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertFalse(text.contains("dropped"));
        // The output must start with the level, the channel in brackets and the message, and the
        // exception's class and message must follow.
        assertTrue(text, text.startsWith("WARN [kodo.Runtime] kept"));
        assertTrue(text.contains("IllegalStateException: cause"));
    }

    @Test
    public void testOtherFactories() {
        assertFalse(log("none").isFatalEnabled());
        // The commons channel's debug setting must match whatever commons-logging itself reports
        // for the same name.
        assertEquals(org.apache.commons.logging.LogFactory
            .getLog("kodo.Runtime").isDebugEnabled(),
            log("commons").isDebugEnabled());

        // Set before the log4j factory is built, so for kodo.Runtime warn is off and error is on.
        Logger.getLogger("kodo.Runtime").setLevel(Level.ERROR);
        Log log4j = log("log4j");
        assertFalse(log4j.isWarnEnabled());
        assertTrue(log4j.isErrorEnabled());
    }
}
