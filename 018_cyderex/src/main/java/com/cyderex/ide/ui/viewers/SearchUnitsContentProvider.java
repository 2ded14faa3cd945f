/*
 * Limits the units tree to the unit types that a web project references, with the inherited
 * provider built over that project's referenced projects. At the model level, projects for which
 * hasChildren reports false are dropped. At the project level, only referenced unit types remain,
 * and they are shown as leaves.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.ui.viewers.UnitsContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class SearchUnitsContentProvider extends UnitsContentProvider  {
	private Set<IUnitType> unitTypes;
	
	public SearchUnitsContentProvider(IWebProject project) {
		super(MFPlugin.getDefault().getReferencedProjects(project));
		unitTypes = UnitHelper.getReferencedUnitTypes(project);
	}
	
	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof IUnitModel){
			// The array is copied into an ArrayList because the list from Arrays.asList has a
			// fixed size. Removal goes through the iterator so that the list can shrink during the
			// loop.
			List<Object> projects = new ArrayList<Object>(Arrays.asList(super.getChildren(parentElement)));
			for (Iterator<Object> i = projects.iterator(); i.hasNext();) {
				Object project = i.next();
				if(!hasChildren(project)){
					i.remove();
				}
			}
			return projects.toArray();
		} else if(parentElement instanceof IUnitProject){
			List<Object> types = new ArrayList<Object>(Arrays.asList(super.getChildren(parentElement)));
			for (Iterator<Object> i = types.iterator(); i.hasNext();) {
				Object type = i.next();
				if(!unitTypes.contains(type)){
					i.remove();
				}
			}
			return types.toArray();
		}else if(parentElement instanceof IUnitType){
			// Unit types never expand in this view.
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		} 
		return super.getChildren(parentElement);
	}
}
