/*
 * Shows a link parameter's id, name, source, target, passing, keyword and constant value. On each
 * refresh it resolves the parent link's output and input parameter lists from the project file and
 * stores them in fields. The source and target validators read those fields, so validation
 * reflects the most recent refresh. Source and target text fall back to id-reference attributes
 * when the plain attributes are empty. Passing and keyword are shown but never editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class LinkParameterPropertySection extends AbstractWebMLPropertySection {
	/**
	 * Source names are matched against the output parameters and target names against the input
	 * parameters. Each validator reads the field when it runs, not when it is created.
	 */
	private final IPropertyValidator sourcePropertyValidator = new IPropertyValidator() {
		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			return doValidate(model, (String) commonValue, outputParameters);
		}
	};
	private final IPropertyValidator targetPropertyValidator = new IPropertyValidator() {
		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			return doValidate(model, (String) commonValue, inputParameters);
		}
	};

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem sourceItem;
	private TextFieldPropertyItem targetItem;
	private NewBooleanPropertyItem passingItem;
	private NewBooleanPropertyItem keywordItem;
	private TextFieldPropertyItem constantValueItem;
	private List<Element> outputParameters;
	private List<Element> inputParameters;

	public LinkParameterPropertySection() {
	}

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// This tab uses no external editor columns.
		final int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		nameItem.createControls(gridComposite, this);
		sourceItem = new TextFieldPropertyItem("source", "Source", true, externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		sourceItem.createControls(gridComposite, this);
		sourceItem.setPropertyValidator(sourcePropertyValidator);
		targetItem = new TextFieldPropertyItem("target", "Target", true, externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		targetItem.createControls(gridComposite, this);
		targetItem.setPropertyValidator(targetPropertyValidator);
		passingItem = new NewBooleanPropertyItem("passing", "Passing", externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		passingItem.createControls(gridComposite, this);
		// Passing, and keyword below, are made non-editable here once and stay that way whatever
		// the project state.
		passingItem.setEditable(false);
		keywordItem = new NewBooleanPropertyItem("keyword", "Keyword", externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		keywordItem.createControls(gridComposite, this);
		keywordItem.setEditable(false);
		constantValueItem = new TextFieldPropertyItem("constantValue", "Constant Value", true, externalEditorsCount); //$NON-NLS-1$  //$NON-NLS-1$
		constantValueItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The selected model must be an ILinkParameter, or this cast throws.
		UnmodifiablePair<List<Element>, List<Element>> pair = getLinkInputOutput((ILinkParameter) model);
		outputParameters = pair.first;
		inputParameters = pair.second;
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		sourceItem.refresh(models, model, commonParent, null);
		// Replaces the raw attribute text that refresh loaded with getSourceText, which may render
		// id references as labels.
		sourceItem.setText(getSourceText(model));
		targetItem.refresh(models, model, commonParent, null);
		targetItem.setText(getTargetText(model));
		passingItem.refresh(models, model, commonParent, null);
		keywordItem.refresh(models, model, commonParent, null);
		// Boolean.valueOf is true only for "true", ignoring case. A blank parameter shows the
		// placeholder "<Empty>" instead of its sourceValue.
		if (Boolean.valueOf(model.valueOf("@blank"))) {
			constantValueItem.setText("<Empty>");
		} else {
			constantValueItem.setText(model.valueOf("@sourceValue"));
		}
		if (!isEditableProject) {
			idItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			sourceItem.setReadOnly(true);
			targetItem.setReadOnly(true);
			constantValueItem.setReadOnly(true);
		}
	}

	/**
	 * Returns the pair (outputs, inputs) taken from the parent link's input/output descriptor. Any
	 * Throwable on the way, such as a cast, file or lookup failure, is swallowed. The result is
	 * then two empty lists, and doValidate rejects every non-blank name.
	 */
	private static final UnmodifiablePair<List<Element>, List<Element>> getLinkInputOutput(
			ILinkParameter linkParam) {
		List<Element> outputParameters = new ArrayList<Element>();
		List<Element> inputParameters = new ArrayList<Element>();
		try {
			// The project directory is the parent folder of the file that holds the model's root
			// element.
			String projectDir = MFPlugin.getDefault().getFile(linkParam.getRootElement()).getLocation().toFile().getParentFile().getAbsolutePath();
			Element inputOutput = LinkHelper
					.getLinkInputOutput((IGenericLink) linkParam.getParentElement(), projectDir)
					.createCopy();
			if (inputOutput != null) {
				// Parameters with hideCoupling "true" are left out. string() turns a missing
				// attribute into an empty string, so those parameters are kept.
				outputParameters.addAll(inputOutput
						.selectNodes("OutputParameters/OutputParameter[string(@hideCoupling) != 'true']"));
				inputParameters.addAll(inputOutput
						.selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']"));
			}
		} catch (Throwable e) {
			// nothing to do
		}
		return new UnmodifiablePair<List<Element>, List<Element>>(outputParameters, inputParameters);
	}

	/**
	 * Returns null when the value is valid, otherwise an error message. A null, empty or
	 * whitespace value always passes. Any other value must exactly equal, case included, the name
	 * attribute of one listed parameter. For example, with parameters "oid" and "title", "oid"
	 * gives null and "OID" gives "Invalid parameter". A null list rejects every non-blank value.
	 */
	private static final String doValidate(IMFElement model, String value, List<Element> parameters) {
		value = StringUtils.defaultString(value);
		if (StringUtils.isBlank(value)) {
			return null;
		} else if (parameters != null) {
			for (Element param : parameters) {
				if (value.equals(param.valueOf("@name"))) {
					return null;
				}
			}
		}
		return "Invalid parameter";
	}

	/**
	 * Uses the literal source attribute first. If that is empty and sourceLinkParameter is set,
	 * the referenced ids are rendered as static label text. Otherwise it returns "".
	 */
	public static String getSourceText(IMFElement model) {
		String v = model.valueOf("@source");
		if (!v.equals("")) {
			return v;
		}
		v = model.valueOf("@sourceLinkParameter");
		if (!v.equals("")) {
			return WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model, "sourceLinkParameter");
		}
		return "";
	}

	/**
	 * Same fallback as getSourceText, using target and then the targetVariable id references.
	 */
	public static String getTargetText(IMFElement model) {
		String v = model.valueOf("@target");
		if (!v.equals("")) {
			return v;
		}
		v = model.valueOf("@targetVariable");
		if (!v.equals("")) {
			return WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model, "targetVariable");
		}
		return "";
	}
}
