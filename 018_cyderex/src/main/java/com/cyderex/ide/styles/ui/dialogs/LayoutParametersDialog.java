/*
 * Dialog that edits layout parameter values on copies and writes them back only on OK. The
 * constructor copies the stored parameters and reads the layout template, collecting each declared
 * parameter's label and default into declarations. The table then shows each parameter's label,
 * its own value, which can be edited in place, and the value it falls back to, which is inherited
 * or the template's default. Parameters the template does not declare can be hidden as removed.
 * okPressed copies values and removed flags onto the originals by position.
 */
package com.cyderex.ide.styles.ui.dialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.LayoutParameterInfo;

/**
 * Edits the parameters of a layout set on a web model element or a unit configuration: the value
 * of each parameter the layout template declares (<wr:LayoutParameter name label default/>), with
 * the value it inherits (from the enclosing elements when the web model inherits parameters, else
 * the template's default). A stored parameter the template no longer declares can be removed. The
 * layout info is changed on OK only.
 */
public class LayoutParametersDialog extends TitleAreaDialog {

	/**
	 * Matches one whole LayoutParameter tag, up to its first '>'; the three patterns below then
	 * read attributes from the matched tag text.
	 */
	private static final Pattern PARAM_TAG_PATTERN = Pattern.compile("<wr:LayoutParameter[^>]*>"); //$NON-NLS-1$
	/**
	 * Lazy groups stop at the first closing quote. For name="width" label="Width" default="100",
	 * declarations gets width -> {Width, 100}.
	 */
	private static final Pattern PARAM_NAME_PATTERN = Pattern.compile("name=\"(.*?)\""); //$NON-NLS-1$
	private static final Pattern PARAM_LABEL_PATTERN = Pattern.compile("label=\"(.*?)\""); //$NON-NLS-1$
	private static final Pattern PARAM_DEFAULT_PATTERN = Pattern.compile("default=\"(.*?)\""); //$NON-NLS-1$

	private final ElementLayoutInfo layoutInfo;
	private final IElementLayout.Type type;
	private final String unitTypeName;
	private final boolean unitConfiguration;
	/**
	 * Never null after construction: a null argument is replaced with an empty map, so lookups
	 * need no null check.
	 */
	private final Map<?, ?> inheritedParameters;
	private final IProject[] referencedProjects;
	/**
	 * When true, the values from inheritedParameters take precedence over template defaults as the
	 * fallback shown.
	 */
	private final boolean inheritParameters;
	/**
	 * Working copies edited by the table. They are in the same order as layoutInfo's list, which
	 * okPressed relies on.
	 */
	private final List<LayoutParameterInfo> parameters = new ArrayList<LayoutParameterInfo>();
	/** name -> {label, default} of the parameters the template declares. */
	private final Map<String, String[]> declarations = new HashMap<String, String[]>();
	private TableViewer viewer;

	public LayoutParametersDialog(Shell parentShell, ElementLayoutInfo layoutInfo, IElementLayout.Type type, String unitTypeName,
			boolean unitConfiguration, Map<?, ?> inheritedParameters, IProject[] referencedProjects, boolean inheritParameters) {
		super(parentShell);
		// Adds resizing to the default dialog style so the table can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.layoutInfo = layoutInfo;
		this.type = type;
		this.unitTypeName = unitTypeName;
		this.unitConfiguration = unitConfiguration;
		this.inheritedParameters = inheritedParameters == null ? new HashMap<Object, Object>() : inheritedParameters;
		this.referencedProjects = referencedProjects;
		this.inheritParameters = inheritParameters;
		// Copies each parameter so that edits and removals do not reach layoutInfo unless OK is
		// pressed.
		for (LayoutParameterInfo param : layoutInfo.getLayoutParameters()) {
			parameters.add(new LayoutParameterInfo(param));
		}
		// Runs in the constructor, before the dialog area exists. On a read failure it only
		// records an error message, and declarations stays empty.
		readDeclarations();
	}

