/*
 * Stand-in: the JBoss JMX utility class that the served JBoss 3.2.3 service
 * classes (jboss-system, jbossall-client) call while loading. Its own jar
 * (jboss-jmx) is served by no registry, so this small replacement is written
 * from those callers: it only builds object names.
 */
package org.jboss.mx.util;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ObjectNameFactory {

    /**
     * The object name for the given text; a malformed name is an error.
     */
    public static ObjectName create(String name) {
        try {
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new Error(e.toString());
        }
    }
}
