/*
 * Gives the framework diagram section the roles containers by routing its item, card, div and
 * reference hooks to BPMRolesContainerUtils; it adds no behaviour of its own and keeps the
 * framework's element output.
 */
package com.cyderex.bpm.roles.core.modeldoc.sections;

import com.cyderex.bpm.roles.core.modeldoc.model.BPMRolesContainerUtils;
import com.cyderex.bpm.roles.core.modeldoc.sheets.AbstractBPMRolesDocSheet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;

import java.util.List;

/**
 * Diagram section of the roles documentation sheets (roles have no diagram of their own).
 */
public class BPMRolesDiagramSection extends DiagramSection {

	public BPMRolesDiagramSection(final ModelDocSheet ownerModelDocSheet, final IModelDocContext modelDocContext) {
		// No model argument: the framework section takes only the owning sheet and the context.
		super(ownerModelDocSheet, modelDocContext);
	}

	@Override
	protected final Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName,
			String img, List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext) {
		return BPMRolesContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind,
				modelDocContext);
	}

	@Override
	protected final boolean canHaveReference(IMFElement element) {
		// Ties link decisions to the roles sheet's test, with a null second argument.
		return AbstractBPMRolesDocSheet.canHaveReference(element, null);
	}

	@Override
	protected final Card createCard(String name, String className) {
		// The card is created with this section's context but not added to it.
		return BPMRolesContainerUtils.createCard(name, className, this);
	}

	@Override
	protected final Div addDiv(String className, boolean fixed) {
		// The div is added to this section before it is returned.
		return BPMRolesContainerUtils.doAddDiv(className, fixed, this);
	}
}
