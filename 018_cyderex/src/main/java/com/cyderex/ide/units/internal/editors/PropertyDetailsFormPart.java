/*
 * Builds and runs the details pages of a master-details form, each editing one selected dom4j
 * element at a time. newPage picks a page class from the element's type name, falls back to the
 * unknown-type page, and hands the page the editor page and tree viewer. createContents then lays
 * out a titled section and lets the subclass add label-and-widget pairs, which are kept in maps
 * keyed by attribute name. selectionChanged stores the element and calls adjustValues, which
 * copies element values into those widgets. Widget listeners write edits back through
 * UnitTypeConfigurationHelper, mark the editor dirty and run adjustValues again.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.core.resources.NodeSlot;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IUnitProperty.Type;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Base of every details page. It holds the selected element and the widget maps, supplies the
 * field builders and update helpers, and leaves the section description, the widgets and the sync
 * step to each nested subclass. A page must get setEditorPage and setTreeViewer before
 * createContents, because the builders read the editor's read-only flag and the listeners refresh
 * the tree.
 */
public abstract class PropertyDetailsFormPart extends AbstractFormPart
    implements IDetailsPage {

  /**
   * Lookup from an element type name to the page class that edits it. It is filled once in the
   * static block and read only by newPage. Most keys come from Type.getElementName() and a few are
   * literal element names. Because HashMap keeps one value per key, a later put with an equal key
   * replaces the earlier class.
   */
  private static final Map<String, Class<? extends PropertyDetailsFormPart>> PAGE_CLASSES_BY_TYPE =
      new HashMap<String, Class<? extends PropertyDetailsFormPart>>();

  static {
    PAGE_CLASSES_BY_TYPE.put(Type.ATTRIBUTE.getElementName(),
        AttributePropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.ATTRIBUTES.getElementName(),
        AttributesPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.BOOLEAN.getElementName(),
        BooleanPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.CONTENT_TYPE.getElementName(),
        ContentTypePropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.DB.getElementName(),
        DBPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.ENTITY.getElementName(),
        EntityPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.ENUM.getElementName(),
        EnumPropertyDetailsPage.class);
    // Literal keys such as this one cover element names that are not taken from a Type constant.
    PAGE_CLASSES_BY_TYPE.put("EnumItem", EnumItemDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.FILE.getElementName(),
        FilePropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.FLOAT.getElementName(),
        FloatPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.CONTEXT_PARAMETERS.getElementName(),
        ContextParametersPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.INTEGER.getElementName(),
        IntegerPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put("IsEnabled", IsEnabledDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.JOB.getElementName(),
        JobPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.LIST.getElementName(),
        ListPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.ORDERING.getElementName(),
        OrderingPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.PASSWORD.getElementName(),
        PasswordPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.TYPE.getElementName(),
        TypePropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.REL_ROLE.getElementName(),
        RelationshipRolePropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.REL_ROLE_CHAIN.getElementName(),
        RelationshipRoleChainPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put("Selector", SelectorDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.SITE_VIEW.getElementName(),
        SiteViewPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.SMTP_SERVER.getElementName(),
        SMTPServerPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.SORT_ATTRIBUTES.getElementName(),
        SortAttributesPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.STORE_PROCEDURE.getElementName(),
        StoreProcedurePropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.STRING.getElementName(),
        StringPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put("ServiceDataProvider",
        ServiceDataProviderDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put("SubUnit", SubUnitDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put("SubUnitReference", SubUnitRefDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.TEXT.getElementName(),
        TextPropertyDetailsPage.class);
    // newPage falls back to this entry for any type name not found in the map, so it must stay
    // registered.
    PAGE_CLASSES_BY_TYPE.put(Type.UNKNOWN.getElementName(),
        UnknownPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.WEB_SERVICE_PROVIDER.getElementName(),
        WebServiceProviderPropertyDetailsPage.class);
    PAGE_CLASSES_BY_TYPE.put(Type.XSD_TYPE.getElementName(),
        XSDTypePropertyDetailsPage.class);
  }

  /**
   * Returns a new page for the given element type name, or null for "Unit", so callers show no
   * details page for that element. type must be non-null because equals is called on it. An
   * unmapped name such as "Foo" gets UnknownPropertyDetailsPage, which displays the element's raw
   * XML. Pages are created reflectively through their no-argument constructor, so every registered
   * class needs one that is reachable from here.
   */
  public static PropertyDetailsFormPart newPage(String type,
      UnitEditorPage editorPage, TreeViewer treeViewer) {
    if (type.equals("Unit")) {
      return null;
    }
    Class<? extends PropertyDetailsFormPart> c =
        PAGE_CLASSES_BY_TYPE.get(type);
    if (c == null) {
      c = PAGE_CLASSES_BY_TYPE.get(Type.UNKNOWN.getElementName());
    }
    // Both reflective failure kinds are rethrown as IllegalArgumentException with the type name,
    // so callers face a single unchecked exception type.
    try {
      PropertyDetailsFormPart page = c.newInstance();
      // The page is wired before it is returned because createContents and the widget listeners
      // read editorPage and treeViewer.
      page.setEditorPage(editorPage);
      page.setTreeViewer(treeViewer);
      return page;
    } catch (InstantiationException e) {
      throw new IllegalArgumentException(
          "Unable to create details page for property type: " + type, e);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(
          "Unable to create details page for property type: " + type, e);
    }
  }

  /**
   * Private and called only from newPage, so a page gets its tree viewer solely through that
   * factory.
   */
  private void setTreeViewer(TreeViewer treeViewer) {
    this.treeViewer = treeViewer;
  }

  /**
   * Edits an attribute-type property. As on every page, the update methods find widgets only by
   * the names registered in createTypeContents, so adjustValues must name the same attributes.
   * Rows appear in the two-column grid in creation order. The update order has no effect, because
   * every update reads from the element.
   */
  protected static final class AttributePropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "entityIdExpr", "Entity Id Expr*:");
      createCheckBoxField(parent, "includeDerived", "Include Derived:");
      createStringField(parent, "label", "Label:");
      // The normalized label is keyed by attributeName and shows the helper's value derived from
      // the "label" attribute and that name, in its own row below the fields above it.
      createNormalizedLabel(parent, "attributeName");
      // Figure Order is editable only when the element sits directly under an element named
      // "Unit"; otherwise updateStringField clears and disables it.
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("entityIdExpr");
      updateCheckBoxField("includeDerived");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Attributes";
    }
  }

  /**
   * Same rows as the single-attribute page plus allAttributeName. getDescription returns the same
   * text, "Attributes", as that page.
   */
  protected static final class AttributesPropertyDetailsPage extends PropertyDetailsFormPart {

    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "allAttributeName", "All Attribute Name:");
      createStringField(parent, "entityIdExpr", "Entity Id Expr*:");
      createCheckBoxField(parent, "includeDerived", "Include Derived:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("allAttributeName");
      updateStringField("entityIdExpr");
      updateCheckBoxField("includeDerived");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Attributes";
    }
  }

  /**
   * The default value is a free-text field rather than a checkbox, so whatever string is typed
   * there is what gets stored.
   */
  protected static final class BooleanPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "defaultValue", "Default Value:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("label");
      updateStringField("defaultValue");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Boolean Property";
    }
  }

  /**
   * Adds typeAttributeName to the common rows: attribute name, label, normalized label and figure
   * order.
   */
  protected static final class ContentTypePropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "typeAttributeName",
          "Type Attribute Name*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("typeAttributeName");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Content Type Property";
    }
  }

  /**
   * The smallest common layout: attribute name, label, normalized label and figure order, with no
   * fields specific to the type.
   */
  protected static final class DBPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("label");
      updateStringField("attributeName");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Database Property";
    }
  }

  /**
   * Besides the common rows it has two checkboxes, includeDerived and removable, stored as the
   * strings "true" or "false".
   */
  protected static final class EntityPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createCheckBoxField(parent, "includeDerived", "Include Derived:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createCheckBoxField(parent, "removable", "Removable:");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateCheckBoxField("includeDerived");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateCheckBoxField("removable");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Entity";
    }
  }

  /**
   * Adds defaultValue and emptyInheritedLabel text fields to the common rows.
   */
  protected static final class EnumPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "defaultValue", "Default Value:");
      createStringField(parent, "emptyInheritedLabel",
          "Empty Inherited Label:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("label");
      updateStringField("attributeName");
      updateStringField("defaultValue");
      updateStringField("emptyInheritedLabel");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Enumerated Property";
    }
  }

  /**
   * Page for an enumeration item element, registered under the literal key "EnumItem". It keys its
   * normalized label on value rather than attributeName and has no figure order row.
   */
  protected static final class EnumItemDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "value", "Value*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "value");
    }

    protected void adjustValues() {
      updateStringField("value");
      updateStringField("label");
      updateNormalizedLabel("value");
    }

    protected String getDescription() {
      return "Enumerated Item";
    }
  }

  /**
   * Adds extension and defaultValue text fields to the common rows.
   */
  protected static final class FilePropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "extension", "Extension:");
      createStringField(parent, "defaultValue", "Default Value:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("extension");
      updateStringField("label");
      updateStringField("defaultValue");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "File Property";
    }
  }

  /**
   * Numeric defaults are edited as plain text; the page does no number parsing.
   */
  protected static final class FloatPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "defaultValue", "Default Value:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("label");
      updateStringField("attributeName");
      updateStringField("defaultValue");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Float Property";
    }
  }

  /**
   * Adds the multiple and writeOnlyParameters checkboxes to the common rows.
   */
  protected static final class ContextParametersPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createCheckBoxField(parent, "multiple", "Multiple:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createCheckBoxField(parent, "writeOnlyParameters",
          "Write Only Parameters:");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateCheckBoxField("multiple");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateCheckBoxField("writeOnlyParameters");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Context Parameters";
    }
  }

  /**
   * Like the float page, the default value is kept as the raw typed string.
   */
  protected static final class IntegerPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "defaultValue", "Default Value:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("label");
      updateStringField("defaultValue");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Integer Property";
    }
  }

  /**
   * Edits the text content of an "IsEnabled" element with a ScriptViewer instead of the field
   * maps. It therefore overrides adjustValues, selectedElement, selectAndReveal and dispose to
   * work on that viewer.
   */
  protected static final class IsEnabledDetailsPage extends PropertyDetailsFormPart {
    /**
     * Created in createTypeContents; every other method of this page expects it to exist.
     */
    ScriptViewer scriptText;

    protected void createTypeContents(Composite parent) {
      // A read-only editor gets a plain viewer. An editable one gets an anonymous subclass whose
      // proposal provider adds an "element" variable. The constructor flags are passed as they
      // stand.
      if (editorPage.isReadOnly()) {
        scriptText = new ScriptViewer(false, true);
      } else {
        scriptText = new ScriptViewer(true, true) {
          protected IScriptProposalProvider getProposalProvider() {
            IScriptProposalProvider proposalProvider =
                new ScriptProposalProvider(ScriptKind.GENERIC) {
                  // Starts from the generic script variables, adds "element" only while an element
                  // is selected, then sorts the combined list so the added entry falls into order.
                  public List<VariableProposal> getVariableProposals() {
                    List<VariableProposal> vars =
                        new ArrayList<VariableProposal>(
                            super.getVariableProposals());
                    if (propElem != null) {
                      // Looks two levels up from the element. If the grandparent is named "Unit",
                      // the description reads "The unit element" with the unit image. Any other
                      // name gives "The sub unit element" with the sub-unit image.
                      boolean isUnit =
                          "Unit".equals(propElem.getParent()
                              .getParent().getName());
                      Image image =
                          isUnit ? UnitsImages.get(UnitsImages.Key.UNIT)
                              : UnitsImages.get(UnitsImages.Key.SUB_UNIT);
                      String descr =
                          "The " + (isUnit ? "" : "sub ") + "unit element";
                      VariableProposal elementVar =
                          new VariableProposal("element", "Element", descr,
                              image);
                      vars.add(elementVar);
                    }
                    Collections.sort(vars);
                    return vars;
                  }
                };
            return proposalProvider;
          }
        };
      }
      scriptText.createControl(parent, SWT.BORDER);
      // Every key release writes the whole script into the element's text. The editor is marked
      // dirty only when the helper returns true.
      scriptText.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
          if (UnitTypeConfigurationHelper.setText(propElem, scriptText.getScript())) {
            editorPage.setDirty();
          }
        }
      });
    }

    /**
     * Overrides the base hook that selectionChanged calls for a single selection. When the editor
     * input is a file, it binds the viewer's problem source to that file and a NodeSlot for the
     * element. For other inputs the previous problem source is left in place.
     */
    public void selectedElement(Element elem) {
      if (elem != null && editorPage.getEditorInput() instanceof IFileEditorInput) {
        IFile file = ((IFileEditorInput) editorPage.getEditorInput()).getFile();
        scriptText.setProblemSource(file, new NodeSlot(elem));
      }
    }

    /**
     * Copies the element's text into the viewer only when it differs, so a re-sync does not
     * replace a script that already matches.
     */
    protected void adjustValues() {
      String textValue = UnitTypeConfigurationHelper.getText(propElem);
      if (!textValue.equals(scriptText.getScript())) {
        scriptText.setScript(textValue);
      }
    }

    protected String getDescription() {
      return "Enabled";
    }

    /**
     * Moves the viewer to the given marker; a null marker is ignored.
     */
    public void selectAndReveal(IMarker marker) {
      if (marker != null) {
        scriptText.gotoMarker(marker);
      }
    }

    /**
     * Disposes the viewer before the base part.
     */
    public void dispose() {
      scriptText.dispose();
      super.dispose();
    }
  }

  /**
   * Uses the common rows only, with no fields specific to the type.
   */
  protected static final class JobPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("label");
      updateStringField("attributeName");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Job Property";
    }
  }

  /**
   * Keys its normalized label on elementName, its first field, rather than attributeName.
   */
  protected static final class ListPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "elementName", "Element Name*:");
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "elementName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("elementName");
      updateStringField("attributeName");
      updateStringField("label");
      updateNormalizedLabel("elementName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "List Property";
    }
  }

  /**
   * Adds a required-labelled elementsExpr field to the common rows.
   */
  protected static final class OrderingPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "elementsExpr", "Elements Expr*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("elementsExpr");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Ordering";
    }
  }

  /**
   * Has no figure order row, so updateStringField never handles figureDisplayOrder on this page.
   */
  protected static final class PasswordPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "cryptedAttributeName",
          "Crypted Attribute Name:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("cryptedAttributeName");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
    }

    protected String getDescription() {
      return "Password Property";
    }
  }

  /**
   * Adds source and target entity id expressions and two checkboxes to the common rows.
   */
  protected static final class RelationshipRolePropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "sourceEntityIdExpr",
          "Source Entity Id Expr:");
      createStringField(parent, "targetEntityIdExpr",
          "Target Entity Id Expr:");
      createCheckBoxField(parent, "includeDerived", "Include Derived:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createCheckBoxField(parent, "removable", "Removable:");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("sourceEntityIdExpr");
      updateStringField("targetEntityIdExpr");
      updateStringField("attributeName");
      updateCheckBoxField("includeDerived");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateCheckBoxField("removable");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Relationship Role Property";
    }
  }

  /**
   * Same rows as the relationship role page. Only this page's target expression caption carries an
   * asterisk.
   */
  protected static final class RelationshipRoleChainPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "sourceEntityIdExpr",
          "Source Entity Id Expr:");
      createStringField(parent, "targetEntityIdExpr",
          "Target Entity Id Expr*:");
      createCheckBoxField(parent, "includeDerived", "Include Derived:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createCheckBoxField(parent, "removable", "Removable:");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("sourceEntityIdExpr");
      updateStringField("targetEntityIdExpr");
      updateStringField("attributeName");
      updateCheckBoxField("includeDerived");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateCheckBoxField("removable");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Relationship Role Chain Property";
    }
  }

  /**
   * Registered under the literal key "Selector". It keys its normalized label on elementName and
   * has two checkboxes, defaultPolicy and automatic.
   */
  protected static final class SelectorDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "elementName", "Element Name*:");
      createStringField(parent, "entityIdExpr", "Entity Id Expr*:");
      createCheckBoxField(parent, "defaultPolicy", "Default Policy:");
      createCheckBoxField(parent, "automatic", "Automatic:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "elementName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("elementName");
      updateStringField("entityIdExpr");
      updateCheckBoxField("defaultPolicy");
      updateCheckBoxField("automatic");
      updateStringField("label");
      updateNormalizedLabel("elementName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Selector";
    }
  }

  /**
   * The type combo offers exactly "public", "protected" and "all". It is synced with the
   * one-argument update, so no fallback value is applied.
   */
  protected static final class SiteViewPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createComboBoxField(parent, "type",
          new String[] {"public", "protected", "all"}, "Type");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("label");
      updateComboBoxField("type");
      updateStringField("attributeName");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Site View Property";
    }
  }

  /**
   * Uses the common rows only, with no fields specific to the type.
   */
  protected static final class SMTPServerPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("label");
      updateStringField("attributeName");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "SMTP Server Property";
    }
  }

  /**
   * Adds three attribute-name fields for the endpoint URL, method name and method namespace URI
   * after the normalized label row.
   */
  protected static final class WebServiceProviderPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "endpointURLAttribute",
          "Endpoint URL Attribute:");
      createStringField(parent, "methodNameAttribute",
          "Method Name Attribute:");
      createStringField(parent, "methodNSURIAttribute",
          "Method Namespace URI Attribute:");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("label");
      updateStringField("attributeName");
      updateNormalizedLabel("attributeName");
      updateStringField("endpointURLAttribute");
      updateStringField("methodNameAttribute");
      updateStringField("methodNSURIAttribute");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Web Service Provider Property";
    }
  }

  /**
   * Keys its normalized label on elementName; attributeName and entityIdExpr are plain fields.
   */
  protected static final class SortAttributesPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "elementName", "Element Name*:");
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "entityIdExpr", "Entity Id Expr*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "elementName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("elementName");
      updateStringField("attributeName");
      updateStringField("entityIdExpr");
      updateStringField("label");
      updateNormalizedLabel("elementName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Sort Attributes";
    }
  }

  /**
   * Adds databaseIdExpr to the common rows.
   */
  protected static final class StoreProcedurePropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "databaseIdExpr", "Database Id Expr*:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("label");
      updateStringField("attributeName");
      updateStringField("databaseIdExpr");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Store Procedure Property";
    }
  }

  /**
   * Same layout as the integer and float pages: attribute name, default value, label, normalized
   * label and figure order.
   */
  protected static final class StringPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "defaultValue", "Default Value:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("label");
      updateStringField("defaultValue");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "String Property";
    }
  }

  /**
   * CONTENT_TYPES supplies both the combo items and, through its first entry "text", the fallback
   * passed to updateComboBoxField. Reordering the array changes that fallback.
   */
  protected static final class TextPropertyDetailsPage extends PropertyDetailsFormPart {
    private static final String[] CONTENT_TYPES = new String[] {"text", "script"};

    protected void createTypeContents(Composite parent) {
      createStringField(parent, "elementName", "Element Name*:");
      createStringField(parent, "defaultValue", "Default Value:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "elementName");
      createComboBoxField(parent, "contentType", CONTENT_TYPES,
          "Content Type:");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("elementName");
      updateStringField("label");
      updateStringField("defaultValue");
      updateNormalizedLabel("elementName");
      updateComboBoxField("contentType", CONTENT_TYPES[0]);
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Text Property";
    }
  }

  /**
   * Registered under the literal key "ServiceDataProvider". It has no normalized label whose
   * change would trigger a tree refresh, so adjustValues refreshes the tree on every call.
   */
  protected static final class ServiceDataProviderDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "type", "Type*:");
      createCheckBoxField(parent, "multipleInstances",
          "Multiple Instances:");
    }

    protected void adjustValues() {
      updateStringField("type");
      updateCheckBoxField("multipleInstances");
      treeViewer.refresh();
    }

    protected String getDescription() {
      return "Service Data Provider";
    }
  }

  /**
   * Sub-unit page with id and name prefixes, a maxCard combo of "1" or "many" that uses "many" as
   * its fallback, and five checkboxes.
   */
  protected static final class SubUnitDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "elementName", "Element Name*:");
      createStringField(parent, "idPrefix", "Id Prefix:");
      createStringField(parent, "namePrefix", "Name Prefix:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "elementName");
      createComboBoxField(parent, "maxCard", new String[] {"1", "many"},
          "Max Card.");
      createCheckBoxField(parent, "ignoreI18N", "Ignore Localization:");
      createCheckBoxField(parent, "enableAjaxEvents",
          "Enable Ajax Events:");
      createCheckBoxField(parent, "enableAjaxAutocomplete",
          "Enable Ajax Auto-complete:");
      createCheckBoxField(parent, "enableAjaxUpload",
          "Enable Ajax Upload:");
      createCheckBoxField(parent, "enableValidationRules",
          "Enable Validation Rules:");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("elementName");
      updateStringField("idPrefix");
      updateStringField("namePrefix");
      updateStringField("label");
      updateNormalizedLabel("elementName");
      updateComboBoxField("maxCard", "many");
      updateCheckBoxField("ignoreI18N");
      updateCheckBoxField("enableAjaxEvents");
      updateCheckBoxField("enableAjaxAutocomplete");
      updateCheckBoxField("enableAjaxUpload");
      updateCheckBoxField("enableValidationRules");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "Sub-Unit";
    }
  }

  /**
   * Shows only elementName and figure order. Like the service data provider page, it refreshes the
   * tree on every sync because it has no normalized label.
   */
  protected static final class SubUnitRefDetailsPage extends PropertyDetailsFormPart {

    protected void createTypeContents(Composite parent) {
      createStringField(parent, "elementName", "Element Name*:");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("elementName");
      updateStringField("figureDisplayOrder");
      treeViewer.refresh();
    }

    protected String getDescription() {
      return "Sub-Unit Reference";
    }
  }

  /**
   * Keys its normalized label on typeAttributeName and has no figure order row.
   */
  protected static final class TypePropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "typeAttributeName", "Type Attribute Name*:");
      createStringField(parent, "subTypeAttributeName",
          "SubType Attribute Name*:");
      createStringField(parent, "defaultValue", "Default Type:");
      createStringField(parent, "excludedTypes", "Excluded Types:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "typeAttributeName");
    }

    protected void adjustValues() {
      updateStringField("typeAttributeName");
      updateStringField("subTypeAttributeName");
      updateStringField("defaultValue");
      updateStringField("excludedTypes");
      updateStringField("label");
      updateNormalizedLabel("typeAttributeName");
    }

    protected String getDescription() {
      return "Type Property";
    }
  }

  /**
   * Fallback page: shows the whole element as XML through dom4j's asXML, in a disabled multi-line
   * field that spans both grid columns.
   */
  protected static final class UnknownPropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createTextField(parent);
      text.setEnabled(false);
    }

    protected void adjustValues() {
      text.setText(propElem.asXML());
    }

    protected String getDescription() {
      return "Unknown";
    }
  }

  /**
   * Adds a schemaExpr field to the common rows.
   */
  protected static final class XSDTypePropertyDetailsPage extends PropertyDetailsFormPart {
    protected void createTypeContents(Composite parent) {
      createStringField(parent, "attributeName", "Attribute Name*:");
      createStringField(parent, "schemaExpr", "Schema Expr:");
      createStringField(parent, "label", "Label:");
      createNormalizedLabel(parent, "attributeName");
      createStringField(parent, "figureDisplayOrder", "Figure Order:");
    }

    protected void adjustValues() {
      updateStringField("attributeName");
      updateStringField("schemaExpr");
      updateStringField("label");
      updateNormalizedLabel("attributeName");
      updateStringField("figureDisplayOrder");
    }

    protected String getDescription() {
      return "XSD Type Property";
    }
  }

  /**
   * The element being edited. selectionChanged sets it, and it is null whenever the selection
   * holds zero items or several. Every helper and listener reads or writes this element.
   */
  protected Element propElem;

  /**
   * Owning editor page, used for its read-only flag, its dirty state and its editor input.
   */
  protected UnitEditorPage editorPage;

  /**
   * Caption labels of string fields, keyed like stringControls so that updateStringField can
   * enable or disable both controls together. Checkbox and combo captions are not stored.
   */
  protected Map<String, Label> labelControls = new HashMap<String, Label>();

  /**
   * Single-line text widgets keyed by the attribute they edit.
   */
  protected Map<String, Text> stringControls = new HashMap<String, Text>();

  /**
   * Checkbox buttons keyed by the attribute that holds "true" or "false".
   */
  protected Map<String, Button> checkBoxControls =
      new HashMap<String, Button>();

  /**
   * Read-only combos keyed by the attribute whose value they select.
   */
  protected Map<String, Combo> comboControls =
      new HashMap<String, Combo>();

  /**
   * Normalized-value labels keyed by the attribute the value is derived from, such as
   * attributeName or elementName.
   */
  protected Map<String, Label> normalizedLabelControls =
      new HashMap<String, Label>();

  /**
   * Multi-line field made by createTextField; null on pages that never call that method.
   */
  protected org.eclipse.swt.widgets.Text text;

  /**
   * Master tree, refreshed when a label or a page's tree-visible value changes.
   */
  protected TreeViewer treeViewer;

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.forms.IDetailsPage#setFormInput(java.lang.Object)
   */
  public boolean setFormInput(Object input) {
    // Returns false and ignores the input; pages get their element through selectionChanged
    // instead.
    return false;
  }

  /**
   * Must be called before createContents, because the builders read editorPage.isReadOnly().
   */
  public void setEditorPage(UnitEditorPage editorPage) {
    this.editorPage = editorPage;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.forms.IDetailsPage#createContents(org.eclipse.swt.widgets.Composite)
   */
  public void createContents(Composite parent) {
    // getManagedForm() is only set once the forms framework has initialized the part, so this must
    // run after initialize.
    FormToolkit toolkit = getManagedForm().getToolkit();
    GridLayout gridLayout = new GridLayout();
    // Zero margins let the section fill the details area edge to edge.
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    parent.setLayout(gridLayout);
    // An expandable titled section whose description text comes from the subclass.
    Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);
    section.setText("Properties");
    section.setDescription(getDescription());
    section.setLayoutData(new GridData(GridData.FILL_BOTH));
    Composite client = toolkit.createComposite(section, SWT.NONE);
    gridLayout = new GridLayout();
    // Two columns because every builder except createTextField adds exactly two controls, a
    // caption and its widget, so each field fills one row. createTextField adds a single control
    // that spans both columns.
    gridLayout.numColumns = 2;
    client.setLayout(gridLayout);
    section.setClient(client);
    // Makes the toolkit draw borders around the flat text widgets in this client.
    toolkit.paintBordersFor(client);
    // Subclass widgets are added last, after the client's layout is set.
    createTypeContents(client);
  }

  /**
   * @return the current page description string.
   */
  protected abstract String getDescription();

  /**
   * Adds this page's rows to the two-column client. The names registered here are the only ones
   * adjustValues may update.
   */
  protected abstract void createTypeContents(Composite parent);

  /**
   * Keeps the page controls in sync with the current element properties.
   */
  protected abstract void adjustValues();

  /**
   * Adds a caption and a single-line text field for one attribute and registers both under
   * attrName.
   */
  protected void createStringField(Composite parent, final String attrName,
      String label) {
    FormToolkit toolkit = getManagedForm().getToolkit();
    final Label labelCtrl =
        toolkit.createLabel(parent, label);
    labelCtrl.setForeground(toolkit.getColors().getColor(FormColors.TITLE));
    labelControls.put(attrName, labelCtrl);
    final Text text =
        toolkit.createText(parent, "", SWT.SINGLE);
    text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Every key release writes the text to the attribute. When the helper returns true, the editor
    // is marked dirty and all widgets are re-synced, which also updates the normalized label. A
    // change to "label" also refreshes the tree. updateStringField writes only on a mismatch, so
    // the re-sync does not replace text that equals the stored value.
    text.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        if (UnitTypeConfigurationHelper.setAttribute(propElem, attrName, text.getText())) {
          editorPage.setDirty();
          adjustValues();
          if (attrName.equals("label")) {
            treeViewer.refresh();
          }
        }
      }
    });
    // A read-only editor still shows the value but allows no typing.
    text.setEditable(!editorPage.isReadOnly());
    stringControls.put(attrName, text);
  }

  /**
   * Adds a disabled, full-width label that shows the normalized value for attrName.
   */
  protected void createNormalizedLabel(Composite parent, String attrName) {
    FormToolkit toolkit = getManagedForm().getToolkit();
    // empty label
    toolkit.createLabel(parent, "").setForeground(
        toolkit.getColors().getColor(FormColors.TITLE));
    // The blank label before this one takes the caption column, so this label lands in the widget
    // column of its own row.
    Label label = toolkit.createLabel(parent, "");
    label.setForeground(toolkit.getColors().getColor(FormColors.TITLE));
    label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    label.setEnabled(false);
    normalizedLabelControls.put(attrName, label);
  }

  /**
   * Creates a text field.
   */
  protected void createTextField(Composite parent) {
    // Builds the multi-line field used for an element's text content, spanning both columns and
    // filling the remaining space.
    FormToolkit toolkit = getManagedForm().getToolkit();
    text = toolkit.createText(parent, "", SWT.MULTI);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 2;
    text.setLayoutData(gd);
    // Writes the whole text as the element's text content on each key release. Unlike string
    // fields, it does not re-sync the other widgets.
    text.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        if (UnitTypeConfigurationHelper.setText(propElem, text.getText())) {
          editorPage.setDirty();
        }
      }
    });
    text.setEditable(!editorPage.isReadOnly());
  }

  /**
   * Creates a boolean checkbox
   */
  protected void createCheckBoxField(Composite parent, final String attrName,
      String label) {
    // Adds a caption and a checkbox for a boolean attribute; only the button is registered.
    FormToolkit toolkit = getManagedForm().getToolkit();
    toolkit.createLabel(parent, label).setForeground(
        toolkit.getColors().getColor(FormColors.TITLE));
    final Button checkBoxButton =
        toolkit.createButton(parent, "", SWT.CHECK);
    // A checkbox cannot be made read-only, so in a read-only editor the click is undone by
    // re-syncing from the element. Otherwise the state is stored as "true" or "false", and when
    // the helper returns true the editor is marked dirty and the page re-synced.
    checkBoxButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (editorPage.isReadOnly()) {
          adjustValues();
        } else if (UnitTypeConfigurationHelper.setAttribute(propElem, attrName, Boolean
            .toString(checkBoxButton.getSelection()))) {
          editorPage.setDirty();
          adjustValues();
        }
      }

    });
    checkBoxControls.put(attrName, checkBoxButton);
  }

  /**
   * Creates a combo box.
   */
  protected void createComboBoxField(Composite parent, final String attrName,
      String[] items, String label) {
    FormToolkit toolkit = getManagedForm().getToolkit();
    toolkit.createLabel(parent, label).setForeground(
        toolkit.getColors().getColor(FormColors.TITLE));
    // READ_ONLY limits the user to the given items.
    final Combo combo = new Combo(parent, SWT.READ_ONLY);
    combo.setItems(items);
    combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Same pattern as the checkbox: a read-only editor reverts the choice by re-syncing, and an
    // editable one stores the selected item's text.
    combo.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (editorPage.isReadOnly()) {
          adjustValues();
        } else if (UnitTypeConfigurationHelper.setAttribute(propElem, attrName, combo.getText())) {
          editorPage.setDirty();
          adjustValues();
        }
      }
    });
    comboControls.put(attrName, combo);
  }

  /**
   * Syncs one string field from propElem. figureDisplayOrder is cleared and disabled together with
   * its caption unless the element's parent is named "Unit"; for example, a parent named "SubUnit"
   * gives an empty, greyed Figure Order row. Every other field, and figure order under "Unit", is
   * enabled and rewritten only when the stored value differs from the text shown.
   */
  protected void updateStringField(String attrName) {
    Text text = stringControls.get(attrName);
    Label label = labelControls.get(attrName);
    if ("figureDisplayOrder".equals(attrName)
        && !"Unit".equals(propElem.getParent().getName())) {
      text.setText("");
      text.setEnabled(false);
      label.setEnabled(false);
    } else {
      if (!UnitTypeConfigurationHelper.getAttribute(propElem, attrName).equals(
          stringControls.get(attrName).getText())) {
        text.setText(UnitTypeConfigurationHelper.getAttribute(propElem, attrName));
      }
      text.setEnabled(true);
      label.setEnabled(true);
    }
  }

  /**
   * Shows the helper's normalized value, computed from the element's "label" attribute and
   * attrName. The tree is refreshed only when that value changes, so edits that leave it the same
   * cause no refresh.
   */
  protected void updateNormalizedLabel(String attrName) {
    String normalizedValue =
        UnitTypeConfigurationHelper.getNormalizedAttribute(propElem, "label",
            attrName);
    if (!normalizedValue.equals(normalizedLabelControls.get(attrName).getText())) {
      normalizedLabelControls.get(attrName).setText(normalizedValue);
      treeViewer.refresh();
    }
  }

  /**
   * Compares the stored string with the button state written as "true" or "false", and resets the
   * button only on a mismatch. The button is checked only for the exact string "true"; for
   * example, an empty attribute differs from "false", so the button is set to unchecked.
   */
  protected void updateCheckBoxField(String attrName) {
    if (!UnitTypeConfigurationHelper.getAttribute(propElem, attrName).equals(
        Boolean.toString(checkBoxControls.get(attrName).getSelection()))) {
      checkBoxControls.get(attrName).setSelection(
          UnitTypeConfigurationHelper.getAttribute(propElem, attrName).equals("true"));
    }
  }

  /**
   * Puts the stored attribute text into the combo when it differs from what is shown.
   */
  protected void updateComboBoxField(String attrName) {
    if (!UnitTypeConfigurationHelper.getAttribute(propElem, attrName).equals(
        comboControls.get(attrName).getText())) {
      comboControls.get(attrName).setText(
          UnitTypeConfigurationHelper.getAttribute(propElem, attrName));
    }
  }

  /**
   * Same comparison as the one-argument form, but reads through the helper's getAttribute overload
   * that takes defaultIfEmpty. Callers pass "text" for contentType and "many" for maxCard.
   */
  protected void updateComboBoxField(String attrName, String defaultIfEmpty) {
    if (!UnitTypeConfigurationHelper.getAttribute(propElem, attrName, defaultIfEmpty).equals(
        comboControls.get(attrName).getText())) {
      comboControls.get(attrName).setText(
          UnitTypeConfigurationHelper.getAttribute(propElem, attrName, defaultIfEmpty));
    }
  }

  /**
   * Copies the element's text content into the multi-line field when it differs; the field must
   * already exist from createTextField.
   */
  protected void updateText() {
    String textValue = UnitTypeConfigurationHelper.getText(propElem);
    if (!textValue.equals(text.getText())) {
      text.setText(textValue);
    }
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.forms.IDetailsPage#selectionChanged(org.eclipse.ui.forms.IFormPart,
   *      org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IFormPart part, ISelection selection) {
    // The cast expects the master part to send a structured selection. Only a single selected item
    // becomes the edited element; an empty or multiple selection clears propElem.
    IStructuredSelection sel = (IStructuredSelection) selection;
    if (sel.size() == 1) {
      propElem = (Element) sel.getFirstElement();
      // Lets subclasses react to the new element before its values are synced.
      selectedElement(propElem);
    } else {
      propElem = null;
    }
    // Runs on every selection change, including when propElem has just been cleared.
    adjustValues();
  }

  /**
   * Empty hook for subclasses; IsEnabledDetailsPage overrides it.
   */
  void selectedElement(Element elem) {
  }
}
