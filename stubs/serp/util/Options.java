/*
 * Stand-in for serp.util.Options, outside code that no registry serves.
 * Written from the project's calls to it.
 */
package serp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Properties read from a command line (<code>-key value</code>). Lookups
 * ignore the case of the key's first letter.
 */
public class Options extends Properties {

    /**
     * Take each <code>-key value</code> pair (a flag with no value is
     * <code>true</code>) and return the arguments that are not options.
     */
    public String[] setFromCmdLine(String[] args) {
        List rest = new ArrayList();
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i].length() > 1 && args[i].charAt(0) == '-') {
                String key = args[i].substring(1);
                if (i + 1 < args.length && !args[i + 1].startsWith("-"))
                    setProperty(key, args[++i]);
                else
                    setProperty(key, "true");
            } else
                rest.add(args[i]);
        }
        return (String[]) rest.toArray(new String[rest.size()]);
    }

    public String getProperty(String key) {
        String val = super.getProperty(key);
        if (val == null && key != null && key.length() > 0) {
            char c = key.charAt(0);
            c = Character.isUpperCase(c) ? Character.toLowerCase(c)
                : Character.toUpperCase(c);
            val = super.getProperty(c + key.substring(1));
        }
        return val;
    }

    /**
     * Remove the option given by its long or short name and return its
     * value, or the default if it was not given.
     */
    public String removeProperty(String key, String shortKey, String def) {
        String val = getProperty(key);
        String shortVal = getProperty(shortKey);
        remove(key);
        remove(shortKey);
        if (val != null)
            return val;
        return (shortVal != null) ? shortVal : def;
    }

    public int getIntProperty(String key) {
        return Integer.parseInt(String.valueOf(getProperty(key)).trim());
    }

    public boolean getBooleanProperty(String key) {
        return Boolean.valueOf(String.valueOf(getProperty(key)).trim())
            .booleanValue();
    }
}
