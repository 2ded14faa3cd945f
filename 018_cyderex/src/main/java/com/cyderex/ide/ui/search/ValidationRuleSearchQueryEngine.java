/*
 * Runs a validation-rule search on one project. It checks that the project is accessible, has the
 * required nature and holds an accessible Model.wr, then loads the web model. It keeps each direct
 * child of any VRules element whose name is one of the query's rule names. Matches are wrapped,
 * sorted and placed in a SearchResultProject that search() publishes to the query's result.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ValidationRuleSearchQueryEngine {
	private SearchResultProject resultProject;
	private ValidationRuleSearchQuery query;

	public ValidationRuleSearchQueryEngine(ValidationRuleSearchQuery query) {
		this.query = query;
	}

	public void search() throws CoreException {
		// When the project fails a check or nothing matches, the field stays null and the result
		// receives null, shown as "0 matches".
		search(query.getProject());
		((ValidationRuleSearchResult) query.getSearchResult()).setResultProject(resultProject);
	}

	private void search(IProject project) throws CoreException {
		if (!project.isAccessible()) {
			return;
		}
		if (!project.hasNature("com.cyderex.ide.wrprojectnature")) {
			return;
		}
		IFile projectFile = project.getFile("Model.wr");
		if (!projectFile.isAccessible()) {
			return;
		}
		// The model cached by MFPlugin is used when it is a web project. Otherwise Model.wr is
		// re-read with the "webml" persister, and an MFException becomes a CoreException with
		// ERROR status.
		IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
		if (!(root instanceof IWebProject)) {
			try {
				root =
					MFRegistry.getModelPersister("webml")
						.readModel(projectFile, null).rootElement;
			} catch (MFException e) {
				throw new CoreException(new Status(
					IStatus.ERROR,
					"com.cyderex.ide.ui",
					0,
					"Search Problems",
					e));
			}
		}
		List<AbstractSearchResultElement> resultElements = new ArrayList<AbstractSearchResultElement>();
		SearchResultProject resultProject = new SearchResultProject(query.getProject());
		doSearch(project, (IWebProject) root, resultElements, resultProject);
		// Only non-empty results are stored, so a published project always holds at least one
		// element.
		if (!resultElements.isEmpty()) {
			Collections.sort(
				resultElements,
				AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);
			resultProject.setResultElements(new ArrayList<ISearchResultElement>(resultElements));
			this.resultProject = resultProject;
		}
	}

	private void doSearch(
		IProject project,
		IWebProject webProject,
		List<AbstractSearchResultElement> resultElements,
		SearchResultElementsContainer searchResultElementsContainer) {
		// Computed once before the loops. A child is kept only when getQName().getName() equals
		// one of these tags, so a child named Foo matches only a rule named Foo.
		Set<String> tags = query.getValidationRuleTags();
		// ".//VRules" finds VRules elements at any depth, and "*" then takes only their direct
		// children.
		for (IMFElement vrules:webProject.getWebModel().selectElements(".//VRules")) {
			for (IMFElement vrule:vrules.selectElements("*")) {
				if (tags.contains(vrule.getQName().getName())) {
					resultElements.add(new SearchResultElement(
								project,
								(IWebMLElement) vrule,
								searchResultElementsContainer));
				}
			}
		}
	}
}
