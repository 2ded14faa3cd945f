/*
 * Local license server variant of the connection page: when shown it sets LocalServer working mode
 * and installs a new WR8CRMServerHandler, and its only request data is GetLicenseType. Next
 * requires the superclass check and then a successful connect().
 */
package com.cyderex.commons.startup.internal.wizards;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public final class WR8LocalLicenseServerSettingsWizardPage extends ConnectionWizardPage {

	protected WR8LocalLicenseServerSettingsWizardPage(String newTitle,
			String description, Map<String, Object> wizardContext) {
		super(newTitle, description, wizardContext);
	}

	@Override
	protected ServerSettingsPanel createServerSettingsPanel(Composite parent) {
		return new ServerSettingsPanel(parent, this, true);
	}

   @Override
   public boolean canFlipToNextPage() {
      // Adds a second condition to the superclass rule: the form panel must exist and report
      // isReady, so a null panel keeps Next disabled.
      if (!super.canFlipToNextPage()) {
         return false;
      }
      if (getFormPanel() != null && getFormPanel().isReady()) {
         return true;
      }
      return false;
   }
	
	@Override
	public boolean aboutToNextPressed() {
		if (super.aboutToNextPressed() && connect()) {
			return true;
		}
		return false;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) { 
			Configuration conf = getConfiguration();
			conf.resetWorkingMode();
			PropertyHelper.INSTANCE.setWorkingMode(Configuration.WorkingMode.LocalServer);
			setServerHandler(WR8CRMServerHandler.build());
		}
		super.setVisible(visible);
	}

	@Override
	protected Object[] getRequestDatas() {
		return DATA;
	}

	private static final Object[] DATA = { WR8CRMServerHandler.Request.GetLicenseType };


}
