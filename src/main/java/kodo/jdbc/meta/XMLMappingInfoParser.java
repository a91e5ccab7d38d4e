package kodo.jdbc.meta;

import com.belridex.meta.CFMetaDataParser;

import java.util.LinkedList;

import kodo.jdbc.conf.JDBCConfiguration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads mapping files into a {@link MappingInfoRepository}. The files of a
 * class are found like its metadata files, with the ".mapping" extension
 * (see {@link #parse(Class)}). The format:
 * <pre>
 * &lt;mapping&gt;&lt;package name="p"&gt;&lt;class name="C"&gt;
 *   &lt;jdbc-class-map type="base" table="C_T" pk-column="ID"/&gt;
 *   &lt;jdbc-version-ind type="..." .../&gt;
 *   &lt;jdbc-class-ind type="..." .../&gt;
 *   &lt;field name="f"&gt;&lt;jdbc-field-map type="value" column="F"/&gt;
 *     &lt;field ...&gt;...&lt;/field&gt;   (fields of an embedded field)
 *   &lt;/field&gt;
 * &lt;/class&gt;&lt;/package&gt;&lt;/mapping&gt;
 * </pre>
 * The <code>type</code> attribute of a <code>jdbc-*</code> element is the
 * mapping type; every other attribute becomes a mapping info attribute.
 */
public class XMLMappingInfoParser
    extends CFMetaDataParser {

    private final JDBCConfiguration _conf;
    private MappingInfoRepository _repos = null;

    // per-document state: the class info, then the open field infos
    private final LinkedList _infos = new LinkedList();

    public XMLMappingInfoParser(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * The repository the parsed infos are added to.
     */
    public void setRepository(MappingInfoRepository repos) {
        _repos = repos;
    }

    protected String getExtension() {
        return "mapping";
    }

    public void startDocument() {
        // Cleared for each document, so no info is left over from a document that failed part way
        // through.
        _infos.clear();
    }

    protected void startClass(String name, Attributes attrs)
        throws SAXException {
        String pkg = getDeclaredPackage();
        if (pkg != null && pkg.length() > 0)
            name = pkg + "." + name;
        ClassMappingInfo info = new ClassMappingInfo(name);
        info.setSourceFile(getSourceFile());
        _infos.addLast(info);
    }

    protected void endClass(String name)
        throws SAXException {
        // Nested fields are removed by endClassElement before this runs, so the first entry is the
        // class info.
        ClassMappingInfo info = (ClassMappingInfo) _infos.removeFirst();
        addResult(info);
        // Results are always collected; the repository is optional.
        if (_repos != null)
            _repos.addMappingInfo(info);
    }

    protected void startClassElement(String name, Attributes attrs)
        throws SAXException {
        // The innermost open info, so a jdbc-field-map applies to the field that encloses it.
        MappingInfo info = (MappingInfo) _infos.getLast();
        if ("field".equals(name)) {
            FieldMappingInfo field = new FieldMappingInfo
                (attrs.getValue("name"));
            info.addField(field);
            _infos.addLast(field);
        } else if ("jdbc-class-map".equals(name)
            || "jdbc-field-map".equals(name))
            setMapping(info, attrs);
        else if ("jdbc-version-ind".equals(name)
            || "jdbc-class-ind".equals(name)) {
            MappingInfo ind = new MappingInfo();
            setMapping(ind, attrs);
            if ("jdbc-version-ind".equals(name))
                ((ClassMappingInfo) info).setVersionIndicator(ind);
            else
                ((ClassMappingInfo) info).setClassIndicator(ind);
        }
    }

    protected void endClassElement(String name)
        throws SAXException {
        if ("field".equals(name))
            _infos.removeLast();
    }

    /**
     * The type attribute gives the mapping type; the others are attributes.
     */
    private static void setMapping(MappingInfo info, Attributes attrs) {
        for (int i = 0; i < attrs.getLength(); i++) {
            // Uses the qualified name, so any namespace prefix becomes part of the attribute name.
            if ("type".equals(attrs.getQName(i)))
                info.setMappingType(attrs.getValue(i));
            else
                info.addAttribute(attrs.getQName(i), attrs.getValue(i));
        }
    }
}