	/**
	 * An element with no layout path of its own uses the inherited one.
	 */
	private String getLayoutPath() {
		return StringUtils.isBlank(layoutInfo.getLayoutPath()) ? layoutInfo.getInheritedLayoutPath() : layoutInfo.getLayoutPath();
	}

	private void readDeclarations() {
		String path = getLayoutPath();
		// Without a layout type or path there is no template to read, so no parameter counts as
		// declared.
		if (type == null || StringUtils.isBlank(path)) {
			return;
		}
		// Unit layouts are looked up by unit type and path, all others by path and type. Both
		// lookups are limited to referencedProjects.
		IElementLayout layout = type == IElementLayout.Type.UNIT
				? StylesPlugin.getStyleModel().getUnitLayout(unitTypeName, path, referencedProjects)
				: StylesPlugin.getStyleModel().getElementLayout(path, type, referencedProjects);
		// Prefers the workspace file's location on disk and otherwise uses the layout's
		// file-system file. A missing layout gives null.
		File file = layout == null ? null
				: layout.getWorkspaceFile() != null ? layout.getWorkspaceFile().getLocation().toFile() : layout.getFileSystemFile();
		if (file == null || !file.isFile()) {
			return;
		}
		try {
			// Reads the whole template as text and scans it for parameter tags. The template is
			// not parsed as XML.
			Matcher matcher = PARAM_TAG_PATTERN.matcher(FileUtils.readFileToString(file));
			while (matcher.find()) {
				// A tag without a name attribute is skipped. A name declared twice keeps its last
				// label and default.
				String name = group(PARAM_NAME_PATTERN, matcher.group());
				if (name != null) {
					declarations.put(name, new String[] { group(PARAM_LABEL_PATTERN, matcher.group()),
							group(PARAM_DEFAULT_PATTERN, matcher.group()) });
				}
			}
		} catch (IOException e) {
			setErrorMessage("Unable to read the layout template: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the first capture of pattern within tag, or null when the attribute is absent.
	 */
	private static String group(Pattern pattern, String tag) {
		Matcher matcher = pattern.matcher(tag);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** The value a parameter without a value of its own takes. */
	private String getInheritedValue(String name) {
		// Only a non-null inherited value counts. For example, with inheritParameters true and an
		// inherited width of 120, this returns "120" even when the template's default is 100.
		if (inheritParameters && inheritedParameters.get(name) != null) {
			return String.valueOf(inheritedParameters.get(name));
		}
		String[] declaration = declarations.get(name);
		// Falls back to the template default. An undeclared parameter, or one with no default
		// attribute, gives the empty string.
		return declaration == null ? "" : StringUtils.defaultString(declaration[1]); //$NON-NLS-1$
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Layout Parameters"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The title depends on type, which may be null.
		String layoutLabel = type == null ? "Layout" : type.getLabel() + " layout"; //$NON-NLS-1$ //$NON-NLS-2$
		setTitle(unitConfiguration ? layoutLabel + " parameters of the " + unitTypeName + " units" : layoutLabel + " parameters"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		setMessage(StringUtils.isBlank(getLayoutPath()) ? "No layout set" : getLayoutPath()); //$NON-NLS-1$
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		viewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.heightHint = 200;
		viewer.getTable().setLayoutData(tableData);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Parameters marked as removed stay in the list but are hidden from the table.
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parentElement, Object element) {
				return !((LayoutParameterInfo) element).isRemoved();
			}
		});

		TableViewerColumn nameColumn = new TableViewerColumn(viewer, SWT.LEFT);
		nameColumn.getColumn().setText("Parameter"); //$NON-NLS-1$
		nameColumn.getColumn().setWidth(180);
		nameColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				String name = ((LayoutParameterInfo) element).getName();
				String[] declaration = declarations.get(name);
				// Shows the declared label if one is present and not blank, otherwise the raw
				// parameter name.
				return declaration == null || StringUtils.isBlank(declaration[0]) ? name : declaration[0];
			}

			@Override
			public Image getImage(Object element) {
				LayoutParameterInfo param = (LayoutParameterInfo) element;
				// A parameter not declared by a template that declares something gets the
				// PARAMETER_OVR icon. Otherwise an empty value gets PARAMETER and a set value gets
				// DEFINED_PARAMETER.
				return StylesImages.get(!declarations.isEmpty() && !declarations.containsKey(param.getName())
						? StylesImages.Key.PARAMETER_OVR : StringUtils.isEmpty(param.getValue())
								? StylesImages.Key.PARAMETER : StylesImages.Key.DEFINED_PARAMETER);
			}
		});

