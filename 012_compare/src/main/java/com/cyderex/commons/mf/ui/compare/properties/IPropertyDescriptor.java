/*
 * Describes one comparable property of an element: how to read its text, build and refresh its SWT
 * controls, and copy its value from a source element to a target while returning undo operations.
 * Callers create the controls once through createControls, then call updateControls with the
 * element and its project whenever the shown content must change. Registered button listeners are
 * told about presses of the row's buttons.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IPropertyDescriptor {

	/**
	 * Immutable holder for the source text, the target text and the undo operation of one copy.
	 */
	class CopyResult {
		
		public final String sourceContent;
		
		public final String targetContent;
		
		public final UndoManager.CompoundOperation operation;

		public CopyResult(String sourceContent, String targetContent, UndoManager.CompoundOperation operation) {
			this.sourceContent = sourceContent;
			this.targetContent = targetContent;
			this.operation = operation;
		}
		
	}

	String getId();

	void addPropertyButtonListener(IPropertyButtonListener listener);
	
	void removePropertyButtonListener(IPropertyButtonListener listener);

	@Deprecated
	String getContent(IMFElement elem);
	
	String getContent(IMFElement elem, IProject project);
	
	Control createLabel(Composite parent, TabbedPropertySheetWidgetFactory toolkit,
			AbstractPropertyDescriptor.PropertyColorPainterHandler colorHandler);

	Control createControls(Composite parent, TabbedPropertySheetWidgetFactory toolkit,
			AbstractPropertyDescriptor.PropertyColorPainterHandler colorHandler, boolean showLeftButton,
			boolean showRightButton, MFContentMergeComposite.EditableType editableType);

	/**
	 * secondaryElem and secondaryProject give the other side of the comparison. The
	 * implementations in this package ignore them.
	 */
	void updateControls(Control controls, IMFElement elem, IProject project, 
			IMFElement secondaryElem, IProject secondaryProject);

	boolean isEnabled();

	@Deprecated
	UndoManager.CompoundOperation copy(IMFElement sourceElem, IMFElement targetElem);

	/**
	 * Returns the undo steps for the change made, or null, as the implementations in this package
	 * do when nothing changed.
	 */
	UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem,
			IProject targetProject);

	UndoManager.CompoundOperation copyByInternalButton(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem,
			IProject targetProject, Object sourceValue, Object targetValue);

	boolean isIgnorableWithWhitespace();
	
	IMFCompareManager getCompareManager();

	List<String> getLastIdRefsList(IMFElement elem, IProject project);
	
}
