/*
 * Orders the children of a tree node first by the rank of their model type and, for two subunits,
 * by their subunit type's display order. fillIndicesMap records a rank for each listed model
 * interface, counting up from the start value it is given, so types earlier in the list get
 * smaller ranks. compareElements handles only pairs whose public type is exactly ISubUnit and
 * whose subunit types have different tree display orders. Every other pair goes to the inherited
 * comparison. The label provider it supplies is the same one WebMLTreePresentation uses for node
 * text and images.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.MFTreeChildrenComparator;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IBundleKey;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalCellVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.IConditionalGridVisibility;
import com.cyderex.ide.model.IConditionalLinkDisable;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.model.IConditionalLinkVisibility;
import com.cyderex.ide.model.IConditionalUnitVisibility;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPatternConfiguration;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.ITextValue;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRuleSubElement;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.units.core.ISubUnitType;

import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * This comparator sorts tree children by element type; subunits of different
 * types are sorted by their type's treeDisplayOrder
 */
public final class WebMLTreeChildrenComparator extends
		MFTreeChildrenComparator {
	/**
	 * Shared instance for callers that need no separate comparator; the constructor stays public,
	 * so further instances can still be made.
	 */
	public static final WebMLTreeChildrenComparator INSTANCE = new WebMLTreeChildrenComparator();

	public WebMLTreeChildrenComparator() {
		super("webml");
	}

	@Override
	protected ILabelProvider getLabelProvider() {
		// Returns the same label provider singleton that WebMLTreePresentation reads, so this
		// comparator and the tree node presentation draw on one provider.
		return WebMLElementLabelProvider.INSTANCE;
	}

	/**
	 * Writes one rank per model interface into indices, starting at i. Since i is an int
	 * parameter, the increments only advance a local counter and leave the caller's value
	 * unchanged. Each put stores the current value before i++ raises it: with i starting at 0,
	 * IDataModel gets 0, IWebModel 1 and IDatabase 2. A Class put twice would keep only its later
	 * rank, because Map.put replaces the previous value, so a type added here needs a key not
	 * already present.
	 */
	protected void fillIndicesMap(final Map<Class<? extends IMFElement>, Integer> indices,
			int i, String modelId) {
		// The data model group (models, database, packages, entities, attributes and
		// relationships) takes the lowest ranks.
		indices.put(IDataModel.class, i++);
		indices.put(IWebModel.class, i++);
		indices.put(IDatabase.class, i++);
		indices.put(IPackage.class, i++);
		indices.put(IEntity.class, i++);
		indices.put(IGeneralization.class, i++);
		indices.put(IAttribute.class, i++);
		indices.put(IJoinColumn.class, i++);
		indices.put(IRelationship.class, i++);
		indices.put(IRelationshipRole1.class, i++);
		indices.put(IRelationshipRole2.class, i++);

		// View containers and the elements nested in them come next.
		indices.put(ISiteView.class, i++);
		indices.put(IServiceView.class, i++);
		indices.put(IModuleView.class, i++);
		indices.put(IModulePackage.class, i++);
		indices.put(ILocale.class, i++);
		indices.put(IPatternConfiguration.class, i++);
		indices.put(IContextParameter.class, i++);
		indices.put(IArea.class, i++);
		indices.put(IMasterPage.class, i++);
		indices.put(IPort.class, i++);
		indices.put(IJob.class, i++);
		// IContentModule and IOperationModule are put without incrementing, so they share the rank
		// IHybridModule also takes before its i++ runs. If IJob got 20, all three module types get
		// 21 and IComment gets 22, so the module types tie on rank.
		indices.put(IContentModule.class, i);
		indices.put(IOperationModule.class, i);
		indices.put(IHybridModule.class, i++);
		indices.put(IComment.class, i++);
		indices.put(IOperationGroup.class, i++);
		indices.put(IPage.class, i++);
		indices.put(IAlternative.class, i++);
		indices.put(IContentUnits.class, i++);
		indices.put(IContentUnit.class, i++);
		indices.put(IOperationUnits.class, i++);
		indices.put(IOperationUnit.class, i++);
		// All subunits share this one rank; compareElements separates them further by subunit
		// type.
		indices.put(ISubUnit.class, i++);
		indices.put(IUnitSubElement.class, i++);
		indices.put(IVRules.class, i++);
		indices.put(IVRule.class, i++);
		indices.put(ISubVRule.class, i++);
		indices.put(IVRuleSubElement.class, i++);
		indices.put(ILink.class, i++);
		indices.put(IOKLink.class, i++);
		indices.put(IKOLink.class, i++);
		indices.put(IGrid.class, i++);
		indices.put(IRow.class, i++);
		indices.put(ICell.class, i++);
		indices.put(ICustomLocation.class, i++);
		indices.put(ILinkParameter.class, i++);
		indices.put(IUnitConfiguration.class, i++);
		indices.put(ILayoutUnit.class, i++);
		indices.put(ILayoutAttribute.class, i++);
		indices.put(ILayoutField.class, i++);
		indices.put(ILayoutLink.class, i++);
		indices.put(ISubPage.class, i++);
		indices.put(IConditionalAttributeLayout.class, i++);
		indices.put(IConditionalFieldLayout.class, i++);
		indices.put(IConditionalLinkLayout.class, i++);
		indices.put(IConditionalGridVisibility.class, i++);
		indices.put(IConditionalCellVisibility.class, i++);
		indices.put(IConditionalUnitVisibility.class, i++);
		indices.put(IConditionalAttributeVisibility.class, i++);
		indices.put(IConditionalFieldVisibility.class, i++);
		indices.put(IConditionalFieldDisable.class, i++);
		indices.put(IConditionalLinkVisibility.class, i++);
		indices.put(IConditionalLinkDisable.class, i++);
		indices.put(ILayoutParameter.class, i++);
		indices.put(ILinkedResource.class, i++);

		// Schema, deployment, server, provider and profile types rank after all view content.
		indices.put(ISchema.class, i++);
		indices.put(ITable.class, i++);
		indices.put(IColumn.class, i++);
		indices.put(ILinkSequence.class, i++);
		indices.put(ICustomLinkPropagations.class, i++);
		indices.put(ISubType.class, i++);
		indices.put(IDatabaseConfiguration.class, i++);
		indices.put(ISMTPServerConfiguration.class, i++);
		indices.put(IServiceDataProviders.class, i++);
		indices.put(IDeploymentConfiguration.class, i++);
		indices.put(ISMTPServer.class, i++);
		indices.put(IWebServiceProvider.class, i++);
		indices.put(IServiceDataProvider.class, i++);
		indices.put(IDeploymentPlan.class, i++);
		indices.put(IDeploymentTask.class, i++);
		indices.put(IVariable.class, i++);
		indices.put(IConditionExpression.class, i++);
		indices.put(ITrigger.class, i++);
		indices.put(IBPMResource.class, i++);
		indices.put(IBPMResources.class, i++);
		indices.put(IRunningProfiles.class, i++);
		indices.put(IRunningProfile.class, i++);
		indices.put(IProperty.class, i++);
		indices.put(IBundleKey.class, i++);

		// Database metadata types come next, and ITextValue and IForeignKey take the two highest
		// ranks in the list.
		indices.put(IStoredProcedure.class, i++);
		indices.put(IDBMetaData.class, i++);
		indices.put(IIndex.class, i++);
		indices.put(ISequence.class, i++);
		indices.put(IDBError.class, i++);

		indices.put(ITextValue.class, i++);
		indices.put(IForeignKey.class, i++);
	}

	@Override
	protected int compareElements(IMFElement elem1, IMFElement elem2) {
		Class<? extends IMFElement> type1 = elem1.getPublicType();
		Class<? extends IMFElement> type2 = elem2.getPublicType();
		// The == tests compare Class objects by identity, so the special case applies only when
		// both public types are ISubUnit itself, not some other interface.
		if (type1 == type2 && type1 == ISubUnit.class) {
			// unit subtypes comparator
			ISubUnitType su1 = UnitHelper.getSubUnitType((ISubUnit) elem1);
			ISubUnitType su2 = UnitHelper.getSubUnitType((ISubUnit) elem2);
			// Reference comparison: when both subunits return the same ISubUnitType object, the
			// code skips straight to the inherited comparison.
			if (su1 != su2) {
				int td1 = su1.getTreeDisplayOrder();
				int td2 = su2.getTreeDisplayOrder();
				if (td1 != td2) {
					// The result is negative when the first subunit's type has the lower display
					// order. For example, orders 10 and 30 give -20, so the first element sorts
					// earlier.
					return td1 - td2;
				}
			}
		}
		// Reached for differing public types, for non-subunits, for the same subunit type, and for
		// equal display orders.
		return super.compareElements(elem1, elem2);
	}
}
