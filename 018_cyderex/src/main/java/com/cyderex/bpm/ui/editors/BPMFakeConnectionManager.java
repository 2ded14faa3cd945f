/*
 * Computes, for one model element, the measurement and comment connections the diagram draws, on
 * either its outgoing or its incoming side. getConnections builds new connection objects on every
 * call; equals and hashCode keyed on the note make the copies built at the two ends
 * interchangeable. getFakeConnectionOwners gives the element a note belongs to, and also decides
 * whether the note's incoming end exists.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.commons.mf.AbstractFakeConnection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.CommentConnectionFigure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The connections that the BPM diagrams draw without a model element of their own: from a
 * measurement to the sequence flow it measures, and from an element to its analyst note shown on
 * the diagram. The same connection is built on both of its ends (equal by the measurement or the
 * note), so the edit parts join them.
 */
final class BPMFakeConnectionManager {

	/**
	 * The line from a commented element (source) to its analyst note (target).
	 */
	static final class BPMCommentConnection extends CommentConnectionFigure.CommentConnection {

		/**
		 * The connection's identity: two comment connections are equal only when they hold the
		 * same note instance.
		 */
		final IAnalystNote note;

		BPMCommentConnection(IAnalystNote note) {
			this.note = note;
		}

		/**
		 * The commented element: the parent of the note's AnalystNotes element.
		 */
		@Override
		public IMFElement getReferencedElement() {
			IMFElement notes = note.getParentElement();
			return notes != null ? notes.getParentElement() : null;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof BPMCommentConnection && ((BPMCommentConnection) obj).note == note;
		}

		@Override
		public int hashCode() {
			// Identity hash, to match the identity test in equals.
			return System.identityHashCode(note);
		}
	}

	/**
	 * The connections that leave (outgoing) or reach the element.
	 */
	Collection<AbstractFakeConnection> getConnections(IMFElement model, boolean outgoing) {
		// Returns null, not an empty list, for a missing element or one without a root element;
		// the comment XPath below is built from that root.
		if (model == null || model.getRootElement() == null) {
			return null;
		}
		List<AbstractFakeConnection> connections = new ArrayList<AbstractFakeConnection>();
		if (outgoing) {
			// a measurement points at the flow it measures
			if (model instanceof IMeasurement) {
				MeasurementConnection connection = new MeasurementConnection((IMeasurement) model);
				// Added only when the measurement refers to a sequence flow; otherwise the
				// measurement gets no line.
				if (connection.getReferencedElement() instanceof IFlowConnector) {
					connections.add(connection);
				}
			}
			// an element points at its analyst notes on the diagram
			for (IMFElement note : model.selectElements(BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(model.getRootElement()) + "[@gr:commentX]")) {
				connections.add(new BPMCommentConnection((IAnalystNote) note));
			}
		} else {
			if (model instanceof IFlowConnector) {
				// One incoming line per measurement listed on the flow, matching the outgoing line
				// that each measurement builds.
				for (IMeasurement measurement : ((IFlowConnector) model).getMeasurementList()) {
					connections.add(new MeasurementConnection(measurement));
				}
			}
			// A note gets its incoming end only when it has an owner, so that end does not exist
			// for a note detached from any commented element.
			if (model instanceof IAnalystNote && !getFakeConnectionOwners(model, false).isEmpty()) {
				connections.add(new BPMCommentConnection((IAnalystNote) model));
			}
		}
		return connections;
	}

	/**
	 * The element that a node's position is relative to: an analyst note shown on the diagram is
	 * placed relative to the element it comments.
	 */
	static Collection<? extends IMFElement> getFakeConnectionOwners(IMFElement model, boolean outgoing) {
		// Owners exist only on the incoming side of a graphical comment element; every other case
		// gets an empty list.
		if (!outgoing && BPMCommentProvider.INSTANCE.isGraphicalCommentElement(model)) {
			// A temporary connection reuses getReferencedElement to walk up from the note to the
			// commented element.
			IMFElement owner = new BPMCommentConnection((IAnalystNote) model).getReferencedElement();
			if (owner != null) {
				return Collections.singleton(owner);
			}
		}
		return Collections.emptyList();
	}
}
