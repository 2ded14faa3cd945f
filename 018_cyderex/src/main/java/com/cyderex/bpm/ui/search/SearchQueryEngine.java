/*
 * Searches BPM model files for elements whose attributes, space-separated id references or text
 * match the query pattern, and groups the hits by workspace project and file. search() loops over
 * the query's files. For each file, search(IFile) gets the model root, picks a starting element,
 * and hands it to doSearch, which recurses through the tree. A per-type ElementProcessor, looked
 * up in PROCESSORS by public type, decides which attributes are tested and which children are
 * visited. A match on a type listed in EXCLUDED is reported as its nearest non-excluded ancestor.
 * Hits collect in resultProjects, which is shared by all files of one engine and given to the
 * SearchResult after the last file.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.bpm.core.operations.AbstractClipboardUUIDRefsAttributeDescriptor;
import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IComplexGateway;
import com.cyderex.bpm.model.IDescription;
import com.cyderex.bpm.model.IDocumentation;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndCancel;
import com.cyderex.bpm.model.IEndCompensation;
import com.cyderex.bpm.model.IEndError;
import com.cyderex.bpm.model.IEndEvent;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndMultiple;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IEndTerminate;
import com.cyderex.bpm.model.IExclusiveEventGateway;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGateway;
import com.cyderex.bpm.model.IGenericEndEvent;
import com.cyderex.bpm.model.IGenericStartEvent;
import com.cyderex.bpm.model.IGroup;
import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IIntermediateCatching;
import com.cyderex.bpm.model.IIntermediateCatchingCancel;
import com.cyderex.bpm.model.IIntermediateCatchingCompensation;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingError;
import com.cyderex.bpm.model.IIntermediateCatchingLink;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMultiple;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.bpm.model.IIntermediateThrowing;
import com.cyderex.bpm.model.IIntermediateThrowingCompensation;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingMultiple;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.model.IProperty;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartMultiple;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.ui.search.SearchPatternData.LimitTo;
import com.cyderex.bpm.ui.search.SearchPatternData.SearchFor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.search.AbstractSearchResultElement;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * One engine serves one SearchQuery. Its state is the resultProjects map filled during search(),
 * so an instance is meant for one search() call; a second call would add the same files again.
 */
public class SearchQueryEngine {

	/**
	 * Processors are keyed by the exact class returned from getPublicType(), not by subtype. A
	 * model type with no entry is neither matched nor descended into in non-XPath mode, and
	 * neither is its subtree. Each processor's generic type must be a supertype of its key,
	 * because retrieveProcessor casts the entry to the element's type without a runtime check.
	 */
	private static final Map<Class<? extends IBPMElement>, ElementProcessor<? extends IBPMElement>> PROCESSORS;

	/**
	 * Types that are never shown as results on their own. getResultElement climbs from a matching
	 * element of one of these types to its first ancestor whose type is not in this set. For
	 * example, a matching Description under a Task is reported as the Task.
	 */
	private static final Set<Class<? extends IBPMElement>> EXCLUDED;

	static {
		// Both tables are filled once when the class loads, and only here. Several keys get
		// separate instances of the same processor class, for example the seven end-event types
		// that all use GenericEndEventProcessor.
		PROCESSORS = new HashMap<Class<? extends IBPMElement>, ElementProcessor<? extends IBPMElement>>();
		PROCESSORS.put(IBPMProject.class, new BPMProjectProcessor());
		PROCESSORS.put(ICaseValue.class, new CaseValueProcessor());
		PROCESSORS.put(IDescription.class, new DescriptionProcessor());
		PROCESSORS.put(IAnalystNotes.class, new AnalystNotesProcessor());
		PROCESSORS.put(IAnalystNote.class, new AnalystNoteProcessor());
		PROCESSORS.put(IProjectDocumentation.class, new ProjectDocumentationProcessor());
		PROCESSORS.put(IDocumentation.class, new DocumentationProcessor());
		PROCESSORS.put(IEndSignal.class, new EndSignalProcessor());
		PROCESSORS.put(IEndError.class, new GenericEndEventProcessor());
		PROCESSORS.put(IEndMessage.class, new GenericEndEventProcessor());
		PROCESSORS.put(IEndEvent.class, new GenericEndEventProcessor());
		PROCESSORS.put(IEndCancel.class, new GenericEndEventProcessor());
		PROCESSORS.put(IEndCompensation.class, new GenericEndEventProcessor());
		PROCESSORS.put(IEndMultiple.class, new GenericEndEventProcessor());
		PROCESSORS.put(IEndTerminate.class, new GenericEndEventProcessor());
		PROCESSORS.put(IExclusiveGateway.class, new ChoiceGatewayProcessor());
		PROCESSORS.put(IFlowConnector.class, new FlowConnectorProcessor());
		PROCESSORS.put(IMessageFlow.class, new MessageFlowProcessor());
		PROCESSORS.put(IInclusiveGateway.class, new ChoiceGatewayProcessor());
		PROCESSORS.put(IComplexGateway.class, new GenericGatewayProcessor());
		PROCESSORS.put(IExclusiveEventGateway.class, new GenericGatewayProcessor());
		PROCESSORS.put(IInputCoupling.class, new InputCouplingProcessor());
		PROCESSORS.put(IIntermediateCatchingConditional.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateCatchingError.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateCatchingMessage.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateCatchingSignal.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateCatchingTimer.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateCatchingCancel.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateCatchingCompensation.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateCatchingLink.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateCatchingMultiple.class, new IntermediateCatchingProcessor());
		PROCESSORS.put(IIntermediateEvent.class, new IntermediateEventProcessor());
		PROCESSORS.put(IIntermediateThrowingMessage.class, new GenericIntermediateThrowingProcessor());
		PROCESSORS.put(IIntermediateThrowingSignal.class, new IntermediateThrowingSignalProcessor());
		PROCESSORS.put(IIntermediateThrowingCompensation.class, new GenericIntermediateThrowingProcessor());
		PROCESSORS.put(IIntermediateThrowingLink.class, new IntermediateThrowingLinkProcessor());
		PROCESSORS.put(IIntermediateThrowingMultiple.class, new GenericIntermediateThrowingProcessor());
		PROCESSORS.put(ILane.class, new LaneProcessor());
		PROCESSORS.put(IOutputCoupling.class, new OutputCouplingProcessor());
		PROCESSORS.put(IParallelGateway.class, new ParallelGatewayProcessor());
		PROCESSORS.put(IParameter.class, new ParameterProcessor());
		PROCESSORS.put(IParameters.class, new ParametersProcessor());
		PROCESSORS.put(IPool.class, new PoolProcessor());
		PROCESSORS.put(IProperty.class, new PropertyProcessor());
		PROCESSORS.put(IStartConditional.class, new GenericStartEventProcessor());
		PROCESSORS.put(IStartEvent.class, new GenericStartEventProcessor());
		PROCESSORS.put(IStartMessage.class, new GenericStartEventProcessor());
		PROCESSORS.put(IStartSignal.class, new GenericStartEventProcessor());
		PROCESSORS.put(IStartTimer.class, new GenericStartEventProcessor());
		PROCESSORS.put(IStartMultiple.class, new GenericStartEventProcessor());
		PROCESSORS.put(ISubprocess.class, new SubprocessProcessor());
		PROCESSORS.put(IEmbeddedSubprocess.class, new EmbeddedSubprocessProcessor());
		PROCESSORS.put(IEmbeddedProcess.class, new EmbeddedProcessProcessor());
		PROCESSORS.put(IAssociatedEvents.class, new AssociatedEventsProcessor());
		PROCESSORS.put(ITask.class, new TaskProcessor());
		PROCESSORS.put(IGroup.class, new GroupProcessor());
		PROCESSORS.put(ITextAnnotation.class, new TextAnnotationProcessor());
		PROCESSORS.put(IScenario.class, new ScenarioProcessor());
		PROCESSORS.put(IMeasurement.class, new MeasurementProcessor());
		PROCESSORS.put(ISimpleParameters.class, new SimpleParametersProcessor());
		PROCESSORS.put(ISimpleParameter.class, new SimpleParameterProcessor());
		PROCESSORS.put(IBusinessObjectParameter.class, new BusinessObjectParameterProcessor());
		PROCESSORS.put(IPropertyParameter.class, new PropertyParameterProcessor());

		// The listed types are comment-like children and couplings. They also have entries in
		// PROCESSORS, so they can match even though they are never reported themselves.
		EXCLUDED = new HashSet<Class<? extends IBPMElement>>();
		EXCLUDED.add(ICaseValue.class);
		EXCLUDED.add(IDescription.class);
		EXCLUDED.add(IAnalystNotes.class);
		EXCLUDED.add(IAnalystNote.class);
		EXCLUDED.add(IProjectDocumentation.class);
		EXCLUDED.add(IDocumentation.class);
		EXCLUDED.add(IInputCoupling.class);
		EXCLUDED.add(IOutputCoupling.class);
	}

