/*
 * UI-side load processor tagged with the model id it applies to, with process working on a loaded
 * root element.
 */
package com.cyderex.commons.mf.ui;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;

public interface IMFLoadProcessor extends com.cyderex.commons.mf.IMFLoadProcessor {

    String getModelId();

    public void process(IMFRootElement model) throws MFException;
}
