/*
 * Keeps the framework's details section but swaps its four building hooks for the roles ones, so
 * every item, card and div it writes comes from BPMRolesContainerUtils. The hooks are final, so
 * subclasses can only change the property card and the element. The children map received at
 * construction is passed to the framework section untouched.
 */
package com.cyderex.bpm.roles.core.modeldoc.sections;

import com.cyderex.bpm.roles.core.modeldoc.model.BPMRolesContainerUtils;
import com.cyderex.bpm.roles.core.modeldoc.sheets.AbstractBPMRolesDocSheet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.model.MFContainerUtils;
import com.cyderex.commons.mf.modeldoc.sections.DefaultDetailsSection;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Details section of the roles documentation sheets: the framework's details, built with the
 * roles containers.
 */
public class BPMRolesDetailsSection extends DefaultDetailsSection {

	public BPMRolesDetailsSection(final IMFElement mainModel, final ModelDocSheet ownerModelDocSheet,
			final IModelDocContext modelDocContext, final ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	protected final Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName,
			String img, List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext modelDocContext) {
		return BPMRolesContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind,
				modelDocContext);
	}

	@Override
	protected final boolean canHaveReference(IMFElement element) {
		// Same reference test as every roles container, asked with a null second argument.
		return AbstractBPMRolesDocSheet.canHaveReference(element, null);
	}

	@Override
	protected final Card createCard(String name, String className) {
		return BPMRolesContainerUtils.createCard(name, className, this);
	}

	@Override
	protected final Div addDiv(String className, boolean fixed) {
		// Goes through doAddDiv, so the new div is already in this section's contents when
		// returned.
		return BPMRolesContainerUtils.doAddDiv(className, fixed, this);
	}

	/**
	 * The framework's property card, with a link back to the header.
	 */
	@Override
	protected void addPropertyCard(String localName, String sectionGroup, IMFElement element, IMFElement mainModel,
			boolean usedInPropertySection, AbstractContainer container, String elementType) {
		// Forwards to the wider framework overload with this section as owner, the given
		// container, a true flag and an empty set.
		addPropertyCard(localName, sectionGroup, element, mainModel, usedInPropertySection, this, container, elementType,
				true, Collections.<String> emptySet());
	}

	@Override
	public Element createElement() {
		// Built by the shared framework helper, as the header and property sections do.
		return MFContainerUtils.createSectionElement(this);
	}
}
