package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.AbstractOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;

import java.util.Iterator;

public class WebProjectOutlineRefreshStrategy extends
		AbstractOutlineRefreshStrategy {
	/**
	 * The numeric arguments are delta kinds passed through to the event and handler as given. Each
	 * call only queues nodes, so the order of the calls below does not decide the result.
	 */
	protected void refreshOutline(MFElementChangedEvent event,
			MFRefreshHandler handler) {
		for (IMFElementDelta d : event.getDeltas(IWebModel.class,
				256)) {
			// Changing homeSiteView affects two views. The former view is looked up by the id
			// stored in the delta, and the current one by the element's attribute now. Both are
			// refreshed so the home marker moves from one to the other.
			if (d.isAttributeChanged("homeSiteView")) {
				// refresh both the old and the new home site view
				handler.prepareToRefresh(d.getRootElement().getElementById(
						d.getOldAttributeValue("homeSiteView")));
				handler.prepareToRefresh(d.getRootElement().getElementById(
						d.getElement().valueOf("@homeSiteView")));
			}
		}
		
		// Each listed type has its own nodes refreshed on a kind 256 delta. Adding a type to the
		// outline needs a line here, or its label can go stale.
		handler.prepareToRefreshAll(IDatabase.class, 256, event);
		handler.prepareToRefreshAll(ISiteView.class, 256, event);
		handler.prepareToRefreshAll(IServiceView.class, 256,
				event);
		handler.prepareToRefreshAll(IModuleView.class, 256,
				event);
		handler.prepareToRefreshAll(ISMTPServer.class, 256,
				event);
		handler.prepareToRefreshAll(IServiceDataProvider.class,
				256, event);
		handler.prepareToRefreshAll(IWebServiceProvider.class,
				256, event);
		handler.prepareToRefreshAll(IContextParameter.class, 256, event);
		handler.prepareToRefreshAll(IDatabaseConfiguration.class,
				256, event);
		handler.prepareToRefreshAll(ISMTPServerConfiguration.class,
				256, event);
		handler.prepareToRefreshAll(IDeploymentConfiguration.class,
				256, event);
		handler.prepareToRefreshAll(IDeploymentPlan.class,
				256, event);
		handler.prepareToRefreshAll(IDeploymentTask.class,
				256, event);
		handler.prepareToRefreshAll(IProperty.class,
				256, event);
		handler.prepareToRefreshAll(IConditionExpression.class,
				256, event);
		handler.prepareToRefreshAll(IBPMResource.class,
				256, event);
		handler.prepareToRefreshAll(IRunningProfiles.class,
				256, event);
		handler.prepareToRefreshAll(IRunningProfile.class,
				256, event);

		// Kinds 1 and 16 refresh the parent rather than the element, so the parent's child list is
		// rebuilt. Each type listed needs both calls.
		handler.prepareToRefreshAllParents(ISiteView.class, 1, event);
		handler.prepareToRefreshAllParents(ISiteView.class, 16, event);
		handler.prepareToRefreshAllParents(IServiceView.class, 1,
				event);
		handler.prepareToRefreshAllParents(IServiceView.class, 16,
				event);
		handler.prepareToRefreshAllParents(IModuleView.class, 1,
				event);
		handler.prepareToRefreshAllParents(IModuleView.class, 16,
				event);
		handler.prepareToRefreshAllParents(IContextParameter.class, 1, event);
		handler.prepareToRefreshAllParents(IContextParameter.class, 16, event);

		handler.prepareToRefreshAllParents(IDeploymentConfiguration.class,
				1, event);
		handler.prepareToRefreshAllParents(IDeploymentConfiguration.class,
				16, event);
		handler.prepareToRefreshAllParents(IDeploymentPlan.class,
				1, event);
		handler.prepareToRefreshAllParents(IDeploymentPlan.class,
				16, event);
		handler.prepareToRefreshAllParents(IDeploymentTask.class,
				1, event);
		handler.prepareToRefreshAllParents(IDeploymentTask.class,
				16, event);
		handler.prepareToRefreshAllParents(IDatabaseConfiguration.class,
				1, event);
		handler.prepareToRefreshAllParents(IDatabaseConfiguration.class,
				16, event);
		handler.prepareToRefreshAllParents(ISMTPServerConfiguration.class,
				1, event);
		handler.prepareToRefreshAllParents(ISMTPServerConfiguration.class,
				16, event);
		handler.prepareToRefreshAllParents(IProperty.class, 1,
				event);
		handler.prepareToRefreshAllParents(IProperty.class, 16,
				event);
		handler.prepareToRefreshAllParents(IConditionExpression.class,
				1, event);
		handler.prepareToRefreshAllParents(IConditionExpression.class,
				16, event);
		
		handler.prepareToRefreshAllParents(IDatabase.class, 1, event);
		handler.prepareToRefreshAllParents(IDatabase.class, 16, event);
		handler.prepareToRefreshAllParents(IDBMetaData.class, 1, event);
		handler.prepareToRefreshAllParents(IDBMetaData.class, 16, event);
		handler.prepareToRefreshAllParents(IDBError.class, 1, event);
		handler.prepareToRefreshAllParents(IDBError.class, 16, event);
		handler.prepareToRefreshAllParents(ISMTPServer.class, 1,
				event);
		handler.prepareToRefreshAllParents(ISMTPServer.class, 16,
				event);
		handler.prepareToRefreshAllParents(IServiceDataProvider.class,
				1, event);
		handler.prepareToRefreshAllParents(IServiceDataProvider.class,
				16, event);
		handler.prepareToRefreshAllParents(IWebServiceProvider.class,
				1, event);
		handler.prepareToRefreshAllParents(IWebServiceProvider.class,
				16, event);
		handler.prepareToRefreshAllParents(IBPMResource.class,
				1, event);
		handler.prepareToRefreshAllParents(IBPMResource.class,
				16, event);
		handler.prepareToRefreshAllParents(IRunningProfiles.class,
				1, event);
		handler.prepareToRefreshAllParents(IRunningProfiles.class,
				16, event);
		handler.prepareToRefreshAllParents(IRunningProfile.class,
				1, event);
		handler.prepareToRefreshAllParents(IRunningProfile.class,
				16, event);

		// a database delta refreshes the service data providers of the project
		Iterator iterator = event.getDeltas(IDatabase.class).iterator();
		// Only the first database delta is read. Its root element is taken as the web project, and
		// that project's service data providers are refreshed once, however many database deltas
		// the event holds.
		if (iterator.hasNext()) {
			IMFElementDelta d = (IMFElementDelta) iterator.next();
			IWebProject webPrj = (IWebProject) d.getRootElement();
			handler.prepareToRefresh(webPrj.getServiceDataProviders());
		}
	}
}
