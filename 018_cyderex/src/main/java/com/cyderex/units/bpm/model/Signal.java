/*
 * Models a signal definition: its UUID, name and typed parameters, and the set of activities
 * registered to receive it. A null element gives a placeholder signal, shared as BLANK, that has
 * no parameters. Recipients are added after construction through registerRecipientActivity and
 * read back as a read-only view.
 */
package com.cyderex.units.bpm.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.SetUtils;
import org.dom4j.Element;

public class Signal {

	public static final Signal BLANK = new BlankSignal();

	private String uuid;
	private String name;
	private List parameters;
	private Map parameterMap;
	/**
	 * A set, so registering the same activity twice keeps a single entry under Activity equality.
	 */
	private Set recipients;

	public Signal(Element signalElement) {
		this.parameters = new ArrayList();
		this.parameterMap = new HashMap();
		if (signalElement != null) {
			this.uuid = signalElement.valueOf("@uuid");
			this.name = signalElement.valueOf("@name");
			for (Iterator iterator = signalElement.elementIterator("Parameter"); iterator.hasNext();) {
				SignalParameter parameter = new SignalParameter((Element) iterator.next());
				parameters.add(parameter);
				parameterMap.put(new StringBuffer(uuid).append(".").append(parameter.uuid).toString(), parameter);
			}
		} else {
			// A null element names the signal "BLANK_SIGNAL" and leaves the parameter list and map empty.
			this.uuid = this.name = "BLANK_SIGNAL";
		}
		this.parameters = ListUtils.unmodifiableList(parameters);
		this.recipients = new HashSet();
	}

	public String getUUID() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public List getParameters() {
		return parameters;
	}

	/**
	 * Keys are the signal UUID and the parameter UUID joined by a dot, so signal 's1' and
	 * parameter 'p1' are found with 's1.p1', not with 'p1' alone.
	 */
	public SignalParameter getParameter(String uuid) {
		return (SignalParameter) parameterMap.get(uuid);
	}

	public void registerRecipientActivity(Activity activity) {
		recipients.add(activity);
	}

	/**
	 * Returns a read-only view of the live set, so later registrations show through it.
	 */
	public Set getRecipientActivities() {
		return SetUtils.unmodifiableSet(recipients);
	}

	public String toString() {
		return new StringBuffer(name).append("[uuid:").append(uuid).append("]").toString();
	}

	public final class SignalParameter {
		public final String uuid;
		public final String name;
		public final String type;

		private SignalParameter(Element parameter) {
			this.uuid = parameter.valueOf("@uuid");
			this.name = parameter.valueOf("@name");
			// Parameter types go through the same BPModel.getWebMLType mapping that Parameter
			// uses.
			this.type = BPModel.getWebMLType(parameter.valueOf("@type"));
		}

		public String toString() {
			return new StringBuffer(name).append("[type:").append(type).append("][uuid:").append(uuid).append("]").toString();
		}
	}

	/**
	 * Placeholder signal built from a null element; its toString prints only the name.
	 */
	public static final class BlankSignal extends Signal {
		public BlankSignal() {
			super(null);
		}

		public String toString() {
			return getName();
		}
	}

}
