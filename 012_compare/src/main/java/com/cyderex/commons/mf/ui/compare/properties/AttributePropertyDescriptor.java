/*
 * Shows and copies one attribute of an element, named by the property id, with a fallback value
 * that is used for display when the attribute is empty.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.UndoManager;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class AttributePropertyDescriptor extends AbstractBasePropertyDescriptor {

	/**
	 * Never null, because the constructor turns null or empty into "". Only getContent uses it.
	 */
	private String defaultValue;
	
	public AttributePropertyDescriptor(String propertyId, String labelText,
			boolean enabled, String defaultValue, IMFCompareManager compareManager) {
		super(propertyId, labelText, enabled, compareManager);
		this.defaultValue = StringUtils.defaultIfEmpty(defaultValue, "");
	}

	@Override
	public String getContent(IMFElement elem, IProject project) {
		String value = elem.valueOf("@" + getId());
		return StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(value, defaultValue), "");
	}

	/**
	 * Reads the raw attribute value with no default, so a copy carries what is really stored
	 * rather than the displayed fallback.
	 */
	private final String getContentForImport(IMFElement elem) {
		return elem.valueOf("@" + getId());
	}

	// Control's Methods
	@Override
	public void updateControls(Control controls, IMFElement elem,
			IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		((Text) controls).setText(getContent(elem, project));
	}

	@Override
	public UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem,
			IProject targetProject) {
		MFElement tgElem = (MFElement) targetElem;
		String oldValue = tgElem.valueOf("@" + getId());
		String newValue = getContentForImport(sourceElem);
		UndoManager.CompoundOperation compOp = new UndoManager.CompoundOperation();

		// Only changed values are written. For target "a" and source "b", the attribute becomes
		// "b" and the undo step records "b" over "a".
		if (!oldValue.equals(newValue)) {
			((MFElement) targetElem).setAttribute(getId(), newValue);
			UndoManager.Operation op = UndoManager.Factory.getChangeAttributeOperation(
					(MFElement) targetElem, getId(), newValue, oldValue);
			if (op != null) {
				compOp.add(op);
			}
		}
		// Returns null when nothing changed or no undo operation was made, so callers must treat
		// null as no change.
		return compOp != null && !compOp.isEmpty() ? compOp : null;
	}
}
