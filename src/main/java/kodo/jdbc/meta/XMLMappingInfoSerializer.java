package kodo.jdbc.meta;

import com.belridex.meta.CFMetaDataSerializer;

import java.util.Arrays;
import java.util.Collection;

import kodo.jdbc.conf.JDBCConfiguration;

import org.xml.sax.SAXException;

import serp.util.Strings;

/**
 * Writes the infos of a {@link MappingInfoRepository} as mapping files, in
 * the format {@link XMLMappingInfoParser} reads. {@link #serialize()}
 * writes each info into its source file, grouping infos that share one;
 * <code>serialize(File, boolean, boolean)</code> writes every info into
 * the given file.
 */
public class XMLMappingInfoSerializer
    extends CFMetaDataSerializer {

    private final JDBCConfiguration _conf;
    private MappingInfoRepository _repos = null;

    public XMLMappingInfoSerializer(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * The repository whose infos are written.
     */
    public void setRepository(MappingInfoRepository repos) {
        _repos = repos;
    }

    protected Collection getObjects() {
        // setRepository must be called before serializing; with no repository set, this throws a
        // NullPointerException.
        return Arrays.asList(_repos.getMappingInfos());
    }

    protected String getPackageName(Object obj) {
        return Strings.getPackageName(((ClassMappingInfo) obj).
            getClassName());
    }

    protected String getRootElementName() {
        return "mapping";
    }

    protected void serializeClass(Object obj)
        throws SAXException {
        ClassMappingInfo info = (ClassMappingInfo) obj;
        // Attributes are added before startElement, which opens the element with them; every
        // element in this class is written in that order.
        addAttribute("name", getClassName(info.getClassName()));
        startElement("class");
        // Each of these three is written only when it has a type or an attribute, so a class may
        // have none of them.
        serializeMapping("jdbc-class-map", info);
        serializeMapping("jdbc-version-ind", info.getVersionIndicator());
        serializeMapping("jdbc-class-ind", info.getClassIndicator());
        serializeFields(info);
        endElement("class");
    }

    private void serializeFields(MappingInfo info)
        throws SAXException {
        FieldMappingInfo[] fields = info.getFields();
        for (int i = 0; i < fields.length; i++) {
            addAttribute("name", fields[i].getName());
            startElement("field");
            serializeMapping("jdbc-field-map", fields[i]);
            // Nested fields recurse before endElement, so their elements sit inside the parent
            // field element.
            serializeFields(fields[i]);
            endElement("field");
        }
    }

    /**
     * Write the type and attributes of the given info, if any, as an
     * empty element.
     */
    private void serializeMapping(String element, MappingInfo info)
        throws SAXException {
        // A null info, or one with no type and no attribute names, writes no element at all.
        if (info == null || (info.getMappingType() == null
            && info.getAttributeNames().length == 0))
            return;
        if (info.getMappingType() != null)
            addAttribute("type", info.getMappingType());
        String[] names = info.getAttributeNames();
        // Attributes whose value is null are left out. If every value is null but a name exists,
        // an empty element with no attributes is still written.
        for (int i = 0; i < names.length; i++)
            if (info.getAttribute(names[i]) != null)
                addAttribute(names[i], info.getAttribute(names[i]));
        startElement(element);
        endElement(element);
    }
}
