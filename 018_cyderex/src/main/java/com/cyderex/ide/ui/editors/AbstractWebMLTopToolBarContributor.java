/*
 * Base for contributors that add custom buttons to a graph editor's top toolbar. It holds the
 * editor and a set of filter menu actions. appendCustomButtons hands that set and the size hints
 * to the subclass's doAppendCustomButtons. dispose disposes every action in the set, logging any
 * failure, and then drops the editor reference. The nested button class supplies the selected and
 * unselected toolbar images and reports the button's own image for the action's enabled and
 * disabled states.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteAction;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteGenericAction;
import com.cyderex.commons.mf.ui.editors.GraphToolBarGenericButton;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.actions.AbstractFilterMenuAction;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractWebMLTopToolBarContributor implements ITopToolBarContributor {

	private MFGraphEditor graphEditor;
    
    @SuppressWarnings("unchecked")
	private final Set<AbstractFilterMenuAction> menuActions = new HashSet<AbstractFilterMenuAction>();

    public AbstractWebMLTopToolBarContributor(MFGraphEditor graphEditor) {
        this.graphEditor = graphEditor;
    }
    public void dispose() {
        for (final AbstractFilterMenuAction action: menuActions)
            try {
                action.dispose();
            } catch (Throwable th) {
                WRUIStartupPlugin.logException(th, "com.cyderex.ide.ui");
            }
        // After dispose, getGraphEditor returns null.
        graphEditor = null;
    }
    public String getSelectionSuffixMessage() {
        return null;
    }

    public final MFGraphEditor getGraphEditor() {
        return graphEditor;
    }

    public final void appendCustomButtons(Composite toolBar, int widthHint, int heightHint) {
        doAppendCustomButtons(menuActions, toolBar, widthHint, heightHint);
    }
    
    /**
     * Subclasses create their buttons on toolBar and may register filter actions in menuActions so
     * that dispose releases them.
     */
    protected abstract void doAppendCustomButtons(
    		@SuppressWarnings("unchecked") Set<AbstractFilterMenuAction> menuActions, 
    		Composite toolBar, 
    		int widthHint,
    		int heightHint);

    // - Inner classes -------------------------------------------------------------------------------------------------
    
    abstract static class AbstractToolBarFilterButton extends GraphToolBarGenericButton {

        public AbstractToolBarFilterButton(String buttonId, Composite parent, IAction action, MFGraphEditor graphEditor, 
        		boolean autorelease) {
            super(buttonId, parent, action, graphEditor, 
            		MFImages.get(MFImages.Key.TOP_TOOL_BAR_BUTTON_SELECTED), 
            		MFImages.get(MFImages.Key.TOP_TOOL_BAR_BUTTON_UNSELECTED),
            		autorelease);
        }
        
        protected ToolBarPaletteAction.ToolBarPaletteActionInfo createToolBarPaletteActionInfo(IAction action) {
            // The anonymous info sends both image lookups to the button's getImageDescriptor, so a
            // disabled button shows the same image as an enabled one.
            ToolBarPaletteAction.ToolBarPaletteActionInfo info = new ToolBarPaletteGenericAction.ToolBarPaletteGenericActionInfo(action) {
                
                @Override
                public ImageDescriptor getDisabledImageDescriptor() {
                    // Redirect image....
                    return getImageDescriptor();
                }
                @Override
                public ImageDescriptor getImageDescriptor() {
                    return AbstractToolBarFilterButton.this.getImageDescriptor();
                }
            };
            return info;
        }

        protected abstract ImageDescriptor getImageDescriptor();
    }
}
