/*
 * Keeps an in-memory unit model in step with two sources: bundles that contribute to the
 * unitDefinition extension point, read straight from the file system, and open workspace projects
 * that carry the units nature, read through Eclipse resources. init must run first; it fills the
 * model from both sources and then subscribes to workspace events. During each event, the delta
 * visitor sends project, folder and file changes to add, remove and update methods. These change
 * the model and append UnitModelElementDelta entries to a shared pending list. processModelChanges
 * then hands that list to listeners as one UnitModelChangedEvent. A unit type is a folder under a
 * Units folder holding Unit.xml, with optional Images (.png icons) and Layout (.unit.template
 * files plus Layout.xml) subfolders.
 */
package com.cyderex.ide.units.core;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.units.internal.core.UnitModel;
import com.cyderex.ide.units.internal.core.UnitProject;
import com.cyderex.ide.units.internal.core.UnitType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

public class UnitModelManager implements IResourceChangeListener,
		IResourceDeltaVisitor {

	/**
	 * Matches by case-sensitive name suffix only. It is used solely for the Images folders of
	 * contributing bundles; workspace icons are filtered through IResource checks instead.
	 */
	private static final FilenameFilter PNG_FILE_FILTER = new FilenameFilter() {

		public boolean accept(File dir, String name) {
			return name.endsWith(".png");
		}

	};

	/**
	 * The suffix filter also accepts directories whose names end in the suffix, which is why the
	 * layout loop in init still checks isFile.
	 */
	private FileFilter UNIT_LAYOUT_FILTER = new SuffixFileFilter(
			".unit.template");

	/**
	 * Created in init, so getUnitModel returns null before init has run.
	 */
	private UnitModel unitModel;

	/**
	 * Pending changes gathered while one resource event is handled and emptied by
	 * processModelChanges. Calls made with registerDelta or registerDeltas false, as during init,
	 * add nothing here, so the initial load fires no events.
	 */
	private List<UnitModelElementDelta> deltas = new ArrayList<UnitModelElementDelta>();

	/**
	 * Holds each listener at most once, because addModelChangedListener checks contains before
	 * adding.
	 */
	private List<IUnitModelChangedListener> listeners = new ArrayList<IUnitModelChangedListener>();

	/**
	 * Bundle units are loaded first, then workspace projects, and the workspace listener is
	 * registered last. Deltas are therefore only processed once the initial scan has finished.
	 */
	public void init() {
		unitModel = new UnitModel();

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry
				.getExtensionPoint("com.cyderex.ide.units.unitDefinition");
		// Bundle units are skipped entirely when the extension point is absent or when the system
		// property wr.excludePlugInUnits is exactly the string "true"; the comparison is
		// case-sensitive.
		if (point != null && !"true".equals(System.getProperty("wr.excludePlugInUnits"))) {
			IExtension[] extensions = point.getExtensions();
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] configElements = extensions[i]
						.getConfigurationElements();
				for (int j = 0; j < configElements.length; j++) {
					// Only configuration elements named "units" count. None of their attributes
					// are read; the contributing bundle is what gets scanned.
					if ("units".equals(configElements[j].getName())) {
						IContributor contributor = configElements[j]
								.getContributor();
						Bundle pluginBundle = Platform.getBundle(contributor
								.getName());
						// Finding the empty path gives the bundle root URL, and resolve turns it
						// into a local URL so that getFile yields a directory path. If resolve
						// throws, the error is logged and the unresolved URL is used.
						URL pluginURL = FileLocator.find(pluginBundle,
								new Path(""), null);
						try {
							pluginURL = FileLocator.resolve(pluginURL);
						} catch (IOException e) {
							WRUIStartupPlugin.logException(
									e,
									"Could not read units from plug-in: "
											+ contributor.getName(),
									"com.cyderex.ide.units");
						}
						File pluginDir = new File(pluginURL.getFile());
						// The display name comes from the Bundle-Name header, falling back to the
						// symbolic name when the header is missing. For example, a bundle without
						// Bundle-Name shows its symbolic name for both names.
						Object bundleName = pluginBundle.getHeaders().get(
								"Bundle-Name");
						String internalName = pluginBundle.getSymbolicName();
						String externalName = bundleName != null ? StringUtils
								.defaultString(bundleName.toString())
								: internalName;
						UnitProject unitProject = new UnitProject(
								internalName, externalName, pluginDir
										.getAbsolutePath(), unitModel, unitModel);
						unitModel.addUnitProject(unitProject);
						// findEntries with recurse false lists only the direct children of the
						// bundle's Units directory. It returns null when there are none, hence the
						// null check.
						Enumeration entries = pluginBundle.findEntries(
								"Units", "*", false);
						if (entries != null) {
							while (entries.hasMoreElements()) {
								URL url = (URL) entries.nextElement();
								try {
									url = FileLocator.resolve(url);
									File folder = new File(url.getFile());
									// Entries that are not directories, or that lack a Unit.xml
									// file, are passed over without any message.
									if (isUnitTypeFolder(folder)) {
										UnitType unitType = new UnitType(folder
												.getName(), folder
												.getAbsolutePath(), unitModel,
												unitProject);
										unitProject.addUnitType(unitType);
										// Unit.xml is parsed before icons and layouts are
										// gathered. Deltas are off here because this is part of
										// the initial load.
										setUnitTypeConfiguration(unitType,
												folder, false);
										File imagesFolder = new File(folder,
												"Images");
										if (imagesFolder.exists()
												&& imagesFolder.isDirectory()) {
											File[] iconFiles = imagesFolder
													.listFiles(PNG_FILE_FILTER);
											for (int k = 0; k < iconFiles.length; k++) {
												unitModel.registerIcon(
														unitType, iconFiles[k]);
											}
										}
										File layoutFolder = new File(folder,
												"Layout");
										if (layoutFolder.exists()
												&& layoutFolder.isDirectory()) {
											File[] layoutFiles = layoutFolder
													.listFiles(UNIT_LAYOUT_FILTER);
											for (int k = 0; k < layoutFiles.length; k++) {
												if (layoutFiles[k].isFile()) {
													String name = layoutFiles[k]
															.getName();
													// Strips the 14-character ".unit.template" suffix.
													// For example, "Main.unit.template" (18 chars)
													// becomes substring(0, 4), which is "Main".
													unitType
															.addLayoutName(name
																	.substring(
																			0,
																			name
																					.length()
																					- ".unit.template"
																							.length()));
												}
											}
											// Layout.xml is read only when a Layout directory
											// exists; without one, neither the read nor the reset
											// step runs for this type.
											setLayoutConfiguration(unitType,
													layoutFolder, false);
										}
									}
								} catch (IOException e) {
									WRUIStartupPlugin.logException(
											e,
											"Could not read units from plug-in: "
													+ contributor.getName(),
											"com.cyderex.ide.units");
								}
							}
						}
					}
				}
			}
		}
		// Only projects that are open and carry the units nature are loaded, because isUnitProject
		// requires both; closed projects are picked up later through the OPEN flag in
		// handleProjectDelta.
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject[] projects = workspace.getRoot().getProjects();
		for (int i = 0; i < projects.length; i++) {
			if (isUnitProject(projects[i])) {
				addUnitProject(projects[i], false);
			}
		}
		// POST_CHANGE brings the resource delta after the workspace has changed, and PRE_CLOSE
		// fires before a project is closed or deleted. No other event type reaches
		// resourceChanged.
		workspace.addResourceChangeListener(this,
				IResourceChangeEvent.POST_CHANGE
						| IResourceChangeEvent.PRE_CLOSE);
	}

	/**
	 * Only stops further updates; the model built so far stays in place.
	 */
	public void shutdown() {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.removeResourceChangeListener(this);
	}

	public IUnitModel getUnitModel() {
		return unitModel;
	}

	/**
	 * Whatever the branch, the deltas collected during one event are delivered together at the
	 * end. If the delta walk throws, the error is logged and the deltas gathered up to that point
	 * are still sent.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		switch (event.getType()) {
		case IResourceChangeEvent.POST_CHANGE:
			try {
				event.getDelta().accept(this);
			} catch (CoreException e) {
				WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.units");
			}
			processModelChanges();
			break;
		case IResourceChangeEvent.PRE_CLOSE:
			// For PRE_CLOSE the event resource is the project being closed. removeUnitProject
			// ignores projects that are not in the model, so non-unit projects pass through
			// harmlessly.
			IProject project = (IProject) event.getResource();
			removeUnitProject(project);
			processModelChanges();
			break;
		}
	}

	/**
	 * The project element is added to the model before updateExternalName runs, because that
	 * method finds it through getElementByResource. findUnitTypes builds fresh UnitType objects,
	 * and only those for which setUnitTypeConfiguration returns true join the project. That result
	 * is true whenever Unit.xml could be opened, even if its XML then fails to parse.
	 */
	private void addUnitProject(IProject project, boolean registerDelta) {
		UnitProject unitProject = new UnitProject(project, project
				.getLocation().toFile().getAbsolutePath(), unitModel, unitModel);
		unitModel.addUnitProject(unitProject);
		updateExternalName(project.getFile(new Path("META-INF/MANIFEST.MF")),
				false);
		for (IUnitType unitType : findUnitTypes(unitProject)) {
			boolean parsed = setUnitTypeConfiguration((UnitType) unitType,
					false);
			if (parsed) {
				unitProject.addUnitType(unitType);
				// Only accessible .png files placed directly in Images are registered. A
				// CoreException while listing the folder skips the remaining icons without any
				// message.
				IFolder imagesFolder = unitType.getFolder().getFolder("Images");
				if (imagesFolder.isAccessible()) {
					try {
						IResource[] resources = imagesFolder.members();
						for (int i = 0; i < resources.length; i++) {
							if (resources[i] instanceof IFile
									&& resources[i].isAccessible()
									&& resources[i].getName()
											.endsWith(".png")) {
								unitModel.registerIcon(unitType,
										(IFile) resources[i]);
							}
						}
					} catch (CoreException e) {
					}
				}
				IFolder layoutFolder = unitType.getFolder().getFolder("Layout");
				if (layoutFolder.isAccessible()) {
					try {
						IResource[] members = layoutFolder.members();
						for (int j = 0; j < members.length; j++) {
							if (members[j] instanceof IFile) {
								IFile file = (IFile) members[j];
								String fileName = file.getName();
								if (fileName.endsWith(".unit.template")) {
									((UnitType) unitType).addLayoutName(fileName
											.substring(
													0,
													fileName.length()
															- ".unit.template"
																	.length()));
								}
							}
						}
						// Runs after all layout names are collected and inside the try block, so a
						// failure listing the Layout folder also skips the Layout.xml read.
						setLayoutConfiguration((UnitType) unitType, false);
					} catch (CoreException e) {
					}
				}
			}
		}
		// One ADDED delta covers the whole project. No separate deltas are recorded for its types,
		// icons or layouts.
		if (registerDelta) {
			deltas.add(new UnitModelElementDelta(unitProject, UnitModelElementDelta.ADDED));
		}
	}

	/**
	 * Reached for a new unit folder or a new Unit.xml. The project is found as the folder's
	 * grandparent (type folder, then Units, then project). Unlike addUnitProject, the type is
	 * added even when Unit.xml could not be opened. One ADDED delta is recorded for the type, and
	 * the configuration calls here record none.
	 */
	private void addUnitType(IFolder folder) {
		IProject project = (IProject) folder.getParent().getParent();
		UnitProject unitProject = (UnitProject) unitModel
				.getElementByResource(project);
		UnitType unitType = new UnitType(folder, folder.getLocation().toFile()
				.getAbsolutePath(), unitModel, unitProject);
		setUnitTypeConfiguration(unitType, false);
		IFolder imagesFolder = folder.getFolder("Images");
		if (imagesFolder.isAccessible()) {
			try {
				IResource[] resources = imagesFolder.members();
				for (int i = 0; i < resources.length; i++) {
					if (resources[i] instanceof IFile
							&& resources[i].isAccessible()
							&& resources[i].getName().endsWith(".png")) {
						unitModel.registerIcon(unitType, (IFile) resources[i]);
					}
				}
			} catch (CoreException e) {
			}
		}
		unitProject.addUnitType(unitType);
		IFolder layoutFolder = unitType.getFolder().getFolder("Layout");
		if (layoutFolder.isAccessible()) {
			try {
				IResource[] members = layoutFolder.members();
				for (int j = 0; j < members.length; j++) {
					if (members[j] instanceof IFile) {
						IFile file = (IFile) members[j];
						String fileName = file.getName();
						if (fileName.endsWith(".unit.template")) {
							unitType.addLayoutName(fileName.substring(0,
									fileName.length() - ".unit.template"
											.length()));
						}
					}
				}
				setLayoutConfiguration(unitType, false);
			} catch (CoreException e) {
			}
		}
		deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.ADDED));
	}

	/**
	 * The icon's unit type is the grandparent folder (icon, Images, type folder). Registering it
	 * produces a CHANGED delta on the type rather than a delta for the icon.
	 */
	private void addIcon(IFile file) {
		IFolder unitFolder = (IFolder) file.getParent().getParent();
		IUnitType unitType = (IUnitType) unitModel
				.getElementByResource(unitFolder);
		unitModel.registerIcon(unitType, file);
		deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.CHANGED));
	}

	/**
	 * Adds only the layout name, using the same suffix stripping as init; Layout.xml is not
	 * re-read here.
	 */
	private void addLayoutFile(IFile file) {
		IFolder unitFolder = (IFolder) file.getParent().getParent();
		UnitType unitType = (UnitType) unitModel
				.getElementByResource(unitFolder);
		String fileName = file.getName();
		unitType.addLayoutName(fileName.substring(0, fileName.length()
				- ".unit.template".length()));
		deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.CHANGED));
	}

	/**
	 * Acts only when the model knows the project and reports it removed. The images of each type
	 * are unregistered and the type detached before a single REMOVED delta is recorded for the
	 * project.
	 */
	private void removeUnitProject(IProject project) {
		UnitProject unitProject = (UnitProject) unitModel
				.getElementByResource(project);
		if (unitProject != null) {
			boolean removed = unitModel.removeUnitProject(unitProject);
			if (removed) {
				for (IUnitType unitType : unitProject.getUnitTypes()) {
					unitModel.unregisterImages(unitType);
					unitProject.removeUnitType(unitType);
				}
				deltas.add(new UnitModelElementDelta(unitProject, UnitModelElementDelta.REMOVED));
			}
		}
	}

	/**
	 * Needs both the type and its project to be present in the model. A REMOVED delta is recorded
	 * only when the project reports that it actually removed the type.
	 */
	private void removeUnitType(IFolder folder) {
		IUnitType unitType = (IUnitType) unitModel
				.getElementByResource(folder);
		UnitProject unitProject = (UnitProject) unitModel
				.getElementByResource(folder.getProject());
		if (unitType != null && unitProject != null) {
			unitModel.unregisterImages(unitType);
			boolean removed = unitProject.removeUnitType(unitType);
			if (removed) {
				deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.REMOVED));
			}
		}
	}

	/**
	 * Images are keyed by file name without the extension. For example, deleting "run.png"
	 * unregisters "run" from the type found two levels up.
	 */
	private void removeIcon(IFile file) {
		IFolder unitFolder = (IFolder) file.getParent().getParent();
		IUnitType unitType = (IUnitType) unitModel
				.getElementByResource(unitFolder);
		unitModel.unregisterImage(unitType, file.getName().substring(0,
				file.getName().length() - ".png".length()));
		deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.CHANGED));
	}

	/**
	 * Mirrors addLayoutFile. For example, deleting "Main.unit.template" removes the name "Main".
	 */
	private void removeUnitLayout(IFile file) {
		IFolder unitFolder = (IFolder) file.getParent().getParent();
		UnitType unitType = (UnitType) unitModel
				.getElementByResource(unitFolder);
		String fileName = file.getName();
		unitType.removeLayoutName(fileName.substring(0, fileName.length()
				- ".unit.template".length()));
		deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.CHANGED));
	}

	/**
	 * Re-registers the changed file under the same type so the model picks up the new image, then
	 * marks the type CHANGED.
	 */
	private void updateIcon(IFile file) {
		IFolder unitFolder = (IFolder) file.getParent().getParent();
		IUnitType unitType = (IUnitType) unitModel
				.getElementByResource(unitFolder);
		unitModel.registerIcon(unitType, file);
		deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.CHANGED));
	}

	/**
	 * The old name is saved first for comparison, then cleared, so a manifest that is missing or
	 * unreadable leaves an empty name. An empty or absent Bundle-Name falls back to the internal
	 * name. For example, removing Bundle-Name from a manifest switches the name to the internal
	 * name, and because that differs from the old value, a CHANGED delta is recorded when
	 * registerDelta is true.
	 */
	private void updateExternalName(IFile manifestFile, boolean registerDelta) {
		UnitProject unitProject = (UnitProject) getUnitModel()
				.getElementByResource(manifestFile.getProject());
		String oldExternalName = StringUtils.defaultString(unitProject
				.getExternalName());
		unitProject.setExternalName("");
		if (manifestFile.exists()) {
			InputStream inStream = null;
			try {
				inStream = manifestFile.getContents();
				Manifest manifest = new Manifest(inStream);
				unitProject.setExternalName(manifest.getMainAttributes()
						.getValue("Bundle-Name"));
			} catch (IOException e) {
			} catch (CoreException e) {
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
		if (StringUtils.isEmpty(unitProject.getExternalName())) {
			unitProject.setExternalName(unitProject.getInternalName());
		}
		if (registerDelta
				&& !oldExternalName.equals(unitProject.getExternalName())) {
			deltas.add(new UnitModelElementDelta(unitProject, UnitModelElementDelta.CHANGED));
		}
	}

	/**
	 * isOpen is checked first because hasNature throws on a closed project. Any CoreException
	 * counts as "not a unit project".
	 */
	private boolean isUnitProject(IProject project) {
		try {
			if (project.isOpen()
					&& project.hasNature("com.cyderex.ide.units.wrunitsnature")) {
				return true;
			}
			return false;
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * A folder qualifies only if its parent is the Units folder directly under a unit project and
	 * Unit.xml exists in it now. A folder created before its Unit.xml therefore does not qualify
	 * yet; the later ADDED delta for Unit.xml triggers addUnitType in handleFileDelta.
	 */
	private boolean isUnitTypeFolder(IFolder folder) {
		if (!(folder.getParent() instanceof IFolder)) {
			return false;
		}
		boolean inUnitsFolder = isUnitsContainerFolder((IFolder) folder
				.getParent());
		if (!inUnitsFolder) {
			return false;
		}
		return folder.getFile("Unit.xml").exists();
	}

	/**
	 * For bundle directories, only the parent's name is checked, not where that Units directory
	 * sits inside the bundle.
	 */
	private boolean isUnitTypeFolder(File folder) {
		if (!folder.isDirectory()) {
			return false;
		}
		if (!folder.getParentFile().getName().equals("Units")) {
			return false;
		}
		File unitFile = new File(folder, "Unit.xml");
		if (unitFile.isFile() && unitFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * A Units container must be named exactly "Units", sit directly under a project, and that
	 * project must be an open unit project.
	 */
	private boolean isUnitsContainerFolder(IFolder folder) {
		if (!folder.getName().equals("Units")) {
			return false;
		}
		if (!(folder.getParent() instanceof IProject)) {
			return false;
		}
		return isUnitProject((IProject) folder.getParent());
	}

	/**
	 * Checks the path one level up: a Layout folder counts only inside a qualifying unit type
	 * folder.
	 */
	private boolean isLayoutFolder(IFolder folder) {
		if (!folder.getName().equals("Layout")) {
			return false;
		}
		if (!(folder.getParent() instanceof IFolder)) {
			return false;
		}
		return isUnitTypeFolder((IFolder) folder.getParent());
	}

	/**
	 * Example chain: project/Units/Button/Layout/Main.unit.template passes when Layout's parent
	 * Button qualifies through isUnitTypeFolder, and so on up to the project nature.
	 */
	private boolean isLayoutFile(IFile file) {
		if (!file.getName().endsWith(".unit.template")) {
			return false;
		}
		if (!(file.getParent() instanceof IFolder)) {
			return false;
		}
		return isLayoutFolder((IFolder) file.getParent());
	}

	/**
	 * Example: project/Units/Button/Images/run.png qualifies only if Button holds Unit.xml, sits
	 * in Units directly under the project, and the project has the units nature.
	 */
	private boolean isIconFile(IFile file) {
		if (!file.getName().endsWith(".png")) {
			return false;
		}
		if (!(file.getParent() instanceof IFolder)) {
			return false;
		}
		IFolder parentFolder = (IFolder) file.getParent();
		if (!parentFolder.getName().equals("Images")) {
			return false;
		}
		if (!(parentFolder.getParent() instanceof IFolder)) {
			return false;
		}
		return isUnitTypeFolder((IFolder) parentFolder.getParent());
	}

	/**
	 * Only the manifest at the project's own META-INF/MANIFEST.MF in a unit project counts; copies
	 * nested deeper are ignored.
	 */
	private boolean isManifest(IFile file) {
		if (!file.getName().equals("MANIFEST.MF")) {
			return false;
		}
		if (!(file.getParent() instanceof IFolder)) {
			return false;
		}
		IFolder parentFolder = (IFolder) file.getParent();
		if (!parentFolder.getName().equals("META-INF")) {
			return false;
		}
		if (!(parentFolder.getParent() instanceof IProject)) {
			return false;
		}
		return isUnitProject((IProject) parentFolder.getParent());
	}

	/**
	 * Returns new UnitType objects that are not yet registered in the model. It returns an empty
	 * immutable list when the Units folder is missing or cannot be listed.
	 */
	public List<IUnitType> findUnitTypes(IUnitProject unitProject) {
		IFolder unitsFolder = unitProject.getProject().getFolder("Units");
		if (unitsFolder.exists()) {
			try {
				IResource[] members = unitsFolder.members();
				List<IUnitType> unitList = new ArrayList<IUnitType>(
						members.length);
				for (int i = 0; i < members.length; i++) {
					if (members[i] instanceof IFolder) {
						IFolder unitFolder = (IFolder) members[i];
						if (isUnitTypeFolder(unitFolder)) {
							unitList.add(new UnitType(unitFolder, unitFolder
									.getLocation().toFile().getAbsolutePath(),
									unitModel, unitProject));
						}
					}
				}
				return unitList;
			} catch (CoreException e) {
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns false when Unit.xml is not accessible or its contents cannot be opened, and true
	 * otherwise. Parse errors are handled inside the stream overload and do not change this
	 * result. The finally block closes the stream on every path, including the early return.
	 */
	private boolean setUnitTypeConfiguration(UnitType unitType,
			boolean registerDeltas) {
		IFile file = unitType.getFolder().getFile("Unit.xml");
		if (file.isAccessible()) {
			InputStream inStream = null;
			try {
				inStream = file.getContents();
				setUnitTypeConfiguration(unitType, inStream, registerDeltas);
			} catch (CoreException e) {
				return false;
			} finally {
				IOUtils.closeQuietly(inStream);
			}
			return true;
		}
		return false;
	}

	/**
	 * The path Layout/Layout.xml is resolved relative to the type folder. A missing or unreadable
	 * file leads to resetLayoutConfiguration instead of a parse.
	 */
	private void setLayoutConfiguration(UnitType unitType,
			boolean registerDeltas) {
		IFile file = unitType.getFolder().getFile("Layout/Layout.xml");
		if (file.isAccessible()) {
			InputStream inStream = null;
			try {
				inStream = file.getContents();
				setLayoutConfiguration(unitType, inStream, registerDeltas);
			} catch (CoreException e) {
				resetLayoutConfiguration(unitType, registerDeltas);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		} else {
			resetLayoutConfiguration(unitType, registerDeltas);
		}
	}

	/**
	 * Opening the file throws FileNotFoundException, an IOException, when Unit.xml is missing; it
	 * is ignored, and the type keeps no parsed configuration.
	 */
	private void setUnitTypeConfiguration(UnitType unitType, File unitFolder,
			boolean registerDeltas) {
		File unitFile = new File(unitFolder, "Unit.xml");
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(unitFile);
			setUnitTypeConfiguration(unitType, inStream, registerDeltas);
		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	private void setLayoutConfiguration(UnitType unitType, File unitFolder,
			boolean registerDeltas) {
		// DIR_SEPARATOR is the platform's separator character, so on Unix this builds the relative
		// path Layout/Layout.xml.
		File layoutFile = new File(unitFolder, "Layout" + IOUtils.DIR_SEPARATOR
				+ "Layout.xml");
		if (layoutFile.isFile()) {
			InputStream inStream = null;
			try {
				inStream = new FileInputStream(layoutFile);
				setLayoutConfiguration(unitType, inStream, registerDeltas);
			} catch (IOException e) {
				resetLayoutConfiguration(unitType, registerDeltas);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		} else {
			resetLayoutConfiguration(unitType, registerDeltas);
		}
	}

	/**
	 * setRootElement is called only when the root element is named Unit. Any other root, or a
	 * document that cannot be read, raises an exception that is caught here. The CHANGED delta is
	 * recorded whenever registerDeltas is true, whatever the parse result. SAXException covers
	 * setFeature, which declares it.
	 */
	private void setUnitTypeConfiguration(UnitType unitType,
			InputStream inStream, boolean registerDeltas) {
		try {
			SAXReader saxReader = new SAXReader();
			// external entities are not resolved
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxReader.read(inStream);
			Element rootElem = doc.getRootElement();
			if (rootElem == null) {
				throw new DocumentException("Expected <Unit> as root element");
			} else if (!rootElem.getName().equals("Unit")) {
				throw new DocumentException(
						"Expected <Unit> as root element but got: <"
								+ rootElem.getName() + '>');
			}
			unitType.setRootElement(rootElem);
		} catch (DocumentException e) {
		} catch (SAXException e) {
		}
		if (registerDeltas) {
			deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.CHANGED));
		}
	}

	/**
	 * Requires a root element named Layout. Read errors and a wrong root are caught here, and, as
	 * in the Unit.xml parser, the CHANGED delta depends only on registerDeltas.
	 */
	private void setLayoutConfiguration(UnitType unitType,
			InputStream inStream, boolean registerDeltas) {
		try {
			SAXReader saxReader = new SAXReader();
			// external entities are not resolved
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxReader.read(inStream);
			Element rootElem = doc.getRootElement();
			if (rootElem == null) {
				throw new DocumentException(
						"Expected <Layout> as root element");
			} else if (!rootElem.getName().equals("Layout")) {
				throw new DocumentException(
						"Expected <Layout> as root element but got: <"
								+ rootElem.getName() + '>');
			}
		} catch (DocumentException e) {
		} catch (SAXException e) {
		}
		if (registerDeltas) {
			deltas.add(new UnitModelElementDelta(unitType, UnitModelElementDelta.CHANGED));
		}
	}

	private void resetLayoutConfiguration(UnitType unitType,
			boolean registerDeltas) {
	}

	/**
	 * Uses equals through contains, so registering an equal listener twice leaves a single entry.
	 */
	public synchronized void addModelChangedListener(
			IUnitModelChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeModelChangedListener(
			IUnitModelChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The pending list is copied into the event and then cleared, so listeners get a snapshot and
	 * the next resource event starts from an empty list. No event is sent when nothing changed.
	 */
	private void processModelChanges() {
		if (deltas.size() == 0) {
			return;
		}

		UnitModelChangedEvent event = new UnitModelChangedEvent(
				new ArrayList<UnitModelElementDelta>(deltas));
		deltas.clear();

		for (IUnitModelChangedListener listener : listeners) {
			listener.unitModelChanged(event);
		}
	}

	/**
	 * The return value decides whether the workspace walks into the resource's children. Files
	 * have no children, so false. A null delta or another resource type, such as the workspace
	 * root, returns true so that projects below it are still visited.
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		if (delta != null) {
			IResource resource = delta.getResource();
			if (resource instanceof IProject) {
				return handleProjectDelta((IProject) resource, delta);
			} else if (resource instanceof IFolder) {
				return handleFolderDelta((IFolder) resource, delta);
			} else if (resource instanceof IFile) {
				handleFileDelta((IFile) resource, delta);
				return false;
			}
		}
		return true;
	}

	/**
	 * An ADDED project, or an open project with the OPEN flag, is loaded whole by addUnitProject,
	 * so its children are not visited. If it was already known or is not a unit project, the chain
	 * also ends at return false. For example, adding the units nature to an existing project
	 * arrives as CHANGED with DESCRIPTION; the project is then not in the model, so it is added
	 * with a delta.
	 */
	private boolean handleProjectDelta(IProject project, IResourceDelta delta) {
		if ((delta.getKind() & IResourceDelta.ADDED) != 0
				|| (project.isOpen() && (delta.getFlags() & (IResourceDelta.OPEN)) != 0)) {
			if (isUnitProject(project) && unitModel.getElementByResource(project) == null) {
				addUnitProject(project, true);
				return false;
			}
		} else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
			removeUnitProject(project);
			return false;
		} else if ((delta.getKind() & IResourceDelta.CHANGED) != 0
				&& (delta.getFlags() & IResourceDelta.DESCRIPTION) != 0) {
			if (isUnitProject(project) && unitModel.getElementByResource(project) == null) {
				addUnitProject(project, true);
				return false;
			} else if (!isUnitProject(project) && unitModel.getElementByResource(project) != null) {
				removeUnitProject(project);
				return false;
			}
			// still the same kind of project: the other changes under it that the same delta carries
			// (a unit made meanwhile) are read as in any change
			return isUnitProject(project);
		} else if (isUnitProject(project)) {
			return true;
		}
		return false;
	}

	/**
	 * A new unit folder is loaded whole, so descent stops. For a deleted folder, its Unit.xml no
	 * longer exists, so isUnitTypeFolder is usually false and the removal is picked up by the
	 * REMOVED delta of Unit.xml in handleFileDelta. A removed Units folder removes every known
	 * type of its project, then descends.
	 */
	private boolean handleFolderDelta(IFolder folder, IResourceDelta delta) {

		if ((delta.getKind() & IResourceDelta.ADDED) != 0) {
			if (isUnitTypeFolder(folder)) {
				addUnitType(folder);
				return false;
			}
		} else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
			if (isUnitTypeFolder(folder)) {
				removeUnitType(folder);
				return false;
			} else if (isUnitsContainerFolder(folder)) {
				UnitProject unitProject = (UnitProject) unitModel
						.getElementByResource(folder.getParent());
				for (IUnitType unitType : unitProject.getUnitTypes()) {
					removeUnitType(unitType.getFolder());
				}
				return true;
			}
		}
		return true;
	}

	/**
	 * The kind is tested as bits in the order ADDED, REMOVED, CHANGED. An added Unit.xml makes its
	 * folder qualify, so the folder is loaded as a new type. A removed Unit.xml skips the folder
	 * test because the file is already gone; removeUnitType ignores folders that are not in the
	 * model. A changed Unit.xml is re-parsed with a CHANGED delta, and a changed manifest records
	 * one only if the name differs.
	 */
	private void handleFileDelta(IFile file, IResourceDelta delta) {
		if ((delta.getKind() & IResourceDelta.ADDED) != 0) {
			if (file.getName().equals("Unit.xml")) {
				if (file.getParent() instanceof IFolder
						&& isUnitTypeFolder((IFolder) file.getParent())) {
					addUnitType((IFolder) file.getParent());
				}
			} else if (isLayoutFile(file)) {
				addLayoutFile(file);
			} else if (isIconFile(file)) {
				addIcon(file);
			} else if (isManifest(file)) {
				updateExternalName(file, true);
			}
		} else if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
			if (file.getName().equals("Unit.xml")) {
				if (file.getParent() instanceof IFolder) {
					removeUnitType((IFolder) file.getParent());
				}
			} else if (isLayoutFile(file)) {
				removeUnitLayout(file);
			} else if (isIconFile(file)) {
				removeIcon(file);
			} else if (isManifest(file)) {
				updateExternalName(file, true);
			}
		} else if ((delta.getKind() & IResourceDelta.CHANGED) != 0) {
			if (file.getName().equals("Unit.xml")) {
				IUnitModelElement modelElem = unitModel
						.getElementByResource(file.getParent());
				if (modelElem instanceof UnitType) {
					setUnitTypeConfiguration((UnitType) modelElem, true);
				}
			} else if (isIconFile(file)) {
				updateIcon(file);
			} else if (isManifest(file)) {
				updateExternalName(file, true);
			}
		}
	}

}
