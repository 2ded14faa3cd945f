package com.cyderex.generator.helpers;

import com.cyderex.commons.dom.FastDocumentFactory;
import com.cyderex.generator.WRCache;
import com.cyderex.generator.expand.ExpandDocument;
import com.cyderex.generator.expand.ExpandDocumentFactory;
import com.cyderex.generator.expand.ExpandHelper;
import com.cyderex.generator.xml.EnhancedSAXReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;

/**
 * Static methods for XML parsing, serialization, traversal, manipulation and
 * navigation. This class should be used for all common DOM operations.
 */
public class XMLUtils {

	/**
	 * This is true when the wr.oldDom system property is set to any value. It is read once, when
	 * the class loads.
	 */
	private static final boolean OLD_DOM = System.getProperty("wr.oldDom") != null;
	
    /** Hidden constructor. */
    private XMLUtils() {
    }

    /**
     * Parses an XML file into a Document object.
     * 
     * @param file the file to parse.
     * @param entityResolver the XML entity resolver
     * @return the parsed document.
     * @throws IOException if the file does not exist, cannot be read, 
     * or some other condition occurs that prevents or interrupts reading
     * @throws DocumentException if the file is not well-formed
     */
    public static Document parseXMLFile(File file, EntityResolver entityResolver) throws IOException, DocumentException {  
		// Files are parsed with FastDocumentFactory, while parseXMLString and serializeXML use
		// SAXReader's default factory.
		DocumentFactory docFactory = FastDocumentFactory.getInstance();
        SAXReader xmlReader = new SAXReader(docFactory);
        if (entityResolver != null) {
            xmlReader.setEntityResolver(entityResolver);
        }
        InputStream inStream = null;
    	try {
        	inStream = new FileInputStream(file);
	        return xmlReader.read(inStream);
    	} finally {
    		// The stream is closed even when parsing fails.
    		IOUtils.closeQuietly(inStream);
    	}
    }

    public static Document parseWebProject(File file, WRCache wr, EntityResolver entityResolver) throws IOException, DocumentException {  
        SAXReader xmlReader = new EnhancedSAXReader(wr);
        if (entityResolver != null) {
            xmlReader.setEntityResolver(entityResolver);
        }
        InputStream inStream = null;
    	try {
        	inStream = new FileInputStream(file);
        	return xmlReader.read(inStream);
    	} finally {
    		IOUtils.closeQuietly(inStream);
    	}
    }

    public static Document parseExpandWebProject(File file, ExpandHelper expander, WRCache cache, EntityResolver entityResolver) throws IOException, DocumentException {  
        final ExpandDocumentFactory factory = new ExpandDocumentFactory(expander);
        // The namespace prefixes registered on the default DocumentFactory are copied over, so
        // XPath prefixes known there also resolve in the expanded document.
        factory.setXPathNamespaceURIs(DocumentFactory.getInstance().getXPathNamespaceURIs());
        EnhancedSAXReader xmlReader = new EnhancedSAXReader(factory, cache);
        if (entityResolver != null) {
            xmlReader.setEntityResolver(entityResolver);
        }
        InputStream inStream = null;
    	try {
        	inStream = new FileInputStream(file);
        	// The cast relies on the reader building the document through the
        	// ExpandDocumentFactory given above.
        	final ExpandDocument doc = (ExpandDocument) xmlReader.read(inStream);
        	// Replacements are updated first, and the document is then marked as not yet expanded.
        	doc.updateReplacements();
        	doc.setExpanded(false);
            return doc;
    	} finally {
    		IOUtils.closeQuietly(inStream);
    	}
    }
    
