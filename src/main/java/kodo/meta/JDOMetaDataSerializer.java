/*
 * Writes queued ClassMetaData as jdo documents through the base serializer, which asks for the
 * objects, their package names and each class element in turn. serializeClass writes only class
 * attributes that differ from what a reader would assume, then the fields worth keeping, then the
 * extensions. serializeField builds a second field with the same types and management to learn the
 * default embedded flags, and writes collection and map type extensions as container attributes.
 * Keys that are written as attributes are then skipped among the "kodo" extensions, so they are
 * not also written as extension elements. Each attribute is added before the startElement call of
 * the element it belongs to.
 */
package kodo.meta;

import com.belridex.meta.CFMetaDataSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
    /**
     * Looked up with the field's management value to get the persistence-modifier word; the entry
     * at index 2 is null.
     */
    private static final String[] MANAGEMENT = new String[]{
        "none", "transactional", null, "persistent",
    };

    private final JDOConfiguration _conf;
    private final List _metas = new ArrayList();

    public JDOMetaDataSerializer(JDOConfiguration conf) {
        _conf = conf;
    }

    /**
     * Queue every metadata of the given repository.
     */
    public void addMetaDatas(JDOMetaDataRepository repos) {
        // Each call appends, so adding the same repository twice queues its metadata twice.
        _metas.addAll(Arrays.asList(repos.getMetaDatas()));
    }

    protected Collection getObjects() {
        return _metas;
    }

    protected String getPackageName(Object obj) {
        // Used by the base serializer to group classes under package elements.
        return Strings.getPackageName(((ClassMetaData) obj).getDescribedType());
    }

    protected String getRootElementName() {
        return "jdo";
    }

    /**
     * Write the class attributes that differ from their defaults, every
     * field that is explicit or has extensions, and the extensions.
     */
    protected void serializeClass(Object obj)
        throws SAXException {
        ClassMetaData meta = (ClassMetaData) obj;
        ClassMetaData sup = meta.getPCSuperclassMetaData();
        // getClassName gets the full class name, so the output can name the class relative to its
        // package element, as the parser reads it.
        addAttribute("name", getClassName(meta.getDescribedType().getName()));
        // Identity type goes only on classes with no persistent superclass; a subclass gets it
        // from its base.
        if (meta.getPCSuperclass() == null) {
            if (meta.getIdentityType() == ClassMetaData.ID_APPLICATION)
                addAttribute("identity-type", "application");
            else if (meta.getIdentityType() == ClassMetaData.ID_NONDURABLE)
                addAttribute("identity-type", "nondurable");
        }
        Class oid = meta.getObjectIdClass();
        // Left out when the superclass metadata declares the same id class, so only the class that
        // introduces or changes the id class names it.
        if (oid != null && (sup == null || sup.getObjectIdClass() != oid))
            addAttribute("objectid-class", getClassName(oid.getName()));
        // Only false is written; when the attribute is absent the parser leaves the metadata's own
        // setting.
        if (!meta.getRequiresExtent())
            addAttribute("requires-extent", "false");
        if (meta.getPCSuperclass() != null)
            addAttribute("persistence-capable-superclass",
                getClassName(meta.getPCSuperclass().getName()));
        startElement("class");

        // Unmanaged fields are included as well, so a field marked "none" keeps that setting when
        // the file is read again.
        List fields = new ArrayList(Arrays.asList(meta.getDeclaredFields()));
        fields.addAll(Arrays.asList(meta.getDeclaredUnmanagedFields()));
        for (int i = 0; i < fields.size(); i++) {
            FieldMetaData fmd = (FieldMetaData) fields.get(i);
            // A field that is neither explicit nor carrying any extension is left out, and the
            // reader's default rules rebuild it.
            if (fmd.isExplicit() || !fmd.isEmpty())
                serializeField(fmd);
        }
        // Class extensions skip no keys, because the container type keys are only turned into
        // attributes on fields.
        serializeExtensions(meta, Collections.EMPTY_LIST);
        endElement("class");
    }

    private void serializeField(FieldMetaData fmd)
        throws SAXException {
        // a field with the same declared types and management gives the
        // defaults
        FieldMetaDataImpl def = new FieldMetaDataImpl(fmd.getName(),
            fmd.getDeclaredType());
        // Matching type codes and management make def differ from fmd only in the flags that were
        // set by hand.
        def.setDeclaredTypeCode(fmd.getDeclaredTypeCode());
        def.setDeclaredElementTypeCode(fmd.getDeclaredElementTypeCode());
        def.setDeclaredKeyTypeCode(fmd.getDeclaredKeyTypeCode());
        def.setManagement(fmd.getManagement());
        // the embedded flags are only known for certain once resolved
        boolean embeds = fmd.isResolved();

        addAttribute("name", fmd.getName());
        // Same rule the parser uses when persistence-modifier is missing: for example a String
        // field defaults to persistent, so a transactional String field writes "transactional" and
        // a persistent one writes nothing.
        int manage = (JDOMetaDataGenerator.isDefaultPersistent
            (fmd.getDeclaredType())) ? FieldMetaData.MANAGE_PERSISTENT
            : FieldMetaData.MANAGE_NONE;
        if (fmd.getManagement() != manage)
            addAttribute("persistence-modifier", MANAGEMENT[fmd.
                getManagement()]);
        if (fmd.isPrimaryKey())
            addAttribute("primary-key", "true");
        if (fmd.getNullValue() == FieldMetaData.NULL_EXCEPTION)
            addAttribute("null-value", "exception");
        else if (fmd.getNullValue() == FieldMetaData.NULL_DEFAULT)
            addAttribute("null-value", "default");
        // Written only when set explicitly, so a computed default is not fixed in the file.
        if (fmd.isDefaultFetchGroupExplicit())
            addAttribute("default-fetch-group",
                String.valueOf(fmd.isInDefaultFetchGroup()));
        // Compared only for resolved fields, whose embedded flags are final; an unresolved field
        // never writes embedded.
        if (embeds && fmd.isEmbedded() != def.isEmbedded())
            addAttribute("embedded", String.valueOf(fmd.isEmbedded()));
        startElement("field");

        // type extensions written as container attributes
        List written = new ArrayList();
        // Stays null for other type codes, so no container element is written for them.
        String container = null;
        switch (fmd.getDeclaredTypeCode()) {
            case JDOTypes.ARRAY:
                container = "array";
                break;
            case JDOTypes.COLLECTION:
                container = "collection";
                addTypeAttribute("element-type", fmd,
                    FieldMetaData.ELEMENT_TYPE, written);
                // an element type declared without the extension, as the
                // reverse mapping tool declares it
                if (written.isEmpty()
                    && fmd.getDeclaredElementType() != Object.class)
                    addAttribute("element-type", getClassName(fmd.
                        getDeclaredElementType().getName()));
                break;
            case JDOTypes.MAP:
                container = "map";
                addTypeAttribute("key-type", fmd, FieldMetaData.KEY_TYPE,
                    written);
                // The key embedded flag is written only for maps and only for resolved fields.
                if (embeds && fmd.isKeyEmbedded() != def.isKeyEmbedded())
                    addAttribute("embedded-key",
                        String.valueOf(fmd.isKeyEmbedded()));
                addTypeAttribute("value-type", fmd,
                    FieldMetaData.VALUE_TYPE, written);
                break;
        }
        if (container != null) {
            // The parser reads embedded-element or embedded-value into the same flag, so maps use
            // embedded-value and arrays and collections use embedded-element.
            if (embeds && fmd.isElementEmbedded() != def.isElementEmbedded())
                addAttribute(("map".equals(container)) ? "embedded-value"
                    : "embedded-element",
                    String.valueOf(fmd.isElementEmbedded()));
            // The container element is empty; it exists only to carry the attributes gathered
            // above.
            startElement(container);
            endElement(container);
        }

        // The keys written as container attributes are skipped here, so they do not appear a
        // second time as "kodo" extension elements.
        serializeExtensions(fmd, written);
        endElement("field");
    }

    private void addTypeAttribute(String attr, FieldMetaData fmd, String key,
        List written) {
        // The parser stores these type attributes as "kodo" extensions under the same keys, so
        // reading them back restores the attribute.
        String type = fmd.getStringExtension(key);
        if (type != null) {
            addAttribute(attr, type);
            // Records the key so that serializeExtensions skips it.
            written.add(key);
        }
    }

    /**
     * Write the given extensions, nested ones inside their parent, except
     * the given keys of the product's own vendor.
     */
    private void serializeExtensions(Extensions exts, List skip)
        throws SAXException {
        String[] vendors = exts.getExtensionVendors();
        for (int i = 0; i < vendors.length; i++) {
            // Keys come only from the value map, so a nested set is written only under a key that
            // also has a value entry, which the parser always adds.
            String[] keys = exts.getExtensionKeys(vendors[i]);
            for (int j = 0; j < keys.length; j++) {
                // The skip list applies only to the "kodo" vendor; another vendor's key of the
                // same name is still written.
                if ("kodo".equals(vendors[i]) && skip.contains(keys[j]))
                    continue;
                addAttribute("vendor-name", vendors[i]);
                // A null key gives an extension element with no key attribute.
                if (keys[j] != null)
                    addAttribute("key", keys[j]);
                Object val = exts.getObjectExtension(vendors[i], keys[j]);
                // A null value marks a key whose content is only its nested set, so no value
                // attribute is written.
                if (val != null)
                    addAttribute("value", val.toString());
                startElement("extension");
                Extensions embed = exts.getEmbeddedExtensions(vendors[i],
                    keys[j], false);
                // Nested extensions are written inside the open extension element, each level with
                // an empty skip list.
                if (embed != null)
                    serializeExtensions(embed, Collections.EMPTY_LIST);
                endElement("extension");
            }
        }
    }
}
