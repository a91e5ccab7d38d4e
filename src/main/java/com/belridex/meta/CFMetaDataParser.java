package com.belridex.meta;

import com.belridex.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A base class for parsers of XML metadata laid out as
 * <code>&lt;root&gt;&lt;package name="..."&gt;&lt;class name="..."&gt;
 * ...</code>. Subclasses receive each class and every element nested in it
 * through the abstract hooks, and collect what they build with
 * {@link #addResult}.
 * <br />
 * Validation is off unless turned on with {@link #setValidating}.
 * External entities such as DTDs are read only when validating, and then
 * only from local resources; subclasses that validate supply their DTD by
 * overriding {@link #resolveEntity}.
 */
public abstract class CFMetaDataParser
    extends DefaultHandler
    implements MetaDataParser
{
    /**
     * Each ends with a dot so a simple name can be appended directly.
     */
    private static final String[] DEFAULT_PACKAGES = new String[]{
        "java.lang.", "java.util.", "java.math.",
    };

    private boolean _validating = false;
    private Log _log = null;
    private ClassLoader _loader = null;
    private final List _results = new ArrayList();
    /**
     * The URL strings of the resources read, so parse(Class) can skip repeats.
     */
    private final Set _parsed = new HashSet();

    // per-document state
    private File _file = null;
    private String _package = null;
    private String _class = null;
    /**
     * 0 outside a class element, 1 on the class element itself, and one more for each level nested
     * inside it.
     */
    private int _classDepth = 0;

    /**
     * Load the class with the given name, which may be relative to
     * <code>pkg</code> or to java.lang, java.util or java.math.
     *
     * @param runtime whether the class may be initialized
     * @param loader the loader to use, or null for the thread's loader
     * @return the class, or null if none was found
     */
    public static Class classForName(String name, String pkg,
        boolean runtime, ClassLoader loader)
    {
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();

        // The name as given is tried first, so a fully qualified name wins. For name "Foo" and
        // package "a.b", the order is "Foo", "a.b.Foo", then "java.lang.Foo", "java.util.Foo" and
        // "java.math.Foo".
        Class cls = loadClass(name, runtime, loader);
        if (cls == null && pkg != null && pkg.length() > 0)
            cls = loadClass(pkg + "." + name, runtime, loader);
        // The default packages apply only to names without a dot.
        for (int i = 0; cls == null && name.indexOf('.') == -1
            && i < DEFAULT_PACKAGES.length; i++)
            cls = loadClass(DEFAULT_PACKAGES[i] + name, runtime, loader);
        return cls;
    }

    private static Class loadClass(String name, boolean init,
        ClassLoader loader)
    {
        try {
            // With init false, static initializers do not run.
            return Class.forName(name, init, loader);
        } catch (ClassNotFoundException cnfe) {
            return null;
        } catch (NoClassDefFoundError ncdfe) {
            // e.g. a name differing from the class only in case
            return null;
        }
    }

    public boolean isValidating()
    {
        return _validating;
    }

    public void setValidating(boolean validating)
    {
        _validating = validating;
    }

    public Log getLog()
    {
        return _log;
    }

    public void setLog(Log log)
    {
        _log = log;
    }

    /**
     * The loader for metadata resources and the classes they name;
     * null for the thread's loader.
     */
    public ClassLoader getClassLoader()
    {
        return _loader;
    }

    /**
     * The loader for metadata resources and the classes they name;
     * null for the thread's loader.
     */
    public void setClassLoader(ClassLoader loader)
    {
        _loader = loader;
    }

    /**
     * The loader in effect: the one set, else the thread's loader, else
     * the loader of this class.
     */
    protected ClassLoader currentClassLoader()
    {
        if (_loader != null)
            return _loader;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (loader != null) ? loader : CFMetaDataParser.class
            .getClassLoader();
    }

    /**
     * Returns a copy of the results added since the last {@link #clear}.
     */
    public Collection getResults()
    {
        return new ArrayList(_results);
    }

    /**
     * Add a parse result.
     */
    protected void addResult(Object result)
    {
        _results.add(result);
    }

    /**
     * Clears the results and forgets which resources
     * {@link #parse(Class)} has read.
     */
    public void clear()
    {
        _results.clear();
        _parsed.clear();
    }

    /**
     * Returns the most specific existing resource of the given type,
     * searching <code>a/b/C.ext</code>, then <code>package.ext</code> in
     * <code>a/b</code>, <code>a</code>, the root, <code>WEB-INF</code> and
     * <code>META-INF</code>. Returns null if this parser has no extension.
     */
    public URL findMetaData(Class cls)
    {
        String[] names = getResourceNames(cls);
        ClassLoader loader = currentClassLoader();
        // Walks from the end of the list, which holds the most specific name.
        for (int i = names.length - 1; i >= 0; i--) {
            URL url = loader.getResource(names[i]);
            if (url != null)
                return url;
        }
        return null;
    }

    /**
     * Parses every existing resource for the given type, from the least to
     * the most specific (see {@link #findMetaData}). A resource read by an
     * earlier call is skipped until {@link #clear} is called.
     */
    public void parse(Class cls) throws IOException
    {
        String[] names = getResourceNames(cls);
        ClassLoader loader = currentClassLoader();
        for (int i = 0; i < names.length; i++) {
            URL url = loader.getResource(names[i]);
            if (url != null && !_parsed.contains(url.toString()))
                parse(url);
        }
    }

    /**
     * The standard resource names for the given type's metadata, least
     * specific first.
     */
    private String[] getResourceNames(Class cls)
    {
        String ext = getExtension();
        if (ext == null)
            return new String[0];

        List names = new ArrayList();
        // For a.b.C the names are META-INF/package.ext, WEB-INF/package.ext, package.ext,
        // a/package.ext, a/b/package.ext and a/b/C.ext.
        names.add("META-INF/package." + ext);
        names.add("WEB-INF/package." + ext);
        names.add("package." + ext);
        String path = cls.getName().replace('.', '/');
        // Each slash ends a directory prefix; the last segment, the class's simple name, adds
        // none.
        for (int idx = path.indexOf('/'); idx != -1;
            idx = path.indexOf('/', idx + 1))
            names.add(path.substring(0, idx + 1) + "package." + ext);
        names.add(path + "." + ext);
        return (String[]) names.toArray(new String[names.size()]);
    }

    public void parse(URL rsrc) throws IOException
    {
        // Recorded before reading, so a resource that fails to parse is still skipped by
        // parse(Class) until clear.
        _parsed.add(rsrc.toString());
        File file = null;
        if ("file".equals(rsrc.getProtocol())) {
            try {
                // toURI decodes escapes such as %20. The getPath fallback keeps them as written.
                file = new File(rsrc.toURI());
            } catch (URISyntaxException use) {
                file = new File(rsrc.getPath());
            }
        }

        InputStream in = rsrc.openStream();
        try {
            InputSource source = new InputSource(in);
            // The system id lets relative entity references resolve to absolute URLs, which
            // resolveEntity checks by scheme.
            source.setSystemId(rsrc.toString());
            parse(source, file);
        } finally {
            // Closed even when parsing fails.
            in.close();
        }
    }

    public void parse(File rsrc) throws IOException
    {
        parse(rsrc.getAbsoluteFile().toURI().toURL());
    }

    /**
     * Parses XML read from the given reader. The extension names the kind
     * of resource; this parser reads only one kind, so it is not used.
     */
    public void parse(Reader rsrc, String ext) throws IOException
    {
        // A reader has no system id and no file, so getSourceFile returns null for it.
        parse(new InputSource(rsrc), null);
    }

    private void parse(InputSource source, File file) throws IOException
    {
        // Reset before each document so state left by a failed earlier parse cannot carry over.
        _file = file;
        _package = null;
        _class = null;
        _classDepth = 0;
        try {
            // A new factory each time picks up the current validating setting.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(_validating);
            factory.newSAXParser().parse(source, this);
        } catch (SAXException se) {
            // Unwraps an exception a handler wrapped in a SAXException, so the IOException's cause
            // is the original.
            Throwable cause = (se.getException() != null)
                ? se.getException() : se;
            throw new IOException(se.toString(), cause);
        } catch (ParserConfigurationException pce) {
            throw new IOException(pce.toString(), pce);
        } finally {
            _file = null;
            _package = null;
            _class = null;
            _classDepth = 0;
        }
    }

    /**
     * The file being parsed, or null if the resource is not a file.
     */
    protected File getSourceFile()
    {
        return _file;
    }

    /**
     * The name attribute of the current <code>package</code> element,
     * or null outside one.
     */
    protected String getDeclaredPackage()
    {
        return _package;
    }

    /**
     * When not validating, every external entity reads as empty. When
     * validating, remote entities read as empty and local ones (file and
     * jar URLs) are read as usual. Nothing is fetched over the network.
     */
    public InputSource resolveEntity(String pub, String sys)
        throws IOException, SAXException
    {
        // Returning null lets the parser open the local entity itself.
        if (_validating && sys != null && (sys.startsWith("file:")
            || sys.startsWith("jar:")))
            return null;
        // Empty input instead of null, so nothing is opened for other schemes or when not
        // validating.
        return new InputSource(new StringReader(""));
    }

    /**
     * Validation errors fail the parse.
     */
    public void error(SAXParseException spe) throws SAXException
    {
        // DefaultHandler ignores recoverable errors; throwing makes validity errors end the parse.
        throw spe;
    }

    public void startElement(String uri, String localName, String qName,
        Attributes attrs) throws SAXException
    {
        // Inside a class every nested element goes to the hooks, even one named class or package.
        if (_classDepth > 0) {
            _classDepth++;
            startClassElement(qName, attrs);
        } else if ("class".equals(qName)) {
            _classDepth = 1;
            // May be null if the element has no name attribute.
            _class = attrs.getValue("name");
            startClass(_class, attrs);
        } else if ("package".equals(qName))
            _package = attrs.getValue("name");
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // Well-formed nesting guarantees that reaching depth 1 is the end of the class element
        // itself, so qName is not checked.
        if (_classDepth > 1) {
            _classDepth--;
            endClassElement(qName);
        } else if (_classDepth == 1) {
            _classDepth = 0;
            String name = _class;
            _class = null;
            endClass(name);
        } else if ("package".equals(qName))
            _package = null;
    }

    /**
     * The file extension of this parser's resources, without the dot,
     * or null if resources are not found by name.
     */
    protected abstract String getExtension();

    /**
     * A <code>class</code> element starts.
     *
     * @param name the name attribute as written
     */
    protected abstract void startClass(String name, Attributes attrs)
        throws SAXException;

    /**
     * A <code>class</code> element ends.
     *
     * @param name the name attribute as written
     */
    protected abstract void endClass(String name)
        throws SAXException;

    /**
     * An element inside a <code>class</code> element starts, at any depth.
     */
    protected abstract void startClassElement(String name, Attributes attrs)
        throws SAXException;

    /**
     * An element inside a <code>class</code> element ends.
     */
    protected abstract void endClassElement(String name)
        throws SAXException;
}
