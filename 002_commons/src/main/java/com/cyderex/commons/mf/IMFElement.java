package com.cyderex.commons.mf;

import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.QName;

/**
 * <code>IMFElement</code> models represent an element within the domain model
 * and provide an XML like model.
 * <p>
 * Model elements contained within a {@link IMFRootElement} can be accessed using
 * one of the following methods:
 * <p>
 * <ul>
 * <li>
 * With the <code>getParentElement</code> and <code>getNextSiblingElement</code>
 * methods, which allow to traverse the model.
 * <li>
 * With the <code>selectElements</code>, <code>selectSingleElement</code>,
 * <code>valueOf</code>, <code>booleanValueOf</code>,
 * <code>numberValueOf</code>, <code>tokenizedValueOf</code> and
 * <code>classValueOf</code> methods. This kind of search method applies an
 * XPath over an <code>IMFElement</code>.
 * <li>
 * With the <code>getElementById</code> method, which retrieves a model element
 * by its identifier.
 * <li>
 * With the <code>getElementsByKey</code> method. This returns a list of
 * elements having the given value for a key.
 * </ul>
 * <p>
 * The qualified name of an element can be retrieved with the
 * {@link IMFElement#getQualifiedName()} and {@link IMFElement#getQName} methods.
 */
public interface IMFElement {

	/**
	 * This method returns the model id of the <code>IMFElement</code>, i.e. the
	 * first part of the model element id, having the following structure
	 * 'modelId.elementId'.
	 * 
	 * @return the model id of the model element
	 */
	public String getModelId();

	/**
	 * This method returns the <code>IMFRootElement</code> that holds the model
	 * element.
	 * 
	 * @return the non null <code>IMFRootelement</code> that holds the element,
	 *         null otherwise.
	 */
	public IMFRootElement getRootElement();

	/**
	 * This method returns the parent node of this element within the model.
	 * 
	 * @return the parent <code>IMFElement</code> of the model element, null
	 *         otherwise
	 */
	public IMFElement getParentElement();
	
	/**
	 * This method returns the "logical" parent node of this element within the model.
	 * 
	 * @return the logical parent <code>IMFElement</code> of the model element, null
	 *         otherwise
	 */
	public IMFElement getParentElementLogically();


	/**
	 * This method returns the next sibling of this element within the model (if any).
	 * 
	 * @return the next sibling <code>IMFElement</code> of the model element, null
	 *         otherwise
	 */
	public IMFElement getNextSiblingElement();

	
	/**
	 * Method to retrieve the public type of the element. It is a type implemented
	 * by the element but that it must be known publicly.
	 * @return the public type of the model element
	 */
	public Class<? extends IMFElement> getPublicType();

	/**
	 * Retrieve the {@link QName} of this element.
	 * 
	 * @return the {@link QName} for this model element
	 */
	public QName getQName();

	/**
	 * Retrieve the qualified name of this element.
	 * 
	 * @return the qualified name
	 */
	public String getQualifiedName();

	/**
	 * Method for retrieving model elements using an XPath expression.
	 * 
	 * @param <T>
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @return the list of selected {@link IMFElement}s
	 */
	public <T extends IMFElement> List<T> selectElements(String xpath);

	/**
	 * Method for retrieving model elements using an XPath expression.
	 * 
	 * @param <T>
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @param variables
	 *            the map for defining variables for the xpath evaluation
	 * @return the list of selected {@link IMFElement}s
	 */
	public <T extends IMFElement> List<T> selectElements(String xpath, Map<String, Object> variables);

	/**
	 * Perform the same of {@link #selectElements(String)} but using string
	 * format parameters.
	 * 
	 * <p>
	 * The method can be invoked like
	 * {@code selectElements2("//foo[@someAttribute='%s']", bar)}
	 * </p>
	 * 
	 * 
	 * @param <T>
	 * @param xpathFormatted
	 * @param params
	 *            the parameter to pass to the string format method
	 * @see String#format(String, Object...)
	 * @see #selectElements(String)
	 */
	public <T extends IMFElement> List<T> selectElements2(String xpathFormatted, Object... params);

