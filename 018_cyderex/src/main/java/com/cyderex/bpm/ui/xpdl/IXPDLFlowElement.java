/*
 * Gives a connection's two ends as the ids of the elements it joins.
 */
package com.cyderex.bpm.ui.xpdl;

/**
 * A connection read from XPDL (transition or message flow), by the ids of its two ends.
 */
public interface IXPDLFlowElement extends IXPDLElement {

	String getFrom();

	String getTo();
}
