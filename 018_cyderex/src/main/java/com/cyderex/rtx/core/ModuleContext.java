/*
 * Holds the path of module instance ids the user is inside, innermost last, and can rebuild it
 * from its dotted string form. The secure, protected and localized answers and contextChanged look
 * each instance up through the manager and read the Module child of its descriptor. Without a
 * manager, as in provideEmpty, every lookup gives null, so all three answers are false.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The stack of module instances the user is in: a page or operation reached through a
 * module instance unit runs inside that module. Its string form is the ids joined by ".";
 * a module instance's descriptor names the module in its "Module" child, whose attributes
 * "secure", "protected" and "localized" apply to the whole context.
 */
public final class ModuleContext {

	private final List ids;

	private final RTXManager manager;

	private ModuleContext(List ids, RTXManager manager) {
		this.ids = ids;
		this.manager = manager;
	}

	public static ModuleContext provideEmpty() {
		return new ModuleContext(new ArrayList(), null);
	}

	/** The context of the module instance entered from the parent context. */
	public static ModuleContext provideNew(ModuleContext parent, RTXService moduleInstance) {
		// The parent's ids are copied, so entering a module leaves the parent context unchanged;
		// the new context takes the instance's manager.
		List ids = parent == null ? new ArrayList() : new ArrayList(parent.ids);
		ids.add(moduleInstance.getId());
		return new ModuleContext(ids, moduleInstance.getManager());
	}

	/** The context written by {@link #toString()}. */
	public static ModuleContext provideNew(String value, RTXManager manager) {
		List ids = new ArrayList();
		String[] parts = StringUtils.split(value, '.');
		// StringUtils.split returns null for null and drops empty parts, so null or "" gives an
		// empty context and "a..b" gives [a, b].
		for (int i = 0; parts != null && i < parts.length; i++) {
			ids.add(parts[i]);
		}
		return new ModuleContext(ids, manager);
	}

	public boolean isEmpty() {
		return ids.isEmpty();
	}

	public String lastId() {
		return ids.isEmpty() ? null : (String) ids.get(ids.size() - 1);
	}

	public void removeLast() {
		if (!ids.isEmpty()) {
			ids.remove(ids.size() - 1);
		}
	}

	/** The ids joined by the separator. */
	public String getContextValue(String separator) {
		return StringUtils.join(ids, separator);
	}

	/** The suffix of the JSP of a page shown in this context ("" outside modules). */
	public String getJspPageContextSuffix() {
		// For ids [mi1, mi2] the suffix is "_mi1_mi2".
		return ids.isEmpty() ? "" : "_" + getContextValue("_");
	}

	private Element module(String instanceId) {
		if (manager == null) {
			return null;
		}
		try {
			RTXService s = manager.getService(instanceId);
			return s instanceof AbstractService && ((AbstractService) s).getDescriptor() != null
					? ((AbstractService) s).getDescriptor().element("Module") : null;
		} catch (RTXException e) {
			return null;
		}
	}

	private boolean anyModule(String attribute) {
		// One instance anywhere on the path with the attribute set to "true" is enough; outer
		// instances count as much as the innermost.
		for (Iterator it = ids.iterator(); it.hasNext();) {
			Element m = module((String) it.next());
			if (m != null && "true".equals(m.attributeValue(attribute))) {
				return true;
			}
		}
		return false;
	}

	public boolean isSecure() {
		return anyModule("secure");
	}

	public boolean isProtected() {
		return anyModule("protected");
	}

	public boolean isLocalized() {
		return anyModule("localized");
	}

	/**
	 * Whether going to the target leaves this context: the target does not belong to the
	 * module of the innermost instance (its descriptor's "module" attribute differs).
	 */
	public boolean contextChanged(RTXService target) {
		// An empty context is never left.
		if (ids.isEmpty()) {
			return false;
		}
		Element m = module(lastId());
		String targetModule = target instanceof AbstractService && ((AbstractService) target).getDescriptor() != null
				? ((AbstractService) target).getDescriptor().attributeValue("module") : null;
		// The target's module attribute is compared with the trimmed text of the innermost Module
		// element. A missing Module element or a target without a module attribute counts as
		// leaving.
		return m == null || targetModule == null || !targetModule.equals(m.getTextTrim());
	}

	public String toString() {
		return getContextValue(".");
	}
}
