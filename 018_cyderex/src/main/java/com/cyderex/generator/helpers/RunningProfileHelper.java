/*
 * Prunes a project document so that only the parts enabled for a running profile remain.
 * applyProfile picks a Profiler by the element's qualified name; the default one only recurses
 * into each child. The project, site view, module view and service view profilers decide which
 * elements are detached. An element is kept when its runningProfiles attribute is empty or
 * missing, or names the profile.
 */
package com.cyderex.generator.helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class RunningProfileHelper {
	/**
	 * Used for any element name without an entry in PROFILERS.
	 */
	private static final Profiler DEFAULT_PROFILER = new Profiler();
	private static final Map<String, Profiler> PROFILERS = new HashMap<String, Profiler>();
	
	static {
		PROFILERS.put("WebProject", new ProjectProfiler());
		PROFILERS.put("SiteView", new SiteViewProfiler());
		PROFILERS.put("ModuleView", new ModuleViewProfiler());
		PROFILERS.put("ServiceView", new ServiceViewProfiler());
	}

    /*
     * Apply running profiles of the current project profile 
     * 
     * @param element elemento XML da sfrondare dagli elementi 
     *          non referenziati dal running profile attuale
     * 
     * @see #applyProfile(String, Element)
     * 
	 */
	public static void applyCurrentProfile(Element element) throws Exception {
		// Ricava il running profile 
		Element runningProfilesElement = (Element) element.getDocument().getRootElement().selectSingleNode("RunningProfiles");
		// Without a RunningProfiles element under the root nothing is pruned, and a blank current
		// attribute has the same effect through applyProfile.
		if (runningProfilesElement != null) {
			// Applica il running profile 
			applyProfile(runningProfilesElement.attributeValue("current"), element);
		}
	}

	public static void applyProfile(String profile, Element element) throws Exception {
		// A blank profile means no pruning anywhere in the subtree.
		if (StringUtils.isBlank(profile)) {
			return;
		}

		// Ricava il dispatcher relativo all'elemento
		Profiler profiler = PROFILERS.get(element.getQualifiedName());
		if (profiler == null) {
			profiler = DEFAULT_PROFILER;
		}
		
		// Lancia il dispatching
		profiler.applyProfile(profile, element);
	}


	public static boolean accept(String profile, Element element) throws Exception {
		// Example: runningProfiles="dev test" keeps the element for dev and test and removes it
		// for prod; a missing attribute splits to an empty array, so the element is kept for every
		// profile.
		String[] profiles = StringUtils.split(element.attributeValue("runningProfiles", ""), " ");
		boolean toKeep = ArrayUtils.isEmpty(profiles) || ArrayUtils.contains(profiles, profile);

		return toKeep;
	}

	public static void removeElement(Element element) {
		element.detach();
	}
	
	
	private static class Profiler {
		
		/**
		 * Dispatches each child by its own name, so views nested under other elements are still
		 * found.
		 */
		public void applyProfile(String profile, Element e) throws Exception {
			for (Iterator<?> i = e.elementIterator(); i.hasNext();) {
				RunningProfileHelper.applyProfile(profile, (Element) i.next());
			}
		}
	}
	
	private static class ProjectProfiler extends Profiler {
		
		/**
		 * The element must have a WebModel child; only the view elements inside it are visited,
		 * and other parts of the project are left untouched.
		 */
		public void applyProfile(String profile, Element e) throws Exception {
			// Limita la potatura all'elemento WebModel 
			Element webModel = (Element) e.selectSingleNode("WebModel");
			for (Iterator<?> i = webModel.selectNodes("SiteView|ModuleView|ServiceView").iterator(); i.hasNext();) {
				RunningProfileHelper.applyProfile(profile, (Element) i.next());
			}
		}
	}
	
	private static class SiteViewProfiler extends Profiler {
		
		/**
		 * A site view is kept or dropped as a whole; its content is not examined.
		 */
		public void applyProfile(String profile, Element e) throws Exception {
			// Potatura dell'elemento 
			if (!accept(profile, e)) {
				removeElement(e);
			}
		}
	}

	private static class ModuleViewProfiler extends Profiler {
		
		public void applyProfile(String profile, Element e) throws Exception {
			// Potatura dei sotto-elementi del package del module view 
			for (Iterator<?> i = e.selectNodes("ModulePackage").iterator(); i.hasNext();) {
				Element modulePackage = (Element) i.next();
				if (!accept(profile, modulePackage)) {
					removeElement(modulePackage);
				} else {
					// A kept package goes through this same method, so its nested packages and
					// modules are pruned as well.
					applyProfile(profile, modulePackage);
				}
			}
			// Potatura dei sotto-elementi non package del module view 
			for (Iterator<?> i = e.selectNodes("ContentModule|HybridModule|OperationModule").iterator(); i.hasNext();) {
				Element module = (Element) i.next();
				if (!accept(profile, module)) {
					removeElement(module);
				}
			}
		}
	}

	private static class ServiceViewProfiler extends Profiler {
		
		public void applyProfile(String profile, Element e) throws Exception {
			// Potatura dei sotto-elementi del service view 
			for (Iterator<?> i = e.selectNodes("Job|Port").iterator(); i.hasNext();) {
				Element module = (Element) i.next();
				if (!accept(profile, module)) {
					removeElement(module);
				}
			}
		}
	}
}
