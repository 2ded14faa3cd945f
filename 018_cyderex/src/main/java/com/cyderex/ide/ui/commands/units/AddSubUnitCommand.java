/*
 * Undoable command that adds a new sub-unit of a given sub-unit type under a parent element.
 * execute builds the element, gives it a free id and a name from the type's prefixes, and applies
 * per-property defaults and single-choice preselections. It then attaches the element, fills its
 * plugin properties, runs the model updater and stores the forward and reverse operations the
 * updater returns. undo and redo replay those stored operations around removing or re-adding the
 * same element instance, so execute must run before either.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.SiteViewPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IRelationshipRoleCondition;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitProperty;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class AddSubUnitCommand extends AbstractAddPluginUnitCommand {

	private IWebMLElement parent;
	private ISubUnit newSubUnit;
	private ISubUnitType subUnitType;
	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;

	public AddSubUnitCommand(IWebMLElement parent, ISubUnitType subUnitType) {
		super("webml");
		this.parent = parent;
		setRootElement(parent);
		this.subUnitType = subUnitType;
	}

	/**
	 * Delegates to canExecute, which always returns true, so the command is never disabled.
	 */
	public boolean canPreExecute() {
		return canExecute();
	}
	
	public boolean canExecute() {
		return true;
	}
	
	@SuppressWarnings("unchecked")
    @Override
	public final void execute() {
	    newSubUnit = (ISubUnit)createGenericElement(ISubUnit.class, subUnitType.getElementName(), getModelId());

		// The id provider returns the first free id under the parent's id for the type's prefix:
		// first is the full id and second is the number reused in the name. For example, a name
		// prefix "Sub" and number 3 give the name "Sub3".
		Pair<String, Integer> id = parent.getRootElement().getIdProvider().getFirstFreeId(
		        parent.valueOf("@id"), subUnitType.getIdPrefix(), null, true);
		setAttribute(newSubUnit, "id",  id.first);
        setAttribute(newSubUnit, "name", subUnitType.getNamePrefix() +  id.second);
		for (IUnitProperty prop : subUnitType.getProperties()) {
			String attrName = prop.get("attributeName");
			// Properties without an attribute name have nothing to set and are skipped.
			if (StringUtils.isBlank(attrName)) {
				continue;
			}
			String defaultValue = prop.get("defaultValue");
			// An empty default leaves the attribute unset; the site-view and condition steps below
			// may overwrite whatever is written here.
			if (!defaultValue.equals("")) {
				setAttribute(newSubUnit, attrName, defaultValue);
			}
			// A site view is preselected only when exactly one is available; any error during the
			// lookup is logged, and the command goes on without a value.
			if (IUnitProperty.Type.SITE_VIEW.getElementName().equals(prop.getType())) {
				try {
					List<ISiteView> availableSiteViews = SiteViewPropertyItem.getAvailableSiteViews((IWebProject)parent.getRootElement(), prop.get("type"));
					if (availableSiteViews != null && availableSiteViews.size() == 1) {
						setAttribute(newSubUnit, attrName, availableSiteViews.get(0).valueOf("@id"));
					}
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
				}
			}
			// These helpers run for every property but each acts only on the one attribute name it
			// targets.
			if (subUnitType instanceof IAttributesCondition) {
				updateAttributesCondition(newSubUnit, subUnitType, parent, attrName);
			}
			if (subUnitType instanceof IRelationshipRoleCondition) {
				updateRelationshipRoleCondition(newSubUnit, subUnitType, parent, attrName);
			}
		}
		addChild(newSubUnit, parent, null);
		fillNewElement(newSubUnit);
		MFUpdater updater = parent.getRootElement().getModelUpdater();
		updater.added(newSubUnit);
		// The updater's pair holds the operations replayed on redo (first) and on undo (second).
		this.postOperations = updater.update();
		endOperationSession();
		setLabel("Add "+WebMLElementLabelProvider.INSTANCE.getText(newSubUnit));
		directEdit(newSubUnit);
	}

	public static final void updateAttributesCondition(ISubUnit subUnit, ISubUnitType subUnitType, IMFElement parent, String attrName) {
		Assert.isTrue(subUnitType instanceof IAttributesCondition);
		if(!"attributes".equals(attrName)) return;
		IMFElement refElem = parent.getElementById(parent.valueOf("../@entity"));
		if (refElem instanceof IEntity) {
			IEntity entity = (IEntity)refElem;
			List<IAttribute> attributes = entity.getAllAttributeList();
			if (attributes.size() == 1) {
				((MFElement)subUnit).setAttribute(attrName, attributes.get(0).valueOf("@id"));
			}
		}
	}
	
	/**
	 * Same pattern for "role": the only incoming relationship role of the referenced entity is
	 * preselected, and with zero or several roles nothing is set.
	 */
	public static final void updateRelationshipRoleCondition(ISubUnit subUnit, ISubUnitType subUnitType, IMFElement parent, String attrName) {
		Assert.isTrue(subUnitType instanceof IRelationshipRoleCondition);
		if(!"role".equals(attrName)) return;
		IMFElement refElem = parent.getElementById(parent.valueOf("../@entity"));
		if (refElem instanceof IEntity) {
			List<IRelationshipRole> roles = DataModelHelper.getAllIncomingRelationshipRoles((IEntity)refElem);
			if (roles.size() == 1) {
				((MFElement)subUnit).setAttribute(attrName, roles.get(0).valueOf("@id"));
			}
		}
	}

	@Override
	public final void undo() {
		// Reverse post-update operations are replayed before the element is deleted, and then the
		// parent is selected.
		if (postOperations != null) {
			executeOperations((List) postOperations.second);
		}
		delete(newSubUnit);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		// Re-adds the exact instance built by execute, then replays the forward operations.
		addChild(newSubUnit, parent, null);
		if (postOperations != null) {
			executeOperations((List) postOperations.first);
		}
		endOperationSession();
		select(newSubUnit);
	}

}
