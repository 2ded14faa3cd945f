/*
 * Shared base for the elements that hold flow nodes. getAllBPMNodeList builds on getBPMNodeList
 * and getGroupList and recurses through nested groups. The other getters select direct children
 * or, for notes, children one level down.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IGroup;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.ITextAnnotation;

import java.util.List;

import org.dom4j.Element;

/**
 * Base of lane, group and embedded process: the elements that hold flow nodes, groups, text
 * annotations and measurements.
 */
public abstract class BPMNodesContainer extends BPMElement implements IBPMNodesContainer {

	public BPMNodesContainer(Element elem, String modelId) {
		super(elem, modelId);
	}

	public List<IBPMNode> getBPMNodeList() {
		return selectChildren(IBPMNode.class);
	}

	public List<IGroup> getGroupList() {
		return selectElements("Group");
	}

	public List<ITextAnnotation> getTextAnnotationList() {
		return selectElements("TextAnnotation");
	}

	/**
	 * The nodes of this container and of its groups, at any depth (not those inside embedded
	 * subprocesses).
	 */
	public List<IBPMNode> getAllBPMNodeList() {
		// The list from getBPMNodeList is extended in place, so it must be a list this method may
		// add to. Example: nodes A and B here, plus a group holding C and a nested group holding
		// D, give [A, B, C, D].
		List<IBPMNode> nodes = getBPMNodeList();
		for (IGroup group : getGroupList()) {
			nodes.addAll(group.getAllBPMNodeList());
		}
		return nodes;
	}

	/**
	 * The analyst notes placed on the diagram (they have comment coordinates) of this container's
	 * nodes, text annotations and groups.
	 */
	public List<IAnalystNote> getAllGraphCommentList() {
		return selectElements("*/AnalystNotes/AnalystNote[@gr:commentX]");
	}

	public List<IMeasurement> getAllGraphMeasurementList() {
		return selectElements("Measurement");
	}
}
