/*
 * Extends dom4j's SAX tree builder so each parse also drives a CacheUpdater and spreads a
 * selection flag. Start and end events first reach the superclass, which builds the tree and keeps
 * the element stack, and then the current element goes to the cache updater. An element whose _sel
 * attribute is "t" marks its subtree: each descendant opened before it closes gets that attribute
 * too.
 */
package com.cyderex.generator.xml;

import com.cyderex.generator.WRCache;
import com.cyderex.generator.cache.PlainCollectionFactory;
import com.cyderex.generator.helpers.CacheUpdater;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EnhancedSAXContentHandler extends
        SAXContentHandler {

    private String              SELECTED_FLAG_ATTRIBUTE = "_sel";
    private String              SELECTED_FLAG_VALUE     = "t";

    private CacheUpdater        cacheUpdater;

    private Element             selFlagElement;

    /**
     * Creates an EnhancedSAXContentHandler which will build up the tree of
     * Elements and call the specified handler when a sub-tree is
     * complete.
     * 
     * @param documentFactory
     *            is the DocumentFactory used to create new Documents
     * @param elementHandler
     *            is the handler to be notified of the completion of sub-trees
     *            of the Document.
     * 
     */
    public EnhancedSAXContentHandler(DocumentFactory documentFactory,
            ElementHandler elementHandler, WRCache cache,
            String cacheKeyPrefix) {
        super(documentFactory, elementHandler);
        // The entries go into the cache under the prefix before the updater exists, so they are
        // registered before any parse starts.
        CacheUpdater.Entries e = new CacheUpdater.Entries(new PlainCollectionFactory());
        e.putInto(cache, cacheKeyPrefix);
        cacheUpdater = new CacheUpdater(e, cache);
    }

    public void startDocument()
            throws SAXException {
        super.startDocument();
        cacheUpdater.start();
    }

    public void startElement(String namespaceURI, String localName,
            String qualifiedName, Attributes attributes)
            throws SAXException {
        super.startElement(namespaceURI, localName, qualifiedName, attributes);
        // After super.startElement, the top of the stack is the element just built, with its
        // attributes.
        ElementPath stack = getElementStack();
        Element e = stack.getElement(stack.size() - 1);
        cacheUpdater.startElement(e);
        // Only the outermost flagged element is recorded. For example, <a _sel="t"><b/></a><c/>
        // gives b the flag but not c.
        if (selFlagElement != null) {
            e.addAttribute(SELECTED_FLAG_ATTRIBUTE, SELECTED_FLAG_VALUE);
        } else if (SELECTED_FLAG_VALUE.equals(e
                .attributeValue(SELECTED_FLAG_ATTRIBUTE))) {
            selFlagElement = e;
        }
    }

    public void endElement(String namespaceURI, String localName, String name)
            throws SAXException {
        ElementPath stack = getElementStack();
        // This is read before super.endElement, which pops the stack, so e is the element now
        // closing.
        Element e = stack.getElement(stack.size() - 1);
        super.endElement(namespaceURI, localName, name);
        cacheUpdater.endElement(e);
        if (e == selFlagElement) {
            selFlagElement = null;
        }
    }

    public void endDocument()
            throws SAXException {
        super.endDocument();
        cacheUpdater.end();
    }
}