	/**
	 * One SearchResultProject per workspace project that has at least one matching file. The entry
	 * is created lazily in search(IFile), and files are appended in the order they are searched.
	 */
	private Map<IProject, SearchResultProject> resultProjects = new HashMap<IProject, SearchResultProject>();

	private SearchQuery query;

	/**
	 * The query supplies the pattern data (files, pattern, scope, flags) and the SearchResult that
	 * receives the final project list.
	 */
	public SearchQueryEngine(SearchQuery query) {
		this.query = query;
	}

	/**
	 * Files are searched one by one. A CoreException from any file ends the loop before the result
	 * is set, so a failed search publishes nothing. The project list handed to the result follows
	 * HashMap iteration order, not the order of the input files.
	 */
	public void search() throws CoreException {
		for (IFile file : query.getPatternData().getFiles()) {
			search(file);
		}
		((SearchResult) query.getSearchResult()).setResultProjects(new ArrayList<SearchResultProject>(resultProjects
		    .values()));
	}

	private void search(IFile file) throws CoreException {
		// Null or inaccessible files are skipped without error and add nothing to the result.
		if (file == null || !file.isAccessible()) {
			return;
		}

		SearchPatternData patternData = query.getPatternData();

		// The loaded model is used when MFPlugin already holds an IBPMProject for this file.
		// Otherwise the file is parsed through the "bpm" model persister, and that root is then
		// treated as an IBPMProject by the casts below.
		IMFRootElement root = MFPlugin.getDefault().getModel(file);

		if (!(root instanceof IBPMProject)) {
			try {
				root = MFUIRegistry.getModelPersister("bpm").readModel(file).rootElement; //$NON-NLS-1$
			} catch (MFException e) {
				// A parse failure becomes a CoreException with status ERROR. It propagates out of
				// search() and stops the remaining files.
				throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.bpm.ui", 0, "Search Problems", e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		List<AbstractSearchResultElement> resultElements = new ArrayList<AbstractSearchResultElement>();

		IBPMElement startingElement = (IBPMElement) root;
		// With SELECTION scope, the selected element's XPath is resolved against this file's root.
		// If the XPath is null or does not resolve to an IBPMElement, the search quietly falls
		// back to the whole root.
		if (SearchPatternData.Scope.SELECTION.equals(patternData.getScope())) {
			String xPathSelectedElement = patternData.getXPathSelectedElement();

			if (xPathSelectedElement != null) {
				IMFElement selectedElement = root.selectSingleElement(xPathSelectedElement);
				if (selectedElement instanceof IBPMElement) {
					startingElement = (IBPMElement) selectedElement;
				}
			}
		}

		// The file node is built before searching because each SearchResultElement is created with
		// it as its container.
		SearchResultFile resultFile = new SearchResultFile(file, (IBPMProject) root);
		doSearch(file, startingElement, resultElements, resultFile);
		// A file with no hits is never attached to a project, and projects are only created on the
		// first hit. A project therefore never appears without a file, and a file never appears
		// without results.
		if (!resultElements.isEmpty()) {
			// Hits are collected in tree-walk order and then sorted with SEARCH_RESULT_COMPARATOR
			// before they are stored on the file node.
			Collections.sort(resultElements, AbstractSearchResultElement.SEARCH_RESULT_COMPARATOR);

			resultFile.setResultElements(new ArrayList<ISearchResultElement>(resultElements));

			SearchResultProject resultProject = resultProjects.get(file.getProject());
			if (resultProject == null) {
				resultProject = new SearchResultProject(file.getProject());
				resultProject.setResultFiles(new ArrayList<SearchResultFile>());
				resultProjects.put(file.getProject(), resultProject);
			}
			resultProject.getResultFiles().add(resultFile);
		}
	}

	@SuppressWarnings("unchecked")
	static <E extends IBPMElement> ElementProcessor<? super E> retrieveProcessor(E element) {
		ElementProcessor<? super E> processor = null;
		if (element != null) {
			try {
				processor = (ElementProcessor<? super E>) PROCESSORS.get(element.getPublicType());
			} catch (ClassCastException e) {
				WRUIStartupPlugin.logException(e, "Invalid search element processor", "com.cyderex.bpm.ui"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return processor;
	}

	/**
	 * Has two modes. In XPath mode one expression is evaluated relative to the element and no
	 * recursion happens. In attribute mode the element is tested by its processor, and doSearch
	 * then recurses into the processor's children, all sharing the same resultElements list and
	 * container.
	 */
	private <E extends IBPMElement> void doSearch(IFile file, E elem,
	    List<AbstractSearchResultElement> resultElements, SearchResultElementsContainer searchResultElementsContainer) {

		// The processor is looked up before the mode check but is only used in the attribute-mode
		// branch.
		ElementProcessor<? super E> processor = retrieveProcessor(elem);

		// The pattern is prefixed with "." so it is evaluated relative to the starting element.
		// For example, "//Task" becomes ".//Task" and selects every Task below it. Every selected
		// element is added directly, so EXCLUDED climbing and duplicate filtering do not apply
		// here, and an expression that throws produces an empty result for this file.
		if (query.getPatternData().isXPath()) {
			try {
				List<? extends IBPMElement> result = elem.selectElements("." //$NON-NLS-1$
				    + query.getPatternData().getCurrentPattern());
				for (IBPMElement element : result) {
					resultElements.add(new SearchResultElement(file, element, searchResultElementsContainer));
				}
			} catch (Throwable t) {
				// invalid XPath expressions yield no results
			}
		} else {
			// Without a processor, the element's children are not visited either, so an unmapped
			// type hides its whole subtree from attribute searches.
			if (processor != null) {
				AbstractSearchResultElement resultElem = processor.getResultElement(file, elem, query.getPatternData(),
				    searchResultElementsContainer);
				// Several excluded children can resolve to the same ancestor, and
				// ContainerProcessor can reach an element twice. This check filters out results
				// already in the list, as judged by the result element's equals.
				if (resultElem != null && !resultElements.contains(resultElem)) {
					resultElements.add(resultElem);
				}

				// A null list marks a leaf. The instanceof test also skips null entries, which
				// several getChildren methods can add, for example a missing description or
				// expression.
				List<? extends IMFElement> children = processor.getChildren(elem);
				if (children != null) {
					for (IMFElement child : children) {
						if (child instanceof IBPMElement) {
							doSearch(file, (IBPMElement) child, resultElements, searchResultElementsContainer);
						}
					}
				}
			}
		}
	}

	/**
	 * Template for per-type matching. getResultElement and isMatch drive the hooks for id,
	 * id-reference, name and other attribute names, plus text relevance, children and the element
	 * to select. Every hook defaults to "nothing", so a bare subclass matches only through
	 * clipboard UUID-reference attributes and has no children.
	 */
	abstract static class ElementProcessor<E extends IBPMElement> {

		protected static final String[] ID_NAME = { "id", "name" }; //$NON-NLS-1$ //$NON-NLS-2$

		/**
		 * ID and NAME are returned as they are by AbstractCommonElementProcessor. isMatch combines
		 * them with ArrayUtils.addAll, which builds new arrays, so the shared arrays are not
		 * modified here.
		 */
		protected static final String[] ID = { "id" }; //$NON-NLS-1$

		protected static final String[] NAME = { "name" }; //$NON-NLS-1$

		/**
		 * Final, so every type gets the same reporting rule. When the element matches, the first
		 * element on the path from it upward whose type is not in EXCLUDED is reported. For
		 * example, a matching AnalystNote under AnalystNotes under a Task goes note (excluded),
		 * AnalystNotes (excluded), Task (reported). If the walk reaches a null parent first, there
		 * is no result.
		 */
		public final AbstractSearchResultElement getResultElement(IFile file, E elem, SearchPatternData data,
		    SearchResultElementsContainer searchResultElementsContainer) {
			if (isMatch(elem, data)) {
				IBPMElement el = elem;
				while (el != null) {
					if (!EXCLUDED.contains(el.getPublicType())) {
						return new SearchResultElement(file, el, searchResultElementsContainer);
					}
					el = (IBPMElement) el.getParentElement();
				}
			}
			return null;
		}

		/**
		 * Builds the attribute lists from SearchFor and LimitTo, then tests plain attributes, then
		 * id references token by token, then text, and stops at the first hit. LimitTo only
		 * affects identifier attributes, while name and other attributes depend on SearchFor
		 * alone. Example: SearchFor.NAME on an AbstractCommonElementProcessor type gives attrs =
		 * {"name"} and no references. SearchFor.ALL with LimitTo.ALL on TaskProcessor gives id,
		 * name, code, defaultName and the time attributes, plus parametersOrder and any clipboard
		 * UUID-reference attributes.
		 */
		protected boolean isMatch(E elem, SearchPatternData data) {
			boolean searchText = false;

			String[] attrs = new String[0];
			String[] idrefAttrs = new String[0];

			if (data.getSearchFor() == SearchFor.IDENTIFIER || data.getSearchFor() == SearchFor.ALL) {
				if (data.getLimitTo() == LimitTo.DECLARATIONS || data.getLimitTo() == LimitTo.ALL) {
					String[] idAttrs = getIdAttributes(elem);
					if (idAttrs != null) {
						attrs = (String[]) ArrayUtils.addAll(attrs, idAttrs);
					}
				}
				if (data.getLimitTo() == LimitTo.REFERENCES || data.getLimitTo() == LimitTo.ALL) {
					String[] refAttrs = getIdRefAttributes2(elem);
					if (refAttrs != null) {
						idrefAttrs = (String[]) ArrayUtils.addAll(idrefAttrs, refAttrs);
					}
				}
			}

			if (data.getSearchFor() == SearchFor.NAME || data.getSearchFor() == SearchFor.ALL) {
				String[] nameAttrs = getNameAttributes(elem);
				if (nameAttrs != null) {
					attrs = (String[]) ArrayUtils.addAll(attrs, nameAttrs);
				}
			}

			if (data.getSearchFor() == SearchFor.ALL) {
				String[] otherAttrs = getOtherAttributes(elem);
				if (otherAttrs != null) {
					attrs = (String[]) ArrayUtils.addAll(attrs, otherAttrs);
				}

				searchText = hasRelevantText(elem);
			}

			// Both branches behave the same. The array overload loops over the single-attribute
			// overload, and an empty list tests no attribute.
			if (attrs.length > 1) {
				if (searchAttribute(elem, attrs, data)) {
					return true;
				}
			} else if (attrs.length == 1) {
				if (searchAttribute(elem, attrs[0], data)) {
					return true;
				}
			}

			// Reference attributes are tested with searchAttributeIds, which splits them on
			// spaces, instead of comparing the whole value the way plain attributes are compared.
			if (idrefAttrs.length > 0) {
				for (String idrefAttr : idrefAttrs) {
					if (searchAttributeIds(elem, idrefAttr, data)) {
						return true;
					}
				}
			}

			// Text is only tested when SearchFor is ALL and the processor has declared its text
			// relevant.
			if (searchText) {
				if (searchText(elem, data)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Null means the element is treated as a leaf by doSearch.
		 */
		public List<IMFElement> getChildren(E elem) {
			return null;
		}

		protected String[] getIdAttributes(E elem) {
			return null;
		}

		/**
		 * Final. Merges the subclass's declared reference attributes with the names of the
		 * clipboard handler's UUID-reference descriptors. Declared names come first and duplicates
		 * are dropped. For example, declared {"to", "inputCaseValues"} plus a descriptor named
		 * "to" still gives two names. It returns an empty array rather than null when there is
		 * nothing to add.
		 */
		protected final String[] getIdRefAttributes2(E elem) {
			String[] declared = getIdRefAttributes(elem);
			List<String> list = declared != null ? Arrays.asList(declared) : new ArrayList<String>();
			// create new list (Arrays.asList() is not modifiable)
			list = new ArrayList<String>(list);
			// add attributes of type AbstractClipboardUUIDRefsAttributeDescriptor
			IMFClipboardHandler handler = elem.getClipboardHandler();
			// Only an AbstractMFClipboardHandler exposes getAttributesToCopy. Any other handler,
			// or a null one, adds no names.
			if (handler instanceof AbstractMFClipboardHandler) {
				for (IClipboardAttributeDescriptor attr : ((AbstractMFClipboardHandler) handler).getAttributesToCopy()) {
					if (attr instanceof AbstractClipboardUUIDRefsAttributeDescriptor) {
						String attr2 = attr.getAttributeName();
						if (!list.contains(attr2)) {
							list.add(attr2);
						}
					}
				}
			}
			return list.toArray(new String[0]);
		}

		protected String[] getIdRefAttributes(E elem) {
			return null;
		}

		protected String[] getNameAttributes(E elem) {
			return null;
		}

		protected String[] getOtherAttributes(E elem) {
			return null;
		}

		protected boolean hasRelevantText(E elem) {
			return false;
		}

		/**
		 * Splits the string on any of the separator characters. Exact matching compares the
		 * pattern against each token, with or without case, while substring matching searches the
		 * unsplit string. Example: string "a b", separators " ", pattern "b" with exact match
		 * finds the token "b". Patterns come from getPatterns, so an identifier search may test
		 * several parts.
		 */
		protected final boolean searchString(IMFRootElement elem, String string, String splitSeparatorChars,
		    SearchPatternData data) {
			String[] values = StringUtils.split(string, splitSeparatorChars);
			for (String pattern : getPatterns(data, elem)) {
				if (data.isExactMatch()) {
					if (!data.isCaseSensitive()) {
						for (String value : values) {
							if (value.equalsIgnoreCase(pattern)) {
								return true;
							}
						}
					} else {
						if (ArrayUtils.contains(values, pattern)) {
							return true;
						}
					}
				} else {
					if (data.isCaseSensitive()) {
						if (string.contains(pattern)) {
							return true;
						}
					} else {
						if (string.toLowerCase().contains(pattern.toLowerCase())) {
							return true;
						}
					}
				}
			}
			return false;
		}

		protected final boolean searchAttribute(IBPMElement elem, String attrName, SearchPatternData data) {
			String value = elem.valueOf("@" + attrName); //$NON-NLS-1$

			for (String pattern : getPatterns(data, elem.getRootElement())) {
				if (data.getSearchFor() == SearchFor.IDENTIFIER) {
					int pos = value.lastIndexOf(IMFIdProvider.ID_SEPARATOR_PATH);
					if (pos >= 0) {
						value = value.substring(pos + 1);
					}
				}
				if (evaluate(value, pattern, data.isExactMatch(), data.isCaseSensitive())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns on the first attribute that matches. Attributes are checked in array order: ids
		 * first, then names, then others, as isMatch appended them.
		 */
		protected final boolean searchAttribute(IBPMElement elem, String[] attrNames, SearchPatternData data) {
			for (String attrName : attrNames) {
				if (searchAttribute(elem, attrName, data))
					return true;
			}
			return false;
		}

		/**
		 * Reference attributes hold space-separated ids. A blank value never matches, and
		 * otherwise each token is compared on its own. Example: value "a1 b2" with pattern "b2"
		 * matches exactly, and pattern "b" matches only when exact match is off.
		 */
		protected final boolean searchAttributeIds(IBPMElement elem, String attrName, SearchPatternData data) {
			String attributeValue = elem.valueOf("@" + attrName); //$NON-NLS-1$
			if (StringUtils.isBlank(attributeValue)) {
				return false;
			}
			String[] values = StringUtils.split(attributeValue, " "); //$NON-NLS-1$

			for (String pattern : getPatterns(data, elem.getRootElement())) {
				if (!data.isExactMatch()) {
					if (data.isCaseSensitive()) {
						for (String value : values) {
							if (value.contains(pattern)) {
								return true;
							}
						}
					} else {
						for (String value : values) {
							if (value.toLowerCase().contains(pattern.toLowerCase())) {
								return true;
							}
						}
					}
				} else {
					if (!data.isCaseSensitive()) {
						for (String value : values) {
							if (value.equalsIgnoreCase(pattern)) {
								return true;
							}
						}
					} else {
						if (ArrayUtils.contains(values, pattern)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Compares the element's whole text with evaluate. A null element yields false.
		 */
		protected final boolean searchText(IBPMElement elem, SearchPatternData data) {
			if (elem == null) {
				return false;
			}
			String text = elem.getText();

			for (String pattern : getPatterns(data, elem.getRootElement())) {
				if (evaluate(text, pattern, data.isExactMatch(), data.isCaseSensitive())) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Builds the list of pattern strings for one element. Identifier and ALL searches split
		 * the pattern on '|', and name and ALL searches also add the whole pattern. Example:
		 * SearchFor.ALL with pattern "x|y" gives ["x", "y", "x|y"]. When the query carries both a
		 * diagram file and a diagram UUID, and the element's model belongs to a different file,
		 * only split parts starting with that UUID are kept, while the whole pattern added for
		 * name searches is kept either way.
		 */
		protected static final String[] getPatterns(SearchPatternData data, IMFRootElement rootElement) {
			IFile diagramFile = (IFile) data.getProperty("SearchReferencesAction.diagramFile"); //$NON-NLS-1$
			String diagramUUID = (String) data.getProperty("SearchReferencesAction.diagramUUID"); //$NON-NLS-1$
			boolean onlyUUIDRefs = false;
			if (diagramFile != null && !StringUtils.isBlank(diagramUUID)) {
				IFile file = MFPlugin.getDefault().getFile(rootElement);
				onlyUUIDRefs = !diagramFile.equals(file);
			}

			// identifier searches split the pattern into its '|'-separated parts
			SearchFor searchFor = data.getSearchFor();
			List<String> list = new ArrayList<String>();
			if (SearchFor.IDENTIFIER.equals(searchFor) || SearchFor.ALL.equals(searchFor)) {
				// StringUtils.split treats "|" as a separator set and merges adjacent separators,
				// so "x||y" gives two parts and no empty part.
				String[] patternParts = StringUtils.split(data.getCurrentPattern(), "|");
				for (String part : patternParts) {
					if (onlyUUIDRefs) {
						// outside the diagram file, keep only parts starting with the diagram UUID
						if (part.startsWith(diagramUUID)) {
							list.add(part);
						}
					} else {
						list.add(part);
					}
				}
			}
			if (SearchFor.NAME.equals(searchFor) || SearchFor.ALL.equals(searchFor)) {
				list.add(data.getCurrentPattern());
			}
			return list.toArray(new String[0]);
		}

		/**
		 * The shared comparison for attribute values and text. Example: value "Approve Order" and
		 * pattern "order" match as a case-insensitive substring, but fail an exact case-sensitive
		 * test.
		 */
		protected static final boolean evaluate(String value, String pattern, boolean exactMatch, boolean caseSensitive) {
			if (exactMatch) {
				if (caseSensitive) {
					if (value.equals(pattern)) {
						return true;
					}
				} else {
					if (value.equalsIgnoreCase(pattern)) {
						return true;
					}
				}
			} else {
				if (caseSensitive) {
					if (value.contains(pattern)) {
						return true;
					}
				} else {
					if (value.toLowerCase().contains(pattern.toLowerCase())) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * By default the matched element itself. The parameter processors override this to return
		 * the element that owns the parameter.
		 */
		public IBPMElement getSelectableElement(E elem) {
			return elem;
		}
	}

	/**
	 * Gathers the comment-like children shared by many processors: the description, the individual
	 * analyst notes and the documentation entries. The description is added even when it is null.
	 * doSearch's instanceof check later skips it, and the other two groups are guarded here.
	 */
	private static final List<IMFElement> getCommentChildren(IBPMElement elem) {
		List<IMFElement> children = new ArrayList<IMFElement>();
		children.add(elem.getDescription());
		if (elem.getAnalystNotes() != null) {
			children.addAll(elem.getAnalystNotes().getAnalystNoteList());
		}
		if (elem.getProjectDocumentation() != null) {
			children.addAll(elem.getProjectDocumentation().getDocumentationList());
		}
		return children;
	}

	/**
	 * Has no id or name attributes, so apart from clipboard reference attributes a note matches
	 * only through its text, and only for SearchFor.ALL. Being excluded, it is reported as an
	 * ancestor.
	 */
	private static final class AnalystNoteProcessor extends ElementProcessor<IAnalystNote> {

		@Override
		protected boolean hasRelevantText(IAnalystNote elem) {
			return true;
		}
	}

	/**
	 * Only a path to the individual notes. The container has no text flag and no children beyond
	 * the notes.
	 */
	private static final class AnalystNotesProcessor extends AbstractCommonElementProcessor<IAnalystNotes> {

		@Override
		public List<IMFElement> getChildren(IAnalystNotes elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getAnalystNoteList());
			return children;
		}
	}

	/**
	 * Descends into each associated event, whose own processor then does the matching.
	 */
	private static final class AssociatedEventsProcessor extends AbstractCommonElementProcessor<IAssociatedEvents> {

		@Override
		public List<IMFElement> getChildren(IAssociatedEvents elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getAssociatedEventList());
			return children;
		}
	}

	/**
	 * The root never matches itself, so it is never reported. It only opens the traversal into
	 * pools, scenarios and comment children.
	 */
	private static final class BPMProjectProcessor extends ElementProcessor<IBPMProject> {

		@Override
		public boolean isMatch(IBPMProject elem, SearchPatternData data) {
			return false;
		}

		@Override
		public List<IMFElement> getChildren(IBPMProject elem) {
			List<IMFElement> children = new ArrayList<IMFElement>(2);
			children.addAll(elem.getPoolList());
			children.addAll(elem.getScenarioList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(IBPMProject elem) {
			return new String[] { "poolOrder" }; //$NON-NLS-1$
		}
	}

	/**
	 * Descends into the property parameters. The selectable element is the direct parent, one
	 * level up, unlike simple and property parameters.
	 */
	private static final class BusinessObjectParameterProcessor extends
	    AbstractCommonElementProcessor<IBusinessObjectParameter> {

		@Override
		public List<IMFElement> getChildren(IBusinessObjectParameter elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getPropertyParameterList());
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(IBusinessObjectParameter elem) {
			return new String[] { "parameter", "order" }; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected String[] getOtherAttributes(IBusinessObjectParameter elem) {
			return new String[] { "editPolicy" }; //$NON-NLS-1$
		}

		@Override
		public IBPMElement getSelectableElement(IBusinessObjectParameter elem) {
			return (IBPMElement) elem.getParentElement();
		}
	}

	/**
	 * Name attributes are suppressed, so a case value matches on its id or its "value" attribute.
	 * Being excluded, it is reported as its nearest non-excluded ancestor.
	 */
	private static final class CaseValueProcessor extends AbstractCommonElementProcessor<ICaseValue> {

		@Override
		protected String[] getNameAttributes(ICaseValue elem) {
			return null;
		}

		@Override
		protected String[] getOtherAttributes(ICaseValue elem) {
			return new String[] { "value" }; //$NON-NLS-1$
		}
	}

	/**
	 * Registered for both exclusive and inclusive gateways. It visits outgoing connectors, both
	 * parameter lists and comments, and matches the "code" attribute under SearchFor.ALL.
	 */
	private static final class ChoiceGatewayProcessor extends AbstractCommonElementProcessor<IChoiceGateway> {

		@Override
		public List<IMFElement> getChildren(IChoiceGateway elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(elem.getSimpleParametersList());
			children.addAll(elem.getBusinessObjectParameterList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(IChoiceGateway elem) {
			return new String[] { "parametersOrder", "parameters" }; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected String[] getOtherAttributes(IChoiceGateway elem) {
			return new String[] { "code" }; //$NON-NLS-1$
		}
	}

	/**
	 * Children are the container's BPM nodes plus every Property, Measurement, AnalystNote,
	 * Description or Documentation at any depth, selected by XPath. Nodes are also visited through
	 * their own processors, so such a descendant can be reached twice, and doSearch's contains
	 * check filters the repeat.
	 */
	private abstract static class ContainerProcessor<T extends IBPMNodesContainer> extends
	    AbstractCommonElementProcessor<T> {

		@Override
		public List<IMFElement> getChildren(T elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getAllBPMNodeList());
			children.addAll(elem
			    .selectElements(".//*[self::Property or self::Measurement or self::AnalystNote or self::Description or self::Documentation]")); //$NON-NLS-1$
			return children;
		}
	}

	/**
	 * Matches by text only, with no id or name, under SearchFor.ALL. Being excluded, it is
	 * reported as its owner.
	 */
	private static final class DescriptionProcessor extends ElementProcessor<IDescription> {

		@Override
		protected boolean hasRelevantText(IDescription elem) {
			return true;
		}
	}

	/**
	 * Same text-only rule as descriptions. A hit is reported as the nearest non-excluded ancestor
	 * above the documentation entry.
	 */
	private static final class DocumentationProcessor extends ElementProcessor<IDocumentation> {

		@Override
		protected boolean hasRelevantText(IDocumentation elem) {
			return true;
		}
	}

	/**
	 * Adds the process parameters to the container children. The Parameters element itself is not
	 * visited, only its entries.
	 */
	private static final class EmbeddedProcessProcessor extends ContainerProcessor<IEmbeddedProcess> {

		@Override
		public List<IMFElement> getChildren(IEmbeddedProcess elem) {
			List<IMFElement> children = new ArrayList<IMFElement>(super.getChildren(elem));
			IParameters parameters = elem.getParameters();
			if (parameters != null) {
				children.addAll(parameters.getParameterList());
			}
			return children;
		}
	}

	/**
	 * Visits connectors, the optional associated events and embedded process, comments and the
	 * expression. The expression is added even when null and is dropped later by doSearch.
	 */
	private static final class EmbeddedSubprocessProcessor extends AbstractCommonElementProcessor<IEmbeddedSubprocess> {

		@Override
		public List<IMFElement> getChildren(IEmbeddedSubprocess elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			if (elem.getAssociatedEvents() != null) {
				children.add(elem.getAssociatedEvents());
			}
			if (elem.getEmbeddedProcess() != null) {
				children.add(elem.getEmbeddedProcess());
			}
			children.addAll(getCommentChildren(elem));
			children.add(elem.getExpression());
			return children;
		}
	}

	/**
	 * Unlike the generic end events, the input couplings are visited, and they report hits on
	 * their "source" reference as this event.
	 */
	private static final class EndSignalProcessor extends AbstractCommonElementProcessor<IEndSignal> {

		@Override
		public List<IMFElement> getChildren(IEndSignal elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getInputCouplingList());
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getOtherAttributes(IEndSignal elem) {
			return new String[] { "defaultName" }; //$NON-NLS-1$
		}
	}

	/**
	 * "to" and "inputCaseValues" are id-reference attributes, so they are matched token by token
	 * under identifier searches with LimitTo.REFERENCES or ALL.
	 */
	private static final class FlowConnectorProcessor extends AbstractCommonElementProcessor<IFlowConnector> {

		@Override
		public List<IMFElement> getChildren(IFlowConnector elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(getCommentChildren(elem));
			children.add(elem.getExpression());
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(IFlowConnector elem) {
			return new String[] { "to", "inputCaseValues" }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Shared by the seven non-signal end-event types. They differ from EndSignalProcessor only in
	 * skipping input couplings.
	 */
	private static final class GenericEndEventProcessor extends AbstractCommonElementProcessor<IGenericEndEvent> {

		@Override
		public List<IMFElement> getChildren(IGenericEndEvent elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getOtherAttributes(IGenericEndEvent elem) {
			return new String[] { "defaultName" }; //$NON-NLS-1$
		}
	}

	/**
	 * Not final, so ParallelGatewayProcessor can add "code". Used as it is for complex and
	 * exclusive event gateways, which therefore have no extra attributes.
	 */
	private static class GenericGatewayProcessor extends AbstractCommonElementProcessor<IGateway> {

		@Override
		public List<IMFElement> getChildren(IGateway elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(getCommentChildren(elem));
			return children;
		}
	}

	/**
	 * Base for the throwing events. The link and signal subclasses add a reference attribute or
	 * the input couplings.
	 */
	private static class GenericIntermediateThrowingProcessor extends	AbstractCommonElementProcessor<IIntermediateThrowing> {

		@Override
		public List<IMFElement> getChildren(IIntermediateThrowing elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getOtherAttributes(IIntermediateThrowing elem) {
			return new String[] { "defaultName" }; //$NON-NLS-1$
		}
	}

	/**
	 * Start events match "code" and "defaultName" besides id and name under SearchFor.ALL.
	 */
	private static final class GenericStartEventProcessor extends AbstractCommonElementProcessor<IGenericStartEvent> {

		@Override
		public List<IMFElement> getChildren(IGenericStartEvent elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getOtherAttributes(IGenericStartEvent elem) {
			return new String[] { "code", "defaultName" }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Uses the container traversal and the id and name defaults unchanged.
	 */
	private static final class GroupProcessor extends ContainerProcessor<IGroup> {
	}

	/**
	 * Has no name attributes. Its "source" reference is the main reason it matches, and being
	 * excluded it is reported as its owner.
	 */
	private static final class InputCouplingProcessor extends AbstractCommonElementProcessor<IInputCoupling> {

		@Override
		protected String[] getNameAttributes(IInputCoupling elem) {
			return null;
		}

		@Override
		protected String[] getIdRefAttributes(IInputCoupling elem) {
			return new String[] { "source" }; //$NON-NLS-1$
		}
	}

	/**
	 * Shared by the nine intermediate catching types. Only the conditional variant also yields its
	 * expression, which may be null and is then skipped by doSearch.
	 */
	private static final class IntermediateCatchingProcessor extends AbstractCommonElementProcessor<IIntermediateCatching> {

		@Override
		public List<IMFElement> getChildren(IIntermediateCatching elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(getCommentChildren(elem));
			if (elem instanceof IIntermediateCatchingConditional) {
				children.add(((IIntermediateCatchingConditional) elem).getExpression());
			}
			return children;
		}

		@Override
		protected String[] getOtherAttributes(IIntermediateCatching elem) {
			return new String[] { "defaultName" }; //$NON-NLS-1$
		}
	}

	/**
	 * Matches "code" and "defaultName", while the catching and throwing processors match only
	 * "defaultName".
	 */
	private static final class IntermediateEventProcessor extends AbstractCommonElementProcessor<IIntermediateEvent> {

		@Override
		public List<IMFElement> getChildren(IIntermediateEvent elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getOtherAttributes(IIntermediateEvent elem) {
			return new String[] { "code", "defaultName" }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Adds "catchLink" as a space-separated reference attribute on top of the generic throwing
	 * behavior.
	 */
	private static final class IntermediateThrowingLinkProcessor extends GenericIntermediateThrowingProcessor {

		@Override
		protected String[] getIdRefAttributes(IIntermediateThrowing elem) {
			return new String[] { "catchLink" }; //$NON-NLS-1$
		}
	}

	/**
	 * Registered only for IIntermediateThrowingSignal, which makes the cast hold. Input couplings
	 * are inserted before the inherited children, so they are visited first.
	 */
	private static final class IntermediateThrowingSignalProcessor extends GenericIntermediateThrowingProcessor {

		@Override
		public List<IMFElement> getChildren(IIntermediateThrowing elem) {
			List<IMFElement> children = new ArrayList<IMFElement>(super.getChildren(elem));
			children.addAll(0, ((IIntermediateThrowingSignal) elem).getInputCouplingList());
			return children;
		}
	}

	/**
	 * Container traversal plus the "notificationMessage" attribute under SearchFor.ALL.
	 */
	private static final class LaneProcessor extends ContainerProcessor<ILane> {

		@Override
		protected String[] getOtherAttributes(ILane elem) {
			return new String[] { "notificationMessage" }; //$NON-NLS-1$
		}
	}

	/**
	 * "start" and "connector" are reference attributes matched token by token. Children are only
	 * the comment-like elements.
	 */
	private static final class MeasurementProcessor extends AbstractCommonElementProcessor<IMeasurement> {

		@Override
		public List<IMFElement> getChildren(IMeasurement elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(IMeasurement elem) {
			return new String[] { "start", "connector" }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Only "to" is a reference. Children are the comment-like elements.
	 */
	private static final class MessageFlowProcessor extends AbstractCommonElementProcessor<IMessageFlow> {

		@Override
		public List<IMFElement> getChildren(IMessageFlow elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(IMessageFlow elem) {
			return new String[] { "to" }; //$NON-NLS-1$
		}
	}

	/**
	 * Mirrors InputCouplingProcessor but references "target". Hits are reported as the owning
	 * element, since the type is excluded.
	 */
	private static final class OutputCouplingProcessor extends AbstractCommonElementProcessor<IOutputCoupling> {

		@Override
		protected String[] getNameAttributes(IOutputCoupling elem) {
			return null;
		}

		@Override
		protected String[] getIdRefAttributes(IOutputCoupling elem) {
			return new String[] { "target" }; //$NON-NLS-1$
		}
	}

	/**
	 * Differs from the generic gateway processor only by also matching the "code" attribute.
	 */
	private static final class ParallelGatewayProcessor extends GenericGatewayProcessor {

		@Override
		protected String[] getOtherAttributes(IGateway elem) {
			return new String[] { "code" }; //$NON-NLS-1$
		}
	}

	/**
	 * Visits the case values, which are excluded types, so a matching case value is reported as
	 * this parameter or a higher non-excluded ancestor.
	 */
	private static final class ParameterProcessor extends AbstractCommonElementProcessor<IParameter> {

		@Override
		public List<IMFElement> getChildren(IParameter elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getCaseValueList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(IParameter elem) {
			return new String[] { "caseValueOrder" }; //$NON-NLS-1$
		}
	}

	/**
	 * Visits the parameter entries and comments. It is reached where a Parameters element appears
	 * as a child, whereas pools and embedded processes flatten their parameters instead.
	 */
	private static final class ParametersProcessor extends AbstractCommonElementProcessor<IParameters> {

		@Override
		public List<IMFElement> getChildren(IParameters elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getParameterList());
			children.addAll(getCommentChildren(elem));
			return children;
		}
	}

	/**
	 * The Parameters container is flattened, so its entries are visited directly. "laneOrder" and
	 * "parameterOrder" are matched as space-separated references.
	 */
	private static final class PoolProcessor extends AbstractCommonElementProcessor<IPool> {

		@Override
		public List<IMFElement> getChildren(IPool elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getLaneList());
			IParameters parameters = elem.getParameters();
			if (parameters != null) {
				children.addAll(parameters.getParameterList());
			}
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(IPool elem) {
			return new String[] { "laneOrder", "parameterOrder" }; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected String[] getOtherAttributes(IPool elem) {
			return new String[] { "code", "defaultName" }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Leads only to the documentation entries, which match by text.
	 */
	private static final class ProjectDocumentationProcessor extends AbstractCommonElementProcessor<IProjectDocumentation> {

		@Override
		public List<IMFElement> getChildren(IProjectDocumentation elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getDocumentationList());
			return children;
		}
	}

	/**
	 * The selectable element is the grandparent, two levels up.
	 */
	private static final class PropertyParameterProcessor extends AbstractCommonElementProcessor<IPropertyParameter> {

		@Override
		protected String[] getOtherAttributes(IPropertyParameter elem) {
			return new String[] { "editPolicy" }; //$NON-NLS-1$
		}

		@Override
		public IBPMElement getSelectableElement(IPropertyParameter elem) {
			return (IBPMElement) elem.getParentElement().getParentElement();
		}
	}

	/**
	 * Matches the "value" attribute under SearchFor.ALL, and visits comments attached to the
	 * property.
	 */
	private static final class PropertyProcessor extends AbstractCommonElementProcessor<IProperty> {

		@Override
		public List<IMFElement> getChildren(IProperty elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getOtherAttributes(IProperty elem) {
			return new String[] { "value" }; //$NON-NLS-1$
		}
	}

	/**
	 * Scenarios match on id and name and only pass traversal on to their comment-like children.
	 */
	private static final class ScenarioProcessor extends AbstractCommonElementProcessor<IScenario> {

		@Override
		public List<IMFElement> getChildren(IScenario elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(getCommentChildren(elem));
			return children;
		}
	}

	/**
	 * "parameter" is the reference attribute, and the selectable element is the grandparent, two
	 * levels up.
	 */
	private static final class SimpleParameterProcessor extends AbstractCommonElementProcessor<ISimpleParameter> {

		@Override
		protected String[] getIdRefAttributes(ISimpleParameter elem) {
			return new String[] { "parameter" }; //$NON-NLS-1$
		}

		@Override
		protected String[] getOtherAttributes(ISimpleParameter elem) {
			return new String[] { "editPolicy" }; //$NON-NLS-1$
		}

		@Override
		public IBPMElement getSelectableElement(ISimpleParameter elem) {
			return (IBPMElement) elem.getParentElement().getParentElement();
		}
	}

	/**
	 * Visits each simple parameter and matches "order" as a space-separated reference list.
	 */
	private static final class SimpleParametersProcessor extends	AbstractCommonElementProcessor<ISimpleParameters> {

		@Override
		public List<IMFElement> getChildren(ISimpleParameters elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getSimpleParameterList());
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(ISimpleParameters elem) {
			return new String[] { "order" }; //$NON-NLS-1$
		}
	}

	/**
	 * Visits input and output couplings, connectors, associated events, comments and the
	 * expression, which may be null. Coupling hits are reported as this subprocess or a higher
	 * non-excluded ancestor.
	 */
	private static final class SubprocessProcessor extends AbstractCommonElementProcessor<ISubprocess> {

		@Override
		public List<IMFElement> getChildren(ISubprocess elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getInputCouplingList());
			children.addAll(elem.getOutputCouplingList());
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(elem.getAssociatedEventList());
			children.addAll(getCommentChildren(elem));
			children.add(elem.getExpression());
			return children;
		}
	}

	/**
	 * The time attributes are compared as attribute text through evaluate. For example, with exact
	 * match off, pattern "3" matches a "processingTimeMinutes" value of "30".
	 */
	private static final class TaskProcessor extends AbstractCommonElementProcessor<ITask> {

		@Override
		public List<IMFElement> getChildren(ITask elem) {
			List<IMFElement> children = new ArrayList<IMFElement>();
			children.addAll(elem.getOutgoingFlowConnectorList());
			children.addAll(elem.getAssociatedEventList());
			children.addAll(elem.getSimpleParametersList());
			children.addAll(elem.getBusinessObjectParameterList());
			children.addAll(getCommentChildren(elem));
			return children;
		}

		@Override
		protected String[] getIdRefAttributes(ITask elem) {
			return new String[] { "parametersOrder" }; //$NON-NLS-1$
		}

		@Override
		protected String[] getOtherAttributes(ITask elem) {
			return new String[] { "code", "defaultName", "processingTimeDays", "processingTimeHours", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			    "processingTimeMinutes", "processingTimeSeconds", "waitTimeDays", "waitTimeHours" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/**
	 * No name attributes. Under SearchFor.ALL an annotation matches on its id or text, and since
	 * the type is not excluded the annotation itself is reported.
	 */
	private static final class TextAnnotationProcessor extends AbstractCommonElementProcessor<ITextAnnotation> {

		@Override
		protected String[] getNameAttributes(ITextAnnotation elem) {
			return null;
		}

		@Override
		protected boolean hasRelevantText(ITextAnnotation elem) {
			return true;
		}
	}

	/**
	 * Supplies "id" as the identifier attribute and "name" as the name attribute. Subclasses that
	 * return null from getNameAttributes opt out of name matching.
	 */
	private abstract static class AbstractCommonElementProcessor<E extends IBPMElement> extends ElementProcessor<E> {

		@Override
		protected String[] getIdAttributes(E elem) {
			return ID;
		}

		@Override
		protected String[] getNameAttributes(E elem) {
			return NAME;
		}
	}

}
