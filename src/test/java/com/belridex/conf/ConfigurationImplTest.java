/*
 * Tests a configuration that registers a string, an int, a boolean, a string list, a plugin and a
 * plugin list, covering defaults taken from a system property and a properties file, plugin
 * instantiation and its callback order, freezing, round trips through Properties, and warnings for
 * unknown keys. TestConf records each key handed to isInvalidProperty and keeps every logged
 * message, so tests can check what the base class checked and reported, while Bean records the
 * calls it receives in order. Each test builds its own TestConf; only testLoadDefaults touches
 * shared state, a system property it clears again.
 */
package com.belridex.conf;

import com.belridex.log.AbstractLog;
import com.belridex.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

public class ConfigurationImplTest {

    /**
     * Pairs of short name and class name; "none" maps to null, which gives a plugin no class name
     * and a plugin list a null element.
     */
    private static final String[] ALIASES = new String[]{
        "bean", Bean.class.getName(), "none", null,
    };

    /**
     * A configuration registering one value of each kind, the way the
     * product's configurations do.
     */
    static class TestConf extends ConfigurationImpl {

        final StringValue name;
        final IntValue mode;
        final BooleanValue txMode;
        final StringListValue groups;
        final PluginValue plugin;
        final PluginListValue plugins;
        final List checked = new ArrayList();
        final List warnings = new ArrayList();

        /**
         * Values are registered and given aliases and defaults before loadDefaults runs; passing
         * false leaves the copy in testPropertiesRoundTrip to be filled only by fromProperties.
         */
        TestConf(boolean load) {
            super(false);
            name = addString("conftest.Name");
            name.setDefault("unnamed");
            mode = addInt("conftest.Mode");
            // Each alias pairs a symbolic string with the stored value, so "single" stores 1 and
            // toProperties writes "single" back.
            mode.setAliases(new String[]{ "multiple", "2", "single", "1" });
            mode.setDefault("multiple");
            txMode = addBoolean("conftest.TransactionMode");
            txMode.setAliases(new String[]{ "local", "false",
                "managed", "true" });
            txMode.setDefault("local");
            groups = addStringList("conftest.Groups");
            plugin = addPlugin("conftest.Plugin");
            plugin.setAliases(ALIASES);
            plugin.setDefault("none");
            plugins = addPluginList("conftest.Plugins");
            plugins.setAliases(ALIASES);
            if (load)
                loadDefaults();
        }

        public void setName(String val) {
            // testFrozenRefusesChanges expects an IllegalStateException from here once
            // setFrozen(true) has run, with the name left unchanged.
            assertNotFrozen();
            name.setString(val);
        }

        protected String getProductName() {
            return "conftest";
        }

        protected boolean isInvalidProperty(String key) {
            // testUnknownKeysWarnedOnlyWhenInvalid shows that only keys with no registered value
            // reach here.
            checked.add(key);
            return super.isInvalidProperty(key);
        }

        public RuntimeException getConfigurationException(String msg,
            Throwable cause) {
            // Configuration errors from the base class surface as IllegalStateException, the type
            // the plugin and frozen tests catch.
            return new IllegalStateException(msg, cause);
        }

        public Log getConfigurationLog() {
            // Enabled at every level and storing each message in warnings, so tests count warnings
            // instead of reading output.
            return new AbstractLog() {
                public boolean isEnabled(short level) {
                    return true;
                }

                public void log(short level, String msg, Throwable t) {
                    warnings.add(msg);
                }
            };
        }
    }

    /**
     * Plug-in that records its configuration calls in order.
     */
    public static class Bean implements Configurable {

        /**
         * Expected order: setConfiguration, start, the property setters in no fixed order, then
         * end.
         */
        final List events = new ArrayList();
        Configuration conf;

        public void setConfiguration(Configuration conf) {
            this.conf = conf;
            events.add("setConfiguration");
        }

        public void startConfiguration() {
            events.add("start");
        }

        public void endConfiguration() {
            events.add("end");
        }

        public void setName(String name) {
            events.add("name=" + name);
        }

        public void setCount(int count) {
            events.add("count=" + count);
        }
    }

    @Test
    public void testLoadDefaults() {
        // Set before construction so loadDefaults sees it, and cleared in finally so later tests
        // never inherit it, even if the constructor throws.
        System.setProperty("conftest.Mode", "single");
        TestConf conf;
        try {
            conf = new TestConf(true);
        } finally {
            System.clearProperty("conftest.Mode");
        }
        // conftest.properties on the test class path overrides the default
        assertEquals("fromfile", conf.name.getString());
        // The "single" alias stores 1, overriding the default "multiple", which would store 2.
        assertEquals(1, conf.mode.get());
        assertEquals("local", conf.txMode.getString());
        assertNull(conf.plugin.getClassName());
        assertEquals("none", conf.plugin.getString());
        // Groups has no default, yet get gives an empty array rather than null.
        assertEquals(0, conf.groups.get().length);
    }

