/*
 * Search query over style data: it carries the layouts, style pages, style projects and workspace
 * project to search, runs StyleSearchQueryEngine on them, and keeps one StyleSearchResult created
 * on first request.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class StyleSearchQuery implements ISearchQuery {

	private List<IElementLayout> layouts;
	private List<IStylePage> stylePages;
	private IProject project;
	private List<IStyleProject> styleProjects;
	private ISearchResult searchResult;
	
	
	/**
	 * All three lists must be non-null, because getResultLabel calls isEmpty on each.
	 */
	public StyleSearchQuery(List<IElementLayout> layouts, List<IStylePage> stylePages, List<IStyleProject> styleProjects,
			IProject project) {
		super();
		this.project = project;
		this.layouts = layouts;
		this.stylePages = stylePages;
		this.styleProjects = styleProjects;
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	public String getLabel() {
		return "Styles Search";
	}

	public ISearchResult getSearchResult() {
		if (searchResult == null)
			searchResult = new StyleSearchResult(this);
		return searchResult;
	}

	/**
	 * A CoreException from the engine is returned as its status; other exceptions leave the
	 * method.
	 */
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		try {
			StyleSearchQueryEngine styleSearchQueryEngine = new StyleSearchQueryEngine(this);
			styleSearchQueryEngine.search();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	public List<IStylePage> getStylePages() {
		return stylePages;
	}

	public List<IElementLayout> getLayouts() {
		return layouts;
	}

	public IProject getProject() {
		return project;
	}

	public List<IStyleProject> getStyleProjects() {
		return styleProjects;
	}
	
	/**
	 * Each non-empty list adds one part, with its elements joined by their string form. The parts
	 * are joined with " - " and cut to at most 75 characters with an ellipsis. For example, style
	 * project A and layouts L1, L2 with no style pages give "A - Layouts: L1, L2"; all-empty lists
	 * give the empty string.
	 */
	public String getResultLabel() {
		List<String> labelParts = new ArrayList<String>(2);
		if (!styleProjects.isEmpty()) {
			labelParts.add(StringUtils.join(styleProjects.iterator(), ", "));
		}
		if (!layouts.isEmpty()) {
			labelParts.add("Layouts: " + StringUtils.join(layouts.iterator(), ", "));
		}
		if (!stylePages.isEmpty()) {
			labelParts.add("Style Pages: " + StringUtils.join(stylePages.iterator(), ", "));
		}
		return StringUtils.abbreviate(StringUtils.join(labelParts, " - "), 75);
	}

}
