/*
 * Builds the header section of a model sheet: an anchor, an optional id, the model label with
 * image and description comments, and the model's full path. When enable is false, only the
 * anchor, the appendix hook and the comments are emitted. Subclasses add content through three
 * empty hooks, called in this order: appendix, main fill, then end fill.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Item;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class DefaultHeaderSection extends HeaderSection {

	public DefaultHeaderSection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext, boolean enableId, boolean enable) {
		super(ownerModelDocSheet, modelDocContext);
		
		AbstractContainer headerSectionContainer = null;
		// The anchor name is computed in both branches, so every header registers an anchor with
		// the context.
		String anchorName = modelDocContext.placeAnchor(sectionType, model, getSheetId(), getSheetKind());
		String tag = model.getQName().getQualifiedName();
		String id = modelDocContext.getIdentifier(model);
		List<Item.ItemCommentData> comments = ModelDoc.getComment(model, modelDocContext.getCommentDataTypes());
		
		if (enable) {
			headerSectionContainer = addDiv(sectionType);
			headerSectionContainer.placeAnchor(anchorName);
			if (enableId) {
				headerSectionContainer.addDiv("Id").addLabel(id);
			}
			fillHeaderSectionWithAppendix(headerSectionContainer, model);
			List<Item.ItemCommentData> descriptions = IMFCommentProvider.DESCRIPTION_COMMENT_DATA_TYPE.extract(comments); 
			// The tag name is shown next to the label only when the model has a non-empty @id
			// attribute.
			headerSectionContainer.addDiv("Model").addItem(getModelLabel(model), null, !StringUtils.isEmpty(model.valueOf("@id")) ? tag : "", true, modelDocContext.getImagePath(model), descriptions);
			// The full path is omitted when the model's type is the root type of its model
			// factory.
			if (!model.getQName().getQualifiedName().equals(MFRegistry.getModelFactory(model.getModelId()).getRootTypeClassQualifiedName())) {
				headerSectionContainer.addDiv("FullPath").  addFullPathElements(model);
			}
		} else {
			// When disabled, the anchor is placed on the section itself rather than on the
			// container div.
			placeAnchor(anchorName);
			headerSectionContainer = addDiv(sectionType);
			fillHeaderSectionWithAppendix(headerSectionContainer, model);
		}
		fillHeaderSection(headerSectionContainer, model);
		// The comment block is created even when there are no comments.
		headerSectionContainer.addComment(comments).setCreateAnyWay(true);
		
		fillHeaderEndSection(headerSectionContainer, model);
	}

	protected String getModelLabel(IMFElement model) {
		return modelDocContext.getText(model);
	}

	protected void fillHeaderSectionWithAppendix(AbstractContainer headerSectionContainer, IMFElement model) {
	}

	protected void fillHeaderSection(AbstractContainer headerSectionContainer, IMFElement model) {
	}
	
	protected void fillHeaderEndSection(AbstractContainer headerSectionContainer, IMFElement model) {
	}

}