	/**
	 * Method for retrieving one single model element using the given XPath
	 * expression.
	 * 
	 * @param <T>
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @return the {@link IMFElement} selected by the XPath
	 */
	public <T extends IMFElement> T selectSingleElement(String xpath);

	/**
	 * Method for retrieving one single model element using the given XPath
	 * expression.
	 * 
	 * @param <T>
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @param variables
	 *            the map for defining variables for the xpath evaluation
	 * @return the {@link IMFElement} selected by the XPath
	 */
	public <T extends IMFElement> T selectSingleElement(String xpath, Map<String, Object> variables);

	/**
	 * Perform the same of {@link #selectSingleElement(String)} but using string
	 * format parameters.
	 * 
	 * <p>
	 * The method can be invoked like
	 * {@code selectSingleElement2("//foo[@someAttribute='%s']", bar)}
	 * </p>
	 * 
	 * @param xpathFormatted
	 * @param params
	 *            the parameter to pass to the string format method
	 * @return see {@link #selectSingleElement(String)}
	 * @see #selectSingleElement(String)
	 * @see String#format(String, Object...)
	 */
	public IMFElement selectSingleElement2(String xpathFormatted, Object... params);

	/**
	 * Method for retrieving one boolean value using the given XPath expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @param variables
	 *            the map for defining variables for the xpath evaluation
	 * @return the boolean value of the XPath expression
	 */
	public boolean booleanValueOf(String xpath, Map<String, Object> variables);

	/**
	 * Method for retrieving one boolean value using the given XPath expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @return the boolean value of the XPath expression
	 */
	public boolean booleanValueOf(String xpath);

	/**
	 * Method for retrieving the string <i>value</i> of the given XPath
	 * expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @param variables
	 *            the map for defining variables for the xpath evaluation
	 * @return the string value of the XPath expression
	 */
	public String valueOf(String xpath, Map<String, Object> variables);

	/**
	 * Perform the same of {@link #valueOf(String, Map)} but using string format
	 * parameters.
	 * 
	 * The method can be invoked like
	 * {@code valueOf2("//foo[@someAttribute='%s']", bar)}
	 * 
	 * @param xpathFormatted
	 * @param params
	 *            the parameter to pass to the string format method
	 * 
	 * @return see {@link #valueOf(String, Map)}
	 * @see String#format(String, Object...)
	 */
	public String valueOf2(String xpathFormatted, Object... params);

	/**
	 * Method for retrieving the string <i>value</i> of the given XPath
	 * expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @return the string value of the XPath expression
	 */
	public String valueOf(String xpath);

	/**
	 * Method for retrieving the class whose name is the value of the given
	 * XPath expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @param variables
	 *            the map for defining variables for the xpath evaluation
	 * @return the loaded class
	 */
	public Class<?> classValueOf(String xpath, Map<String, Object> variables) throws ClassNotFoundException;

	/**
	 * Method for retrieving the class whose name is the value of the given
	 * XPath expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @return the loaded class
	 */
	public Class<?> classValueOf(String xpath) throws ClassNotFoundException;

	/**
	 * Method for retrieving the string <i>text</i> of this
	 * <code>IMFElement</code>.
	 * 
	 * @return the string text of the element
	 */
	public String getText();

	/**
	 * Method for retrieving a set of string values obtained by splitting the
	 * value of the given XPath expression with the given regular expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @param variables
	 *            the map for defining variables for the xpath evaluation
	 * @param splitRegex
	 *            the regular expression used to split the value
	 * @return the set of string values
	 */
	public Set<String> tokenizedValueOf(String xpath, Map<String, Object> variables, String splitRegex);

	/**
	 * Method for retrieving a set of string values obtained by splitting the
	 * value of the given XPath expression with the given regular expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @param splitRegex
	 *            the regular expression used to split the value
	 * @return the set of string values
	 */
	public Set<String> tokenizedValueOf(String xpath, String splitRegex);

	/**
	 * Method for retrieving a Number value using the given XPath expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @param variables
	 *            the map for defining variables for the xpath evaluation
	 * @return the number value of the XPath expression
	 */
	public Number numberValueOf(String xpath, Map<String, Object> variables);

