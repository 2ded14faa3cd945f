/*
 * Property item that shows the label of an embedded process and names
 * EditEmbeddedProcessStandaloneAction as its action class, using the process image and an Edit
 * Standalone tooltip. When the selection is an associated-events element or an embedded process,
 * the label of its parent element is shown instead.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.EditEmbeddedProcessStandaloneAction;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class EditEmbeddedProcessStandalonePropertyItem extends
		BPMIdRefPropertyItem {
	public static final Image IMG = BPMImages.get(BPMImages.Key.PROCESS);
	public static final String TOOLTIP = "Edit Standalone";
	
	private static final Image IMG_JUMP_TO_PARENT = BPMImages.get(BPMImages.Key.EMBEDDED_SUBPROCESS);
	private static final String TOOLTIP_JUMP_TO_PARENT = "Jump to parent";
	
	public EditEmbeddedProcessStandalonePropertyItem(String attrName, int externalEditorsCount){
		super(attrName, "Edit Embedded Process", "Edit Embedded Process", -1, externalEditorsCount, TOOLTIP, IMG, IMG);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			MFPropertySection propSection, int index) {
		// A request for index 0 is built as index 1; any other index is passed on unchanged.
		return super.createImageHyperlink(parent, propSection, index==0 ? 1 : index);
	}

	protected Class<? extends GoToMFElementAction> getActionClass() {
		return EditEmbeddedProcessStandaloneAction.class;
	}
	
	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// Only one parent level is taken, and the text field is set directly without calling the
		// superclass refresh.
		if (model instanceof IAssociatedEvents || model instanceof IEmbeddedProcess){
			model = model.getParentElement();
		}
		
		((Text)ctrl).setText(BPMElementLabelProvider.INSTANCE.getText(model));
	}
}
