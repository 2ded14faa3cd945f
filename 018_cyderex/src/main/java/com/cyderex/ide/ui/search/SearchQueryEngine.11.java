package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;

/**
 * Each processor returns at most one result per element, or null when nothing matches.
 */
public class SearchQueryEngine {

	/**
	 * Matches condition expressions on their id and name and finds identifier references inside
	 * their text.
	 */
	private static final class ConditionExpressionProcessor extends
			ElementProcessor {

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// A new list is built and filled with the expression's properties, so they become
			// children of the search.
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IConditionExpression cond = (IConditionExpression) elem;
			children.addAll(cond.getPropertyList());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			IConditionExpression condExpr = ((IConditionExpression) elem);
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// With ALL, a match on the element's own id is returned first, so the text is
				// scanned for references only when the id does not match.
				if ((data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) || data
						.getLimitTo().equals(SearchPatternData.LimitTo.ALL))
						&& searchAttribute(elem, ID, data,
								searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)
						|| data.getLimitTo().equals(SearchPatternData.LimitTo.ALL)) {
					// references are matched as whole words in the expression text
					for (String pattern: getPatterns(data, elem.getRootElement())) {
						String textValue = elem.valueOf("string(TextValue)");
						// The \b on both sides limits a hit to a whole word, so the pattern a1
						// matches "a1 = x" but not "a12 = x".
						Pattern p = Pattern.compile("\\b" + pattern + "\\b");
						if (p.matcher(textValue).find()) 
							return new SearchResultElement(project, elem,
									searchResultElementsContainer);					
					}
				}
				break;
			case NAME:
				// The name attribute is checked before the expression text, and either one alone
				// is enough for a single result.
				if (searchAttribute(elem, NAME, data,
						searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				else if (searchText(condExpr.getTextValue(), data))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data,
						searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				else if (searchText(condExpr.getTextValue(), data))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
			}
			return null;
		}
	}

	private static final class ContextParameterProcessor extends
			ElementProcessor {

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IContextParameter ctx = (IContextParameter) elem;
			children.addAll(ctx.getPropertyList());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// Every limit other than DECLARATIONS, including ALL, searches only the entity
				// attribute, never the parameter's own id.
				String[] REF_CTX = data.getLimitTo().equals(
						SearchPatternData.LimitTo.DECLARATIONS) ? ID
						: new String[] { "entity" };
				if (searchAttribute(elem, REF_CTX, data,
						searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data,
						searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data,
						searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			}
			return null;
		}
	}

	private static final class ConditionalVisibilityProcessor extends
			ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Returns null, not an empty list, because a visibility condition contributes no
			// children.
			return null;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// A visibility condition declares nothing, so it can match only a limit that
				// includes references.
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)
						&& searchAttribute(elem, new String[] { "condition" },
								data, searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			case NAME:
				if (searchText(elem, data))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			case ALL:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)
						&& searchAttribute(elem, new String[] { "condition" },
								data, searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				else if (searchText(elem, data))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
			}
			return null;
		}
	}

	private static final class CommentProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Returns null because a comment contributes no children.
			return null;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			// Comments are searched only by an ALL search; every other search kind returns null
			// here.
			case ALL:
				// a matching comment is reported on the element it belongs to
				if (searchText(elem, data))
					return new SearchResultElement(project, (IWebMLElement) elem
							.getParentElement(), searchResultElementsContainer);
				break;
			}
			return null;
		}
	}

	/**
	 * Variables are matched on id or name, and an ALL search also looks at their value and
	 * parameter attributes.
	 */
	private static final class VariableProcessor extends ElementProcessor {

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IVariable variable = (IVariable) elem;
			children.addAll(variable.getPropertyList());
			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// DECLARATIONS and ALL search the id; only REFERENCES searches unitId, so ALL
				// never reports a variable for its unitId.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)
						|| data.getLimitTo().equals(SearchPatternData.LimitTo.ALL)) {
					if (searchAttribute(elem, ID, data,
							searchResultElementsContainer))
						return new SearchResultElement(project, elem,
								searchResultElementsContainer);
				} else if (searchAttribute(elem, new String[] { "unitId" }, data,
						searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data,
						searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			case ALL:
				// ArrayUtils.addAll returns a new array typed like ID_NAME, so the cast holds and
				// the shared constant stays unchanged.
				String[] elemAttributes = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { "value", "parameter" });
				if (searchAttribute(elem, elemAttributes, data,
						searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				break;
			}
			return null;
		}
	}

}
