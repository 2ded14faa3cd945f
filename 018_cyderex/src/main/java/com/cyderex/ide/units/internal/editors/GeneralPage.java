/*
 * Builds the form page that edits one unit type's general settings, held as attributes and child
 * elements of the dom4j element returned by getUnitElement(). createFormContent lays out six
 * sections, then adjustValues copies the element's current values into the widgets, and
 * adjustEnabledStates greys out controls that do not apply to the chosen unit kind. Widget
 * listeners write changes back through UnitTypeConfigurationHelper and call setDirty; in read-only
 * mode most of them call adjustValues instead, putting the widget back to the stored value.
 * refresh repeats both adjust steps, and reveal selects the OK or KO script field when given the
 * matching element.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsImages.Key;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Implements the general properties page of the unit type editor.
 * 
 */
public class GeneralPage extends UnitEditorPage {

	/**
	 * Widgets are created in fillBody and stay null until then; adjustValues, adjustEnabledStates,
	 * refresh and reveal dereference them, so they rely on createFormContent having run first.
	 */
	private Button customIconCheck;
	private Text unitTypeText;
	private Text idPrefixText;
	private Text namePrefixText;
	private Label normalizedIdPrefixLabel;
	private Label normalizedNamePrefixLabel;
	private Text labelText;
	private Label normalizedLabel;
	private Button koLinkSourceCheck;
	private Button okLinkSourceCheck;
	private Button multipleOKLinkCardCheck;
	private Button multipleKOLinkCardCheck;
	private Combo intraPageLinkCombo;
	private Combo toOperationLinkCombo;
	private Button linkSourceCheck;
	private Button contentUnitRadio;
	private Button operationUnitRadio;
	private Button bothUnitsRadio;
	private Button siteViewCheck;
	private Button serviceViewCheck;
	private Button linkTargetCheck;
	private Button okLinkTargetCheck;
	private Button koLinkTargetCheck;
	private Text okLinkCodesText;
	private Text koLinkCodesText;

	/**
	 * Constructs a general edit input page.
	 * 
	 * @param editor the parent editor
	 * @param readOnly read-only constraint
	 */
	public GeneralPage(FormEditor editor, boolean readOnly) {
		super(editor, "general", "General", readOnly);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();

		// fillBody must run before adjustValues because it creates every widget that adjustValues
		// fills. adjustValues must run before adjustEnabledStates because the latter reads radio
		// and checkbox selections, not the element.
		form.setText("General Properties");
		fillBody(managedForm, toolkit);
		adjustValues();
		adjustEnabledStates();
	}

	private void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		Composite body = managedForm.getForm().getBody();
		TableWrapLayout layout = new TableWrapLayout();
		layout.bottomMargin = 10;
		layout.topMargin = 5;
		layout.leftMargin = 10;
		layout.rightMargin = 10;
		// Two columns: each section created below takes the next free cell, left to right, top to
		// bottom.
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;
		body.setLayout(layout);

