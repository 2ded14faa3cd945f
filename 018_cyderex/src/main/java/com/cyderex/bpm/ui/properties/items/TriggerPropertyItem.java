/*
 * Shows how many triggers a start timer has in a text field and offers one hyperlink that opens a
 * trigger editing dialog. A confirmed edit becomes an EditTriggerCommand, which is handed to the
 * property section as the new value. doPerformEditLink is static, so the step from dialog to
 * command can be used without an item instance.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.ui.commands.EditTriggerCommand;
import com.cyderex.bpm.ui.dialogs.EditTriggersDialog;
import com.cyderex.bpm.ui.dialogs.EditTriggersHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The TriggerPropertyItem class.
 */
public class TriggerPropertyItem extends AbstractPropertyItem {

	/**
	 * Constructor
	 * 
	 * @param externalEditorsCount
	 */
	public TriggerPropertyItem(final int externalEditorsCount) {
		super("Triggers", externalEditorsCount);
	}

	@Override
	protected final Control createPropertyControl(final Composite parent, final MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	protected void setEnabledCtrl(final boolean ctrlEditable) {
		// Always passes false whatever was requested, so the count text can never be edited.
		super.setEnabledCtrl(false);
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection,
			int index) {
		// Only index 0 gets a hyperlink; any other index returns null.
		if (index == 0) {
			final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					performEditLink(editLink.getShell(), (IStartTimer)model, propSection);
				}
			});
			return editLink;
		}
		return null;
	}

	@Override
	public void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final Object data) {
		// The model is taken to be a start timer. Counts map to text like this: 0 gives "No
		// Trigger set", 1 gives "1 Trigger set", 3 gives "3 Triggers set".
		IStartTimer startTimer = (IStartTimer)model;
		int cnt = startTimer.getTriggerList().size();
		String textValue = "";
		if (cnt == 0) {
			textValue = "No Trigger set";
		} else if (cnt == 1) {
			textValue = "1 Trigger set";
		} else {
			textValue = cnt + " Triggers set";
		}
		((Text)ctrl).setText(StringUtils.defaultString(textValue));
	}

	private final void performEditLink(Shell shell, IStartTimer startTimer, MFPropertySection propSection) {
		AbstractMFCommand command = doPerformEditLink(shell, startTimer);
		// A null command means the dialog was cancelled or returned nothing, so nothing changes.
		if (command == null) {
			return;
		}
		EditPartViewer editPartViewer = propSection.getEditPartViewer();
		// The viewer is attached before the command is handed to the property section.
		command.setEditPartViewer(editPartViewer);
		// The value passed is the command object itself, keyed by the property id.
		propSection.valueChanged(getPropertyId(), command, "Change " + getLabelText());
	}

	public static final AbstractMFCommand doPerformEditLink(Shell shell, IStartTimer startTimer) {
		EditTriggersDialog dialog = new EditTriggersDialog(shell, startTimer);
		if (dialog.open() != Window.OK) {
			return null;
		}
		Object[] res = dialog.getResult();
		if (res == null) {
			return null;
		}
		List<EditTriggersHelper.EditTriggerInfo> triggerInfoList = new ArrayList<EditTriggersHelper.EditTriggerInfo>();
		// Each result is cast to an EditTriggerInfo, and the dialog's order is kept for the
		// command.
		for (Object obj : res)
			triggerInfoList.add((EditTriggersHelper.EditTriggerInfo)obj);
		return new EditTriggerCommand(startTimer, triggerInfoList);
	}

}
