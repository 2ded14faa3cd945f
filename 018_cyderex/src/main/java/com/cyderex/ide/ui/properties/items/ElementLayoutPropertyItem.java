/*
 * Read-only combo property item for picking the layout of one element layout Type on a model
 * element, with hyperlinks for layout parameters, for opening the chosen layout's template and,
 * for attribute, field and link types only, for conditional layouts. setModel and setUnitType must
 * be called before the hyperlinks are used, because the handlers read model and unitTypeName.
 * setItems fills the combo and the values array that the selection listener maps label indexes
 * through. Edits leave through MFPropertySection.valueChanged, either as an id/value pair or as a
 * command object. refreshButtons swaps hyperlink icons to show whether parameters or conditional
 * layouts are already defined.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.generator.helpers.LayoutFinder;
import com.cyderex.generator.helpers.LayoutInfo;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.generator.helpers.StyleUtils;
import com.cyderex.ide.core.WRElementRetriever;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.ide.styles.editors.LayoutTemplateEditor;
import com.cyderex.ide.styles.ui.dialogs.LayoutParametersDialog;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.SetConditionalLayoutsCommand;
import com.cyderex.ide.ui.commands.UpdateLayoutParametersCommand;
import com.cyderex.ide.ui.dialogs.ConditionalLayoutInfo;
import com.cyderex.ide.ui.dialogs.ConditionalLayoutsDialog;
import com.cyderex.ide.ui.properties.WRPropertyDescriptionHelper;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Property item for element layouts.
 */
public class ElementLayoutPropertyItem extends AbstractPropertyItem {

	/**
	 * Attribute key written when a combo value is chosen, built in the constructor as "layout:"
	 * plus the type's attribute name; an attribute name x gives layout:x.
	 */
	private String id;
	public final Type type;
	/**
	 * Stored layout values, parallel to the combo labels passed to setItems; the selection
	 * listener writes values[index] for the chosen label index. Null until setItems runs.
	 */
	private String[] values;
	/**
	 * Element being edited; a web project is replaced by its web model in setModel. Null until
	 * setModel is called.
	 */
	private IMFElement model;
	/**
	 * Null when no unit type has been set; passed on to layout lookups and dialogs.
	 */
	private String unitTypeName;

	public static final Namespace LAYOUT_NS = Namespace.get("layout",
			"http://www.cyderex.com/2006/WebML/Layout");

	/**
	 * The label is the type's label plus " Layout", passed through fixLabel.
	 */
	public ElementLayoutPropertyItem(Type type, int externalEditorsCount) {
		super(
				WRPropertyDescriptionHelper.fixLabel(new StringBuilder(String
						.valueOf(type.getLabel())).append(" Layout").toString()), //$NON-NLS-1$
				externalEditorsCount);
		id = new StringBuilder("layout:").append(type.getAttributeName()) //$NON-NLS-1$
				.toString();
		this.type = type;
	}

