/*
 * Replaces every layout:UnitConfiguration child of an element with new ones built from a list of
 * UnitConfigurationInfo, as an undoable command. The constructor captures the current children and
 * builds the replacements with their LayoutParameter children, without attaching them to the
 * element. Execute deletes the captured children and attaches the prepared ones; undo swaps them
 * back; redo simply runs execute again. Both lists are built once, so every undo and redo reuses
 * the same element objects.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.ui.dialogs.UnitConfigurationInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class LayoutUnitConfigurationPropertyCommand extends
		AbstractMFCommand {

	private IMFElement elem;
	private List<IMFElement> oldSubElems;
	private List<IMFElement> newSubElems;

	public LayoutUnitConfigurationPropertyCommand(IMFElement elem,
			List<UnitConfigurationInfo> confInfos) {
		super(elem);
		this.elem = elem;

		// Taken at construction time, so execute deletes the children that existed when the
		// command was created.
		oldSubElems = this.elem.selectElements("layout:UnitConfiguration");
		newSubElems = new ArrayList<IMFElement>();
		for (UnitConfigurationInfo confInfo : confInfos) {
			// Empty infos produce no UnitConfiguration at all, so they disappear from the element
			// after execute.
			if (!confInfo.isEmpty()) {
				IMFElement newSubElem = createElement(IUnitConfiguration.class,
						getModelId());
				newSubElems.add(newSubElem);
				setAttribute(newSubElem, "unitType", confInfo.getUnitType());
				for (UnitConfigurationInfo.Key key : UnitConfigurationInfo.Key.values()) {
					String value = confInfo.getLayoutPath(key);
					// An empty layout path leaves the attribute unset; getLayoutPath must not
					// return null here.
					if (!value.equals("")) {
						setAttribute(newSubElem, key.getAttributeName(), value);
					}

					for (LayoutParameterInfo paramInfo : confInfo
							.getLayoutParameters(key)) {
						// Parameters marked removed or with an empty value are dropped; the type
						// attribute is the lower-cased enum name of the key's type.
						if (!paramInfo.isRemoved()
								&& !paramInfo.getValue().equals("")) {
							ILayoutParameter newParam = (ILayoutParameter) createElement(
									ILayoutParameter.class, "webml");
							setAttribute(newParam, "name", paramInfo.getName());
							setAttribute(newParam, "value",
									paramInfo.getValue());
							setAttribute(newParam, "type", StringUtils
									.lowerCase(key.getType().name()));
							// Parameters go under the new sub-element while it is still detached;
							// execute attaches the whole subtree to elem.
							addChild(newParam, newSubElem, null);
						}
					}
				}
			}
		}
	}

	public final boolean canExecute() {
		return true;
	}

	@Override
	public final void execute() {
		for (IMFElement oldSubElem : oldSubElems) {
			delete(oldSubElem);
		}
		for (IMFElement newSubElem : newSubElems) {
			addChild(newSubElem, elem, null);
		}
		endOperationSession();
	}

	@Override
	public final void undo() {
		for (IMFElement newSubElem : newSubElems) {
			delete(newSubElem);
		}
		for (IMFElement oldSubElem : oldSubElems) {
			addChild(oldSubElem, elem, null);
		}
		endOperationSession();
	}

	@Override
	public final void redo() {
		execute();
	}
}
