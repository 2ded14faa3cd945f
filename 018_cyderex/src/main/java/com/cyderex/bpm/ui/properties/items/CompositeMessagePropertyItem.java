/*
 * Shows one attribute of the selected model element in a read-only text field and edits it through
 * a CompositeMessageDialog. Clicking the single edit link opens the dialog with the current value,
 * or the default when the value is empty. The dialog also gets the configured proposals plus the
 * labels of the element's pool parameters. A changed result is sent to the property section under
 * the attribute name. On refresh the item re-reads the attribute and, when a validator is set,
 * updates the error status and text colour from the validation result.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.ui.dialogs.CompositeMessageDialog;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class CompositeMessagePropertyItem extends AbstractPropertyItem {

	/**
	 * Used whenever the attribute is empty, both for the displayed text and as the dialog's
	 * starting value.
	 */
	private String defaultValue = StringUtils.EMPTY;
	private final String attrName;
	private IPropertyValidator validator;
	/**
	 * When true, the dialog is asked for activity-name proposals even for models that are not
	 * ITask.
	 */
	private boolean showActivityNameProposals;
	/**
	 * Fixed proposals filled through addProposal; edit copies them and never changes this list.
	 */
	private List<String> proposals = new ArrayList<String>();
	
	private final String helpId;

	public CompositeMessagePropertyItem(String attrName, String label, String helpId,
			int externalEditorsCount) {
		this(attrName, label, false, helpId, externalEditorsCount);
	}

	public CompositeMessagePropertyItem(String attrName, String label,
			boolean showActivityNameProposals, String helpId, int externalEditorsCount) {
		super(label, externalEditorsCount);
		this.helpId = helpId;
		this.attrName = attrName;
		this.showActivityNameProposals = showActivityNameProposals;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void addProposal(String proposal) {
		proposals.add(proposal);
	}

	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, final int index) {

		// Only the first link slot gets a link; every other index returns null.
		if (index == 0) {

			ImageHyperlink editLink = createEditHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					edit(propSection, editLink.getShell());
				}
			});
			return editLink;
		} 
		return null;
	}

	/**
	 * Returns silently unless exactly one model is given. The dialog message is built from the
	 * label, so a label of "Message" gives "Edit the message:".
	 */
	protected void edit(MFPropertySection propSection, Shell shell) {
		IBPMElement model = (IBPMElement) propSection.getSingleModel();
		if (model == null) {
			return;
		}
		String currentValue = StringUtils.defaultIfEmpty(model
				.valueOf('@' + attrName), defaultValue);
		// build composite message dialog proposals
		List<String> tempProposals = new ArrayList<String>();
		// The copy keeps the parameter labels added below from piling up in the shared proposals
		// list across edits.
		tempProposals.addAll(proposals);
		// add process parameters
		IParameters parameters = model.getPool().getParameters();
		if (parameters != null) {
			for (IParameter param : parameters.getParameterList()) {
				tempProposals.add(BPMElementLabelProvider.INSTANCE
						.getText(param));
			}
		}
		// open dialog
		CompositeMessageDialog dialog = new CompositeMessageDialog(shell,
				getLabelText(), "Edit the "
						+ WordUtils.uncapitalize(getLabelText() + ":"),
				currentValue, tempProposals, model instanceof ITask
						|| showActivityNameProposals, helpId);
		// Cancelling leaves the model untouched.
		if (dialog.open() == Window.OK) {
			String newValue = dialog.getValue();
			// Confirming an unchanged value reports nothing to the property section.
			if (!currentValue.equals(newValue)) {
				propSection.valueChanged(attrName, newValue, "Change "
						+ getLabelText());
			}
		}
	}

	protected Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(parent, "");
	}

	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// With no model the text is cleared, and the validation status and colour are left as they
		// were.
		if (model == null) {
			setText("");
			return;
		}
		// A null or empty attribute name leaves the text and the status unchanged.
		if (attrName != null && !attrName.equals("")) {
			setText(getValueToRender(models, model, data));

			// The value is validated as stored, plus the default, even if a subclass renders
			// something else.
			String value = StringUtils.defaultIfEmpty(model.valueOf('@'
					+ attrName), defaultValue);
			// Without a validator the error status and foreground colour are never changed.
			if (validator != null) {
				String error = validator.validate(models, model, value);
				if (!StringUtils.isBlank(error)) {
					setErrorStatus(error);
					ctrl.setForeground(JFaceColors.getErrorText(ctrl
							.getDisplay()));
				} else {
					setErrorStatus(null);
					Color color = ctrl.getDisplay().getSystemColor(
							SWT.COLOR_BLACK);
					ctrl.setForeground(color);
				}
			}
		}
	}

	/**
	 * Overridable hook for the displayed text; the default shows the attribute, or defaultValue
	 * when it is empty.
	 */
	protected String getValueToRender(List<IMFElement> models,
			IMFElement model, Object data) {
		return StringUtils.defaultIfEmpty(model.valueOf('@' + attrName),
				defaultValue);
	}

	public void setText(String textValue) {
		((Text) ctrl).setText(textValue);
	}

	/**
	 * @see {@link AbstractPropertyItem#setEnabledCtrl(boolean)}
	 */
	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Ignores the requested state, so the text field is never editable and changes go only
		// through the dialog.
		super.setEnabledCtrl(false);
	}

	public void setPropertyValidator(IPropertyValidator validator) {
		this.validator = validator;
	}

}
