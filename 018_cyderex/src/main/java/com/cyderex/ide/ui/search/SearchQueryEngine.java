/*
 * Runs a search over the web-model projects named in a query and collects the matching model
 * elements for each project. search() visits each project, loads the root of its Model.wr file,
 * picks either that root or a selected element as the start, and passes it to doSearch. doSearch
 * either runs the pattern as an XPath query or walks the model tree through ElementProcessor
 * objects looked up by element type in the static PROCESSORS map. Each processor decides which
 * children to descend into and which attributes, texts or property-described values to compare,
 * according to the SearchFor and LimitTo settings. Hits are sorted into a SearchResultProject, and
 * only projects with hits are handed to the query's SearchResult once every project is done.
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
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;

/**
 * One engine wraps one query. resultProjects is never cleared, so a second call to search()
 * appends to the projects already collected and passes the grown list to the SearchResult again.
 */
public class SearchQueryEngine {

    /**
     * The constructor only keeps the query. Pattern data and the result object are read from it
     * when search() runs, so changes made to the query in between still take effect.
     */
    public SearchQueryEngine(SearchQuery query) {
        this.query = query;
    }

    /**
     * Projects are searched in the order the pattern data lists them. A CoreException from any
     * project ends the loop early, and then setResultProjects is never reached for this run,
     * because it only runs after the loop completes.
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
            // Model.wr is looked up at the project root. getFile only builds a resource handle, so
            // the isAccessible check below is what decides whether the file exists and can be
            // read.
            IFile projectFile = project.getFile("Model.wr");
            if (!projectFile.isAccessible()) {
                return;
            }
            SearchPatternData patternData = query.getPatternData();
            // The plugin may already hold a model for this file. When it does not give back an
            // IWebProject root (null included), the file is parsed again through the persister
            // registered as webml. Only a failure of that second read is turned into an exception.
            IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
            if (!(root instanceof IWebProject)) {
                try {
                    root = MFRegistry.getModelPersister("webml").readModel(projectFile, null).rootElement;
                } catch (MFException e) {
                    // The MFException is wrapped in a CoreException with severity IStatus.ERROR,
                    // so the caller gets the read failure instead of an empty result.
                    throw new CoreException(
                            new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Search Problems", e));
                }
            }
            List<AbstractSearchResultElement> resultElements =
                    new ArrayList<AbstractSearchResultElement>();
            // Both ways of loading must give a root that is an IWebMLElement, or this unchecked
            // cast throws ClassCastException before any matching starts.
            IWebMLElement startingElement = (IWebMLElement) root;
            // With selection scope the start moves to the element that the stored XPath names. If
            // the path is null, matches nothing, or names something that is not an IWebMLElement,
            // the search quietly starts from the root, so a stale selection widens the search to
            // the whole project.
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
            // The SearchResultProject exists before the walk because doSearch hands it to every
            // result as that result's container. Results are therefore tied to their project entry
            // before the entry holds them.
            SearchResultProject resultProject = new SearchResultProject(project);
            doSearch(project, startingElement, resultElements, resultProject);
            // A project without hits gets no entry at all. Hits are sorted with the shared
            // comparator and then copied into a list of the interface type that
            // SearchResultProject stores.
            if (!resultElements.isEmpty()) {
                Collections.sort(resultElements, AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);
                resultProject.setResultElements(new ArrayList<ISearchResultElement>(resultElements));
                resultProjects.add(resultProject);
            }
            return;
        }
    }

    /**
     * The lookup uses getPublicType() rather than getClass(), so the map keys are the model
     * interfaces and not implementation classes. A null element, or a type with no entry, gives
     * null, and doSearch then neither matches that element nor descends into it. The method is
     * static so the layout processors can also resolve the processor of an element they reference.
     */
    private static ElementProcessor retrieveProcessor(IMFElement element) {
        ElementProcessor processor = null;
        if (element != null) {
            processor = PROCESSORS.get(element.getPublicType());
        }
        return processor;
    }

