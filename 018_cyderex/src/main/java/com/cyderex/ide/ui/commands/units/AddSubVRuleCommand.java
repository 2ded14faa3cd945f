/*
 * Undoable command that adds a sub validation rule, described by an ISubElement, under a parent
 * element. execute creates the element and takes a free id and a name from the sub-element's
 * normalized prefixes. It applies property defaults and single-choice attribute or role
 * preselection, then attaches the element and stores the model updater's forward and reverse
 * operations for redo and undo. Unlike the sub-unit command, it neither fills plugin properties
 * nor preselects site views.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.model.validation.IAttributesCondition;
import com.cyderex.ide.components.core.model.validation.IRelationshipRoleCondition;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class AddSubVRuleCommand extends AbstractMFCommand {

	private IMFElement parent;
	private ISubVRule newSubVRule;
	private ISubElement subElement;
	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;

	public AddSubVRuleCommand(IMFElement parent, ISubElement subElement) {
		super(parent);
		this.parent = parent;
		this.subElement = subElement;
	}

	@SuppressWarnings("unchecked")
	public final void execute() {
		this.newSubVRule = (ISubVRule) createGenericElement(ISubVRule.class,
				subElement.getElementName(), getModelId());
		// id.first becomes the element id, and id.second is appended to the normalized name prefix
		// to form the name.
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"),
						subElement.getNormalizedIdPrefix(), null, true);
		setAttribute(this.newSubVRule, "id", id.first);
		setAttribute(this.newSubVRule, "name", subElement.getNormalizedNamePrefix() + id.second);
		for (IValidationProperty prop : subElement.getPropertyList()) {
			// Attribute name and default are read as XML attributes of the validation property;
			// blank names are skipped.
			String attrName = prop.valueOf("@attributeName");
			if (StringUtils.isBlank(attrName)) {
				continue;
			}
			String defaultValue = prop.valueOf("@defaultValue");
			// Only a non-empty default is written, and the condition helpers may overwrite it.
			if (!defaultValue.equals("")) {
				setAttribute(this.newSubVRule, attrName, defaultValue);
			}
			// Each helper checks the attribute name itself, so calling it for every property is
			// harmless.
			if (subElement instanceof IAttributesCondition) {
				updateAttributesCondition(this.newSubVRule, subElement, parent, attrName);
			}
			if (subElement instanceof IRelationshipRoleCondition) {
				updateRelationshipRoleCondition(this.newSubVRule, subElement, parent, attrName);
			}
		}
		addChild(this.newSubVRule, parent, null);
		MFUpdater updater = parent.getRootElement().getModelUpdater();
		updater.added(this.newSubVRule);
		// first is replayed by redo and second by undo.
		this.postOperations = updater.update();
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(this.newSubVRule));
		directEdit(this.newSubVRule);
	}

	public static final void updateAttributesCondition(ISubVRule subVRule, ISubElement subElement, IMFElement parent,
			String attrName) {
		Assert.isTrue((subElement instanceof IAttributesCondition));
		if (!"attributes".equals(attrName))
			return;
		IMFElement refElem = parent.getElementById(parent.valueOf("../@entity"));
		if ((refElem instanceof IEntity)) {
			IEntity entity = (IEntity) refElem;
			List<IAttribute> attributes = entity.getAllAttributeList();
			if (attributes.size() == 1) {
				((MFElement) subVRule).setAttribute(attrName, attributes.get(0).valueOf("@id"));
			}
		}
	}

	/**
	 * For "role", this sets the id of the single incoming relationship role of that referenced
	 * entity. With zero or several roles, nothing is set.
	 */
	public static final void updateRelationshipRoleCondition(ISubVRule subVRule, ISubElement subElement,
			IMFElement parent, String attrName) {
		Assert.isTrue((subElement instanceof IRelationshipRoleCondition));
		if (!"role".equals(attrName))
			return;
		IMFElement refElem = parent.getElementById(parent.valueOf("../@entity"));
		if ((refElem instanceof IEntity)) {
			List<IRelationshipRole> roles = DataModelHelper.getAllIncomingRelationshipRoles((IEntity) refElem);
			if (roles.size() == 1) {
				((MFElement) subVRule).setAttribute(attrName, roles.get(0).valueOf("@id"));
			}
		}
	}

	/**
	 * Undoes the updater's side effects first, then removes the element and selects the parent.
	 */
	public final void undo() {
		if (this.postOperations != null) {
			executeOperations((List) this.postOperations.second);
		}
		delete(this.newSubVRule);
		endOperationSession();
		select(this.parent);
	}

	/**
	 * Re-adds the same instance created by execute and replays the forward operations before
	 * selecting it.
	 */
	public final void redo() {
		addChild(this.newSubVRule, this.parent, null);
		if (this.postOperations != null) {
			executeOperations((List) this.postOperations.first);
		}
		endOperationSession();
		select(this.newSubVRule);
	}
}