	/**
	 * Method for retrieving a Number value using the given XPath expression.
	 * 
	 * @param xpath
	 *            a valid XPath expression as a not null string
	 * @return the number value of the XPath expression
	 */
	public Number numberValueOf(String xpath);

	/**
	 * Method for retrieving a model element by its id.
	 * 
	 * @param typeFqn
	 * @return the {@link IMFElement} with the specified id, null if no
	 *         element is found
	 */
	public IMFElement getElementById(String typeFqn);

	/**
	 * Same as getIdsByFinalId() but takes the final id, in the form modelId.elementId, explicitly
	 * instead of using this element's own.
	 */
	Set<String> getIdsByFinalId(String finalId);
	
	/**
	 * Builds a {@link Map} of ids keyed by final id.
	 * @return the map keyed by final ids
	 */
	Map<String, Set<String>> getIdsByFinalIdMap();
	
	/**
	 * Retrieve the final id of this element, having the following syntax:
	 * <p>
	 * 
	 * <pre>
	 *  [modelId] . [elementId]
	 * </pre>
	 * 
	 * @return the final id of this element
	 */
	public String getFinalId();

	/**
	 * Retrieve the ids associated with the final id of this element.
	 * 
	 * @return the ids associated with the final id of this element
	 * @see #getFinalId() 
	 */
	public Set<String> getIdsByFinalId();

	/**
	 * Fetch all the model elements having the given qualified name.
	 * 
	 * @param <T>
	 * @param qname
	 *            an IMFElement qualified name
	 * @return the set of model elements with the specified qualified name
	 */
	public <T extends IMFElement> Set<T> getElementsByQualifiedName(String qname);

	/**
	 * Retrieve the model elements whose key has the specified value.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value of the key
	 * @return the list containing the model elements associated with the
	 *         given key and value
	 */
	public List<IMFElement> getElementsByKey(String key, String value);

	/**
	 * Retrieve the XPath that identifies this element starting from the given
	 * parent element.
	 * 
	 * @param parent
	 * @return the path of this element
	 */
	public String getUniquePath(IMFElement parent);

	/**
	 * Retrieve the node before which the passed model element should be
	 * inserted as a child of this element.
	 * 
	 * @param child
	 *            the model element that will be added as child of this model
	 * @return the reference child for insertion
	 */
	public IMFElement getInsertRefChild(IMFElement child);

	/**
	 * Retrieve the strategy applied to this element when updating.
	 */
	public IMFUpdateStrategy<? extends IMFElement> getUpdateStrategy();

	/**
	 * @see #getUpdateStrategy()
	 */
	public IMFPostUpdateStrategy<? extends IMFElement> getPostUpdateStrategy();

	/**
	 * Handler for copying and pasting this element when no entry type is given.
	 */
	public IMFClipboardHandler getClipboardHandler();

	/**
	 * Handler chosen for the given clipboard entry type, which may differ from this element's own
	 * public type.
	 */
	public IMFClipboardHandler getClipboardHandler(Class<? extends IMFElement> clipBoardEntryType);

	/**
	 * Method for writing into a {@link OutputStream} an XML representation of
	 * the current model element.
	 * 
	 * @param out
	 * @param filter
	 * @throws IOException
	 */
	public void write(OutputStream out, IMFWriterFilter filter) throws IOException;

	/**
	 * Same as the OutputStream overload, writing characters instead of bytes.
	 */
	public void write(Writer out, IMFWriterFilter filter) throws IOException;

	/**
	 * XML representation of this element as a String, in the same form the write methods produce.
	 */
	public String toXMLString();

	/**
	 * Retrieve the XPath of this element.
	 * 
	 * @return the XPath of this element
	 */
	public String getXPath();

	/**
	 * The XPath of the element that roots the diagram drawing this element (the input of the graph
	 * editor to open for it): the element itself when it carries no coordinates, else its closest
	 * ancestor without coordinates.
	 */
	public String getRootXPath();

	/**
	 * True when the element carries at least one attribute.
	 */
	public boolean hasAttributes();

	/**
	 * True when the element has at least one child element.
	 */
	public boolean hasChildren();
}
