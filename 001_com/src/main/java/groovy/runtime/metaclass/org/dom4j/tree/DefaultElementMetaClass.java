/*
 * Groovy metaclass for dom4j elements that maps subscript reads and writes to attributes.
 * element["id"] returns the value or "", and element["id"] = v adds or updates the attribute; any
 * other call goes to the wrapped metaclass.
 */
package groovy.runtime.metaclass.org.dom4j.tree;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassImpl;
import groovy.lang.MetaClassRegistry;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DefaultElementMetaClass extends DelegatingMetaClass {

	public DefaultElementMetaClass(MetaClassRegistry registry, Class cl) {
		super(new MetaClassImpl(registry, cl));
	}

	public DefaultElementMetaClass(MetaClass metaClass) {
		super(metaClass);
	}

	public Object invokeMethod(Object object, String methodName, Object[] arguments) {
		if (arguments.length == 1) {
			if (methodName.equals("getAt")) {
				return ((Element)object).attributeValue(arguments[0].toString(), "");
			}
		} else if (arguments.length == 2) {
			if (methodName.equals("putAt")) {
				String attrName = ObjectUtils.toString(arguments[0]);
				if (!attrName.equals("")) {
					// An empty or null value becomes null, and dom4j's addAttribute removes the
					// attribute when given null, so assigning "" deletes it.
					String attrValue = StringUtils.defaultIfEmpty(ObjectUtils.toString(arguments[1]), null);
					return ((Element)object).addAttribute(attrName, attrValue);
				}
			}
		}
		// An empty attribute name in putAt also reaches here.
		return super.invokeMethod(object, methodName, arguments);
	}
}
