/*
 * Static helpers over the process model's element tree and the workspace caches. The tree helpers
 * walk getParentElement upwards from an element to find inherited attributes, the owning process
 * or the nodes container, and read execution and policy attributes with their defaults. The uuid
 * helpers join a diagram's uuid and an element's uuid into "diagram.element". They resolve such a
 * string by looking up the first part in DiagramsResourceCache and the second in the diagram's
 * elementsByUUID index. getGenericFileByUUID extends the file lookup to the other model caches in
 * a fixed order.
 */
package com.cyderex.bpm.core;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IGateway;
import com.cyderex.bpm.model.IGenericStartEvent;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProcess;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.startup.commons.resources.IMFCachedResource;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * Helpers of the process model: inherited attributes, owners, execution kinds, uuids and the
 * elements of other diagrams found by qualified uuid ("diagram uuid.element uuid").
 */
public final class BPMHelper {

	/**
	 * Orders objects by their name (resources) or text, ignoring case.
	 */
	public static final Comparator<Object> OBJECT_IGNORECASE_COMPARATOR = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			// String.valueOf turns null into the text "null", so a null element sorts as that text
			// instead of failing.
			return String.CASE_INSENSITIVE_ORDER.compare(text(o1), text(o2));
		}

		private String text(Object o) {
			return o instanceof IResource ? ((IResource) o).getName() : String.valueOf(o);
		}
	};

	/**
	 * The types of the process parameters as the web model names them (the others are the same).
	 */
	private static final Map<String, String> WEBML_TYPES = new HashMap<String, String>();

	static {
		// Only these three types are renamed; getWebMLType returns any other type unchanged.
		WEBML_TYPES.put("file", "blob"); //$NON-NLS-1$ //$NON-NLS-2$
		WEBML_TYPES.put("float", "decimal"); //$NON-NLS-1$ //$NON-NLS-2$
		WEBML_TYPES.put("businessObject", "string"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private BPMHelper() {
	}

	/**
	 * A new uuid for a diagram, a process element, a business object, a signal or a global task.
	 */
	public static String computeUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * A new uuid for an element of a diagram (not yet used by another element of its diagram), or
	 * for a new file or anything else (a new random uuid).
	 */
	public static String computeUUID(Object context) {
		IMFRootElement root = context instanceof IMFElement ? ((IMFElement) context).getRootElement() : null;
		String uuid = computeUUID();
		// Draws again until the root's elementsByUUID index holds no element with the uuid;
		// without a root (a file or a plain object) the first random uuid is kept.
		while (root != null && !root.getElementsByKey("elementsByUUID", uuid).isEmpty()) { //$NON-NLS-1$
			uuid = computeUUID();
		}
		return uuid;
	}

	/**
	 * The attribute of the element, or of its nearest ancestor that has it (a task inherits the
	 * rollback policy of its lane and pool); the default value when none has it.
	 */
	public static String getInheritedAttributeValue(IMFElement element, String attributeName, String defaultValue) {
		// Starts at the element itself, so its own value wins; an empty attribute counts as absent
		// and the walk goes on. Example: a task with no value, in a lane with an empty value and a
		// pool with "x", gives "x".
		for (IMFElement e = element; e != null; e = e.getParentElement()) {
			String value = e.valueOf("@" + attributeName); //$NON-NLS-1$
			if (StringUtils.isNotEmpty(value)) {
				return value;
			}
		}
		return defaultValue;
	}

	/**
	 * The process (pool or embedded process) that holds the element, the element itself excluded.
	 */
	public static IProcess getOwnerProcess(IMFElement element) {
		// Starting from the parent keeps a process from being its own owner; an element with no
		// process above it gives null.
		return element != null ? getOwnerProcessOrSelf(element.getParentElement()) : null;
	}

	public static IProcess getOwnerProcessOrSelf(IMFElement element) {
		for (IMFElement e = element; e != null; e = e.getParentElement()) {
			if (e instanceof IProcess) {
				return (IProcess) e;
			}
		}
		return null;
	}

	/**
	 * The lane, group or embedded process that holds the element (the element itself when it is
	 * one).
	 */
	public static IBPMNodesContainer getBPMNodesContainer(IMFElement element) {
		for (IMFElement e = element; e != null; e = e.getParentElement()) {
			if (e instanceof IBPMNodesContainer) {
				return (IBPMNodesContainer) e;
			}
		}
		return null;
	}

	public static List<ICaseValue> getCaseValues(IParameter parameter) {
		return parameter.getCaseValueList();
	}

	/**
	 * The distribution policy of an activity, else of its lane; "default" when neither sets one.
	 */
	public static String getDistributionPolicy(IMFElement element) {
		String policy = element.valueOf("@distributionPolicy"); //$NON-NLS-1$
		// Only the activity's own lane is consulted, never the pool, and a lane consults nothing
		// further. Example: a task with no policy in a lane with "p" gives "p"; with neither set,
		// "default".
		if (StringUtils.isEmpty(policy) && element instanceof IBPMElement && !(element instanceof ILane)) {
			ILane lane = ((IBPMElement) element).getLane();
			policy = lane != null ? lane.valueOf("@distributionPolicy") : ""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return StringUtils.defaultIfEmpty(policy, "default"); //$NON-NLS-1$
	}

	public static boolean isManualTask(IMFElement element) {
		return element instanceof ITask && "manualExecution".equals(element.valueOf("@execution")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A task or start event that a user performs: user execution, which is also the execution
	 * when none is set.
	 */
	public static boolean isUserTask(IMFElement element) {
		// A missing or empty execution counts as userExecution, so a task with no attribute is a
		// user task but never a manual one.
		return (element instanceof ITask || element instanceof IGenericStartEvent)
				&& "userExecution".equals(StringUtils.defaultIfEmpty(element.valueOf("@execution"), "userExecution")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * A lane whose activities are all performed outside the system: no task, subprocess or
	 * gateway that is not manual, and no user activity.
	 */
	public static boolean isManualLane(ILane lane) {
		for (IBPMNode node : lane.getAllBPMNodeList()) {
			// Manual tasks are skipped first. Any other task, subprocess, embedded subprocess or
			// gateway, or a user start event, makes the lane non-manual; other nodes are ignored,
			// and an empty lane is manual.
			if (isManualTask(node)) {
				continue;
			}
			if (node instanceof ITask || node instanceof ISubprocess || node instanceof IEmbeddedSubprocess
					|| node instanceof IGateway || isUserTask(node)) {
				return false;
			}
		}
		return true;
	}

	public static String getWebMLType(String bpmType) {
		// Example: "file" gives "blob", "date" stays "date", and null gives null.
		return StringUtils.defaultIfEmpty(WEBML_TYPES.get(bpmType), bpmType);
	}

	public static String getProjectUUID(IBPMProject project) {
		return project != null ? project.valueOf("@uuid") : null; //$NON-NLS-1$
	}

	/**
	 * The uuid of the element qualified by the uuid of its diagram ("diagram.element"); the
	 * diagram's own uuid for the root.
	 */
	public static String getQualifiedUUID(IMFElement element) {
		IMFRootElement root = element.getRootElement();
		// The root itself, and an element with no root, get a plain uuid; every other element is
		// qualified. Example: diagram "d1" with task "t1" gives "d1.t1".
		if (root == null || root == element) {
			return element.valueOf("@uuid"); //$NON-NLS-1$
		}
		return root.valueOf("@uuid") + "." + element.valueOf("@uuid"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The diagram file of the workspace whose root has the uuid (the part before the first dot of
	 * a qualified uuid).
	 */
	public static IFile getBPMFileByUUID(String uuid) {
		// substringBefore returns the whole string when there is no dot, so a plain diagram uuid
		// and a qualified uuid both find the diagram.
		DiagramsResourceCache.DiagramCachedResource resource = DiagramsResourceCache.INSTANCE
				.getCachedResourceById(StringUtils.substringBefore(uuid, "."), true); //$NON-NLS-1$
		return resource != null ? resource.getFile() : null;
	}

	/**
	 * The element of a qualified uuid ("diagram.element") among the diagrams of the workspace, or
	 * the diagram itself for a diagram uuid.
	 */
	public static IBPMElement getBPMElementByUUID(String qualifiedUUID) {
		if (StringUtils.isBlank(qualifiedUUID)) {
			return null;
		}
		DiagramsResourceCache.DiagramCachedResource resource = DiagramsResourceCache.INSTANCE
				.getCachedResourceById(StringUtils.substringBefore(qualifiedUUID, "."), true); //$NON-NLS-1$
		IBPMProject project = resource != null ? resource.getModel() : null;
		// A uuid without a dot names the diagram, so the diagram's root model itself is returned.
		if (project == null || qualifiedUUID.indexOf('.') < 0) {
			return project;
		}
		List<IMFElement> elems = project.getElementsByKey("elementsByUUID", StringUtils.substringAfter(qualifiedUUID, ".")); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the first element indexed under the uuid is taken.
		return elems != null && !elems.isEmpty() ? (IBPMElement) elems.get(0) : null;
	}

	/**
	 * The file of the diagram, business object, signal, global task or roles file that has the
	 * uuid (the part before the first dot of a qualified uuid).
	 */
	public static IFile getGenericFileByUUID(String uuid) {
		String id = StringUtils.substringBefore(uuid, "."); //$NON-NLS-1$
		// Diagrams are tried first, then business objects, signals, global tasks and roles. The
		// first cache that knows the id wins, so a uuid known to two caches resolves to the
		// earlier one.
		IFile file = getBPMFileByUUID(id);
		if (file == null) {
			file = fileOf(BOsResourceCache.INSTANCE.getCachedResourceById(id, true));
		}
		if (file == null) {
			file = fileOf(SignalsResourceCache.INSTANCE.getCachedResourceById(id, true));
		}
		if (file == null) {
			file = fileOf(GTsResourceCache.INSTANCE.getCachedResourceById(id, true));
		}
		if (file == null) {
			file = fileOf(RolesResourceCache.INSTANCE.getCachedResourceById(id, true));
		}
		return file;
	}

	private static IFile fileOf(IMFCachedResource<?> resource) {
		return resource != null ? resource.getFile() : null;
	}

	/**
	 * The label of the element of a qualified uuid: the pool's name, then the element's name (its
	 * id when it has none): "Orders - Check order"; the diagram's file name for a diagram uuid;
	 * empty when nothing has the uuid.
	 */
	public static String getUserFriendlyLabel(String qualifiedUUID) {
		return getUserFriendlyLabel(getBPMElementByUUID(qualifiedUUID));
	}

	public static String getUserFriendlyLabel(IBPMElement element) {
		if (element == null) {
			return ""; //$NON-NLS-1$
		}
		String qualifiedUUID = getQualifiedUUID(element);
		if (element instanceof IBPMProject) {
			IFile file = getBPMFileByUUID(qualifiedUUID);
			// The file name without its extension, so "Orders.bpm" gives "Orders"; the diagram's
			// uuid when no cached file has it.
			return file != null ? StringUtils.substringBeforeLast(file.getName(), ".") : element.valueOf("@uuid"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IPool pool = element.getPool();
		// A pool itself, or an element outside any pool, gets just its own name.
		if (pool == null || pool == element) {
			return nameOf(element);
		}
		return nameOf(pool) + " - " + nameOf(element); //$NON-NLS-1$
	}

	private static String nameOf(IMFElement element) {
		// Falls back to the id when the name is missing or empty.
		return StringUtils.defaultIfEmpty(element.valueOf("@name"), element.valueOf("@id")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The model of the file: the one open in an editor, else read from the file.
	 */
	public static IBPMProject oldGetBPMProject(IFile file) {
		return (IBPMProject) MFPlugin.getModelOrCreate(file, IBPMElement.MODEL_ID);
	}

	/**
	 * The model read from the file, apart from the one an editor may have open.
	 */
	public static IBPMProject readBPMProject(IFile file) throws Exception {
		return (IBPMProject) MFRegistry.getModelPersister(IBPMElement.MODEL_ID).readModel(file, null).rootElement;
	}

	/**
	 * What an element refers to in another process (its targetId: a subprocess's process, a
	 * message event's target): the element, its pool and the diagram file; null when the element
	 * refers to nothing that exists.
	 */
	public static TargetEventInfo getTargetEventInfo(IMFElement element) {
		String targetId = element.valueOf("@targetId"); //$NON-NLS-1$
		// targetId is a qualified uuid, or a plain diagram uuid that resolves to the diagram's
		// root.
		IBPMElement extElement = getBPMElementByUUID(targetId);
		if (extElement == null) {
			return null;
		}
		// A target that is a pool is its own pool.
		IPool extPool = extElement instanceof IPool ? (IPool) extElement : extElement.getPool();
		return new TargetEventInfo(extElement, extPool, getBPMFileByUUID(targetId));
	}

	/**
	 * The element another process refers to, with its pool and diagram file.
	 */
	public static final class TargetEventInfo {
		public final IBPMElement extElement;
		public final IPool extPool;
		public final IFile extFile;

		public TargetEventInfo(IBPMElement extElement, IPool extPool, IFile extFile) {
			this.extElement = extElement;
			this.extPool = extPool;
			this.extFile = extFile;
		}
	}
}
