/*
 * A property sheet item that shows an element's derivation query as abbreviated text and offers an
 * edit link and a clear link. Editing resolves the target element (for a relationship, one of its
 * two roles) and checks whether editing may proceed. It then runs a selection wizard whose choices
 * depend on whether the element is an entity, attribute or relationship role; the choice matching
 * the stored query's prefix is pre-selected. The wizard's result, with the chosen node's prefix
 * put back, becomes an Info, which for attributes may also carry a new type and content type. Each
 * change reaches the model only through the property section's valueChanged, keyed by id; refresh
 * relies on clearLink already being created.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyHyperlink;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.commons.startup.commons.wizards.SelectionWizardPage.WizardNode;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.DataModelHelper.AttributeType;
import com.cyderex.ide.core.DataModelHelper.DERIVATION_QUERY_PREFIX;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.SelectionDerivationWizardDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.AbstractDerivedElementWizardPage;
import com.cyderex.ide.ui.wizards.CalculatedAttributeDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ConstantDerivedElementWizard;
import com.cyderex.ide.ui.wizards.EntityDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ImportedAttributeDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ImportedRelationshipDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ManuallyDerivedElementWizard;
import com.cyderex.ide.ui.wizards.NewRelationshipDerivedElementWizard;
import com.cyderex.ide.ui.wizards.SimpleImportedAttributeDerivedElementWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A property item for the derivation query of an element
 */
public final class DerivationPropertyItem extends AbstractPropertyItem {

  /**
   * Key passed to valueChanged; the three-argument constructor sets it equal to attrName.
   */
  private String id;
  public  final String attrName;
  /**
   * Read only by getWebMLElement to choose role 1 (true) or role 2 (false) of a relationship
   * model.
   */
  private boolean direct;

  /**
   * Set when createImageHyperlink builds index 1; refresh enables it only while the stored query
   * is non-empty.
   */
  private ImageHyperlink clearLink;

  /**
   * Model from the last refresh call, read by getValue, so refresh must run before getValue.
   */
  private IMFElement elem;

  /**
   * @param attrName the name of the attribute
   * @param label the label of the item
   * @param externalEditorsCount the number of external editors
   */
  public DerivationPropertyItem(String attrName, String label, int externalEditorsCount) {
    // With direct false, a relationship model resolves to its second role.
    this(attrName, attrName, label, false, externalEditorsCount);
  }

  /**
   * @param id the id of the item
   * @param attrName the name of the attribute
   * @param label the label of the item
   * @param direct true to use the first role of a relationship, false to use the second one
   * @param externalEditorsCount the number of external editors
   */
  public DerivationPropertyItem(String id, String attrName, String label, boolean direct, int externalEditorsCount) {
    super(label, externalEditorsCount);
    this.id = id;
    this.attrName = attrName;
    this.direct = direct;
  }

