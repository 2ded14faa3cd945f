package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardPasswordDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFComparePlugin;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * The AbstractDynamicComparator is the base class for comparators whose
 * identifier is computed from the attributes or position of their element
 */
public abstract class AbstractDynamicComparator extends MFStructureComparator {

	/**
	 * Marker replaced by the element's index among the siblings matched so far.
	 */
	protected static final String POSITION = "$POSITION$";
	/**
	 * Marker contributing an empty part to the id.
	 */
	protected static final String NOATTRIBUTE = "$NOATTRIBUTE$";
	private Set<String> reservedAttributes;

	public AbstractDynamicComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	/**
	 * Associates this object with the given MFElement. It creates an id for
	 * identifying this object respect to its parent object using one of the
	 * values passed in. Id values are just the values of the specified
	 * attribute or the position of the MFElement respect to the other
	 * {@link MFNodeComparator}.
	 * 
	 * @param elem
	 * @param idAttributeNames
	 */
	protected final void setElement(IMFElement elem, IProject project, String[] idAttributeNames) {
		// The element must be set before createId, which reads attributes and position from it.
		// setIdentifier allows only one call, so this runs once per comparator.
		super.setElement(elem, project);
		String id = this.createId(idAttributeNames);
		this.setIdentifier(id);
	}
	
	// We redefined it to force subclasses to define this method in order to use the other one
	public abstract void setElement(IMFElement elem, IProject project);

	/**
	 * Parts are joined with "$". For example, {"name", POSITION} on name="a" that is the second
	 * match gives "a$<qname>[1]". POSITION only filters on attributes listed before it. A null
	 * array gives "", and every listed name is reserved.
	 */
	protected String createId(Object data) {
		String[] idAttributeNames = (String[]) data;
		String id_attr_val = "";
		List<String> attr_names = new ArrayList<String>();
		for (int i = 0; idAttributeNames != null && i < idAttributeNames.length; i++) {
			String idAttributeName = idAttributeNames[i];
			if (i > 0) {
				id_attr_val += "$";
			}
			if (POSITION.equals(idAttributeName)) {
				id_attr_val += getPositionId(getElement(), attr_names);
			} else if (NOATTRIBUTE.equals(idAttributeName)) {
				// It can be used when the node has not attributes to use in
				// order to identify it.
				id_attr_val += "";
			} else {
				id_attr_val += getElement().valueOf("@" + idAttributeName);
				attr_names.add(idAttributeName);
			}
			addReservedAttributes(idAttributeName);
		}
		return id_attr_val;
	}

	protected final static String getPositionId(IMFElement elem, List<String> attr_names) {
		String qName = elem.getQName().getQualifiedName();
		String xPath = qName;
		if (attr_names != null && !attr_names.isEmpty()) {
			for (String attrName : attr_names) {
				String value = String.valueOf(elem.valueOf("@" + attrName));
				// values containing apostrophes are built with concat() to keep the XPath literal valid
				String literal = value.indexOf('\'') < 0 ? "'" + value + "'"
						: "concat('" + value.replace("'", "',\"'\",'") + "')";
				// For the value it's the literal becomes concat('it',"'",'s').
				xPath += "[string(@" + attrName + ") = " + literal + "]";
			}
		}
		// The element must have a parent. If it is not found, the index is -1 and is still
		// returned, e.g. "<qname>[-1]".
		List<IMFElement> sel_elems = elem.getParentElement().selectElements(xPath);
		int index = sel_elems.indexOf(elem);
		if (index < 0) {
			Logs.logError("WARNING element not found", MFComparePlugin.getDefault().getBundle());
		}
		return qName + "[" + Integer.toString(index) + "]";
	}

	protected final void addReservedAttributes(String attributeName) {
		if (reservedAttributes == null) {
			reservedAttributes = new HashSet<String>();
		}
		reservedAttributes.add(attributeName);
	}

	protected final IPropertyDescriptor createPropertyDescriptor(IClipboardAttributeDescriptor descr) {
		// Attributes used to build the id get disabled descriptors; password descriptors are
		// always created enabled.
		boolean enable = reservedAttributes == null || !reservedAttributes.contains(descr.getAttributeName());
		if (descr instanceof ClipboardPasswordDescriptor) {
			return getCompareManager().getPropertyDescriptorFactory().createPasswordDescriptor(descr, true);
		} else {
			return getCompareManager().getPropertyDescriptorFactory().createAttributeDescriptor(descr, enable);
		}
	}

}
