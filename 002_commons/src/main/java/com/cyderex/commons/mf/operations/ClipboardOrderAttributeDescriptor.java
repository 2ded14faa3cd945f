/*
 * Describes an attribute that orders an element's children by a space-separated list of ids.
 * getSortChildren resolves that list into elements, and computeNewValue rebuilds it from the
 * children selected by an XPath.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Order clipboard attribute descriptor. The attribute holds an ordered list of
 * child ids; after the paste the old order is kept and ids of new children are
 * appended.
 */
public class ClipboardOrderAttributeDescriptor extends ClipboardIdRefsAttributeDescriptor {
    private final String xPath;
	private boolean useStructuredCompareLayout;

    public ClipboardOrderAttributeDescriptor(String attributeName, String label, String xPath, ModelDocAttributeType docAttributeType,
            IPropertyGroup propertyGroup) {
        // Order attributes are never mandatory.
        super(attributeName, label, false, docAttributeType, propertyGroup);
        this.xPath = xPath;
        this.useStructuredCompareLayout = false;
    }

	public final String getXPath() {
        return xPath;
    }

	public final void setUseStructuredCompareLayout(boolean useStructuredCompareLayout) {
		this.useStructuredCompareLayout = useStructuredCompareLayout;
	}

	public final boolean useStructuredCompareLayout() {
		return this.useStructuredCompareLayout;
	}

    public List<IMFElement> getSortChildren(IMFElement element) {
        List<IMFElement> list = new ArrayList<IMFElement>();
        // Reads the attribute through an XPath such as "@order". The value is split on whitespace,
        // and ids that resolve to no element are skipped.
        String idRefs = element.valueOf(new StringBuilder().append('@').append(this.getAttributeName()).toString());
        for (String idRef : StringUtils.split(idRefs)) {
        	IMFElement child = null;
        	if (!StringUtils.isEmpty(idRef)) {
        		child = element.getElementById(idRef);
        	}
            if (child instanceof IMFElement) {
                list.add(child);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Keeps old ids that still match a child, in their old order, then appends the remaining child
     * ids in document order. Example: old "a b c" and children b, d, c give "b c d". A repeated
     * old id is kept only at its first position, because the first match removes it from newIds.
     */
    public static final String computeNewValue(String oldOrderValue, IMFElement elem, String xPath) {
    	List<String> oldIds = new ArrayList<String>(Arrays.asList(StringUtils.split(oldOrderValue, ' ')));
    	List<String> newIds = new ArrayList<String>();
    	for (IMFElement childElem : elem.selectElements(xPath)) {
    		String id = childElem.valueOf("@id");
    		if (!newIds.contains(id)) {
    			newIds.add(id);
    		}
    	}

    	for (Iterator<String> i = oldIds.iterator(); i.hasNext();) {
    		String id = i.next();
    		if (!newIds.contains(id)) {
    			i.remove();
    		} else {
    			newIds.remove(id);
    		}
    	}
        String newOrderValue = StringUtils.join(IteratorUtils.chainedIterator(oldIds.iterator(), newIds.iterator()), ' ');
        return newOrderValue;
	}
}
