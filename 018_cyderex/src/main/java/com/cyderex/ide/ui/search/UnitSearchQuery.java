/*
 * Describes a search for units of chosen types within one project. Running it hands the work to
 * UnitSearchQueryEngine. It keeps one lazily built UnitSearchResult that the engine fills and
 * whose label is built back from this query. The engine reads the project and unit types through
 * the getters, so both come from the constructor.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.ide.units.core.IUnitType;

import java.util.Collections;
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

public class UnitSearchQuery implements ISearchQuery {
	private List<IUnitType> unitTypes;
	private IProject project;
	private ISearchResult searchResult;

	public UnitSearchQuery(List<IUnitType> selection, IProject project) {
		this.project = project;
		unitTypes = selection;
	}

	@Override
	public boolean canRerun() {
		return true;
	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public String getLabel() {
		return "Units Search";
	}

	@Override
	public ISearchResult getSearchResult() {
		// Built once and reused on every rerun, so listeners already registered on the result keep
		// receiving what the engine publishes.
		if (searchResult == null) {
			searchResult = new UnitSearchResult(this);
		}
		return searchResult;
	}

	@Override
	public IStatus run(IProgressMonitor monitor)
		throws OperationCanceledException {
		// A CoreException from the engine, including a model that fails to load, becomes the
		// returned status instead of propagating.
		try {
			new UnitSearchQueryEngine(this).search();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	/**
	 * @return the unitTypes
	 */
	public List<IUnitType> getUnitTypes() {
		return unitTypes;
	}

	/**
	 * @return the project
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * @return the sorted unit type names, joined and abbreviated
	 */
	public String getResultLabel() {
		// Sorts the list held by this query in place, in the unit types' natural order. Abbreviate
		// keeps text up to 75 characters and otherwise cuts it to 72 plus "...".
		Collections.sort(unitTypes);
		return StringUtils.abbreviate(StringUtils.join(unitTypes.iterator(), ", "), 75);
	}
}
