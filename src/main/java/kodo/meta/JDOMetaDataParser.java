package kodo.meta;

import com.belridex.meta.CFMetaDataParser;

import java.util.LinkedList;

import kodo.conf.JDOConfiguration;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import serp.util.Localizer;

/**
 * Reads <code>.jdo</code> metadata files into {@link ClassMetaData}
 * objects and adds them to its repository. The resources of a class are
 * found by the JDO naming rules (see {@link #parse(Class)}). The repository
 * shares one parser and locks it for each call.
 * <br />
 * Class names are relative to the package element. The
 * <code>element-type</code>, <code>key-type</code> and
 * <code>value-type</code> attributes of collection and map elements are
 * kept as the field extensions of the same names. Fields of the class that
 * the file does not list get the default persistence rules (see
 * {@link JDOMetaDataGenerator}). An error names the file and line.
 */
public class JDOMetaDataParser
    extends CFMetaDataParser
{
    private static final Localizer _loc = Localizer.forPackage
        (JDOMetaDataParser.class);

    private final JDOConfiguration _conf;
    private JDOMetaDataRepository _repos = null;
    private ClassLoader _pmLoader = null;

    // per-document state
    private Locator _locator = null;
    private ClassMetaDataImpl _meta = null;
    private FieldMetaDataImpl _field = null;
    // open extension elements: {Extensions owner, vendor, key}
    private final LinkedList _exts = new LinkedList();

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

    public void setDocumentLocator(Locator locator) {
        _locator = locator;
    }

    public void startDocument() {
        // The parser is shared and reused, so state left by an earlier or failed document is
        // cleared here.
        _meta = null;
        _field = null;
        _exts.clear();
    }

    protected void startClass(String name, Attributes attrs)
        throws SAXException {
        _meta = new ClassMetaDataImpl();
        // The described type is loaded first; an unknown name stops the class with a positioned
        // error.
        _meta.setDescribedType(classForName(name));
        _meta.setSourceFile(getSourceFile());
        _meta.setPMClassLoader(_pmLoader);
        // Without a repository the metadata keeps its own validate setting.
        if (_repos != null)
            _meta.setValidate(_repos.getValidate());

        String val = attrs.getValue("objectid-class");
        if (val != null)
            _meta.setObjectIdClass(classForName(val));
        // Read after objectid-class: an omitted identity-type means application identity exactly
        // when an id class was given.
        val = attrs.getValue("identity-type");
        if ("application".equals(val)
            || (val == null && _meta.getObjectIdClass() != null))
            _meta.setIdentityType(ClassMetaData.ID_APPLICATION);
        else if ("nondurable".equals(val))
            _meta.setIdentityType(ClassMetaData.ID_NONDURABLE);
        val = attrs.getValue("requires-extent");
        if (val != null)
            _meta.setRequiresExtent(Boolean.valueOf(val).booleanValue());
        val = attrs.getValue("persistence-capable-superclass");
        if (val != null)
            _meta.setPCSuperclass(classForName(val));
    }

    protected void endClass(String name)
        throws SAXException {
        // Defaults are added only after all field elements, so fields listed in the file keep
        // their explicit settings.
        JDOMetaDataGenerator.addDefaultFields(_meta);
        addResult(_meta);
        if (_repos != null)
            _repos.addMetaData(_meta);
        _meta = null;
    }

    protected void startClassElement(String name, Attributes attrs)
        throws SAXException {
        // Extension and field are tested first. Only other elements inside an open field
        // (collection, map or array) set container attributes; others directly under the class are
        // ignored.
        if ("extension".equals(name))
            startExtension(attrs);
        else if ("field".equals(name))
            startField(attrs);
        else if (_field != null) {
            // collection, map or array
            addTypeExtension(FieldMetaData.ELEMENT_TYPE,
                attrs.getValue("element-type"));
            addTypeExtension(FieldMetaData.KEY_TYPE,
                attrs.getValue("key-type"));
            addTypeExtension(FieldMetaData.VALUE_TYPE,
                attrs.getValue("value-type"));
            String val = attrs.getValue("embedded-element");
            // Collections and arrays use embedded-element, maps embedded-value; both set the same
            // flag, and embedded-element wins if both appear.
            if (val == null)
                val = attrs.getValue("embedded-value");
            if (val != null)
                _field.setElementEmbedded(Boolean.valueOf(val).
                    booleanValue());
            val = attrs.getValue("embedded-key");
            if (val != null)
                _field.setKeyEmbedded(Boolean.valueOf(val).booleanValue());
        }
    }

    protected void endClassElement(String name)
        throws SAXException {
        if ("extension".equals(name))
            _exts.removeLast();
        else if ("field".equals(name))
            _field = null;
    }

    private void startField(Attributes attrs)
        throws SAXException {
        String name = attrs.getValue("name");
        Class type;
        try {
            // An undeclared name, including an inherited field, throws; a missing name attribute
            // does too. Both become a no-field error at the current line.
            type = _meta.getDescribedType().getDeclaredField(name).getType();
        } catch (Exception e) {
            throw error("no-field", name, _meta.getDescribedType());
        }

        _field = new FieldMetaDataImpl(name, type);
        // Marks the field as listed in the file; the serializer writes explicit fields back.
        _field.setExplicit(true);
        String val = attrs.getValue("persistence-modifier");
        if ("persistent".equals(val))
            _field.setManagement(FieldMetaData.MANAGE_PERSISTENT);
        else if ("transactional".equals(val))
            _field.setManagement(FieldMetaData.MANAGE_TRANSACTIONAL);
        else if ("none".equals(val)
            || (val == null && !JDOMetaDataGenerator.
            isDefaultPersistent(type)))
            _field.setManagement(FieldMetaData.MANAGE_NONE);
        // Case-sensitive, unlike the Boolean.valueOf flags: "TRUE" gives false.
        _field.setPrimaryKey("true".equals(attrs.getValue("primary-key")));
        val = attrs.getValue("null-value");
        if ("exception".equals(val))
            _field.setNullValue(FieldMetaData.NULL_EXCEPTION);
        else if ("default".equals(val))
            _field.setNullValue(FieldMetaData.NULL_DEFAULT);
        val = attrs.getValue("default-fetch-group");
        if (val != null)
            _field.setInDefaultFetchGroup(Boolean.valueOf(val).
                booleanValue());
        val = attrs.getValue("embedded");
        if (val != null)
            _field.setEmbedded(Boolean.valueOf(val).booleanValue());
        _meta.addDeclaredField(_field);
    }

    private void addTypeExtension(String key, String val) {
        if (val != null)
            _field.addExtension(key, val);
    }

    /**
     * An extension belongs to the enclosing extension, else to the field,
     * else to the class.
     */
    private void startExtension(Attributes attrs) {
        Extensions owner;
        if (!_exts.isEmpty()) {
            // A nested extension belongs to the nested extensions of its parent's vendor and key,
            // created on demand.
            Object[] open = (Object[]) _exts.getLast();
            owner = ((Extensions) open[0]).getEmbeddedExtensions
                ((String) open[1], (String) open[2], true);
        } else if (_field != null)
            owner = _field;
        else
            owner = _meta;

        String vendor = attrs.getValue("vendor-name");
        String key = attrs.getValue("key");
        // A missing value attribute is stored as null; the key still counts as present.
        owner.addExtension(vendor, key, attrs.getValue("value"));
        // Pushed for nested extensions too, so every end tag pops exactly one entry.
        _exts.addLast(new Object[]{ owner, vendor, key });
    }

    /**
     * Load the named class, relative to the declared package.
     */
    private Class classForName(String name)
        throws SAXException {
        // Runtime validation changes how the class is looked up.
        boolean runtime = _repos != null
            && _repos.getValidate() == ClassMetaData.VALIDATE_RUNTIME;
        Class cls = CFMetaDataParser.classForName(name, getDeclaredPackage(),
            runtime, currentClassLoader());
        // Null means no lookup found the class under the package or as given.
        if (cls == null)
            throw error("bad-class", name, getDeclaredPackage());
        return cls;
    }

    /**
     * An error at the current position of the document being read.
     */
    private SAXException error(String key, Object arg1, Object arg2) {
        return new SAXParseException(_loc.get(key, arg1, arg2), _locator);
    }
}
