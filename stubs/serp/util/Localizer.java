/*
 * Stand-in for serp.util.Localizer, outside code that no registry serves
 * (the served serp jar has only serp.util.Strings and Numbers). Written from
 * the project's calls to it.
 */
package serp.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Messages of a package, read from the <code>localizer.properties</code>
 * resource of that package where there is one. A message that is not there
 * is given as its key followed by its arguments.
 */
public class Localizer {

    private static final Map _cache = new HashMap();

    private final String _bundle;
    private final Properties _messages = new Properties();

    private Localizer(Class cls) {
        String pkg = cls.getName();
        int dot = pkg.lastIndexOf('.');
        pkg = (dot == -1) ? "" : pkg.substring(0, dot + 1).replace('.', '/');
        _bundle = pkg + "localizer.properties";
        ClassLoader loader = cls.getClassLoader();
        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();
        InputStream in = loader.getResourceAsStream(_bundle);
        if (in != null) {
            try {
                _messages.load(in);
                in.close();
            } catch (IOException ioe) {
                _messages.clear();
            }
        }
    }

    /**
     * The localizer of the package of the given class.
     */
    public static Localizer forPackage(Class cls) {
        synchronized (_cache) {
            Localizer loc = (Localizer) _cache.get(cls.getPackage());
            if (loc == null) {
                loc = new Localizer(cls);
                _cache.put(cls.getPackage(), loc);
            }
            return loc;
        }
    }

    public String get(String key) {
        return get(key, new Object[0]);
    }

    public String get(String key, Object arg) {
        return get(key, new Object[]{ arg });
    }

    public String get(String key, Object arg1, Object arg2) {
        return get(key, new Object[]{ arg1, arg2 });
    }

    public String get(String key, Object arg1, Object arg2, Object arg3) {
        return get(key, new Object[]{ arg1, arg2, arg3 });
    }

    public String get(String key, Object[] args) {
        String msg = _messages.getProperty(key);
        if (msg != null)
            return MessageFormat.format(msg, args);
        StringBuffer buf = new StringBuffer(key);
        for (int i = 0; args != null && i < args.length; i++)
            buf.append((i == 0) ? ": " : ", ").append(args[i]);
        return buf.toString();
    }

    /**
     * The message of the given key; throws
     * {@link MissingResourceException} where there is none.
     */
    public String getFatal(String key) {
        String msg = _messages.getProperty(key);
        if (msg == null)
            throw new MissingResourceException(key, _bundle, key);
        return msg;
    }
}
