/*
 * Adds a measurement for the flow connector that is selected alone. computeParent resolves the
 * measured element of that connector for the configured start or stop type, and uses that
 * element's nodes container as the parent. The connector found there is reused by canAddTo and
 * fillNewElement, so computeParent must run before them. Filling places the measurement beside the
 * measured element and records its type, the connector id and, for start measurements, an initial
 * status.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.draw2d.geometry.Point;

public abstract class AbstractAddMeasurementCommand extends AbstractAddLaneChildCommand {
	private IBPMNodesContainer container;
	private IFlowConnector connector;
    private final MeasurementConnection.Type type;
	
	public AbstractAddMeasurementCommand(String modelId, MeasurementConnection.Type type) {
		super(IMeasurement.class, modelId);
        this.type = type; 
	}

	public final IBPMNodesContainer getContainer() {
		return container;
	}

	@Override
	protected IMFElement computeParent() {
		// Both fields are reset on each call, so a connector from an earlier selection cannot leak
		// into later checks or filling.
		this.connector = null;
		this.container = null;
		IMFElement selectedModel = getSingleSelectedModel();
		if(selectedModel instanceof IFlowConnector ) {
            connector = (IFlowConnector) selectedModel;
            IMFElement measuredElement = MeasurementClipboardHandler.getMeasuredElement(connector, type);
            container = BPMHelper.getBPMNodesContainer(measuredElement);
		}
		// The result is null when the selection is not a single flow connector.
		return container;
	}

	@Override
	public boolean canAddTo(IMFElement targetModel) {
	    // With no connector resolved, only the target type is checked.
	    if (connector != null) {
	        IMFElement measuredElement = MeasurementClipboardHandler.getMeasuredElement(connector, type);
	        if (!MeasurementClipboardHandler.isValidMeasuredActivity(measuredElement, type)) {
	            return false;
	        }
	    }
	    return targetModel instanceof IBPMNodesContainer;
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
        if (connector != null) {
            IMFElement measuredElement = MeasurementClipboardHandler.getMeasuredElement(connector, type);
            
            // START places the point left of the measured element and STOP places it right; for
            // example, an element at (200, 300) gives (130, 210) for START and (270, 210) for
            // STOP.
            int offsetX = -70;
            if (MeasurementConnection.Type.STOP == type) {
                offsetX *= -1;
            }
            int offsetY = -90;
            // parseInt throws NumberFormatException if the measured element's gr:x or gr:y is
            // missing or not an integer.
            Point center = new Point(Integer.parseInt(measuredElement.valueOf("@gr:x")) + offsetX, Integer.parseInt(measuredElement.valueOf("@gr:y")) + offsetY);
            setLocation(center);
        }
		
		// The base filling runs before the measurement attributes are written, so these values are
		// the ones that remain.
		super.fillNewElement(newElement, parent);
        ((MFElement) newElement).setAttribute("type", type.attributeValue);
        
        if (type == MeasurementConnection.Type.START) {
            ((MFElement) newElement).setAttribute("status", MeasurementClipboardHandler.AVAILABLE_STATUS[0]);
        }
        
        if (connector != null) {
            String connId = connector.valueOf("@id");
            
            ((MFElement) newElement).setAttribute("connector", connId);
        }
	}
}
