/*
 * The standard documentation sheet for WebML containers. It extends the base sheet's walk over the
 * elements to the holders of units, views and entities, which have no id. It includes a diagram
 * only when the element's handler reports one. It uses the BPM-roles property, summary and details
 * sections, and the summary and details sections take the sheet's children map.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesDetailsSection;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesPropertySection;
import com.cyderex.bpm.roles.core.modeldoc.sections.BPMRolesSummarySection;
import com.cyderex.bpm.roles.core.modeldoc.sheets.StandardDocSheet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.modeldoc.sections.DetailsSection;
import com.cyderex.commons.mf.modeldoc.sections.DiagramSection;
import com.cyderex.commons.mf.modeldoc.sections.PropertySection;
import com.cyderex.commons.mf.modeldoc.sections.SummarySection;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Standard sheet of a web model element (the project, site views, areas, pages, module views and
 * modules), built on the sheet base of the BPM side models: header, the diagram when the
 * element's handler draws one, properties, summary and details of the elements it holds.
 */
public final class WebMLDocSheet extends StandardDocSheet {

	/**
	 * The units of a page, module, area or site view, held by an element without id.
	 */
	private static final String UNITS_XPATH = "ContentUnits/*|OperationUnits/*"; //$NON-NLS-1$

	/**
	 * The elements held by an element without id: the units, and the views and entities of the
	 * project.
	 */
	private static final String HELD_XPATH = UNITS_XPATH + "|WebModel/*|DataModel/*"; //$NON-NLS-1$

	/**
	 * The elements a diagram draws inside a container: the areas, pages and master pages of a site
	 * view, area or module, and the units of a page, module, area or site view.
	 */
	private static final String DIAGRAM_CHILDREN_XPATH = "Area|Page|MasterPage|" + UNITS_XPATH; //$NON-NLS-1$

	public WebMLDocSheet(final IMFElement model, final String modelSheetId,
			final IModelDocContext modelDocContext) {
		super(model, modelSheetId, modelDocContext);
	}

	/**
	 * Finds what a diagram draws inside a container. The XPath is relative to the container, so it
	 * matches only direct Area, Page and MasterPage children and the direct members of the unit
	 * holders.
	 */
	public static Collection<? extends IMFElement> getDiagramChildren(final IMFElement container) {
		return container.selectElements(DIAGRAM_CHILDREN_XPATH);
	}

	@Override
	public final boolean showChildrenOnlyInDetailsSection(final IMFElement modelElement) {
		// Returns false, so children also appear outside the details section.
		return false;
	}

	/**
	 * The holders of the units, views and entities have no id, so the element walk of the base
	 * sheet leaves them out with what they hold: that is walked on its own.
	 */
	@Override
	protected void fillElementMap(final IMFElement model,
			final Map<SheetChildrenMapKey, List<IMFElement>> map,
			final Set<SheetChildrenMapKey> customSortedKeys,
			final Set<IMFElement> visitedElements) {
		// The base walk runs first. parseChildren then receives the same map, custom-sorted key
		// set and visited set, so each held element is added on top of what the base walk
		// recorded.
		super.fillElementMap(model, map, customSortedKeys, visitedElements);
		for (IMFElement held : model.selectElements(HELD_XPATH)) {
			parseChildren(held, map, customSortedKeys, visitedElements, null);
		}
	}

	@Override
	protected DiagramSection createDiagramSection(final IMFElement model) {
		// The cast requires every documented element's clipboard handler to implement
		// ModelDocSheetProvider, otherwise it throws ClassCastException. Without a diagram, null
		// is returned in place of a diagram section.
		return ((ModelDocSheetProvider) model.getClipboardHandler()).hasDiagram() ? super.createDiagramSection(model)
				: null;
	}

	@Override
	protected final PropertySection createPropertySection(final IMFElement model) {
		return new BPMRolesPropertySection(model, this, modelDocContext);
	}

	@Override
	protected final SummarySection createSummarySection(final IMFElement model) {
		// The summary and details sections both receive the sheet's children map; the property
		// section gets only the model, the sheet and the context.
		return new BPMRolesSummarySection(model, this, modelDocContext, getChildrenMap());
	}

	@Override
	protected DetailsSection createDetailsSection(final IMFElement model) {
		return new BPMRolesDetailsSection(model, this, modelDocContext, getChildrenMap());
	}
}
