package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IBPMResource;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionalAttributeVisibility;
import com.cyderex.ide.model.IConditionalCellVisibility;
import com.cyderex.ide.model.IConditionalFieldDisable;
import com.cyderex.ide.model.IConditionalFieldVisibility;
import com.cyderex.ide.model.IConditionalGridVisibility;
import com.cyderex.ide.model.IConditionalLinkDisable;
import com.cyderex.ide.model.IConditionalLinkVisibility;
import com.cyderex.ide.model.IConditionalUnitVisibility;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole1;
import com.cyderex.ide.model.IRelationshipRole2;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.ISMTPServerConfiguration;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.ITrigger;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * Runs a SearchQuery over each selected project's web model and gives the matching elements,
 * grouped by project, to the query's SearchResult.
 */
public class SearchQueryEngine {

    public SearchQueryEngine(SearchQuery query) {
        this.query = query;
    }

    /**
     * The result projects are published even when no project matched, so the SearchResult always
     * receives this engine's list.
     */
    public void search() throws CoreException {
        for (IProject project : query.getPatternData().getProjects()) {
            search(project);
        }
        ((SearchResult) query.getSearchResult()).setResultProjects(resultProjects);
    }

    /**
     * Skips, without error, a project that is null, inaccessible, lacks the CydeRex project
     * nature or has no accessible Model.wr. Only a failed model read throws.
     */
    private void search(IProject project) throws CoreException {
        if (project != null && project.isAccessible()) {
            if (!project.hasNature("com.cyderex.ide.wrprojectnature")) {
                return;
            }
            IFile projectFile = project.getFile("Model.wr");
            if (!projectFile.isAccessible()) {
                return;
            }
            SearchPatternData patternData = query.getPatternData();
            // The model may come back as something other than an IWebProject; in that case
            // Model.wr is read again through the "webml" persister.
            IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
            if (!(root instanceof IWebProject)) {
                try {
                    root = MFUIRegistry.getModelPersister("webml").readModel(projectFile).rootElement;
                } catch (MFException e) {
                    // The MFException is wrapped in a CoreException with severity 4
                    // (IStatus.ERROR), so the caller gets the read failure instead of an empty
                    // result.
                    throw new CoreException(
                            new Status(4, "com.cyderex.ide.ui", 0, "Search Problems", e));
                }
            }
            List<AbstractSearchResultElement> resultElements =
                    new ArrayList<AbstractSearchResultElement>();
            // The search starts at the model root unless the selection scope below picks a
            // narrower element.
            IWebMLElement startingElement = (IWebMLElement) root;
            // In SELECTION scope the start moves to the element at the selected XPath. If that
            // path is null, matches nothing or matches a non-IWebMLElement, the whole model is
            // searched instead.
            if (SearchPatternData.Scope.SELECTION.equals(patternData.getScope())) {
                String xPathSelectedElement = patternData.getXPathSelectedElement();
                if (xPathSelectedElement != null) {
                    IMFElement selectedElement =
                            root.selectSingleElement(xPathSelectedElement);
                    if (selectedElement instanceof IWebMLElement) {
                        startingElement = (IWebMLElement) selectedElement;
                    }
                }
            }
            SearchResultProject resultProject = new SearchResultProject(project);
            doSearch(project, startingElement, resultElements, resultProject);
            // A project with no matches is left out of resultProjects. Matches are sorted with the
            // shared comparator before being attached, so traversal order never reaches the view.
            if (!resultElements.isEmpty()) {
                Collections.sort(resultElements, AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);
                resultProject.setResultElements(resultElements);
                resultProjects.add(resultProject);
            }
            return;
        }
    }

    /**
     * Returns null for a null element or for a public type with no entry in PROCESSORS. The lookup
     * uses the exact class as key and does not walk supertypes.
     */
    private static ElementProcessor retrieveProcessor(IMFElement element) {
        ElementProcessor processor = null;
        if (element != null) {
            processor = PROCESSORS.get(element.getPublicType());
        }
        return processor;
    }

