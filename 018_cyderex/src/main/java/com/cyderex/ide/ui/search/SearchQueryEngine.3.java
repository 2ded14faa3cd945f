package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;

/**
 * Each nested processor handles one model element type. getChildren lists the elements to descend
 * into, in order. getResultElement returns a result when the searched attributes match, or null
 * otherwise.
 */
public class SearchQueryEngine {

  private static final class RelationshipProcessor
      extends
        ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      // The cast assumes this processor is only given IRelationship elements. Any other type
      // throws ClassCastException.
      IRelationship relationship = (IRelationship) elem;
      List<IWebMLElement> children = new ArrayList<IWebMLElement>();
      // Both roles come first, then the properties, then the comment.
      children.add(relationship.getRelationshipRole1());
      children.add(relationship.getRelationshipRole2());
      children.addAll(relationship.getPropertyList());
      children.add(relationship.getComment());
      return children;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement relationship, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
          // For DECLARATIONS only the relationship's own id is searched. For REFERENCES only
          // "db:database" is searched, which is the attribute that points at a database. Any other
          // limit searches both.
          String[] ID_DATABASE = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)
              ? ID
              : (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)
                  ? new String[] {"db:database"}
                  : new String[] {"id", "db:database"});
          if (searchAttribute(relationship, ID_DATABASE, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, relationship,
              searchResultElementsContainer);
          }
          break;
        case NAME:
          if (searchAttribute(relationship, NAME, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, relationship,
              searchResultElementsContainer);
          }
          break;
        case ALL:
          // ArrayUtils.addAll from commons-lang returns Object[], so the result is cast back. For
          // example, ID_NAME plus the three "db:" attributes gives one array with the id and name
          // entries followed by "db:database", "db:schema" and "db:table".
          String[] attributes = (String[]) ArrayUtils.addAll(ID_NAME,
            new String[] {"db:database", "db:schema", "db:table"});
          if (searchAttribute(relationship, attributes, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, relationship,
              searchResultElementsContainer);
          }
          break;
      }
      // Null is returned when no attribute matched.
      return null;
    }
  }

  private static final class DatabaseProcessor extends ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      List<IWebMLElement> children = new ArrayList<IWebMLElement>();
      IDatabase database = (IDatabase) elem;
      children.add(database.getDBMetaData());
      children.addAll(database.getPropertyList());
      children.add(database.getComment());
      return children;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement database, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
          // A reference search never reports a database. Only its declared id can match.
          if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
            return null;
          }
          if (searchAttribute(database, ID, data, searchResultElementsContainer)) {
            return new SearchResultElement(project, database,
              searchResultElementsContainer);
          }
          break;
        case NAME:
          if (searchAttribute(database, NAME, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, database,
              searchResultElementsContainer);
          }
          break;
        case ALL:
          // An ALL search on a database also looks at its "schema" attribute.
          String[] attributes = (String[]) ArrayUtils.addAll(ID_NAME,
            new String[] {"schema"});
          if (searchAttribute(database, attributes, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, database,
              searchResultElementsContainer);
          }
          break;
      }
      return null;
    }
  }

  private static final class DBMetaDataProcessor extends ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      List<IWebMLElement> children = new ArrayList<IWebMLElement>();
      // Stored procedures are listed before tables, then properties and the comment.
      IDBMetaData dbmetadata = (IDBMetaData) elem;
      children.addAll(dbmetadata.getStoredProcedureList());
      children.addAll(dbmetadata.getTableList());
      children.addAll(dbmetadata.getPropertyList());
      children.add(dbmetadata.getComment());
      return children;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement dbmetadata, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      // A DBMetaData element is never a result itself. Its procedures, tables, properties and
      // comment are still returned as children, so matches below it are found.
      return null;
    }
  }

  private static final class StoredProcedureProcessor
      extends
        ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      return null;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement storedProcedure, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      // A stored procedure can match only in an ALL search, and only on its "schema" attribute.
      // IDENTIFIER and NAME searches always return null here.
      switch (data.getSearchFor()) {
        case ALL:
          if (searchAttribute(storedProcedure, new String[] {"schema"}, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, storedProcedure,
              searchResultElementsContainer);
          }
          break;
      }
      return null;
    }
  }

  /**
   * A join column never appears as a result itself. A name match is reported on its parent
   * element.
   */
  private static final class JoinColumnProcessor extends ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      return null;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement column, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case NAME:
        case ALL:
          // a matching join column is reported through its parent element
          if (searchAttribute(column, NAME, data, searchResultElementsContainer)) {
            // The cast assumes the column's parent is an IWebMLElement. Any other parent type
            // throws ClassCastException.
            return new SearchResultElement(project,
              (IWebMLElement) column.getParentElement(),
              searchResultElementsContainer);
          }
          break;
      }
      return null;
    }
  }

  private static final class TableProcessor extends ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      return null;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement table, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        // Like stored procedures, a table is matched only by its "schema" attribute in an ALL
        // search.
        case ALL:
          if (searchAttribute(table, new String[] {"schema"}, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, table,
              searchResultElementsContainer);
          }
          break;
      }
      return null;
    }
  }

  private static final class DeploymentConfigurationProcessor
      extends
        ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      List<IWebMLElement> children = new ArrayList<IWebMLElement>();
      // Database configurations come before SMTP server configurations, then properties and the
      // comment.
      IDeploymentConfiguration deploymentConfiguration = (IDeploymentConfiguration) elem;
      children.addAll(deploymentConfiguration.getDatabaseConfigurationList());
      children.addAll(deploymentConfiguration.getSMTPServerConfigurationList());
      children.addAll(deploymentConfiguration.getPropertyList());
      children.add(deploymentConfiguration.getComment());
      return children;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement deploymentConfiguration, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
          // An identifier search limited to references never reports a deployment configuration.
          // Only its own id is compared.
          if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
            return null;
          }
          if (searchAttribute(deploymentConfiguration, ID, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentConfiguration,
              searchResultElementsContainer);
          }
          break;
        case NAME:
          if (searchAttribute(deploymentConfiguration, NAME, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentConfiguration,
              searchResultElementsContainer);
          }
          break;
        case ALL:
          // An ALL search compares the id and name together.
          if (searchAttribute(deploymentConfiguration, ID_NAME, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentConfiguration,
              searchResultElementsContainer);
          }
          break;
      }
      return null;
    }
  }

  private static final class DeploymentPlanProcessor
      extends
        ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      List<IWebMLElement> children = new ArrayList<IWebMLElement>();
      IDeploymentPlan deploymentPlan = (IDeploymentPlan) elem;
      children.addAll(deploymentPlan.getDeploymentTaskList());
      children.addAll(deploymentPlan.getPropertyList());
      children.add(deploymentPlan.getComment());
      return children;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement deploymentPlan, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
          // An identifier search limited to references never reports a deployment plan.
          if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
            return null;
          }
          if (searchAttribute(deploymentPlan, ID, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentPlan,
              searchResultElementsContainer);
          }
          break;
        case NAME:
          if (searchAttribute(deploymentPlan, NAME, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentPlan,
              searchResultElementsContainer);
          }
          break;
        case ALL:
          if (searchAttribute(deploymentPlan, ID_NAME, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentPlan,
              searchResultElementsContainer);
          }
          break;
      }
      return null;
    }
  }

  private static final class DeploymentTaskProcessor
      extends
        ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      // A deployment task always has an empty child list, so the search never descends below it.
      List<IWebMLElement> children = new ArrayList<IWebMLElement>();
      return children;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement deploymentTask, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
          // An identifier search limited to references never reports a deployment task.
          if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
            return null;
          }
          if (searchAttribute(deploymentTask, ID, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentTask,
              searchResultElementsContainer);
          }
          break;
        case NAME:
          if (searchAttribute(deploymentTask, NAME, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentTask,
              searchResultElementsContainer);
          }
          break;
        case ALL:
          if (searchAttribute(deploymentTask, ID_NAME, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, deploymentTask,
              searchResultElementsContainer);
          }
          break;
      }
      return null;
    }
  }
}
