/*
 * Builds one undoable model edit out of steps that take effect at once: each recorded step runs
 * immediately and is stored with addOperation as a redo operation paired with its undo. addSubUnit
 * and addElement create a detached element and give it an id and attributes by running
 * SetAttribute operations without recording them. They then attach it through add, whose recorded
 * pair is an add-child and a delete. Undoing therefore removes the whole element, and redoing
 * re-adds the same element object with those attributes still set on it.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.CompositeCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitProperty;

import org.apache.commons.lang.StringUtils;

/**
 * A command the wizards build step by step: each step changes the model at once (so the next step
 * can read the new ids) and is recorded, so that the whole undoes and redoes as one.
 */
public class CompositeMFCommand extends CompositeCommand {

	public CompositeMFCommand(IMFElement refElem) {
		super(refElem);
	}

	/**
	 * Adds a sub-unit of the given type to the parent, with the type's id and name prefixes and
	 * the default values of its properties, as the palette does.
	 */
	public IMFElement addSubUnit(ISubUnitType subUnitType, IMFElement parent) {
		IMFElement subUnit = createGenericElement(ISubUnit.class, subUnitType.getElementName(), getModelId());
		// The parent's id and the type's id prefix pick the id. The returned pair's first part is
		// the id and its second a number reused in the name, so a name prefix "Unit" with number 3
		// gives the name "Unit3".
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), subUnitType.getIdPrefix(), null, true);
		new SetAttributeMFOperation(subUnit, "id", id.first, getRootElement()).execute();
		new SetAttributeMFOperation(subUnit, "name", subUnitType.getNamePrefix() + id.second, getRootElement()).execute();
		for (IUnitProperty prop : subUnitType.getProperties()) {
			String attrName = prop.get("attributeName");
			String defaultValue = prop.get("defaultValue");
			// A property needs a non-blank attribute name and a non-empty default; a default made
			// only of spaces is not empty and is still set.
			if (!StringUtils.isBlank(attrName) && !StringUtils.isEmpty(defaultValue)) {
				new SetAttributeMFOperation(subUnit, attrName, defaultValue, getRootElement()).execute();
			}
		}
		add(subUnit, parent);
		return subUnit;
	}

	/**
	 * Adds a new element of the given type, with the first free id under the parent's id.
	 */
	public IMFElement addElement(Class<? extends IMFElement> publicType, IMFElement parent) {
		IMFElement element = createElement(publicType, getModelId());
		Pair<String, Integer> id = parent.getRootElement().getIdProvider()
				.getFirstFreeId(parent.valueOf("@id"), publicType, null, true);
		new SetAttributeMFOperation(element, "id", id.first, getRootElement()).execute();
		add(element, parent);
		return element;
	}

	/**
	 * Sets an attribute; undo gives it back its former value.
	 */
	public void setAttributeValue(IMFElement element, String name, String value) {
		// Read before the new value is set, since afterwards it would give the new value and the
		// undo would restore nothing.
		String oldValue = element.valueOf("@" + name);
		SetAttributeMFOperation redo = new SetAttributeMFOperation(element, name, value, getRootElement());
		redo.execute();
		addOperation(redo, new SetAttributeMFOperation(element, name, oldValue, getRootElement()));
	}

	private void add(IMFElement element, IMFElement parent) {
		IMFRootElement root = getRootElement();
		AddChildMFOperation redo = new AddChildMFOperation(element, parent, null, root);
		redo.execute();
		addOperation(redo, new DeleteMFOperation(element, root));
	}
}
