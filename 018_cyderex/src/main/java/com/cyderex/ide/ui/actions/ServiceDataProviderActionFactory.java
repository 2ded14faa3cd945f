/*
 * Creates one AddServiceDataProviderAction per distinct service data provider type found in the
 * unit types of all unit projects, sorted by type name ignoring case. For each type name, the
 * first provider type met is used and later ones with the same name are ignored.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.actions.ISelectionActionFactory;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class ServiceDataProviderActionFactory implements ISelectionActionFactory {

	/**
	 * The counter is never reset, so repeated calls keep numbering ids. With three types, a first
	 * call yields serviceDataProviderAction1 to 3 and a second call 4 to 6.
	 */
	private int index = 1;

	@Override
	public List<SelectionAction> createActions(IWorkbenchPart part) {
		Set<String> types = Sets.newHashSet();
		List<IServiceDataProviderType> serviceDataProviderTypes = Lists.newArrayList();
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel().getUnitProjects(null)) {
			for (IUnitType unitType : unitProject.getUnitTypes()) {
				for (IServiceDataProviderType serviceDataProviderType : unitType.getServiceDataProviderTypes()) {
					String type = serviceDataProviderType.getType();
					// Duplicates are detected by exact string, while sorting ignores case, so
					// "Rest" and "REST" both produce actions.
					if (types.contains(type)) {
						continue;
					}
					types.add(type);
					serviceDataProviderTypes.add(serviceDataProviderType);
				}
			}
		}
		Collections.sort(serviceDataProviderTypes, new Comparator<IServiceDataProviderType>() {
			@Override
			public int compare(IServiceDataProviderType o1, IServiceDataProviderType o2) {
				return o1.getType().compareToIgnoreCase(o2.getType());
			}
		});
		List<SelectionAction> actions = Lists.newArrayList();
		for (IServiceDataProviderType serviceDataProviderType : serviceDataProviderTypes) {
			AddServiceDataProviderAction action = new AddServiceDataProviderAction(part, serviceDataProviderType);
			action.setId("serviceDataProviderAction" + index);
			actions.add(action);
			index++;
		}
		return actions;
	}

}
