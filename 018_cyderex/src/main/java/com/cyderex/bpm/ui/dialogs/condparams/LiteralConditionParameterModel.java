/*
 * Condition entry for one flow connector, shown with the label and image of the connector's target
 * node. Its starting value comes from the connector's attributes, and the first non-blank one
 * wins: inputCaseValues are resolved as element ids in the connector's document, and
 * propertyInputCaseValues as business-object case-value UUIDs. After those, booleanValue is used,
 * and otherwise the connector's name becomes a free value. COMPARATOR orders entries by condition
 * label ignoring case, treating null labels as empty.
 */
package com.cyderex.bpm.ui.dialogs.condparams;

import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public final class LiteralConditionParameterModel extends ConditionParameterModel {

	public final String flowConnectorId;

	private final String targetLabel;

	private final Image targetImage;

	public static final Comparator<ConditionParameterModel> COMPARATOR = new Comparator<ConditionParameterModel>() {
		public int compare(final ConditionParameterModel o1, final ConditionParameterModel o2) {
			return StringUtils.defaultString(o1.getConditionLabel()).compareToIgnoreCase(StringUtils.defaultString(o2.getConditionLabel()));
		}
	};

	public LiteralConditionParameterModel(final AbstractConditionParameterSet.CreationData creationData) {
		super(creationData);
		final IBPMNode targetNode = creationData.connector.getTargetBPMNode();
		this.targetLabel = BPMElementLabelProvider.INSTANCE.getText(targetNode);
		this.targetImage = BPMElementLabelProvider.INSTANCE.getImage(targetNode);
		this.flowConnectorId = creationData.connector.valueOf("@id");
	}

	@Override
	public boolean equals(Object obj) {
		// Only another LiteralConditionParameterModel can be equal; the rest of the comparison is
		// left to the superclass.
		if (!(obj instanceof LiteralConditionParameterModel)) {
			return false;
		}
		return super.equals(obj);
	}

	@Override
	public String getConditionLabel() {
		return targetLabel;
	}

	@Override
	public Image getConditionImage() {
		return targetImage;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Pair<ContentValue.Type, List<EnumValue>> computeValue(final AbstractConditionParameterSet.CreationData creationData) {
		final String initialInputCaseValues = creationData.connector.valueOf("@inputCaseValues");
		if (StringUtils.isNotBlank(initialInputCaseValues)) {
			final List<EnumValue> newContent = new ArrayList<EnumValue>();
			// The ids are split on whitespace and each one is looked up with getElementById.
			for (final String idRef : StringUtils.split(initialInputCaseValues)) {
				newContent.add(EnumValue.createEnumCaseValue(creationData.connector.getElementById(idRef)));
			}
			return new Pair<ContentValue.Type, List<EnumValue>>(ContentValue.Type.PARAMETER_CASE_VALUE, newContent);
		}
		
		final String initialPropertyInputCaseValues = creationData.connector.valueOf("@propertyInputCaseValues");
		if (StringUtils.isNotBlank(initialPropertyInputCaseValues)) {
			final List<EnumValue> newContent = new ArrayList<EnumValue>();
			for (final String uuidRef : StringUtils.split(initialPropertyInputCaseValues)) {
				BOProperty.BOCaseValue caseValue = null;
				// A UUID that cannot be resolved is skipped, so the list can be shorter than the
				// attribute, or empty, while the type stays PROPERTY_CASE_VALUE.
				try {
					caseValue = BOHelper.getBOCaseValue(uuidRef);
					newContent.add(EnumValue.createEnumCaseValue(caseValue));
				} catch (Throwable t) {
					// ignore
				}
			}
			return new Pair<ContentValue.Type, List<EnumValue>>(ContentValue.Type.PROPERTY_CASE_VALUE, newContent);
		}
		
		final String initialBooleanValue = creationData.connector.valueOf("@booleanValue");
		if (StringUtils.isNotBlank(initialBooleanValue)) {
			final EnumValue enumValue = EnumValue.createEnumBooleanValue(initialBooleanValue);
			return new Pair<ContentValue.Type, List<EnumValue>>(ContentValue.Type.BOOLEAN, Collections.singletonList(enumValue));
		}
		
		// With no case or boolean attributes, the connector's name is used as the free value.
		final String freeValue = creationData.connector.valueOf("@name");
		final EnumValue enumValue = EnumValue.createEnumFreeValue(freeValue);
		return new Pair<ContentValue.Type, List<EnumValue>>(ContentValue.Type.FREE, Collections.singletonList(enumValue));		
	}

}
