/*
 * Reads dom4j descriptor elements into immutable beans for operation units: an attribute of the
 * input transport map, a relationship with its query and query inputs, and a single query input.
 * Each constructor copies values from the element into final fields, so a bean never changes after
 * it is built. AttributeDescr reads its key and clob flags from the ModelService attribute
 * properties rather than from the element. RelationshipDescr builds one QueryInput for every
 * QueryInput child element.
 */
package com.cyderex.units.operation.rtx.beans;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.dom4j.Element;

/**
 * Bean di appoggio per lettura dei descrittori all'interno
 * delle unit operation.
 */
public class DescriptorBeans {

	
	/** Bean che caratterizza un attributo della input transport map **/
	public static final class AttributeDescr {
		public final String attrId;
		public final String name;
		public final String parameter;
		public final Class javaClass;
		public final boolean key;
		public final String type;
		public final boolean blob;
		public final boolean clob;
		public final boolean notBlank;
		
		public AttributeDescr(Element attribute, ModelService ms) {
			attrId = attribute.valueOf("@attribute");
			name = attribute.getTextTrim();
			// attributeValue returns null when "param" is absent, while the valueOf calls in this
			// class return an empty string for a missing attribute.
			parameter = attribute.attributeValue("param");
			javaClass = BeanHelper.getJavaClass(attribute.attributeValue("type"));
			// key and clob are looked up in the model by attrId, not read from the element; only
			// the exact string "true" sets them, so an absent property gives false.
			key = "true".equals(ms.getAttributeProperty(attrId,	"key"));
			type = attribute.valueOf("@type");
			// type comes from valueOf and so is never null here, which lets equals be called on it
			// directly; only the lowercase value "blob" sets the flag.
			blob = type.equals("blob");
			clob = "true".equals(ms.getAttributeProperty(attrId, "clob"));
			notBlank = "true".equals(attribute.attributeValue("notBlank"));
		}
		
		public String toString() {
			// String.valueOf prints "null" for a missing name; with name "code", a String class
			// and id "a1" the result is "code[type:class java.lang.String][id:a1]".
			return new StringBuffer(String.valueOf(name)).append("[type:").append(javaClass)
				.append("][id:").append(attrId).append("]").toString();
		}
	}
	
	/** Bean che caratterizza una relazione (query + query input's) **/
	public static final class RelationshipDescr {
		public final String queryString;
		public final boolean isDirect;
		public final boolean isOneToOne;
		public final String name;
		public final String inverseName;
		public final List queryInputs;
		
		public RelationshipDescr(Element relationship, ModelService ms) {
			// string(Query) yields the text content of the Query child, or an empty string when
			// there is none.
			queryString = relationship.valueOf("string(Query)");
			isDirect = "true".equals(relationship.valueOf("@direct"));
			isOneToOne = "true".equals(relationship.valueOf("@oneToOne"));
			name = relationship.valueOf("@name");
			inverseName = relationship.valueOf("@inverseName");			
			List temp = new ArrayList();
			// selectNodes returns the QueryInput children in document order, and the list keeps
			// that order.
			for (Iterator i = relationship.selectNodes("QueryInput").iterator(); i.hasNext();) {
				Element queryInput = (Element) i.next();
				temp.add(new QueryInput(queryInput, ms));
	    	}
			// Only the read-only wrapper is kept and temp is not referenced afterwards, so the
			// list cannot change once the constructor ends.
			queryInputs = ListUtils.unmodifiableList(temp);
		}
		
		public String toString() {
			return name;
		}		
	}
	
	
	/** Bean che caratterizza un query input di una relazione */
	public static final class QueryInput {
		public final String id;
		public final String parameter;
		public final Class javaClass;
		public final boolean implied;
		public final String expandStyle;
		
		public QueryInput(Element queryInputElement, ModelService ms) {
			id = queryInputElement.valueOf("@id");
			// Unlike AttributeDescr.parameter, this value is an empty string rather than null when
			// "param" is missing.
			parameter = queryInputElement.valueOf("@param");
			javaClass = BeanHelper.getJavaClass(queryInputElement.valueOf("@type"));
			implied = "true".equals(queryInputElement.valueOf("@implied"));
		    expandStyle = queryInputElement.valueOf("@expandStyle");
		}
		
		public String toString() {
			return new StringBuffer(String.valueOf(parameter)).append("[type:").append(javaClass)
				.append("][id:").append(id).append("]").toString();
		}		
	}

}
