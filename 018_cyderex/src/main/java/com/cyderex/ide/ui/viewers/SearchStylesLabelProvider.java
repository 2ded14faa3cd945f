/*
 * Labels the search styles tree. Unit layout group nodes get their name and icon from the unit
 * type that their unit name resolves to among the referenced projects. Element layouts get an
 * image chosen by their layout type.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylesLabelProvider;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

public class SearchStylesLabelProvider extends StylesLabelProvider {

	private IProject[] referencedProjects;

	public SearchStylesLabelProvider(IProject[] referencedProjects) {
		this.referencedProjects = referencedProjects;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof ElementLayoutGroupNode.ElementUnitLayoutGroupNode) {
			String unitName = ((ElementLayoutGroupNode.ElementUnitLayoutGroupNode)element).unitName;
			// When no unit type with this name is found in the referenced projects, the superclass
			// label is used instead.
			IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(unitName, referencedProjects);		
			if(unitType != null){
				return unitType.getName();
			}
		} 
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof ElementLayoutGroupNode.ElementUnitLayoutGroupNode) {
			String unitName = ((ElementLayoutGroupNode.ElementUnitLayoutGroupNode)element).unitName;
			IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(unitName, referencedProjects);		
			if(unitType != null){
				return unitType.getIcon16();
			}
		}
		// Element layouts get an icon by layout type, and any other element falls back to the
		// superclass image.
		if (element instanceof IElementLayout) {
			IElementLayout elemLayout = (IElementLayout) element;
			return StylesImages.getByLayoutType(elemLayout.getType());
		}
		return super.getImage(element);
	}
}
