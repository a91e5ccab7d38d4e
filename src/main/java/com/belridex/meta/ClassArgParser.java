package com.belridex.meta;

import com.belridex.conf.Configurations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.exception.NestableRuntimeException;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import serp.bytecode.Project;
import serp.util.Localizer;
import serp.util.Strings;

/**
 * A parser that takes a single-string command-line argument specifying a 
 * a class and parses it into class-names.  An argument is assumed to be one of the
 * following (tested in order).  If some condition is met, the parsing ends.
 * <ol>
 * <li>A class file.  This is determined by ending in <code>.class</code>.</li>
 * <li>A Java source file.  This is determined by ending in <code>.java</code>.</li>
 * <li>An existing resource file.  This includes metadata and any other
 * valid format supported by {@link Configurations#getFile}.</li>
 * <li>Otherwise, the argument is taken as a class name.</li>
 * </ol>
 * Note that this method will return multiple classes only if the metadata
 * lists multiple classes.  This is the only aspect of the parse process
 * that has the potential to return an array.
 *
 */
public class ClassArgParser
    extends CFMetaDataParser {

    private static final Localizer _loc = Localizer.forPackage(ClassArgParser.class);
    
    private EntityResolver _resolver = null;

    ///////////////////////////////////////////////////////////////////
    // Primary parsing
    ///////////////////////////////////////////////////////////////////
    
    /**
     * The entity resolver to consult for parsing.
     */
    public EntityResolver getEntityResolver() {
        return _resolver;
    }

    /**
     * The entity resolver to consult for parsing.
     */
    public void setEntityResolver(EntityResolver resolver) {
        _resolver = resolver;
    }
    
    /**
     * Resolve and load appropriate class names given the input string.
     */
    public Class[] parseClasses(String arg) {
        String[] names = parseClassNames(arg);
        Class[] objs = new Class[names.length];
        for (int i = 0; i < names.length; i++)
            objs[i] = Strings.toClass(names[i], currentClassLoader());
        return objs;
    }
    
    /**
     * Resolve and return appropriate class names given the input string.
     */
    public String[] parseClassNames(String arg) {
        File file = Configurations.getFile(arg, currentClassLoader());
        if (arg.endsWith(".class"))
            return new String[]{ getFromClassFile(file) };
        if (arg.endsWith(".java"))
            return new String[]{ getFromJavaFile(file) };
            
        // try to use the given string as a resource
        if (file.exists()) {
            Collection col = getFromMetaData(file);
            return (String[]) col.toArray(new String[col.size()]);
        }
        
        // maybe it's a class description
        return new String[]{ arg };
    }

    /**
     * Returns a class name from the given file path.
     */
    private String getFromClassFile(File file) {
        try {
            return new Project().loadClass(file).getName();
        }
        catch (RuntimeException re) {
            throw new NestableRuntimeException(_loc.get("class-file", file), re);
        }
    }
    
    /**
     * Returns a class name from the given file path.
     */
    private String getFromJavaFile(File file) {
        // Reads up to the first package line and keeps only identifier characters and dots, so
        // "package a.b;" gives "a.b". The class name is the file name minus ".java"; with no
        // package line the bare name is returned. Any failure is rethrown with the file named.
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            StringBuffer pack = null;
            try {
                for (String s; (s = in.readLine()) != null;) {
                    String line = s.trim();
                    if (line.startsWith("package ")) {
                        line = line.substring(8).trim();
                        pack = new StringBuffer();
                        for (int i = 0; i < line.length()
                            && (Character.isJavaIdentifierPart(line.charAt(i))
                                || line.charAt(i) == '.'); i++)
                            pack.append(line.charAt(i));
                        break;
                    }
                }
            }
            finally {
                in.close();
            }
            
            String clsName = file.getName();
            clsName = clsName.substring(0, clsName.length() - 5);
            if (pack != null && pack.length() > 0)
                clsName = pack + "." + clsName;
            return clsName; 
        }
        catch (Exception e) {
            throw new NestableRuntimeException(_loc.get("java-file", file), e);
        }
    }
    
    /**
     * Returns class names from the given metadata file.
     */
    private Collection getFromMetaData(File meta) {
        // Validation is turned off and parser state is always cleared, even on failure, so the
        // parser can be reused for the next argument.
        try {
            try {
                setValidating(false);
                parse(meta);
                return getResults();
            }
            catch (IOException ioe) {
                throw new NestableRuntimeException(ioe);
            }        
        }
        finally {
            clear();
        }
    }
    
    ///////////////////////////////////////////////////////////////////
    // Utility parsing
    ///////////////////////////////////////////////////////////////////

    /**
     * Don't enable any extension.
     */
    protected String getExtension() {
        // Null means no file extension is registered for this parser.
        return null;
    }
    

    /**
     * Records each class, qualified with the package declared in the metadata when there is one.
     */
    protected void startClass(String name, Attributes attrs)
        throws SAXException {
        String pkg = getDeclaredPackage();
        if (pkg != null && pkg.length() > 0)
            name = pkg + "." + name;
        addResult(name);
    }

    protected void endClass(String className) 
        throws SAXException {
    }

    protected void startClassElement(String name, Attributes attrs)
        throws SAXException {
    }

    protected void endClassElement(String name)
        throws SAXException {
    }
    
    /**
     * Use registered entity resolver or the default resolver.
     */
    public InputSource resolveEntity(String pub, String sys)
        throws SAXException {
        InputSource source = null;

        // consult the registered resolver first
        if (_resolver != null) {
            try {
                source = _resolver.resolveEntity(pub, sys);
            } catch( IOException ioe ) {
                throw new SAXException( ioe.toString() );
            }
        }
        
        try {
            return (source == null) ? super.resolveEntity(pub, sys) : source;
        } catch (IOException ioe) {
            // propagate the default resolver's IOException unchanged
            throw ClassArgParser.<RuntimeException>rethrowUnchecked(ioe);
        }
    }    

    /**
     * Type inference lets a checked exception be thrown without declaring it; the call never
     * returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
        throws T {
        throw (T) thrown;
    }
}
