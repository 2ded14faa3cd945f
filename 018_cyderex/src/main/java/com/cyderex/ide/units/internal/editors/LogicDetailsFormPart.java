/*
 * Builds the details page shown beside the logic tree for one selected script element, where that
 * element's text is edited in a script viewer. newPage picks a concrete page from the element name
 * and passes in the editor page and tree viewer that later callbacks use. createContents builds a
 * titled section and hands its two-column client to createTypeContents. selectionChanged stores
 * the chosen element in propElem, links the viewer's problem markers to the edited file, then
 * calls adjustValues to copy model values into the widgets. Key listeners write widget values back
 * through UnitTypeConfigurationHelper and mark the editor page dirty only when the helper reports
 * a change.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.core.resources.NodeSlot;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.HashMap;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Subclasses supply the section description, the controls placed in the client, and how those
 * controls are refreshed from propElem.
 */
public abstract class LogicDetailsFormPart extends AbstractFormPart
    implements
      IDetailsPage {

  /**
   * The four script element names "IsHistoryUnit", "IsContextFreeUnit", "IsMultiConditionUnit" and
   * "AutoExpand" each get a new ScriptPage; any other name returns null, so the details part shows
   * no page for it.
   */
  public static LogicDetailsFormPart newPage(String type,
      UnitEditorPage editorPage, TreeViewer treeViewer) {
    if (type.equals("IsHistoryUnit") || type.equals("IsContextFreeUnit")
        || type.equals("IsMultiConditionUnit") || type.equals("AutoExpand")) {
      LogicDetailsFormPart page = new ScriptPage();
      page.setEditorPage(editorPage);
      page.setTreeViewer(treeViewer);
      return page;
    }

    return null;
  }

  private void setTreeViewer(TreeViewer treeViewer) {
    this.treeViewer = treeViewer;
  }

  public LogicDetailsFormPart() {
    comboControls = new HashMap();
  }

  /**
   * The element currently shown, set by selectionChanged; it becomes null when the selection does
   * not hold exactly one item.
   */
  protected Element propElem;

  public void setEditorPage(UnitEditorPage editorPage) {
    this.editorPage = editorPage;
  }

  protected UnitEditorPage editorPage;

  /**
   * Text fields keyed by attribute name; updateStringField looks a field up here, so it expects
   * createStringField to have been called for that name.
   */
  protected Map<String, Text> stringControls = new HashMap<String, Text>();

  protected Map<String, Button> checkBoxControls = new HashMap<String, Button>();

  protected Map<String, Combo> comboControls;

  protected Map<String, Label> normalizedLabelControls = new HashMap<String, Label>();

  /**
   * Assigned only in createScriptTextField; selectionChanged, updateScriptText, selectAndReveal
   * and dispose all dereference it, so createTypeContents has to create it.
   */
  private ScriptViewer scriptText;

  @Override
  public void createContents(Composite parent) {

    FormToolkit toolkit = getManagedForm().getToolkit();

    GridLayout gridLayout = new GridLayout();
    // Zero margins let the section fill the details area edge to edge.
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;

    parent.setLayout(gridLayout);
    Section section = toolkit.createSection(parent,
        Section.DESCRIPTION | Section.TITLE_BAR | Section.EXPANDED | Section.TWISTIE);

    section.setText("Logic Script");
    section.setDescription(getDescription());
    GridData gridData = new GridData(GridData.FILL_BOTH);
    section.setLayoutData(gridData);
    Composite client = toolkit.createComposite(section, SWT.NONE);

    gridLayout = new GridLayout();
    // Two columns hold the label and text pairs that createStringField adds.
    gridLayout.numColumns = 2;
    client.setLayout(gridLayout);
    section.setClient(client);

    toolkit.paintBordersFor(client);

    createTypeContents(client);

  }

  protected abstract String getDescription();

  protected abstract void createTypeContents(Composite client);

  protected abstract void adjustValues();

  /**
   * Adds a label and a single-line text for one attribute. On each key release the text is written
   * to propElem; only if that changed the element is the page marked dirty, the widgets refreshed
   * through adjustValues and, for the "label" attribute, the tree viewer refreshed.
   */
  protected void createStringField(Composite client,
      final String attrName, String label) {
    FormToolkit toolkit = getManagedForm().getToolkit();
    Label l = toolkit.createLabel(client, label);
    l.setForeground(toolkit.getColors()
        .getColor(IFormColors.TITLE));

    final Text text = toolkit.createText(client, "", SWT.SINGLE);
    text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    text.addKeyListener(new KeyAdapter() {

      @Override
      public void keyReleased(KeyEvent e) {
        if (UnitTypeConfigurationHelper.setAttribute(propElem,
            attrName, text.getText())) {
          editorPage.setDirty();
          adjustValues();
          if (attrName.equals("label")) {
            treeViewer.refresh();
          }
        }
      }
    });
    // On a read-only page the value is still shown but cannot be typed over.
    text.setEditable(!editorPage.isReadOnly());
    stringControls.put(attrName, text);
  }

  protected void createScriptTextField(Composite client) {
    // A read-only page gets a viewer built with its first flag false and no extra proposals; an
    // editable one gets a viewer whose proposal provider also offers the unit variable.
    if (editorPage.isReadOnly()) {
      scriptText = new ScriptViewer(false, true);
    } else {
      scriptText = new ScriptViewer(true, true) {
        @Override
        protected IScriptProposalProvider getProposalProvider() {
          // Adds a variable proposal named "unit" of type Element to the inherited provider, so
          // completion in scripts offers the unit element with the unit icon.
          IScriptProposalProvider proposalProvider = super.getProposalProvider();

          VariableProposal elementVar = new VariableProposal("unit",
              "Element", "The unit element",
              UnitsImages.get(UnitsImages.Key.UNIT));

          proposalProvider.addVariableProposal(elementVar);
          return proposalProvider;
        }
      };
    }
    scriptText.createControl(client, SWT.BORDER);
    scriptText.addKeyListener(new KeyAdapter() {

      @Override
      public void keyReleased(KeyEvent e) {
        // The whole script is written on every key release, but the page is marked dirty only when
        // the stored text actually changed.
        if (UnitTypeConfigurationHelper.setText(propElem,
            scriptText.getScript())) {
          editorPage.setDirty();
        }
      }
    });
  }

  /**
   * Replaces the viewer content only when it differs from the model, so a refresh that follows the
   * user's own edit leaves the viewer as it is.
   */
  protected void updateScriptText() {
    String textValue = UnitTypeConfigurationHelper.getText(propElem);
    if (!textValue.equals(scriptText.getScript())) {
      scriptText.setScript(textValue);
    }
  }

  /**
   * Same compare-then-set pattern as updateScriptText, applied to one text field.
   */
  protected void updateStringField(String attrName) {
    if (!UnitTypeConfigurationHelper.getAttribute(propElem,
        attrName).equals(stringControls.get(attrName).getText())) {

      stringControls.get(attrName)
          .setText(UnitTypeConfigurationHelper
              .getAttribute(propElem, attrName));
    }
  }

  public void selectionChanged(IFormPart part, ISelection selection) {
    // The cast expects the master tree to send structured selections.
    IStructuredSelection sel = (IStructuredSelection) selection;
    if (sel.size() == 1) {
      propElem = (Element) sel.getFirstElement();
      // Problem markers are tied to the workspace file only for file-backed input; other inputs
      // leave the viewer's problem source as it was.
      if (editorPage.getEditorInput() instanceof IFileEditorInput) {
        IFile file = ((IFileEditorInput) editorPage.getEditorInput())
            .getFile();
        scriptText.setProblemSource(file, new NodeSlot(propElem));
      }
    } else {
      propElem = null;
    }
    // Runs even when propElem was just cleared to null.
    adjustValues();
  }

  @Override
  public boolean setFormInput(Object input) {
    // Returning false leaves the page's state alone; it takes its element from selectionChanged
    // instead.
    return false;
  }

  public void selectAndReveal(IMarker marker) {
    // A null marker is ignored.
    if (marker != null)
      scriptText.gotoMarker(marker);
  }

  @Override
  public void dispose() {
    scriptText.dispose();
    super.dispose();
  }

  /**
   * The only concrete page: it holds just the script viewer and refreshes it from propElem's text.
   */
  protected static final class ScriptPage
      extends
        LogicDetailsFormPart {

    @Override
    protected void createTypeContents(Composite client) {
      createScriptTextField(client);
    }

    @Override
    protected void adjustValues() {
      updateScriptText();
    }

    @Override
    protected String getDescription() {
      return "Script";
    }
  }

  /**
   * Tree viewer of the master part, refreshed after the label attribute changes.
   */
  protected TreeViewer treeViewer;
}
