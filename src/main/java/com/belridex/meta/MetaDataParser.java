package com.belridex.meta;

import com.belridex.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Collection;

/**
 * <p>Common interface for iterating over classes and fields
 * in a particular metadata source.</p>
 *
 */
public interface MetaDataParser {
    
    /**
     * Whether or not resources will be validated against their DTDs
     * during parsing.
     */
    boolean isValidating();
    
    /**
     * Whether or not resources will be validated against their DTDs
     * during parsing.
     */
    void setValidating(boolean validating);
    
    /**
     * The log to use for information.
     */
    Log getLog();
    
    /**
     * The log to use for information.
     */
    void setLog(Log log);
    
    /**
     * Returns the objects obtained through calls to the add... methods.
     */
    Collection getResults();
    
    /**
     * Returns the URL for the metadata for <code>cls</code>.
     *
     * @param cls the type
     * @return the metadata file with the standard name for
     * that type, or <code>null</code> if none was located.
     */
    URL findMetaData(Class cls);

    /**
     * Parses the metadata for the given class. Use the
     * {@link #getResults} method to get the parsed metadata.
     */
    void parse(Class cls) throws IOException;

    /**
     * Parses the given resource for metadata. Use the
     * {@link #getResults} method to get the parsed metadata.
     */
    void parse(URL rsrc) throws IOException;

    /**
     * Parses the given resource for metadata. Use the
     * {@link #getResults} method to get the parsed metadata.
     */
    void parse(File rsrc) throws IOException;

    /**
     * Parses the given resource for metadata. Use the
     * {@link #getResults} method to get the parsed metadata.
     */
    void parse(Reader rsrc, String ext) throws IOException;   

    /**
     * Removes stored metadata and other state information.
     */
    void clear();
    
}
