/*
 * Property section for SMTP server elements with id, name, JNDI name, URL, port, username,
 * password and default-from fields. It adds an SMTP server selector only in the configuration
 * variant chosen by the constructor flag. createControls builds the items, and refresh, which
 * needs them, loads each one from the selection. In a non-editable project every field except id
 * is locked. Otherwise URL, port, username and password are editable and enabled only while
 * @jndiName is blank.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.SMTPServerPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractSMTPServerPropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private SMTPServerPropertyItem smtpServerItem;
	private TextFieldPropertyItem jndiNameItem;
	private TextFieldPropertyItem urlItem;
	private IntegerPropertyItem portItem;
	private TextFieldPropertyItem usernameItem;
	private PasswordPropertyItem passwordItem;
	private TextFieldPropertyItem defaultFromItem;
	/**
	 * Set once in the constructor. When false, smtpServerItem stays null, and every refresh step
	 * guards it with a null check.
	 */
	private boolean configuration;

	public AbstractSMTPServerPropertySection(boolean configuration) {
		this.configuration = configuration;
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = this.getWidgetHelper().createMainGridComposite(parent);
		// Every item in this section gets an external editors count of 0.
		int externalEditorsCount = 0;
		this.idItem = new IdPropertyItem(externalEditorsCount);
		this.idItem.createControls(gridComposite, this);
		this.nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		this.nameItem.createControls(gridComposite, this);
		if(this.configuration) {
			this.smtpServerItem = new SMTPServerPropertyItem("smtpServer", "SMTP Server", externalEditorsCount);
			this.smtpServerItem.createControls(gridComposite, this);
		}

		this.jndiNameItem = new TextFieldPropertyItem("jndiName", "JNDI Name", false, externalEditorsCount);
		this.jndiNameItem.createControls(gridComposite, this);
		this.urlItem = new TextFieldPropertyItem("url", "URL", false, externalEditorsCount);
		this.urlItem.createControls(gridComposite, this);
		this.portItem = new IntegerPropertyItem("port", "Port", false, externalEditorsCount);
		this.portItem.createControls(gridComposite, this);
		this.usernameItem = new TextFieldPropertyItem("username", "Username", false, externalEditorsCount);
		this.usernameItem.createControls(gridComposite, this);
		this.passwordItem = new PasswordPropertyItem("password", "Password", "cryptedPassword", false, externalEditorsCount);
		this.passwordItem.createControls(gridComposite, this);
		this.defaultFromItem = new TextFieldPropertyItem("defaultFrom", "Default From", false, externalEditorsCount);
		this.defaultFromItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		this.idItem.refresh(models, model, commonParent, null);
		this.nameItem.refresh(models, model, commonParent, null);
		this.jndiNameItem.refresh(models, model, commonParent, null);
		if(this.smtpServerItem != null) {
			this.smtpServerItem.refresh(models, model, commonParent, null);
		}

		this.urlItem.refresh(models, model, commonParent, null);
		this.portItem.refresh(models, model, commonParent, null);
		this.usernameItem.refresh(models, model, commonParent, null);
		this.passwordItem.refresh(models, model, commonParent, null);
		this.defaultFromItem.refresh(models, model, commonParent, null);
		// Locking differs by item type. Text fields use setReadOnly, the port and the server
		// selector use setEditable(false), and the password item gets both.
		if(!isEditableProject) {
			this.nameItem.setReadOnly(true);
			this.jndiNameItem.setReadOnly(true);
			if(this.smtpServerItem != null) {
				this.smtpServerItem.setEditable(false);
			}

			this.urlItem.setReadOnly(true);
			this.portItem.setEditable(false);
			this.usernameItem.setReadOnly(true);
			this.passwordItem.setReadOnly(true);
			this.passwordItem.setEditable(false);
			this.defaultFromItem.setReadOnly(true);
		} else {
			// In an editable project the selector is enabled again on each refresh.
			if(this.smtpServerItem != null) {
				this.smtpServerItem.setEnabled(true);
			}

			// isBlank treats whitespace as blank. A @jndiName of only spaces leaves the four
			// connection fields active, while any real value such as "x" disables all four. Name
			// and default-from are not affected.
			boolean notJNDI = StringUtils.isBlank(model.valueOf("@jndiName"));
			this.urlItem.setEditable(notJNDI);
			this.urlItem.setEnabled(notJNDI);
			this.portItem.setEditable(notJNDI);
			this.portItem.setEnabled(notJNDI);
			this.usernameItem.setEditable(notJNDI);
			this.usernameItem.setEnabled(notJNDI);
			this.passwordItem.setEditable(notJNDI);
			this.passwordItem.setEnabled(notJNDI);
		}

	}
}
