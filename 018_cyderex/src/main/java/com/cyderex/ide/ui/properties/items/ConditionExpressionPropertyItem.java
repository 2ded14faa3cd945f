/*
 * Edits a condition expression held as a TextValue text node, in a text area with an edit link and
 * a move-to-file link. The edit link opens ConditionExpressionDialog with the current text, the
 * top-level page, the project and the element's language attribute. The dialog's script classpath
 * comes from the projects referenced by the element's root. A confirmed and changed value is
 * applied as an UpdateTextPropertyCommand. Move to file delegates to the superclass with the file
 * attribute given at construction.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptClasspathInfo;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.ITextValue;
import com.cyderex.ide.ui.dialogs.ConditionExpressionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public final class
        ConditionExpressionPropertyItem
        extends TextAreaPropertyItem {
    
    private final String titleDialog;
    private final String messageDialog;
    private final String fileAttrName;
    /**
     * Element name of the text node, passed to the superclass.
     */
    private static final String TEXT_VALUE_TAG = "TextValue";
    
    public ConditionExpressionPropertyItem(String labelText,
            String titleDialog, String messageDialog, String fileAttrName,
            int externalEditorsCount) {
        super(labelText, TEXT_VALUE_TAG, null, true, externalEditorsCount);
        this.titleDialog = titleDialog;
        this.messageDialog = messageDialog;
        this.fileAttrName = fileAttrName;
    }
    
    @Override
    protected void editLinkRun(final MFPropertySection propSection,
            Shell shell) {
        // The edited element is cast to IConditionExpression, so this item expects only condition
        // expressions.
        IConditionExpression condExpr = (IConditionExpression) elem;
        IAbstractPage page = WebModelHelper.getTopLevelAbstractPageWithoutContentPageTest(condExpr);
        final String text = retrieveCurrentText();
        // The label is appended to the message, e.g. message "Edit" and label "C1" give "Edit for
        // 'C1':".
        ConditionExpressionDialog dialog = new ConditionExpressionDialog(shell,
                titleDialog, messageDialog + " for '"
                        + WebMLElementLabelProvider.INSTANCE.getText(condExpr)
                        + "':", text, page, condExpr.getWebProject(),
                elem.valueOf("@language")) {
            
            @Override
            protected IClasspathInfo getClasspathInfo() {
                // The classpath is computed each time the dialog asks, through the outer item's
                // elem, so it reflects the element being edited.
                IProject [] refProjects = MFPlugin.getDefault().getReferencedProjects(ConditionExpressionPropertyItem.this.elem.getRootElement());
                return new ScriptClasspathInfo(true, refProjects, null, null);
            }
            
        };
        // The help id is built from the runtime class name, giving
        // "com.cyderex.ide.ui.ConditionExpressionPropertyItemDialog".
        dialog.setHelpContextId("com.cyderex.ide.ui."
                + this.getClass().getSimpleName() + "Dialog");
        if (dialog.open() == Dialog.OK) {
            // A null dialog value becomes "", so the comparison and the command never see null.
            // Unchanged text issues no command.
            String newText = StringUtils.defaultString(dialog.getValue());
            if (!text.equals(newText)) {
                propSection.valueChanged("", new UpdateTextPropertyCommand(
                        elem, newText, elemName, getTextNodePublicType(),
                        false), "Change " + getLabelText());
            }
        }
    }
    
    @Override
    protected String getMoveToFileLinkToolTip() {
        return "Move to File";
    }
    
    @Override
    protected void moveToFileLinkRun(MFPropertySection propSection) {
        // Uses the file attribute name supplied at construction.
        moveToFileLinkRun(propSection, fileAttrName, null);
    }
    
    @Override
    protected Class<? extends IMFElement> getTextNodePublicType() {
        // Public type of the created text node, given to UpdateTextPropertyCommand and the
        // superclass.
        return ITextValue.class;
    }
    
}
