/*
 * Message addressed to a start or catch message event, carrying parameters and, optionally, the
 * oids of the recipient process instances.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.units.bpm.model.Activity;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.SetUtils;

public final class ProcessMessage {

	private final Activity recipientEvent;
	private final ProcessParameters parameters;
	private Set recipientProcessInstanceOids = new HashSet();
	
	public static ProcessMessage createNew(Activity recipientEvent) {
		// Only the event types startmessage and catchmessage are accepted; any other type throws
		// InvalidParameterException. A null event fails here with NullPointerException.
		if (!"startmessage".equals(recipientEvent.getType()) && !"catchmessage".equals(recipientEvent.getType())) {
			throw new InvalidParameterException(new StringBuffer("Invalid message event type: ").append(recipientEvent).toString());
		}
		return new ProcessMessage(recipientEvent);
	}

	private ProcessMessage(Activity recipientEvent) {
		this.recipientEvent = recipientEvent;
		this.parameters = ProcessParameters.createNew();
	}
	
	public Activity getRecipientEvent() {
		return recipientEvent;
	}
	
	public void setParameter(String parameter, Object value) {
		// Null values are dropped, so an earlier value set under the same name stays in place.
		if (value != null) {
			parameters.set(parameter, value);
		}
	}
	
	public ProcessParameters getParameters() {
		return parameters;
	}

	public void registerRecipientProcessInstanceOid(String recipientProcessInstanceOid) {
		this.recipientProcessInstanceOids.add(recipientProcessInstanceOid);
	}
	
	public Set getRecipientProcessInstanceOids() {
		// Returns null rather than an empty set when no recipient was registered. Otherwise it
		// returns a read-only view over the live set.
		return recipientProcessInstanceOids.isEmpty() ? null : SetUtils.unmodifiableSet(recipientProcessInstanceOids);
	}
	
	public String toString() {
		// The event text is followed by the parameter list, or stands alone when there are no
		// parameters.
		return new StringBuffer()
		.append(recipientEvent)
		.append(parameters.isEmpty() ? "" : parameters.toString())
		.toString();
	}

}