	/**
	 * Does nothing; the item's state comes from setModel, setUnitType and setItems.
	 */
	@Deprecated
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
	}

	public void setModel(IMFElement model) {
		this.model = model;
		// Lookups and edits then run against the web model rather than the project element.
		if (this.model instanceof IWebProject)
			this.model = ((IWebProject) this.model).getWebModel();
	}

	public void setUnitType(IUnitType unitType) {
		if (unitType != null)
			unitTypeName = unitType.getName();
		else
			unitTypeName = null;
	}

	public void setItems(String[] comboValues, String[] comboLabels,
			String currentValue, String inheritedValue) {
		// Both values null shows "<Different Values>" below, while two empty strings fall through
		// to "<Undefined>"; this flag must be taken before the null-to-empty conversion erases the
		// difference.
		boolean hasDifferentValues = currentValue == null
				&& inheritedValue == null;
		// Nulls become empty strings so the equals checks below cannot throw.
		currentValue = StringUtils.defaultString(currentValue);
		inheritedValue = StringUtils.defaultString(inheritedValue);
		values = comboValues;
		// ctrl is the CCombo2 built by createPropertyControl, so this must run after the control
		// exists.
		CCombo2 combo = (CCombo2) ctrl;
		combo.setItems(comboLabels);
		String errMsg = null;
		if (!currentValue.equals("")) {
			combo.setText(currentValue);
			int index = ArrayUtils.indexOf(comboValues, currentValue);
			// An explicit value missing from comboValues is still displayed, but in the error
			// colour and with an error status naming the type.
			if (index == -1) {
				combo.setTextForeground(JFaceColors.getErrorText(combo
						.getDisplay()));
				errMsg = new StringBuilder(String.valueOf(type.getLabel()))
						.append(" layout not found").toString(); //$NON-NLS-1$
			} else {
				combo.setTextForeground(combo.getForeground());
			}
		} else if (!inheritedValue.equals("")) {
			// The inherited value is shown with a trailing space; e.g. an inherited "Grid" found
			// in the list stays as "Grid " in dark gray, while a missing one is reset to "Grid" in
			// the inherited-error colour with an error status.
			combo.setText(new StringBuilder(String.valueOf(inheritedValue))
					.append(' ').toString());
			int index = ArrayUtils.indexOf(comboValues, inheritedValue);
			if (index == -1) {
				combo.setText(inheritedValue);
				combo.setTextForeground(ComboPropertyItem.INHERITED_ERROR_COLOR);
				errMsg = new StringBuilder("Inherited ")
						.append(WordUtils.uncapitalize(type.getLabel()))
						.append(" layout not found").toString(); //$NON-NLS-1$
			} else {
				combo.setTextForeground(combo.getDisplay().getSystemColor(
						SWT.COLOR_DARK_GRAY));
			}
		} else {
			combo.setText(hasDifferentValues ? "<Different Values>"
					: "<Undefined>"); //$NON-NLS-1$
			combo.setTextForeground(combo.getDisplay().getSystemColor(
					SWT.COLOR_DARK_GRAY));
		}
		// errMsg is still null here in the found and undefined cases.
		setErrorStatus(errMsg);
	}

	private void editLayoutParameters(Shell shell,
			MFPropertySection propSection) {
		// inheritedLayoutPath is the layout the element would get from its ancestors, using the
		// lowercase type name as key.
		LayoutUtils layoutUtils = new LayoutUtils(new WRElementRetriever(
				model.getRootElement()));
		String inheritedLayoutPath = layoutUtils.getLayout(
				((MFElement) model).getDOMElement(), type.name().toLowerCase());
		// For type UNIT this selects layout:LayoutParameter[@type = 'unit'] children of the
		// element; each one's @name and @value become one pair.
		List<ILayoutParameter> storedParams = model
				.selectElements(new StringBuilder(
						"layout:LayoutParameter[@type = '") //$NON-NLS-1$
						.append(StringUtils.lowerCase(type.name())).append("']") //$NON-NLS-1$
						.toString());
		List<Pair<String, String>> storedParamNamesValues = new ArrayList<Pair<String, String>>(
				storedParams.size());
		for (ILayoutParameter storedParam : storedParams) {
			storedParamNamesValues.add(new Pair(
					storedParam.valueOf("@name"), storedParam.valueOf("@value")));
		}
		ElementLayoutInfo layoutInfo = new ElementLayoutInfo(type,
				unitTypeName, storedParamNamesValues);
		IProject referencedProjects[] = MFUIPlugin.getDefault()
				.getReferencedProjects(model.getRootElement());
		// "@" plus id reads the element's own layout attribute, the same attribute checked for
		// blankness below.
		layoutInfo.setLayoutPath(
				model.valueOf(new StringBuilder(String.valueOf('@')).append(id)
						.toString()), inheritedLayoutPath, referencedProjects);
		// The copy is taken before the dialog mutates layoutInfo, so the equality test after it
		// tells whether anything changed.
		ElementLayoutInfo oldLayoutInfo = new ElementLayoutInfo(layoutInfo);
		IMFElement searchElem = model.getParentElement();
		Map inheritedParams = new HashMap();
		// A parent web project yields style-level defaults; otherwise ancestor parameters are
		// collected only when the element sets no layout of its own, else the map stays empty.
		if (searchElem instanceof IWebProject) {
			inheritedParams = getWebProjectLayoutParameters(layoutUtils);
		} else if (StringUtils.isBlank(model.valueOf(new StringBuilder(
				"@layout:").append(type.getAttributeName()).toString()))) {

			inheritedParams = getLayoutParameters(layoutUtils, searchElem);
		}
		// The last argument is true only when the web model's inheritParameters attribute is
		// exactly "true".
		LayoutParametersDialog dialog = new LayoutParametersDialog(shell,
				layoutInfo, type, unitTypeName, false, inheritedParams,
				referencedProjects, "true"
						.equals(searchElem
								.valueOf("/WebProject/WebModel/@layout:inheritParameters")));
		// Cancelling or leaving the parameters unchanged issues no command.
		if (dialog.open() != Window.OK || layoutInfo.equals(oldLayoutInfo)) {
			return;
		} else {
			propSection.valueChanged("", new UpdateLayoutParametersCommand(
					model, layoutInfo), "Change Layout Parameters");
			return;
		}
	}

	/**
	 * Get layouts parameters
	 * 
	 * @param layoutUtils
	 * @param parentElement
	 * @return Map containing layout parameters
	 */
	private Map getLayoutParameters(LayoutUtils layoutUtils,
			IMFElement parentElement) {
		Map layoutParameters = new HashMap();
		// Recursion ends here once the search reaches the web project.
		if (parentElement instanceof IWebProject)
			return getWebProjectLayoutParameters(layoutUtils);
		String style = layoutUtils.getStyle(((MFElement) model).getDOMElement());
		String parentStyle = layoutUtils.getStyle(((MFElement) parentElement)
				.getDOMElement());
		// The element's own layout is looked up, not the parent's; finding none yields an empty
		// map.
		LayoutInfo elemInfo = getLayoutInfo(layoutUtils, model);
		if (elemInfo == null)
			return layoutParameters;
		LayoutInfo parentInfo = getLayoutInfo(layoutUtils, parentElement);
		// Climbs ancestors until one shares both layout path and style with the element; e.g.
		// element layout A in style S with parent layout B checks the grandparent next.
		if (!elemInfo.getPath().equals(parentInfo.getPath())
				|| !style.equals(parentStyle))
			return getLayoutParameters(layoutUtils,
					parentElement.getParentElement());
		// Same lookup as parentInfo above; its parameters are returned as the inherited ones.
		LayoutInfo info = getLayoutInfo(layoutUtils, parentElement);
		if (info != null)
			layoutParameters = info.getParameters();
		return layoutParameters;
	}

	private LayoutInfo getLayoutInfo(LayoutUtils layoutUtils,
			IMFElement parentElement) {
		LayoutInfo info = null;
		LayoutFinder finder = new LayoutFinder(layoutUtils);
		Element elem = ((MFElement) parentElement).getDOMElement();
		// Unit layouts are found by unit type name. Attribute, field and link layouts are sub-unit
		// layouts, and all other types use a plain layout lookup keyed by the lowercase type name.
		if (type.equals(Type.UNIT))
			info = finder.findUnitLayout(elem, unitTypeName);
		else if (type.equals(Type.ATTRIBUTE) || type.equals(Type.FIELD)
				|| type.equals(Type.LINK))
			if (!model.valueOf("@unitId").equals("")) {
				IUnit unit = (IUnit) model.getElementById(model
						.valueOf("@unitId"));
				if (unit != null)
					info = finder.findSubUnitLayoutInfo(elem,
							unit.getQName().getName(),
							LayoutFinder.LayoutType.valueOf(type.name()));
			} else {
				info = finder.findSubUnitLayout(elem, type.name().toLowerCase());
			}
		else
			info = layoutUtils
					.getLayoutInfo(elem, type.name().toLowerCase());
		return info;
	}

	private Map getWebProjectLayoutParameters(LayoutUtils layoutUtils) {
		Map layoutParameters = new HashMap();
		// Defaults depend on the style of the edited element, passed to the StyleUtils method that
		// matches the type's group.
		String style = layoutUtils.getStyle(((MFElement) model).getDOMElement());
		StyleUtils styleUtils = new StyleUtils(layoutUtils);
		if (type.equals(Type.UNIT))
			layoutParameters = styleUtils.getUnitLayoutParameters(style,
					new LayoutInfo(LayoutFinder.LayoutType.valueOf(type.name())));
		else if (type.equals(Type.ATTRIBUTE) || type.equals(Type.FIELD)
				|| type.equals(Type.LINK))
			layoutParameters = styleUtils.getSubUnitLayoutParameters(style,
					new LayoutInfo(LayoutFinder.LayoutType.valueOf(type.name())));
		else
			layoutParameters = styleUtils.getNonUnitLayoutParameters(style,
					LayoutFinder.LayoutType.valueOf(type.name()));
		return layoutParameters;
	}

	private void editConditionalLayouts(Shell shell,
			MFPropertySection propSection) {
		List<ConditionalLayoutInfo> dialogInput = new ArrayList<ConditionalLayoutInfo>();
		List<ConditionalLayoutInfo> oldLayouts = new ArrayList<ConditionalLayoutInfo>();
		// Existing rules are children named layout:Conditional plus the capitalized attribute
		// name; each one's attribute-named value and text become name and script.
		List<IWebMLElement> existingLayouts = model
				.selectElements(new StringBuilder("layout:Conditional") //$NON-NLS-1$
						.append(StringUtils.capitalize(type.getAttributeName()))
						.toString());
		for (IWebMLElement existingLayout : existingLayouts) {
			String name = existingLayout.valueOf(new StringBuilder("@") //$NON-NLS-1$
					.append(type.getAttributeName()).toString());
			String script = existingLayout.getText();
			ConditionalLayoutInfo info = new ConditionalLayoutInfo(name, script);
			dialogInput.add(info);
			// Separate copies are kept because the dialog may modify the dialogInput objects;
			// oldLayouts preserves the state before editing.
			ConditionalLayoutInfo oldInfo = new ConditionalLayoutInfo(info);
			oldLayouts.add(oldInfo);
		}
		ConditionalLayoutsDialog defDialog = new ConditionalLayoutsDialog(
				shell, dialogInput, type, model);
		if (defDialog.open() != Window.OK) {
			return;
		} else {
			List newLayouts = Arrays.asList(defDialog.getResult());
			// Comparison uses list equality and so ConditionalLayoutInfo.equals; a command is
			// issued only when the result differs.
			if (!newLayouts.equals(oldLayouts))
				propSection.valueChanged("", new SetConditionalLayoutsCommand(
						model, newLayouts, type), new StringBuilder("Change ")
						.append(getLabelText()).toString());
			return;
		}
	}

	private void openLayoutTemplate() {
		// The combo text is used as the layout name to look up.
		CCombo2 combo = (CCombo2) ctrl;
		if (type.equals(Type.UNIT)) {
			if (model != null) {
				// Unit layouts are looked up by the tag name of the unit referenced by the model's
				// @unitId; nothing opens when model, unit or layout is missing.
				IMFElement unit = model.getElementById(model
						.valueOf("@unitId"));
				if (unit != null) {
					IElementLayout elemLayout = StylesPlugin.getStyleModel()
							.getUnitLayout(unit.getQName().getName(),
									combo.getText(), null);
					if (elemLayout != null)
						LayoutTemplateEditor.openTemplate(elemLayout);
				}
			}
		} else {
			IElementLayout elemLayout = StylesPlugin.getStyleModel()
					.getElementLayout(combo.getText(), type, null);
			if (elemLayout != null)
				LayoutTemplateEditor.openTemplate(elemLayout);
		}
	}

	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {
		// Slot 0 edits parameters, slot 1 opens the template and slot 2 edits conditional layouts
		// only for attribute, field and link types; any other slot gets no hyperlink.
		if (index == 0) {
			final ImageHyperlink paramsLink = createImageHyperlink(parent,
					propSection, "Layout Parameters",
					StylesImages.get(StylesImages.Key.PARAMETER), null);
			paramsLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					editLayoutParameters(paramsLink.getShell(), propSection);
				}
			});
			return paramsLink;
		}
		if (index == 1) {
			final ImageHyperlink editLink = createImageHyperlink(parent,
					propSection, "Show/Edit", MFImages.get(MFImages.Key.EDIT),
					null);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					openLayoutTemplate();
				}
			});
			return editLink;
		}
		if (index == 2
				&& (type.equals(Type.ATTRIBUTE) || type.equals(Type.FIELD) || type
						.equals(Type.LINK))) {
			Image image = WebMLImages.get(WebMLImages.Key.CONDITIONAL);
			final ImageHyperlink condLayoutLink = createImageHyperlink(parent,
					propSection, "Conditional Layouts", image, null);
			condLayoutLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					editConditionalLayouts(condLayoutLink.getShell(),
							propSection);
				}
			});
			return condLayoutLink;
		} else {
			return null;
		}
	}

	protected Control createPropertyControl(Composite parent,
			final MFPropertySection propSection) {
		// Read-only, so values can only be chosen from the list, which shows ten entries before
		// scrolling.
		final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY,
				propSection.getWidgetFactory());
		combo.setVisibleItemCount(10);
		combo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		SelectionListener comboListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				int index = combo.getSelectionIndex();
				String choosenValue = null;
				// Indexes outside values, such as -1 with nothing selected, are ignored; a null
				// stored value refreshes the section instead of writing to it.
				if (index >= 0 && index < values.length) {
					choosenValue = values[index];
					if (choosenValue != null)
						propSection.valueChanged(
								id,
								choosenValue,
								new StringBuilder("Change ").append(
										getLabelText()).toString());
					else
						propSection.refresh();
				}
			}
		};
		combo.addSelectionListener(comboListener);
		return combo;
	}

	private static final boolean isDefine(List<IMFElement> models, String xPath) {
		// Blank path, null or empty list gives false; otherwise true as soon as any model has a
		// matching element.
		if (StringUtils.isBlank(xPath) || models == null || models.isEmpty())
			return false;
		for (IMFElement model : models)
			if (model.selectSingleElement(xPath) != null)
				return true;

		return false;
	}

	public final void refreshButtons(List<IMFElement> models) {
		// Hyperlink 0's icon switches to the defined variant when any selected model already
		// stores parameters for this type.
		if (isDefine(
				models,
				(new StringBuilder("layout:LayoutParameter[@type = '"))
						.append(type.toString().toLowerCase()).append("']")
						.toString()))
			setHyperlinkImage(0,
					StylesImages.get(StylesImages.Key.DEFINED_PARAMETER));
		else
			setHyperlinkImage(0,
					StylesImages.get(StylesImages.Key.PARAMETER));
		String tag = null;
		if (type.equals(Type.ATTRIBUTE))
			tag = "layout:ConditionalAttributeLayout";
		else if (type.equals(Type.FIELD))
			tag = "layout:ConditionalFieldLayout";
		else if (type.equals(Type.LINK))
			tag = "layout:ConditionalLinkLayout";
		// Only attribute, field and link types have a tag, matching the types for which slot 2
		// gets a hyperlink.
		if (tag != null)
			if (isDefine(models, tag))
				setHyperlinkImage(2, WebMLImages
						.get(WebMLImages.Key.DEFINED_CONDITIONAL));
			else
				setHyperlinkImage(2,
						WebMLImages.get(WebMLImages.Key.CONDITIONAL));
		// Hyperlinks are enabled only when the item is enabled and a model has been set.
		setEnabledBtns(isEnabled() && model != null);
	}
}
