/*
 * Direct-edit action that lets a per-element handler block enablement before GEF's own check. The
 * handler comes from the connection or node configuration of the default edit part types, and the
 * label gains a trailing ellipsis.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.DefaultTreeNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandler;
import com.cyderex.commons.mf.ui.editors.IMFDirectEditHandlerProvider;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.DirectEditAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class MFDirectEditAction extends DirectEditAction {

	public MFDirectEditAction(IEditorPart editor) {
		super(editor);
	}

	public MFDirectEditAction(IWorkbenchPart part) {
		super(part);
	}
	
	protected boolean calculateEnabled() {
		// The handler is consulted only for a single selected edit part whose model is a model
		// element; any other selection goes straight to the superclass check.
		if(getSelectedObjects().size() == 1 && getSelectedObjects().get(0) instanceof EditPart){
			EditPart part = (EditPart) getSelectedObjects().get(0);
			Object model = part.getModel();
			IMFElement element = null;
			if( model instanceof IMFElement )
				element = (IMFElement) model;
			
			if(element != null){
				IMFDirectEditHandlerProvider directEditHandlerProvider = null;
				if(part instanceof DefaultGraphicalConnectionEditPart){
					directEditHandlerProvider =  ((DefaultGraphicalConnectionEditPart)part).getConnectionConfig();
				}else if(part instanceof DefaultGraphicalNodeEditPart){
					directEditHandlerProvider = ((DefaultGraphicalNodeEditPart)part).getNodeConfig();
				}else if(part instanceof DefaultTreeNodeEditPart){
					directEditHandlerProvider = ((DefaultTreeNodeEditPart)part).getNodeConfig();
				}
				// Edit parts of other types, or configurations without a handler, leave enablement
				// to the superclass.
				IMFDirectEditHandler directEditHandler = null;
				if(directEditHandlerProvider!=null) 
					directEditHandler = directEditHandlerProvider.getDirectEditHandler();
				
				if(directEditHandler != null){
					try {
						if(! directEditHandler.isEnabled(element)) return false;
					} catch (Exception e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
					}
				}
			}
		}
		return super.calculateEnabled();
	}
	
	protected void init() {
		super.init();
		// Appends "..." after the superclass has set the label.
		setText( getText()+ "..." );
	}
}
