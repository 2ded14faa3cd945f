/*
 * Supplies fixed inclusive-gateway images for the service and user variants required by
 * AbstractChoiceGatewayFigure; neither method reads the model.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.swt.graphics.Image;

/**
 * Figure for BPM inclusive gateways (user and service icons).
 */
public class InclusiveGatewayFigure extends AbstractChoiceGatewayFigure {
	@Override
	protected Image getServiceIcon(IMFElement model) {
		return (BPMImages.get(BPMImages.Key.FIGURE_INCLUSIVE_SERVICE_GATEWAY));
	}	
	
	@Override
	protected Image getUserIcon(IMFElement model) {
		return (BPMImages.get(BPMImages.Key.FIGURE_INCLUSIVE_USER_GATEWAY));
	}
}
