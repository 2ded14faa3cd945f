/*
 * Makes every BPM appendix page build its content the same way the BPM role sheets build theirs.
 * createAppendixContainer returns an anonymous AppendixContainer whose item, card, div and
 * reference hooks forward to BPMRolesContainerUtils and AbstractBPMRolesDocSheet. The method is
 * final, so subclasses choose what the page shows but not how its parts are made.
 */
package com.cyderex.bpm.core.modeldoc;

import com.cyderex.bpm.roles.core.modeldoc.model.BPMRolesContainerUtils;
import com.cyderex.bpm.roles.core.modeldoc.sheets.AbstractBPMRolesDocSheet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;

import java.util.List;

/**
 * Base of the appendix pages of the BPM documentation: their contents are built with the BPM
 * documentation containers (the ones the BPM sections use).
 */
public abstract class BPMDocAppendixPage extends AbstractAppendixPage {

	protected BPMDocAppendixPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {
		super(appendixInfoKind, modelDocContext);
	}

	@Override
	protected final AppendixContainer createAppendixContainer(IModelDocContext modelDocContext) {
		return new AppendixContainer(modelDocContext) {

			@Override
			protected Item createItem(String label, IMFElement elementToRef, String tag, boolean isElementName, String img,
					List<Item.ItemCommentData> comments, DocSheetKind sheetKind, IModelDocContext context) {
				// All arguments are forwarded unchanged to the shared helper that builds items for
				// the role sheets.
				return BPMRolesContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind,
						context);
			}

			@Override
			protected boolean canHaveReference(IMFElement element) {
				// Uses the role sheets' reference rule, passing null as its second argument.
				return AbstractBPMRolesDocSheet.canHaveReference(element, null);
			}

			@Override
			protected Card createCard(String name, String className) {
				// The container passes itself, so the helper works on this container.
				return BPMRolesContainerUtils.createCard(name, className, this);
			}

			@Override
			protected Div addDiv(String className, boolean fixed) {
				return BPMRolesContainerUtils.doAddDiv(className, fixed, this);
			}
		};
	}
}
