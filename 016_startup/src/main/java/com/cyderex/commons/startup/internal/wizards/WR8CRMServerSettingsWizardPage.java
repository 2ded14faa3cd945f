/*
 * Connection settings page that, each time it is shown, resets the configuration's working mode,
 * records Offline mode in PropertyHelper and installs a new WR8CRMServerHandler. Next moves on
 * only if the superclass check passes and then connect() succeeds; the request data it offers for
 * that connection is the single GetLicenseType request.
 */
package com.cyderex.commons.startup.internal.wizards;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public final class WR8CRMServerSettingsWizardPage extends ConnectionWizardPage {

	protected WR8CRMServerSettingsWizardPage(String newTitle,
			String description, Map<String, Object> wizardContext) {
		super(newTitle, description, wizardContext);
	}

	@Override
	protected ServerSettingsPanel createServerSettingsPanel(Composite parent) {
		// The third argument is false here, while the local license server page passes true.
		return new ServerSettingsPanel(parent, this, false);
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
         PropertyHelper.INSTANCE.setWorkingMode(Configuration.WorkingMode.Offline);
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
