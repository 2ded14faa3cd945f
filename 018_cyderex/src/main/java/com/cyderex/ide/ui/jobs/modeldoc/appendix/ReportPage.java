/*
 * Fills an appendix page with three report sections, added in a fixed order by fill: elements
 * carrying a custom descriptor, custom link propagation rules grouped by page, and the layout
 * styles in use. Each section is a named Div with a title and a "list" child holding one "node"
 * Div per entry. Element lists are sorted with the context's hierarchical element comparator
 * before output, so their order does not depend on the order the query or map returns them. All
 * data comes from the project root element of the inherited modelDocContext.
 */
package com.cyderex.ide.ui.jobs.modeldoc.appendix;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.ide.core.modeldoc.AbstractWebMLDocContext;
import com.cyderex.ide.core.modeldoc.CustomPropagationRulesManager;
import com.cyderex.ide.core.modeldoc.WebMLDocAppendixPage;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ReportPage extends WebMLDocAppendixPage {
	public ReportPage(AppendixInfoKind appendixInfoKind,
			IModelDocContext modelDocContext) {
		super(appendixInfoKind, modelDocContext);
	}

	@Override
	protected void fill(AbstractContainer appendixContainer) {
		appendCustomDescriptorsCard(appendixContainer);
		appendCustomPropagationRulesCard(appendixContainer);
		appendUsedStylesCard(appendixContainer);
	}

	private void appendCustomDescriptorsCard(AbstractContainer appendixContainer) {
		Div mainDiv = appendixContainer.addDiv("CustomDescriptors");
		mainDiv.addTitle("Custom Descriptors");
		Div listDiv = mainDiv.addDiv("list");

		// The cast assumes the context's root element is a web project; any other root type throws
		// ClassCastException.
		IWebProject webProject = (IWebProject)modelDocContext.getProjectRootElement();
		// The XPath matches every element whose customDescriptor attribute is present and not
		// empty; copying into an ArrayList gives a mutable list that can be sorted.
		List<IMFElement> list = new ArrayList<IMFElement>(webProject.selectElements("//*[string(@customDescriptor) != '']"));
		
		Collections.sort(list, modelDocContext.getHierarchicalElementComparator());
		for (IMFElement elem : list){
			// Query results that are not IWebMLElement are skipped, since addFullPathElements
			// takes only that type.
			if (elem instanceof IWebMLElement) {
				listDiv.addDiv("node").addFullPathElements((IWebMLElement)elem, true);
			} 
		}
		
	}

	private void appendCustomPropagationRulesCard(AbstractContainer appendixContainer) {
		Div mainDiv = appendixContainer.addDiv("CustomPropagationRules");
		mainDiv.addTitle("Custom Propagation Rules");
		Div listDiv = mainDiv.addDiv("list");

		// Requires the context to be an AbstractWebMLDocContext, which supplies the map from each
		// page to its custom link propagations.
		CustomPropagationRulesManager cprMgr = ((AbstractWebMLDocContext)modelDocContext).getCustomPropagationRulesManager();
		Map<IPage, Set<ICustomLinkPropagations>> page2customLinkPropMap = cprMgr.getCustomLinkPropagationsMap(); 
		List<IPage> pages = new ArrayList<IPage>(page2customLinkPropMap.keySet());
		Collections.sort(pages, modelDocContext.getHierarchicalElementComparator());
		for (IPage page : pages){
			Set<ICustomLinkPropagations> set = page2customLinkPropMap.get(page);
			// Pages mapped to null or to an empty set produce no node, so no page heading appears
			// without rules under it.
			if (set == null || set.isEmpty())
				continue;
			List<ICustomLinkPropagations> clpList = new ArrayList<ICustomLinkPropagations>(set);
			Collections.sort(clpList, modelDocContext.getHierarchicalElementComparator());
			Div nodeDiv = listDiv.addDiv("node");
			nodeDiv.addDiv("page").addFullPathElements(page, true);
			Div rulesDiv = nodeDiv.addDiv("rules");
			for (ICustomLinkPropagations clp : clpList){
				Div progationDiv = rulesDiv.addDiv("progation");
				progationDiv.addDiv("customLinkPropagation").addElementRef(clp, true, ModelDocSheet.STANDARD_SHEET_KIND);
				final String navigatedLinkId = clp.valueOf("@navigatedLink");
				// Blank values and the two reserved markers "#default#" and "#nc-links#" are not
				// element ids, so no lookup is tried for them.
				if (!StringUtils.isBlank(navigatedLinkId) && !"#default#".equals(navigatedLinkId) && !"#nc-links#".equals(navigatedLinkId)){
					final IMFElement navigatedLink = clp.getElementById(navigatedLinkId);
					// An id that resolves to nothing or to a non-link element leaves this
					// propagation without a navigatedLink entry.
					if (navigatedLink instanceof ILink){
						progationDiv.addDiv("navigatedLink").addElementRef((ILink)navigatedLink, true, ModelDocSheet.STANDARD_SHEET_KIND);
					}
				}
				final String linkSequenceId = clp.valueOf("@linkSequence");
				// Unlike the navigated link, only blank values are filtered out here before the
				// lookup.
				if (!StringUtils.isBlank(linkSequenceId)){
					final IMFElement linkSequence = clp.getElementById(linkSequenceId);
					if (linkSequence instanceof ILinkSequence){
						progationDiv.addDiv("linkSequence").addElementRef((ILinkSequence)linkSequence, true, ModelDocSheet.STANDARD_SHEET_KIND);
					}
				}
			}
		}
	}

	private void appendUsedStylesCard(AbstractContainer appendixContainer) {
		Div mainDiv = appendixContainer.addDiv("UsedStyles");
		mainDiv.addTitle("Used Styles");
		Div listDiv = mainDiv.addDiv("list");

		IWebProject webProject = (IWebProject)modelDocContext.getProjectRootElement();
		List<IMFElement> list = new ArrayList<IMFElement>(webProject.selectElements("//*[string(@layout:style) != '']"));
		
		// Collecting into a set keeps each style name once, however many elements use it.
		Set<String> usedStyleSet = new HashSet<String>();
		final String defaultStyleName = "WRDefault";
		for (IMFElement elem : list){
			if (elem instanceof IWebMLElement) {
				usedStyleSet.add(((IWebMLElement)elem).valueOf("@layout:style"));
			} 
		}
		// Removing the default and then inserting it at index 0 makes it the first entry whether
		// or not any element uses it; e.g. used styles {B, WRDefault, A} are listed as WRDefault,
		// A, B.
		usedStyleSet.remove(defaultStyleName);
		List<String> usedStyleList = new ArrayList<String>(usedStyleSet);
		Collections.sort(usedStyleList);
		usedStyleList.add(0, defaultStyleName);
		for (String style : usedStyleList){
				listDiv.addDiv("node").addLabel(style);
		}
	}

}
