/*
 * Classifies a single selected java.io.File by its name and, on run, opens a read-only editor that
 * fits that kind of file. The public selectionChanged stores the selection, picks a Type and
 * reports whether the action applies. run switches on that stored Type and takes the file again
 * from the stored selection, so selectionChanged must be called before run. For Unit.xml and
 * Layout.xml, run looks up a model object from the file's parent directory. Template files go to
 * static openTemplate helpers, and any other regular file goes to a generic file-system editor.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.editors.FileSystemEditorInput;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditorInput;
import com.cyderex.ide.styles.editors.LayoutTemplateEditor;
import com.cyderex.ide.styles.editors.StylePageEditor;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.editors.InputParametersEditor;
import com.cyderex.ide.units.editors.LogicUnitEditor;
import com.cyderex.ide.units.editors.OutputParametersEditor;
import com.cyderex.ide.units.editors.UnitTypeEditor;
import com.cyderex.ide.units.editors.UnitTypeEditorInput;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class OpenPluginFileAction extends Action {
	
	/**
	 * The kind of file found by the name checks; run dispatches on this value.
	 */
	enum Type {
		UNIT_INPUT,
		UNIT_OUTPUT,
		UNIT_LOGIC,		
		UNIT_CONFIGURATION,
		LAYOUT_CONFIGURATION,
		LAYOUT_TEMPLATE,
		STYLE_PAGE,	
		UNKNOWN
	}
	
	private IWorkbenchPage page;
	/**
	 * Set by selectionChanged and kept between calls, so run acts on the last file that was
	 * accepted.
	 */
	private Type type;
	private IStructuredSelection selection;

	public OpenPluginFileAction( IWorkbenchPage workbenchPage ) {
		super();
		this.page = workbenchPage;
	}
	
	/**
	 * Returns true only for a one-element selection whose element is a File that the name checks
	 * accept. The selection is stored even when false is returned.
	 */
	public boolean selectionChanged(IStructuredSelection structuredSelection) {
		this.selection = structuredSelection;
		if( structuredSelection.size()!=1 ) {
			return false;
		}
		setText("Open (Read-only)");
		Object firstElement = structuredSelection.getFirstElement();
		if( !(firstElement instanceof File) ) {
			return false;
		}
		return selectionChanged((File)firstElement);		
	}
	
	/**
	 * Exact names are tested before the ".template" suffix, so "Input.template" maps to UNIT_INPUT
	 * while "Header.template" falls through to LAYOUT_TEMPLATE. Directories and missing paths
	 * return false and leave the type as it was.
	 */
	private boolean selectionChanged(File file) {
		String fileName = file.getName();
		if( fileName.equals("Input.template") ) {
			type = Type.UNIT_INPUT;
			return true;
		}
		if( fileName.equals("Output.template") ) {
			type = Type.UNIT_OUTPUT;
			return true;
		}
		if( fileName.equals("Logic.template") ) {
			type = Type.UNIT_LOGIC;
			return true;
		}		
		if( fileName.equals("Unit.xml") ) {
			type = Type.UNIT_CONFIGURATION;
			return true;
		}
		if( fileName.equals("Layout.xml")) {
			type = Type.LAYOUT_CONFIGURATION;
			return true;
		}
		if( fileName.endsWith(".template") ) {
			type = Type.LAYOUT_TEMPLATE;
			return true;
		}
		// isFile is false for directories and for paths that do not exist, so only those reach the
		// final false.
		if (file.isFile()) {
			type = Type.UNKNOWN;
			return true;
		}
		return false;
	}
		
	public void run() {
			switch (type) {
			case UNIT_INPUT:
				InputParametersEditor.openTemplate((File) selection
						.getFirstElement(), page);
				break;
			case UNIT_OUTPUT:
				OutputParametersEditor.openTemplate((File) selection
						.getFirstElement(), page);
				break;
			case UNIT_LOGIC:
				LogicUnitEditor.openTemplate((File) selection.getFirstElement(),
						page);
				break;
			case UNIT_CONFIGURATION:
				// The unit type is found by the directory that holds Unit.xml. If none matches,
				// nothing opens and no message is shown.
				IUnitType unit = UnitsPlugin.getUnitModel()
						.getUnitTypeByAbsolutePath(
								((File) selection.getFirstElement())
										.getParentFile().getAbsolutePath(),
								null);
				if (unit != null) {
					try {
						IDE.openEditor(page, new UnitTypeEditorInput(unit),
								UnitTypeEditor.class.getName());
					} catch (PartInitException e) {
						// A failure to open is logged under the units plugin ID and not shown to
						// the user.
						WRUIStartupPlugin
								.logException(
										e,
										"Unable to open the unit configuration editor for the unit type: "
												+ unit.getName(),
										"com.cyderex.ide.units");
					}
				}
				break;
			case LAYOUT_CONFIGURATION:
				// The style project is found by the directory that holds Layout.xml; a null result
				// opens nothing.
				IStyleProject styleProject = StylesPlugin.getStyleModel()
						.getStyleProjectByAbsolutePath(
								((File) selection.getFirstElement())
										.getParentFile().getAbsolutePath(),
								null);
				if (styleProject != null) {
					try {
						IDE
								.openEditor(page,
										new LayoutConfigurationEditorInput(
												styleProject),
										LayoutConfigurationEditor.class
												.getName());
					} catch (PartInitException e) {
						WRUIStartupPlugin
								.logException(
										e,
										"Unable to open the layout configuration editor for the style: "
												+ styleProject.getName(),
										"com.cyderex.ide.styles");
					}
				}
				break;
			case LAYOUT_TEMPLATE:
				LayoutTemplateEditor.openTemplate((File) selection
						.getFirstElement(), page);
				break;
			case STYLE_PAGE:
				StylePageEditor.openStylePage((IStylePage) selection
						.getFirstElement());
				break;
			case UNKNOWN:
				openUnknownFile((File) selection.getFirstElement());
				break;
			}
	}
	
	/**
	 * Checks the path again through the Eclipse local file system, because it may have been
	 * deleted or turned into a directory since selection. In either case the method returns
	 * without opening anything.
	 */
	private void openUnknownFile(File file) {
		IFileStore fileStore = EFS.getLocalFileSystem().getStore(
				new Path(file.getAbsolutePath()));
		if (fileStore.fetchInfo().isDirectory()
				|| !fileStore.fetchInfo().exists()) {
			return;
		}
		FileSystemEditorInput input = new FileSystemEditorInput(fileStore, true);
		// The editor ID comes from the input's own lookup for this store and the running
		// workbench.
		String editorId = input.getEditorId(fileStore, page
				.getWorkbenchWindow().getWorkbench());
		try {
			page.openEditor(input, editorId);
		} catch (PartInitException e) {
			WRUIStartupPlugin.logException(e, "Unable to open editor",
					"com.cyderex.ide.ui");
			return;
		}
	}
}
