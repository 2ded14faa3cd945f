/*
 * Lets the user pick one intermediate catching link from the owner process and jump to it.
 * Candidates are the process's IntermediateCatchingLink elements, or those inside its lanes when
 * the process is a pool. Selection is single and unsorted, and no comparator is used. refresh
 * overwrites the superclass text with a static rendering of the id references.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.actions.JumpToIntermediateCatchingLinkAction;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.widgets.Text;

public class IntermediateCatchingLinkItem extends  IdRefsPropertyItem {

	private final String helpId;

	public IntermediateCatchingLinkItem(String attribute, String label, String helpId, int cols) {
		// The prompt lowercases the label, so "Link" gives "Choose the link:". A cols of 4 passes
		// 3 to the superclass, while a cols of 2 or fewer passes -1.
		super(attribute, label, "Choose the " + label.toLowerCase() + ':', cols > 2 ? cols - 1 : -1, cols, "Go to Catching Link",
				BPMImages.get(BPMImages.Key.INTERMEDIATE_CATCHING_LINK), BPMImages.get(BPMImages.Key.INTERMEDIATE_CATCHING_LINK_DIS));
		this.helpId = helpId;		
	}

	@Override
	public boolean enableDialogMultiSelection(IMFElement elem) {
		return false;
	}
	
	@Override
	protected boolean enableComparator() {
		return false;
	}
	
	@Override
	public void refresh(List<IMFElement> models, IMFElement elem, IMFElement commonChildElem, Object data) {
		// The superclass refresh runs first, and then its text is replaced with the static
		// rendering of this item's attribute.
		super.refresh(models, elem, commonChildElem, data);
		((Text) this.ctrl).setText(BPMElementLabelProvider.getIdRefsAttributeAsStaticText(elem, getAttributeName()));
	}

	@Override
	protected String getHelpContextId() {
		return helpId;
	}

	@Override
	protected IBaseLabelProvider getDialogLabelProvider() {
		return BPMElementLabelProvider.INSTANCE;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean showAllAvailableElements) {
		List<IMFElement> availableElements = null;
		IProcess process = BPMHelper.getOwnerProcess(elem);
		// Pools keep their links under lanes, so the selection path goes one level deeper for
		// them.
		if(process instanceof IPool) {
			availableElements = process.selectElements("Lane/IntermediateCatchingLink");
		} else {
			availableElements = process.selectElements("IntermediateCatchingLink");
		}
		return availableElements;
	}

	@Override
	protected boolean enableSorting() {
		return false;
	}

	@Override
	protected Class<? extends GoToMFElementAction> getActionClass() {
		return JumpToIntermediateCatchingLinkAction.class;
	}
	
	@Override
	protected final IMFElementLabelProvider getMFElementLabelProvider() {
		return BPMElementLabelProvider.INSTANCE;
	}

}
