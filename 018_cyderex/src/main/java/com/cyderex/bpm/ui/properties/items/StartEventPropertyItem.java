/*
 * Edits an attribute of a flow connector that names one start event of the connector's target. The
 * candidates are the start events inside an embedded subprocess, or those in the lanes of the
 * external pool that a subprocess points to. A read-only text shows the label of the stored
 * qualified UUID. If the text is blank and there is exactly one candidate, it shows that candidate
 * instead. refresh enables the item only when there is more than one candidate, and flags an error
 * when the stored UUID matches none of them. Hyperlink 0 selects a start event, 1 browses to it
 * and 2 clears it. A selection is stored only when several candidates exist; with one candidate
 * the attribute is reset to null, since that event is shown implicitly.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The StartEventPropertyItem class.
 */
public class StartEventPropertyItem extends AbstractPropertyItem {

	/**
	 * Attribute name without the '@' prefix; reads add it.
	 */
	private String attribute;

	/**
	 * Help context id handed to the selection dialog.
	 */
	private final String helpId;
	
	/**
	 * Kept so the listener can take the dialog's parent shell from it.
	 */
	private ImageHyperlink selectLink;
	
	private ImageHyperlink browseLink;

	private ImageHyperlink clearLink;

	/**
	 * Constructor
	 * 
	 * @param attribute
	 * @param label
	 * @param helpId
	 * @param externalEditorsCount
	 */
	public StartEventPropertyItem(final String attribute, final String label, final String helpId, final int externalEditorsCount) {
		super(label, externalEditorsCount);
		this.attribute = attribute;
		this.helpId = helpId;
	}

	@Override
	public void refresh(final List<IMFElement> models,
			final IMFElement model,
			final IMFElement commonParent, 
			final Object data) {
		// With no model, the candidate list is empty and uuid is null, so the rest of refresh runs
		// without a model.
		List<IStartEvent> startEvents = model != null ? getStartEvents((IFlowConnector) model) : new ArrayList<IStartEvent>();
		String uuid = model != null ? model.valueOf("@" + attribute) : null;

		if (model == null) {
			((Text) ctrl).setText("");
		} else {
			((Text) ctrl).setText(BPMHelper.getUserFriendlyLabel(uuid));
		}
		// Fallback example: a blank attribute and a single start event shows that event's label
		// even though nothing is stored.
		if (StringUtils.isBlank(((Text) ctrl).getText()) && startEvents.size() == 1) {
			((Text) ctrl).setText(BPMHelper.getUserFriendlyLabel(startEvents.get(0)));
		}
		// Both links follow the displayed text, so the implicit single start event also enables
		// them.
		if (browseLink != null) {
			browseLink.setEnabled(!((Text) ctrl).getText().equals(""));
		}
		if (clearLink != null) {
			clearLink.setEnabled(!((Text) ctrl).getText().equals(""));
		}

		String error = null;
		if (model instanceof IFlowConnector) {
			// Example: one candidate disables the item, three enable it.
			setEnabled(startEvents.size() > 1);
			// check if uuid is valid
			boolean found = false;
			if (StringUtils.isNotBlank(uuid)) {
				for (IStartEvent startEvent : startEvents) {
					// A candidate's qualified id is its project's uuid, a dot, then its own uuid;
					// the stored value must match this exactly.
					String uuid2 = startEvent.getBPMProject().valueOf("@uuid") + "." + startEvent.valueOf("@uuid");
					if (uuid.equals(uuid2)) {
						found = true;
						break;
					}
				}
				// Only a non-blank uuid can be invalid; a blank one never raises an error.
				if (!found) {
					error = "Invalid " + BPMElementLabelProvider.getGenericText(IStartEvent.class);
				}
			}
		}
		if (!StringUtils.isBlank(error)) {
			setErrorStatus(error);
			((Text) ctrl).setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
		} else {
			setErrorStatus(null);
			((Text) ctrl).setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}
	}

	/**
	 * Targets that are neither an embedded subprocess nor a subprocess give an empty list.
	 */
	protected List<IStartEvent> getStartEvents(IFlowConnector flowConnector) {
		List<IStartEvent> startEvents = new ArrayList<>();
		IBPMNode node = flowConnector.getTargetBPMNode();
		if (node instanceof IEmbeddedSubprocess) {
			startEvents.addAll(((IEmbeddedSubprocess) node).selectElements("EmbeddedProcess/StartEvent"));
		} else if (node instanceof ISubprocess) {
			BPMHelper.TargetEventInfo info = BPMHelper.getTargetEventInfo(node);
			// If the target info or its external pool is missing, the list stays empty.
			if (info != null && info.extPool != null) {
				startEvents.addAll(info.extPool.selectElements("Lane/StartEvent"));
			}
		}
		return startEvents;
	}