    /**
     * Walks depth first from elem, in the order each processor returns children, and appends hits
     * to resultElements. The same container is passed to every result. In XPath mode only this
     * first call does work, because the query itself reaches the descendants and there is no
     * recursion.
     */
    private void doSearch(IProject project, IWebMLElement elem,
            List<AbstractSearchResultElement> resultElements,
            SearchResultElementsContainer searchResultElementsContainer) {
        ElementProcessor processor = retrieveProcessor(elem);
        SearchPatternData data = query.getPatternData();
        // XPath mode takes precedence over the processors: the pattern is run as a path and is
        // never compared against attribute values.
        if (data.isXPath()) {
            // Any Throwable from building or running the query is caught by the empty handler
            // below. An invalid path therefore ends this project's search with whatever results
            // were added before the failure, and nothing is reported to the caller.
            try {
                String xPath = "";
                // With selection scope, a leading dot makes the path relative, so the pattern
                // //page becomes .//page and only finds pages under elem. In other scopes the
                // pattern stays as typed, and a path that starts with a slash is evaluated from
                // the document root, as XPath defines.
                if (data.getScope() == SearchPatternData.Scope.SELECTION) {
                    xPath = ".";
                }
                xPath = xPath + data.getCurrentPattern();
                List<? extends IWebMLElement> result = elem.selectElements(xPath);
                for (Iterator<? extends IWebMLElement> iter = result.iterator(); iter.hasNext();) {
                    IWebMLElement element = iter.next();
                    // Every node the query returns becomes a result as it is. There is no
                    // duplicate check here, unlike the processor branch below.
                    resultElements
                            .add(new SearchResultElement(project, element, searchResultElementsContainer));
                }
                return;
            } catch (Throwable e) {}
        } else if (processor != null) {
            // The processor decides whether elem, or an element it stands for, is a hit. The
            // contains check keeps out a result equal to one already listed. This matters for
            // processors that report a parent (join columns, comments) and for elements that the
            // walk reaches twice.
            AbstractSearchResultElement resultElem =
                    processor.getResultElement(project, elem, query.getPatternData(),
                            searchResultElementsContainer);
            if (resultElem != null && !resultElements.contains(resultElem)) {
                resultElements.add(resultElem);
            }
            // A null child list marks a leaf. Entries that are not IWebMLElement are skipped by
            // the instanceof test. That includes null entries, which processors can add through
            // single-valued getters such as getComment() or getGrid().
            List<? extends IMFElement> children = processor.getChildren(elem);
            if (children != null) {
                for (IMFElement child : children) {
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
     * Returns a new array in which each name equal to the attrName of some
     * VisibilityConditionTypes.Type is directly followed by the same name with the suffix
     * Variable. Other names keep their order. If X is such an attrName, {id, X, name} becomes {id,
     * X, XVariable, name}. The input is copied first and never changed, so the shared constant
     * arrays can be passed in.
     */
    private static String[] addBooleanVariables(String atts[]) {
        List<String> newAtts = new ArrayList<String>(Arrays.asList(atts));
        int count = newAtts.size();
        // Walking from the last index down means an insertion at i + 1 only shifts entries already
        // visited. The loop never meets an inserted name, and count, taken before the loop, stays
        // valid for the indices still to visit.
        for (int i = count - 1; i >= 0; i--) {
            String name = newAtts.get(i);
            VisibilityConditionTypes.Type types[] = VisibilityConditionTypes.Type.values();
            int typeIndex = 0;
            for (int length = types.length; typeIndex < length; typeIndex++) {
                VisibilityConditionTypes.Type t = types[typeIndex];
                if (t.attrName.equals(name)) {
                    newAtts.add(i + 1, name + "Variable");
                    // break stops at the first matching type, so a name gains at most one
                    // companion even if several types share its attrName.
                    break;
                }
            }

        }

        // An empty input gives an empty array. Processors that choose an empty list for
        // DECLARATIONS still end up with nothing to search, so those cases never match.
        return newAtts.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * Maps each model interface, as returned by getPublicType(), to the processor for elements of
     * that type. It is filled once in the static block and only read afterwards. No processor
     * class has instance fields, so the shared instances serve every engine and every search.
     */
    private static final Map<Class<? extends IMFElement>, ElementProcessor> PROCESSORS =
            new HashMap<Class<? extends IMFElement>, ElementProcessor>();
    /**
     * Projects with at least one hit, in the order they were searched. The list grows across calls
     * to search().
     */
    private List<SearchResultProject> resultProjects = new ArrayList<SearchResultProject>();
    /**
     * Supplies the pattern data (projects, scope, pattern, SearchFor, LimitTo, XPath, exact-match
     * and case flags) and the SearchResult that receives resultProjects.
     */
    private SearchQuery query;

    static {
        // Several interfaces share a processor class. The three link kinds use
        // GenericLinkProcessor, both relationship roles use RelationshipRoleProcessor, content and
        // operation units use UnitProcessor, and the eight conditional visibility or disable kinds
        // use ConditionalVisibilityProcessor. A type missing here is neither matched nor descended
        // into, so a new model type needs both an entry here and a parent processor whose
        // getChildren lists it.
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
            // Visits stored procedures and tables first, then properties and the comment. Only the
            // first two have processors that can match, on schema under SearchFor ALL.
            List<IWebMLElement> children = new ArrayList<IWebMLElement>();
            IDBMetaData dbMetaData = (IDBMetaData) elem;
            children.addAll(dbMetaData.getStoredProcedureList());
            children.addAll(dbMetaData.getTableList());
            children.addAll(dbMetaData.getPropertyList());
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
            // Cells are the row's structured children. Each one goes through CellProcessor, which
            // matches on label and layout attributes rather than on name.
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
            // Collects the three provider kinds so that their own processors see them. Service
            // data providers are also searched through their unit properties. The capacity of 2 is
            // only a starting size; the list grows as needed.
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
            // The model's own list is returned directly. doSearch only iterates over it and never
            // changes it.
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
            // Like the BPM resource container, this returns the model's list unchanged for
            // iteration only.
            return ((IRunningProfiles) elem).getRunningProfileList();
        }

        @Override
        public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
                SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
            return null;
        }
    }



	/**
	 * Base of every per-type processor. getChildren tells doSearch where to descend, and
	 * getResultElement tells it whether the element, or an element it stands for, is a hit. Every
	 * attribute check in the subclasses ends in the single-name searchAttribute, because the array
	 * variant is final and calls it for each name. Overriding that one method therefore changes
	 * every check in a subclass.
	 */
	private abstract static class ElementProcessor {
		/**
		 * Return null for a leaf. A returned list may hold nulls or entries that are not web-model
		 * elements; doSearch skips those.
		 */
		public abstract List<? extends IMFElement> getChildren(IWebMLElement elem);

		/**
		 * Return null for no hit. The returned result need not wrap elem: some processors report
		 * the parent instead. project may be null when a caller only tests whether a result
		 * exists, as the layout processors do.
		 */
		public abstract AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer);

		protected boolean searchAttribute(IWebMLElement elem, String attrName, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String value = elem.valueOf('@' + attrName);
			for (String pattern : getPatterns(data, elem.getRootElement())) {
				if (data.getSearchFor() == SearchPatternData.SearchFor.IDENTIFIER
						|| data.getSearchFor() == SearchPatternData.SearchFor.ALL)
					value = MFElementHelper.getFinalId(value);
				if (evaluate(value, pattern, data.isExactMatch(), data.isCaseSensitive()))
					return true;
			}
			return false;
		}

		/**
		 * Shared attribute-name lists. Callers only read them or pass them to ArrayUtils.addAll
		 * and addBooleanVariables, which both build new arrays, so their contents stay as
		 * declared.
		 */
		protected static final String[] ID_NAME = new String[] { "id", "name" };

		protected static final String[] ID = new String[] { "id" };

		protected static final String[] NAME = new String[] { "name" };

		/**
		 * Builds the patterns to try. Identifier searches split the pattern at each | into
		 * alternatives, name searches use it whole, and ALL does both. For a|b, IDENTIFIER gives
		 * {a, b}, NAME gives {a|b}, and ALL gives {a, b, a|b}.
		 */
		protected static final String[] getPatterns(SearchPatternData data, IMFRootElement rootElement) {
			SearchPatternData.SearchFor searchFor = data.getSearchFor();
			List<String> list = new ArrayList<String>();
			if (SearchPatternData.SearchFor.IDENTIFIER.equals(searchFor)
					|| SearchPatternData.SearchFor.ALL.equals(searchFor)) {
				String[] arrayOfString;
				// StringUtils.split treats each | as a separator and drops empty pieces, so a||b
				// also yields just a and b.
				int j = (arrayOfString = StringUtils.split(data.getCurrentPattern(), "|")).length;
				for (int i = 0; i < j; i++) {
					String splitPattern = arrayOfString[i];
					list.add(splitPattern);
				}
			}
			// Adding the unsplit pattern under ALL lets a name that itself contains | still match
			// as a whole.
			if (SearchPatternData.SearchFor.NAME.equals(searchFor) || SearchPatternData.SearchFor.ALL.equals(searchFor))
				list.add(data.getCurrentPattern());
			return list.toArray(new String[0]);
		}

		/**
		 * Two flags give four modes. An exact search compares the whole value; otherwise a
		 * substring is enough. The case-insensitive forms use equalsIgnoreCase or lower-case both
		 * sides. For value OrderPage and pattern order, only the non-exact, case-insensitive mode
		 * returns true. The pattern OrderPage passes in all four modes.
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

		/**
		 * Compares the element's text content instead of an attribute, using the same patterns and
		 * modes. A null element, such as an absent text child, is simply no match. getFinalId is
		 * not applied here, even for identifier searches.
		 */
		protected final boolean searchText(IWebMLElement elem, SearchPatternData data) {
			if (elem == null)
				return false;
			String text = elem.getText();
			for (String pattern : getPatterns(data, elem.getRootElement()))
				if (evaluate(text, pattern, data.isExactMatch(), data.isCaseSensitive()))
					return true;
			return false;
		}

		/**
		 * Tries the names in order and stops at the first hit. An empty array never matches, which
		 * is how several processors switch a case off for DECLARATIONS. Each name goes through the
		 * single-name searchAttribute, so a subclass override of that method applies here as well.
		 */
		protected final boolean searchAttribute(IWebMLElement elem, String[] attrNames, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			for (String attrName : attrNames) {
				if (searchAttribute(elem, attrName, data, searchResultElementsContainer))
					return true;
			}
			return false;
		}

		/**
		 * Compares the patterns with a value holding several tokens separated by any of
		 * splitSeparatorChars. An exact search needs a whole token to equal the pattern; a
		 * non-exact search looks for a substring in the unsplit value. With value ent1.att2 and
		 * separator '.', an exact search for att2 matches but one for ent1.att2 does not, and a
		 * non-exact search for t1.a matches. Unlike searchAttribute, the value is not passed
		 * through getFinalId.
		 */
		protected final boolean searchAttributes(String attributeValue, SearchPatternData data,
				String splitSeparatorChars, IMFRootElement rootElement) {
			String[] values = StringUtils.split(attributeValue, splitSeparatorChars);
			for (String pattern : getPatterns(data, rootElement))
				if (data.isExactMatch()) {
					if (!data.isCaseSensitive()) {
						for (String value : values) {
							if (value.equalsIgnoreCase(pattern))
								return true;
						}
						// Once no token matched this pattern ignoring case, continue moves on to
						// the next pattern and skips the case-sensitive test below.
						continue;
					}
					// ArrayUtils.contains compares with equals, so this is the case-sensitive
					// whole-token test.
					if (ArrayUtils.contains(values, pattern))
						return true;
				} else if (data.isCaseSensitive()) {
					// The non-exact forms test the full attribute value, separators included, so a
					// pattern spanning two tokens can match.
					if (attributeValue.contains(pattern))
						return true;
				} else if (attributeValue.toLowerCase().contains(pattern.toLowerCase())) {
					return true;
				}
			return false;
		}
	}

	/**
	 * The data model has no id test. It matches only through its name or its db:database
	 * reference.
	 */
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

		/**
		 * NAME compares name. IDENTIFIER with DECLARATIONS gets an empty list and never matches,
		 * while REFERENCES and LimitTo ALL test db:database. SearchFor ALL also tests only
		 * db:database, not name.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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

		/**
		 * Identifier searches test id unless the limit is REFERENCES, in which case a package
		 * never matches. SearchFor ALL tests id and name.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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
	 * Extending AbstractDataModelElementProcessor means derivationQuery is first checked word by
	 * word with each pattern.
	 */
	private static final class EntityProcessor extends AbstractDataModelElementProcessor {
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			IEntity entity = (IEntity) elem;
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			children.addAll(entity.getAttributeList());
			children.add(entity.getGeneralization());
			children.addAll(entity.getPropertyList());
			children.add(entity.getComment());
			return children;
		}

		/**
		 * For IDENTIFIER the limit picks the attributes: DECLARATIONS tests only id, REFERENCES
		 * tests db:database and derivationQuery, and LimitTo ALL tests all three. SearchFor ALL
		 * adds name and the db:schema and db:table mappings, but leaves derivationQuery out.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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

		/**
		 * The project root never matches on name or for DECLARATIONS. Identifier searches with
		 * REFERENCES or LimitTo ALL, and SearchFor ALL, fall through to the single db:jobDatabase
		 * test below.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS))
					return null;
				break;
			case NAME:
				return null;
			default:
				break;
			}
			// A new array is built on each call, so the shared constants are never involved here.
			if (searchAttribute(elem, new String[] { "db:jobDatabase" }, data, searchResultElementsContainer))
				return new SearchResultElement(project, elem, searchResultElementsContainer);
			return null;
		}
	}

	/**
	 * Adds word-boundary matching for the derivationQuery attribute to entities, relationship
	 * roles and attributes. Every other attribute behaves as in ElementProcessor.
	 */
	private abstract static class AbstractDataModelElementProcessor extends ElementProcessor {
		/**
		 * Declared final so subclasses keep this rule. Each pattern is tried word by word on
		 * derivationQuery. A value that fails that check still goes through the ordinary
		 * comparison in the super call, so the word check can only add hits. The word check is
		 * case-sensitive and ignores the exact-match flag.
		 */
		public final boolean searchAttribute(IWebMLElement elem, String attrName, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			if (attrName.equals("derivationQuery"))
				for (String pattern : getPatterns(data, elem.getRootElement())) {
					if (searchDerivationQuery(elem.valueOf('@' + attrName), pattern))
						return true;
				}
			return super.searchAttribute(elem, attrName, data, searchResultElementsContainer);
		}

		// Matches the pattern only where it is not joined to letters or digits on either side.
		private boolean searchDerivationQuery(String derivation, String pattern) {
			// Looks at the first occurrence and the characters on each side of it. For derivation
			// self.total + x and pattern total, the hit at 5 has '.' before it and a space after
			// it, so it matches. For Order.orderId and pattern order, the hit at 6 is followed by
			// I, so the search continues in Id and fails.
			int index = derivation.indexOf(pattern);
			int patternLength = pattern.length();
			int derivationLegth = derivation.length();
			int afterIndex = index + patternLength;
			if (index != -1) {
				// A string edge is given as '.', a character that is neither letter nor digit, so
				// a pattern at the very start or end counts as bounded on that side.
				char before = (index != 0) ? derivation.charAt(index - 1) : '.';
				char after = (afterIndex < derivationLegth) ? derivation.charAt(afterIndex) : '.';
				if (!Character.isLetterOrDigit(before) && !Character.isLetterOrDigit(after))
					return true;
				// Only text after the rejected occurrence is searched again. Each step shortens
				// the string, so the recursion ends, and once nothing is left after the hit the
				// result is false.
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

		/**
		 * Only identifier searches limited to REFERENCES, and SearchFor ALL, test superEntity and
		 * db:database. DECLARATIONS, LimitTo ALL and NAME searches never match a generalization.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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


  private static final class RelationshipProcessor
      extends
        ElementProcessor {

    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      IRelationship relationship = (IRelationship) elem;
      List<IWebMLElement> children = new ArrayList<IWebMLElement>();
      children.add(relationship.getRelationshipRole1());
      children.add(relationship.getRelationshipRole2());
      children.addAll(relationship.getPropertyList());
      children.add(relationship.getComment());
      return children;
    }

    /**
     * Uses the same attribute choice as entities, without derivationQuery: DECLARATIONS tests id,
     * REFERENCES tests db:database, and LimitTo ALL tests both. Because this class extends
     * ElementProcessor directly, no word-boundary check applies.
     */
    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement relationship, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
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
          String[] attributes = (String[]) ArrayUtils.addAll(ID_NAME,
            new String[] {"db:database", "db:schema", "db:table"});
          if (searchAttribute(relationship, attributes, data,
            searchResultElementsContainer)) {
            return new SearchResultElement(project, relationship,
              searchResultElementsContainer);
          }
          break;
      }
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

    /**
     * REFERENCES returns null at once. DECLARATIONS and LimitTo ALL test only id. SearchFor ALL
     * adds name and the plain schema attribute.
     */
    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement database, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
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


  private static final class StoredProcedureProcessor
      extends
        ElementProcessor {

    /**
     * A null child list makes stored procedures leaves for doSearch.
     */
    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      return null;
    }

    /**
     * Only SearchFor ALL can match, and only on schema. The switch has no other case, so
     * identifier and name searches return null.
     */
    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement storedProcedure, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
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

  private static final class JoinColumnProcessor extends ElementProcessor {

    /**
     * Join columns are leaves; their matches surface on the parent instead.
     */
    @Override
    public List<? extends IMFElement> getChildren(IWebMLElement elem) {
      return null;
    }

    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement column, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      // NAME and ALL share one branch by fall-through. The cast below requires the parent to be a
      // web-model element.
      switch (data.getSearchFor()) {
        case NAME:
        case ALL:
          // a matching join column is reported through its parent element
          if (searchAttribute(column, NAME, data, searchResultElementsContainer)) {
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
      // Tables are leaves and are searched only for their schema.
      return null;
    }

    /**
     * As with stored procedures, only SearchFor ALL on schema can match.
     */
    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement table, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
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
      IDeploymentConfiguration deploymentConfiguration = (IDeploymentConfiguration) elem;
      children.addAll(deploymentConfiguration.getDatabaseConfigurationList());
      children.addAll(deploymentConfiguration.getSMTPServerConfigurationList());
      children.addAll(deploymentConfiguration.getPropertyList());
      children.add(deploymentConfiguration.getComment());
      return children;
    }

    /**
     * Declaration-only rules: REFERENCES never matches, DECLARATIONS and LimitTo ALL test id, NAME
     * tests name, and SearchFor ALL tests both.
     */
    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement deploymentConfiguration, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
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

    /**
     * Uses the same declaration-only rules as deployment configurations. Deployment tasks are
     * searched as children.
     */
    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement deploymentPlan, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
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
      // An empty list rather than null. doSearch treats both as nothing to descend into.
      return new ArrayList<IWebMLElement>();
    }

    /**
     * Deployment tasks follow the same declaration-only rules as their plan.
     */
    @Override
    public AbstractSearchResultElement getResultElement(IProject project,
      IWebMLElement deploymentTask, SearchPatternData data,
      SearchResultElementsContainer searchResultElementsContainer) {
      switch (data.getSearchFor()) {
        case IDENTIFIER:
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

	
	private static final class WebModelProcessor extends ElementProcessor {
		public List<? extends IMFElement> getChildren(IWebMLElement e) {
			IWebModel model = (IWebModel) e;
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(model.getSiteViewList());
			children.addAll(model.getServiceViewList());
			children.addAll(model.getModuleViewList());
			children.addAll(model.getPropertyList());
			children.addAll(model.getConditionExpressionList());
			children.addAll(model.getContextParameterList());
			// Besides the typed lists, selectElements(layout:*) brings in every child with the
			// layout prefix, so layout elements reach their own processors without a typed getter.
			children.addAll(model.selectElements("layout:*"));
			children.add(model.getComment());
			return children;
		}
		
		/**
		 * A web model never matches by name. SearchFor ALL tests the layout style, layout and
		 * condition attributes plus companions from addBooleanVariables. For IDENTIFIER,
		 * DECLARATIONS ends with an empty list and never matches, while REFERENCES and LimitTo ALL
		 * test the seven condition attributes with companions. The model's own id is never tested.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				String[] atts1 = new String[] {"layout:style", "layout:pageLayout", "layout:gridLayout",
						"layout:cellLayout", "layout:frameLayout", "layout:attributeLayout",
						"layout:fieldLayout", "layout:linkLayout", "layout:linkDisableCondition",
						"layout:linkVisibilityCondition", "layout:fieldDisableCondition",
						"layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition",
						"layout:gridVisibilityCondition", "layout:cellVisibilityCondition"};
				atts1 = addBooleanVariables(atts1);
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				break;
			case IDENTIFIER:
				String[] atts2 = new String[] {};
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)) {
					atts2 = new String[] {};
				} else {
					atts2 = new String[] {"layout:linkDisableCondition", "layout:linkVisibilityCondition",
							"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
							"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", 
							"layout:cellVisibilityCondition"};
				}
				atts2 = addBooleanVariables(atts2);
				if (searchAttribute(elem, atts2, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
	private static final class SiteViewProcessor extends ElementProcessor {
		public List<? extends IMFElement> getChildren(IWebMLElement e) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ISiteView sv = (ISiteView) e;
			children.addAll(sv.getAreaList());
			children.addAll(sv.getPageList());
			children.addAll(sv.getOperationGroupList());
			children.addAll(sv.getOperationUnitList());
			children.addAll(sv.getMasterPageList());
			children.addAll(sv.getPropertyList());
			// Layout children are pulled in by prefix, as for the web model.
			children.addAll(sv.selectElements("layout:*"));
			children.add(sv.getComment());
			return children;
		}
        
		/**
		 * Unlike the web model, a site view also matches on its id and name.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				String[] atts1 = new String[] {"layout:style", "layout:pageLayout", "layout:gridLayout",
						"layout:cellLayout", "layout:frameLayout", "layout:attributeLayout",
						"layout:fieldLayout", "layout:linkLayout", "layout:linkDisableCondition",
						"layout:linkVisibilityCondition", "layout:fieldDisableCondition",
						"layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition",
						"layout:gridVisibilityCondition", "layout:cellVisibilityCondition"};
				// id and name go in front of the layout names before companions are added, so the
				// final order is id, name, then each layout name followed by its companion where
				// one applies.
				atts1 = (String[]) ArrayUtils.addAll(ElementProcessor.ID_NAME, atts1);
				atts1 = addBooleanVariables(atts1);
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, ElementProcessor.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] atts2 = new String[] {};
				// DECLARATIONS tests id, REFERENCES tests the seven conditions with companions,
				// and LimitTo ALL tests both.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)) {
					atts2 = ElementProcessor.ID;
				} else {
					atts2 = new String[] {"layout:linkDisableCondition", "layout:linkVisibilityCondition",
							"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
							"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", 
							"layout:cellVisibilityCondition"};
				}
				atts2 = addBooleanVariables(atts2);
				// For LimitTo ALL, id is appended after addBooleanVariables has run, so it ends up
				// last and never gets a companion.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.ALL)) {
					atts2 = (String[]) ArrayUtils.addAll(atts2, ElementProcessor.ID);
				}
				if (searchAttribute(elem, atts2, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
	private static final class SMTPServerConfigurationProcessor extends ElementProcessor {

		public List<? extends IMFElement> getChildren(IWebMLElement e) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			ISMTPServerConfiguration smtpServerConfiguration = (ISMTPServerConfiguration)e;
			children.addAll(smtpServerConfiguration.getPropertyList());
			children.add(smtpServerConfiguration.getComment());
			return children;
		}
		
		/**
		 * Identifier searches follow the limit: DECLARATIONS tests id, REFERENCES tests the
		 * smtpServer reference, and LimitTo ALL tests both. NAME and SearchFor ALL compare name,
		 * and id with name, as usual.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				if (searchAttribute(elem, ElementProcessor.ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] atts = (String[]) null;
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)) {
					atts = ElementProcessor.ID;
				} else if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					atts = new String[] {"smtpServer"};
				} else {
					atts = (String[]) ArrayUtils.addAll(ElementProcessor.ID, new String[] {"smtpServer"});
				}
				if (searchAttribute(elem, atts, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, ElementProcessor.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
	private static final class DatabaseConfigurationProcessor extends ElementProcessor {
		
		public List<? extends IMFElement> getChildren(IWebMLElement e) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IDatabaseConfiguration databaseConfiguration = (IDatabaseConfiguration)e;
			children.addAll(databaseConfiguration.getPropertyList());
			children.add(databaseConfiguration.getComment());
			return children;
		}
		
		/**
		 * SearchFor ALL tests id, name, schema and database.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				String[] atts1 = (String[]) ArrayUtils.addAll(ElementProcessor.ID_NAME, new String[] {"schema", "database"});
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, ElementProcessor.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] atts = (String[]) null;
				// Only REFERENCES tests the database reference. DECLARATIONS and LimitTo ALL both
				// take the else branch and test only id, so LimitTo ALL does not include the
				// database reference here.
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					atts = new String[] {"database"};
				} else {
					atts = ElementProcessor.ID;
				}
				if (searchAttribute(elem, atts, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	
    private static final class RelationshipRoleProcessor extends AbstractDataModelElementProcessor {

        public List<? extends IMFElement> getChildren(IWebMLElement e) {
            IRelationshipRole relationship = (IRelationshipRole)e;
            List<IWebMLElement> children = new ArrayList<IWebMLElement>();
            children.addAll(relationship.getJoinColumnList());
            children.addAll(relationship.getPropertyList());
            children.add(relationship.getComment());
            return children;
        }
    	
		/**
		 * The limits match those of entities, with derivationQuery checked word by word through
		 * AbstractDataModelElementProcessor. SearchFor ALL tests id, name and db:database only.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				String[] atts1 = (String[]) ArrayUtils.addAll(ElementProcessor.ID_NAME, new String[] {"db:database"});
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, ElementProcessor.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] ID_DATABASE = new String[]{};
				ID_DATABASE = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? ElementProcessor.ID : 
					(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) ? new String[] {"db:database", "derivationQuery"} : new String[] {"id", "db:database", "derivationQuery"});
				if (searchAttribute(elem, ID_DATABASE, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
    }
	
	private static final class AttributeProcessor extends AbstractDataModelElementProcessor {
    	
        public List<? extends IMFElement> getChildren(IWebMLElement e) {
            IAttribute attribute = (IAttribute)e;
            List<IWebMLElement> children = new ArrayList<IWebMLElement>();
            children.addAll(attribute.getJoinColumnList());
            children.addAll(attribute.getPropertyList());
            children.add(attribute.getComment());
            return children;
        }
        
		/**
		 * Like a relationship role, with subType added to the identifier reference attributes.
		 * SearchFor ALL also covers type, contentType and the db:schema, db:table and db:column
		 * mappings, but not derivationQuery.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case ALL:
				String[] atts1 = (String[]) ArrayUtils.addAll(ElementProcessor.ID_NAME, new String[] {"type", "contentType", "db:schema", "db:table", "db:column"});
				if (searchAttribute(elem, atts1, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case IDENTIFIER:
				String[] ID_DATABASE = new String[] {};
				ID_DATABASE = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? ElementProcessor.ID : (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) ? new String[] {"db:database", "derivationQuery", "subType"} : new String[] {"id", "db:database", "derivationQuery", "subType"});
				if (searchAttribute(elem, ID_DATABASE, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, ElementProcessor.NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}
	


	private static final class AreaProcessor extends ElementProcessor {
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();

			IArea area = (IArea) elem;

			// Nested areas are children, so the walk reaches areas at any depth through this same
			// processor.
			children.addAll(area.getAreaList());
			children.addAll(area.getPageList());
			children.addAll(area.getMasterPageList());
			children.addAll(area.getOperationGroupList());
			children.addAll(area.getOperationUnitList());
			children.addAll(area.getPropertyList());
			children.addAll(area.selectElements("layout:*"));
			children.add(area.getComment());

			return children;
		}

		/**
		 * Same rules as for site views: DECLARATIONS tests id, REFERENCES tests the condition
		 * attributes with companions, and LimitTo ALL tests both. SearchFor ALL tests id, name and
		 * every layout attribute with companions.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				att = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? ID
				: 
			        new String[] { 
					"layout:linkDisableCondition",
					"layout:linkVisibilityCondition",
					"layout:fieldDisableCondition",
					"layout:fieldVisibilityCondition",
					"layout:attributeVisibilityCondition",
					"layout:gridVisibilityCondition",
					"layout:cellVisibilityCondition"
					};
				att = addBooleanVariables(att);
				// id is appended after the companions are added, so for LimitTo ALL it comes last
				// and gets no companion.
				if (data.getLimitTo().equals(
						SearchPatternData.LimitTo.ALL)){
							att = (String[]) ArrayUtils.addAll(att, ID);
						}
				if (searchAttribute(elem, att, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:		
				att = (String[]) ArrayUtils.addAll(ID_NAME,	new String[] { "layout:style",
						"layout:pageLayout", "layout:gridLayout",
						"layout:cellLayout", "layout:frameLayout",
						"layout:attributeLayout", "layout:fieldLayout",
						"layout:linkLayout",		
						"layout:linkDisableCondition",
						"layout:linkVisibilityCondition",
						"layout:fieldDisableCondition",
						"layout:fieldVisibilityCondition",
						"layout:attributeVisibilityCondition",
						"layout:gridVisibilityCondition",
						"layout:cellVisibilityCondition"
						 });
				att = addBooleanVariables(att);	
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}
	}

	private static final class PortProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			IPort port = (IPort) elem;

			children.addAll(port.getOperationGroupList());
			children.addAll(port.getOperationUnitList());
			children.addAll(port.getPropertyList());
			children.add(port.getComment());

			return children;
		}

		/**
		 * Declaration-only rules: identifier searches test id unless the limit is REFERENCES.
		 * Adding an empty array with addAll just yields a copy of ID_NAME.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if ((!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}
	}

	private static final class JobProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {

			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			IJob job = (IJob) elem;

			children.addAll(job.getOperationGroupList());
			children.addAll(job.getOperationUnitList());
			// Triggers are children, so they are searched under their job.
			children.addAll(job.getTriggerList());
			children.addAll(job.getPropertyList());
			children.add(job.getComment());

			return children;
		}

		/**
		 * Same declaration-only rules as ports.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}
	}

	private static final class TriggerProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			ITrigger trigger = (ITrigger) elem;

			children.addAll(trigger.getPropertyList());
			children.add(trigger.getComment());

			return children;
		}

		/**
		 * Triggers use the same declaration-only rules as their job.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}

	}

	private static final class ModulePackageProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			IModulePackage modulePackage = (IModulePackage) elem;

			// Nested module packages are children, so the walk reaches packages at any depth.
			children.addAll(modulePackage.getModulePackageList());
			children.addAll(modulePackage.getContentModuleList());
			children.addAll(modulePackage.getOperationModuleList());
			children.addAll(modulePackage.getHybridModuleList());
			children.addAll(modulePackage.getPropertyList());
			children.add(modulePackage.getComment());

			return children;
		}

		/**
		 * Same declaration-only rules as ports and jobs.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}

	}

	private static final class ContentModuleProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
	
			IContentModule contentModule = (IContentModule) elem;				
			
			children.addAll(contentModule.getPageList());			
			
			children.addAll(contentModule.getAlternativeList());
			
			children.addAll(contentModule.getContentUnitList());
			
			children.addAll(contentModule.getPropertyList());
			
			children.addAll(contentModule.getVariableList());
			
			children.addAll(contentModule.getConditionExpressionList());			
			
			children.add(contentModule.getComment());

			return children;
		}

		/**
		 * Content modules use the same declaration-only rules. Their variables and condition
		 * expressions are searched as children.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}

	}

	private static final class OperationModuleProcessor extends ElementProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();

			IOperationModule operationModule = (IOperationModule) elem;

			children.addAll(operationModule.getOperationGroupList());
			children.addAll(operationModule.getOperationUnitList());
			children.addAll(operationModule.getPropertyList());
			children.add(operationModule.getComment());

			return children;
		}

		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] att;

			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))&&
						 searchAttribute(elem, ID, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			case ALL:
				att = (String[]) ArrayUtils.addAll(ID_NAME,
						new String[] { });
				if (searchAttribute(elem, att, data, searchResultElementsContainer))
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				break;				
			}
			return null;
		}

	}


	
	private final static class OperationGroupProcessor extends ElementProcessor {
		private OperationGroupProcessor() {
			super();
		}

		/**
		 * Raw types let lists of different element kinds go into one list; the unchecked warning
		 * is suppressed for that.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IOperationGroup og = (IOperationGroup)elem;
			out.addAll(og.getOperationUnitList());
			out.addAll(og.getPropertyList());
			out.add(og.getComment());
			return out;
		}

		/**
		 * Declaration-only rules: REFERENCES never matches, DECLARATIONS and LimitTo ALL test id,
		 * and NAME tests name.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer){
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				if(!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchAttribute(elem, ID, data, searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			// The ALL case has no break and reaches the final return null after a miss.
			case ALL:
				if(this.searchAttribute(elem, ID_NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
			}
			return null;
		}
	}
	
	private final static class AlternativeProcessor extends ElementProcessor {
		private AlternativeProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IAlternative alt = (IAlternative)elem;
			out.addAll(alt.getPageList());
			out.addAll(alt.getPropertyList());
			out.add(alt.getComment());
			return out;
		}

		/**
		 * Same declaration-only rules as operation groups.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer){
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				if(!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchAttribute(elem, ID, data, searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			// SearchFor ALL adds the defaultPage attribute to id and name.
			case ALL:
				if(this.searchAttribute(elem, (String[])ArrayUtils.addAll(ID_NAME, new String[] {"defaultPage"}), data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
			}
			return null;
		}
	}
	
	private final static class CustomLocationProcessor extends ElementProcessor {
		
		private CustomLocationProcessor() {
			super();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			ICustomLocation cl = (ICustomLocation)elem;
			out.addAll(cl.getLayoutAttributeList());
			out.addAll(cl.getLayoutFieldList());
			out.addAll(cl.getLayoutLinkList());
			out.addAll(cl.getLayoutUnitList());
			out.addAll(cl.getSubPageList());
			out.addAll(cl.getPropertyList());
			// The single grid is added with add, not addAll. A null there is filtered out later by
			// doSearch's instanceof check.
			out.add(cl.getGrid());
			out.add(cl.getComment());
			return out;
		}

		/**
		 * Identifier searches never match a custom location, because it has no id test.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer){
			switch(data.getSearchFor()) {
			// SearchFor ALL compares name and the layout attributes below, without Variable
			// companions.
			case IDENTIFIER:
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				if(this.searchAttribute(elem, 
						new String[] {"name", "layout:style", "layout:gridLayout", "layout:cellLayout", "layout:frameLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout"}
						, data, searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
			}
			return null;
		}
	}
	
	private final static class HybridModuleProcessor extends ElementProcessor {
		private HybridModuleProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IHybridModule dmodule = (IHybridModule)elem;
			out.addAll(dmodule.getAreaList());
			out.addAll(dmodule.getPageList());
			out.addAll(dmodule.getMasterPageList());
			out.addAll(dmodule.getOperationGroupList());
			out.addAll(dmodule.getOperationUnitList());
			out.addAll(dmodule.getPropertyList());
			out.add(dmodule.getComment());
			return out;
		}

		/**
		 * Same declaration-only rules as operation groups. addAll with an empty array only copies
		 * ID_NAME.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				if(!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchAttribute(elem, ID, data,searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				if(this.searchAttribute(elem, (String[])ArrayUtils.addAll(ID_NAME, new String[0]), data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
			}
			return null;
		}
	}

	/**
	 * Shared by pages and master pages for searching link sequences. getChildren does not list
	 * link sequences and they have no entry in PROCESSORS, so their attributes are only seen
	 * through this helper.
	 */
	private static abstract class GenericPageProcessor extends ElementProcessor {
		private GenericPageProcessor() {
			super();
		}

		/**
		 * True when any link sequence of the page matches any of the attributes, stopping at the
		 * first hit. It goes through searchAttribute, so identifier searches compare getFinalId
		 * values here too.
		 */
		public boolean searchInLinkSequences(IGenericPage gpage, String[] attributes, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			ILinkSequence linkSequence;
			for(Iterator iter = gpage.getLinkSequenceList().iterator();iter.hasNext();) {
				linkSequence = (ILinkSequence) iter.next();
				if(this.searchAttribute(linkSequence, attributes, data,searchResultElementsContainer)) return true;
			}
			return false;
		}
	}

	private final static class PageProcessor extends GenericPageProcessor {
		private PageProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IPage page = (IPage)elem;
			out.addAll(page.getAlternativeList());
			out.addAll(page.getContentUnitList());
			out.addAll(page.getPageList());
			// Outgoing links are children, so links are found under their source page.
			out.addAll(page.getOutgoingLinkList());
			out.addAll(page.getPropertyList());
			out.addAll(page.getVariableList());
			out.addAll(page.getConditionExpressionList());
			out.addAll(page.selectElements("layout:*"));
			out.add(page.getComment());
			return out;
		}

		/**
		 * For IDENTIFIER, DECLARATIONS tests id, REFERENCES tests the seven conditions with
		 * companions, and LimitTo ALL tests both.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] REF_CONDITION_;
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				REF_CONDITION_ = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)?ID
						:new String[] {"layout:linkDisableCondition", "layout:linkVisibilityCondition",
								"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
								"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition",
								"layout:cellVisibilityCondition"};
				REF_CONDITION_ = addBooleanVariables(REF_CONDITION_);
				// id is appended after the companions, so under LimitTo ALL it comes last and gets
				// no companion.
				if(data.getLimitTo().equals(SearchPatternData.LimitTo.ALL))
					REF_CONDITION_ = (String[])ArrayUtils.addAll(REF_CONDITION_, ID);
				if(this.searchAttribute(elem, REF_CONDITION_, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				// Link sequences are searched only under REFERENCES, on their links attribute.
				// LimitTo ALL relies on the attribute test above alone.
				if(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchInLinkSequences((IGenericPage)elem, new String[] {"links"}, data,searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME,
						new String [] {
								"layout:style", "layout:pageLayout",
								"layout:gridLayout", "layout:cellLayout", "layout:frameLayout",
								"layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout",
								"layout:linkDisableCondition", "layout:linkVisibilityCondition",
								"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
								"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition",
								"layout:cellVisibilityCondition"});
				elemAttributes = addBooleanVariables(elemAttributes);
				if(this.searchAttribute(elem, elemAttributes, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				// SearchFor ALL also tests id, name and links on each link sequence. A hit there
				// reports the page, not the sequence.
				if(this.searchInLinkSequences((IGenericPage)elem, (String[]) ArrayUtils.addAll(ID_NAME, new String[] {"links"}), data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			}
			return null;
		}
	}

	private final static class MasterPageProcessor extends GenericPageProcessor {
		private MasterPageProcessor() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List out = new ArrayList();
			IMasterPage page = (IMasterPage)elem;
			out.addAll(page.getAlternativeList());
			out.addAll(page.getContentUnitList());
			out.addAll(page.getPageList());
			out.addAll(page.getPropertyList());
			out.addAll(page.getVariableList());
			out.addAll(page.getConditionExpressionList());
			out.addAll(page.selectElements("layout:*"));
			out.add(page.getComment());
			return out;
		}

		/**
		 * Same rules as for pages. Master pages simply list no outgoing links among their
		 * children.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			String[] REF_CONDITION_;
			switch(data.getSearchFor()) {
			case IDENTIFIER:
				REF_CONDITION_ = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS)?ID
						:new String[] {"layout:linkDisableCondition", "layout:linkVisibilityCondition",
								"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
								"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition",
								"layout:cellVisibilityCondition"};
				REF_CONDITION_ = addBooleanVariables(REF_CONDITION_);
				if(data.getLimitTo().equals(SearchPatternData.LimitTo.ALL))
					REF_CONDITION_ = (String[])ArrayUtils.addAll(REF_CONDITION_, ID);
				if(this.searchAttribute(elem, REF_CONDITION_, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				if(data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES))
					if(this.searchInLinkSequences((IGenericPage)elem, new String[] {"links"}, data,searchResultElementsContainer))
						return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case NAME:
				if(this.searchAttribute(elem, NAME, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			case ALL:
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME,
						new String [] {
						"layout:style", "layout:pageLayout",
						"layout:gridLayout", "layout:cellLayout", "layout:frameLayout",
						"layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout",
						"layout:linkDisableCondition", "layout:linkVisibilityCondition",
						"layout:fieldDisableCondition", "layout:fieldVisibilityCondition",
						"layout:attributeVisibilityCondition", "layout:gridVisibilityCondition",
						"layout:cellVisibilityCondition"});
				elemAttributes = addBooleanVariables(elemAttributes);
				if(this.searchAttribute(elem, elemAttributes, data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				if(this.searchInLinkSequences((IGenericPage)elem, (String[]) ArrayUtils.addAll(ID_NAME, new String[] {"links"}), data,searchResultElementsContainer))
					return new SearchResultElement(project,elem,searchResultElementsContainer);
				return null;
			}
			return null;
		}
	}



	private static final class ModuleViewProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			IModuleView moduleView = (IModuleView)elem;
			children.addAll(moduleView.getModulePackageList());
			children.addAll(moduleView.getContentModuleList());
			children.addAll(moduleView.getOperationModuleList());
			children.addAll(moduleView.getHybridModuleList());
			children.addAll(moduleView.getPropertyList());
			children.add(moduleView.getComment());
			return children;
		}

		/**
		 * Same declaration-only rules as the module containers. Module packages and modules are
		 * searched as children.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) && searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}

	private static final class ServiceViewProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			IServiceView sv = (IServiceView)elem;
			children.addAll(sv.getPortList());
			children.addAll(sv.getJobList());
			children.addAll(sv.getPropertyList());
			children.add(sv.getComment());
			return children;
		}

		/**
		 * Same declaration-only rules. Ports and jobs are searched as children.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) && searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}

	
	private static final class PropertyProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// A property's only child is its comment, so a property holds no further structure for
			// the walk.
			List<IWebMLElement> children = new ArrayList<>();
			children.add(((IProperty)elem).getComment());
			return children;
		}

		/**
		 * Declaration-only rules for identifier searches.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES) && searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// SearchFor ALL also compares the value attribute, so property values can be found
				// by text.
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{"value"});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}

	private static final class LinkParameterProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<>();
			ILinkParameter link = (ILinkParameter)elem;
			children.addAll(link.getPropertyList());
			children.add(link.getComment());
			return children;
		}

		/**
		 * For IDENTIFIER, DECLARATIONS compares id like other elements. The other limits use
		 * searchParameter, which splits each value at dots, and then check the source again
		 * without a trailing Array.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				SearchPatternData.LimitTo limitTo = data.getLimitTo();
				if (limitTo.equals(SearchPatternData.LimitTo.DECLARATIONS)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				} else {
					// REFERENCES includes sourceLinkParameter, while LimitTo ALL puts id in its
					// place, so LimitTo ALL does not test sourceLinkParameter.
					String[] elemAttributes = limitTo.equals(SearchPatternData.LimitTo.REFERENCES) ? 
							new String[]{"source", "target", "blank", "sourceValue", "targetVariable", "sourceLinkParameter"} : 
							new String[]{"id", "source", "target", "blank", "sourceValue", "targetVariable"};
					if (searchParameter(elem, elemAttributes, data)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
					// Removing a trailing Array lets an exact search hit the last token. Source
					// ent1.attArray becomes ent1.att, whose tokens ent1 and att can each equal the
					// pattern, while the unstripped token attArray equals neither. Neither this
					// test nor searchParameter applies getFinalId.
					String sourceValue = StringUtils.removeEnd(elem.valueOf("@source"), "Array");
					if (searchAttributes(sourceValue, data, ".", elem.getRootElement())) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// SearchFor ALL tries three tests in turn: the whole-value test, which applies
				// getFinalId, then the dot-split test on every listed attribute, then the stripped
				// source.
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{"source", "target", "blank", "sourceValue", "targetVariable", "sourceLinkParameter"});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				if (searchParameter(elem, elemAttributes, data)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				String sourceValue = StringUtils.removeEnd(elem.valueOf("@source"), "Array");
				if (searchAttributes(sourceValue, data, ".", elem.getRootElement())) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				
				break;

			default:
				break;
			}
			return null;
		}
		
		/**
		 * Runs the dot-split test on each listed attribute and stops at the first hit. An empty
		 * name list never matches.
		 */
		protected final boolean searchParameter(IWebMLElement elem, String[] attrNames, SearchPatternData data) {
			for (String attrName : attrNames) {
				if (searchAttributes(elem.valueOf("@" + attrName), data, ".", elem.getRootElement())) {
					return true;
				}
			}
			return false;
		}
	}
	
	private static final class GenericLinkProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Link parameters are children, so they are searched under their link and matched by
			// LinkParameterProcessor.
			List<IWebMLElement> children = new ArrayList<>();
			IGenericLink link = (IGenericLink)elem;
			children.addAll(link.getLinkParameterList());
			children.addAll(link.getPropertyList());
			children.add(link.getComment());
			return children;
		}

		/**
		 * REFERENCES tests codeRef and ajaxComputedUnits, while DECLARATIONS and LimitTo ALL test
		 * only id. SearchFor ALL tests all of these plus name, type and code.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, new String[]{"codeRef", "ajaxComputedUnits"}, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				} else {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = (String[])ArrayUtils.addAll(ID_NAME, new String[]{"type", "code", "codeRef", "ajaxComputedUnits"});
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}
	

	private static final class GridProcessor extends ElementProcessor {
		
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// A grid lists its layout-prefixed children and its properties, but no comment.
			List<IMFElement> children = new ArrayList<>();
			IGrid grid = (IGrid)elem;
			children.addAll(grid.selectElements("layout:*"));
			children.addAll(grid.getPropertyList());
			return children;
		}

		/**
		 * A grid never matches by name, and never for DECLARATIONS, because that limit gets an
		 * empty list. REFERENCES and LimitTo ALL test the condition attributes with companions.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : 
					new String[]{"layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", "layout:cellVisibilityCondition"};
				REF_CONDITION = addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				break;
			case ALL:
				String[] elemAttributes = new String[]{"layout:style", "layout:gridLayout", "layout:cellLayout", "layout:frameLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout", "layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", "layout:cellVisibilityCondition"};
				elemAttributes = addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;

			default:
				break;
			}
			return null;
		}
	}


	/**
	 * Cells are named by label, not by name. Their identifier searches follow the grid rules:
	 * nothing for DECLARATIONS, and the conditions with companions otherwise.
	 */
	@SuppressWarnings("unchecked")

	private static final class CellProcessor extends ElementProcessor {
		private CellProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ICell cell = (ICell) elem;
			children.addAll(cell.getPropertyList());
			children.add(cell.getComment());
			children.addAll(cell.selectElements("layout:*"));
			return children;
		}

		/**
		 * SearchFor ALL compares label together with the layout and condition attributes, with
		 * companions added.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : new String[] { "layout:linkDisableCondition", "layout:linkVisibilityCondition",
						"layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:gridVisibilityCondition", "layout:cellVisibilityCondition" };
				REF_CONDITION = SearchQueryEngine.addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, new String[] { "label" }, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:cellLayout", "layout:frameLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout",
						"layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition",
						"layout:gridVisibilityCondition", "layout:cellVisibilityCondition", };
				elemAttributes = SearchQueryEngine.addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class SubPageProcessor extends ElementProcessor {
		private SubPageProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ISubPage subPage = (ISubPage) elem;
			children.addAll(subPage.getPropertyList());
			children.add(subPage.getComment());
			children.addAll(subPage.selectElements("layout:*"));
			return children;
		}

		/**
		 * Sub-pages test layout:unitVisibilityCondition and the pageId reference instead of the
		 * grid and cell conditions. pageId goes through addBooleanVariables like the other names.
		 * NAME compares label.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : new String[] { "layout:linkDisableCondition",
						"layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:unitVisibilityCondition",
						"pageId" };
				REF_CONDITION = SearchQueryEngine.addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, new String[] { "label" }, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:cellLayout", "layout:attributeLayout", "layout:fieldLayout", "layout:linkLayout", "layout:linkDisableCondition",
						"layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:unitVisibilityCondition",
						"pageId" };
				elemAttributes = SearchQueryEngine.addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class WebServiceProviderProcessor extends ElementProcessor {
		private WebServiceProviderProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return new ArrayList<IMFElement>();
		}

		/**
		 * A leaf with declaration-only identifier rules. SearchFor ALL also compares wsdlURL.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = (String[]) ArrayUtils.addAll(ID_NAME, new String[] { "wsdlURL" });
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class RunningProfileProcessor extends ElementProcessor {
		private RunningProfileProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return new ArrayList<IMFElement>();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// ID_NAME is passed directly, which is fine because searchAttribute only reads the
				// array.
				String[] elemAttributes = ID_NAME;
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class BPMResourceProcessor extends ElementProcessor {
		private BPMResourceProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return new ArrayList<IMFElement>();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}

				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// Declaration-only identifier rules. SearchFor ALL also compares path and uuid.
				String[] elemAttributes = (String[]) ArrayUtils.addAll(ID_NAME, new String[] { "path", "uuid" });
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}



	/**
	 * Extends AbstractSubUnitProcessor to reuse its unit-property search. searchUnitProperties
	 * accepts IServiceDataProvider alongside units and sub-units.
	 */
	private static final class ServiceDataProviderProcessor extends AbstractSubUnitProcessor {
		private ServiceDataProviderProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			java.util.List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IServiceDataProvider serviceDataProvider = (IServiceDataProvider) elem;
			children.addAll(serviceDataProvider.getPropertyList());
			children.add(serviceDataProvider.getComment());
			return children;
		}

		/**
		 * IDENTIFIER follows the unit rules in getElementByIdentifier. SearchFor ALL tests id and
		 * name first, then the unit properties. A property hit only signals a match, and the
		 * provider itself is reported.
		 */
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				return getElementByIdentifier(project, elem, data, searchResultElementsContainer);
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				// cerco nelle properties
				java.util.List<AbstractSearchResultElement> elements = searchUnitProperties(project, elem, data, searchResultElementsContainer);
				// The list holds a null for each property that did not match, so it can be
				// non-empty without any hit. Only a non-null entry counts.
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					// rimuovo i risultati null
					for (AbstractSearchResultElement result : elements) {
						if (result != null) {
							notNullElements.add(result);
						}
					}
					if (!notNullElements.isEmpty()) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			}
			return null;
		}
	}

	private static final class SMTPServerProcessor extends ElementProcessor {
		private SMTPServerProcessor() {
		}

		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			return new ArrayList<IMFElement>();
		}

		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				if (!data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)) {
					if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				// Declaration-only identifier rules. SearchFor ALL also compares url, defaultFrom
				// and username.
				String[] elemAttributes = (String[]) ArrayUtils.addAll(ID_NAME, new String[] { "url", "defaultFrom", "username" });
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	/**
	 * Base of the layout unit, attribute, field and link processors. Each of these points at a
	 * model element through the attribute named by getRefAttributeName.
	 */
	private static abstract class AbstractLayoutElementProcessor extends ElementProcessor {
		private AbstractLayoutElementProcessor() {
		}

		/**
		 * Name of the attribute that holds the id of the referenced element, such as unitId for a
		 * layout unit.
		 */
		protected abstract String getRefAttributeName();

		/**
		 * A final override of the single-name check. The array variant used by getResultElement
		 * calls it for each name, so label checks reached through arrays get the fallback too.
		 */
		public final boolean searchAttribute(IWebMLElement elem, String attrName, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			if (super.searchAttribute(elem, attrName, data, searchResultElementsContainer)) {
				return true;
			}
			// an empty label falls back to a search on the referenced element
			if (SearchPatternData.SearchFor.IDENTIFIER != data.getSearchFor() && "label".equals(attrName) && elem.valueOf("@label").equals("")) {
				// Take a NAME search on a layout unit whose label is empty and whose unitId points
				// to a unit named Orders. The unit's own processor tests its name, and a hit makes
				// the empty label count as matching. Nothing happens when the reference is empty,
				// unknown, or of a type without a processor.
				String idRef = elem.valueOf('@' + getRefAttributeName());
				if (!idRef.equals("")) {
					IMFElement refElem = elem.getElementById(idRef);
					if (refElem instanceof IWebMLElement) {
						ElementProcessor processor = retrieveProcessor(refElem);
						if (processor != null) {
							// project is null because only whether a result exists matters; the
							// result built here is discarded.
							AbstractSearchResultElement searchResultElement = processor.getResultElement(null, (IWebMLElement) refElem, data, searchResultElementsContainer);
							if (searchResultElement != null) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}

	}


	private static final class LayoutUnitProcessor extends AbstractLayoutElementProcessor {

		private LayoutUnitProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutUnit unit = (ILayoutUnit) elem;
			children.addAll(unit.getPropertyList());
			children.add(unit.getComment());
			children.addAll(unit.selectElements("layout:*"));
			return children;
		}

		@Override
		protected String getRefAttributeName() {
			// For a layout unit the referenced element is the one named by unitId.
			return "unitId";
		}

		/**
		 * Identifier searches test nothing for DECLARATIONS. Otherwise they test the link, field,
		 * attribute and unit conditions plus the unitId reference, all with companions. The ALL
		 * case has no break and falls through to return null on a miss.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER: 
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : 
					new String[] { "layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:unitVisibilityCondition", "unitId" };
				REF_CONDITION = addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, "label", data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:frameLayout", "layout:unitLayout", "layout:attributeLayout", "layout:fieldLayout",
						"layout:linkLayout", "layout:linkDisableCondition", "layout:linkVisibilityCondition", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "layout:attributeVisibilityCondition", "layout:unitVisibilityCondition", "unitId" };
				elemAttributes = addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
	}
	
	private static final class LayoutAttributeProcessor extends AbstractLayoutElementProcessor {

		private LayoutAttributeProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutAttribute attr = (ILayoutAttribute) elem;
			children.addAll(attr.getPropertyList());
			children.add(attr.getComment());
			children.addAll(attr.selectElements("layout:*"));
			return children;
		}

		@Override
		protected String getRefAttributeName() {
			return "attribute";
		}

		/**
		 * NAME compares label, with the empty-label fallback to the referenced attribute.
		 * SearchFor ALL tests only label, style and attributeLayout, without companions.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER: 
				// Unlike the other layout processors, this identifier list is not passed through
				// addBooleanVariables, so no Variable companions are searched.
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : new String[] { "layout:linkDisableCondition", "attribute", "layout:attributeVisibilityCondition" };
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, "label", data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:attributeLayout" };
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
	}
	
	private static final class LayoutFieldProcessor extends AbstractLayoutElementProcessor {

		private LayoutFieldProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutField field = (ILayoutField) elem;
			children.addAll(field.getPropertyList());
			children.add(field.getComment());
			children.addAll(field.selectElements("layout:*"));
			return children;
		}

		@Override
		protected String getRefAttributeName() {
			return "field";
		}

		/**
		 * Identifier searches test nothing for DECLARATIONS, and otherwise the field conditions
		 * and field reference with companions. NAME compares label, falling back to the referenced
		 * field when the label is empty.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER: 
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] : 
					new String[] { "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "field" };
				REF_CONDITION = addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, "label", data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:fieldLayout", "layout:fieldDisableCondition", "layout:fieldVisibilityCondition", "field" };
				elemAttributes = addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
	}
	
	private static final class LayoutLinkProcessor extends AbstractLayoutElementProcessor {

		private LayoutLinkProcessor() {
			super();
		}

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			ILayoutLink link = (ILayoutLink) elem;
			children.addAll(link.getPropertyList());
			children.add(link.getComment());
			children.addAll(link.selectElements("layout:*"));
			return children;
		}

		@Override
		protected String getRefAttributeName() {
			return "link";
		}

		/**
		 * Same shape as layout fields, using the link conditions and link reference. An empty
		 * label falls back to the element named by link.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				String[] REF_CONDITION = data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) ? new String[0] :
					new String[] { "layout:linkDisableCondition", "layout:linkVisibilityCondition", "link" };
				REF_CONDITION = addBooleanVariables(REF_CONDITION);
				if (searchAttribute(elem, REF_CONDITION, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case NAME:
				if (searchAttribute(elem, "label", data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				String[] elemAttributes = new String[] { "label", "layout:style", "layout:linkLayout", "layout:linkDisableCondition", "layout:linkVisibilityCondition", "link" };
				elemAttributes = addBooleanVariables(elemAttributes);
				if (searchAttribute(elem, elemAttributes, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
			}
			return null;
		}
	}
	
	/**
	 * Shared search for VRule elements. Besides id and name, a rule matches through the attributes
	 * its validation properties describe and through its id-reference attributes.
	 */
	private static abstract class AbstractSubVRuleProcessor extends ElementProcessor {

		private AbstractSubVRuleProcessor() {
			super();
		}

		/**
		 * Reports vRuleElement when the attribute named by the property's attributeName, split
		 * with the separators that VRuleHelper gives for the property, has a token matching a
		 * pattern. A null property, a null type table, or a property without separators gives
		 * null, meaning this property found no hit.
		 */
		private AbstractSearchResultElement getElementReference(IProject project, IValidationProperty property, IWebMLElement vRuleElement, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			if (property == null) {
				return null;
			}
			if (IUnitProperty.TYPES_BY_ELEMENT_NAMES == null) {
				return null;
			}
			// An empty or null separator string skips the check entirely, so such properties never
			// produce a hit here.
			String separatorChars = VRuleHelper.getSeparatorChars(property);
			if (!StringUtils.isEmpty(separatorChars)) {
				if (searchAttributes(vRuleElement.valueOf(new StringBuilder("@").append(property.valueOf("@attributeName")).toString()), data, separatorChars, vRuleElement.getRootElement())) {
					return new SearchResultElement(project, vRuleElement, searchResultElementsContainer);
				}
			}
			return null;
		}

		/**
		 * Returns one entry per non-ordering validation property, each either a result or null,
		 * plus one result when an id-reference attribute matches. Callers count a hit only for a
		 * non-null entry. Elements that are not IAbstractVRuleElement skip the property part but
		 * still get the id-reference check.
		 */
		protected final List<AbstractSearchResultElement> searchVRuleProperties(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			List<AbstractSearchResultElement> elements = new ArrayList<AbstractSearchResultElement>();
			IAbstractVRuleElement vRuleElement = null;
			IValidationContainer validationContainer = null;
			if (elem instanceof IAbstractVRuleElement) {
				vRuleElement = (IAbstractVRuleElement) elem;
				validationContainer = VRuleHelper.getValidationContainer(vRuleElement);
			}
			if (validationContainer != null) {
				for (IValidationProperty property : validationContainer.getPropertyList()) {
					// Ordering properties are left out, so ordering settings never count as
					// references.
					if (!(property instanceof IOrderingProperty)) {
						elements.add(getElementReference(project, property, elem, data, searchResultElementsContainer));
					}
				}
			}
			List<String> idRefs = new ArrayList<String>();
			// The attribute names come from the clipboard handler's list of attributes to copy:
			// those typed as id references, excluding ordering descriptors. The handler must be an
			// AbstractMFClipboardHandler for this cast to succeed.
			AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) elem.getClipboardHandler();
			for (IClipboardAttributeDescriptor attributeDescriptor : clipboardHandler.getAttributesToCopy()) {
				if (attributeDescriptor.isIdRefsType() && !(attributeDescriptor instanceof ClipboardOrderAttributeDescriptor)) {
					idRefs.add(attributeDescriptor.getAttributeName());
				}
			}
			// All collected names are tested in one call. Without any id-reference attribute no
			// result is added, and searchAttribute is not called.
			if (!idRefs.isEmpty() && searchAttribute(elem, idRefs.toArray(new String[0]), data, searchResultElementsContainer)) {
				elements.add(new SearchResultElement(project, elem, searchResultElementsContainer));
			}
			return elements;
		}

		/**
		 * DECLARATIONS tests only id. REFERENCES tests only the property and id-reference checks.
		 * LimitTo ALL tries id first and the references after. Null entries in the list stand for
		 * properties that did not match and are filtered out before deciding.
		 */
		protected final AbstractSearchResultElement getElementByIdentifier(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getLimitTo()) {
			case DECLARATIONS:
				if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				List<AbstractSearchResultElement> elements = searchVRuleProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null) {
							notNullElements.add(result);
						}
					}
					if (!notNullElements.isEmpty()) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			case REFERENCES:
				// This case reuses the elements variable declared in the ALL case. Switch cases
				// share one scope, so that declaration has to stay above this case.
				elements = searchVRuleProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null) {
							notNullElements.add(result);
						}
					}
					if (!notNullElements.isEmpty()) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
				break;
			}
			return null;
		}
	}
	
