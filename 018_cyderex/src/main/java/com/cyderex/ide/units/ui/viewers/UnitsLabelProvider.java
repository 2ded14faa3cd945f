/*
 * Gives icons and text for elements of the units tree. getImage walks a chain of instanceof tests,
 * and the first match wins when an element implements more than one interface. Template files map
 * by exact name to the input, output and logic icons, whether they arrive as workspace IFile or as
 * java.io.File. getText strips the suffix from file names, and every other element uses the
 * LabelProvider default, which is the element's toString.
 */
package com.cyderex.ide.units.ui.viewers;

import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IKeyCondition;
import com.cyderex.ide.units.core.IRelationshipRoleCondition;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.ISubUnitTypeReference;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class UnitsLabelProvider extends LabelProvider {

	@Override
	public Image getImage(Object element) {
		if (element instanceof IUnitType) {
			IUnitType unitType = (IUnitType) element;
			// Uses the type's own 16-pixel icon, falling back to the NO_ICON image when it returns
			// null.
			Image image = unitType.getIcon16();
			if (image != null) {
				return image;
			} else {
				return UnitsImages.get(UnitsImages.Key.NO_ICON);
			}
		} else if (element instanceof IUnitProperty) {
			IUnitProperty prop = (IUnitProperty) element;
			// The icon depends on the property's type, looked up in UnitsImages.
			return UnitsImages.getByUnitPropertyType(prop.getType());
		} else if (element instanceof IEnumItem) {
			return UnitsImages.get(UnitsImages.Key.ENUM_ITEM);
		} else if (element instanceof ISelector) {
			return UnitsImages.get(UnitsImages.Key.SELECTOR);
		} else if (element instanceof IKeyCondition) {
			return UnitsImages.get(UnitsImages.Key.KEY_CONDITION);
		} else if (element instanceof IAttributesCondition) {
			return UnitsImages.get(UnitsImages.Key.ATTRIBUTES_CONDITION);
		} else if (element instanceof IRelationshipRoleCondition) {
			return UnitsImages.get(UnitsImages.Key.REL_ROLE_CONDITION);
		} else if (element instanceof ISubUnitType) {
			return UnitsImages.get(UnitsImages.Key.SUB_UNIT);
		} else if (element instanceof ISubUnitTypeReference) {
			return UnitsImages.get(UnitsImages.Key.SUB_UNIT_REF);
		} else if (element instanceof IUnitProject) {
			IUnitProject project = (IUnitProject) element;
			// Workspace projects and other projects get different icons.
			if (project.isWorkspaceProject()) {
				return UnitsImages.get(UnitsImages.Key.UNITS);
			} else {
				return UnitsImages.get(UnitsImages.Key.UNITS_PLUGIN);
			}
		} else if (element instanceof IFile) {
			IFile file = (IFile) element;
			// Names are compared exactly and case-sensitively; any other file name gets no image.
			if (file.getName().equals("Input.template")) {
				return UnitsImages.get(UnitsImages.Key.INPUT_PARAMS);
			} else if (file.getName().equals("Output.template")) {
				return UnitsImages.get(UnitsImages.Key.OUTPUT_PARAMS);
			} else if (file.getName().equals("Logic.template")) {
				return UnitsImages.get(UnitsImages.Key.LOGIC);
			} else {
				return null;
			}
		} else if (element instanceof File) {
			File file = (File) element;
			if (file.getName().equals("Input.template")) {
				return UnitsImages.get(UnitsImages.Key.INPUT_PARAMS);
			} else if (file.getName().equals("Output.template")) {
				return UnitsImages.get(UnitsImages.Key.OUTPUT_PARAMS);
			} else if (file.getName().equals("Logic.template")) {
				return UnitsImages.get(UnitsImages.Key.LOGIC);
			} else {
				return null;
			}
		} else {
			// A null image means the tree shows no icon.
			return null;
		}
	}

	@Override
	public String getText(Object element) {
		if (element instanceof IFile) {
			String name = ((IFile) element).getName();
			// Drops the last 9 characters, the length of ".template"; for example "Input.template"
			// (14 characters) becomes "Input".
			return name.substring(0, name.length() - 9);
		} else if (element instanceof File) {
			String name = ((File) element).getName();
			return name.substring(0, name.length() - 9);
		} else {
			return super.getText(element);
		}
	}
}
