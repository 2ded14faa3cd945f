/*
 * Details pages in a master/details form that edit the documentation of a dom4j element selected
 * in a tree. newPage picks the concrete page from the element's type name and gives it the editor
 * page and tree viewer. createContents builds a "Documentation" section and lets the subclass add
 * its fields. selectionChanged stores the single selected element in propElem, and adjustValues
 * copies its values into the widgets. Key listeners write widget text back into propElem and mark
 * the editor page dirty only when a value actually changed. Field creation reads
 * editorPage.isReadOnly(), so setEditorPage must run before createContents.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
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
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Keeps a "down" reference to its editor page via the setEditorPage method. 
 */
public abstract class DocDetailsFormPart extends AbstractFormPart
    implements IDetailsPage {
  /**
   * Creates the details page matching the given element type.
   */
  public static DocDetailsFormPart newPage(
      String type, UnitEditorPage editorPage, TreeViewer treeViewer) {

    // "InputDescription" and "OutputDescription" share IODescriptionPage, and "BeanDescription"
    // gets BeanDescriptionPage. Every other type name falls through to DescriptionPage. A null
    // type throws NullPointerException here.
    if (type.equals("InputDescription") 
        || type.equals("OutputDescription")) {
      DocDetailsFormPart page = new IODescriptionPage();
      page.setEditorPage(editorPage);
      page.setTreeViewer(treeViewer);
      return page;
    }
    if (type.equals("BeanDescription")) {
      DocDetailsFormPart page = new BeanDescriptionPage();
      page.setEditorPage(editorPage);
      page.setTreeViewer(treeViewer);
      return page;
    }
    DocDetailsFormPart page = new DescriptionPage();
    page.setEditorPage(editorPage);
    page.setTreeViewer(treeViewer);
    return page;
  }
  
  private void setTreeViewer(TreeViewer treeViewer) {
	  this.treeViewer = treeViewer;
  }

  //----------------------------------------------------------------------------
  
  protected static final class DescriptionPage 
      extends DocDetailsFormPart {

    @Override
    protected void createTypeContents(Composite parent) {
      // Keeps the text in a child "Description" element of propElem. The IO and bean pages write
      // propElem's own text instead.
      createDescriptionTextField(parent);
    }

    @Override
    protected void adjustValues() {
      updateDescriptionText();
    }
    
    @Override
    protected String getDescription() { 
      return "Description";
    }    
  }
  
  //----------------------------------------------------------------------------
  
  protected static final class IODescriptionPage 
      extends DocDetailsFormPart {
    
    @Override
    protected void createTypeContents(Composite parent) {
      // The "name" attribute goes in a single-line field, followed by the multi-line text of the
      // element itself.
      createStringField(parent, "name", "Parameter Name*:");
      createIODescriptionTextField(parent);
    }
    
    @Override
    protected void adjustValues() {
      updateStringField("name");
      updateIODescriptionText();
    }
    
    @Override
    protected String getDescription() {
      return "Description";
    }    
  }
  
  //----------------------------------------------------------------------------
  
  protected static final class BeanDescriptionPage 
      extends DocDetailsFormPart {
    
    @Override
    protected void createTypeContents(Composite parent) {
      createIODescriptionTextField(parent);
    }

    @Override
    protected void adjustValues() {
      updateIODescriptionText();
    }

    @Override
    protected String getDescription() {
      return "Description";
    }
  }
  
  //----------------------------------------------------------------------------
  
  protected Element propElem;
  protected UnitEditorPage editorPage;
  /**
   * Keyed by attribute name, so updateStringField can find the Text that createStringField
   * registered.
   */
  protected Map<String, Text> stringControls = new HashMap<String, Text>();
  protected Map<String, Button> checkBoxControls = new HashMap<String, Button>();
  protected Map<String, Combo> comboControls = new HashMap<String, Combo>();
  protected Map<String, Label> normalizedLabelControls = new HashMap<String, Label>();
  /**
   * The page's single multi-line field. Both description-field creators assign it, and each page
   * calls only one of them.
   */
  protected Text text;
  protected TreeViewer treeViewer;
  
  public DocDetailsFormPart() {
  }
  
  public void setEditorPage(UnitEditorPage editorPage) {
    this.editorPage = editorPage;
  }
  
  public void createContents(Composite parent) {
    FormToolkit toolkit = getManagedForm().getToolkit();
    GridLayout gridLayout = new GridLayout();
    // Zero margins let the section fill the parent edge to edge.
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    parent.setLayout(gridLayout);
        
    Section section = toolkit.createSection(
        parent, 
        ExpandableComposite.TITLE_BAR 
          | Section.DESCRIPTION
          | ExpandableComposite.TWISTIE
          | ExpandableComposite.EXPANDED);
    section.setText("Documentation");
    section.setDescription(getDescription());
    section.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite client = toolkit.createComposite(section, SWT.NONE);
    gridLayout = new GridLayout();
    // Two columns hold a label and its field for string fields. The multi-line text spans both
    // columns through horizontalSpan = 2.
    gridLayout.numColumns = 2;
    client.setLayout(gridLayout);
    section.setClient(client);
    toolkit.paintBordersFor(client);
    // Subclass fields are added last, into the section's client composite.
    createTypeContents(client);
  }
  
  protected abstract String getDescription();

  protected abstract void createTypeContents(Composite parent);

  protected abstract void adjustValues();
  
  //----------------------------------------------------------------------------

  protected void createDescriptionTextField(Composite parent) {
    FormToolkit toolkit = getManagedForm().getToolkit();

    text = toolkit.createText(parent, "", SWT.MULTI);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 2;
    text.setLayoutData(gd);
    text.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
      	Element elem = propElem.element("Description");
      	// Emptying the text detaches an existing Description element, so an empty description
      	// leaves no element behind. The page is marked dirty only if an element was removed.
      	if(text.getText().equals("")){
      		if(elem != null){
      			elem.detach();
      			editorPage.setDirty();
      		}
      	} else {
        	if(elem == null) {
        		elem = propElem.addElement("Description");
              // xml:space="preserve" is set so XML processing keeps the whitespace of the
              // description.
              elem.addAttribute(DocumentHelper.createQName("space",
                      Namespace.XML_NAMESPACE), "preserve");
        		elem.setText(text.getText());
        		editorPage.setDirty();
        	} else {
        		// The page is marked dirty, and the attribute re-applied, only when the helper
        		// returns true for this update.
        		if (UnitTypeConfigurationHelper.setText(elem, text.getText())) {
        			elem.addAttribute(DocumentHelper.createQName("space",
                    Namespace.XML_NAMESPACE), "preserve");
        			editorPage.setDirty();
        		}
        	}
      	}
      }
    });
    // A read-only editor still shows the text but blocks editing.
    text.setEditable(! editorPage.isReadOnly());
  }
  
  protected void createStringField(Composite parent, final String attrName, String label) {
    FormToolkit toolkit = getManagedForm().getToolkit();
    Label l = toolkit.createLabel(parent, label);
    l.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
    // This local Text shadows the text field, which stays untouched.
    final Text text = toolkit.createText(parent, "", SWT.SINGLE);
    text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    text.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (UnitTypeConfigurationHelper.setAttribute(propElem, attrName, text.getText())) {
          editorPage.setDirty();
          // After a change, adjustValues reloads every widget from the element. The tree is
          // refreshed only when the attribute is "label".
          adjustValues();
          if (attrName.equals("label")) {
        	  treeViewer.refresh();
          }
        }
      }
    });
    text.setEditable(! editorPage.isReadOnly());
    // Registering the field here is what lets updateStringField look it up. An attribute that was
    // never registered has no entry in the map.
    stringControls.put(attrName, text);
  }

  protected void createIODescriptionTextField(Composite parent) {
    FormToolkit toolkit = getManagedForm().getToolkit();

    text = toolkit.createText(parent, "", SWT.MULTI);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 2;
    text.setLayoutData(gd);
    text.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // Writes propElem's own text, not a child element.
        if (UnitTypeConfigurationHelper.setText(propElem, text.getText())) {
          editorPage.setDirty();
        }
      }
    });
    text.setEditable(! editorPage.isReadOnly());
  }

  protected void updateDescriptionText() {
	  Element elem = propElem.element("Description");
	  // A missing Description element is shown as an empty string.
	  String textValue = "";
	  if(elem != null) {
		  textValue = elem.getText();
	  }
	  // The widget is rewritten only when its text differs from the element's value, so reloading
	  // right after the user's own keystroke leaves the field alone.
	  if (!textValue.equals(text.getText())) {
		  text.setText(textValue);
	  }
  }

  protected void updateIODescriptionText() {
    String textValue = UnitTypeConfigurationHelper.getText(propElem);
    if (! textValue.equals(text.getText())) {
      text.setText(textValue);
    }
  }
  
  protected void updateStringField(String attrName) {
    if (! UnitTypeConfigurationHelper.getAttribute(propElem, attrName).equals(stringControls.get(attrName).getText())) {
      stringControls.get(attrName).setText(UnitTypeConfigurationHelper.getAttribute(propElem, attrName));
    }
  }
  
  //----------------------------------------------------------------------------

  public void selectionChanged(IFormPart part, ISelection selection) {
    // The selection is cast to a structured selection. Anything other than exactly one item sets
    // propElem to null before adjustValues runs.
    IStructuredSelection sel = (IStructuredSelection)selection;
    if (sel.size() == 1) {
      propElem = (Element)sel.getFirstElement();
    } else {
      propElem = null;
    }
    adjustValues();
  }
      
  public boolean setFormInput(Object input) {
    // Form input is ignored; the page works only from the selection.
    return false;
  }  
  } // end of DocDetailsFormPart
