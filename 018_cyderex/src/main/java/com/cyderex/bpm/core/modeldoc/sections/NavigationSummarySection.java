/*
 * Filters the children listed in a process sheet's summary. When the static
 * ENABLE_CONNECTORS_FOR_MODEL_DOC flag is false, flow connectors and message flows are rejected
 * before the inherited relevance check runs. Every other child, and every child while the flag is
 * true, is judged by BPMRolesSummarySection alone.
 */
package com.cyderex.bpm.core.modeldoc.sections;

import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesSummarySection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Summary section of a process sheet: the navigation elements (flow connectors, message flows) are
 * listed only when the documentation includes the connectors.
 */
public class NavigationSummarySection extends BPMRolesSummarySection {

	/**
	 * Set from the documentation settings before the sheets are built.
	 */
	public static boolean ENABLE_CONNECTORS_FOR_MODEL_DOC = true;

	public NavigationSummarySection(IMFElement mainModel, ModelDocSheet ownerModelDocSheet,
			IModelDocContext modelDocContext, ListOrderedMap childrenMap) {
		super(mainModel, ownerModelDocSheet, modelDocContext, childrenMap);
	}

	@Override
	protected boolean isRelevant(ModelDocSheet.ChildInfo childInfo, SheetChildrenMapKey key, IMFElement mainModel) {
		// This override can only reject: it never makes relevant a child that the base check would
		// drop.
		if (!ENABLE_CONNECTORS_FOR_MODEL_DOC
				&& (childInfo.element instanceof IFlowConnector || childInfo.element instanceof IMessageFlow)) {
			return false;
		}
		return super.isRelevant(childInfo, key, mainModel);
	}
}
