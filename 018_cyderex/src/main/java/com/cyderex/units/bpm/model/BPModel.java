/*
 * Builds the in-memory business-process model from a descriptor element. It first loads business
 * objects, then reads each Model child's role, signal and BPM files. Each BPM file is rewritten in
 * place before use: embedded subprocesses become extra pools and groups are flattened. The root is
 * then stamped with attributes that nodes read back, and each pool becomes a Process. All files
 * share one global UUID map, while pools of one file share a local id map. After construction, two
 * further passes run, postInit and then linkedProcess. setPrototype must be called before
 * initialize, because the flag is copied into each file as it is read.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.commons.dom.FastDocumentFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.core.BPManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class BPModel {
	/**
	 * Maps BPM parameter types to WebML types; getWebMLType passes any unlisted type through
	 * unchanged.
	 */
	private static final Map TYPE_CONVERSION_MAP = new HashMap();
	private Element                   descr;
	private BPManager                 bpManager;
	private boolean                   localized;
	private Map                       businessObjects;
	private List                      processes    = new ArrayList();
	private Map                       processMap   = new HashMap();
	/**
	 * Replaced by an unmodifiable view at the end of initialize, so it can be filled only while
	 * reading.
	 */
	private Set                       processUUIDs = new HashSet();
	/**
	 * Shared by every file: roles, the blank signal, signals and all nodes, each keyed by UUID.
	 */
	private Map                       globalMap    = new HashMap();
	private Set                       signals      = new LinkedHashSet();
	private boolean                   prototype;
	private Set                       versions = new HashSet();
	/**
	 * Groups processes by base UUID, so the versions of one process can be listed together.
	 */
	private MultiValueMap             processVersions = new MultiValueMap();

	static {
		TYPE_CONVERSION_MAP.put("file", "blob");
		TYPE_CONVERSION_MAP.put("float", "decimal");
		TYPE_CONVERSION_MAP.put("businessObject", "string");
	}

	public BPModel(Element descr, BPManager bpManager) {
		this.descr = descr;
		this.bpManager = bpManager;
	}
	
	public void setPrototype(boolean prototype) {
		this.prototype = prototype;
	}
	
	public void initialize() throws RTXException {

		this.localized = "true".equals(DescriptorHelper.getChildValue(this.descr, "Localized", false, this.bpManager));
		// Business objects are loaded before any model file because each BPM file's parameter map
		// carries them.
		this.businessObjects = loadBusinessObjects();

		List files = DescriptorHelper.getChildren(this.descr, "Model", true, this.bpManager);
		Iterator iterator = files.iterator();
		while (iterator.hasNext()) {
			Element file = (Element) iterator.next();
			readConfiguration(file);
		}
		this.processUUIDs = SetUtils.unmodifiableSet(this.processUUIDs);
	}

	private void readConfiguration(Element descr) throws RTXException {
		List rolesFiles = DescriptorHelper.getChildren(descr, "RolesFile", false, this.bpManager);
		for (Iterator iterator = rolesFiles.iterator(); iterator.hasNext();) {
			Element file = (Element) iterator.next();
			try {
				Element rootElem = getRootElement(file.valueOf("@path"));
				Iterator it = rootElem.elementIterator("Role");
				while (it.hasNext()) {
					Role role = new Role((Element) it.next());
					this.globalMap.put(role.getUUID(), role);
				}
			} catch (Exception e) {
				throw new RTXException(new StringBuffer().append("An error occurred creating roles model for file '").append(file.valueOf("@path")).append("'").toString(), e);
			}
		}

		// The blank signal is registered for each Model element; re-putting it under the same key
		// is harmless.
		this.globalMap.put(Signal.BLANK.getUUID(), Signal.BLANK);

		List signalFiles = DescriptorHelper.getChildren(descr, "SignalFile", false, this.bpManager);
		for (Iterator iterator = signalFiles.iterator(); iterator.hasNext();) {
			Element file = (Element) iterator.next();
			try {
				Element rootElem = getRootElement(file.valueOf("@path"));
				// Signal name comes from the file name without its extension. Example:
				// "sig/Approve.xml" gives "Approve".
				String name = StringUtils.substringAfterLast(file.valueOf("@path"), "/");
				name = StringUtils.substringBeforeLast(name, ".");
				rootElem.addAttribute("name", name);
				Signal sig = new Signal(rootElem);
				this.globalMap.put(sig.getUUID(), sig);
				this.signals.add(sig);
			} catch (Exception e) {
				throw new RTXException(
						"An error occurred creating signal model for file '"
								+ file.valueOf("@path") + "'", e);
			}
		}
		List bpmFiles = DescriptorHelper.getChildren(descr, "BPMFile", false,
				this.bpManager);
		// Collects processes from all BPM files of this Model element, so the later passes see
		// every pool. Being a HashSet, its iteration order is unspecified.
		Set ps = new HashSet();
		for (Iterator iterator = bpmFiles.iterator(); iterator.hasNext();) {
			Element file = (Element) iterator.next();
			try {
				// Example: "m/Processes/v2/order.bpm" gives "m/Processes/v2" and then "v2".
				// Without "/Processes/", the result is "".
				String versionName = StringUtils.substringBeforeLast(file.valueOf("@path"), "/");
				versionName = StringUtils.substringAfterLast(versionName, "/Processes/");
				
				Element rootElem = getRootElement(file.valueOf("@path"));
				// Expansion runs first so that the pools it creates are also picked up below. The
				// attributes stamped on the root are read back by nodes through their document's
				// root.
				rootElem = expand(rootElem);
				rootElem.addAttribute("prototype", Boolean.toString(this.prototype));
				rootElem.addAttribute("localized", Boolean.toString(this.localized));
				rootElem.addAttribute("versionDate", file.valueOf("@date"));
				rootElem.addAttribute("filePath", file.valueOf("@path"));
				rootElem.addAttribute("versionName", StringUtils.defaultString(versionName));
				
				String uuid = rootElem.valueOf("@uuid");
				// Example: uuid "v2:abc" gives baseUUID "abc". No baseUUID is set when the colon
				// is absent or first.
				if (uuid.indexOf(":") > 0) {
					rootElem.addAttribute("baseUUID", StringUtils.substringAfter(uuid, ":"));
				}
				Map phash = new HashMap();
				Iterator eit = file.elementIterator("ExtraInfo");
				while (eit.hasNext()) {
					Element e = (Element) eit.next();
					Map m = new HashMap();
					Iterator ait = e.attributeIterator();
					while (ait.hasNext()) {
						Attribute att = (Attribute) ait.next();
						m.put(att.getName(), att.getValue());
					}
					// Each ExtraInfo child becomes a read-only map of its attributes, keyed by its
					// id. The "businessObjects" entry is put afterwards, so it wins over an
					// ExtraInfo with that id.
					phash.put(e.valueOf("@id"), MapUtils.unmodifiableMap(m));
				}
				phash.put("businessObjects", this.businessObjects);
				Set pools = new LinkedHashSet();
				// Pools named in the space-separated poolOrder come first, in that order, and
				// unknown ids are skipped. addAll then appends the rest, and the LinkedHashSet
				// drops repeats. Example: order "p2 p1" with pools p1, p2, p3 gives p2, p1, p3.
				String[] poo = StringUtils.split(rootElem.valueOf("@poolOrder")," ");
				if(!ArrayUtils.isEmpty(poo)) {
					for(int j=0; j<poo.length; j++) {
						Element pool = (Element)rootElem.selectSingleNode(new StringBuffer().append("Pool[@id = '").append(poo[j]).append("']").toString());
						if(pool != null) {
							pools.add(pool);
						}	
					}
				}
				pools.addAll(rootElem.elements("Pool"));
				
				// One local map per file, shared by all its pools, so ids resolve across pools of
				// the same file.
				Map localMap = new HashMap();
				for (Iterator poolIterator = pools.iterator(); poolIterator.hasNext();) {
					Element poolElem = (Element) poolIterator.next();
					Process p = new Process(poolElem, phash, localMap,
							this.globalMap, this.bpManager.getManager());
					this.processes.add(p);
					this.processMap.put(p.getUUID(), p);
					ps.add(p);
					this.processUUIDs.add(p.getUUID());
					if(!StringUtils.isBlank(p.getVersionName())) {
						this.versions.add(p.getVersionName());
					}
					this.processVersions.put(p.getBaseUUID(), p);
				}
			} catch (Exception e) {
				throw new RTXException(
						"An error occurred creating BP model for file '"
								+ file.valueOf("@path") + "'", e);
			}
		}
		// postInit runs only after all processes of this Model element exist, so lookups through
		// the shared maps can resolve.
		for (Iterator iterator = ps.iterator(); iterator.hasNext();) {
			Process p = (Process) iterator.next();
			try {
				p.postInit();
			} catch (Exception e) {
				throw new RTXException(
						"An error occurred configuring the BP model '" + p
								+ "'", e);
			}
		}
		// Linking is a third pass, after every process has finished postInit.
		for (Iterator iterator = ps.iterator(); iterator.hasNext();) {
			Process p = (Process) iterator.next();
			try {
				p.linkedProcess();
			} catch (Exception e) {
				throw new RTXException(
						"An error occurred configuring linked processes of the BP model '"
								+ p + "'", e);
			}
		}
	}

	// Turns embedded subprocesses into separate pools and flattens groups into their lanes
	private Element expand(Element root) {
		// Only EmbeddedSubprocess elements directly in a lane are selected; nested ones are
		// handled by recursion. Groups are selected after expansion, so groups that moved into the
		// new pools are flattened too.
		List ns = root.selectNodes("Pool/Lane/EmbeddedSubprocess");
		for (Iterator i = ns.iterator(); i.hasNext();) {
			Element e = (Element) i.next();
			expandEmbeddedSubProcess(e);
		}
		ns = root.selectNodes("Pool/Lane/Group");
		for (Iterator i = ns.iterator(); i.hasNext();) {
			Element e = (Element) i.next();
			removeGroup(e);
		}
		return root;
	}

	/**
	 * Depth-first: inner embedded subprocesses are expanded into pools before the outer one.
	 */
	private void expandEmbeddedSubProcess(Element embeddedSubProcess) {
		Element rootElement = embeddedSubProcess.getDocument().getRootElement();
		Element embeddedProcess = (Element) embeddedSubProcess
				.selectSingleNode("EmbeddedProcess");
		for (Iterator i = embeddedProcess.elementIterator("EmbeddedSubprocess"); i
				.hasNext();) {
			Element esp = (Element) i.next();
			expandEmbeddedSubProcess(esp);
		}
		Element lane = (Element) embeddedSubProcess.selectSingleNode("ancestor::Lane[1]");
		Element parentPool = lane.getParent();
		String espId = embeddedSubProcess.valueOf("@id");
		// The deep copy is cleared so only the attributes remain. Ids and uuids get ":" plus the
		// subprocess id; example: pool id "P" and subprocess "E3" give "P:E3".
		Element pool = parentPool.createCopy();
		pool.clearContent();
		pool.addAttribute("id", new StringBuffer(String.valueOf(pool.valueOf("@id"))).append(":").append(espId).toString());
		pool.addAttribute("uuid", new StringBuffer(String.valueOf(pool.valueOf("@uuid"))).append(":").append(espId).toString());
		pool.addAttribute("parameterOrder", embeddedProcess.valueOf("@parameterOrder"));
		lane = lane.createCopy();
		lane.clearContent();
		lane.addAttribute("id", new StringBuffer(String.valueOf(lane.valueOf("@id"))).append(":").append(espId).toString());
		lane.addAttribute("uuid", new StringBuffer(String.valueOf(lane.valueOf("@uuid"))).append(":").append(espId).toString());

		Element params = (Element) embeddedProcess.selectSingleNode("Parameters");
		if (params != null) {
			// Parameters are added before the lane so they come first in the new pool.
			pool.add(params.detach());
		}
		pool.add(lane);
		// Parameters is already detached here, so only the flow content moves into the new lane.
		for (Iterator i = embeddedProcess.elementIterator(); i.hasNext();) {
			lane.add(((Element) i.next()).detach());
		}
		embeddedProcess.detach();
		rootElement.add(pool);

		// The AssociatedEvents children are lifted onto the subprocess element itself, and the
		// wrapper is dropped.
		Element assEvents = (Element) embeddedSubProcess.selectSingleNode("AssociatedEvents");
		if(assEvents != null) {
			for (Iterator i = assEvents.elementIterator(); i.hasNext();) {
				embeddedSubProcess.add(((Element) i.next()).detach());
			}
			assEvents.detach();
		}

		embeddedSubProcess.setName("Subprocess");
		embeddedSubProcess.addAttribute("embedded", "true");
		// targetId has the same root uuid + "." + pool uuid form that BPMNode uses to build UUIDs.
		embeddedSubProcess.addAttribute("targetId", new StringBuffer(String.valueOf(rootElement.valueOf("@uuid"))).append(".").append(pool.valueOf("@uuid")).toString());
	}

	private void removeGroup(Element group) {
		for (Iterator i = group.elementIterator("Group"); i.hasNext();) {
			Element g = (Element) i.next();
			removeGroup(g);
		}

		// Group offsets default to 0 when missing or non-numeric. Nested groups are flattened
		// first, so their children pick up both offsets. Example: group x 100 and child x 20 give
		// child x 120.
		int groupx = NumberUtils.toInt(
				group.attributeValue(QName.get("gr:x", "http://www.cyderex.com/2006/WebML/Graph")), 0);
		int groupy = NumberUtils.toInt(
				group.attributeValue(QName.get("gr:y", "http://www.cyderex.com/2006/WebML/Graph")), 0);
		for (Iterator i = group.elementIterator(); i.hasNext();) {
			Element a = (Element) i.next();
			Attribute ga = a.attribute(QName.get("gr:x","http://www.cyderex.com/2006/WebML/Graph"));
			Attribute ga_ = a.attribute(QName.get("gr:y","http://www.cyderex.com/2006/WebML/Graph"));
			if(ga != null) {
				ga.setValue(Integer.toString(groupx + NumberUtils.toInt(ga.getValue(), 0)));
			}
			if(ga_ != null) {
				ga_.setValue(Integer.toString(groupy + NumberUtils.toInt(ga_.getValue(), 0)));
			}
			// Each child moves up into the group's parent with its adjusted coordinates.
			group.getParent().add(a.detach());
		}
	}

	private Map loadBusinessObjects() throws RTXException {
		Map bos = new HashMap();
		List files = this.descr.selectNodes("BusinessObject");
		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			Element file = (Element) iterator.next();
			Element rootElem = getRootElement(file.valueOf("@path"));
			BusinessObject bo = new BusinessObject(rootElem, this.bpManager
					.getManager());
			// Keyed by the business object's uuid; a repeated uuid replaces the earlier one.
			bos.put(bo.uuid, bo);
		}

		return bos;
	}

	protected Element getRootElement(String path) throws RTXException {
		InputStream is = null;
		try {
			is = this.bpManager.getManager().getResourceStream(path);
			SAXReader reader = new SAXReader();
			// normalize merges adjacent text nodes. Any Throwable while reading is wrapped with
			// the path, and the stream is closed quietly either way.
			reader.setDocumentFactory(FastDocumentFactory.getInstance());
			Document doc = reader.read(is);
			Element rootElem = doc.getRootElement();
			rootElem.normalize();
			return rootElem;
		} catch (Throwable e) {
			throw new RTXException(new StringBuffer().append(
					"Unable to read the xml file '").append(path).append("'")
					.toString(), e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	public List getProcesses() {
		// Returns the live list, in reading order.
		return this.processes;
	}

	public Process getProcess(String uuid) {
		return (Process) this.processMap.get(uuid);
	}

	public Set getProcessUUIDs() {
		return this.processUUIDs;
	}

	public BPMNode getBPMNode(String uuid) {
		return (BPMNode) this.globalMap.get(uuid);
	}

	public static String getWebMLType(String bpmType) {
		// Example: "float" gives "decimal", while an unlisted type such as "date" stays "date".
		return StringUtils.defaultIfEmpty(
				(String) TYPE_CONVERSION_MAP.get(bpmType), bpmType);
	}

	public Signal getSignalByUUID(String uuid) {
		return (Signal) this.globalMap.get(uuid);
	}

	public Set getSignals() {
		return SetUtils.unmodifiableSet(this.signals);
	}

	public List getProcessVersions(Process p) {
		List vs = (List)this.processVersions.getCollection(p.getBaseUUID());
		// A process whose base UUID has no entry gets the shared empty list.
		return vs != null ? vs : ListUtils.EMPTY_LIST;
	}
	
	public Set getVersions() {
		return SetUtils.unmodifiableSet(versions);
	}
}