	private static final class SubVRuleProcessor extends AbstractSubVRuleProcessor {

		private SubVRuleProcessor() {
			super();
		}

		/**
		 * Lists direct sub-rules and also their sub-rules and comments. doSearch reaches those
		 * grandchildren again through each sub-rule's own list, so they can be visited twice, and
		 * a repeated result is only kept out when the two results compare equal.
		 */
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			ISubVRule vRule = (ISubVRule) elem;
			children.addAll(vRule.getSubVRuleList());
			children.add(vRule.getComment());
			// Covers one level below the direct sub-rules; deeper levels come from the recursive
			// visits.
			for (ISubVRule subVRule : vRule.getSubVRuleList()) {
				children.addAll(subVRule.getSubVRuleList());
				children.add(subVRule.getComment());
			}
			children.addAll(vRule.getPropertyList());
			return children;
		}

		/**
		 * IDENTIFIER uses the shared limit rules. SearchFor ALL tests id and name, then the
		 * validation properties and id references, and reports the rule on any non-null entry.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem, SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER: 
				return getElementByIdentifier(project, elem, data, searchResultElementsContainer);
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				List<AbstractSearchResultElement> elements = searchVRuleProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null) {
							notNullElements.add(result);
						}
					}
					if (!notNullElements.isEmpty()) {
						return new SearchResultElement(project, elem, searchResultElementsContainer);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Shared search for units, sub-units and service data providers. Their unit properties
	 * describe which attributes or child elements hold searchable values.
	 */
	private abstract static class AbstractSubUnitProcessor extends ElementProcessor {

