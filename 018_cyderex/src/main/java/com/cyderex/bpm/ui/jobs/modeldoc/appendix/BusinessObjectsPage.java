/*
 * Builds the business-object appendix of a model document. It takes every IBO found in the
 * context's UUID reference map, labels each one through the clipboard UUID label provider, and
 * sorts the objects by label without regard to case. For each object it emits a group with an
 * anchor, a title, a comment and a four-column card. Properties are reordered by the object's
 * "@order" attribute, and each gets one row. Every anchor is registered with the context together
 * with its page id, and also placed on the container element.
 */
package com.cyderex.bpm.ui.jobs.modeldoc.appendix;

import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.IBPMBOElement;
import com.cyderex.bpm.bo.model.IProperty;
import com.cyderex.bpm.core.modeldoc.BPMDocAppendixPage;
import com.cyderex.bpm.core.operations.ClipboardUUIDBOsRefsAttributeDescriptor;
import com.cyderex.bpm.ui.jobs.modeldoc.BPMDocContext;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;

public class BusinessObjectsPage extends BPMDocAppendixPage {
	private static final String[] COLUMN_LABELS =
			new String[] { "Property Name", "Type", "Case Values", "Selection Policy" };
	/**
	 * Index-aligned with COLUMN_LABELS. Each key keeps only ASCII letters and digits of its label,
	 * so "Property Name" becomes "PropertyName" and "Case Values" becomes "CaseValues".
	 */
	private static final String[] COLUMN_KEYS = new String[COLUMN_LABELS.length];
	
	static {
		for (int i = 0; i < COLUMN_LABELS.length; i++) {
			COLUMN_KEYS[i] = CharSetUtils.keep(COLUMN_LABELS[i], "A-Za-z0-9");
		}
	}

	public BusinessObjectsPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {
		super(appendixInfoKind, modelDocContext);
	}
	
	/**
	 * Shared by getReferencedBOModels, which adds a further IBO check on top of this test.
	 */
	public static final boolean isShownInThisAppendixPage(IMFElement element) {
		return element instanceof IBPMBOElement;
	} 