		// With two columns and General spanning two rows, the order gives: row one General and
		// Links, row two OK Links beside General, row three Type and KO Links, row four Views on
		// the left.
		createGeneralSection(body, toolkit);
		createLinkSection(body, toolkit);
		createOKLinkSection(body, toolkit);
		createTypeSection(body, toolkit);
		createKOLinkSection(body, toolkit);
		createViewSection(body, toolkit);
	}

	private void createGeneralSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE
				| Section.EXPANDED);
		setFillGrabTableLayoutData(section, 1);
		((TableWrapData) section.getLayoutData()).rowspan = 2;
		section.setText("General Information");

		Composite client = createClientComposite(section, 2, toolkit);

		// The client has two columns, so each caption label is followed by a label carrying only
		// the unit type's icon image.
		Label label = toolkit.createLabel(client, "16x16 Icon:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		label = toolkit.createLabel(client, "");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		label.setImage(getUnitType().getIcon16());

		label = toolkit.createLabel(client, "32x32 Icon:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		label = toolkit.createLabel(client, "");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		label.setImage(getUnitType().getIcon32());
		customIconCheck = toolkit.createButton(client, "Instance Icon", SWT.CHECK);
		setTableLayoutData(customIconCheck, 2);
		customIconCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				// Stores the checkbox state as the string "true" or "false"; adjustValues reads it
				// back through hasCustomIcon.
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "customIcon",
						Boolean.toString(customIconCheck.getSelection()));
				setDirty();
			}
		});

		label = toolkit.createLabel(client, "Name:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		// Shows the unit type's name. Nothing on this page writes it back to the element, and
		// adjustValues never refreshes it.
		unitTypeText = toolkit.createText(client, getUnitType().getName(), SWT.SINGLE);
		setFillGrabTableLayoutData(unitTypeText, 1);
		unitTypeText.setEnabled(false);
		unitTypeText.setEditable(!isReadOnly());

		label = toolkit.createLabel(client, "ID Prefix:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		idPrefixText = toolkit.createText(client, "", SWT.SINGLE);
		setFillGrabTableLayoutData(idPrefixText, 1);
		// keyReleased fires for every released key, including arrow keys that change nothing, so
		// the page marks itself dirty and refreshes only when setIdPrefix returns true.
		idPrefixText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (isReadOnly()) {
					return;
				}
				if (UnitTypeConfigurationHelper.setIdPrefix(getUnitElement(), idPrefixText.getText())) {
					setDirty();
					// Updates the normalized prefix label below. adjustValues leaves idPrefixText
					// alone when its text already matches the stored value, so typing here does
					// not reset the field.
					adjustValues();
				}
			}
		});
		idPrefixText.setEditable(!isReadOnly());

		// Empty label filling the first column, so the normalized value lines up under the text
		// field above it.
		label = toolkit.createLabel(client, "");
		normalizedIdPrefixLabel = toolkit.createLabel(client, "");
		setFillGrabTableLayoutData(normalizedIdPrefixLabel, 1);
		normalizedIdPrefixLabel.setEnabled(false);

		label = toolkit.createLabel(client, "Name Prefix:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		namePrefixText = toolkit.createText(client, "", SWT.SINGLE);
		setFillGrabTableLayoutData(namePrefixText, 1);
		namePrefixText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (isReadOnly()) {
					return;
				}
				// Same pattern as the ID prefix: write only on a reported change, then let
				// adjustValues recompute the normalized name prefix from the type name.
				if (UnitTypeConfigurationHelper.setNamePrefix(getUnitElement(), namePrefixText.getText())) {
					setDirty();
					adjustValues();
				}
			}
		});
		namePrefixText.setEditable(!isReadOnly());

		label = toolkit.createLabel(client, "");
		normalizedNamePrefixLabel = toolkit.createLabel(client, "");
		setFillGrabTableLayoutData(normalizedNamePrefixLabel, 1);
		normalizedNamePrefixLabel.setEnabled(false);

		label = toolkit.createLabel(client, "Label:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		labelText = toolkit.createText(client, "", SWT.SINGLE);
		labelText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (isReadOnly()) {
					return;
				}
				// Same pattern again for the label; adjustValues then rewrites normalizedLabel
				// from the stored label and the type name.
				if (UnitTypeConfigurationHelper.setLabel(getUnitElement(), labelText.getText())) {
					setDirty();
					adjustValues();
				}
			}
		});
		labelText.setEditable(!isReadOnly());
		setFillGrabTableLayoutData(labelText, 1);

		label = toolkit.createLabel(client, "");
		normalizedLabel = toolkit.createLabel(client, "");
		setFillGrabTableLayoutData(normalizedLabel, 1);
		normalizedLabel.setEnabled(false);
	}

	private void createTypeSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE
				| Section.EXPANDED);
		setFillGrabTableLayoutData(section, 1);
		section.setText("Type");
		// Six columns with each radio spanning two keeps the three choices on a single row.
		Composite client = createClientComposite(section, 6, toolkit);
		contentUnitRadio = toolkit.createButton(client, "Content Unit", SWT.RADIO);
		setFillTableLayoutData(contentUnitRadio, 2);
		operationUnitRadio = toolkit.createButton(client, "Operation Unit", SWT.RADIO);
		setFillTableLayoutData(operationUnitRadio, 2);
		bothUnitsRadio = toolkit.createButton(client, "Both", SWT.RADIO);
		setFillTableLayoutData(bothUnitsRadio, 2);
		// One listener is shared by all three radios. It passes all three selections to setType
		// and acts only when setType returns true. In read-only mode it restores the radios from
		// the element through adjustValues.
		Listener radioListener = new Listener() {
			public void handleEvent(Event event) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				if (UnitTypeConfigurationHelper.setType(getUnitElement(), contentUnitRadio.getSelection(),
						operationUnitRadio.getSelection(), bothUnitsRadio.getSelection())) {
					setDirty();
					// The unit kind affects more than this page, so all editor pages are refreshed
					// rather than only this page's enabled states.
					refreshEditorPages();
				}
			}
		};
		contentUnitRadio.addListener(SWT.Selection, radioListener);
		operationUnitRadio.addListener(SWT.Selection, radioListener);
		bothUnitsRadio.addListener(SWT.Selection, radioListener);
	}

	private void createViewSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE
				| Section.EXPANDED);
		setFillGrabTableLayoutData(section, 1);
		section.setText("Views");
		Composite client = createClientComposite(section, 2, toolkit);

		siteViewCheck = toolkit.createButton(client, "Site View", SWT.CHECK);
		setTableLayoutData(siteViewCheck, 2);
		siteViewCheck.setImage(UnitsImages.get(Key.SITE_VIEW));
		serviceViewCheck = toolkit.createButton(client, "Service View", SWT.CHECK);
		setTableLayoutData(serviceViewCheck, 2);
		serviceViewCheck.setImage(UnitsImages.get(Key.SERVICE_VIEW));
		// Builds the views value from the two checkboxes: both checked gives
		// "SiteView|ServiceView", one gives its own name, neither gives an empty string.
		// adjustValues splits the stored value through getViewTypes and checks each name.
		SelectionAdapter checkListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				boolean siteView = siteViewCheck.getSelection();
				boolean serviceView = serviceViewCheck.getSelection();
				String views = "";
				if (siteView && serviceView) {
					views = "SiteView|ServiceView";
				} else if (siteView) {
					views = "SiteView";
				} else if (serviceView) {
					views = "ServiceView";
				}
				// The attribute is written and the page marked dirty on every click, without
				// checking whether setAttribute reported a change.
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "views", views);
				setDirty();
			}
		};
		siteViewCheck.addSelectionListener(checkListener);
		serviceViewCheck.addSelectionListener(checkListener);
	}

	private void createLinkSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE
				| Section.EXPANDED);
		setFillGrabTableLayoutData(section, 1);
		section.setText("Links");
		Composite client = createClientComposite(section, 2, toolkit);

		linkSourceCheck = toolkit.createButton(client, "Link Source", SWT.CHECK);
		setTableLayoutData(linkSourceCheck, 2);
		linkSourceCheck.setImage(UnitsImages.get(Key.LINK_SOURCE));
		linkSourceCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "linkSource",
						Boolean.toString(linkSourceCheck.getSelection()));
				setDirty();
				// The link source flag decides whether the two default-link combos are enabled, so
				// enabled states are recomputed right after writing it.
				adjustEnabledStates();
			}
		});

		linkTargetCheck = toolkit.createButton(client, "Link Target", SWT.CHECK);
		setTableLayoutData(linkTargetCheck, 2);
		linkTargetCheck.setImage(UnitsImages.get(Key.LINK_TARGET));
		linkTargetCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				// Link target has no effect on enablement, so no adjustEnabledStates call is
				// needed here.
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "linkTarget",
						Boolean.toString(linkTargetCheck.getSelection()));
				setDirty();
			}
		});

		Label label = toolkit.createLabel(client, "Default Intra-Page Link:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		// READ_ONLY restricts the combo to the three listed link types, so only one of them can be
		// written to defaultIntraPageLinkType.
		intraPageLinkCombo = new Combo(client, SWT.READ_ONLY);
		intraPageLinkCombo.setItems(new String[] { "normal", "automatic", "transport" });
		intraPageLinkCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				if (UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "defaultIntraPageLinkType",
						intraPageLinkCombo.getText())) {
					setDirty();
				}
			}
		});
		setFillGrabTableLayoutData(intraPageLinkCombo, 1);

		label = toolkit.createLabel(client, "Default Link To Operation:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		toOperationLinkCombo = new Combo(client, SWT.READ_ONLY);
		// The towards-operation default offers only two of the three intra-page choices.
		toOperationLinkCombo.setItems(new String[] { "normal", "transport" });
		setFillGrabTableLayoutData(toOperationLinkCombo, 1);

		toOperationLinkCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				// Marks dirty only when setAttribute reports that the stored value changed.
				if (UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "defaultTowardsOperationLinkType",
						toOperationLinkCombo.getText())) {
					setDirty();
				}
			}
		});
	}

	private void createOKLinkSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE
				| Section.EXPANDED);
		setFillGrabTableLayoutData(section, 1);
		section.setText("OK Links");
		Composite client = createClientComposite(section, 2, toolkit);

		okLinkSourceCheck = toolkit.createButton(client, "OK Link Source", SWT.CHECK);
		setTableLayoutData(okLinkSourceCheck, 2);
		okLinkSourceCheck.setImage(UnitsImages.get(Key.OK_LINK_SOURCE));
		okLinkSourceCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "okLinkSource",
						Boolean.toString(okLinkSourceCheck.getSelection()));
				setDirty();
				// OK link source gates the multiple OK links checkbox and the OK script field, so
				// enabled states follow immediately.
				adjustEnabledStates();
			}
		});

		okLinkTargetCheck = toolkit.createButton(client, "OK Link Target", SWT.CHECK);
		setTableLayoutData(okLinkTargetCheck, 2);
		okLinkTargetCheck.setImage(UnitsImages.get(Key.OK_LINK_TARGET));
		okLinkTargetCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "okLinkTarget",
						Boolean.toString(okLinkTargetCheck.getSelection()));
				setDirty();
			}
		});

		multipleOKLinkCardCheck = toolkit.createButton(client, "Multiple OK Links", SWT.CHECK);
		setTableLayoutData(multipleOKLinkCardCheck, 2);
		multipleOKLinkCardCheck.setImage(UnitsImages.get(Key.MULTI_OK_LINKS));
		multipleOKLinkCardCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "multipleOKLinkCardinality",
						Boolean.toString(multipleOKLinkCardCheck.getSelection()));
				setDirty();
				// The OK script field is enabled only when this checkbox and OK link source are
				// both checked, so enablement is recomputed.
				adjustEnabledStates();
			}
		});
		// A nested two-column grid holds the script caption and a multi-line text field. The field
		// fills both directions, spans three rows and is at least four character heights tall.
		Composite scriptComposite = toolkit.createComposite(client, SWT.NONE);
		setFillGrabTableLayoutData(scriptComposite, 1);
		scriptComposite.setLayout(new GridLayout(2, false));
		Label label = toolkit.createLabel(scriptComposite, "OK Link Codes Script:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		okLinkCodesText = toolkit.createText(scriptComposite, "", SWT.MULTI);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.verticalSpan = 3;
		gd.minimumHeight = DialogUtils.convertHeightInCharsToPixels(body, 4);
		okLinkCodesText.setLayoutData(gd);
		okLinkCodesText.addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				// Keeps the OKLinkCodes child element in step with the text. Empty text removes
				// the element if it exists. Non-empty text creates it when missing, or updates it
				// only when setText reports a change. Example: clearing the field detaches the
				// element and marks dirty; then typing "a" creates a new element holding "a".
				Element elem = getUnitElement().element("OKLinkCodes");
				if (okLinkCodesText.getText().equals("")) {
					if (elem != null) {
						elem.detach();
						setDirty();
					}
				} else {
					if (elem == null) {
						elem = getUnitElement().addElement("OKLinkCodes");
						// xml:space="preserve" is set so the script's whitespace and line breaks
						// count as content.
						elem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
						elem.setText(okLinkCodesText.getText());
						setDirty();
					} else if (UnitTypeConfigurationHelper.setText(elem, okLinkCodesText.getText())) {
						// Sets xml:space="preserve" on an existing element too, so elements loaded
						// without it get it once their text is edited.
						elem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
						setDirty();
					}
				}
			}

		});
	}

	private void createKOLinkSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, Section.DESCRIPTION | Section.TITLE_BAR | Section.TWISTIE
				| Section.EXPANDED);
		setFillGrabTableLayoutData(section, 1);
		section.setText("KO Links");
		Composite client = createClientComposite(section, 2, toolkit);

		// Mirrors the OK Links section, with KO attribute names, the KOLinkCodes element and the
		// KO script field.
		koLinkSourceCheck = toolkit.createButton(client, "KO Link Source", SWT.CHECK);
		setTableLayoutData(koLinkSourceCheck, 2);
		koLinkSourceCheck.setImage(UnitsImages.get(Key.KO_LINK_SOURCE));
		koLinkSourceCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "koLinkSource",
						Boolean.toString(koLinkSourceCheck.getSelection()));
				setDirty();
				// KO link source gates the multiple KO links checkbox and the KO script field, so
				// enablement is recomputed.
				adjustEnabledStates();
			}
		});

		koLinkTargetCheck = toolkit.createButton(client, "KO Link Target", SWT.CHECK);
		setTableLayoutData(koLinkTargetCheck, 2);
		koLinkTargetCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "koLinkTarget",
						Boolean.toString(koLinkTargetCheck.getSelection()));
				setDirty();
			}
		});
		koLinkTargetCheck.setImage(UnitsImages.get(Key.KO_LINK_TARGET));

		multipleKOLinkCardCheck = toolkit.createButton(client, "Multiple KO Links", SWT.CHECK);
		setTableLayoutData(multipleKOLinkCardCheck, 2);
		multipleKOLinkCardCheck.setImage(UnitsImages.get(Key.MULTI_KO_LINKS));
		multipleKOLinkCardCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				UnitTypeConfigurationHelper.setAttribute(getUnitElement(), "multipleKOLinkCardinality",
						Boolean.toString(multipleKOLinkCardCheck.getSelection()));
				setDirty();
				adjustEnabledStates();
			}
		});
		Composite scriptComposite = toolkit.createComposite(client, SWT.NONE);
		setFillGrabTableLayoutData(scriptComposite, 1);
		scriptComposite.setLayout(new GridLayout(2, false));
		Label label = toolkit.createLabel(scriptComposite, "KO Link Codes Script:");
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		koLinkCodesText = toolkit.createText(scriptComposite, "", SWT.MULTI);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
		gd.verticalSpan = 3;
		gd.minimumHeight = DialogUtils.convertHeightInCharsToPixels(body, 4);
		koLinkCodesText.setLayoutData(gd);

		koLinkCodesText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				// Same sync rules as the OK script: empty text detaches KOLinkCodes, non-empty
				// text creates it with xml:space="preserve" or updates it when setText reports a
				// change.
				Element elem = getUnitElement().element("KOLinkCodes");
				if (koLinkCodesText.getText().equals("")) {
					if (elem != null) {
						elem.detach();
						setDirty();
					}
				} else {
					if (elem == null) {
						elem = getUnitElement().addElement("KOLinkCodes");
						elem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
						elem.setText(koLinkCodesText.getText());
						setDirty();
					} else if (UnitTypeConfigurationHelper.setText(elem, koLinkCodesText.getText())) {
						elem.addAttribute(DocumentHelper.createQName("space", Namespace.XML_NAMESPACE), "preserve");
						setDirty();
					}
				}
			}

		});
	}

	/**
	 * Works from current widget selections, not from the element, so it must run after
	 * adjustValues or after a user click. Content is true for Content Unit or Both; operation is
	 * true for Operation Unit or Both. Example: Content Unit with Link Source checked gives
	 * content true and operation false, so the OK/KO checkboxes, script fields and Service View
	 * are disabled while both link combos are enabled. Site View, the link target checkboxes and
	 * the text fields are never disabled here.
	 */
	private void adjustEnabledStates() {
		boolean content = contentUnitRadio.getSelection() || bothUnitsRadio.getSelection();
		boolean operation = operationUnitRadio.getSelection() || bothUnitsRadio.getSelection();

		okLinkSourceCheck.setEnabled(operation);
		multipleOKLinkCardCheck.setEnabled(operation && okLinkSourceCheck.getSelection());
		koLinkSourceCheck.setEnabled(operation);
		multipleKOLinkCardCheck.setEnabled(operation && koLinkSourceCheck.getSelection());
		intraPageLinkCombo.setEnabled(content && linkSourceCheck.getSelection());
		toOperationLinkCombo.setEnabled(content && linkSourceCheck.getSelection());
		serviceViewCheck.setEnabled(operation);
		// A script field needs three conditions together: an operation-capable unit, its link
		// source checked and its multiple-links box checked.
		okLinkCodesText.setEnabled(operation && multipleOKLinkCardCheck.getSelection()
				&& okLinkSourceCheck.getSelection());
		koLinkCodesText.setEnabled(operation && multipleKOLinkCardCheck.getSelection()
				&& koLinkSourceCheck.getSelection());
	}

	/**
	 * Copies every stored value from the element into the widgets; it never writes to the element.
	 */
	private void adjustValues() {
		customIconCheck.setSelection(UnitTypeConfigurationHelper.hasCustomIcon(getUnitElement()));
		boolean content = UnitTypeConfigurationHelper.isContent(getUnitElement());
		boolean operation = UnitTypeConfigurationHelper.isOperation(getUnitElement());
		// The text is replaced only when it differs from the stored prefix. Key listeners call
		// this method while the user types, and resetting an unchanged field would disturb the
		// text being edited.
		if (!UnitTypeConfigurationHelper.getIdPrefix(getUnitElement()).equals(idPrefixText.getText())) {
			idPrefixText.setText(UnitTypeConfigurationHelper.getIdPrefix(getUnitElement()));
		}
		normalizedIdPrefixLabel
				.setText(UnitTypeConfigurationHelper.getNormalizedIdPrefix(getUnitElement()));
		if (!UnitTypeConfigurationHelper.getNamePrefix(getUnitElement()).equals(namePrefixText.getText())) {
			namePrefixText.setText(UnitTypeConfigurationHelper.getNamePrefix(getUnitElement()));
		}
		normalizedNamePrefixLabel.setText(UnitTypeConfigurationHelper.getNormalizedNamePrefix(getUnitElement(),
				getUnitType().getName()));

		if (!UnitTypeConfigurationHelper.getLabel(getUnitElement()).equals(labelText.getText())) {
			labelText.setText(UnitTypeConfigurationHelper.getLabel(getUnitElement()));
		}

		normalizedLabel.setText(UnitTypeConfigurationHelper.getNormalizedLabel(getUnitElement(),
				getUnitType().getName()));

		// Maps the two stored flags onto the radios: content only selects Content Unit, operation
		// only selects Operation Unit, both selects Both. Neither flag leaves all three radios
		// unselected.
		contentUnitRadio.setSelection(content && !operation);
		operationUnitRadio.setSelection(!content && operation);
		bothUnitsRadio.setSelection(content && operation);
		Set<String> viewTypes = UnitTypeConfigurationHelper.getViewTypes(getUnitElement());
		siteViewCheck.setSelection(viewTypes.contains("SiteView"));
		serviceViewCheck.setSelection(viewTypes.contains("ServiceView"));

		linkSourceCheck.setSelection(UnitTypeConfigurationHelper.isLinkSource(getUnitElement()));
		linkTargetCheck.setSelection(UnitTypeConfigurationHelper.isLinkTarget(getUnitElement()));
		intraPageLinkCombo.setText(UnitTypeConfigurationHelper.getDefaultIntraPageLinkType(getUnitElement()));
		toOperationLinkCombo.setText(UnitTypeConfigurationHelper.getDefaultTowardsOperationLinkType(getUnitElement()));
		okLinkSourceCheck.setSelection(UnitTypeConfigurationHelper.isOKLinkSource(getUnitElement()));
		okLinkTargetCheck.setSelection(UnitTypeConfigurationHelper.isOKLinkTarget(getUnitElement()));
		multipleOKLinkCardCheck.setSelection(UnitTypeConfigurationHelper.isMultipleOKLinkCardinality(getUnitElement()));
		multipleKOLinkCardCheck.setSelection(UnitTypeConfigurationHelper.isMultipleKOLinkCardinality(getUnitElement()));
		koLinkSourceCheck.setSelection(UnitTypeConfigurationHelper.isKOLinkSource(getUnitElement()));
		koLinkTargetCheck.setSelection(UnitTypeConfigurationHelper.isKOLinkTarget(getUnitElement()));
		// Script fields are set without comparison; their key listeners call adjustValues only in
		// read-only mode, where the text is meant to be restored.
		okLinkCodesText.setText(UnitTypeConfigurationHelper.getOKLinkCodesScript(getUnitElement()));
		koLinkCodesText.setText(UnitTypeConfigurationHelper.getKOLinkCodesScript(getUnitElement()));
	}

	@Override
	public void refresh() {
		adjustValues();
		adjustEnabledStates();
	}

	@Override
	protected String[] getRelevantEPaths() {
		return new String[] { "/OKLinkCodes", "/KOLinkCodes" };
	}

	@Override
	protected void reveal(Element element, IMarker marker) {
		if ("OKLinkCodes".equals(element.getName())) {
			okLinkCodesText.selectAll();
		} else if ("KOLinkCodes".equals(element.getName())) {
			koLinkCodesText.selectAll();
		}
	}
}
