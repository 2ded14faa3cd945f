package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;

/**
 * Snap feedback of the MF diagram nodes: the guide lines GEF draws on the feedback layer while
 * a node snaps to another's geometry or to the grid.
 */
public final class MFSnapFeedbackPolicy extends SnapFeedbackPolicy {
}
