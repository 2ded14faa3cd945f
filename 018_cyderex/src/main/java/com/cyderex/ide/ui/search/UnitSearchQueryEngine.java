/*
 * Runs a unit search on one project. It checks that the project is accessible, carries the
 * required nature and holds an accessible Model.wr, then obtains the web model. It collects every
 * operation or content unit whose element name matches one of the query's unit types. Matches are
 * wrapped, sorted and stored in a SearchResultProject that search() publishes to the query's
 * result.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UnitSearchQueryEngine {
	private SearchResultProject resultProject;
	private UnitSearchQuery query;

	public UnitSearchQueryEngine(UnitSearchQuery query) {
		this.query = query;
	}

	public void search() throws CoreException {
		// If a project check returns early or nothing matches, resultProject stays null and the
		// result receives null, which its label shows as "0 matches".
		search(query.getProject());
		((UnitSearchResult) query.getSearchResult()).setResultProject(resultProject);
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
		// Uses the model MFPlugin already holds when it is a web project. Otherwise Model.wr is
		// read again through the "webml" persister, and an MFException is wrapped in a
		// CoreException with ERROR status.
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
		// Only a non-empty match list is stored, so a published project always holds at least one
		// element.
		if (!resultElements.isEmpty()) {
			Collections.sort(
				resultElements,
				AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);
			// Copied into a new list to fit the ISearchResultElement element type.
			resultProject.setResultElements(new ArrayList<ISearchResultElement>(resultElements));
			this.resultProject = resultProject;
		}
	}

	private void doSearch(
		IProject project,
		IWebProject webProject,
		List<AbstractSearchResultElement> resultElements,
		SearchResultElementsContainer searchResultElementsContainer) {
		for (IUnitType unitType : query.getUnitTypes()) {
			// For a type named Foo the expression is ".//OperationUnits/Foo |
			// .//ContentUnits/Foo", the union of Foo children of OperationUnits or ContentUnits
			// elements at any depth. A type listed twice adds its units twice.
			List<IUnit> units =
				webProject.getWebModel().selectElements(
					new StringBuilder(".//OperationUnits/")
						.append(unitType.getName())
						.append(" | .//ContentUnits/")
						.append(unitType.getName())
						.toString());
			if (units != null && !units.isEmpty()) {
				for (IUnit unit : units) {
					resultElements.add(new SearchResultElement(
						project,
						unit,
						searchResultElementsContainer));
				}
			}
		}
	}
}
