/*
 * Shows one documentation text of a model element in a tab, and writes user edits back through the
 * model's command stack. createControl builds the tab and its text viewer. refresh(IMFElement)
 * then resolves the element with computeModel, gets the comment XPath from the root with
 * computeCommentXPath, reads that XPath's string value, and sets whether the text is enabled and
 * editable. Edits are buffered by a widget listener and, when the text loses focus, turned into
 * one subclass Command that runs on the root's edit domain. The model, XPath and viewer are shared
 * by these paths and cleared by dispose.
 */
package com.cyderex.commons.mf.ui.views;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.IProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.TextProposal;
import com.cyderex.commons.mf.ui.swt.StyledTextHelper;
import com.cyderex.commons.mf.ui.viewers.AbstractTextViewer;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;

public abstract class DocumentationPanel {
    /**
     * Null until createControl runs and again after dispose; updateActions and refresh check for
     * this and stop early.
     */
    private AbstractTextViewer viewer;
    private DocumentationView documentationView;
    /**
     * Set only when a model with a root element is refreshed. It keeps its old value when the
     * model becomes null.
     */
    private String commentXPath;
    /**
     * The element after computeModel, stored even when there is no viewer yet; valueChanged writes
     * to this element, not to any argument.
     */
    private IMFElement model;
    private final String title;
    private final Image image;
    private final String toolTip;
    
    public DocumentationPanel(String title, Image image, String toolTip, DocumentationView documentationView) {
        this.title = title;
        this.image = image;
        this.toolTip = toolTip;
        this.documentationView = documentationView;
    }
    
    public void dispose() {
        // Clearing model makes a pending focus-lost write return without executing a command.
        model = null;
        commentXPath = null;
        if (viewer != null) {
            viewer.dispose();
        }
        viewer = null;
        documentationView = null;
    }

    public final CTabItem createControl(final CTabFolder tabFolder, DocumentationView documentationView) {
        Composite control = DialogUtils.createComposite(tabFolder, SWT.NONE);
        control.setLayout(DialogUtils.createSimpleGridLayout());
        control.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        viewer = new AbstractTextViewer(true) {
            @Override
            protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support) {
                super.configureSourceViewerDecorationSupport(support);
                support.setCursorLinePainterPreferenceKeys("currentLine", "currentLineColor");
            }

            abstract class TextWidgetListner implements ModifyListener, FocusListener {
                private final StyledText fTextWidget;
                /**
                 * Null means no edit since the last focus loss. Each modify event overwrites it,
                 * so a burst of typing yields a single command.
                 */
                private String lastModifiedText;

                TextWidgetListner(StyledText fTextWidget) {
                    this.fTextWidget = fTextWidget;
                }
                
                @SuppressWarnings("unused") 
                private String getLastModifiedText() {
                    if (lastModifiedText == null) {
                        lastModifiedText= fTextWidget.getText();
                    }
                    return lastModifiedText;
                }

                public void modifyText(ModifyEvent e) {
                    lastModifiedText= fTextWidget.getText();
                }

                public void focusLost(FocusEvent e) {
                    // Takes the buffered text and resets it, so losing focus again without new
                    // edits sends nothing.
                    String newText= lastModifiedText;
                    lastModifiedText= null;
                    if (newText == null) {
                        return;
                    }
                    valueChanged(getCommentXPath(), newText, getCommandDescription());
                }
            }
            
            @Override
            protected TextViewer createTextViewer(Composite parent) {
                // A wrapping, scrolling SourceViewer with no vertical ruler.
                TextViewer textViewer = new SourceViewer(parent, null, SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
                StyledText fTextWidget = textViewer.getTextWidget();
                
                TextWidgetListner textWidgetListner = new TextWidgetListner(fTextWidget) {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        super.modifyText(e);
                        // Action state is refreshed on every edit and on focus gain, so the
                        // Find/Replace handler is bound to whichever documentation text the user
                        // is working in.
                        updateActions();
                    }

                    @Override
                    public void focusGained(FocusEvent e) {
                        updateActions();
                    }
                };
                
                fTextWidget.addModifyListener(textWidgetListner);
                fTextWidget.addFocusListener(textWidgetListner);
                
                return textViewer;
            }

            @Override
            protected IProposalProvider getProposalProvider() {
                // Documentation text offers no proposals
                return new IProposalProvider() {
                    @Override
                    public void addTextProposal(TextProposal proposal) {
                    }

                    @Override
                    public List<TextProposal> getTextProposals() {
                        // Returns a new empty list each time, so content assist never has anything
                        // to show.
                        return new ArrayList<TextProposal>();
                    }

                    @Override
                    public void sortProposals() {
                    }
                };
            }
        };
        
        Composite scriptComp = viewer.createControl(control, SWT.NONE);
        scriptComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        
        CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setText(title);
        tabItem.setImage(image);
        tabItem.setToolTipText(toolTip);

        tabItem.setControl(control);
        
        // Starts the new viewer from a null model. Unless computeModel maps null to an element,
        // the text is empty, disabled and read-only.
        refresh(null);
        
