package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.ConvertException;

import groovy.lang.GroovyObject;

import java.util.Map;

/**
 * An {@link IGroovyParameterAdapter} can provide the logic for converting
 * an instance of a given java type into a `compatible` object of another type.
 */
public interface IGroovyParameterAdapter {

	/**
	 * The constant is "[]", the suffix Java itself uses in array type names, and it is shared by
	 * all implementations of this interface.
	 */
	public static final String ARRAYTYPE_SUFFIX = "[]";
	
	/**
	 * Returns an immutable map of types, keyed by type identifier.
	 * 
	 * Any operation (convert, extract) is carried out in terms of a
	 * {@link IType}, which holds information about {@link IType#getJavaType()
	 * the wrapped type} and provides the operations for handling object
	 * conversion from/to this type.
	 * 
	 * A known implementation-specific identifier for java classes is the
	 * java class name, however this is not mandatory.

	 * @return a map of types
	 */
	public Map<String, IType> getTypes();

	/**
	 * Looks up a type identifier
	 * 
	 * @param typeId
	 *            the name of a type
	 * @return a {@link IType type} or <code>null</code> if the type is not
	 *         recognised or supported by the implementation
	 */
	public IType getType(String typeId);

	/**
	 * Converts an object into a java type
	 * 
	 * @param paramName
	 *            the name of the input parameter
	 * @param input
	 *            the object which will be converted
	 * @param script
	 *            the GroovyObject that will receive the converted object
	 */
	public void setInput(String paramName, Object input, GroovyObject script);

	/**
	 * Gets the result of an operation performed by the wrapped method.
	 * 
	 * If the output parameter type is not recognised by the implementation, then
	 * <code>null</code> will be returned.
	 * 
	 * @param outputName
	 *            the name of the output parameter
	 * @param result
	 *            the result returned by the wrapped method
	 * @param script
	 *            an instance of the wrapped method
	 * @return an output parameter or <code>null</code>
	 * 
	 * @see {@link #setInput(String, Object, GroovyObject)}
	 */
	public Object getOutput(String outputName, Object result, GroovyObject script);
	
	/**
	 * Gets a map of all the output parameters of the wrapped method.
	 * 
	 * Please notice: a {@link #getOutputs(Object, GroovyObject) way to get all
	 * output parameters at once} is preferable if you need to get many(or all)
	 * output parameters.
	 * 
	 * @param result
	 *            the result returned by the wrapped method
	 * @param script
	 *            an instance of the wrapped method
	 * @return a map of output parameters, keyed by parameter name
	 */
	public Map<String, Object> getOutputs(Object result, GroovyObject script);

	/**
	 * An {@link IType java type} which wraps a reference {@link
	 * IType#getJavaType() java class}.
	 */
	public interface IType {

		/**
		 * Gets the java class associated with this type
		 * 
		 * @return the corresponding java class
		 */
		public Class<?> getJavaType();

		/**
		 * Gets an optional description for this type
		 * 
		 * @return an optional description, or <code>null</code>
		 */
		public String getDescription();

		/**
		 * Converts an object to this type
		 * 
		 * @param input
		 *            the object which will be converted
		 * @return a {@link #getJavaType() java object} of this type
		 */
		public Object convertTo(Object input) throws ConvertException;

		/**
		 * Checks if this type is an array
		 * 
		 * Note: this method should return <code>true</code> only if the
		 * underlying java class is an array <em>and</em> the implementation
		 * is capable to convert/extract elements of the array.
		 * 
		 * @return <code>true</code> if the type is an array
		 */
		public boolean isArray();

		/**
		 * Gets the item type of this type, if this type represents an array.
		 * 
		 * Note: this method does not return the java class corresponding to {@link
		 * Class#getComponentType()}.
		 * 
		 * @return the {@link IType} for this array type, or
		 *         <code>null</code>
		 */
		public IType getArrayType();

	}

}
