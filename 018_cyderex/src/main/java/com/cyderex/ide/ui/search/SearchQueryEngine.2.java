package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

/**
 * Each processor handles one model element kind. It lists the nested elements to search and
 * decides which attributes a search mode looks at.
 */
public class SearchQueryEngine {

	/**
	 * getResultElement returns null when the element does not match the current search.
	 */
	private abstract static class ElementProcessor {
		public abstract List<? extends IMFElement> getChildren(IWebMLElement elem);

		public abstract AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer);

		protected boolean searchAttribute(IWebMLElement elem, String attrName, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String value = elem.valueOf('@' + attrName);
			for (String pattern : getPatterns(data, elem.getRootElement())) {
				// Identifier values are compared by their final id, not the stored attribute text.
				if (data.getSearchFor() == SearchPatternData.SearchFor.IDENTIFIER
						|| data.getSearchFor() == SearchPatternData.SearchFor.ALL)
					value = MFElementHelper.getFinalId(value);
				if (evaluate(value, pattern, data.isExactMatch(), data.isCaseSensitive()))
					return true;
			}
			return false;
		}

		protected static final String[] ID_NAME = new String[] { "id", "name" };

		protected static final String[] ID = new String[] { "id" };

		protected static final String[] NAME = new String[] { "name" };

		protected static final String[] getPatterns(SearchPatternData data, IMFRootElement rootElement) {
			SearchPatternData.SearchFor searchFor = data.getSearchFor();
			List<String> list = new ArrayList<String>();
			// Any SearchFor other than IDENTIFIER, NAME or ALL gives no patterns, so nothing
			// matches.
			if (SearchPatternData.SearchFor.IDENTIFIER.equals(searchFor)
					|| SearchPatternData.SearchFor.ALL.equals(searchFor)) {
				String[] arrayOfString;
				// Identifier searches treat the pattern as "|"-separated alternatives. Under ALL
				// the whole pattern is also tried, so "a|b" yields "a", "b" and "a|b". Empty
				// pieces are dropped, so "a||b" gives only "a" and "b".
				int j = (arrayOfString = StringUtils.split(data.getCurrentPattern(), "|")).length;
				for (int i = 0; i < j; i++) {
					String splitPattern = arrayOfString[i];
					list.add(splitPattern);
				}
			}
			if (SearchPatternData.SearchFor.NAME.equals(searchFor) || SearchPatternData.SearchFor.ALL.equals(searchFor))
				list.add(data.getCurrentPattern());
			return list.toArray(new String[0]);
		}

		/**
		 * Case-insensitive substring matching lowercases both sides; exact matching compares the
		 * whole value.
		 */
		protected static final boolean evaluate(String value, String pattern, boolean exactMatch, boolean caseSensitive) {
			if (exactMatch) {
				if (caseSensitive) {
					if (value.equals(pattern))
						return true;
				} else if (value.equalsIgnoreCase(pattern)) {
					return true;
				}
			} else if (caseSensitive) {
				if (value.contains(pattern))
					return true;
			} else if (value.toLowerCase().contains(pattern.toLowerCase())) {
				return true;
			}
			return false;
		}

		protected final boolean searchText(IWebMLElement elem, SearchPatternData data) {
			// Children lists include each element's comment, so a null element must simply not
			// match.
			if (elem == null)
				return false;
			String text = elem.getText();
			for (String pattern : getPatterns(data, elem.getRootElement()))
				if (evaluate(text, pattern, data.isExactMatch(), data.isCaseSensitive()))
					return true;
			return false;
		}

		protected final boolean searchAttribute(IWebMLElement elem, String[] attrNames, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			// The first matching attribute wins. An empty name array never matches.
			for (String attrName : attrNames) {
				if (searchAttribute(elem, attrName, data, searchResultElementsContainer))
					return true;
			}
			return false;
		}

