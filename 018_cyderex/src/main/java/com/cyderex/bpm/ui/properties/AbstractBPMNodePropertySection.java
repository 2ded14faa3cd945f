/*
 * Base class for BPM node property sections. Both hooks are empty no-ops that subclasses may
 * override.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractBPMNodePropertySection extends AbstractBPMPropertySection {

	protected void appendShowCommentItem(Composite gridComposite, int externalEditorsCount) {
	}

	protected void refresh(List<IMFElement> models, IMFElement model, Object data) {
	}
}
