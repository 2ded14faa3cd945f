/*
 * A search query that the search framework may rerun and run in the background. run evaluates each
 * chosen type's XPath against the project and gathers the matching BPM elements. It wraps them as
 * sorted result elements under one result file and one result project, then hands that project to
 * the BPMElementTypeSearchResult that getSearchResult creates on first use. That result then
 * notifies its listeners. getResultLabel supplies the type part of the result's label.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.dialogs.SearchInDiagramDialog.BPMElementType;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

/**
 * Search in one process diagram for the elements of the chosen types (the "Elements" tab of
 * Search in Diagram): each type selects its elements with its XPath from the process root.
 */
public class BPMElementTypeSearchQuery implements ISearchQuery {

	/**
	 * The list is kept as given, not copied. getResultLabel sorts a copy, so this order is never
	 * changed here.
	 */
	private final List<BPMElementType> elementTypes;

	private final IFile file;

	private final IBPMProject project;

	/**
	 * Created on the first getSearchResult call and reused afterwards, so a rerun updates the same
	 * result object.
	 */
	private BPMElementTypeSearchResult searchResult;

	public BPMElementTypeSearchQuery(List<BPMElementType> selection, IFile file, IBPMProject project) {
		this.elementTypes = selection;
		this.file = file;
		this.project = project;
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	public String getLabel() {
		return "Search in Diagram";
	}

	public ISearchResult getSearchResult() {
		if (searchResult == null) {
			searchResult = new BPMElementTypeSearchResult(this);
		}
		return searchResult;
	}

	/**
	 * Collects the elements of every type with an XPath (each element once, in type order), sorted
	 * as the search results; a diagram without any gives no result project.
	 */
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		// The LinkedHashSet keeps an element matched by several types only once, in the order it
		// was first found, until the sort below.
		final Set<IBPMElement> found = new LinkedHashSet<IBPMElement>();
		for (BPMElementType elementType : elementTypes) {
			// Types whose XPath is blank are skipped. Any selected node that is not an IBPMElement
			// is ignored.
			if (StringUtils.isNotBlank(elementType.xPath)) {
				for (Object elem : project.selectElements(elementType.xPath)) {
					if (elem instanceof IBPMElement) {
						found.add((IBPMElement) elem);
					}
				}
			}
		}
		// Stays null when nothing matched, so the result is reset to having no project and does
		// not keep an earlier run's matches.
		SearchResultProject resultProject = null;
		if (!found.isEmpty()) {
			final SearchResultFile resultFile = new SearchResultFile(file, project);
			final List<AbstractSearchResultElement> resultElements = new ArrayList<AbstractSearchResultElement>();
			for (IBPMElement elem : found) {
				resultElements.add(new SearchResultElement(file, elem, resultFile));
			}
			// Sorting with the shared search result comparator makes the order in the view
			// independent of the order of the types.
			Collections.sort(resultElements, AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);
			resultFile.setResultElements(new ArrayList<ISearchResultElement>(resultElements));
			resultProject = new SearchResultProject(file.getProject());
			final List<SearchResultFile> resultFiles = new ArrayList<SearchResultFile>();
			resultFiles.add(resultFile);
			resultProject.setResultFiles(resultFiles);
		}
		((BPMElementTypeSearchResult) getSearchResult()).setResultProject(resultProject);
		return Status.OK_STATUS;
	}

	public IFile getFile() {
		return file;
	}

	/**
	 * The sorted type labels, joined and abbreviated to 75 characters.
	 */
	public String getResultLabel() {
		final List<BPMElementType> sorted = new ArrayList<BPMElementType>(elementTypes);
		Collections.sort(sorted);
		// The types are sorted in their natural order and joined by their string forms. A joined
		// text longer than 75 characters is cut to 72 characters plus "...".
		return StringUtils.abbreviate(StringUtils.join(sorted.iterator(), ", "), 75);
	}
}