	@Override
	protected void fill(AbstractContainer appendixContainer) {
		BPMDocContext bpmDocContext = (BPMDocContext) modelDocContext;
		
		// The returned map is unmodifiable. It is only read here, to get each object's label.
		Map<IBO, String> boModels = getReferencedBOModels(bpmDocContext);
		
		List<IBO> boModelList = new ArrayList<IBO>(boModels.keySet());
		// A null label sorts as the empty string. Objects with equal labels keep the unspecified
		// order of the HashMap key set.
		Collections.sort(boModelList, new Comparator<IBO>() {
			@Override
			public int compare(IBO o1, IBO o2) {
				String s1 = StringUtils.defaultString(boModels.get(o1));
				String s2 = StringUtils.defaultString(boModels.get(o2));
				return s1.compareToIgnoreCase(s2);
			}
		});
		
		for (final IBO boModel : boModelList) {
			String uuId = boModel.valueOf("@uuid");
			String label = boModels.get(boModel);
			Card card = null;
			
			Div groupDiv = appendixContainer.addDiv("Group");
			groupDiv.appendClassName("BusinessObjectDetails");
			groupDiv.appendClassName("hasItemComment");
			{
				// The anchor is computed from the object's uuid. pair.first is the anchor name and
				// pair.second is the page id it belongs to.
				UnmodifiablePair<String, String> pair = bpmDocContext.computeUUIdAnchor(boModel, uuId);
				String anchorName = pair.first;
				String pageId = pair.second;
				bpmDocContext.placeAnchor(anchorName, anchorName, pageId);
				groupDiv.placeAnchor(anchorName);
			}
			groupDiv.addTitle(label);
			groupDiv.addComment(ModelDoc.getComment(boModel, modelDocContext.getCommentDataTypes()));
			
			// The card id is the object uuid. Columns must be added before rows, because each
			// row's addCell refers to a column by its key.
			card = groupDiv.addCard(uuId, "BusinessObjectCard");
			for (int i = 0; i < COLUMN_KEYS.length; i++) {
				String columnLabel = COLUMN_LABELS[i];
				String columnKey = COLUMN_KEYS[i];
				card.addColumn(columnKey, columnLabel);
			}

			List<IProperty> properties = new ArrayList<IProperty>(boModel.getPropertyList());
			// Holds the whitespace-separated property ids that should appear first, in that
			// sequence.
			final String[] order = StringUtils.split(boModel.valueOf("@order"));
			// properties listed in "@order" come first, the others follow in their original order
			Collections.sort(properties, new Comparator<IProperty>() {
				// A listed id yields its position in order. An unlisted property yields indexOf +
				// order.length + 1, which is always above the largest listed position,
				// order.length - 1. Example: order = [b, a] gives b 0 and a 1, while an unlisted c
				// at list index 1 gives 1 + 2 + 1 = 4. The sorted result is b, a, c. If an id
				// appears twice in order, its first occurrence is used.
				private int getIndex(IProperty prop) {
					String id = prop.valueOf("@id");
					int index = ArrayUtils.indexOf(order, id);
					if (index < 0) {
						index = properties.indexOf(prop) + order.length + 1;
					}
					return index;
				}

				@Override
				public int compare(IProperty o1, IProperty o2) {
					return getIndex(o1) - getIndex(o2);
				}
			});

			for (IProperty boProperty : properties) {
				final Card.Row row = card.addRow();
				// The name cell receives an anchor for the property and one for each of its case
				// values, so a link to any of them lands on this row.
				final Cell cell = row.addCell(COLUMN_KEYS[0], null);
				final List<IMFElement> elements = new ArrayList<IMFElement>();
				elements.add(boProperty);
				elements.addAll(boProperty.getCaseValueList());
				for (IMFElement element : elements) {
					// The anchor id is the object uuid plus the element id. For an object uuid U
					// and a case value with id c1 it is "U.c1", and for the property itself it is
					// "U." followed by the property id.
					UnmodifiablePair<String, String> pair = bpmDocContext.computeUUIdAnchor(boProperty, uuId + '.' + element.valueOf("@id"));
					String anchorName = pair.first;
					String pageId = pair.second;
					bpmDocContext.placeAnchor(anchorName, anchorName, pageId);
					cell.placeAnchor(anchorName);
				}
				cell.addIcon(bpmDocContext.getImagePath(boProperty));
				List<Item.ItemCommentData> commentDataList = ModelDoc.getComment(boProperty, modelDocContext.getCommentDataTypes());
				String propLabel = boProperty.valueOf("@name");
				// " :" is appended whenever the comment list has entries, even if every entry is
				// later skipped as empty.
				if (!commentDataList.isEmpty()) {
					propLabel += " :";
				}
				cell.addLabel(propLabel);
				boolean isFirstComment = true;
				for (Item.ItemCommentData data : commentDataList) {
					if (data.isEmpty()) {
						continue;
					}
					// The first rendered comment gets "PostNewLine PreNewLine" and later ones get
					// only "PostNewLine". The flag is cleared only after a comment is rendered, so
					// skipped empty entries do not use up the first slot.
					String commentClassName = "PostNewLine";
					if (isFirstComment) {
						commentClassName += " PreNewLine";
					}
					cell.addDiv(commentClassName).addLabel(data.content);
					isFirstComment = false;
				}
				
				Cell typeCell = row.addCell(COLUMN_KEYS[1], null);
				typeCell.addLabel(boProperty.valueOf("@type"));
				String caseValueOrder = boProperty.valueOf("@caseValueOrder");
				
				Cell caseValueCell = row.addCell(COLUMN_KEYS[2], null);
				// Case values are shown in "@caseValueOrder" sequence, each looked up by id on the
				// property. A blank order gives the fixed div "EmptyCaseValues".
				if (!StringUtils.isBlank(caseValueOrder)) {
					for (String caseValueId : StringUtils.split(caseValueOrder)) {
						final IMFElement caseValue = boProperty.getElementById(caseValueId);
						// XPath string(.) yields the case value's text content.
						final String caseValueText = caseValue.valueOf("string(.)");
						caseValueCell.addDiv("PostNewLine").addLabel(caseValueText);
					}
				} else {
					caseValueCell.addFixedDiv("Empty" + caseValueCell.columnKey);
				}
				
				Cell policyCell = row.addCell(COLUMN_KEYS[3], null);
				String selectionPolicy = "";
				// Without case values the policy stays empty and the cell gets
				// "EmptySelectionPolicy". With case values the cell shows "@selectionPolicy", or
				// "single" when that attribute is empty.
				if (!caseValueOrder.equals("")) {
					selectionPolicy = StringUtils.defaultIfEmpty(boProperty.valueOf("@selectionPolicy"), "single");
				}
				if (!StringUtils.isBlank(selectionPolicy)) {
					policyCell.addLabel(selectionPolicy);
				} else {
					policyCell.addFixedDiv("Empty" + policyCell.columnKey);
				}
			}
		}
	}
	
	/**
	 * The map is keyed by IBO. If one object is reached through several UUIDs, only the label
	 * stored last remains.
	 */
	private static final Map<IBO, String> getReferencedBOModels(
			BPMDocContext modelDocContext) {
		Map<IBO, String> boModels = new HashMap<IBO, String>();
    	for (Map.Entry<String, IMFElement> entry : modelDocContext.getUUIdRefsMap().entrySet()) {
			String uuid = entry.getKey();
			IMFElement elem = entry.getValue();
			if (!isShownInThisAppendixPage(elem)) {
				continue;
			}
			// isShownInThisAppendixPage admits any IBPMBOElement. This check narrows the set to
			// IBO, so other BO element kinds get no group of their own.
			if (!(elem instanceof IBO)) {
				continue;
			}
			String label = ClipboardUUIDBOsRefsAttributeDescriptor.UUID_LABEL_PROVIDER.getUserFriendlyLabel(uuid, null, null);
			boModels.put((IBO) elem, label);
		}
    	return Collections.unmodifiableMap(boModels);
	}

}
