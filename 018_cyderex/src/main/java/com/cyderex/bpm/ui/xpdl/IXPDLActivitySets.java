/*
 * Lets the XPDL reader add activities and artifacts to a container and read them back, together
 * with the container's coordinates.
 */
package com.cyderex.bpm.ui.xpdl;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;

/**
 * An XPDL element that holds activities and artifacts: a lane, or an embedded subprocess with its
 * activity set.
 */
public interface IXPDLActivitySets extends IXPDLElement {

	void addActivity(XPDLActivity activity);

	List<XPDLActivity> getActivities();

	void addArtifact(XPDLArtifact artifact);

	List<XPDLArtifact> getArtifacts();

	Point getCoordinates();
}
