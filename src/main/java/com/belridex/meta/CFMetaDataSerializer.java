package com.belridex.meta;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.SAXException;

import serp.util.Localizer;

/**
 * A convenience base class for <code>XML</code> metadata serializers
 * that groups the serialized objects by package.
 * <br />
 * This class uses the logging facilities on the <code>TRACE</code> level.
 */
public abstract class CFMetaDataSerializer
    extends XMLMetaDataSerializer
{

    /**
     * Sorts objects by package so each package is written once.
     */
    private static final Localizer _loc = Localizer.forPackage(CFMetaDataSerializer.class);
    
    private String _packageName = null;

    /**
     * Returns the package name of the given object.
     */
    protected abstract String getPackageName(Object obj);
    protected abstract String getRootElementName();
    
    protected void serialize(Collection objs) throws SAXException {
        // TreeMap gives package elements in sorted name order; objects within a package keep their
        // input order.
        Map packages = new TreeMap();
        
        // group by package
        Iterator itr = objs.iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            String packageName = getPackageName(obj);
            Collection packageObjs = (Collection) packages.get(packageName);
            if (packageObjs == null) {
                packageObjs = new LinkedList();
                packages.put(packageName, packageObjs);
            }
            packageObjs.add(obj);
        }
        
        // serialize the package
        startElement(getRootElementName());
        Iterator itr1 = packages.entrySet().iterator();
        while (itr1.hasNext()) {
            Map.Entry entry = (Map.Entry) itr1.next();
            serializePackage((String) entry.getKey(), (Collection) entry.getValue());
        }
        endElement(getRootElementName());              
    }
    
    
    /**
     * Writes one package element; the package name is held in a field during the call so
     * getDeclaredPackage and getClassName can read it, and is reset to null afterwards.
     */
    private void serializePackage(String name, Collection objects)
        throws SAXException {
        
        _packageName = name;
        addAttribute("name", name);
        startElement("package");
        
        Iterator itr = objects.iterator();
        while (itr.hasNext()) {
            Object cls = itr.next();
            if (getLog() != null && getLog().isTraceEnabled()) {
                getLog().trace(_loc.get("ser-class", cls));
            }
            serializeClass(cls);
        }
        
        endElement("package");
        _packageName = null;
    }
    
    protected abstract void serializeClass(Object obj)
        throws SAXException;
    

	/**
	 * Returns the package declared for the current class
	 */
	protected String getDeclaredPackage()
	{
		return _packageName;
	}

	/**
	 * Returns the given full name, converted if possible from
	 * a packaged class name into a package-local class name.
	 * This method will remove the package information only if the class
	 * exists in the package being serialized.
	 */
	protected String getClassName(String name)
	{
		// Strips the package only when the last dot sits right after the current package prefix,
		// e.g. "a.b.C" in package "a.b" gives "C", while "a.b.c.D" is left whole. Calling this
		// outside serializePackage throws because the package name is null.
		if (name.lastIndexOf('.') == _packageName.length()
			&& name.startsWith(_packageName))
			return name.substring(_packageName.length() + 1);
		
                // "java.util.Map" becomes "Map"; each of the three prefixes is ten characters
                // long.
                if ((name.startsWith ("java.lang.") ||                   
                    name.startsWith ("java.math.") || 
                    name.startsWith ("java.util.")) && name.lastIndexOf('.') == 9) {
                    // Strip the ten-character java package prefix.
                    return name.substring(10);
                }
    
    
		return name;
	}

}