  //static
  /**
   * Displays the derivation wizard
   * @param elem the element to derive
   * @param attrName the name of the attribute
   * @param onlySimpleImportedAttribute true if we are interested only on Simple Imported Attribute derivation, false else
   * @param parentShell the parent shell
   * @return the derived object info
   */
  public static final Info derive(final IWebMLElement elem,
                                  final String attrName,
                                  final Shell parentShell,
                                  boolean onlySimpleImportedAttribute) {
    // Returns null for a null element, for an element kind with no wizard, or when the dialog is
    // not closed with OK.
    if(elem == null) {
      return null;
    }
    //set up wizard
    SelectionWizard wizard = createWizard(elem, attrName, onlySimpleImportedAttribute);
    if(wizard == null) {
      return null;
    }
    // Shared by initContext, the dialog and the wizard pages; after OK, "RESULT" holds the query
    // body and "EXTRA_DATA" may hold an attribute id or a "$newType$"-prefixed type name.
    Map<String, Object> wizardContext = new HashMap<String, Object>();
    //set up dialog
    final String derivationQuery = DataModelHelper.removeQueryPrefix(elem.valueOf("@" + attrName));
    AbstractDerivedElementWizardPage.initContext(derivationQuery, elem, wizardContext);
    SelectionDerivationWizardDialog dialog = new SelectionDerivationWizardDialog(parentShell, wizard, derivationQuery, wizardContext) {
      // Captured when the BACK_ID button is created so updateButtons can disable it; the assert
      // checks it is created only once.
      private Button bkBtn = null;

      protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button btn = super.createButton(parent, id, label, defaultButton);
        if(IDialogConstants.BACK_ID == id) {
          assert bkBtn == null;
          bkBtn = btn;
        }
        return btn;
      }

      // Only in simple-imported-attribute mode: shown() skips the selection page, so Back is
      // disabled when it would lead back to that page; failures are logged, not rethrown.
      public void updateButtons() {
        super.updateButtons();
        if(!onlySimpleImportedAttribute) {
          //this is not a special case
          return;
        }
        try {
          //disable "back" button if the previous page is the selection page of the wizard
          IWizardPage previousPage = getCurrentPage().getPreviousPage();
          if(previousPage == wizard.getSelectionWizardPage()) {
            bkBtn.setEnabled(false);
          }
        } catch(Throwable exception) {
          WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        }
      }
    };
    dialog.create();
    Info newInfo = null;
    if(dialog.open() == Window.OK) {
      // A missing or empty result becomes "", and a blank result gets no prefix, so OK with no
      // result yields an Info with an empty query.
      String query = StringUtils.defaultIfEmpty((String)wizardContext.get("RESULT"),"");
      if(!StringUtils.isBlank(query)) {
        final WizardNode selectedWizardNode = (WizardNode) wizard.getSelectedNode();
        Object data = selectedWizardNode.getData();
        // For example, node data P and result R give the query PR.
        if(data instanceof String) {
          query = (String)data + query;
        }
      }
      // String.valueOf yields the text "null" when no extra data was stored.
      final String extraData = String.valueOf(wizardContext.get("EXTRA_DATA"));
      newInfo = new Info(query, null, null, null);
      // For attributes, preInfo is the candidate type info: the old one by default, the imported
      // attribute's types with the new query, or the type named after "$newType$" with an empty
      // content type.
      if(elem instanceof IAttribute) {
        //check if the type and content type of the old and the new derivation are the same
        Info oldInfo = new Info((IAttribute)elem);
        Info preInfo = oldInfo;
        final IMFElement importedAttr = elem.getElementById(extraData);
        if(importedAttr instanceof IAttribute) {
          preInfo = new Info((IAttribute)importedAttr);
          preInfo.setDerivationQuery(query);
        } else if(extraData != null && extraData.startsWith("$newType$")) {
          // For extraData "$newType$X" the type becomes "X".
          preInfo = new Info(query, extraData.substring("$newType$".length()), "", null);
        }
        // compareTypes treats null as "" and trims. If the types differ in full mode the user is
        // asked; MessageDialog.open returns the button index, so Yes (index 0) equals Window.OK
        // and accepts. In simple mode the change is applied without asking. If declined, newInfo
        // keeps only the query, with null type and content type.
        if(!preInfo.compareTypes(oldInfo)) {
          //old and new type or content type are different
          String t1 = StringUtils.defaultIfEmpty(oldInfo.getType(), "");
          String t2 = StringUtils.defaultIfEmpty(preInfo.getType(), "");
          String c1 = StringUtils.defaultIfEmpty(oldInfo.getContentType(), "");
          String c2 = StringUtils.defaultIfEmpty(preInfo.getContentType(), "");
          boolean changeAttrTypeFlag = onlySimpleImportedAttribute;
          if(!onlySimpleImportedAttribute) {
            MessageDialog msgDialog = new MessageDialog(
                  parentShell,
                  "Warning",
                  null,
                  "The type and/or content type of the derived attribute will be changed\n" +
                  (!t1.equals(t2) ? "Type: from '"+ t1+"' to '"+t2+"'\n" : "")  +
                  (!c1.equals(c2) ? "Content Type: from '"+ c1+"' to '"+c2+"'" : ""),
                  MessageDialog.WARNING,
                  new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL},
                  0);
            changeAttrTypeFlag = msgDialog.open() == Window.OK;
          }
          if(changeAttrTypeFlag) {
            newInfo = preInfo;
          }
        }
      }
    }
    return newInfo;
  }

  //operations
  private void edit(final MFPropertySection propSection,
                    final Shell parentShell,
                    final Object forcedInput) {
    // Resolve the element first; canContinue runs before a forced input too, so the inverse-role
    // warning and the entity checks still apply.
    IWebMLElement elem = getWebMLElement(propSection);
    if(elem == null) {
      return;
    }
    if(!canContinue(elem, parentShell)) {
      return;
    }
    if(forcedInput != null) {
      // A forced input from the edit hyperlink is applied directly as an Info, skipping the
      // wizard.
      Info newInfo = (Info)forcedInput;
      propSection.valueChanged(id, newInfo, "Change " + getLabelText());
      return;
    }
    Info newInfo = DerivationPropertyItem.derive(elem, attrName, parentShell, false);
    if(newInfo == null) {
      return;
    }
    propSection.valueChanged(id, newInfo, "Change " + getLabelText());
  }

  private IWebMLElement getWebMLElement(MFPropertySection propSection) {
    // The single selected model must be an IWebMLElement; relationships are redirected to one
    // role, other kinds pass through unchanged.
    IWebMLElement elem = (IWebMLElement)propSection.getSingleModel();
    if(elem == null) {
      return null;
    }
    if(elem instanceof IRelationship) {
      IRelationship rel = (IRelationship)elem;
      if(direct) {
        return (IWebMLElement) rel.getRelationshipRole1();
      } else {
        return (IWebMLElement) rel.getRelationshipRole2();
      }
    }
    return elem;
  }

  //helpers
  private static final SelectionWizard createWizard(final IWebMLElement elem, final String attrName, boolean onlySimpleImportedAttribute) {
    SelectionWizard wizard = new SelectionWizard("Derivation Wizard") {
      // Shows the user-friendly form of the current query in a read-only, scrollable text about
      // five lines tall above the list of derivation types.
      protected void fillFirstRow(Composite comp) {
        String derivationQuery = getUserFriendlyDerivationQuery(elem, attrName).first;
        //set up query panel
        Composite qComp = new Composite(comp, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.marginTop = 0;
        gl.marginBottom = 45;
        qComp.setLayout(gl);
        qComp.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_FILL));
        Label title = new Label(qComp, SWT.NONE);
        title.setFont(title.getParent().getFont());
        title.setText("Derivation Query:");
        title.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_FILL));
        Text textArea = new Text(qComp, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        textArea.setFont(textArea.getParent().getFont());
        textArea.setText(derivationQuery);
        GridData gd = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_FILL);
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(textArea, 5);
        textArea.setLayoutData(gd);
      }

      // In simple-imported-attribute mode the selection page offers one choice, so next() is
      // queued with asyncExec to run once the dialog is up and skip straight to that wizard. The
      // container cast assumes a SelectionDerivationWizardDialog.
      public void shown(Map<String, Object> wizardContext) {
        super.shown(wizardContext);
        if(!onlySimpleImportedAttribute) {
          //this is not a special case
          return;
        }
        try {
          //force to display the first real wizard page
          final SelectionDerivationWizardDialog container = (SelectionDerivationWizardDialog) getContainer();
          Display display = container.getShell().getDisplay();
          display.asyncExec(new Runnable() {
            public void run() {
              try {
                container.next();
              } catch(Throwable exception) {
                WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
              }
            }
          });
        } catch(Throwable exception) {
          WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        }
      }
    };
    List<WizardNode> wizards = new ArrayList<WizardNode>();
    //fill wizard and pre-select one wizard
    String derivationQuery = elem.valueOf("@derivationQuery");
    if(elem instanceof IEntity) {
      wizards.add(new WizardNode(EntityDerivedElementWizard.class, "Derived Entity", "", DERIVATION_QUERY_PREFIX.DERIVED_ENTITY.prefixStringMatch));
      wizards.add(new WizardNode(ManuallyDerivedElementWizard.class, "Manually Derived Entity", "", DERIVATION_QUERY_PREFIX.MANUALLY.prefixStringMatch));
      // The index 0 passed to init is the default selection; preselectWizard may override it.
      wizard.init("Entity Derivation", "Entity Derivation - Step 1 - Choose derivation type", wizards, 0, "SelectionWizardPage");
    } else if(elem instanceof IAttribute) {
      if(onlySimpleImportedAttribute) {
        wizards.add(new WizardNode(SimpleImportedAttributeDerivedElementWizard.class, "Simple Imported Attribute", "", DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch));
      } else {
        wizards.add(new WizardNode(ConstantDerivedElementWizard.class, "Constant Attribute", "", DERIVATION_QUERY_PREFIX.CONSTANT_ATTRIBUTE.prefixStringMatch));
        wizards.add(new WizardNode(SimpleImportedAttributeDerivedElementWizard.class, "Simple Imported Attribute", "", DERIVATION_QUERY_PREFIX.SIMPLE_IMPORTED_ATTRIBUTE.prefixStringMatch));
        wizards.add(new WizardNode(ImportedAttributeDerivedElementWizard.class, "Complex Imported Attribute", "", DERIVATION_QUERY_PREFIX.IMPORTED_ATTRIBUTE.prefixStringMatch));
        wizards.add(new WizardNode(CalculatedAttributeDerivedElementWizard.class, "Calculated Attribute", "", DERIVATION_QUERY_PREFIX.CALCULATED_ATTRIBUTE.prefixStringMatch));
        wizards.add(new WizardNode(ManuallyDerivedElementWizard.class, "Manually Derived Attribute", "", DERIVATION_QUERY_PREFIX.MANUALLY.prefixStringMatch));
      }
      wizard.init("Attribute Derivation", "Attribute Derivation  - Step 1 -  Choose derivation type", wizards, 0, "SelectionWizardPage");
    } else if(elem instanceof IRelationshipRole) {
      wizards.add(new WizardNode(ImportedRelationshipDerivedElementWizard.class, "Imported Relationship", "", DERIVATION_QUERY_PREFIX.IMPORTED_RELATIONSHIP.prefixStringMatch));
      wizards.add(new WizardNode(NewRelationshipDerivedElementWizard.class, "New Relationship", "", DERIVATION_QUERY_PREFIX.NEW_RELATIONSHIP.prefixStringMatch));
      wizards.add(new WizardNode(ManuallyDerivedElementWizard.class, "Manually Derived Relationship", "", DERIVATION_QUERY_PREFIX.MANUALLY.prefixStringMatch));
      wizard.init("Relationship Derivation", "Relationship Derivation - Step 1 - Choose derivation type", wizards, 0, "SelectionWizardPage");
    } else {
      // Any other element kind gets no wizard, and derive then returns null.
      return null;
    }
    //pre-select proper wizard based on the first part of the derivation query
    for(int i = 0; i < wizards.size(); ++i) {
      WizardNode wzNode = wizards.get(i);
      Object data = wzNode.getData();
      if(data instanceof String && derivationQuery.startsWith((String)data)) {
        wizard.preselectWizard(i);
        break;
      }
    }
    return wizard;
  }

  private boolean canContinue(IWebMLElement elem, Shell parentShell) {
    // For a role, if the inverse role already has a query the user is warned with No as the
    // default button (index 1); only Yes continues.
    if(elem instanceof IRelationshipRole) {
      IRelationshipRole role = (IRelationshipRole)elem;
      IRelationshipRole invRole = DataModelHelper.getInverseRole(role);
      String invQuery = invRole.valueOf("@" + attrName);
      if(!invQuery.equals("")) {
        MessageDialog dialog = new MessageDialog(
              parentShell,
              "Warning",
              null,
              "The derivation query for the inverse relationship\nhas already been defined and will be overridden.\nContinue anyway?",
              MessageDialog.WARNING,
              new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL},
              1);
        if(dialog.open() == Window.OK) {
          return true;
        } else {
          return false;
        }
      }
    } else if(elem instanceof IEntity) {
      // Entities without a generalization, and volatile entities, are refused without a message,
      // matching the disabled state set in refresh.
      if(((IEntity)elem).getGeneralization() == null || DataModelHelper.isVolatile(elem)) {
        //enable item only for non-volatile derived entities
        return false;
      }
    }
    return true;
  }

  //implementation of abstract methods
  public void refresh(List<IMFElement> models, final IMFElement model, IMFElement commonParent, Object data) {
    // Enabled state: volatile models are disabled, entities only with a generalization, all others
    // enabled.
    this.elem = model;
    //check volatility status
    boolean isVolatile = DataModelHelper.isVolatile(model);
    if(isVolatile) {
      setEnabled(false);
    } else if(model instanceof IEntity) {
      IEntity entity = (IEntity)model;
      setEnabled(entity.getGeneralization() != null);
    } else {
      setEnabled(true);
    }
    //set up text
    Pair<String, String> pair = getUserFriendlyDerivationQuery(model, attrName);
    String derivationQuery = pair.first;
    final String msg = pair.second;
    // msg is null for a valid or blank query and an error text when the query could not be
    // converted.
    setErrorStatus(msg);
    String str = derivationQuery;
    // Abbreviation applies only for a positive width; the clear link depends on the full,
    // unabbreviated text.
    if(WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
      str = StringUtils.abbreviate(str, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
    }
    setText(str);
    boolean clearEnabled = !derivationQuery.equals("");
    clearLink.setEnabled(clearEnabled);
  }

  /**
   * ctrl is the Text built by createPropertyControl.
   */
  public void setText(String value) {
    ((Text)ctrl).setText(value);
  }

  /**
   * Returns (display text, error message). A blank or missing stored value skips the plugin call
   * and is shown as is; on DerivationException the raw stored value is kept as the text and the
   * exception message goes into the error.
   */
  static final Pair<String, String> getUserFriendlyDerivationQuery(IMFElement elem, final String attrName) {
    String derivationQuery = elem != null ? elem.valueOf("@" + attrName) : "";
    String msg = null;
    if(StringUtils.isNotBlank(derivationQuery)) {
      try {
        derivationQuery = DerivationPlugin.getUserFriendlyDerivationQuery(elem);
      } catch(DerivationException e) {
        msg = "Invalid derivation query\n" + e.getMessage();
      }
    }
    return new Pair(derivationQuery, msg);
  }

  /**
   * Value handed to valueChanged: the query plus the attribute type, content type and storage type
   * it implies.
   */
  public static class Info  {
    private String derivationQuery;
    private String type;
    private String contentType;
    private String blobStorageType;


    /**
     * derivationQuery must not be null here, since indexOf is called on the raw argument; a query
     * containing "||" forces the type to STRING whatever type is passed.
     */
    public Info(String derivationQuery, String type, String contentType, String storageType) {
      this.setDerivationQuery( derivationQuery );
      this.type = type;
      if(derivationQuery.indexOf("||")!=-1) this.type=AttributeType.STRING.getName();
      this.contentType = contentType;
      blobStorageType = storageType;
    }

    public Info(IAttribute attr) {
      this(attr.valueOf("@derivationQuery"),
           attr.valueOf("@type"),
           attr.valueOf("@contentType"),
           attr.valueOf("@storageType"));
    }

    public String getDerivationQuery() {
      return derivationQuery;
    }

    private void setDerivationQuery(String derivationQuery) {
      // Null or empty becomes "", and surrounding whitespace is trimmed.
      this.derivationQuery = StringUtils.defaultIfEmpty(derivationQuery, "").trim();
    }

    public String getType() {
      return type;
    }

    public String getContentType() {
      return contentType;
    }

    public String getBlobStorageType() {
      return blobStorageType;
    }

    /**
     * The argument is cast without a type check; equality needs the trimmed queries to match and
     * then compareTypes, so blobStorageType is not compared.
     */
    public boolean equals(Object obj) {
      Info other = (Info)obj;
      String query = StringUtils.defaultIfEmpty(getDerivationQuery(), "").trim();
      String otherQuery = StringUtils.defaultIfEmpty(other.getDerivationQuery(), "").trim();
      if(!query.equals(otherQuery)) {
        return false;
      }
      return this.compareTypes((Info)obj);
    }

    /**
     * Compares trimmed type and content type, with null and "" counting as equal, so for example
     * null and "  " match.
     */
    private boolean compareTypes(Info extraInfo) {
      String type = StringUtils.defaultIfEmpty(this.getType(), "").trim();
      String otherType = StringUtils.defaultIfEmpty(extraInfo.getType(), "").trim();
      if(!type.equals(otherType)) {
        return false;
      }
      String contentType = StringUtils.defaultIfEmpty(this.getContentType(), "").trim();
      String otherContentType = StringUtils.defaultIfEmpty(extraInfo.getContentType(), "").trim();
      if(!contentType.equals(otherContentType)) {
        return false;
      }
      return true;
    }

    /**
     * The storage type is left out of this text.
     */
    public String toString() {
      return super.toString() + "derivationQuery='"+derivationQuery+"' type='"+type+"' contentType='"+contentType+"'";
    }
  }

  //protected
  protected final ImageHyperlink createImageHyperlink(Composite parent,
                                                      final MFPropertySection propSection,
                                                      int index) {
    // Index 0 is the edit link, which passes the hyperlink's current input as the forced input;
    // index 1 is the clear link; any other index creates nothing.
    if(index == 0) {
      final ImageHyperlink editLink = createEditHyperlink(parent, propSection);
      editLink.addHyperlinkListener(new HyperlinkAdapter() {
        public void linkActivated(HyperlinkEvent e) {
          Object forcedInput = ((PropertyHyperlink)editLink).getCurrentInput();
          edit(propSection, editLink.getShell(), forcedInput);
        }
      });
      return editLink;
    } else if(index == 1) {
      clearLink = createClearHyperlink(parent, propSection);
      clearLink.addHyperlinkListener(new HyperlinkAdapter() {
        public void linkActivated(HyperlinkEvent e) {
          // Clearing sends an Info with an empty query and null types under the same id.
          propSection.valueChanged(id, new Info("", null, null, null), "Clear Derivation Query");
        }
      });
      return clearLink;
    }
    return null;
  }
  /**
   * A plain text widget; refresh fills it, and setText casts ctrl back to Text.
   */
  protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
    return propSection.getWidgetFactory().createText(parent, "");
  }
  protected void setEnabledCtrl(boolean b) {
    // Always passes false, whatever is requested, so the text is never editable; changes come only
    // through the links.
    super.setEnabledCtrl(false);
  }

  public Object getValue() {
    // Reads fixed attribute names from the last refreshed model, not attrName, and has the same
    // "||" rule as any Info.
    return new Info(elem.valueOf("@derivationQuery"), elem.valueOf("@type"), elem.valueOf("@contentType"), elem.valueOf("@storageType"));
  }
}
