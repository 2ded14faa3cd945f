/*
 * Model wrapper for a CaseValue element; its public type ICaseValue selects
 * CaseValueClipboardHandler, and Property lists these elements through getCaseValueList.
 */
package com.cyderex.bpm.bo.internal.model;

import com.cyderex.bpm.bo.model.ICaseValue;

import org.dom4j.Element;
import org.dom4j.QName;

public class CaseValue extends BPMBOElement implements ICaseValue {
    /** The qname of CaseValue */
    public static final QName QNAME = getQName("CaseValue");
    private static final Class<ICaseValue> PUBLIC_TYPE = ICaseValue.class;

    
    public CaseValue(Element elem, String modelId) {
        super(elem, modelId);
    }

    
    @Override
    public Class<ICaseValue> getPublicType() {
        return PUBLIC_TYPE;
    }
}
