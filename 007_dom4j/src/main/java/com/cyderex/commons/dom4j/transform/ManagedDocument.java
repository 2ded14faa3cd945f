/*
 * Managed view of a dom4j Document. It reuses ManagedBranch for children and adds document-level
 * operations. Comments and processing instructions are created through the ChangeManager. Doctype,
 * entity resolver and encoding calls go straight to the wrapped document, and replacing the root
 * element is always refused.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.xml.sax.EntityResolver;

/**
 * A {@link Document} that intercepts all updates and replays them through a
 * {@link ChangeManager}.
 */
final class ManagedDocument extends ManagedBranch<Document> implements Document {
    /**
     * Initializes the managed document with the given document
     * and change manager.
     */
    ManagedDocument(Document document, ChangeManager manager) {
        super(document, manager);
    }

    @Override
    public Element getRootElement() {
        return wrap(node().getRootElement());
    }

    @Override
    public void setRootElement(Element rootElement) {
        // Always throws, whatever the argument, so the root element stays the one the document was
        // wrapped with.
        throw new UnsupportedOperationException(
                "Documents managed by a transformation cannot change root element");
    }

    @Override
    public Document addComment(String comment) {
        manager().createComment(node(), comment);
        // Returns the wrapper rather than the underlying document, so chained calls stay managed.
        return this;
    }

    @Override
    public Document addProcessingInstruction(String target, String text) {
        manager().createProcessingInstruction(node(), target, text);
        return this;
    }

    @Override
    public Document addProcessingInstruction(String target, Map data) {
        // Only the string form of addProcessingInstruction is supported; the Map form always
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Document addDocType(String name, String publicId, String systemId) {
        // Goes straight to the wrapped document with no manager call, but still returns the
        // wrapper for chaining.
        node().addDocType(name, publicId, systemId);
        return this;
    }

    @Override
    public DocumentType getDocType() {
        return wrap(node().getDocType());
    }

    @Override
    public void setDocType(DocumentType docType) {
        // Unwrapped first, so a managed doctype passed in is stored as the underlying one it
        // wraps.
        docType = unwrap(docType, DocumentType.class);
        node().setDocType(docType);
    }

    @Override
    public EntityResolver getEntityResolver() {
        return node().getEntityResolver();
    }

    @Override
    public void setEntityResolver(EntityResolver entityResolver) {
        node().setEntityResolver(entityResolver);
    }

    @Override
    public String getXMLEncoding() {
        return node().getXMLEncoding();
    }

    @Override
    public void setXMLEncoding(String encoding) {
        node().setXMLEncoding(encoding);
    }
}
