package com.cyderex.generator.xml;

import com.cyderex.generator.WRCache;

import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SAXReader whose content handler also feeds each parsed element into the given WRCache, using the
 * current cache key prefix.
 */
public class EnhancedSAXReader extends SAXReader {

    private WRCache cache;
    /**
     * Stays null unless given to an XMLReader constructor or to setCacheKeyPrefix. The other
     * constructors never set it.
     */
    private String cacheKeyPrefix = null;
    
    /**
     * ********************************************************************
     * 
     * Constructors
     */

    /**
     * <p>
     * This constructs a SAXReader using an XMLReader that is loaded from the
     * system configuration. See JAXP.
     * </p>
     */
    public EnhancedSAXReader(WRCache cache) {
        this.cache = cache;
    }

    /**
     * <p>
     * This constructs a SAXReader using an XMLReader that is loaded from the
     * system configuration. See JAXP.
     * </p>
     * 
     * @param validating
     *            is true if validation should be performed on the XML document,
     *            otherwise validation should not occur.
     */
    public EnhancedSAXReader(boolean validating, WRCache cache) {
        super(validating);
        this.cache = cache;
    }

    /**
     * ****************************************************************
     * 
     * Constructs a SAXReader which uses the given DocumentFactory which is used
     * to construct the org.dom4j.Document instances.
     * 
     * @param factory
     *            is the DocumentFactory to use to create new Document and
     *            Element nodes.
     */
    public EnhancedSAXReader(DocumentFactory factory, WRCache cache) {
        super(factory);
        this.cache = cache;
    }

    /**
     * ****************************************************************
     * 
     * Constructs a SAXReader which uses the given DocumentFactory which is used
     * to construct the org.dom4j.Document instances.
     * 
     * @param factory
     *            is the DocumentFactory to use to create new Document and
     *            Element nodes.
     * @param validating
     *            is true if validation should be performed on the XML document,
     *            otherwise validation should not occur.
     */
    public EnhancedSAXReader(DocumentFactory factory, boolean validating,
            WRCache cache) {
        super(factory, validating);
        this.cache = cache;
    }

    /**
     * ********************************************************************
     * 
     * Constructs a SAXReader which uses the given XMLReader
     * 
     * @param xmlReaderClassName
     *            is the class name of the org.xml.sax.XMLReader implementation
     *            class to create
     */
    public EnhancedSAXReader(String xmlReaderClassName, WRCache cache)
            throws org.xml.sax.SAXException {
        super(xmlReaderClassName);
        this.cache = cache;
    }

    /**
     * ********************************************************************
     * 
     * Constructs a SAXReader which uses the given XMLReader
     * 
     * @param xmlReaderClassName
     *            is the class name of the org.xml.sax.XMLReader implementation
     *            class to create
     * @param validating
     *            is true if validation should be performed on the XML document,
     *            otherwise validation should not occur.
     */
    public EnhancedSAXReader(String xmlReaderClassName, boolean validating,
            WRCache cache)
            throws org.xml.sax.SAXException {
        super(xmlReaderClassName, validating);
        this.cache = cache;
    }

    /**
     * ********************************************************************
     * 
     * Constructs a SAXReader which will use the given XMLReader when parsing.
     * 
     * @param xmlReader
     *            is the XMLReader instance to use
     */
    public EnhancedSAXReader(XMLReader xmlReader, WRCache cache, String cacheKeyPrefix) {
        // Only the XMLReader constructors accept a prefix. The others rely on setCacheKeyPrefix.
        super(xmlReader);
        this.cache = cache;
        this.cacheKeyPrefix = cacheKeyPrefix;
    }

    /**
     * ********************************************************************
     * 
     * Constructs a SAXReader which will use the given XMLReader when parsing.
     * 
     * @param xmlReader
     *            is the XMLReader instance to use
     * @param validating
     *            is true if validation should be performed on the XML document,
     *            otherwise validation should not occur.
     */
    public EnhancedSAXReader(XMLReader xmlReader, boolean validating,
            WRCache cache, String cacheKeyPrefix) {
        super(xmlReader, validating);
        this.cache = cache;
        this.cacheKeyPrefix = cacheKeyPrefix;
    }

    /**
     * Affects only content handlers created afterwards, that is, later reads. A handler that
     * already exists keeps the prefix it was built with.
     */
    public void setCacheKeyPrefix(String cacheKeyPrefix) {
        this.cacheKeyPrefix = cacheKeyPrefix;
    }

    /**
     * <p>
     * This returns the SAXContentHandler used to create the Document. If a
     * DispatchHandler is being used then it will be this SAXContentHandler
     * which will be called on the ElementHandler callback. This implementation
     * will return an EnhancedSAXContentHandler instance.
     * </p>
     * 
     * @param xmlReader
     *            is the underlying SAX XMLReader
     */
    protected SAXContentHandler createContentHandler(XMLReader xmlReader) {
        // Called to build the handler for a parse. The cache and prefix are captured at this
        // point, so one reader can serve different prefixes across reads.
        return new EnhancedSAXContentHandler(getDocumentFactory(),
                getDispatchHandler(), cache, cacheKeyPrefix);
    }

}