        return tabItem;
    }
    
    public final void updateActions() {
        try {
            if (viewer == null) {
                return ;
            }
            TextViewer sourceViewer = viewer.getSourceViewer();
            StyledText fTextWidget = sourceViewer.getTextWidget();
            
            // Update selection dependent actions
            Set<IUpdate> updateActions = new HashSet<IUpdate>();
            
            // Throws while documentationView is null, but the viewer check above returns first
            // after dispose, because dispose clears both.
            IActionBars bars = documentationView.getViewSite().getActionBars();
            
            // Text viewer actions
            FindReplaceAction findReplaceAction = null;
            if (bars != null) {
                ResourceBundle resourceBundle = documentationView.getResourceBundle();
                // A new FindReplaceAction is made on each call and bound to the view's global FIND
                // id. It targets this viewer's find/replace target, and its labels come from the
                // view's resource bundle under the find_replace_action_ prefix.
                findReplaceAction = new FindReplaceAction(resourceBundle, "find_replace_action_", fTextWidget.getShell(), sourceViewer.getFindReplaceTarget());
                bars.setGlobalActionHandler(ActionFactory.FIND.getId(), findReplaceAction);
                bars.updateActionBars();
            }
            
            if (findReplaceAction != null) {
                // Also adds the same action to the viewer's context menu in the group.find group.
                StyledTextHelper.setClassicMenu(sourceViewer, Collections.singletonList(new StyledTextHelper.TextViewerActionInfo(ActionFactory.FIND.getId(), "group.find", findReplaceAction, false)));
                updateActions.add(findReplaceAction);
            }
            
            for (IUpdate updateAction : updateActions) {
                updateAction.update();
            }
        } catch (Throwable exc) {
            // Failures are logged, not thrown, because this runs from SWT modify and focus
            // listeners.
            Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
        }
    }
	
    public final void refresh() {
        // Passes in the stored model, which is already the output of computeModel, so computeModel
        // runs again on its own earlier result.
        refresh(model);
        updateActions();    
    }
    
    protected IMFElement computeModel(IMFElement model) {
        return model;
    }

    public final void refresh(IMFElement model) {
        try {
            model = computeModel(model);
        } catch(Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            // A failing computeModel is treated like having no element, which empties and disables
            // the text.
            model = null;
        }
        this.model = model;
        if (viewer == null) {
            return;
        }
        // With no element the text is cleared, disabled and made read-only, and the method stops
        // before computing an XPath.
        if (model == null) {
            viewer.setScript("");
            viewer.getStyledText().setEnabled(false);
            viewer.setEditable(false);
            return;
        }
        IMFRootElement rootElement = model.getRootElement();
        // With no root there is nothing to compute an XPath from, so the viewer keeps its previous
        // text and state.
        if (rootElement == null) {
            return;
        }
        
        commentXPath = computeCommentXPath(rootElement);
        
        String txt = getTextValue(model);
        viewer.setScript(txt);
        // Whether the widget accepts input is up to the subclass. Editability depends separately
        // on whether the root's project is editable.
        viewer.getStyledText().setEnabled(model != null ? isEnabledFor(model) : false);

        boolean isEditableProject = model != null && MFMultiEditor.isEditableProject(model.getRootElement());
        viewer.setEditable(isEditableProject);
    }
    
    protected abstract boolean isEnabledFor(IMFElement model);
    
    private final String getCommandDescription() {
    	// For example, a comment XPath of "comment" gives the undo label "Change Comment".
    	return new StringBuilder("Change ").append(StringUtils.capitalize(getCommentXPath())).toString();
    }

    protected final String getCommentXPath() {
        return commentXPath;
    }
    
    protected final String getTextValue(IMFElement model) {
        if (model == null) {
            return "";
        }
        // Wraps the XPath in string(), so "comment" is evaluated as "string(comment)". A null or
        // empty result becomes "".
        String txt = StringUtils.defaultIfEmpty(model.valueOf(new StringBuilder("string(").append(getCommentXPath()).append(")").toString()), "");
        // Text made only of whitespace is shown as empty.
        return StringUtils.isWhitespace(txt) ? "" : txt;
    }
	
    private void valueChanged(String commentXPath, String text, String commandDescription) {
        try {
            if (model == null) {
                return ;
            }
            // Looks up the edit domain of the element's root each time, so the command lands on
            // the same stack as the element's other edits and is undoable there.
            MFEditDomain inputEditDomain = MFUIPlugin.getDefault().getEditDomain(model.getRootElement());
            CommandStack commandStack = inputEditDomain.getCommandStack();
            Command cmd = getCommand(model, text);
            // The subclass may return null or a command that cannot execute; in either case the
            // edit is dropped and nothing goes on the stack.
            if (cmd != null && cmd.canExecute()) {
                if (commandDescription != null) {
                    cmd.setLabel(commandDescription);
                }
                commandStack.execute(cmd);
            }
        } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
    }
	
    protected final boolean leaveEmptyNode(IMFElement model) {
        String showCommentAttr =  AbstractMFClipboardHandler.SHOW_COMMENT_ATTRIBUTE.getAttributeName();
        // True only when the element's attribute, read as "@" plus the attribute name, is exactly
        // "true". A missing attribute or any other value gives false.
        return "true".equals(model.valueOf(new StringBuilder().append('@').append(showCommentAttr).toString()));
    }
    
    /**
     * Called on each refresh that has a root element; the result is used both for reading the text
     * and in the command label.
     */
    protected abstract String computeCommentXPath(IMFRootElement mfRootElement);
    
    /**
     * Receives the stored model and the full edited text. It may return null to skip the change.
     */
    protected abstract Command getCommand(IMFElement model, String text);
}
