package kodo.meta;

import com.belridex.meta.CFMetaDataSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kodo.conf.JDOConfiguration;

import org.xml.sax.SAXException;

import serp.util.Strings;

/**
 * Writes {@link ClassMetaData} back to <code>.jdo</code> files: each class
 * to its own source file (see {@link #serialize()}), grouped by package,
 * with its fields and extensions.
 */
public class JDOMetaDataSerializer
    extends CFMetaDataSerializer
{
    // read by the writing that issue #4 adds
    private final JDOConfiguration _conf;
    private final List _metas = new ArrayList();

    public JDOMetaDataSerializer(JDOConfiguration conf) {
        _conf = conf;
    }

    /**
     * Queue every metadata of the given repository.
     */
    public void addMetaDatas(JDOMetaDataRepository repos) {
        _metas.addAll(Arrays.asList(repos.getMetaDatas()));
    }

    protected Collection getObjects() {
        return _metas;
    }

    protected String getPackageName(Object obj) {
        return Strings.getPackageName(((ClassMetaData) obj).getDescribedType());
    }

    protected String getRootElementName() {
        return "jdo";
    }

    protected void serializeClass(Object obj)
        throws SAXException {
        throw new UnsupportedOperationException("#4");
    }
}