		protected final boolean searchAttributes(String attributeValue, SearchPatternData data,
				String splitSeparatorChars, IMFRootElement rootElement) {
			// Exact matching compares each separated token against the pattern, but substring
			// matching uses the whole unsplit value. For "a b" split on " ", exact "a" matches,
			// while exact "a b" does not.
			String[] values = StringUtils.split(attributeValue, splitSeparatorChars);
			for (String pattern : getPatterns(data, rootElement))
				if (data.isExactMatch()) {
					if (!data.isCaseSensitive()) {
						for (String value : values) {
							if (value.equalsIgnoreCase(pattern))
								return true;
						}
						continue;
					}
					if (ArrayUtils.contains(values, pattern))
						return true;
				} else if (data.isCaseSensitive()) {
					if (attributeValue.contains(pattern))
						return true;
				} else if (attributeValue.toLowerCase().contains(pattern.toLowerCase())) {
					return true;
				}
			return false;
		}
	}

	private static final class DataModelProcessor extends ElementProcessor {
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			IDataModel dataModel = (IDataModel) elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>(2);
			children.addAll(dataModel.getPackageList());
			children.addAll(dataModel.getEntityList());
			children.addAll(dataModel.getRelationshipList());
			children.addAll(dataModel.getDatabaseList());
			children.addAll(dataModel.getPropertyList());
			children.add(dataModel.getComment());
			return children;
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// The data model declares no identifier of its own, so a declarations-only
				// identifier search checks no attribute.
				String[] DATABASE = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0]
						: new String[] { "db:database" };
				if (searchAttribute(elem, DATABASE, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, "name", data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case ALL:
				// Under ALL only the database reference is searched; the model's name is not.
				String[] attributes = { "db:database" };
				if (searchAttribute(elem, attributes, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			}
			return null;
		}
	}

	private static final class PackageProcessor extends ElementProcessor {
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			IPackage _package = (IPackage) elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>(2);
			children.addAll(_package.getPackageList());
			children.addAll(_package.getEntityList());
			children.addAll(_package.getPropertyList());
			children.add(_package.getComment());
			return children;
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// A package id is a declaration, so a references-only search skips it.
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)
						&& searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			}
			return null;
		}
	}

	/**
	 * Extends the data-model base so that derivationQuery is matched on word boundaries.
	 */
	private static final class EntityProcessor extends AbstractDataModelElementProcessor {
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			IEntity entity = (IEntity) elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(entity.getAttributeList());
			children.addAll(entity.getPropertyList());
			children.add(entity.getComment());
			return children;
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// DECLARATIONS checks only the entity's own id, REFERENCES only its outgoing
				// references, and any other limit checks both.
				String[] ID_DATABASE = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? ID
						: (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)
								? new String[] { "db:database", "derivationQuery" }
								: new String[] { "id", "db:database", "derivationQuery" });
				if (searchAttribute(elem, ID_DATABASE, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, "name", data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case ALL:
				// The ALL list leaves out derivationQuery.
				String[] attributes = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { "db:database", "db:schema", "db:table" });
				if (searchAttribute(elem, attributes, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			}
			return null;
		}
	}

	private static final class WebProjectProcessor extends ElementProcessor {

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			IWebProject webProject = (IWebProject) elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>(2);
			children.add(webProject.getDataModel());
			children.add(webProject.getWebModel());
			children.addAll(webProject.getDeploymentConfigurationList());
			children.add(webProject.getServiceDataProviders());
			children.addAll(webProject.getPropertyList());
			children.add(webProject.getComment());
			return children;
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// The job database attribute is a reference, so declaration searches and name
				// searches never match a project.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS))
					return null;
				break;
			case NAME:
				return null;
			default:
				break;
			}
			if (searchAttribute(elem, new String[] { "db:jobDatabase" }, data, searchResultElementsContainer))
				return new SearchResultElement(project, elem, searchResultElementsContainer);
			return null;
		}
	}

	private abstract static class AbstractDataModelElementProcessor extends ElementProcessor {
		public final boolean searchAttribute(IWebMLElement elem, String attrName, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			// derivationQuery values get the word-boundary match first; on a miss they still fall
			// through to the ordinary match, so this only adds hits. Being final, it is also what
			// the array overload reaches for every entity attribute.
			if (attrName.equals("derivationQuery"))
				for (String pattern : getPatterns(data, elem.getRootElement())) {
					if (searchDerivationQuery(elem.valueOf('@' + attrName), pattern))
						return true;
				}
			return super.searchAttribute(elem, attrName, data, searchResultElementsContainer);
		}

		// Matches the pattern only where it is not joined to letters or digits on either side.
		private boolean searchDerivationQuery(String derivation, String pattern) {
			int index = derivation.indexOf(pattern);
			int patternLength = pattern.length();
			int derivationLegth = derivation.length();
			int afterIndex = index + patternLength;
			if (index != -1) {
				// String edges count as non-alphanumeric. For "Order.total", pattern "Order"
				// matches at 0 with '.' on both sides; in "Orders" the trailing 's' rejects it and
				// the search resumes after that occurrence.
				char before = (index != 0) ? derivation.charAt(index - 1) : '.';
				char after = (afterIndex < derivationLegth) ? derivation.charAt(afterIndex) : '.';
				if (!Character.isLetterOrDigit(before) && !Character.isLetterOrDigit(after))
					return true;
				if (afterIndex < derivationLegth)
					return searchDerivationQuery(derivation.substring(afterIndex), pattern);
			}
			return false;
		}
	}

	private static final class GeneralizationProcessor extends ElementProcessor {
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(((IGeneralization) elem).getJoinColumnList());
			children.add(((IGeneralization) elem).getComment());
			return children;
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// superEntity and db:database are references, so only a references-only identifier
				// search looks at them.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)
						&& searchAttribute(elem, new String[] { "superEntity", "db:database" }, data,
								searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				return null;
			case ALL:
				String[] attributes = { "superEntity", "db:database" };
				if (searchAttribute(elem, attributes, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			}
			return null;
		}
	}
}
