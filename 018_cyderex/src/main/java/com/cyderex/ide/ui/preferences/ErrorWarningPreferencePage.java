/*
 * Builds a preference page that lists warning kinds in three tabbed tables and lets the user pick
 * a severity for each one. createWarningTypesInfo gathers one entry per WarningType constant, plus
 * one per distinct unit warning key, into the shared typesInfo list. Each tab's table shows that
 * tab's category from the list, sorted by label. Edits in a table change the entries in place.
 * performOk writes each entry's severity to the preference store under its name, and
 * performDefaults resets the entries from the store defaults and reloads the tables.
 * createContents must run before OK, Apply or Defaults, since it fills typesInfo and viewers.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.UnitWarningPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class ErrorWarningPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * The order must match the order of WarningType.Severity's constants, because the combo index
	 * and the severity ordinal are used for each other: picking index 1 sets values()[1], whose
	 * label is SEVERITIES[1], "Warning".
	 */
	private static final String[] SEVERITIES = new String[] { "Error",
			"Warning", "Ignore" };
	/**
	 * These strings are both the column headers and the viewer's column property ids; the cell
	 * modifier compares against PROPERTY_NAMES[1] to find the severity column.
	 */
	private static final String[] PROPERTY_NAMES = new String[] {
			"Error/Warning", "Severity" };

	/**
	 * The tables show filtered copies of this list that hold the same entry objects, so a cell
	 * edit changes the entry here, which performOk later writes.
	 */
	private List<WarningTypeInfo> typesInfo;
	/**
	 * Index 0 holds the Data Model table, 1 the Web Model table and 2 the Layout table, matching
	 * the tab order; performDefaults reloads them by these indices.
	 */
	private TableViewer[] viewers = new TableViewer[3];

	/** Creates a new instance of the preference page. */
	public ErrorWarningPreferencePage() {
		super();
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite superComposite = new Composite(parent, SWT.NONE);
		GridLayout glComposite = new GridLayout(1, false);
		superComposite.setLayout(glComposite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = convertHeightInCharsToPixels(5);
		superComposite.setLayoutData(gd);

		TabFolder tabFolder = new TabFolder(superComposite, SWT.NONE);
		// This is the same GridData object already given to superComposite, so the new height hint
		// of 30 character rows applies to both controls.
		gd.heightHint = convertHeightInCharsToPixels(30);
		tabFolder.setLayoutData(gd);
		TabItem[] tabItems = new TabItem[3];
		TabItem item = new TabItem(tabFolder, SWT.NONE, 0);
		item.setText("Data Model");
		item.setImage(WebMLImages.get(WebMLImages.Key.DATA_MODEL));
		tabItems[0] = item;
		item = new TabItem(tabFolder, SWT.NONE, 1);
		item.setText("Web Model");
		item.setImage(WebMLImages.get(WebMLImages.Key.WEB_MODEL));
		tabItems[1] = item;
		item = new TabItem(tabFolder, SWT.NONE, 2);
		item.setText("Layout");
		item.setImage(StylesImages.get(StylesImages.Key.STYLE));
		tabItems[2] = item;

		// The list must be built before the tables, because setViewerInput filters it for each
		// table.
		typesInfo = createWarningTypesInfo(getPreferenceStore());

		createTable(tabFolder, tabItems[0], WarningType.Category.DATA_MODEL, 0);
		createTable(tabFolder, tabItems[1], WarningType.Category.WEB_MODEL, 1);
		createTable(tabFolder, tabItems[2], WarningType.Category.LAYOUT, 2);

		// The help context id is the plugin prefix followed by this class's simple name.
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.cyderex.ide.ui."
						+ this.getClass().getSimpleName());
		return new Composite(superComposite, SWT.NONE);
	}

	/**
	 * Reads the current severity of every warning from the given store, and also registers each
	 * unit warning's default severity in that store as a side effect; it is public and static, so
	 * it can be used without a page.
	 */
	public static List<WarningTypeInfo> createWarningTypesInfo(
			IPreferenceStore preferenceStore) {
		WarningType[] allTypes = WarningType.values();
		List<WarningTypeInfo> typesInfo = new ArrayList<WarningTypeInfo>(
				allTypes.length);
		for (WarningType type : allTypes) {
			typesInfo
					.add(new WarningTypeInfo(type, getPreferenceSeverity(type
							.name(), preferenceStore)));
		}
		// Units Web Model warnings
		{
			Set<String> unitWarningKeys = new HashSet<String>();
			for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(null)) {
				for (UnitWarningPreference pref : unitProject
						.getWarningPreferences()) {
					// When two unit projects declare the same key, only the first one seen is
					// used, including its label and default severity.
					if (!unitWarningKeys.contains(pref.getKey())) {
						unitWarningKeys.add(pref.getKey());
						// The default is set before reading the value, so an unset key reads as
						// the unit's own default severity instead of the WARNING fallback;
						// performDefaults later reads this same default.
						preferenceStore.setDefault(pref.getKey(), pref
								.getSeverity().name());
						// Unit entries have no image keys, so the label provider shows the generic
						// unit icon for them.
						typesInfo.add(new WarningTypeInfo(
								WarningType.Category.WEB_MODEL, pref.getKey(),
								pref.getLabel(), null, null,
								getPreferenceSeverity(pref.getKey(),
										preferenceStore)));
					}

				}
			}
		}
		return typesInfo;
	}

	private void createTable(TabFolder tabFolder, TabItem item,
			final WarningType.Category category, int viewerIdx) {
		Table table = new Table(tabFolder, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = convertWidthInCharsToPixels(85);
		gridData.heightHint = convertHeightInCharsToPixels(6);
		table.setLayoutData(gridData);

		TableColumn column;

		column = new TableColumn(table, SWT.LEFT, 0);
		column.setText(PROPERTY_NAMES[0]);
		column.setWidth(convertWidthInCharsToPixels(60));
		table.showColumn(column);

		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText(PROPERTY_NAMES[1]);
		column.setWidth(convertWidthInCharsToPixels(25));
		table.showColumn(column);

		final TableViewer viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		// The viewer is kept so performDefaults can reload its input.
		viewers[viewerIdx] = viewer;
		item.setControl(table);
		GridLayout glTable = new GridLayout(1, false);
		table.setLayout(glTable);

		// Set the cell editors for the two columns, a Text editor for the first
		// column and a ComboBox editor for the second column.
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new TextCellEditor(table);
		editors[1] = new MFComboBoxCellEditor(table, SEVERITIES, SWT.READ_ONLY);

		// Set the names to identify the two columns of the properties
		viewer.setColumnProperties(PROPERTY_NAMES);

		// Set the cell editors to the table viewer
		viewer.setCellEditors(editors);

		// Set cell modifier
		viewer.setCellModifier(new ICellModifier() {

			// Only the severity column can be edited, so the text editor set for the label column
			// is never activated.
			public boolean canModify(Object element, String property) {
				return PROPERTY_NAMES[1].equals(property);
			}

			public Object getValue(Object element, String property) {
				if (element instanceof WarningTypeInfo) {
					WarningTypeInfo info = (WarningTypeInfo) element;
					if (PROPERTY_NAMES[1].equals(property)) {
						// The combo editor works with item indices, so the severity is passed as
						// its ordinal, which is also its position in SEVERITIES.
						return info.getSeverity().ordinal();
					}
				}
				return "";
			}

			public void modify(Object element, String property, Object value) {
				// JFace passes the TableItem here, not the model object, so the entry is taken
				// from the item's data.
				TableItem item = (TableItem) element;
				Object data = item.getData();
				if (data instanceof WarningTypeInfo) {
					WarningTypeInfo info = (WarningTypeInfo) data;
					if (PROPERTY_NAMES[1].equals(property)) {
						// The combo returns an Integer index, and values() turns it back into a
						// constant; this relies on SEVERITIES and the enum having the same order.
						info.setSeverity(WarningType.Severity.values()[(Integer) value]);
					}
				}
				// Refreshing the entry redraws its row so the new severity label appears.
				viewer.refresh(data);
			}
		});

		setViewerInput(viewer, category);
	}

	private void setViewerInput(final TableViewer viewer,
			final WarningType.Category category) {
		// A new filtered list is built on each call; setInput replaces the table's whole content,
		// which is how performDefaults shows the reset values.
		List<WarningTypeInfo> catTypeInfos = new ArrayList<WarningTypeInfo>(
				typesInfo.size());
		for (WarningTypeInfo info : typesInfo) {
			if (info.getCategory().equals(category)) {
				catTypeInfos.add(info);
			}
		}
		Collections.sort(catTypeInfos, WarningTypeInfo.WARNING_TYPE_INFO_COMPARATOR);
		viewer.setInput(catTypeInfos);
	}

	public void init(IWorkbench workbench) {
		// Nothing to do.
	}

	@Override
	public boolean performOk() {
		// Every entry is written, changed or not, using the severity's toString;
		// getPreferenceSeverity reads it back with valueOf, so the stored text must be the
		// constant's name, which is what Enum's default toString returns.
		for (WarningTypeInfo info : typesInfo) {
			getPreferenceStore().setValue(info.getName(),
					info.getSeverity().toString());
		}
		return true;
	}

	@Override
	public void performApply() {
		// Apply does the same writes as OK.
		performOk();
	}

	@Override
	public void performDefaults() {
		// Only the in-memory entries are reset; the store is written on OK or Apply.
		for (WarningTypeInfo info : typesInfo) {
			String severityValue = getPreferenceStore().getDefaultString(
					info.getName());
			WarningType.Severity severity = null;
			try {
				// A default that is not the name of a constant makes valueOf throw, and the entry
				// falls back to WARNING.
				severity = WarningType.Severity.valueOf(severityValue);
			} catch (IllegalArgumentException e) {
				severity = WarningType.Severity.WARNING;
			}
			info.setSeverity(severity);
		}
		// The tables are reloaded so they show the reset severities; this needs the viewers that
		// createContents stored.
		setViewerInput(viewers[0], WarningType.Category.DATA_MODEL);
		setViewerInput(viewers[1], WarningType.Category.WEB_MODEL);
		setViewerInput(viewers[2], WarningType.Category.LAYOUT);
	}

	private static WarningType.Severity getPreferenceSeverity(String type,
			IPreferenceStore preferenceStore) {
		String value = preferenceStore.getString(type);
		try {
			// A missing or unrecognised stored value makes valueOf throw, so the warning is
			// treated as WARNING.
			return WarningType.Severity.valueOf(value);
		} catch (IllegalArgumentException e) {
			return WarningType.Severity.WARNING;
		}			
	}

	private final static class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		public TableLabelProvider() {
			super();
		}

		public String getColumnText(Object element, int columnIndex) {
			WarningTypeInfo info = (WarningTypeInfo) element;
			// Column 0 shows the warning's label, and any other column shows the severity text at
			// the severity's ordinal.
			return columnIndex == 0 ? info.getLabel()
					: SEVERITIES[info.getSeverity().ordinal()];
		}

		public Image getColumnImage(Object element, int columnIndex) {
			WarningTypeInfo info = (WarningTypeInfo) element;
			if (columnIndex == 0) {
				// The Web Model image key is tried first, then the style image key, and the unit
				// icon is used when both are null.
				if (info.getImageKey() != null) {
					return WebMLImages.get(info.getImageKey());
				}
				if (info.getStyleImageKey() != null) {
					return StylesImages.get(info.getStyleImageKey());
				}
				return UnitsImages.get(UnitsImages.Key.UNIT);
			}
			return null;
		}
	}

	/**
	 * Holds one row of the tables: the fixed identity of a warning (preference key, category,
	 * label, icons) and its severity, the one value that can change while the page is open.
	 */
	public final static class WarningTypeInfo {
		private final String name;
		private final WarningType.Category category;
		private final String label;
		private final WebMLImages.Key imageKey;
		private final StylesImages.Key styleImageKey;
		private WarningType.Severity severity;
		
		public final static Comparator<WarningTypeInfo> WARNING_TYPE_INFO_COMPARATOR = new Comparator<WarningTypeInfo>() {
		
			public int compare(WarningTypeInfo info1, WarningTypeInfo info2) {
				// Rows are ordered by label without regard to case, so "alpha" comes before
				// "Beta".
				return info1.label.compareToIgnoreCase(info2.label);
			}
		};
		
		public WarningTypeInfo(WarningType type, WarningType.Severity severity) {
			this(type.getCategory(), type.name(), type.getLabel(),
					type.getImageKey(), type.getStyleImageKey(), severity);
		}
		public WarningTypeInfo(WarningType.Category category, String name,
				String label, WebMLImages.Key imageKey, StylesImages.Key styleImageKey,
				WarningType.Severity severity) {
			super();
			this.category = category;
			this.name = name;
			this.label = label;
			this.imageKey = imageKey;
			this.styleImageKey = styleImageKey;
			this.severity = severity;
		}
		public String getName() {
			return name;
		}
		public WarningType.Category getCategory() {
			return category;
		}
		public String getLabel() {
			return label;
		}
		public StylesImages.Key getStyleImageKey() {
			return styleImageKey;
		}
		public WebMLImages.Key getImageKey() {
			return imageKey;
		}
		public WarningType.Severity getSeverity() {
			return severity;
		}
		public void setSeverity(WarningType.Severity severity) {
			this.severity = severity;
		}
		
		@Override
		public String toString() {
			// Gives the preference key and the severity, for example the key followed by
			// ":WARNING".
			return name+":"+severity;
		}

	}

}
