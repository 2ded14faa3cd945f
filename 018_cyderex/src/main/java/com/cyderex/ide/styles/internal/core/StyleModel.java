/*
 * Builds the style model on demand from the workspace and keeps no state. getStyleProjects scans
 * all projects, keeping open ones with the style nature that are available to the given projects.
 * Every other query rebuilds that list and then walks the style directories on disk, so each call
 * sees current files but repeats the whole scan. Returned StyleProject, ElementLayout and
 * StylePage objects are new on every call. Name lookups compare with equals against names of the
 * form style, slash, path without suffix.
 */
package com.cyderex.ide.styles.internal.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;

/**
 * The style model read from the workspace on each call: every open project with the style nature.
 * The files of a style are laid out as the generator (LayoutUtils, StyleUtils) reads them:
 * <path>.<suffix>.template for a layout, Units/<unit type>/<name>.unit.template for a unit layout,
 * <path>.<suffix>.page for a special page; names are "<style>/<path>".
 */
public class StyleModel implements IStyleModel {

	/**
	 * Only projects carrying this nature count as styles.
	 */
	public static final String NATURE_ID = "com.cyderex.ide.styles.wrstylenature"; //$NON-NLS-1$

	/**
	 * Unit layouts live under this folder at the style root; listFiles skips it there, so they
	 * never appear as ordinary layouts.
	 */
	private static final String UNITS_FOLDER = "Units"; //$NON-NLS-1$
	private static final String TEMPLATE = ".template"; //$NON-NLS-1$
	private static final String PAGE = ".page"; //$NON-NLS-1$

