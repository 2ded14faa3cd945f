/*
 * Supplies the palette of a graph editor from the unit projects that the editor's root model
 * element references; those projects are fetched once in the constructor and reused by every later
 * call. Category keys are the projects' external names, sorted by priority and then by name, with
 * a fixed hidden set removed; each key is also its own label. For a key, the matching project's
 * unit types become flat or grouped creation tool entries, filtered by the subclass's isEnabled.
 * Each entry's factory yields an AddUnitCommand bound to this handler's editor.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.ui.commands.units.AddUnitCommand;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

public abstract class AbstractWebViewEditorPaletteHandler implements IMFDynamicPaletteHandler {
	/**
	 * Filled on the first call to getHiddenUnitProjects and read-only after that; its names are
	 * matched against project external names when category keys are built.
	 */
	private static Set<String> HIDDEN_UNIT_PROJECTS;

	private MFGraphEditor editor;

	/**
	 * Captured once at construction, so every palette query on this instance uses the same project
	 * list.
	 */
	private IProject[] referencedProjects = null;

	public AbstractWebViewEditorPaletteHandler(MFGraphEditor editor) {
		this.editor = editor;
		referencedProjects = MFUIPlugin.getDefault()
				.getReferencedProjects(editor.getRootModelElement());
	}

	public static final Set<String> getHiddenUnitProjects() {
		if (HIDDEN_UNIT_PROJECTS == null) {
			Set<String> set = new HashSet<String>();
			set.add("Module Units");

			HIDDEN_UNIT_PROJECTS = Collections.unmodifiableSet(set);
		}

		return HIDDEN_UNIT_PROJECTS;
	}

	public final List<String> getCategoryKeys() {
		return computeCategoryKeys(referencedProjects);
	}

	/**
	 * Ties on priority fall back to a case-insensitive name order, so priorities 1 "beta", 1
	 * "Alpha", 0 "Zeta" give Zeta, Alpha, beta. removeAll then drops every occurrence of a hidden
	 * name.
	 */
	public static final List<String> computeCategoryKeys(IProject[] referencedProjects) {
		List<String> keys = new ArrayList<String>();
		List<IUnitProject> unitProjects = UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects);

		// Sort unit project by priority
		Collections.sort(unitProjects, new Comparator<IUnitProject>() {

			public int compare(IUnitProject o1, IUnitProject o2) {
				int diff = o1.getPriority() - o2.getPriority();
				if(diff == 0) {
					diff = o1.getExternalName().compareToIgnoreCase(o2.getExternalName());
				}
				return diff;
			}
		});

		// Add keys
		for(IUnitProject unitProject : unitProjects) {
			keys.add(unitProject.getExternalName());
		}

		keys.removeAll(getHiddenUnitProjects());

		return keys;
	}

	public final String getCategoryLabel(String categoryKey) {
		return categoryKey;
	}

	/**
	 * Only the first project whose external name equals the key contributes, because of the break
	 * after it; a null or unmatched key yields an empty list. Afterwards the types of the
	 * project's groups, joined in order, must equal its sorted type list. A mismatch is only
	 * logged, and the entries are still returned.
	 */
	public final List<ToolEntry> getCategoryToolEntries(Object categoryKey) {
		List<ToolEntry> entries = new ArrayList<ToolEntry>();
		for(IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects)) {
			if(categoryKey == null || !categoryKey.equals(unitProject.getExternalName())) {
				continue;
			}

			List<IUnitType> sortedUnitTypes = unitProject.getSortedUnitTypes();
			for(IUnitType unitType : sortedUnitTypes) {
				if(!isEnabled(unitType)) {
					continue;
				}
				// The entry has an empty description and uses the 16- and 32-pixel icons; its
				// factory builds a fresh AddUnitCommand each time a unit is placed.
				entries.add(new CreationToolEntry(unitType.getLabel(), "", new UnitCreationFactory(unitType), unitType
						.getIconDescriptor16(), unitType.getIconDescriptor32()) {

					@Override
					public Tool createTool() {
						MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
						tool.setProperties(getToolProperties());
						tool.setUnloadWhenFinished(true);
						return tool;
					}
				});
			}

			try {
				List<IUnitType> temp = new ArrayList<IUnitType>();
				for(UnitTypeGroup group : unitProject.getSortedUnitTypeGroups()) {
					temp.addAll(group.sortedUnitTypes);
				}
				if(!temp.equals(sortedUnitTypes)) {
					throw new RuntimeException("Internal error grouping unit types for " + categoryKey);
				}
			} catch(Throwable exception) {
				WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			}
			
			break;
		}

		return entries;
	}

	/**
	 * Builds one ToolEntryGroup per unit type group of the matching project, keeping group order.
	 * A group whose types are all disabled, or whose entries all failed, is left out. temp gathers
	 * every group's types, disabled ones included, so the consistency check compares full lists.
	 */
	public List<ToolEntryGroup> getCategoryToolEntryGroups(String categoryKey) {
		List<IUnitType> temp = new ArrayList<IUnitType>();
		List<ToolEntryGroup> groups = new ArrayList<ToolEntryGroup>();
		for(IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(referencedProjects)) {
			if(categoryKey == null || !categoryKey.equals(unitProject.getExternalName())) {
				continue;
			}

			for(UnitTypeGroup group : unitProject.getSortedUnitTypeGroups()) {
				List<ToolEntry> entries = new ArrayList<ToolEntry>();
				List<IUnitType> sortedUnitTypes = group.sortedUnitTypes;
				temp.addAll(sortedUnitTypes);
				for(final IUnitType unitType : sortedUnitTypes) {
					if(!isEnabled(unitType)) {
						continue;
					}
					try {
						// The entry id is "Add" followed by the type name, and it uses the
						// 24-pixel icon as its large image.
						ToolEntry entry = new MFCreationToolEntry("Add" + unitType.getName(), unitType.getLabel(), "",
								new UnitCreationFactory(unitType), unitType.getIconDescriptor16(), unitType.getIconDescriptor24()) {

							@Override
							public Tool createTool() {
								MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
								tool.setProperties(getToolProperties());
								tool.setUnloadWhenFinished(true);
								return tool;
							}
						};
						entries.add(entry);
					} catch(Throwable exception) {
						WRUIStartupPlugin.logException(exception, "Cannot create creation tool for unit " + unitType, "com.cyderex.ide.ui");
					}
				}
				if(!entries.isEmpty()) {
					groups.add(new ToolEntryGroup(entries));
				}
			}

			try {
				if(!temp.equals(unitProject.getSortedUnitTypes())) {
					throw new RuntimeException("Internal error grouping unit types for " + categoryKey);
				}
			} catch(Throwable exception) {
				WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			}

			break;
		}

		return groups;
	}

	/**
	 * Types for which this returns false get no palette entry in either the flat or the grouped
	 * form.
	 */
	protected abstract boolean isEnabled(IUnitType unitType);

	/**
	 * Inner class, so each command it creates is bound to the outer handler's editor.
	 */
	private final class UnitCreationFactory implements CreationFactory {
		private IUnitType unitType;

		public UnitCreationFactory(IUnitType unitType) {
			this.unitType = unitType;
		}

		public Object getNewObject() {
			AddUnitCommand cmd = new AddUnitCommand(unitType);
			cmd.setEditor(editor);
			return cmd;
		}

		public Object getObjectType() {
			return AddUnitCommand.class;
		}
	};

	/**
	 * Any Throwable raised here is logged and the method returns null.
	 */
	public List<DynamicExtraCategoryInfo> getExtraCategories(MFGraphEditor graphEditor) {
		try {
			if("".equals("")) {
				return null;
			}

			if(!StoreCore.getDefault().isStoreEnabled()) {
				return null;
			}

			List<DynamicExtraCategoryInfo> infoList = new ArrayList<DynamicExtraCategoryInfo>();

			infoList.add(new InstallUnitFromStoreCategoryInfo(graphEditor));

			return infoList;
		} catch(Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}

		return null;
	}
}
