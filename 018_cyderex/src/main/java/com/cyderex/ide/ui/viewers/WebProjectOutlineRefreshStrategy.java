/*
 * Turns one model change event into refresh requests for the web project outline, all made through
 * the given MFRefreshHandler. A change of the web model's home site view asks for both the former
 * and the current home site view to be refreshed. Then, for a fixed list of element types, CHANGED
 * deltas request a refresh of the element's node, and ADDED or REMOVED deltas request a refresh of
 * its parent. Finally, a delta on a database requests a refresh of the project's service data
 * providers.
 */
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
	protected void refreshOutline(MFElementChangedEvent event,
			MFRefreshHandler handler) {
		// Only CHANGED deltas of the web model are scanned, and only the homeSiteView attribute is
		// acted on; IWebModel is in neither type list below.
		for (IMFElementDelta d : event.getDeltas(IWebModel.class,
				IMFElementDelta.CHANGED)) {
			if (d.isAttributeChanged("homeSiteView")) {
				// refresh both the old and the new home site view
				handler.prepareToRefresh(d.getRootElement().getElementById(
						d.getOldAttributeValue("homeSiteView")));
				// The attribute holds element ids, so both ids are resolved through the root
				// element. The old id comes from the delta, and the new one from the element's
				// current @homeSiteView value.
				handler.prepareToRefresh(d.getRootElement().getElementById(
						d.getElement().valueOf("@homeSiteView")));
			}
		}
		
		// Each listed type has its own nodes refreshed on a CHANGED delta. Adding a type to the
		// outline needs a line here, or its label can go stale.
		handler.prepareToRefreshAll(IDatabase.class, IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(ISiteView.class, IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IServiceView.class, IMFElementDelta.CHANGED,
				event);
		handler.prepareToRefreshAll(IModuleView.class, IMFElementDelta.CHANGED,
				event);
		handler.prepareToRefreshAll(ISMTPServer.class, IMFElementDelta.CHANGED,
				event);
		handler.prepareToRefreshAll(IServiceDataProvider.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IWebServiceProvider.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IContextParameter.class, IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IDatabaseConfiguration.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(ISMTPServerConfiguration.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IDeploymentConfiguration.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IDeploymentPlan.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IDeploymentTask.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IProperty.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IConditionExpression.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IBPMResource.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IRunningProfiles.class,
				IMFElementDelta.CHANGED, event);
		handler.prepareToRefreshAll(IRunningProfile.class,
				IMFElementDelta.CHANGED, event);

		// ADDED and REMOVED refresh the parent rather than the element, so the parent's child list is
		// rebuilt. Each type listed needs both calls.
		handler.prepareToRefreshAllParents(ISiteView.class, IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(ISiteView.class, IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IServiceView.class, IMFElementDelta.ADDED,
				event);
		handler.prepareToRefreshAllParents(IServiceView.class, IMFElementDelta.REMOVED,
				event);
		handler.prepareToRefreshAllParents(IModuleView.class, IMFElementDelta.ADDED,
				event);
		handler.prepareToRefreshAllParents(IModuleView.class, IMFElementDelta.REMOVED,
				event);
		handler.prepareToRefreshAllParents(IContextParameter.class, IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IContextParameter.class, IMFElementDelta.REMOVED, event);

		// Each of these deployment, configuration, property and condition types also has a CHANGED
		// entry above, so both edits and additions or removals are covered.
		handler.prepareToRefreshAllParents(IDeploymentConfiguration.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IDeploymentConfiguration.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IDeploymentPlan.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IDeploymentPlan.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IDeploymentTask.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IDeploymentTask.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IDatabaseConfiguration.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IDatabaseConfiguration.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(ISMTPServerConfiguration.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(ISMTPServerConfiguration.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IProperty.class, IMFElementDelta.ADDED,
				event);
		handler.prepareToRefreshAllParents(IProperty.class, IMFElementDelta.REMOVED,
				event);
		handler.prepareToRefreshAllParents(IConditionExpression.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IConditionExpression.class,
				IMFElementDelta.REMOVED, event);
		
		// IDBMetaData and IDBError appear only in these parent calls and not in the CHANGED list
		// above, so an edit to one of their attributes requests no refresh from this method.
		handler.prepareToRefreshAllParents(IDatabase.class, IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IDatabase.class, IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IDBMetaData.class, IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IDBMetaData.class, IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IDBError.class, IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IDBError.class, IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(ISMTPServer.class, IMFElementDelta.ADDED,
				event);
		handler.prepareToRefreshAllParents(ISMTPServer.class, IMFElementDelta.REMOVED,
				event);
		handler.prepareToRefreshAllParents(IServiceDataProvider.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IServiceDataProvider.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IWebServiceProvider.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IWebServiceProvider.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IBPMResource.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IBPMResource.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IRunningProfiles.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IRunningProfiles.class,
				IMFElementDelta.REMOVED, event);
		handler.prepareToRefreshAllParents(IRunningProfile.class,
				IMFElementDelta.ADDED, event);
		handler.prepareToRefreshAllParents(IRunningProfile.class,
				IMFElementDelta.REMOVED, event);

		// a database delta refreshes the service data providers of the project
		Iterator iterator = event.getDeltas(IDatabase.class).iterator();
		// Only the first database delta is read, so one refresh request is made however many
		// database deltas the event carries. Unlike the calls above, no delta kind is passed to
		// getDeltas here.
		if (iterator.hasNext()) {
			IMFElementDelta d = (IMFElementDelta) iterator.next();
			// The cast requires the delta's root element to be an IWebProject; any other root
			// would throw ClassCastException.
			IWebProject webPrj = (IWebProject) d.getRootElement();
			// The request targets the object returned by getServiceDataProviders, not each
			// provider separately.
			handler.prepareToRefresh(webPrj.getServiceDataProviders());
		}
	}
}
