/*
 * Groovy metaclass for FastElement that turns subscript syntax into attribute access:
 * element["id"] reads an attribute and element["id"] = v writes one. All other calls go to the
 * wrapped metaclass.
 */
package groovy.runtime.metaclass.com.cyderex.commons.dom;

import com.cyderex.commons.dom.FastElement;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassImpl;
import groovy.lang.MetaClassRegistry;

import java.beans.IntrospectionException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class FastElementMetaClass extends DelegatingMetaClass {

	public FastElementMetaClass(MetaClassRegistry registry, Class cl) throws IntrospectionException {
		super(new MetaClassImpl(registry, cl));
	}

	public FastElementMetaClass(MetaClass metaClass) throws IntrospectionException {
		super(metaClass);
	}

	public Object invokeMethod(Object object, String methodName, Object[] arguments) {
		if (arguments.length == 1) {
			if (methodName.equals("getAt")) {
				// A missing attribute reads as "" rather than null.
				return ((FastElement)object).attributeValue(arguments[0].toString(), "");
			}
		} else if (arguments.length == 2) {
			if (methodName.equals("putAt")) {
				String attrName = ObjectUtils.toString(arguments[0]);
				// A null or empty attribute name skips the attribute write and falls through to
				// the delegate's putAt handling.
				if (!attrName.equals("")) {
					// Null and empty values are both passed on as null, so assigning "" behaves
					// the same as assigning null.
					String attrValue = StringUtils.defaultIfEmpty(ObjectUtils.toString(arguments[1]), null);
					return ((FastElement)object).addAttribute(attrName, attrValue);
				}
			}
		}
		// Every call not matched above, including calls with other argument counts, goes to the
		// delegate.
		return super.invokeMethod(object, methodName, arguments);
	}

}
