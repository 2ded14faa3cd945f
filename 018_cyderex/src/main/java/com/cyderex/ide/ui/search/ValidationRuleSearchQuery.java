/*
 * Describes a search for chosen validation rules in one project. Running it delegates to
 * ValidationRuleSearchQueryEngine, and the query keeps one lazily created
 * ValidationRuleSearchResult. The engine matches model elements against the rule names from
 * getValidationRuleTags, while the result's label comes from getResultLabel.
 */
package com.cyderex.ide.ui.search;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class ValidationRuleSearchQuery implements ISearchQuery {
	private List<IValidationRule> validationRules;
	private IProject project;
	private ISearchResult searchResult;

	public ValidationRuleSearchQuery(List<IValidationRule> validationRules, IProject project) {
		this.project = project;
		this.validationRules = validationRules;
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
		return "Validation Rules Search";
	}

	@Override
	public ISearchResult getSearchResult() {
		// Created once and reused across reruns, so registered listeners keep receiving new
		// results.
		if (searchResult == null) {
			searchResult = new ValidationRuleSearchResult(this);
		}
		return searchResult;
	}

	public Set<String> getValidationRuleTags() {
		// Names go into a set, so rules that share a name collapse into one tag. An empty rule
		// list yields an empty set and therefore no matches.
		Set<String> tags = Sets.newHashSet();
		for (IValidationRule validationRule : validationRules) {
		 tags.add(validationRule.getName());
		}
		return tags;
	}

	@Override
	public IStatus run(IProgressMonitor monitor)
		throws OperationCanceledException {
		// Any CoreException from the engine is turned into the returned status.
		try {
			new ValidationRuleSearchQueryEngine(this).search();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	/**
	 * @return the project
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * @return the sorted validation rule labels, joined and abbreviated
	 */
	public String getResultLabel() {
		// Labels are copied into a new list before sorting, so the rule list itself is not
		// reordered. The joined text is cut to 72 characters plus "..." once it exceeds 75.
		List<String> labels = Lists.newArrayList();
		for (IValidationRule validationRule : validationRules) {
			labels.add(validationRule.getNormalizedLabel());
		}
		Collections.sort(labels);
		return StringUtils.abbreviate(StringUtils.join(labels.iterator(), ", "), 75);
	}
}
