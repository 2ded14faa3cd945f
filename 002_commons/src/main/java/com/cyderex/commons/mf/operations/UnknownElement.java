/*
 * Holds an element's qualified tag name, the value of its id attribute read with the expression
 * @id, and two flags supplied by the caller.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

public class UnknownElement {
    public final String tag;
    public final String id;
    public final boolean isUnit;
    public final boolean isSubUnit;

    public UnknownElement(IMFElement elem, boolean isUnit, boolean isSubUnit) {
        this.tag = elem.getQName().getQualifiedName();
        this.id = elem.valueOf("@id");
        this.isUnit = isUnit;
        this.isSubUnit = isSubUnit;
    }
}
