/*
 * Containers of flow nodes expose their direct nodes, groups and text annotations. They also offer
 * separate All lists for nodes, for graph comments typed as analyst notes, and for graph
 * measurements.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * An element that holds flow nodes, groups and text annotations: lane, group, embedded process.
 */
public interface IBPMNodesContainer extends IBPMElement {

	public List<IBPMNode> getBPMNodeList();

	public List<IGroup> getGroupList();

	public List<ITextAnnotation> getTextAnnotationList();

	public List<IBPMNode> getAllBPMNodeList();

	public List<IAnalystNote> getAllGraphCommentList();

	public List<IMeasurement> getAllGraphMeasurementList();
}
