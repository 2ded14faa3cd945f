/*
 * Undoable command that builds an SMTP server element under a service data providers node from a
 * map of input values. Execute takes the id from the id provider, scoped to the parent's id, and
 * copies the name and default sender. It then stores either a JNDI name or direct connection
 * details, never both. getNewElemId reports the created id once execute has run.
 * selectWhenExecution decides whether execute selects the new element, while undo and redo always
 * select.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class AddSMTPServerCommand extends AbstractMFCommand {

	private IServiceDataProviders serviceDataProviders;

	private ISMTPServer newElem;

	/**
	 * Keys read are name, jndiName, url, port, username, password, cryptedPassword and
	 * defaultFrom; every value except cryptedPassword is cast to String.
	 */
	private Map<String, Object> input;

	private final boolean selectWhenExecution;

	public AddSMTPServerCommand(IServiceDataProviders serviceDataProviders,
			Map<String, Object> input, boolean selectWhenExecution) {
		super(serviceDataProviders);
		this.serviceDataProviders = serviceDataProviders;
		this.input = input;
		this.newElem = null;
		this.selectWhenExecution = selectWhenExecution;
	}

	public String getNewElemId() {
		if (newElem == null) {
			return null;
		} else {
			return newElem.valueOf("@id");
		}
	}

	@Override
	public final void execute() {

		newElem = (ISMTPServer) createElement(ISMTPServer.class,
				getModelId());

		Pair<String, Integer> id = serviceDataProviders.getRootElement()
				.getIdProvider().getFirstFreeId(serviceDataProviders.valueOf("@id"),
						ISMTPServer.class, null, true);
		setAttribute(newElem, "id", id.first);
		setAttribute(newElem, "name", (String) input.get("name"));

		String jndiName = (String) input.get("jndiName");
		// A blank jndiName (null, empty or whitespace) means the connection details are stored
		// directly; otherwise only jndiName is written.
		if (StringUtils.isBlank(jndiName)) {
			setAttribute(newElem, "url", (String) input.get("url"));
			setAttribute(newElem, "port", (String) input.get("port"));
			setAttribute(newElem, "username", (String) input.get("username"));

			String pwd = (String) input.get("password");
			// Only an exact Boolean TRUE turns on encryption. The flag attribute is then set, and
			// a missing password is stored as an empty string instead of being encrypted.
			if (Boolean.TRUE.equals(input.get("cryptedPassword"))) {
				setAttribute(newElem, "cryptedPassword", "true");
				pwd = (pwd != null) ? PasswordHelper.encrypt(pwd) : "";
			}
			setAttribute(newElem, "password", pwd);
		} else 	setAttribute(newElem, "jndiName", jndiName);

		setAttribute(newElem, "defaultFrom", (String) input.get("defaultFrom"));

		addChild(newElem, serviceDataProviders, null);

		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newElem));

		if (selectWhenExecution) {
			select(newElem);
		}
	}

	@Override
	public final void undo() {
		delete(newElem);
		endOperationSession();
		select(serviceDataProviders);
	}

	@Override
	public final void redo() {
		addChild(newElem, serviceDataProviders, null);
		endOperationSession();
		select(newElem);
	}

}
