/*
 * Provides a connection creation tool that shows one status message while the source is chosen and
 * another when state 64 is set, and clears it on deactivate. After enableStartedProgrammatically,
 * the next qualifying button release first replays handleButtonDown with the same button, standing
 * in for a press the tool never received. The replay can be made to wait for a mouse move since
 * the last release. setPreferredEditPart fixes the target instead of hit testing.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.tools.ConnectionCreationTool;

public class MFConnectionCreationTool extends ConnectionCreationTool implements IMFCreationTool {

	private String sourceStatusMessage;
	private String targetStatusMessage;
	private EditPart preferredEditPart;
	
	/**
	 * startedProgrammatically arms a single replay of the press. waitingForMouseMovedAfterButtonUp
	 * makes that replay wait for a move. mouseMovedAfterButtonUp is set by handleMove and reset
	 * after every release.
	 */
	private boolean startedProgrammatically;
	private boolean mouseMovedAfterButtonUp;
	private boolean waitingForMouseMovedAfterButtonUp;
	
	public MFConnectionCreationTool(String sourceStatusMessage, String targetStatusMessage) {
		
		this.sourceStatusMessage = sourceStatusMessage;
		this.targetStatusMessage = targetStatusMessage;
	}
	
	private final void setStartedProgrammatically(boolean startedProgrammatically, boolean waitingForMouseMovedAfterButtonUp) {
		this.startedProgrammatically = startedProgrammatically;
		this.waitingForMouseMovedAfterButtonUp = waitingForMouseMovedAfterButtonUp;
	}

	public final void enableStartedProgrammatically(boolean waitingForMouseMovedAfterButtonUp) {
		setStartedProgrammatically(true, waitingForMouseMovedAfterButtonUp);
	}
	
	public final void disableStartedProgrammatically() {
		// Keeps the waiting flag unchanged and only clears the replay flag.
		setStartedProgrammatically(false, waitingForMouseMovedAfterButtonUp);
	}
	
	@Override
	protected boolean handleButtonUp(int button) {

		// Example: with waiting enabled, a release with no move skips this block and leaves the
		// replay armed. The first release after a move then replays the press.
		if(mouseMovedAfterButtonUp || !waitingForMouseMovedAfterButtonUp) {
			
			try {

				if(startedProgrammatically) {
					
	           		handleButtonDown(button);
				}
				
			} catch(Throwable e) {
				
				// A failing replay is logged and swallowed, so super.handleButtonUp still runs.
				// The finally block disarms the replay, so it happens at most once per enable.
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				
			} finally {
				
				disableStartedProgrammatically();
			}
		}

		try {
			
			return super.handleButtonUp(button);

		} finally {
			
			// The move flag is reset even when the base release throws.
			mouseMovedAfterButtonUp = false;
		}
	}
	
	protected boolean handleMove() {
		
		mouseMovedAfterButtonUp = true;
		return super.handleMove();
	}
	
	@Override
	public void activate() {

		MFMultiEditor.setStatusLineMessage(sourceStatusMessage);
		super.activate();
	}

	@Override
	protected void setState(int state) {

		if(state == 64) { // source chosen, now asking for the target

			MFMultiEditor.setStatusLineMessage(targetStatusMessage);
		}
		
		super.setState(state);
	}
	
	@Override
	public void deactivate() {

		MFMultiEditor.setStatusLineMessage("");
		super.deactivate();
	}
	
	protected EditPart retrieveEditPart() {
		
        return getCurrentViewer().findObjectAtExcluding(getLocation(), getExclusionSet(), getTargetingConditional());
	}
	
	/**
	 * Returns whether the target changed, and returns false without touching the target when it is
	 * locked. A preferred part overrides the hit test. Either result is resolved through
	 * getTargetEditPart with the current target request, and a null result clears the target.
	 */
	protected final boolean updateTargetUnderMouse() {
		
		if(isTargetLocked()) {
			
			return false;
			
		} else {
			
			EditPart editPart = null;
			
			if(preferredEditPart == null) {

				editPart = retrieveEditPart();
				
			} else {
				
				editPart = preferredEditPart;
			}
			
			if(editPart != null) {
				editPart = editPart.getTargetEditPart(getTargetRequest());
			}

			boolean changed = getTargetEditPart() != editPart;
			
			setTargetEditPart(editPart);
			
			return changed;
		}
	}

	public final void setPreferredEditPart(EditPart preferredEditPart) {

		this.preferredEditPart = preferredEditPart;
	}
	
	/**
	 * Gives public access to the protected unloadWhenFinished and createTargetRequest of the base
	 * tool.
	 */
	public final boolean unloadWhenFinished2() {
		return unloadWhenFinished();
	}
	
	public final Request createTargetRequest() {
		return super.createTargetRequest();
	}
}
