/*
 * Base for actions that convert the selected unit into another unit. The no-argument run hands off
 * to run with a null property holder.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractConvertToAnotherUnitAction
		extends
			LazySelectionAction {

	public AbstractConvertToAnotherUnitAction(IWorkbenchPart part) {
		super(part);
	}

	public final void run() {
		run(null);
	}

	public abstract void run(IUnitPropertyHolder copyProperties);

}
