/*
 * Supplies the text and icon for each explorer tree element. getText and computeImage each test
 * the element against a fixed sequence of types, and the first check that matches decides the
 * result. Unit and style model elements go to the embedded units and styles label providers, and
 * workspace resources go to the workbench label provider. Elements that match nothing fall back to
 * the superclass for text and get no image. Because the first match wins, reordering checks
 * changes the result for any element that fits several of the tested types.
 */
package com.cyderex.ide.ui.explorer.views;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerLabelProvider;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.HelpersGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylesLabelProvider;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.ui.viewers.UnitsLabelProvider;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

public class WRExplorerLabelProvider extends MFExplorerLabelProvider {

	/**
	 * Each instance owns its own units and styles providers, and every unit or style model element
	 * is routed to them.
	 */
	private final UnitsLabelProvider unitsLabelProvider = new UnitsLabelProvider();

	private final StylesLabelProvider stylesLabelProvider = new StylesLabelProvider();

	public WRExplorerLabelProvider(
			AdornmentElementsProvider adornmentElementsProvider) {
		super(adornmentElementsProvider);
	}

	@Override
	public String getText(Object element) {
		
		// This comes ahead of the IResource check, so a unit model element that is also a resource
		// still gets the units label.
		if (element instanceof IUnitModelElement) {
			return unitsLabelProvider.getText(element);
		}
		
		if (element instanceof WRExplorerContentProvider.WebRationProjectsGroup) {
			return ((WRExplorerContentProvider.WebRationProjectsGroup) element).label;
		}

		// Both group node kinds build their label through toString.
		if ((element instanceof WorkingSetGroupNode) || element instanceof OtherWorkingSetGroupNode) {
			return element.toString();
		}

		if (element instanceof IWorkingSet) {
			return ((IWorkingSet) element).getName();
		}

		if (element instanceof IStyleModelElement) {
			return stylesLabelProvider.getText(element);
		}
		
		// Generic resources get their text only after the unit and style model checks have passed
		// them over.
		if (element instanceof IResource) {
			return getWorkbenchLabelProvider().getText(element);
		}
		
		if (element instanceof File) {
			return ((File) element).getName();
		}

		if (element instanceof HelpersGroupNode) {
			return ((HelpersGroupNode) element).toString();
		}

		return super.getText(element);
	}