	private String selectStartEvent(MFPropertySection propSection, ImageHyperlink link) {
		IMFElement model = propSection.getSingleModel();
		// Returns null unless exactly one flow connector is selected; the caller treats null as no
		// change.
		if (!(model instanceof IFlowConnector)) {
			return null;
		}
		IFlowConnector flowConnector = (IFlowConnector) model;
		String uuid = flowConnector.valueOf("@" + attribute);
		List<IStartEvent> startEvents = getStartEvents(flowConnector);
		ListSelectionDialog selDialog = new ListSelectionDialog(link.getShell(), startEvents, true);
		selDialog.setHelpContextId(helpId);
		selDialog.setLabelProvider(BPMElementLabelProvider.INSTANCE);
		selDialog.setTitle("Start Event Selection");
		selDialog.setDescription("Select the start event:");
		List<IBPMElement> initialSelection = new ArrayList<>();
		// The preselection is the stored element if it resolves, otherwise the sole candidate,
		// otherwise nothing.
		IBPMElement startEvent = BPMHelper.getBPMElementByUUID(uuid);
		if (startEvent != null) {
			initialSelection.add(startEvent);
		} else if (startEvents.size() == 1) {
			initialSelection.add(startEvents.get(0));
		}
		selDialog.setInitialElementSelections(initialSelection);
		// Only the first selected element is used.
		if (selDialog.open() == Window.OK) {
			startEvent = (IBPMElement) selDialog.getFirstResult();
			// The qualified UUID of the first chosen element is returned.
			return BPMHelper.getQualifiedUUID(startEvent);
		}
		return null;
	}

	@Override
	protected ImageHyperlink createImageHyperlink(final Composite parent, final MFPropertySection propSection, int index) {
		ImageHyperlink link = null;
		if (index == 0) {
			link = selectLink = createEditHyperlink(parent, propSection);
			link.setToolTipText("Select Start Event");
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					String uuid = selectStartEvent(propSection, selectLink);
					if (!StringUtils.isBlank(uuid)) {
						// The candidates are read again here. Example: with one candidate the
						// attribute is reset to null, and refresh still shows that event through
						// its fallback.
						List<IStartEvent> startEvents = getStartEvents((IFlowConnector) propSection.getSingleModel());
						if (startEvents.size() > 1) {
							propSection.valueChanged(attribute, uuid, "Change " + getLabelText());
						} else {
							propSection.valueChanged(attribute, null, "Reset " + getLabelText());
						}
					}
				}
			});
		} else if (index == 1) {
			Image editEnabledImage = BPMImages.get(BPMImages.Key.START_EVENT);
			Image editDisabledImage = BPMImages.get(BPMImages.Key.START_EVENT_DIS);
			link = browseLink = createImageHyperlink(parent, propSection, "Edit", editEnabledImage, editDisabledImage);
			link.setToolTipText("Go to Start Event");
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					// A blank attribute falls back to the sole candidate's qualified UUID, which
					// matches what refresh displays.
					String startEventUUID = model.valueOf("@" + StartEventPropertyItem.this.attribute);
					if (StringUtils.isBlank(startEventUUID)) {
						List<IStartEvent> startEvents = getStartEvents((IFlowConnector)model);
						if (startEvents.size()==1) {
							startEventUUID = BPMHelper.getQualifiedUUID(startEvents.get(0));
						}
					}
					if (!StringUtils.isBlank(startEventUUID)) {
						try {
							BPMUIPlugin.browseElement(startEventUUID);
						} catch (Throwable t) {
							WRUIStartupPlugin.logException(t, "Unable to browse the referenced start event element", "com.cyderex.bpm.ui");
						}
					}
				}
			});
		} else if (index == 2) {
			link = clearLink = createClearHyperlink(parent, propSection);
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Clearing writes an empty string.
					propSection.valueChanged(attribute, "", "Clear " + getLabelText());
				}
			});
		}
		return link;
	}

	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		if (browseLink != null) {
			// The browse link follows only the displayed text, while the clear link also needs
			// btnEditable.
			browseLink.setEnabled(!((Text) ctrl).getText().equals(""));
		}
		if (clearLink != null) {
			clearLink.setEnabled(btnEditable && !((Text) ctrl).getText().equals(""));
		}
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The text to display should always be disabled to avoid direct editing
		((Text) ctrl).setEditable(false);
	}

	@Override
	protected Control createPropertyControl(final Composite parent,
			final MFPropertySection propSection) {
		Text text = propSection.getWidgetFactory().createText(parent, "");
		text.setEnabled(false);
		// The text is both disabled and non-editable, so the value changes only through the
		// hyperlinks.
		text.setEditable(false);
		return text;
	}

}
