/*
 * Base class for document sections owned by a ModelDocSheet. The constructor requires the sheet
 * and records the section type, and the sheet id and kind are read from the owner on each call.
 * descentFrom tests whether an element or any of its ancestors is in a skip set.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.ISection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;

import java.util.Set;

import org.eclipse.core.runtime.Assert;

public abstract class AbstractSection extends AbstractContainer implements ISection {

	public static final SheetChildrenMapKey.TagKey PROPERTY = SheetChildrenMapKey.createTagKey("Property");

	public final String sectionType;
	private final ModelDocSheet ownerModelDocSheet;
	
	protected AbstractSection(
			String sectionType,
			ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext) {
		super(null, modelDocContext);
		this.ownerModelDocSheet = ownerModelDocSheet;
		this.sectionType = sectionType;
		// Fails with the message 'Missing ModelDocSheet' when no owner sheet is given.
		Assert.isNotNull(ownerModelDocSheet, new StringBuilder().append("Missing ").append(ModelDocSheet.class.getSimpleName()).toString());
	}
	
	@Override
	public final ModelDocSheet getModelDocSheet(){
		return this.ownerModelDocSheet;
	}

	@Override
	public final String getSheetId() {
		return this.ownerModelDocSheet.getId();
	}

	@Override
	public final DocSheetKind getSheetKind() {
		return this.ownerModelDocSheet.getSheetKind();
	}

	/**
	 * Walks the parent chain starting at the element itself, so with a grandparent in the set the
	 * answer is true. A null element, or a null or empty set, gives false.
	 */
	static boolean descentFrom(IMFElement element, Set<IMFElement> elementsToSkip) {
		if(elementsToSkip==null || elementsToSkip.isEmpty() || element==null) return false;
		for(IMFElement e = element; e!=null; e=e.getParentElement()) {
			if(elementsToSkip.contains(e)) {
				return true;
			}
		}
		return false;
	}

}
