/*
 * Undoable command that adds a running profile to a web project. It creates the running-profiles
 * container first when the project has none, and it adds a string context parameter with the fixed
 * id RunningProfileCtxParam when the project lacks one. The fields newRunningProfiles and
 * runningProfileCtxParam stay null unless execute created those elements, so undo and redo touch
 * only what this command made. Redo re-adds the container and parameter before the profile,
 * because the profile is attached under webProject.getRunningProfiles(), which must exist by then.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddRunningProfileCommand extends AbstractMFCommand {

	private IWebProject webProject;

	/**
	 * Set only when execute created the container; null means the project already had one and undo
	 * must leave it in place.
	 */
	private IRunningProfiles newRunningProfiles;

	private IRunningProfile newRunningProfile;
	
	private IContextParameter runningProfileCtxParam;

	
	
	public AddRunningProfileCommand(IWebProject webProject) {
		super(webProject);
		this.webProject = webProject;
	}
	

	@Override
	public final void execute() {
		IRunningProfiles runningProfiles = webProject.getRunningProfiles();
		if (runningProfiles==null) {
			runningProfiles = (IRunningProfiles) createElement(IRunningProfiles.class, getModelId());
			addChild(runningProfiles, webProject, null);
			newRunningProfiles = runningProfiles;
		}
		
		newRunningProfile = (IRunningProfile)createElement(IRunningProfile.class, getModelId());
		
		// Asks the project's id provider for the first unused running-profile id. id.first becomes
		// the id, and id.second numbers the default name, so 3 gives RunningProfile3.
		Pair<String, Integer> id = webProject.getIdProvider().
				getFirstFreeId(null, IRunningProfile.class, null, true);
		setAttribute(newRunningProfile, "id", id.first);
		setAttribute(newRunningProfile, "name", "RunningProfile"+id.second);
		addChild(newRunningProfile, runningProfiles, null);

		// add the String context parameter for running profiles
		if (webProject.getElementById("RunningProfileCtxParam") == null) {
			// the running profile context param doesn't exist so we need to add it
			runningProfileCtxParam = (IContextParameter) createElement(IContextParameter.class, getModelId());
			setAttribute(runningProfileCtxParam, "id", "RunningProfileCtxParam");
			setAttribute(runningProfileCtxParam, "name", "RunningProfileCtxParam");
			setAttribute(runningProfileCtxParam, "type", DataModelHelper.AttributeType.STRING.getName());
			addChild(runningProfileCtxParam, webProject.getWebModel(), null);
		}
		
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE
						.getText(newRunningProfile));
		directEdit(newRunningProfile);
	}

	@Override
	public final void undo() {
		delete(newRunningProfile);
		// The profile is deleted first, and its container is deleted only if this command created
		// it.
		if (newRunningProfiles!=null) {
			delete(newRunningProfiles);
		}
		if(runningProfileCtxParam != null) {
			delete(runningProfileCtxParam);
		}
		endOperationSession();
		select(webProject);
	}

	@Override
	public final void redo() {
		if (newRunningProfiles!=null) {
			addChild(newRunningProfiles, webProject, null);
		}
		if(runningProfileCtxParam != null) {
			addChild(runningProfileCtxParam, webProject.getWebModel(), null);
		}
		addChild(newRunningProfile, webProject.getRunningProfiles(), null);
		endOperationSession();
		select(newRunningProfile);
	}
        
        
        
}
