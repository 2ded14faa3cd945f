/*
 * Mutable tree node for one unit reached while building initialization trees: the unit id, the
 * link it was reached through, and extra details such as type, access links and context
 * parameters. Children are added with add(), and getNodes() returns the live child list, not a
 * copy.
 */
package com.cyderex.generator.helpers;

import java.util.ArrayList;
import java.util.List;

public class InitTreeNode {
	
	private List<InitTreeNode> nodes = new ArrayList<InitTreeNode>();
	
	private String unit;
	
	private String fromLink;
	
	/**
	 * Space-separated ids of incoming links, as joined by the tree builder. It stays null for
	 * units that are not access units.
	 */
	private String accessLinks;
	
	private String type;
	
	private boolean loopback;
	
	private String contextParameters;
	
	private boolean toOperation;
	
	public InitTreeNode() {}
	
	public InitTreeNode(String unit, String fromLink) {
		setUnit(unit);
		setFromLink(fromLink);
	}
	
	public String getFromLink() {
		return fromLink;
	}
	
	public void setFromLink(String fromLink) {
		this.fromLink = fromLink;
	}
	
	public String getAccessLinks() {
		return accessLinks;
	}
	
	public void setAccessLinks(String accessLinks) {
		this.accessLinks = accessLinks;
	}
	
	public boolean isLoopback() {
		return loopback;
	}
	
	public void setLoopback(boolean loopback) {
		this.loopback = loopback;
	}
	
	public boolean isToOperation() {
		return toOperation;
	}
	
	public void setToOperation(boolean toOperation) {
		this.toOperation = toOperation;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public List<InitTreeNode> getNodes() {
		return nodes;
	}

	public void add(InitTreeNode node) {
		nodes.add(node);
	}
	
	public String getContextParameters() {
		return contextParameters;
	}

	/**
	 * The value passed here is stored as the node's context parameters.
	 */
	public void setContextParameters(String globalParameters) {
		this.contextParameters = globalParameters;
	}

	@Override
	public String toString() {
		// Example: unit "u1" reached through link "l2" prints "u1[fromLink=l2]". A bare root node
		// prints "null[fromLink=null]".
		return unit + "[fromLink=" + fromLink + "]";
	}
}
