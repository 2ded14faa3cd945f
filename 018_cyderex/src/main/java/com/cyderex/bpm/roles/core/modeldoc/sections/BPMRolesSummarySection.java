/*
 * Summary section for a roles documentation sheet. It keeps the generic summary layout of
 * SummarySection, but hands item, card, div and path-element creation to BPMRolesContainerUtils,
 * passing itself so the helper can build into this section. The children map it receives is the
 * ordered map the owning sheet built in initSheet, so the sheet must be initialized before this
 * section is constructed. Whether a node may be referenced is decided by the same static rule the
 * sheet used when collecting children, keyed by this section's sheet kind.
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
import com.cyderex.commons.mf.modeldoc.model.MFContainerUtils;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.dom4j.Element;

public class BPMRolesSummarySection extends SummarySection {

	/**
	 * On the roles sheet this childrenMap is the same instance the details section gets, so both
	 * sections list children from one walk of the model.
	 */
	public BPMRolesSummarySection(final IMFElement mainModel,
			final ModelDocSheet ownerModelDocSheet,
			final IModelDocContext modelDocContext,
			final ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	protected final boolean canHaveReference(final IMFElement node) {
		// The owner sheet's kind is passed, so on a standard sheet a non-root node with a blank id
		// is not referenceable, as the sheet itself decides when it collects its children.
		return AbstractBPMRolesDocSheet.canHaveReference(node, getSheetKind());
	}

	@Override
	protected final Item createItem(final String id, final IMFElement node,
			final String rolesPrefix, final boolean hideType,
			final String extraText, final List<Item.ItemCommentData> additionalTexts,
			final DocSheetKind sheetKind, final IModelDocContext modelDocContext) {
		// All item parameters are passed through unchanged, so item ids, role prefixes and the
		// type-hiding flag are interpreted by the shared helper, not here.
		return BPMRolesContainerUtils.createItem(id, node, rolesPrefix,
				hideType, extraText, additionalTexts, sheetKind,
				modelDocContext);
	}

	@Override
	protected final Div addDiv(String className, boolean insertElements) {
		// The helper receives this section as the container to add the div to.
		return BPMRolesContainerUtils.doAddDiv(className, insertElements, this);
	}

	@Override
	protected final void addPathElements(IMFElement node,
			Set<IMFElement> alreadyHelperLinkShowSet,
			Set<IMFElement> endElementsModelSet,
			final boolean showReferenceItemInstead) {
		// The two sets are passed through as given, so whatever the caller recorded in them
		// carries over between calls.
		BPMRolesContainerUtils.doAddPathElements(node, alreadyHelperLinkShowSet,
				endElementsModelSet, showReferenceItemInstead, this);
	}

	@Override
	protected final Card createCard(final String cardId,
			final String cardClassName) {
		return BPMRolesContainerUtils.createCard(cardId, cardClassName, this);
	}

	@Override
	public final Element createElement() {
        // The XML element is built by the shared section builder rather than by SummarySection.
        return MFContainerUtils.createSectionElement(this);
	}

}
