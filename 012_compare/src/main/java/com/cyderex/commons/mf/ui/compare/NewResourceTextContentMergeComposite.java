/*
 * Shows a newly added resource as read-only text inside a compare. When the base class can read
 * the model, a header row shows the resource's icon and name and the text becomes the model's XML.
 * Otherwise the text is the typed element's toString. The container's Find action is bound to this
 * text viewer when the container has action bars.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.FindReplaceAction;

public class NewResourceTextContentMergeComposite extends AbstractNewResourceContentMergeComposite {

  private IDocument document;
  private TextViewer sourceViewer;
  private FindReplaceAction findReplaceAction;

  public NewResourceTextContentMergeComposite(MFContentMergeViewer viewer, ITypedElement typedElement, Composite parent, TabbedPropertySheetWidgetFactory toolkit, IMFCompareManager<IMFElement> compareManager) {
    super(parent, SWT.BORDER, compareManager);

    // There are two columns: the image label and the name label share the first row, and the text
    // widget spans both columns below them.
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 5;
    layout.marginHeight = 5;
    layout.verticalSpacing = 5;
    layout.horizontalSpacing = 5;
    setLayout(layout);

    String text = typedElement.toString();
    ReadModelInfo readModelInfo = readModel(viewer.getCompareConfiguration(), typedElement);
    if (readModelInfo != null) {
      IMFRootElement root = readModelInfo.root;
      IProject project = readModelInfo.project;
      Image img = compareManager.getCompareLabelProvider().getImage(root, project);
      String name = compareManager.getCompareLabelProvider().getText(root, project);
      // A non-blank id attribute is appended in brackets, so name "Order" with id "42" becomes
      // "Order [42]". String.valueOf turns a null name into "null".
      String id = root.valueOf("@id");
      if (!StringUtils.isBlank(id)) {
        StringBuilder builder = new StringBuilder(String.valueOf(name));
        builder.append(" [").append(id).append("]");
        name = builder.toString();
      }
      
      Label labelImg = toolkit.createLabel(this, "");
      Label labelName = toolkit.createLabel(this, name);
      
      if (img != null) {
        labelImg.setImage(img);
      }
      labelName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      
      // The model's XML replaces the toString fallback, so text only comes from typedElement when
      // reading fails.
      text = root.toXMLString();
    }
    
    sourceViewer = new TextViewer(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.READ_ONLY);
    sourceViewer.setEditable(false);
    document = new Document();
    sourceViewer.setInput(document);
    StyledText xmlText = sourceViewer.getTextWidget();
    GridData xmlText_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    xmlText_gd.horizontalSpan = 2;
    xmlText.setLayoutData(xmlText_gd);
    xmlText.setEditable(false);
    // Scrolls 30 units per arrow step instead of the widget default.
    xmlText.getVerticalBar().setIncrement(30);
    // Updating on focus keeps the Find action's enabled state in line with this viewer whenever it
    // becomes active.
    xmlText.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        if (findReplaceAction != null) {
          findReplaceAction.update();
        }
      }
    });
    
    IActionBars bars = viewer.getCompareConfiguration().getContainer().getActionBars();
    // Without action bars no Find action is created, and findReplaceAction stays null; the focus
    // listener and the final update both check for that.
    if (bars != null) {
      findReplaceAction = new FindReplaceAction(MFContentMergeViewer.RESOURCE_BUNDLE, "find_replace_action_", parent.getShell(), sourceViewer.getFindReplaceTarget());
      bars.setGlobalActionHandler(ActionFactory.FIND.getId(), findReplaceAction);
    }

    // The text is set only after the action is registered, and the action is updated once more so
    // its state reflects the loaded content.
    document.set(text);
    if (findReplaceAction != null) {
      findReplaceAction.update();
    }
  }

}
