/*
 * A model node that registers itself, during construction, in two maps supplied by the loader: a
 * per-file map keyed by its id and a global map keyed by a compound UUID. The compound UUID is the
 * root element's uuid, a dot, then the node's own uuid attribute. Construction fails with
 * RTXException when either part is empty.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class BPMNode extends BPMElement {
								
	protected final BPMNode parentNode;
	protected final Map localMap;
	protected final Map globalMap;
	private final String uuid;
	
	protected BPMNode(Element element, BPMNode parentNode,
			Map localMap, Map globalMap, RTXManager rtx)
			throws RTXException {
		super(element, rtx);
		this.parentNode = parentNode;
		this.localMap = localMap;
		this.globalMap = globalMap;
		// Example: root uuid "P1" and node uuid "n5" give "P1.n5". An empty root or node uuid
		// leaves a leading or trailing dot, which the check below rejects.
		this.uuid = new StringBuffer(
				String.valueOf(element.getDocument().getRootElement()
						.valueOf("@uuid"))).append(".").append(
				getAttribute("uuid")).toString();
		// Registration by id happens before the UUID check, so the node is in localMap even when
		// the constructor throws. A duplicate id replaces the earlier node.
		this.localMap.put(getId(), this);
		if (StringUtils.isBlank(uuid) || uuid.charAt(0) == '.'
				|| uuid.endsWith(".")) {
			throw new RTXException(new StringBuffer(
					"Unable to compute UUID for the element: ").append(
					element.asXML()).toString());
		}
		if (uuid != null) {
			// globalMap is shared by every file of the model, so a repeated UUID replaces the
			// earlier entry.
			this.globalMap.put(uuid, this);
		}
	}
	
	public String getCode() {
		return getAttribute("code");
	}
	
	/**
	 * Resolves only ids from the same file's map, and returns null for an unknown id.
	 */
	public BPMNode getNodeById(String id) {
		return (BPMNode)localMap.get(id);
	}
	
	public String getUUID() {
		return uuid;
	}
	
	/**
	 * The return type is Object because the global map also holds roles and signals keyed by UUID.
	 */
	public Object getByUUID(String uuid) {
		return globalMap.get(uuid);
	}
}
