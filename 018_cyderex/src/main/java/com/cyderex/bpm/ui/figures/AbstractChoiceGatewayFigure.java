/*
 * Fixes how a choice gateway picks its icon and leaves the two concrete images to subclasses.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.IMFElement;

import org.eclipse.swt.graphics.Image;

/**
 * Base of the choice gateways (exclusive, inclusive): a service gateway gets the service icon,
 * any other the user icon.
 */
public abstract class AbstractChoiceGatewayFigure extends AbstractGatewayFigure {

	@Override
	protected final Image computeIcon(IMFElement model) {
		// The service check is made for each model, so one figure class can show either icon;
		// final stops subclasses from skipping the check.
		if (isServiceExecution(model)) {
			return getServiceIcon(model);
		}
		return getUserIcon(model);
	}

	protected abstract Image getServiceIcon(IMFElement model);

	protected abstract Image getUserIcon(IMFElement model);
}
