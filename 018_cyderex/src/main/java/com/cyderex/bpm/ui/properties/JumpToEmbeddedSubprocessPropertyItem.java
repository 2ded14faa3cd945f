package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.JumpToEmbeddedSubprocessAction;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * ID Ref property item in the Property Sheet of BPM elements.
 */
public final class JumpToEmbeddedSubprocessPropertyItem extends
		BPMIdRefPropertyItem {

	public static final Image IMG = BPMImages
			.get(BPMImages.Key.EMBEDDED_SUBPROCESS);
	public static final String TOOLTIP = "Jump to parent";

	/**
	 * Constructor of a new ID reference property item.
	 * 
	 * @param attributeName
	 *            the name of the attribute that contains the reference
	 * @param externalEditorsCount
	 *            number of links besides the edit one
	 */
	public JumpToEmbeddedSubprocessPropertyItem(String attributeName,
			int externalEditorsCount) {
		// The same image is used for both image arguments, and the same text for both label
		// arguments.
		super(attributeName, "Embedded Subprocess", "Embedded Subprocess", -1,
				externalEditorsCount, TOOLTIP, IMG, IMG);
	}

	/*
	 * Moves a link placed at index 0 to index 1.
	 */
	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			MFPropertySection propertySection, int index) {
		// A link requested at index 0 is placed at index 1, and every other index passes through
		// unchanged. Requests for 0 and for 1 therefore both end up at index 1.
		return super.createImageHyperlink(parent, propertySection,
				index == 0 ? 1 : index);
	}

	@Override
	protected Class<? extends GoToMFElementAction> getActionClass() {
		return JumpToEmbeddedSubprocessAction.class;
	}

	/*
	 * Shows the parent of associated events and embedded processes.
	 */
	@Override
	public void refresh(List<IMFElement> allReferenced, IMFElement model,
			IMFElement rootDocument, Object context) {
		// Associated events and embedded processes are labelled by their parent element. Any other
		// model is labelled directly. super.refresh is not called, so only the text field is
		// updated.
		if (model instanceof IAssociatedEvents
				|| model instanceof IEmbeddedProcess) {
			model = model.getParentElement();
		}
		((Text) ctrl).setText(BPMElementLabelProvider.INSTANCE.getText(model));
	}
}
