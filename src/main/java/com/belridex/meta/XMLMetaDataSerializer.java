package com.belridex.meta;

import com.belridex.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import serp.util.Files;
import serp.util.Localizer;

/**
 * A base class for writers of XML metadata. Subclasses supply the objects
 * through {@link #getObjects} and write them in {@link #serialize(Collection)}
 * with {@link #addAttribute}, {@link #startElement} and {@link #endElement}.
 * Output is indented UTF-8.
 */
public abstract class XMLMetaDataSerializer
{
    private static final Localizer _loc = Localizer.forPackage
        (XMLMetaDataSerializer.class);

    private Log _log = null;
    /**
     * Set only while a document is written, so startElement and endElement work only inside
     * serialize(Collection). Together with _attrs, it means one instance must not write two
     * documents at once.
     */
    private TransformerHandler _handler = null;
    private final AttributesImpl _attrs = new AttributesImpl();

    /**
     * The log to use for information.
     */
    public Log getLog()
    {
        return _log;
    }

    /**
     * The log to use for information.
     */
    public void setLog(Log log)
    {
        _log = log;
    }

    /**
     * The objects to serialize.
     */
    protected abstract Collection getObjects();

    /**
     * Write the given objects as the content of one document.
     */
    protected abstract void serialize(Collection objs) throws SAXException;

    /**
     * Write each object to the file it came from (see
     * {@link SourceTracker}), backing up each file first. Objects that share
     * a file go into one document. Objects without a source file are
     * skipped with a warning.
     */
    public void serialize() throws IOException
    {
        // A LinkedHashMap keeps the files in the order their first object was met, so files are
        // written in that order. Within a file, objects keep the order of getObjects.
        Map files = new LinkedHashMap();
        for (Iterator itr = getObjects().iterator(); itr.hasNext();) {
            Object obj = itr.next();
            File file = (obj instanceof SourceTracker)
                ? ((SourceTracker) obj).getSourceFile() : null;
            if (file == null) {
                if (_log != null)
                    _log.warn(_loc.get("no-src-file", obj));
                continue;
            }
            Collection objs = (Collection) files.get(file);
            if (objs == null) {
                objs = new ArrayList();
                files.put(file, objs);
            }
            objs.add(obj);
        }

        for (Iterator itr = files.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            // Each source file is replaced, not appended to, after its backup.
            write((File) entry.getKey(), (Collection) entry.getValue(),
                false, true);
        }
    }

    /**
     * Write all objects into one file.
     *
     * @param append whether to add the document to the end of the file
     * instead of replacing it
     * @param backup whether to move an existing file to its backup first
     * (see {@link Files#backup}); after a backup there is nothing left to
     * append to
     */
    public void serialize(File file, boolean append, boolean backup)
        throws IOException
    {
        write(file, getObjects(), append, backup);
    }

    /**
     * Write all objects to the given writer, which stays open.
     */
    public void serialize(Writer out) throws IOException
    {
        write(getObjects(), new StreamResult(out));
        // Flushed but not closed, since the caller owns the writer.
        out.flush();
    }

    private void write(File file, Collection objs, boolean append,
        boolean backup) throws IOException
    {
        // A file is backed up only if it exists. A null from Files.backup stops the write before
        // the file is opened.
        if (backup && file.exists() && Files.backup(file) == null)
            throw new IOException(_loc.get("bad-backup", file));
        if (_log != null && _log.isInfoEnabled())
            _log.info(_loc.get("ser-file", file));

        // With append false, opening the stream truncates the file before anything is written.
        OutputStream out = new FileOutputStream(file, append);
        try {
            write(objs, new StreamResult(out));
        } finally {
            out.close();
        }
    }

    private void write(Collection objs, Result result) throws IOException
    {
        try {
            SAXTransformerFactory factory = (SAXTransformerFactory)
                SAXTransformerFactory.newInstance();
            // A new handler is made for each document.
            _handler = factory.newTransformerHandler();
            _handler.getTransformer().setOutputProperty(OutputKeys.ENCODING,
                "UTF-8");
            _handler.getTransformer().setOutputProperty(OutputKeys.INDENT,
                "yes");
            _handler.getTransformer().setOutputProperty
                ("{http://xml.apache.org/xslt}indent-amount", "4");
            // the JDK serializer otherwise starts the root element on the
            // line of the XML declaration; other serializers may reject it
            try {
                // Transformer.setOutputProperty throws IllegalArgumentException for a property it
                // does not know. That exception is ignored so other transformers still work.
                _handler.getTransformer().setOutputProperty
                    ("http://www.oracle.com/xml/is-standalone", "yes");
            } catch (IllegalArgumentException iae) {
            }
            _handler.setResult(result);

            _handler.startDocument();
            serialize(objs);
            _handler.endDocument();
        } catch (SAXException se) {
            // SAX and configuration failures both reach the caller as IOException, with the cause
            // kept.
            throw new IOException(se.toString(), se);
        } catch (TransformerConfigurationException tce) {
            throw new IOException(tce.toString(), tce);
        } finally {
            // Attributes added before a failure are dropped, so they cannot leak onto the first
            // element of the next document.
            _handler = null;
            _attrs.clear();
        }
    }

    /**
     * Add an attribute to the next element started.
     */
    protected void addAttribute(String name, String value)
    {
        // The name is used as both the local and the qualified name, with no namespace and type
        // CDATA.
        _attrs.addAttribute("", name, name, "CDATA", value);
    }

    /**
     * Start an element with the attributes added since the last one.
     */
    protected void startElement(String name) throws SAXException
    {
        _handler.startElement("", name, name, _attrs);
        // Cleared here so the attributes belong to this element only.
        _attrs.clear();
    }

    /**
     * End an element.
     */
    protected void endElement(String name) throws SAXException
    {
        _handler.endElement("", name, name);
    }
}