		/**
		 * Chooses the check from the property's type, looked up by the type's element name. An
		 * unknown type gives null. Every hit reports the unit, even when the matching value sits
		 * in a child element.
		 */
		private AbstractSearchResultElement getElementReference(IProject project, IUnitProperty prop, IWebMLElement unit,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			if (prop == null)
				return null;

			if (IUnitProperty.TYPES_BY_ELEMENT_NAMES == null)
				return null;

			// A null from this lookup means the property's type has no mapping, and the property
			// contributes no hit.
			IUnitProperty.Type type = IUnitProperty.TYPES_BY_ELEMENT_NAMES.get(prop.getType());
			if (type == null)
				return null;
			switch (type) {
			// These types store several tokens in one attribute, so the value is split with the
			// type's separator characters. For a type whose separators include ',', the value a,b
			// lets an exact search for b match.
			case ATTRIBUTES:
			case CONTEXT_PARAMETERS:
			case COLLECTOR_URL_FRAGMENT:
			case PARAMETER_COLLECTOR_TYPE:
			case ENUM:
			case JOB:
			case MODULE:
			case REL_ROLE_CHAIN:
				if (searchAttributes(unit.valueOf("@" + prop.get("attributeName")), data, type.separatorChars,
						unit.getRootElement())) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				}
				return null;
			// Content types try the attribute named by attributeName first, then the separate type
			// attribute.
			case CONTENT_TYPE:
				if (searchAttribute(unit, new String[] { prop.get("attributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				} else if (searchAttribute(unit, new String[] { prop.get("typeAttributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				}
				return null;
			// List-like values are stored as child elements selected by elementName. The first
			// child whose attributeName value matches makes the unit a hit.
			case LIST:
			case SORT_ATTRIBUTES:
				List<? extends IMFElement> elements = unit.selectElements(prop.get("elementName"));
				for (IMFElement el : elements) {
					if (searchAttribute((IWebMLElement) el, new String[] { prop.get("attributeName") }, data,
							searchResultElementsContainer)) {
						return new SearchResultElement(project, unit, searchResultElementsContainer);
					}
				}
				return null;
			// Type properties test the type attribute, then the subtype attribute.
			case TYPE:
				if (searchAttribute(unit, new String[] { prop.get("typeAttributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				} else if (searchAttribute(unit, new String[] { prop.get("subTypeAttributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				}
				return null;
			// Text properties compare the text content of the selected child elements through
			// searchText.
			case TEXT:
				List<? extends IMFElement> propElems = unit.selectElements(prop.get("elementName"));
				for (IMFElement el : propElems) {
					if (searchText((IWebMLElement) el, data)) {
						return new SearchResultElement(project, unit, searchResultElementsContainer);
					}
				}
				return null;
			// Any other type is treated as a single attribute named by attributeName.
			default:
				if (searchAttribute(unit, new String[] { prop.get("attributeName") }, data,
						searchResultElementsContainer)) {
					return new SearchResultElement(project, unit, searchResultElementsContainer);
				}
				return null;
			}
		}

		/**
		 * Mirrors the VRule search: one entry per unit property, null for no hit, plus a result
		 * for a matching id-reference attribute.
		 */
		protected final List<AbstractSearchResultElement> searchUnitProperties(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			List<AbstractSearchResultElement> elements = new ArrayList<AbstractSearchResultElement>();

			IUnitPropertyHolder propHolder = null;
			// Only units, sub-units and service data providers get a property holder. Any other
			// element goes straight to the id-reference check.
			if (elem instanceof IUnit || elem instanceof ISubUnit || elem instanceof IServiceDataProvider) {
				propHolder = UnitHelper.getUnitPropertyHolder(elem);
			}

			if (propHolder != null) {
				List<IUnitProperty> properties = propHolder.getProperties();
				for (IUnitProperty prop : properties) {
					if (prop.getType() != IUnitProperty.Type.ORDERING.getElementName())
						elements.add(getElementReference(project, prop, elem, data, searchResultElementsContainer));
				}
			}

			// id-reference attributes copied by the clipboard handler, ordering attributes excluded
			List<String> idRefs = new ArrayList<String>();
			AbstractMFClipboardHandler hnd = (AbstractMFClipboardHandler) elem.getClipboardHandler();
			for (IClipboardAttributeDescriptor attr : hnd.getAttributesToCopy()) {
				if (attr.isIdRefsType() && !(attr instanceof ClipboardOrderAttributeDescriptor))
					idRefs.add(attr.getAttributeName());
			}
			if (!idRefs.isEmpty() && searchAttribute(elem, idRefs.toArray(new String[] {}), data,
					searchResultElementsContainer))
				elements.add(new SearchResultElement(project, elem, searchResultElementsContainer));

			return elements;
		}

		/**
		 * Same limit rules as the VRule version, but based on unit properties.
		 */
		protected final AbstractSearchResultElement getElementByIdentifier(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getLimitTo()) {
			case DECLARATIONS:
				if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case REFERENCES:
				List<AbstractSearchResultElement> elements = searchUnitProperties(project, elem, data,
						searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				// This uses the elements variable declared in the REFERENCES case above. That case
				// has to stay before this one for the declaration to be in scope.
				elements = searchUnitProperties(project, elem, data, searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}

	}

	private static final class VRuleProcessor extends AbstractSubVRuleProcessor {
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Sub-rules are listed once here and are then searched through SubVRuleProcessor,
			// which goes one level further on its own.
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IVRule vRule = (IVRule) elem;
			children.addAll(vRule.getSubVRuleList());
			children.addAll(vRule.getPropertyList());
			children.add(vRule.getComment());
			return children;
		}

		/**
		 * Same matching as for sub-rules. ALL reports the rule when id or name match, or when any
		 * validation property or id reference does.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				return getElementByIdentifier(project, elem, data, searchResultElementsContainer);
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				List<AbstractSearchResultElement> elements = searchVRuleProperties(project, elem, data,
						searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class UnitProcessor extends AbstractSubUnitProcessor {
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// Sub-units, VRules and the three outgoing link lists are children, so each is
			// searched under its unit.
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IUnit unit = (IUnit) elem;
			children.addAll(unit.getSubUnitList());
			children.addAll(unit.getVRuleList());
			children.addAll(unit.getOutgoingLinkList());
			children.addAll(unit.getOutgoingKOLinkList());
			children.addAll(unit.getOutgoingOKLinkList());
			children.addAll(unit.getPropertyList());
			children.add(unit.getComment());
			return children;
		}

		/**
		 * SearchFor ALL reports the unit when its id or name match, or when any unit property or
		 * id reference does.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				return getElementByIdentifier(project, elem, data, searchResultElementsContainer);
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				List<AbstractSearchResultElement> elements = searchUnitProperties(project, elem, data,
						searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}
	}

	private static final class SubUnitProcessor extends AbstractSubUnitProcessor {

		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			// As with sub-rules, grandchildren are listed here and reached again through each
			// sub-unit, so results for them depend on doSearch's contains check to avoid repeats.
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			ISubUnit unit = (ISubUnit) elem;
			children.addAll(unit.getSubUnitList());
			children.addAll(unit.getVRuleList());
			children.add(unit.getComment());
			// Only one level below the direct sub-units is listed here; recursion covers deeper
			// levels.
			for (ISubUnit subUnit : unit.getSubUnitList()) {
				children.addAll(subUnit.getSubUnitList());
				children.add(subUnit.getComment());
			}
			children.addAll(unit.getPropertyList());
			return children;
		}

		/**
		 * Same matching as for units.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project, IWebMLElement elem,
				SearchPatternData data, SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				return getElementByIdentifier(project, elem, data, searchResultElementsContainer);
			case NAME:
				if (searchAttribute(elem, NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			case ALL:
				if (searchAttribute(elem, ID_NAME, data, searchResultElementsContainer)) {
					return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				List<AbstractSearchResultElement> elements = searchUnitProperties(project, elem, data,
						searchResultElementsContainer);
				if (!elements.isEmpty()) {
					List<AbstractSearchResultElement> notNullElements = new ArrayList<AbstractSearchResultElement>();
					for (AbstractSearchResultElement result : elements) {
						if (result != null)
							notNullElements.add(result);
					}
					if (!notNullElements.isEmpty())
						return new SearchResultElement(project, elem, searchResultElementsContainer);
				}
				break;
			}
			return null;
		}

	}



	private static final class ConditionExpressionProcessor extends
			ElementProcessor {

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IConditionExpression cond = (IConditionExpression) elem;
			children.addAll(cond.getPropertyList());
			return children;
		}

		/**
		 * Under IDENTIFIER, DECLARATIONS and LimitTo ALL test id, while REFERENCES and LimitTo ALL
		 * search the expression text with a regex, so LimitTo ALL tries both.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			IConditionExpression condExpr = ((IConditionExpression) elem);
			switch (data.getSearchFor()) {
			case IDENTIFIER:
				// A LimitTo ALL search whose id misses goes on to the text search below, not to
				// return null.
				if ((data.getLimitTo().equals(SearchPatternData.LimitTo.DECLARATIONS) || data
						.getLimitTo().equals(SearchPatternData.LimitTo.ALL))
						&& searchAttribute(elem, ID, data,
								searchResultElementsContainer))
					return new SearchResultElement(project, elem,
							searchResultElementsContainer);
				if (data.getLimitTo().equals(SearchPatternData.LimitTo.REFERENCES)
						|| data.getLimitTo().equals(SearchPatternData.LimitTo.ALL)) {
					// references are matched as plain text in the expression text, as whole words
					// when the search is exact
					for (String pattern: getPatterns(data, elem.getRootElement())) {
						String textValue = elem.valueOf("string(TextValue)");
						// The look-arounds on both sides limit an exact hit to a whole word, so the
						// pattern a1 matches "a1 = x" but not "a12 = x".
						String word = data.isExactMatch() ? "(?<!\\w)" + Pattern.quote(pattern) + "(?!\\w)"
								: Pattern.quote(pattern);
						// Pattern.quote makes the pattern literal, so a.b matches only the text
						// a.b. CASE_INSENSITIVE without UNICODE_CASE folds only ASCII letters. \w
						// covers letters, digits and underscore, so an exact a1 does not match
						// a1_x either.
						Pattern p = Pattern.compile(word, data.isCaseSensitive() ? 0
								: Pattern.CASE_INSENSITIVE);
						if (p.matcher(textValue).find()) 
							return new SearchResultElement(project, elem,
									searchResultElementsContainer);					
					}
				}
				break;
			// Outside identifier searches the text goes through searchText, which compares the
			// whole text with evaluate rather than word by word.
			case NAME:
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

		/**
		 * DECLARATIONS tests id, while REFERENCES and LimitTo ALL both test only the entity
		 * reference, so LimitTo ALL does not find the declaration.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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
			// These conditional elements are leaves; nothing below them is searched.
			return null;
		}

		/**
		 * Identifier searches other than DECLARATIONS test the condition attribute. NAME compares
		 * the element's text. SearchFor ALL tries the condition unless the limit is DECLARATIONS,
		 * then the text.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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
			return null;
		}

		/**
		 * Comments only match under SearchFor ALL, by their text. The cast below requires the
		 * parent to be a web-model element.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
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

	private static final class VariableProcessor extends ElementProcessor {

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends IMFElement> getChildren(IWebMLElement elem) {
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			IVariable variable = (IVariable) elem;
			children.addAll(variable.getPropertyList());
			return children;
		}

		/**
		 * DECLARATIONS and LimitTo ALL test id, and REFERENCES tests only unitId. SearchFor ALL
		 * adds name, value and parameter.
		 */
		@Override
		public AbstractSearchResultElement getResultElement(IProject project,
				IWebMLElement elem, SearchPatternData data,
				SearchResultElementsContainer searchResultElementsContainer) {
			switch (data.getSearchFor()) {
			case IDENTIFIER:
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