	@Override
	protected Image computeImage(Object element) {
		ISharedImages sharedImages = PlatformUI.getWorkbench()
				.getSharedImages();

		// A style project that reports itself unavailable (checked with a null argument) gets the
		// workbench closed-project icon instead of the style plugin icon.
		if (element instanceof IStyleProject) {
			IStyleProject styleProject = (IStyleProject) element;
			if (!styleProject.isAvailable(null)) {
				return PlatformUI.getWorkbench().getSharedImages()
						.getImage(ISharedImages.IMG_OBJ_PROJECT_CLOSED);
			}
			return StylesImages.get(StylesImages.Key.STYLE_PLUGIN);
		}
		
		if (element instanceof WRExplorerContentProvider.WebRationProjectsGroup) {
			return MFImages.get(MFImages.Key.SHOW_WORKING_SETS);
		}

		if (element instanceof IWorkingSet || element instanceof WorkingSetGroupNode || element instanceof OtherWorkingSetGroupNode) {
			return MFImages.get(MFImages.Key.SHOW_WORKING_SETS);
		}
		
		if (element instanceof IStyleModelElement) {
			return stylesLabelProvider.getImage(element);
		}

		if (element instanceof IUnitProject) {
			return UnitsImages.get(UnitsImages.Key.UNITS_PLUGIN);
		}
		
		if (element instanceof IUnitModelElement) {
			return unitsLabelProvider.getImage(element);
		}
		
		// Nature checks go through WRExplorerHelper, style before units, and any other project
		// gets the workbench image. Those helpers return false on CoreException, so a project
		// whose natures cannot be read also falls through to the workbench image.
		if (element instanceof IProject) {
			if (WRExplorerHelper
					.isStyleProject((IProject) element)) {
				return StylesImages.get(StylesImages.Key.STYLE_PROJECT);
			}
			if (WRExplorerHelper
					.isUnitsProject((IProject) element)) {
				return UnitsImages.get(UnitsImages.Key.UNITS_PROJECT);
			}
			return getWorkbenchLabelProvider().getImage(element);
		}
		
		// Helper, element layout and style page group nodes all share the same element-layout
		// icon.
		if (element instanceof HelpersGroupNode) {
			return StylesImages.get(com.cyderex.ide.styles.StylesImages.Key.ELEMENT_LAYOUT_NODE);
		}

		if (element instanceof ElementLayoutGroupNode) {
			return StylesImages.get(com.cyderex.ide.styles.StylesImages.Key.ELEMENT_LAYOUT_NODE);
		}
		
		if (element instanceof StylePageGroupNode) {
			return StylesImages.get(com.cyderex.ide.styles.StylesImages.Key.ELEMENT_LAYOUT_NODE);
		}

		// For plain files a directory check comes first, then exact names, then suffixes. For
		// example, "Input.template" matches its exact name and gets the input-params icon before
		// the ".template" suffix rule is ever reached.
		if (element instanceof File) {
			File file = (File) element;
			if (file.isDirectory()) {
				return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
			}
			if (file.getName().equals("Input.template")) {
				return UnitsImages.get(UnitsImages.Key.INPUT_PARAMS);
			}
			if (file.getName().equals("Output.template")) {
				return UnitsImages.get(UnitsImages.Key.OUTPUT_PARAMS);
			}
			if (file.getName().equals("Logic.template")) {
				return UnitsImages.get(UnitsImages.Key.LOGIC);
			}
			if (file.getName().equals("Unit.xml")) {
				return UnitsImages.get(UnitsImages.Key.UNIT);
			}
			if (file.getName().equals("ValidationRule.xml")) {
				return ValidationImage.VALIDATION_RULE.get();
			}
			if (file.getName().endsWith(".template")) {
                // A template whose layout type is not recognised (getType returns null) gets the
                // generic template icon.
                IElementLayout.Type type = IElementLayout.Type.getType(file);
                if (type != null) {
                    return com.cyderex.ide.styles.StylesImages.getByLayoutType(type);
                }
                return MFImages.get(MFImages.Key.TEMPLATE);
			}
			if (file.getName().endsWith(".error.page")) {
				return com.cyderex.ide.styles.StylesImages.get(com.cyderex.ide.styles.StylesImages.Key.ERROR_PAGE);
			}
			if (file.getName().endsWith(".login.page")) {
				return com.cyderex.ide.styles.StylesImages.get(com.cyderex.ide.styles.StylesImages.Key.LOGIN_PAGE);
			}
			if (file.getName().equals("Layout.xml")) {
				return com.cyderex.ide.styles.StylesImages.get(com.cyderex.ide.styles.StylesImages.Key.STYLE);
			}
			return sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
		}
		// For workspace files the layout type is tested before the page suffixes. A file of a
		// recognised layout type therefore gets the layout icon even if its name ends in
		// ".error.page" or ".login.page".
		if (element instanceof IFile) {
			IFile file = (IFile) element;
			IElementLayout.Type type = IElementLayout.Type.getType(file);
			if (type != null) {
				return StylesImages.getByLayoutType(type);
			}
			if (file.getName().endsWith(".error.page")) {
				return StylesImages.get(StylesImages.Key.ERROR_PAGE);
			}
			if (file.getName().endsWith(".login.page")) {
				return StylesImages.get(StylesImages.Key.LOGIN_PAGE);
			}
			return getWorkbenchLabelProvider().getImage(element);
		}
		
		if (element instanceof IResource) {
			return getWorkbenchLabelProvider().getImage(element);
		}

		// Unmatched elements get a null image, unlike getText, which defers to the superclass.
		return null;
	}

}