		TableViewerColumn valueColumn = new TableViewerColumn(viewer, SWT.LEFT);
		valueColumn.getColumn().setText("Value"); //$NON-NLS-1$
		valueColumn.getColumn().setWidth(180);
		valueColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((LayoutParameterInfo) element).getValue();
			}
		});
		// Every row is editable. The one text editor is shared by all rows and edits the working
		// copy only.
		valueColumn.setEditingSupport(new EditingSupport(viewer) {
			private final TextCellEditor editor = new TextCellEditor(viewer.getTable());

			@Override
			protected CellEditor getCellEditor(Object element) {
				return editor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				return ((LayoutParameterInfo) element).getValue();
			}

			@Override
			protected void setValue(Object element, Object value) {
				((LayoutParameterInfo) element).setValue((String) value);
				// Refreshes the row so the icon reflects whether the value is now empty or set.
				viewer.update(element, null);
			}
		});

		TableViewerColumn inheritedColumn = new TableViewerColumn(viewer, SWT.LEFT);
		// The header names what the third column holds, matching getInheritedValue's choice.
		inheritedColumn.getColumn().setText(inheritParameters ? "Inherited Value" : "Default Value"); //$NON-NLS-1$ //$NON-NLS-2$
		inheritedColumn.getColumn().setWidth(180);
		inheritedColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return getInheritedValue(((LayoutParameterInfo) element).getName());
			}
		});
		// The input is the list itself, so rows hidden by the filter reappear only if their
		// removed flag is cleared.
		viewer.setInput(parameters);

		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		final Button clearButton = new Button(buttons, SWT.PUSH);
		clearButton.setText("Clear Value"); //$NON-NLS-1$
		clearButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		clearButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LayoutParameterInfo param = getSelectedParameter();
				if (param != null) {
					// An empty value makes the parameter fall back to its inherited or default
					// value.
					param.setValue(""); //$NON-NLS-1$
					viewer.update(param, null);
				}
			}
		});
		final Button removeButton = new Button(buttons, SWT.PUSH);
		removeButton.setText("Remove"); //$NON-NLS-1$
		removeButton.setToolTipText("Removes a parameter that the layout template does not declare"); //$NON-NLS-1$
		removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LayoutParameterInfo param = getSelectedParameter();
				// Declared parameters cannot be removed. Refresh is needed, not update, so the
				// filter drops the row.
				if (param != null && !declarations.containsKey(param.getName())) {
					param.setRemoved(true);
					viewer.refresh();
				}
			}
		});
		return area;
	}

	private LayoutParameterInfo getSelectedParameter() {
		// Returns null when nothing is selected, which both buttons check for.
		return (LayoutParameterInfo) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	@Override
	protected void okPressed() {
		// Commits a cell edit still in progress, so a value typed but not yet confirmed is kept.
		viewer.applyEditorValue();
		// Index i of parameters is the copy of originals' element i, made in the constructor. This
		// holds only while layoutInfo's list is unchanged in size and order.
		List<LayoutParameterInfo> originals = layoutInfo.getLayoutParameters();
		for (int i = 0; i < originals.size(); i++) {
			originals.get(i).setValue(parameters.get(i).getValue());
			originals.get(i).setRemoved(parameters.get(i).isRemoved());
		}
		super.okPressed();
	}
}
