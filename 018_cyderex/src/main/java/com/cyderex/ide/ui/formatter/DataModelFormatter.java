/*
 * Lays out a data model: for each relationship it pulls the two entities into line when their
 * centres are nearly aligned on an axis, then adjusts the relationship's bendpoint. A bendpoint
 * counts as useless when only one relationship joins the two entities.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IWebProject;

import java.util.Map;

class DataModelFormatter extends AbstractConnectionFormatter {

	public DataModelFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		super(nodeMap, connectionMap);
	}

	protected void doLayout(IMFElement element) {
		if (element instanceof IDataModel) {
			for (IRelationship relationship : ((IDataModel) element).getRelationshipList()) {
				System.out.println(relationship.valueOf("@id"));
				doLayout(relationship);
			}
		} else if (element instanceof IRelationship) {
			doLayout((IRelationship) element);
		}
	}

	/**
	 * Self-relationships are skipped. For example, source.x=200 and target.x=230 give deltaX=-30,
	 * so the target moves to x=200; the source moves only if the target cannot.
	 */
	private void doLayout(IRelationship rel) {
		Edge edge = getEdge(rel);

		if (edge.source == edge.target) {
			return;
		}

		int deltaX = edge.source.x - edge.target.x;
		if (Math.abs(deltaX) < AXIS_THRESHOLD) {
			if (edge.target.canChangeX()) {
				edge.target.x += deltaX;
			} else if (edge.source.canChangeX()) {
				edge.source.x -= deltaX;
			}
		}

		int deltaY = edge.source.y - edge.target.y;
		if (Math.abs(deltaY) < AXIS_THRESHOLD) {
			if (edge.target.canChangeY()) {
				edge.target.y += deltaY;
			} else if (edge.source.canChangeY()) {
				edge.source.y -= deltaY;
			}
		}

		updateBendpoints(edge);
	}

	protected boolean isUselessBendpoint(Node source, Node target) {
		int relCount = 0;
		String sourceId = source.element.valueOf("@id");
		String targetId = target.element.valueOf("@id");
		// Counts relationships joining the two entities in either direction across the whole
		// project's data model.
		for (IRelationship rel : ((IWebProject) source.element.getRootElement()).getDataModel().getRelationshipList()) {
			if (rel.valueOf("@sourceEntity").equals(sourceId) && rel.valueOf("@targetEntity").equals(targetId)) {
				relCount++;
			} else if (rel.valueOf("@targetEntity").equals(sourceId) && rel.valueOf("@sourceEntity").equals(targetId)) {
				relCount++;
			}
		}
		return relCount > 1 ? false : true;
	}

	/**
	 * Depends only on the active graph editor's input, not on the given element.
	 */
	public boolean canBeApplied(IMFElement element) {
		return MFUIPlugin.getActiveGraphEditor().getGraphEditorInputElement() instanceof IDataModel;
	}

}