    /**
     * Collects matches for elem and its subtree into resultElements. Each result is tied to the
     * given container.
     */
    private void doSearch(IProject project, IWebMLElement elem,
            List<AbstractSearchResultElement> resultElements,
            SearchResultElementsContainer searchResultElementsContainer) {
        ElementProcessor processor = retrieveProcessor(elem);
        SearchPatternData data = query.getPatternData();
        // XPath mode evaluates one expression and returns. It never consults processors and does
        // not check for duplicates.
        if (data.isXPath()) {
            // Any Throwable during evaluation, such as a malformed expression, is swallowed. The
            // project then simply contributes nothing.
            try {
                String xPath = "";
                // In SELECTION scope a "." is prepended so the pattern is relative to the starting
                // element. For example, "//Page" becomes ".//Page". Otherwise the pattern is used
                // as written.
                if (data.getScope() == SearchPatternData.Scope.SELECTION) {
                    xPath = ".";
                }
                xPath = xPath + data.getCurrentPattern();
                List<? extends IWebMLElement> result = elem.selectElements(xPath);
                for (Iterator<? extends IWebMLElement> iter = result.iterator(); iter.hasNext();) {
                    IWebMLElement element = iter.next();
                    resultElements
                            .add(new SearchResultElement(project, element, searchResultElementsContainer));
                }
                return;
            } catch (Throwable e) {}
        } else if (processor != null) {
            // Processor mode: an element with no processor is skipped together with its whole
            // subtree.
            AbstractSearchResultElement resultElem =
                    processor.getResultElement(project, elem, query.getPatternData(),
                            searchResultElementsContainer);
            // contains() relies on the result elements' equals, so an element reported twice on
            // different paths is listed once. Each check scans the list, so the cost grows with
            // the number of results.
            if (resultElem != null && !resultElements.contains(resultElem)) {
                resultElements.add(resultElem);
            }
            // A null child list stops the descent here. An empty list does the same, in effect.
            List<? extends IMFElement> children = processor.getChildren(elem);
            if (children != null) {
                for (IMFElement child : children) {
                    // This check also drops the null entries that container processors add when an
                    // element has no comment.
                    if (child instanceof IWebMLElement) {
                        doSearch(project, (IWebMLElement) child, resultElements,
                                searchResultElementsContainer);
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns a copy of atts in which every name equal to some VisibilityConditionTypes.Type
     * attrName is followed by name + "Variable". For example, if "a" is such an attrName, {"a",
     * "b"} becomes {"a", "aVariable", "b"}. Each duplicate occurrence gets its own entry, and an
     * empty array gives an empty array.
     */
    private static String[] addBooleanVariables(String atts[]) {
        List<String> newAtts = new ArrayList<String>(Arrays.asList(atts));
        int count = newAtts.size();
        // Walking backwards means an insertion at i + 1 never shifts entries that are still to be
        // visited, and inserted names are never examined again.
        for (int i = count - 1; i >= 0; i--) {
            String name = newAtts.get(i);
            VisibilityConditionTypes.Type types[] = VisibilityConditionTypes.Type.values();
            int typeIndex = 0;
            for (int length = types.length; typeIndex < length; typeIndex++) {
                VisibilityConditionTypes.Type t = types[typeIndex];
                if (t.attrName.equals(name)) {
                    newAtts.add(i + 1, name + "Variable");
                    break;
                }
            }

        }

        return newAtts.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * Shared by all engines and filled once in the static block. An element type missing from this
     * map has neither itself nor its descendants searched in processor mode.
     */
    private static final Map<Class<? extends IMFElement>, ElementProcessor> PROCESSORS =
            new HashMap<Class<? extends IMFElement>, ElementProcessor>();
    /**
     * Accumulates over this engine's lifetime. search() hands this same list to the SearchResult.
     */
    private List<SearchResultProject> resultProjects = new ArrayList<SearchResultProject>();
    private SearchQuery query;

    static {
        // Keys must be the values returned by getPublicType(). Several keys map to separate
        // instances of the same processor class, for example the three link kinds and the
        // conditional visibility/disable types.
        PROCESSORS.put(IAlternative.class, new AlternativeProcessor());
        PROCESSORS.put(IArea.class, new AreaProcessor());
        PROCESSORS.put(IAttribute.class, new AttributeProcessor());
        PROCESSORS.put(ICell.class, new CellProcessor());
        PROCESSORS.put(IContentModule.class, new ContentModuleProcessor());
        PROCESSORS.put(ICustomLocation.class, new CustomLocationProcessor());
        PROCESSORS.put(IDataModel.class, new DataModelProcessor());
        PROCESSORS.put(IDatabase.class, new DatabaseProcessor());
        PROCESSORS.put(IDatabaseConfiguration.class, new DatabaseConfigurationProcessor());
        PROCESSORS.put(IDBMetaData.class, new DBMetaDataProcessor());
        PROCESSORS.put(IDeploymentConfiguration.class, new DeploymentConfigurationProcessor());
        PROCESSORS.put(IDeploymentPlan.class, new DeploymentPlanProcessor());
        PROCESSORS.put(IDeploymentTask.class, new DeploymentTaskProcessor());
        PROCESSORS.put(IEntity.class, new EntityProcessor());
        PROCESSORS.put(IHybridModule.class, new HybridModuleProcessor());
        PROCESSORS.put(IJob.class, new JobProcessor());
        PROCESSORS.put(IJoinColumn.class, new JoinColumnProcessor());
        PROCESSORS.put(ILink.class, new GenericLinkProcessor());
        PROCESSORS.put(IOKLink.class, new GenericLinkProcessor());
        PROCESSORS.put(IKOLink.class, new GenericLinkProcessor());
        PROCESSORS.put(IGrid.class, new GridProcessor());
        PROCESSORS.put(IGeneralization.class, new GeneralizationProcessor());
        PROCESSORS.put(ILinkParameter.class, new LinkParameterProcessor());
        PROCESSORS.put(ILayoutAttribute.class, new LayoutAttributeProcessor());
        PROCESSORS.put(ILayoutField.class, new LayoutFieldProcessor());
        PROCESSORS.put(ILayoutLink.class, new LayoutLinkProcessor());
        PROCESSORS.put(ILayoutUnit.class, new LayoutUnitProcessor());
        PROCESSORS.put(IMasterPage.class, new MasterPageProcessor());
        PROCESSORS.put(IModulePackage.class, new ModulePackageProcessor());
        PROCESSORS.put(IModuleView.class, new ModuleViewProcessor());
        PROCESSORS.put(IOperationModule.class, new OperationModuleProcessor());
        PROCESSORS.put(IOperationGroup.class, new OperationGroupProcessor());
        PROCESSORS.put(IPackage.class, new PackageProcessor());
        PROCESSORS.put(IPage.class, new PageProcessor());
        PROCESSORS.put(IPort.class, new PortProcessor());
        PROCESSORS.put(IProperty.class, new PropertyProcessor());
        PROCESSORS.put(IRelationship.class, new RelationshipProcessor());
        PROCESSORS.put(IRelationshipRole1.class, new RelationshipRoleProcessor());
        PROCESSORS.put(IRelationshipRole2.class, new RelationshipRoleProcessor());
        PROCESSORS.put(IRow.class, new RowProcessor());
        PROCESSORS.put(IServiceDataProviders.class, new ServiceDataProvidersProcessor());
        PROCESSORS.put(IServiceView.class, new ServiceViewProcessor());
        PROCESSORS.put(ISiteView.class, new SiteViewProcessor());
        PROCESSORS.put(IServiceDataProvider.class, new ServiceDataProviderProcessor());
        PROCESSORS.put(ISMTPServer.class, new SMTPServerProcessor());
        PROCESSORS.put(ISMTPServerConfiguration.class, new SMTPServerConfigurationProcessor());
        PROCESSORS.put(IStoredProcedure.class, new StoredProcedureProcessor());
        PROCESSORS.put(ISubPage.class, new SubPageProcessor());
        PROCESSORS.put(ISubUnit.class, new SubUnitProcessor());
        PROCESSORS.put(IContentUnit.class, new UnitProcessor());
        PROCESSORS.put(IOperationUnit.class, new UnitProcessor());
        PROCESSORS.put(IWebModel.class, new WebModelProcessor());
        PROCESSORS.put(IWebProject.class, new WebProjectProcessor());
        PROCESSORS.put(IComment.class, new CommentProcessor());
        PROCESSORS.put(ITable.class, new TableProcessor());
        PROCESSORS.put(ITrigger.class, new TriggerProcessor());
        PROCESSORS.put(IVariable.class, new VariableProcessor());
        PROCESSORS.put(IWebServiceProvider.class, new WebServiceProviderProcessor());
        PROCESSORS.put(IConditionExpression.class, new ConditionExpressionProcessor());
        PROCESSORS.put(IContextParameter.class, new ContextParameterProcessor());
        PROCESSORS.put(IConditionalAttributeVisibility.class,
                new ConditionalVisibilityProcessor());
        PROCESSORS.put(IConditionalFieldVisibility.class,
                new ConditionalVisibilityProcessor());
        PROCESSORS.put(IConditionalLinkVisibility.class,
                new ConditionalVisibilityProcessor());
        PROCESSORS.put(IConditionalUnitVisibility.class,
                new ConditionalVisibilityProcessor());
        PROCESSORS.put(IConditionalGridVisibility.class,
                new ConditionalVisibilityProcessor());
        PROCESSORS.put(IConditionalCellVisibility.class,
                new ConditionalVisibilityProcessor());
        PROCESSORS.put(IConditionalFieldDisable.class,
                new ConditionalVisibilityProcessor());
        PROCESSORS.put(IConditionalLinkDisable.class,
                new ConditionalVisibilityProcessor());
        PROCESSORS.put(ISubVRule.class, new SubVRuleProcessor());
        PROCESSORS.put(IVRule.class, new VRuleProcessor());
        PROCESSORS.put(IBPMResources.class, new BPMResourcesProcessor());
        PROCESSORS.put(IBPMResource.class, new BPMResourceProcessor());
        PROCESSORS.put(IRunningProfiles.class, new RunningProfilesProcessor());
        PROCESSORS.put(IRunningProfile.class, new RunningProfileProcessor());
    }

    // Container processors below only descend into their children; they never yield a result themselves.

    private static final class DBMetaDataProcessor extends ElementProcessor {
        private DBMetaDataProcessor() {
            super();
        }

        @Override
        public List<? extends IMFElement> getChildren(IWebMLElement elem) {
            List<IWebMLElement> children = new ArrayList<IWebMLElement>();
            IDBMetaData dbMetaData = (IDBMetaData) elem;
            children.addAll(dbMetaData.getStoredProcedureList());
            children.addAll(dbMetaData.getTableList());
            children.addAll(dbMetaData.getPropertyList());
            // getComment() may supply null. doSearch skips it because null fails the IWebMLElement
            // check.
            children.add(dbMetaData.getComment());
            return children;
        }

        @Override
        public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
                SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
            return null;
        }
    }

    private static final class RowProcessor extends ElementProcessor {
        private RowProcessor() {
            super();
        }

        @Override
        public List<? extends IMFElement> getChildren(IWebMLElement elem) {
            List<IWebMLElement> children = new ArrayList<IWebMLElement>();
            IRow row = (IRow) elem;
            children.addAll(row.getCellList());
            children.addAll(row.getPropertyList());
            children.add(row.getComment());
            return children;
        }

        @Override
        public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
                SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
            return null;
        }
    }

    private static final class ServiceDataProvidersProcessor extends ElementProcessor {
        private ServiceDataProvidersProcessor() {
            super();
        }

        @Override
        public List<? extends IMFElement> getChildren(IWebMLElement elem) {
            IServiceDataProviders serviceDataProviders = (IServiceDataProviders) elem;
            // The 2 is only an initial capacity; the list grows to hold all providers, properties
            // and the comment. Child order only affects visiting order, since results are sorted
            // later.
            List<IWebMLElement> children = new ArrayList<IWebMLElement>(2);
            children.addAll(serviceDataProviders.getSMTPServerList());
            children.addAll(serviceDataProviders.getWebServiceProviderList());
            children.addAll(serviceDataProviders.getServiceDataProviderList());
            children.addAll(serviceDataProviders.getPropertyList());
            children.add(serviceDataProviders.getComment());
            return children;
        }

        @Override
        public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
                SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
            return null;
        }
    }

    private static final class BPMResourcesProcessor extends ElementProcessor {
        private BPMResourcesProcessor() {
            super();
        }

        @Override
        public List<? extends IMFElement> getChildren(IWebMLElement elem) {
            // Returns the model's own list. doSearch only iterates it, so the traversal must not
            // modify it.
            return ((IBPMResources) elem).getBPMResourceList();
        }

        @Override
        public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
                SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
            return null;
        }
    }

    private static final class RunningProfilesProcessor extends ElementProcessor {
        private RunningProfilesProcessor() {
            super();
        }

        @Override
        public List<? extends IMFElement> getChildren(IWebMLElement elem) {
            return ((IRunningProfiles) elem).getRunningProfileList();
        }

        @Override
        public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
                SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
            return null;
        }
    }

}
