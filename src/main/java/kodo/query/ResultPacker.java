package kodo.query;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Packs one row of query projections into the query's result class by the
 * JDO 2 result-class rules: the single value itself, a java.util.Map keyed
 * by alias, or a bean filled through public fields, setters or
 * put(Object, Object). It is not used for Object[] results.
 * Field and setter names match the aliases ignoring case.
 */
public class ResultPacker {

    private static final Localizer _loc = Localizer.forPackage
        (ResultPacker.class);

    private final String[] _aliases;
    private final Class _resultClass;

    public ResultPacker(String[] aliases, Class resultClass) {
        _aliases = aliases;
        _resultClass = resultClass;
    }

    /**
     * Pack the given row into an instance of the result class.
     */
    public Object pack(Result row) {
        // A single projection that is null or already of the result class is returned as is, such
        // as a Long count with Long.class. Anything else falls through to the Map or bean rules.
        if (_aliases.length == 1) {
            Object val = row.get(0);
            if (val == null || _resultClass.isInstance(val))
                return val;
        }

        try {
            if (Map.class.isAssignableFrom(_resultClass)) {
                // An interface such as java.util.Map cannot be instantiated, so a HashMap is used.
                // A concrete Map class needs a public no-argument constructor.
                Map map = (_resultClass.isInterface()) ? new HashMap()
                    : (Map) _resultClass.newInstance();
                for (int i = 0; i < _aliases.length; i++)
                    map.put(_aliases[i], row.get(i));
                return map;
            }

            Object bean = _resultClass.newInstance();
            for (int i = 0; i < _aliases.length; i++)
                set(bean, _aliases[i], row.get(i));
            return bean;
        } catch (UserException ue) {
            throw ue;
        } catch (Exception e) {
            throw new UserException(_loc.get("bad-result-class",
                _resultClass, e.toString()), e);
        }
    }

    /**
     * Set the value of the given alias on the bean: a public field, a setter
     * or put(Object, Object).
     */
    private void set(Object bean, String alias, Object val)
        throws Exception {
        Field[] fields = _resultClass.getFields();
        // Public fields take precedence over setters, and static fields are skipped. With case
        // ignored, the first match in getFields order is used.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(alias)
                && !Modifier.isStatic(fields[i].getModifiers())) {
                fields[i].set(bean, val);
                return;
            }
        }

        Method[] methods = _resultClass.getMethods();
        Method put = null;
        for (int i = 0; i < methods.length; i++) {
            // Alias "total" matches setTotal or settotal. The parameter type is not checked, so a
            // value of the wrong type fails inside invoke and is reported as "bad-result-class".
            if (methods[i].getName().equalsIgnoreCase("set" + alias)
                && methods[i].getParameterTypes().length == 1) {
                methods[i].invoke(bean, new Object[]{ val });
                return;
            }
            if (methods[i].getName().equals("put")
                && methods[i].getParameterTypes().length == 2
                && methods[i].getParameterTypes()[0] == Object.class
                && methods[i].getParameterTypes()[1] == Object.class)
                put = methods[i];
        }
        // put(Object, Object) is used only when no field or setter matched.
        if (put == null)
            throw new UserException(_loc.get("no-result-setter", alias,
                _resultClass));
        put.invoke(bean, new Object[]{ alias, val });
    }

    /**
     * One row of projection values.
     */
    public static interface Result {

        /**
         * The value of the projection at the given index.
         */
        public Object get(int index);
    }
}
