/*
 * Shows the element a measurement refers to through its connector attribute in the measurement's
 * property sheet, and validates that reference. The constructor installs a validator that checks
 * two things: the referenced id must name a flow connector, and the measured element derived from
 * it for the given measurement type must be valid. refresh writes the measured element's label
 * into the text control and uses its image for the jump link. TableLabelProvider renders flow
 * connectors in two columns, measured element first and connector second.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.actions.GoToMeasuredElementAction;
import com.cyderex.bpm.ui.properties.items.BPMElementRefPropertyItem;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class MeasuredElementsPropertyItem extends BPMIdRefPropertyItem {

	/**
	 * Table label provider
	 */
	private final TableLabelProvider tableLabelProvider;

	/**
	 * ctor
	 * @param type the measurement type
	 * @param externalEditorsCount
	 */
	public MeasuredElementsPropertyItem(final MeasurementConnection.Type type, int externalEditorsCount) {
		// The item binds to the "connector" attribute and starts with blank images for both jump
		// states; refresh later swaps in the measured element's image.
		super("connector", "Measured Element", "Measured Element", -1, externalEditorsCount,
				"Go to Measured Element", MFImages.get(MFImages.Key.BLANK), MFImages.get(MFImages.Key.BLANK));
		this.tableLabelProvider = new TableLabelProvider(type);
		addCustomValidator(new BPMElementRefPropertyItem.Validator() {
			// A null element fails with "Missing measured element", and a non-String value passes
			// with no message. An id that does not resolve to an IFlowConnector fails the same way
			// as a null element. Otherwise the measured element is derived from the connector and
			// type and must pass isValidMeasuredActivity, or the result is "Invalid measured
			// element". Returning null means the value is valid.
			public String validate(IMFElement element, Object value) {
				if(element == null) {
					return "Missing measured element";
				}
				if(!(value instanceof String)) {
					return null;
				}
				IMFElement refElem = element.getElementById((String)value);
				if (!(refElem instanceof IFlowConnector)) {
					return "Missing measured element";
				}
				IFlowConnector connector = (IFlowConnector) element.getElementById((String)value);
				IMFElement measuredElement = MeasurementClipboardHandler.getMeasuredElement(connector, type);
				if (!MeasurementClipboardHandler.isValidMeasuredActivity(measuredElement, type)) {
					return "Invalid measured element";
				}
				return null;
			}});
	}

	protected int getEditIndex() {
		return -1;
	}

	protected int getJumpIndex() {
		return 0;
	}

	public void refresh(List<IMFElement> allReferenced, IMFElement model,
			IMFElement rootDocument, Object context) {
		super.refresh(allReferenced, model, rootDocument, context);
		// The model must be an IMeasurement; any other element makes this cast throw
		// ClassCastException.
		IMeasurement measurement = (IMeasurement) model;
		IMFElement measuredElement = MeasurementClipboardHandler
				.getMeasuredElement(measurement);
		((Text) ctrl).setText(BPMElementLabelProvider.INSTANCE
				.getText(measuredElement));
		// When getMeasuredElement returns null, the jump link gets the blank image, and the label
		// provider is asked for the text of null.
		Image currentImageOk = measuredElement != null ? BPMElementLabelProvider.INSTANCE
				.getImage(measuredElement) : MFImages
				.get(MFImages.Key.BLANK);
		setJumpImageOk(currentImageOk);
	}
	
	
	protected void editLinkActivated(ImageHyperlink editLink,
			MFPropertySection propertySection) {
		// Always returns here: the selection dialog below is never shown
		String title = "";
		if (title.equals("")) {
			return;
		}

		IMFElement model = propertySection.getSingleModel();
		if (!(model instanceof IMeasurement)
				|| model.getRootElement() == null) {
			return;
		}

		List availableElements = new ArrayList();
		availableElements.addAll(getAvailableElements(model, false));
		ListSelectionDialog selDialog = new ListSelectionDialog(
				editLink.getShell(), availableElements, true);
		selDialog.setEnableComparator(enableComparator());
		selDialog.setHelpContextId(getHelpContextId());
		selDialog.setLabelProvider(getDialogLabelProvider());
		selDialog.setColumnCount(2);
		selDialog.setColumnHeaders(new String[] {"Measured Element", (tableLabelProvider.type == MeasurementConnection.Type.STOP ? "Outgoing" : "Incoming") + " Sequence Flow"});
		selDialog.setTitle(getTitleDialog());
		selDialog.setDescription(null);
		selDialog.setInitialSelections(new Object[] { model
				.getElementById(model.valueOf('@' + getAttributeName())) });
		if (selDialog.open() == Window.OK) {
			IMFElement choosenElement = (IMFElement) selDialog
			.getFirstResult();
			if (choosenElement != null) {
				propertySection.valueChanged(getAttributeName(),
						choosenElement.valueOf("@id"),
						"Change " + getLabelText());
			}
		}
	}

	/**
	 * Offers the flow connectors that MeasurementClipboardHandler lists for this measurement,
	 * casting the model to IMeasurement.
	 */
	protected List<?> getAvailableElements(IMFElement model,
 boolean removeSelected) {
		return MeasurementClipboardHandler
				.getAvailableFlowConnectors((IMeasurement) model);
	}

	protected Class<? extends GoToMFElementAction> getActionClass() {
		return GoToMeasuredElementAction.class;
	}
	
	/**
	 * Supplies the two-column table provider, built for this item's measurement type, as the
	 * dialog label provider.
	 */
	protected IBaseLabelProvider getDialogLabelProvider() {
		return tableLabelProvider;
	}
	
	/**
	 * 
	 * Table label provider.
	 *
	 */
	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * The measurement type
		 */
		final MeasurementConnection.Type type;
		
		/**
		 * ctor
		 * @param type
		 */
		public TableLabelProvider(MeasurementConnection.Type type) {
			// The type decides which measured element getMeasuredElement derives from each
			// connector, for both the text and the image columns.
			this.type = type;
		}
		
		@Override
		public String getText(Object element) {
			// The plain text of a row is its column 0 label, the measured element.
			return getColumnText(element, 0);
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Each row element must be an IFlowConnector. Column 0 shows the measured element
			// derived from it, column 1 shows the connector itself, and any other index yields
			// null.
			IFlowConnector connector = (IFlowConnector) element;
			IMFElement measuredElement = MeasurementClipboardHandler.getMeasuredElement(connector, type);
			switch (columnIndex) {
			case 0:
				return BPMElementLabelProvider.INSTANCE.getText(measuredElement);
			case 1:
				return BPMElementLabelProvider.INSTANCE.getText(connector);
			default:
				break;
			}
			return null;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// Images follow the same column layout as getColumnText: measured element, then
			// connector, then null beyond.
			IFlowConnector connector = (IFlowConnector) element;
			IMFElement measuredElement = MeasurementClipboardHandler.getMeasuredElement(connector, type);
			switch (columnIndex) {
			case 0:
				return BPMElementLabelProvider.INSTANCE.getImage(measuredElement);
			case 1:
				return BPMElementLabelProvider.INSTANCE.getImage(connector);
			default:
				break;
			}
			return null;
		}
	}
}
