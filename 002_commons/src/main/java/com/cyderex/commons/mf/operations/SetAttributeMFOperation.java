/*
 * Sets one attribute on a model element, announcing the change to the model's operation manager
 * before the value is written.
 */
package com.cyderex.commons.mf.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

import org.apache.commons.lang.StringUtils;

public final class SetAttributeMFOperation extends AbstractMFOperation {

    private final IMFElement elem;
    private final String name;
    private final String value;
    private final IMFRootElement rootElem;

    public SetAttributeMFOperation(IMFElement elem, String name, String value, IMFRootElement rootElem) {
        super(elem.getModelId());
        this.elem = elem;
        // A null name fails here with a NullPointerException, at construction rather than when
        // execute runs.
        this.name = Preconditions.checkNotNull(name);
        // An empty value becomes null, so "" and null reach setAttribute the same way.
        this.value = StringUtils.defaultIfEmpty(value, null);
        this.rootElem = rootElem;
    }

    @Override
    public Object execute() {
        MFRegistry.getOperationManager(getModelId()).aboutToChangeAttribute(elem, name, rootElem);
        ((MFElement)elem).setAttribute(name, value);
        return null;
    }
}
