/*
 * Turns a problem marker into quick-fix resolutions. The marker's file is mapped to a web project
 * model, whose root is queried with the marker's LOCATIONS XPath for the affected elements. The
 * first of those elements supplies the command stack. Each marker attribute named
 * "resolution.<index>" holds a generator class name, which is loaded, instantiated, given its id
 * and index, and asked for a resolution. extractAttributes reads a generator's parameters from
 * keys under "resolution.<index>.<id>". Errors are logged and yield an empty array.
 */
package com.cyderex.ide.ui.resources;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

/**
 * @see WorkbenchMarkerResolution
 * @see AbstractProjectMarkerResolutionGenerator
 */
public final class WRMarkerResolutionGenerator implements
		IMarkerResolutionGenerator {

	/**
	 * Shared empty result, also used as the type token for toArray.
	 */
	private static final WRWorkbenchMarkerResolution[] EMPTY_RESOLUTION_ARRAY = new WRWorkbenchMarkerResolution[0];

	/**
	 * Constructor.
	 */
	public WRMarkerResolutionGenerator() {
		super();
	}

	/**
	 * @param marker
	 * @see org.eclipse.ui.IMarkerResolutionGenerator#getResolutions(org.eclipse.core.resources.IMarker)
	 * @see WRWorkbenchMarkerResolution
	 */
	public final IMarkerResolution[] getResolutions(IMarker marker) {
		return getResolutionsForMarker(marker);
	}

	/**
	 * @param marker
	 * @param id
	 * @param index
	 * @return Attributes for specified ID and index.
	 * @throws CoreException
	 */
	public static final Map<String, String> extractAttributes(IMarker marker,
			String id, String index) throws CoreException {
		Map<String, String> attributes = new HashMap<String, String>();
		// With index "0" and id "p.Gen", the prefix is "resolution.0.p.Gen". The key
		// "resolution.0.p.Gen.attribute" is stored as "attribute", because the substring skips the
		// prefix and its following dot.
		String prefix = new StringBuilder("resolution.").append(index)
				.append('.').append(id).toString();
		for (Iterator i = marker.getAttributes().entrySet().iterator(); i
				.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			// The bare prefix key itself has no parameter name after it and is skipped.
			if (key.startsWith(prefix) && !key.equals(prefix)) {
				attributes.put(key.substring(prefix.length() + 1), entry
						.getValue().toString());
			}
		}
		return attributes;
	}

	/**
	 * Retrieves the <i>elements</i> stored in specified {@link IMarker marker}.
	 * 
	 * @param marker
	 * @return an empty list, if marker does not contain any elements; otherwise
	 *         {@link List list}
	 * @throws CoreException
	 */
	public static final List<IWebMLElement> retrieveElements(IMarker marker)
			throws CoreException {
		// The marker's resource is cast to IFile; any other resource type throws here, and
		// getResolutionsForMarker logs that.
		IFile projectFile = (IFile) marker.getResource();

		IWebProject webProject = (IWebProject) MFPlugin.getDefault().getModel(projectFile);
		// With no model or no LOCATIONS attribute, the marker points at no elements and an empty
		// list is returned.
		if (webProject == null)
			return Collections.EMPTY_LIST;

		String xpath = (String) marker.getAttribute("LOCATIONS");
		if (xpath == null)
			return Collections.EMPTY_LIST;

		return webProject.getRootElement().selectElements(xpath, null);
	}

	/**
	 * @param marker
	 * @return Resolutions.
	 */
	public static final WRWorkbenchMarkerResolution[] getResolutionsForMarker(
			IMarker marker) {
		try {
			List<IWebMLElement> elems = retrieveElements(marker);
			// Without elements there is no edit domain to take a command stack from.
			if (elems == null || elems.isEmpty()) {
				return EMPTY_RESOLUTION_ARRAY;
			}

			CommandStack cmdStack = MFUIPlugin.getDefault().getEditDomain(
					elems.get(0)).getCommandStack();

			List<ResolutionInfo> resolutionInfos = new ArrayList<ResolutionInfo>();
			for (Iterator i = marker.getAttributes().entrySet().iterator(); i
					.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				String key = (String) entry.getKey();
				String value = entry.getValue().toString();
				if (!key.startsWith("resolution."))
					continue;
				String index = key.substring("resolution.".length());
				// Keys with another dot after the index carry parameters or descriptions, not a
				// generator. "resolution.2" is kept with index "2";
				// "resolution.2.p.Gen.description" is skipped.
				if (index.indexOf('.') != -1)
					continue;
				// The attribute value is the generator class name. A class that cannot be loaded
				// throws and abandons every resolution for this marker.
				ResolutionInfo resolutionInfo = new ResolutionInfo(value, index);
				resolutionInfos.add(resolutionInfo);
			}
			if (resolutionInfos.isEmpty()) {
				return EMPTY_RESOLUTION_ARRAY;
			}

			List<WRWorkbenchMarkerResolution> resolutions = new ArrayList<WRWorkbenchMarkerResolution>();
			for (ResolutionInfo resolutionInfo : resolutionInfos) {
				WRWorkbenchMarkerResolution resolution = resolutionInfo
						.createResolutionGenerator().getResolution(marker,
								cmdStack);
				// A generator may decline by returning null, and then it simply adds nothing.
				if (resolution == null) {
					continue;
				}

				resolutions.add(resolution);
			}
			return resolutions.toArray(EMPTY_RESOLUTION_ARRAY);
		} catch (final CoreException e) {
			WRUIStartupPlugin.logException(e,
					"Unable to search problem's resolutions", "com.cyderex.ide.ui");
		} catch (final ClassNotFoundException e) {
			WRUIStartupPlugin.logException(e,
					"Unable to search problem's resolutions", "com.cyderex.ide.ui");
		} catch (final Throwable e) {
			WRUIStartupPlugin.logException(e,
					"Unable to search problem's resolutions", "com.cyderex.ide.ui");
		}
		return EMPTY_RESOLUTION_ARRAY;
	}

	/**
	 * @see IWebProjectMarkerResolutionGenerator
	 */
	private static final class ResolutionInfo {
		private String id;
		private String index;
		private Class resolutionClass;

		/**
		 * @param id
		 * @param index
		 * @throws ClassNotFoundException
		 * @see IWebProjectMarkerResolutionGenerator#setId(String)
		 * @see IWebProjectMarkerResolutionGenerator#setIndex(String)
		 */
		public ResolutionInfo(String id, String index)
				throws ClassNotFoundException {
			this.id = id;
			this.index = index;
			// The class is loaded with the class loader of this class.
			resolutionClass = Class.forName(id);
		}

		/**
		 * @return A new {@link IWebProjectMarkerResolutionGenerator generator}.
		 * @throws InstantiationException
		 * @throws IllegalAccessException
		 */
		public IWebProjectMarkerResolutionGenerator createResolutionGenerator()
				throws InstantiationException, IllegalAccessException {
			// newInstance needs a public no-argument constructor; the id and index are set before
			// the generator is handed out.
			IWebProjectMarkerResolutionGenerator gen = (IWebProjectMarkerResolutionGenerator) resolutionClass
					.newInstance();
			gen.setId(id);
			gen.setIndex(index);
			return gen;
		}
	}
}