    @Test
    public void testPluginConfiguresInstance() {
        TestConf conf = new TestConf(true);
        // "bean" expands to Bean's class name and the parentheses list properties for the
        // instance, while getString keeps the alias form.
        conf.plugin.setString("bean(Name=x, count=3)");
        assertEquals(Bean.class.getName(), conf.plugin.getClassName());
        assertEquals("bean(Name=x, count=3)", conf.plugin.getString());

        Bean bean = (Bean) conf.plugin.instantiate(Configurable.class, conf);
        assertSame(conf, bean.conf);
        // The two setters are compared as a set because their order is not fixed; "Name" and
        // "count" reach setName and setCount despite the differing case.
        assertEquals(Arrays.asList("setConfiguration", "start"),
            bean.events.subList(0, 2));
        assertEquals(new HashSet(Arrays.asList("name=x", "count=3")),
            new HashSet(bean.events.subList(2, 4)));
        assertEquals("end", bean.events.get(4));

        // Bean has no setter for Color, so instantiate fails with the IllegalStateException.
        conf.plugin.setString("bean(Color=red)");
        try {
            conf.plugin.instantiate(Configurable.class, conf);
            fail("unknown bean property accepted");
        } catch (IllegalStateException ise) {
        }
    }

    @Test
    public void testPluginListInstantiate() {
        TestConf conf = new TestConf(true);
        conf.plugins.setString("bean(Name=a), none, bean");
        assertEquals("bean(Name=a), none, bean", conf.plugins.getString());
        Object[] objs = conf.plugins.instantiate(Configurable.class, conf);
        // The array's element type is the requested Configurable, not Object; "none" leaves index
        // 1 null.
        assertTrue(objs instanceof Configurable[]);
        assertEquals(3, objs.length);
        assertTrue(objs[0] instanceof Bean);
        assertNull(objs[1]);
        assertTrue(objs[2] instanceof Bean);

        // A null string gives an empty array, not null.
        conf.plugins.setString(null);
        objs = conf.plugins.instantiate(Configurable.class, conf);
        assertTrue(objs instanceof Configurable[]);
        assertEquals(0, objs.length);

        // not fatal: the failed entry is logged and left null
        conf.plugins.setString("bean(Color=red), bean");
        // With false the failing entry is logged as one warning and left null while the rest are
        // still built.
        objs = conf.plugins.instantiate(Configurable.class, conf, false);
        assertNull(objs[0]);
        assertTrue(objs[1] instanceof Bean);
        assertEquals(1, conf.warnings.size());
    }

    @Test
    public void testFrozenRefusesChanges() {
        TestConf conf = new TestConf(true);
        conf.setFrozen(true);
        try {
            conf.setName("other");
            fail("frozen setter accepted");
        } catch (IllegalStateException ise) {
        }
        Properties props = new Properties();
        props.setProperty("conftest.Name", "other");
        try {
            conf.fromProperties(props);
            fail("frozen fromProperties accepted");
        } catch (IllegalStateException ise) {
        }
        // Both the setter and fromProperties were refused, so the value is still the one from the
        // file.
        assertEquals("fromfile", conf.name.getString());
    }

    @Test
    public void testPropertiesRoundTrip() {
        TestConf conf = new TestConf(true);
        conf.mode.setString("single");
        conf.txMode.setString("managed");
        conf.groups.setString("a, b");
        conf.plugin.setString("bean(Name=x)");
        conf.plugins.setString("bean, none");
        Properties props = conf.toProperties();
        assertEquals("single", props.getProperty("conftest.Mode"));
        assertEquals("managed", props.getProperty("conftest.TransactionMode"));

        // Built without defaults, so equal Properties after fromProperties show that every value,
        // aliases included, survives the round trip.
        TestConf copy = new TestConf(false);
        copy.fromProperties(props);
        assertEquals(props, copy.toProperties());
        // "managed" is the alias for true.
        assertTrue(copy.txMode.get());
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(copy.groups.get()));
    }

    @Test
    public void testUnknownKeysWarnedOnlyWhenInvalid() {
        TestConf conf = new TestConf(true);
        Map map = new HashMap();
        // conftest.Name is registered, so it is never checked; the other two keys are checked, but
        // only conftest.Bogus, which has this configuration's prefix, is warned about.
        map.put("conftest.Name", "x");
        map.put("conftest.Bogus", "1");
        map.put("other.Key", "2");
        conf.fromProperties(map);
        assertEquals(new HashSet(Arrays.asList("conftest.Bogus", "other.Key")),
            new HashSet(conf.checked));
        assertEquals(1, conf.warnings.size());
        assertTrue(((String) conf.warnings.get(0)).indexOf("conftest.Bogus")
            != -1);
    }
}
