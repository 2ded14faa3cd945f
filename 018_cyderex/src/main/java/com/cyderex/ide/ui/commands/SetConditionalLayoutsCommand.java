/*
 * Replaces all conditional layout children of one kind on an element with new children built from
 * name and script pairs, as an undoable command. Execute deletes the existing children, creates
 * the new ones and remembers both lists. Undo and redo swap them by deleting one list and
 * re-adding the other, so execute must run before either.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.dialogs.ConditionalLayoutInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class SetConditionalLayoutsCommand extends AbstractMFCommand {
	private IMFElement elem;
	private IElementLayout.Type layoutType;
	private Class publicType;
	private List<ConditionalLayoutInfo> newInfos;

	private List<IMFElement> oldSubElems;
	private List<IMFElement> newSubElems;
	
	public SetConditionalLayoutsCommand(IMFElement elem, List<ConditionalLayoutInfo> newInfos, IElementLayout.Type layoutType) {
		super(elem);
		this.elem = elem;
		this.newInfos = newInfos;
		this.layoutType = layoutType;
		setLabel("Change Conditional " + StringUtils.capitalize(layoutType.getAttributeName()) + "s");
		// Picks the model interface created for each new child; any other layout kind leaves
		// publicType null.
		switch (layoutType) {
		case ATTRIBUTE:
			publicType = IConditionalAttributeLayout.class;
			break;
		case FIELD:
			publicType = IConditionalFieldLayout.class;
			break;
		case LINK:
			publicType = IConditionalLinkLayout.class;
			break;
		}
	}
	
	public final boolean canExecute() {
		return true;
	}
	
	public final void execute() {
		// The child element name is built from the kind's attribute name, so a name of "field"
		// would select "layout:ConditionalField".
		oldSubElems = elem.selectElements("layout:Conditional" + StringUtils.capitalize(layoutType.getAttributeName()));
		for (IMFElement oldSubElem : oldSubElems) {
			delete(oldSubElem);
		}
		
		newSubElems = new ArrayList<IMFElement>();
		for (ConditionalLayoutInfo info : newInfos) {
			IMFElement newSubElem = createElement(publicType, getModelId());
			newSubElems.add(newSubElem);
			// Each new child stores the layout name under the kind's attribute name and holds the
			// script as its text.
			setAttribute(newSubElem, layoutType.getAttributeName(), info.getName());
			setText(newSubElem, info.getScript());
			// The position argument is null here, and the same null is used when undo re-adds the
			// old children.
			addChild(newSubElem, elem, null);
		}
		endOperationSession();
	}
	
	public final void undo() {
		for (IMFElement newSubElem : newSubElems) {
			delete(newSubElem);
		}
		
		for (IMFElement oldSubElem : oldSubElems) {
			addChild(oldSubElem, elem, null);
		}
		endOperationSession();
	}
	
	public final void redo() {
		// Redo re-adds the same elements execute created rather than creating new ones.
		for (IMFElement oldSubElem : oldSubElems) {
			delete(oldSubElem);
		}
		
		for (IMFElement newSubElem : newSubElems) {
			addChild(newSubElem, elem, null);
		}
		endOperationSession();
	}
}
