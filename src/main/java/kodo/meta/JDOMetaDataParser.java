package kodo.meta;

import com.belridex.meta.CFMetaDataParser;

import kodo.conf.JDOConfiguration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads <code>.jdo</code> metadata files into {@link ClassMetaData}
 * objects and adds them to its repository. The resources of a class are
 * found by the JDO naming rules (see {@link #parse(Class)}). The repository
 * shares one parser and locks it for each call.
 */
public class JDOMetaDataParser
    extends CFMetaDataParser
{
    // read by the parsing that issue #4 adds
    private final JDOConfiguration _conf;
    private JDOMetaDataRepository _repos = null;
    private ClassLoader _pmLoader = null;

    public JDOMetaDataParser(JDOConfiguration conf) {
        _conf = conf;
    }

    /**
     * The repository that receives the parsed metadata; null detaches.
     */
    public void setRepository(JDOMetaDataRepository repos) {
        _repos = repos;
    }

    /**
     * The persistence manager's class loader, stored on each metadata
     * created.
     */
    public void setPMClassLoader(ClassLoader loader) {
        _pmLoader = loader;
    }

    protected String getExtension() {
        return "jdo";
    }

    protected void startClass(String name, Attributes attrs)
        throws SAXException {
        throw new UnsupportedOperationException("#4");
    }

    protected void endClass(String name)
        throws SAXException {
        throw new UnsupportedOperationException("#4");
    }

    protected void startClassElement(String name, Attributes attrs)
        throws SAXException {
        throw new UnsupportedOperationException("#4");
    }

    protected void endClassElement(String name)
        throws SAXException {
        throw new UnsupportedOperationException("#4");
    }
}
