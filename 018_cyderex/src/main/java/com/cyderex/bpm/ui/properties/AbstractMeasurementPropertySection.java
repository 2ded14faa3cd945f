/*
 * Property section for measurement elements, configured by a MeasurementConnection.Type.
 * createControls builds the id, name and measured-elements items for every type. It adds a status
 * combo for START, and a status combo plus a start-measurement reference for STOP. refresh relies
 * on the items built by createControls, and it null-checks the type-specific items, which stay
 * null for other types. In a non-editable project the editable items are locked after they are
 * refreshed.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.helpers.BPMSelectionHelper;
import com.cyderex.bpm.ui.properties.items.BPMElementRefPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractMeasurementPropertySection extends AbstractBPMPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private ComboPropertyItem startStatusItem;

	private ComboPropertyItem stopStatusItem;

	/**
	 * Holds a MeasuredElementsPropertyItem created for the section's type.
	 */
	private BPMIdRefPropertyItem flowConnectorItem;

	private BPMElementRefPropertyItem startMeasurementItem;

	/**
	 * Fixed at construction. It decides which items createControls builds.
	 */
	private final MeasurementConnection.Type type;

	public AbstractMeasurementPropertySection(MeasurementConnection.Type type) {
		this.type = type;
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The default is 1. STOP uses Math.max(1, 3) = 3, and every item created below receives
		// this same count.
		int externalEditorsCount = 1;
		if (type == MeasurementConnection.Type.STOP) {
			externalEditorsCount = Math.max(externalEditorsCount, 3);
		}
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		flowConnectorItem = new MeasuredElementsPropertyItem(type, externalEditorsCount);
		flowConnectorItem.createControls(gridComposite, this);
		if (type == MeasurementConnection.Type.START) {
			// The first available status. It serves as the combo's default and as the value forced
			// by the refresh override.
			final String currentValue = MeasurementClipboardHandler.AVAILABLE_STATUS[0];
			startStatusItem = new ComboPropertyItem("status", "Status", externalEditorsCount, false) {
				@Override
				public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
					try {
						IMeasurement measurement = (IMeasurement) model;

						IMFElement measuredElement = MeasurementClipboardHandler.getMeasuredElement(measurement);
						if (measuredElement != null && !"userExecution".equals(measuredElement.valueOf("@execution"))) {
							setText(currentValue);
							setEnabled(false);
							return;
						}
					} catch (Throwable e) {
						WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
					}
					super.refresh(models, model, commonParent, data);
					setEnabled(true);
				}
			};
			startStatusItem.createControls(gridComposite, this);
			// The same array supplies both values and labels, and the first status is the default.
			startStatusItem.setItems(MeasurementClipboardHandler.AVAILABLE_STATUS, MeasurementClipboardHandler.AVAILABLE_STATUS, currentValue, currentValue, currentValue);
		}
		if (type == MeasurementConnection.Type.STOP) {
			stopStatusItem = new ComboPropertyItem("status", "Status", externalEditorsCount, true);
			stopStatusItem.createControls(gridComposite, this);
			// The values are "", the first status and the second status, with labels "Completed"
			// and the two statuses. An empty value is therefore shown as "Completed" and is the
			// default.
			stopStatusItem.setItems(new String[] { "", MeasurementClipboardHandler.AVAILABLE_STATUS[0], MeasurementClipboardHandler.AVAILABLE_STATUS[1] }, new String[] { "Completed", MeasurementClipboardHandler.AVAILABLE_STATUS[0],
					MeasurementClipboardHandler.AVAILABLE_STATUS[1] }, "", "", "");
			startMeasurementItem = new BPMElementRefPropertyItem("start", "Start Measurement", BPMSelectionHelper.SelectionType.START_MEASUREMENT, "com.cyderex.bpm.ui.StartMeasurementSelectionDialog", externalEditorsCount) {
				@Override
				protected Image getBrowseLinkDisableImage() {
					return BPMImages.get(BPMImages.Key.MEASUREMENT_START);
				}
			};
			// An empty value on a present model gives an error message. A null return means the
			// value is valid.
			startMeasurementItem.addCustomValidator(new BPMElementRefPropertyItem.Validator() {
				public String validate(IMFElement model, Object value) {
					if (model != null && "".equals(value)) {
						return "The start measurement is missing";
					}
					return null;
				}
			});
			startMeasurementItem.createControls(gridComposite, this);
		}
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		if (startStatusItem != null) {
			startStatusItem.refresh(models, model, commonParent, null);
		}
		if (stopStatusItem != null) {
			stopStatusItem.refresh(models, model, commonParent, null);
		}
		if (flowConnectorItem != null) {
			flowConnectorItem.refresh(models, model, commonParent, null);
			// Enabled again on every refresh. The start status combo manages its own enabled state
			// in its refresh override instead.
			flowConnectorItem.setEnabled(true);
		}
		if (startMeasurementItem != null) {
			startMeasurementItem.refresh(models, model, commonParent, null);
			startMeasurementItem.setEnabled(true);
		}
		// Applied after the refreshes above. idItem is not changed here.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			if (flowConnectorItem != null) {
				flowConnectorItem.setEditable(false);
			}
			if (startStatusItem != null) {
				startStatusItem.setEditable(false);
			}
			if (stopStatusItem != null) {
				stopStatusItem.setEditable(false);
			}
			if (startMeasurementItem != null) {
				startMeasurementItem.setEditable(false);
			}
		}
	}

}
