/*
 * Rebuilds the Lucene indices by passing the request parameters to the "_luceneIndexer" service,
 * then forwards to the indexer JSP page, not a redirect.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.db.LuceneIndexerService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LuceneIndexerAction extends AbstractWRAction {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.logDebug("================== Entering Lucene Indexer Action ==================", mapping);
        RTXManager rtxManager = this.getRTXManager();
        LuceneIndexerService indexerService = (LuceneIndexerService) rtxManager.getService("_luceneIndexer", LuceneIndexerService.class);
        // The request parameter map cannot be modified under the Servlet API, so a mutable copy is
        // passed to the service.
        Map params = new HashMap(request.getParameterMap());
        indexerService.buildIndices(params);
        this.logDebug("================== Leaving Lucene Indexer Action ==================", mapping);
        return new ActionForward("/_indexer.jsp");
    }
}
