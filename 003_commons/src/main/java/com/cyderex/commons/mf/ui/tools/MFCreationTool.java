/*
 * Provides a creation tool that shows its message on the status line while active and clears it on
 * deactivate. It gives public access to protected base methods. After the base target feedback is
 * drawn, a target implementing EditPartWithPostUpdateTargetFeedback can adjust it using the
 * current command and the target request.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.editors.EditPartWithPostUpdateTargetFeedback;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.tools.CreationTool;

public class MFCreationTool extends CreationTool implements IMFCreationTool {

	private String message;

	public MFCreationTool(String message) {

		this.message = message;
	}

	@Override
	public void activate() {

		MFMultiEditor.setStatusLineMessage(message);
		super.activate();
	}

	@Override
	public void deactivate() {

		MFMultiEditor.setStatusLineMessage("");
		super.deactivate();
	}

	public Request createTargetRequest() {

		return super.createTargetRequest();
	}
	
	public final boolean unloadWhenFinished2() {
		
		return unloadWhenFinished();
	}
	
	/**
	 * The hook runs after super, so it sees the base feedback already drawn. Other targets get
	 * only the base feedback.
	 */
	protected final void showTargetFeedback() {
        super.showTargetFeedback();
        postUpdateTargetFeedback();
    }
	
	private void postUpdateTargetFeedback() {
		
        EditPart targetEditPart = getTargetEditPart();
        
        if(targetEditPart instanceof EditPartWithPostUpdateTargetFeedback) {
        	
            ((EditPartWithPostUpdateTargetFeedback) targetEditPart).postUpdateTargetFeedback(getCurrentCommand(), getTargetRequest());
        }
    }
}