    /**
     * Parses an XML string into a Document object.
     * 
     * @param string the string to parse.
     * @param entityResolver the XML entity resolver
     * @return the parsed document.
     * @throws DocumentException if the file is not well-formed
     */
    public static Document parseXMLString(String string, EntityResolver entityResolver) throws DocumentException {  
        SAXReader xmlReader = new SAXReader();
        if (entityResolver != null) {
            xmlReader.setEntityResolver(entityResolver);
        }
        Reader reader = null;
        try {
	        reader = new StringReader(string);
	        return xmlReader.read(reader);
        } finally {
        		IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Writes a Document to a File as XML. The file is overwritten if it 
     * already exists.
     * 
     * @param doc the Document to write.
     * @param file the file to write the XML to.
     * @throws IOException
     */
    public static void writeXMLToFile(Document doc, File file) throws IOException {  
        OutputStream output = null;
        try {
        	output = new FileOutputStream(file);
	        OutputFormat outFormat = new OutputFormat();
	        outFormat.setIndent(true); // for readability 
	        outFormat.setNewlines(true);
	        // Trimming removes surrounding whitespace from text nodes, so whitespace-only text is
	        // not preserved in the file.
	        outFormat.setTrimText(true);
	        outFormat.setEncoding("UTF-8");
	        outFormat.setNewLineAfterDeclaration(true);
	
	        XMLWriter xmlWriter = new XMLWriter(output, outFormat);
	        // Characters above 127 are written as character references, so the file contains only
	        // ASCII bytes even though it declares UTF-8.
	        xmlWriter.setMaximumAllowedCharacter(127); 
	        xmlWriter.write(doc);
	        xmlWriter.flush();
        } finally {
        	IOUtils.closeQuietly(output);
        }
    }

    /**
     * Writes a project Document to a File as compact XML. The file is
     * overwritten if it already exists.
     * 
     * @param project the Document to write.
     * @param file the file to write the XML to.
     * @throws IOException
     */
    public static void writeProjectToFile(Document project, File file) throws IOException {  
        OutputStream output = null;
        try {
        	output = new FileOutputStream(file);
	        OutputFormat outFormat = new OutputFormat();
	        // No indentation or newlines are added, which keeps the file compact. The declaration
	        // is still followed by a newline.
	        outFormat.setIndent(false);
	        outFormat.setNewlines(false);
	        outFormat.setTrimText(true);
	        outFormat.setEncoding("UTF-8");
	        outFormat.setNewLineAfterDeclaration(true);
	
	        XMLWriter xmlWriter = new XMLWriter(output, outFormat);
	        xmlWriter.setMaximumAllowedCharacter(127); 
	        xmlWriter.write(project);
	        xmlWriter.flush();
        } finally {
        	IOUtils.closeQuietly(output);
        }
    }

    /**
     * Serializes an XML string, Document or Element object to a string
     * @param xml an XML string, Document or Element to serialize
     * @param trimText whether to trim text nodes
     * @param entityResolver the XML entity resolver used when parsing a string
     * @return the serialized XML
     * @throws IOException
     */
    public static String serializeXML(Object xml, boolean trimText, EntityResolver entityResolver) throws IOException, DocumentException {  
    	Node node = null;
    	if (xml instanceof String) {
    		SAXReader xmlReader = new SAXReader();
    		if (entityResolver != null) {
                xmlReader.setEntityResolver(entityResolver);
            }
            // A String is parsed first. Any other argument is cast to Node, and a non-Node object
            // throws ClassCastException.
            node = xmlReader.read(new StringReader((String)xml));
    	} else {
    		node = (Node) xml;
    	}
    	StringWriter stringWriter = new StringWriter();
        OutputFormat outFormat = new OutputFormat();
        outFormat.setIndent(true); // for readability 
        outFormat.setNewlines(true);
        outFormat.setTrimText(trimText);
        // When writing to a StringWriter, the encoding only affects the declaration. The returned
        // text is still escaped above character 127.
        outFormat.setEncoding("UTF-8");
        outFormat.setNewLineAfterDeclaration(true);

        XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
        xmlWriter.setMaximumAllowedCharacter(127); 
        xmlWriter.write(node);
        xmlWriter.flush();
        xmlWriter.close();
        return stringWriter.toString();
    }

    
    /**
     * Serializes a Java object into an XML element.
     * 
     * @param elementName the name of the element that will hold the serialized object
     * @param object the object to serialize
     * @return an element named elementName whose text is the Base64 encoding
     * of the serialized object, or an empty element if the object is null
     * @throws IOException if the object cannot be written to the stream as
     *    indicated by the exception.
     */
    public static Element serializeObject(String elementName, Object object) throws IOException {
        // The element is created without a parent or document, so the caller decides where to
        // attach it.
        Element el = DocumentFactory.getInstance().createElement(elementName);    
        if (object != null) {
        		ByteArrayOutputStream os = null;
        		ObjectOutputStream oos = null; 
        		try {
	            os = new ByteArrayOutputStream();
	            oos = new ObjectOutputStream(os);
	            // The object must be Serializable, or writeObject throws an IOException.
	            oos.writeObject(object);
	            // Base64 output is ASCII and unchunked, so it is a single line of 4*ceil(n/3)
	            // characters. For example, 100 serialized bytes become 136 characters.
	            el.addText(new String(Base64.encodeBase64(os.toByteArray()), "ASCII"));
        		} finally {
        			IOUtils.closeQuietly(oos);
        			IOUtils.closeQuietly(os);
        		}
        }
        return el;
    }

    /**
     * Deserializes a (populated) XML element structure into a Java object reference
     * previously created through the 
     * {@link #serializeObject(String, Object)} method.
     * 
     * @param element the Element to deserialize.
     * @return Object the deserialized object.
     * @throws IOException if a I/O error occurs
     * @throws ClassNotFoundException if the class for the serialized object cannot be found.
     */
    public static Object deserializeObject(Element element) throws IOException, ClassNotFoundException {
        // A null element, or blank text, returns null. This matches serializeObject, which writes
        // an empty element for null.
        String s = (element != null) ? element.getText() : "";
        if (!StringUtils.isBlank(s)) {
        	InputStream is = null;
        	ObjectInputStream ois = null;
        	try {
	        is = new ByteArrayInputStream(Base64.decodeBase64(s.getBytes("ASCII")));
	        ois = new ObjectInputStream(is);
	        return ois.readObject();
        	} finally {
        		IOUtils.closeQuietly(ois);
        		IOUtils.closeQuietly(is);
        	}
        }
        return null;
    }

    /**
     * Increases memory effenciency by interning strings.
     * @param element root element to start from
     * @param internedStrings strings that should be reused
     */
    public static void internalizeStrings(Element element, Map<String, String> internedStrings) {
    	for(Iterator<?> attrIter = element.attributeIterator(); attrIter.hasNext(); ) {
	    	Attribute attribute = (Attribute) attrIter.next();
	    	String value = attribute.getValue();
	    	if (value != null) {
	    		String cachedValue = internedStrings.get(value);
	    		if (cachedValue == null) {
	    			cachedValue = value;
	    			internedStrings.put(cachedValue, cachedValue);
	    		}
	    		attribute.setValue(cachedValue);
	    	}
    	}
    	for(Iterator<?> nodeIter = element.nodeIterator(); nodeIter.hasNext(); ) {
	    	Node node = (Node) nodeIter.next();
	    	// Only attribute values and Text nodes are pooled. Comments, CDATA and other node
	    	// types are left unchanged.
	    	if (node instanceof Text) {
	    		String text = node.getText();
		    	if (text != null) {
		    		String cachedValue = internedStrings.get(text);
		    		if (cachedValue == null) {
		    			cachedValue = text;
		    			internedStrings.put(cachedValue, cachedValue);
		    		}
		    		node.setText(cachedValue);
		    	}
	    	} else if (node instanceof Element) {
	    		// Recursion follows the element nesting, so stack depth equals tree depth.
	    		internalizeStrings((Element)node, internedStrings);
	    	}
    	}
    }
    
}