	public List<IStyleProject> getStyleProjects(IProject[] referencedProjects) {
		List<IStyleProject> styleProjects = new ArrayList<IStyleProject>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (isStyleProject(project)) {
				StyleProject styleProject = new StyleProject(project);
				// Null referencedProjects is passed on to isAvailable, which the interface defines
				// as any project.
				if (styleProject.isAvailable(referencedProjects)) {
					styleProjects.add(styleProject);
				}
			}
		}
		return styleProjects;
	}

	private static boolean isStyleProject(IProject project) {
		try {
			// isOpen is checked first because hasNature fails on a closed project. A nature that
			// cannot be read also counts as not a style.
			return project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	public List<String> getStyleProjectNames(IProject[] referencedProjects) {
		List<String> names = new ArrayList<String>();
		for (IStyleProject styleProject : getStyleProjects(referencedProjects)) {
			names.add(styleProject.getName());
		}
		return names;
	}

	public IStyleProject getStyleProject(String name, IProject[] referencedProjects) {
		for (IStyleProject styleProject : getStyleProjects(referencedProjects)) {
			// Names compare exactly, case included. With duplicate names, the first project listed
			// wins.
			if (styleProject.getName().equals(name)) {
				return styleProject;
			}
		}
		return null;
	}

	public IStyleProject getStyleProjectByAbsolutePath(String absolutePath, IProject[] referencedProjects) {
		for (IStyleProject styleProject : getStyleProjects(referencedProjects)) {
			// Paths compare as Path objects, segment by segment, rather than as raw strings.
			if (new Path(styleProject.getAbsolutePath()).equals(new Path(absolutePath))) {
				return styleProject;
			}
		}
		return null;
	}

	public IStyleModelElement getElementByResource(IResource resource) {
		// Only a project resource maps to a style, so a file or folder inside a style project
		// gives null; callers pass the file's project. Availability is not checked here.
		if (resource instanceof IProject && isStyleProject((IProject) resource)) {
			return new StyleProject((IProject) resource);
		}
		return null;
	}

	public List<String> getNamesAndAbsolutePaths(IProject[] referencedProjects) {
		List<String> namesAndPaths = new ArrayList<String>();
		for (IStyleProject styleProject : getStyleProjects(referencedProjects)) {
			// Two entries per style, name first: Default at /a and Blue at /b give Default, /a,
			// Blue, /b.
			namesAndPaths.add(styleProject.getName());
			namesAndPaths.add(styleProject.getAbsolutePath());
		}
		return namesAndPaths;
	}

	public List<String> getElementLayoutNames(IElementLayout.Type type, IProject[] referencedProjects) {
		List<String> names = new ArrayList<String>();
		for (IElementLayout layout : getElementLayouts(type, referencedProjects)) {
			names.add(layout.getName());
		}
		return names;
	}

	public List<String> getUnitLayoutNames(String unitTypeName, IProject[] referencedProjects) {
		List<String> names = new ArrayList<String>();
		for (IElementLayout layout : getUnitLayouts(unitTypeName, referencedProjects)) {
			names.add(layout.getName());
		}
		return names;
	}

	public Collection<String> getStylePageNames(IStylePage.Type type, IProject[] referencedProjects) {
		List<String> names = new ArrayList<String>();
		for (IStylePage page : getStylePages(type, referencedProjects)) {
			names.add(page.getName());
		}
		return names;
	}

	public IElementLayout getElementLayout(String name, IElementLayout.Type type, IProject[] referencedProjects) {
		for (IElementLayout layout : getElementLayouts(type, referencedProjects)) {
			// Each lookup walks every layout of the type in every style and returns the first
			// match. Names begin with the style name, so only two styles with the same name can
			// collide.
			if (layout.getName().equals(name)) {
				return layout;
			}
		}
		return null;
	}

	public IElementLayout getUnitLayout(String unitTypeName, String name, IProject[] referencedProjects) {
		for (IElementLayout layout : getUnitLayouts(unitTypeName, referencedProjects)) {
			if (layout.getName().equals(name)) {
				return layout;
			}
		}
		return null;
	}

	public IStylePage getStylePage(String name, IStylePage.Type type, IProject[] referencedProjects) {
		for (IStylePage page : getStylePages(type, referencedProjects)) {
			if (page.getName().equals(name)) {
				return page;
			}
		}
		return null;
	}

	private List<IElementLayout> getElementLayouts(IElementLayout.Type type, IProject[] referencedProjects) {
		List<IElementLayout> layouts = new ArrayList<IElementLayout>();
		for (IStyleProject styleProject : getStyleProjects(referencedProjects)) {
			layouts.addAll(getElementLayouts(styleProject, type));
		}
		return layouts;
	}

	/** The layouts of one type in a style (unit layouts: those of every unit type). */
	public static List<IElementLayout> getElementLayouts(IStyleProject styleProject, IElementLayout.Type type) {
		List<IElementLayout> layouts = new ArrayList<IElementLayout>();
		// FIELD gives .field.template.
		String suffix = '.' + type.getSuffix() + TEMPLATE;
		// The suffix walk skips Units at the top, so unit layouts are gathered from each unit type
		// folder instead.
		if (type == IElementLayout.Type.UNIT) {
			for (File unitDir : getUnitTypeDirectories(styleProject)) {
				addUnitLayouts(styleProject, unitDir, layouts);
			}
		} else {
			// File common/main.field.template in style Default gives the name Default/common/main
			// and the relative path common/main.field.template.
			for (String path : listFiles(new File(styleProject.getAbsolutePath()), "", suffix)) { //$NON-NLS-1$
				layouts.add(new ElementLayout(styleProject, type, styleProject.getName() + '/'
						+ StringUtils.removeEnd(path, suffix), path));
			}
		}
		return layouts;
	}

	/** The folders Units/<unit type> of a style. */
	public static List<File> getUnitTypeDirectories(IStyleProject styleProject) {
		List<File> unitDirs = new ArrayList<File>();
		// A missing Units folder makes listFiles return null, which is treated as no unit types.
		File[] files = new File(styleProject.getAbsolutePath(), UNITS_FOLDER).listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.isDirectory()) {
				unitDirs.add(file);
			}
		}
		return unitDirs;
	}

	/** The unit layouts of the folder Units/<unit type> of a style. */
	public static List<IElementLayout> getUnitLayouts(IStyleProject styleProject, String unitTypeName) {
		List<IElementLayout> layouts = new ArrayList<IElementLayout>();
		// An unknown unit type is a missing folder, so it gives an empty list.
		addUnitLayouts(styleProject, new File(new File(styleProject.getAbsolutePath(), UNITS_FOLDER), unitTypeName), layouts);
		return layouts;
	}

	private List<IElementLayout> getUnitLayouts(String unitTypeName, IProject[] referencedProjects) {
		List<IElementLayout> layouts = new ArrayList<IElementLayout>();
		for (IStyleProject styleProject : getStyleProjects(referencedProjects)) {
			layouts.addAll(getUnitLayouts(styleProject, unitTypeName));
		}
		return layouts;
	}

	private static void addUnitLayouts(IStyleProject styleProject, File unitDir, List<IElementLayout> layouts) {
		String suffix = '.' + IElementLayout.Type.UNIT.getSuffix() + TEMPLATE;
		File[] files = unitDir.listFiles();
		for (File file : files == null ? new File[0] : files) {
			// Only files directly in the unit folder are taken; subfolders are not searched.
			if (file.isFile() && file.getName().endsWith(suffix)) {
				// Unlike other layouts, the name leaves out the unit type folder.
				// Units/Table/simple.unit.template in Default gives Default/simple, so when all
				// unit types are listed the same name can appear once per unit type.
				layouts.add(new ElementLayout(styleProject, IElementLayout.Type.UNIT, styleProject.getName() + '/'
						+ StringUtils.removeEnd(file.getName(), suffix), UNITS_FOLDER + '/' + unitDir.getName() + '/'
						+ file.getName()));
			}
		}
	}

	private List<IStylePage> getStylePages(IStylePage.Type type, IProject[] referencedProjects) {
		List<IStylePage> pages = new ArrayList<IStylePage>();
		for (IStyleProject styleProject : getStyleProjects(referencedProjects)) {
			pages.addAll(getStylePages(styleProject, type));
		}
		return pages;
	}

	/** The special pages of one type in a style. */
	public static List<IStylePage> getStylePages(IStyleProject styleProject, IStylePage.Type type) {
		List<IStylePage> pages = new ArrayList<IStylePage>();
		String suffix = '.' + type.getSuffix() + PAGE;
		for (String path : listFiles(new File(styleProject.getAbsolutePath()), "", suffix)) { //$NON-NLS-1$
			// login/form.login.page in style Default gives Default/login/form.
			pages.add(new StylePage(styleProject, type, styleProject.getName() + '/' + StringUtils.removeEnd(path, suffix)));
		}
		return pages;
	}

	/** The paths (relative, with '/') of the files ending with suffix, outside the Units folder. */
	public static List<String> listFiles(File dir, String prefix, String suffix) {
		List<String> paths = new ArrayList<String>();
		File[] files = dir.listFiles();
		// A directory that cannot be listed adds nothing.
		for (File file : files == null ? new File[0] : files) {
			if (file.isDirectory()) {
				// Units is skipped only at the top level, where the prefix is empty, so a nested
				// folder named Units is still searched. Folders whose names start with a dot are
				// never entered.
				if (!(prefix.length() == 0 && file.getName().equals(UNITS_FOLDER)) && !file.getName().startsWith(".")) { //$NON-NLS-1$
					paths.addAll(listFiles(file, prefix + file.getName() + '/', suffix));
				}
			} else if (file.getName().endsWith(suffix)) {
				// The prefix carries the folders walked so far, so main.field.template inside
				// common becomes common/main.field.template.
				paths.add(prefix + file.getName());
			}
		}
		return paths;
	}
}
