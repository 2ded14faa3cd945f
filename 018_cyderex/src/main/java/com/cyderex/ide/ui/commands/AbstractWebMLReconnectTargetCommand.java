/*
 * Keeps a link's dependent model data consistent when its target end moves to another element.
 * handlePreReconnect runs before the move and collects three kinds of data. These are link
 * parameters whose target variable is not available at the new endpoint, custom link propagations
 * on the old top-level page that name the link, and sibling links whose codeRef points to it. It
 * clears codeRef and ajaxComputedUnits at once. handlePostReconnect deletes the collected
 * parameters and propagations and queues dependent parameters in the updater. handleUndoing and
 * handleRedoing replay the collected lists, so they rely on handlePreReconnect having run first.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractReconnectTargetCommand;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.LinkParameterUpdateStrategy;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.ReconnectRequest;

public abstract class AbstractWebMLReconnectTargetCommand extends AbstractReconnectTargetCommand {

    /**
     * The link's ajaxComputedUnits before the move; an empty string means nothing was cleared, and
     * undo and redo then leave that attribute alone.
     */
    private String oldAjaxComputedUnits;
    private List<ILinkParameter> linkParametersToRemove = new ArrayList<ILinkParameter>();
    private List<ICustomLinkPropagations> customLinkPropagationsToRemove = new ArrayList<ICustomLinkPropagations>();
    /**
     * Sibling links under the old target whose codeRef named the reconnected link; undo points
     * them back at its id.
     */
    private List<IGenericLink> refCodeLinks = new ArrayList<IGenericLink>();
    /**
     * Top-level page of the old target, where removed propagations are re-added on undo.
     */
    private IAbstractPage topLevelPage;

    public AbstractWebMLReconnectTargetCommand(ReconnectRequest request) {
        super(request, "webml");
    }

    protected final void handleUndoing(IMFElement changedLink) {
        // Restores each piece cleared or deleted on the way forward: the ajax value, the
        // propagations under topLevelPage, the parameters under the link, and codeRef set to the
        // link id.
        if (!oldAjaxComputedUnits.equals("")) {
            setAttribute(changedLink, "ajaxComputedUnits", oldAjaxComputedUnits);
        }
        for (ICustomLinkPropagations customLinkPropagations : customLinkPropagationsToRemove) {
            addChild(customLinkPropagations, topLevelPage, null);
        }
        for (ILinkParameter parameter : linkParametersToRemove) {
            addChild(parameter, changedLink, null);
        }
        for (IGenericLink link : refCodeLinks) {
            setAttribute(link, "codeRef", changedLink.valueOf("@id"));
        }
    }
    
    protected final void handleRedoing(IMFElement changedLink) {
        if (!oldAjaxComputedUnits.equals("")) {
        	setAttribute(changedLink, "ajaxComputedUnits", "");
        }
        for (ILinkParameter parameter : linkParametersToRemove) {
        	delete(parameter);
        }
        for (ICustomLinkPropagations customLinkPropagations : customLinkPropagationsToRemove) {
        	delete(customLinkPropagations);
        }
        for (IGenericLink link : refCodeLinks) {
        	setAttribute(link, "codeRef", null);
        }
    }
    
    protected final void handlePreReconnect(IMFElement link, IMFElement newTarget) {
        linkParametersToRemove = getLinkParametersToRemove(link, newTarget);

        // Old and new targets are looked up by id through the link; if either is not found, only
        // parameter removal happens, with no propagation, ajax or codeRef handling.
        IMFElement newTg = link.getElementById(getNewTargetId());
        IMFElement oldTg = link.getElementById(getOldTargetId());
        customLinkPropagationsToRemove = new ArrayList<ICustomLinkPropagations>();
        oldAjaxComputedUnits = "";
        if (newTg != null && oldTg != null) {
            IAbstractPage newPage = WebModelHelper.getTopLevelAbstractPage(newTg);
            topLevelPage = WebModelHelper.getTopLevelAbstractPage(oldTg);
            // Propagations and ajaxComputedUnits are dropped only when the target leaves its
            // top-level page; a null new page also counts as different.
            if (topLevelPage != null && !topLevelPage.equals(newPage)) {
                for (IMFElement elem : topLevelPage.selectElements("CustomLinkPropagations[@navigatedLink = '"
                        + link.valueOf("@id") + "']")) {
                    if (elem instanceof ICustomLinkPropagations) {
                        customLinkPropagationsToRemove.add((ICustomLinkPropagations) elem);
                    }
                }
                oldAjaxComputedUnits = link.valueOf("@ajaxComputedUnits");
            }

            // Siblings are scanned only when the old target's unit type uses OK or KO link codes
            // as id references.
            IUnitType unitType = UnitHelper.getUnitType(oldTg);
            if (unitType != null && (unitType.useOKLinkCodesAsIdRefs() || unitType.useKOLinkCodesAsIdRefs())) {
                List<IGenericLink> siblings = oldTg.selectElements("Link|OKLink|KOLink");
                String connectorId = link.valueOf("@id");
                for (IGenericLink sibling : siblings) {
                    if (sibling.valueOf("@codeRef").equals(connectorId)) {
                        refCodeLinks.add(sibling);
                        setAttribute(sibling, "codeRef", null);
                    }
                }
            }
        }
        // Written only when a non-empty value was saved, so an empty attribute produces no
        // operation.
        if (!oldAjaxComputedUnits.equals("")) {
        	setAttribute(link, "ajaxComputedUnits", "");
        }
    }

    protected final void handlePostReconnect(IMFElement link, MFUpdater updater) {
        for (ILinkParameter parameter : linkParametersToRemove) {
        	delete(parameter);
        }
        for (ICustomLinkPropagations customLinkPropagations : customLinkPropagationsToRemove) {
        	delete(customLinkPropagations);
        }

        // For each parameter still on the link, the parameters found through the
        // linkParametersBySourceLinkParameter key for its id are queued for deletion, but only
        // those LinkParameterUpdateStrategy enables.
        for (ILinkParameter linkParam : ((IGenericLink) link).getLinkParameterList()) {
            String linkParamId = linkParam.valueOf("@id");
            List<IMFElement> list = link.selectElements("key('linkParametersBySourceLinkParameter','" + linkParamId + "')");
            if (list != null && !list.isEmpty()) {
                for (IMFElement linkPar : list) {
                    if (LinkParameterUpdateStrategy.isEnable(linkPar))
                        updater.prepareToDelete(linkPar);
                }
            }
        }
    }

    /**
     * Gives null when the link already has bendpoints or none can be computed; otherwise the
     * computed numbers are joined with commas, e.g. {120, 80} becomes "120,80".
     */
    protected final String computeNewBendpoints(IMFElement link) {
        String p = link.valueOf("@gr:bendpoints");
        if (p.equals("")) {
            try {
                // A link without bendpoints gets new ones computed from its source and the new target
                ReconnectRequest request = getRequest();
                int[] bendpoint = WebMLConnectionHelper
                        .computeBendpoint(((GraphicalEditPart) request.getConnectionEditPart().getSource()), ((GraphicalEditPart) request.getTarget()));
                if (bendpoint == null) {
                    return null;
                }
                
                return StringUtils.join(ArrayUtils.toObject(bendpoint), ",");
            } catch (Throwable e) {
                // no bendpoints when they cannot be computed
            }

        }
        return null;
    }
    
    /**
     * Picks parameters that are neither passing nor keyword and whose targetVariable is not among
     * the new endpoint's available variables; e.g. a parameter targeting v1 is removed when only
     * v2 and v3 are available, while one with passing="true" always stays.
     */
    private static final List<ILinkParameter> getLinkParametersToRemove(IMFElement link, IMFElement newEndpoint) {
        Collection<String> availableVarIds = new HashSet<String>();
        for (IVariable var : WebModelHelper.getAvailableVariables(newEndpoint)) {
            availableVarIds.add(var.valueOf("@id"));
        }
        IGenericLink genericLink = (IGenericLink) link;
        
        List<ILinkParameter> parameters = new ArrayList<ILinkParameter>();
        for (ILinkParameter linkPar :  genericLink.getLinkParameterList()) {
            if (!"true".equals(linkPar.valueOf("@passing")) && !"true".equals(linkPar.valueOf("@keyword"))) {
                String varId = linkPar.valueOf("@targetVariable");
                if (availableVarIds == null || !availableVarIds.contains(varId)) {
                    parameters.add(linkPar);
                }
            }
        }
        return parameters;
    }


}
