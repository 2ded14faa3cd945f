/*
 * Undoable command that adds an SMTP server configuration under a deployment configuration, gives
 * it a free id and a numbered default name, and opens it for in-place editing. Undo deletes it and
 * selects the parent, and redo re-attaches the same instance.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddSMTPServerConfigurationCommand extends AbstractMFCommand {

	private IDeploymentConfiguration parentConf;

	private ISMTPServerConfiguration newConf;

	public AddSMTPServerConfigurationCommand(IDeploymentConfiguration parentConf) {
		super(parentConf);
		this.parentConf = parentConf;
	}

	@Override
	public final void execute() {
		newConf = (ISMTPServerConfiguration) createElement(
				ISMTPServerConfiguration.class, getModelId());
		// The id lookup is scoped to the parent configuration's id, and id.second numbers the
		// name, so 2 yields SMTP Server Configuration 2.
		Pair<String, Integer> id = parentConf.getRootElement().getIdProvider()
				.getFirstFreeId(parentConf.valueOf("@id"),
						ISMTPServerConfiguration.class, null, true);
		setAttribute(newConf, "id", id.first);
		setAttribute(newConf, "name", "SMTP Server Configuration "
				+ id.second);
		addChild(newConf, parentConf, null);
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newConf));
		directEdit(newConf);
	}

	@Override
	public final void undo() {
		delete(newConf);
		endOperationSession();
		select(parentConf);
	}

	@Override
	public final void redo() {
		addChild(newConf, parentConf, null);
		endOperationSession();
		select(newConf);
	}
}
