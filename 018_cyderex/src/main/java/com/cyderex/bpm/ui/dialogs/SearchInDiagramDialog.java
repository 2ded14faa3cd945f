/*
 * Lets the user search one model either by text pattern, through a BPMSearchComposite on the first
 * tab, or by element type, through a fixed tree of types on the second tab. Each leaf of the type
 * tree carries an XPath, and group nodes stand for all leaves under them. On OK, computeResult
 * picks a SearchQuery or a BPMElementTypeSearchQuery from the selected tab index and runs it in
 * the background in the search result view. Double-clicking the type tree runs the type query at
 * once and closes the dialog. Both paths share fileScope, a single file derived from the project.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.bpm.ui.search.BPMElementTypeSearchQuery;
import com.cyderex.bpm.ui.search.BPMSearchComposite;
import com.cyderex.bpm.ui.search.SearchPatternData;
import com.cyderex.bpm.ui.search.SearchQuery;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog to search the diagram either by model text or by element type.
 */
public class SearchInDiagramDialog extends SelectionStatusDialog {

	/**
	 * Node of the element-type tree. The parent is fixed at construction, and children are only
	 * added through create, so every node except the root knows its parent.
	 */
	public static final class BPMElementType implements Comparable<BPMElementType> {
		/** The element label */
		public final String label;
		/** The element image */
		public final Image image;
		/** The parent of this element */
		public final BPMElementType parent;
		/** The optional xPath used to perform this search */
		public final String xPath;
		/** The children of this element */
		private final List<BPMElementType> children = new ArrayList<BPMElementType>();

		private BPMElementType(String label, Image image) {
			this(label, image, null, null);
		}

		private BPMElementType(String label, Image image, BPMElementType parent, String xPath) {
			this.label = label;
			this.image = image;
			this.parent = parent;
			this.xPath = xPath;
		}

		@Override
		public String toString() {
			return label;
		}

		public int compareTo(BPMElementType o) {
			// Orders nodes by label with case-sensitive String comparison; concatenating with ""
			// makes a null argument compare as the text "null" instead of throwing.
			return toString().compareTo(o + "");
		}

		/**
		 * Returns a new array, so callers cannot change the child list; leaves return an empty
		 * array, which fill and hasChildren use to detect a leaf.
		 */
		public BPMElementType[] getChildren() {
			return children.toArray(new BPMElementType[0]);
		}

		/**
		 * Appends the child after its earlier siblings, so the order of create calls is the order
		 * the tree shows; the child is returned so the caller can nest further nodes under it.
		 */
		public BPMElementType create(String childLabel, Image childImage, String childXPath) {
			BPMElementType child = new BPMElementType(childLabel, childImage, this, childXPath);
			children.add(child);
			return child;
		}

		/**
		 * Builds a grouping node with a blank image and no XPath; such nodes are never queried
		 * themselves, because fill replaces them with their leaves.
		 */
		public BPMElementType create(String childLabel) {
			return create(childLabel, MFImages.get(MFImages.Key.BLANK), null);
		}
	}

	public static final class SearchBPMElementTypeContentProvider implements ITreeContentProvider {
		/** The root BPMElement */
		private final BPMElementType rootType;
		/** Main image */
		public static final BPMImages.Key MAIN_IMG_KEY = BPMImages.Key.PROJECT;

		public SearchBPMElementTypeContentProvider(IBPMProject project) {
			// The root is the viewer input and is never shown itself, since getElements returns
			// only its children.
			rootType = new BPMElementType("Root", BPMImages.get(MAIN_IMG_KEY));

			rootType.create("Pool", BPMImages.get(BPMImages.Key.POOL), "//Pool");
			rootType.create("Lane", BPMImages.get(BPMImages.Key.LANE), "//Lane");

			// Group node: selecting "Task" searches all three task kinds below it.
			BPMElementType allTask = rootType.create("Task");
			// string() of a missing attribute is the empty string, so tasks with no execution
			// attribute are counted as user tasks, as are those set to 'userExecution'.
			allTask.create("User Task", BPMImages.get(BPMImages.Key.MANUAL_TASK),
					"//Task[(string(@execution) = '') or (string(@execution) = 'userExecution')]");
			allTask.create("Service Task", BPMImages.get(BPMImages.Key.SERVICE_TASK),
					"//Task[string(@execution) = 'serviceExecution']");
			allTask.create("Manual Task", BPMImages.get(BPMImages.Key.MANUAL_TASK),
					"//Task[string(@execution) = 'manualExecution']");

			rootType.create("Subprocess", BPMImages.get(BPMImages.Key.SUBPROCESS), "//Subprocess");

			// Two levels of grouping: Gateways holds the Exclusive and Inclusive groups, each with
			// a user and a service leaf, plus Parallel Gateway as a direct leaf.
			BPMElementType allGateways = rootType.create("Gateways");
			BPMElementType exclusiveGateway = allGateways.create("Exclusive Gateway");
			exclusiveGateway.create("User Exclusive Gateway",
					BPMImages.get(BPMImages.Key.EXCLUSIVE_USER_GATEWAY),
					"//ExclusiveGateway[(string(@execution) = '') or (string(@execution) = 'userExecution')]");
			exclusiveGateway.create("Service Exclusive Gateway",
					BPMImages.get(BPMImages.Key.EXCLUSIVE_SERVICE_GATEWAY),
					"//ExclusiveGateway[string(@execution) = 'serviceExecution']");
			BPMElementType inclusiveGateway = allGateways.create("Inclusive Gateway");
			inclusiveGateway.create("User Inclusive Gateway",
					BPMImages.get(BPMImages.Key.INCLUSIVE_USER_GATEWAY),
					"//InclusiveGateway[(string(@execution) = '') or (string(@execution) = 'userExecution')]");
			inclusiveGateway.create("Service Inclusive Gateway",
					BPMImages.get(BPMImages.Key.INCLUSIVE_SERVICE_GATEWAY),
					"//InclusiveGateway[string(@execution) = 'serviceExecution']");
			allGateways.create("Parallel Gateway", BPMImages.get(BPMImages.Key.PARALLEL_GATEWAY), "//ParallelGateway");

			BPMElementType allStartEvents = rootType.create("Start Events");
			allStartEvents.create("Start Event", BPMImages.get(BPMImages.Key.START_EVENT), "//StartEvent");
			allStartEvents.create("Start Message", BPMImages.get(BPMImages.Key.START_MESSAGE), "//StartMessage");
			allStartEvents.create("Start Timer", BPMImages.get(BPMImages.Key.START_TIMER), "//StartTimer");
			allStartEvents.create("Start Conditional", BPMImages.get(BPMImages.Key.START_CONDITIONAL),
					"//StartConditional");
			allStartEvents.create("Start Signal", BPMImages.get(BPMImages.Key.START_SIGNAL), "//StartSignal");

			BPMElementType allIntermediateCatchingEvents = rootType.create("Intermediate Catching Events");
			allIntermediateCatchingEvents.create("Intermediate Catching Message",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_CATCHING_MESSAGE), "//IntermediateCatchingMessage");
			allIntermediateCatchingEvents.create("Intermediate Catching Timer",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_CATCHING_TIMER), "//IntermediateCatchingTimer");
			allIntermediateCatchingEvents.create("Intermediate Catching Conditional",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_CATCHING_CONDITIONAL),
					"//IntermediateCatchingConditional");
			allIntermediateCatchingEvents.create("Intermediate Catching Signal",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_CATCHING_SIGNAL), "//IntermediateCatchingSignal");
			allIntermediateCatchingEvents.create("Intermediate Catching Error",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_CATCHING_ERROR), "//IntermediateCatchingError");

			BPMElementType allIntermediateThrowingEvents = rootType.create("Intermediate Throwing Events");
			allIntermediateThrowingEvents.create("Intermediate Throwing Event",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_THROWING_EVENT), "//IntermediateEvent");
			allIntermediateThrowingEvents.create("Intermediate Throwing Message",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_THROWING_MESSAGE), "//IntermediateThrowingMessage");
			allIntermediateThrowingEvents.create("Intermediate Throwing Signal",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_THROWING_SIGNAL), "//IntermediateThrowingSignal");
			allIntermediateThrowingEvents.create("IIntermediateThrowingCompensation",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_THROWING_COMPENSATION),
					"//IIntermediateThrowingCompensation");
			allIntermediateThrowingEvents.create("IIntermediateThrowingLink",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_THROWING_LINK), "//IIntermediateThrowingLink");
			allIntermediateThrowingEvents.create("IIntermediateThrowingMultiple",
					BPMImages.get(BPMImages.Key.INTERMEDIATE_THROWING_MULTIPLE), "//IIntermediateThrowingMultiple");

			BPMElementType allEndEvents = rootType.create("End Events");
			allEndEvents.create("End Event", BPMImages.get(BPMImages.Key.END_EVENT), "//EndEvent");
			allEndEvents.create("End Message", BPMImages.get(BPMImages.Key.END_MESSAGE), "//EndMessage");
			allEndEvents.create("End Error", BPMImages.get(BPMImages.Key.END_ERROR), "//EndError");
			allEndEvents.create("End Signal", BPMImages.get(BPMImages.Key.END_SIGNAL), "//EndSignal");

			rootType.create("FlowConnector", BPMImages.get(BPMImages.Key.FLOW_CONNECTOR), "//FlowConnector");
			rootType.create("MessageFlow", BPMImages.get(BPMImages.Key.MESSAGE_FLOW), "//MessageFlow");
		}

		public Object getInput() {
			return rootType;
		}

		/**
		 * Turns the viewer selection into the leaf types to query. Selecting "Gateways" yields
		 * five leaves: the user and service exclusive gateways, the user and service inclusive
		 * gateways, and the parallel gateway. Duplicates are kept, so selecting both "Task" and
		 * "User Task" lists User Task twice.
		 */
		public List<BPMElementType> computeQuerySelection(IStructuredSelection viewerSelection) {
			List<BPMElementType> list = new ArrayList<SearchInDiagramDialog.BPMElementType>();
			for (Object obj : viewerSelection.toArray()) {
				fill(list, (BPMElementType) obj);
			}
			return list;
		}

		/**
		 * Depth-first: a node with children adds its descendant leaves in tree order, and a leaf
		 * adds itself.
		 */
		private void fill(List<BPMElementType> list, BPMElementType elementType) {
			Object[] children = getChildren(elementType);
			if (children != null && children.length > 0) {
				for (Object child : children) {
					fill(list, (BPMElementType) child);
				}
			} else {
				list.add(elementType);
			}

		}

		public Object[] getChildren(Object parentElement) {
			return ((BPMElementType) parentElement).getChildren();
		}

		public Object getParent(Object element) {
			return ((BPMElementType) element).parent;
		}

		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0)
				return true;
			return false;
		}

		/**
		 * The input is the root, so the top level shows the root's direct children.
		 */
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Shows each node with the label and image given when it was created.
	 */
	private static final class BPMElementTypeLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			return ((BPMElementType) element).image;
		}

		@Override
		public String getText(Object element) {
			return ((BPMElementType) element).label;
		}
	}

	/**
	 * Built once in the constructor; it supplies both the tree content and the flattening of
	 * selections into queries.
	 */
	private final SearchBPMElementTypeContentProvider elementTypeContentProvider;

	private TreeViewer elementTypeViewer;
	private TabFolder tabFolder;
	private IBPMProject project;
	/**
	 * Holds one file; it serves as the search page's scope and, as fileScope[0], as the file for
	 * element-type queries.
	 */
	private IFile[] fileScope;
	/**
	 * Passed into the search pattern data each time computeResult runs, whichever tab is active.
	 */
	private IBPMElement selection;

	private BPMSearchComposite bpmSearchComposite;

	public SearchInDiagramDialog(IBPMProject project, IBPMElement selection, Shell parent) {
		super(parent);
		this.project = project;
		this.setTitle("Search in Diagram");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		elementTypeContentProvider = new SearchBPMElementTypeContentProvider(project);
		this.selection = selection;
		// The search is limited to the file the plugin resolves for this project.
		this.fileScope = new IFile[] { MFPlugin.getDefault().getFile(project) };

		// Search page handed to the composite. It reports no container, and getSelectedTab reads
		// tabFolder, which stays null until createSelectionComponent has run, so the composite
		// must not call it earlier.
		BPMSearchComposite.IBPMSearchPage bpmSearchPage = new BPMSearchComposite.IBPMSearchPage() {

			public ISearchPageContainer getContainer() {
				return null;
			}

			public IFile[] getSearchScope() {
				return fileScope;
			}

			public int getSelectedTab() {
				return tabFolder.getSelectionIndex();
			}
		};
		this.bpmSearchComposite = new BPMSearchComposite(SearchInDiagramDialog.class.getName(), bpmSearchPage, true);
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// Window bounds are saved under a key built from the runtime class's simple name.
		return BPMUIPlugin.getDefault().retrieveDialogSettings("DialogBounds_" + getClass().getSimpleName());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite composite = DialogUtils.createComposite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);

		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		// Gives the tab area a preferred height of about 20 lines of text.
		gd.heightHint = convertHeightInCharsToPixels(20);
		composite.setLayoutData(gd);

		this.tabFolder = new TabFolder(composite, SWT.NONE);
		tabFolder.setLayoutData(gd);
		// Creation order fixes the model tab at index 0 and the element tab at index 1;
		// computeResult's switch relies on these indices.
		this.createModelSearchTab(tabFolder);
		this.createBPMElementTypeSearchTab(tabFolder);

		// Opens on the tab index that the composite reports.
		tabFolder.setSelection(bpmSearchComposite.getSelectedTab());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.bpm.ui.SearchInDiagramDialog");
		return composite;
	}

	private TabItem createModelSearchTab(TabFolder tabFolder) {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE, 0);
		tabItem.setText("Model");
		tabItem.setImage(BPMImages.get(BPMImages.Key.PROJECT));

		Composite comp = bpmSearchComposite.createComposite(tabFolder);
		tabItem.setControl(comp);

		// Puts the keyboard focus in the search text field of the model tab.
		bpmSearchComposite.setSearchStringFocus();

		return tabItem;
	}

	private TabItem createBPMElementTypeSearchTab(TabFolder tabFolder) {

		TabItem tabItem = new TabItem(tabFolder, SWT.NONE, 1);
		tabItem.setText("Elements");
		tabItem.setImage(BPMImages.get(SearchBPMElementTypeContentProvider.MAIN_IMG_KEY));

		// SWT.MULTI lets several types be chosen at once; computeQuerySelection merges them into
		// one query.
		this.elementTypeViewer = new TreeViewer(tabFolder, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		elementTypeViewer.setContentProvider(elementTypeContentProvider);
		elementTypeViewer.setLabelProvider(new BPMElementTypeLabelProvider());
		elementTypeViewer.setInput(elementTypeContentProvider.getInput());

		// Runs the type search straight from the tree. Unlike computeResult, this path does not
		// store the composite's settings.
		elementTypeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				if (!(event.getSelection() instanceof IStructuredSelection))
					return;

				IStructuredSelection viewerSelection = (IStructuredSelection) event.getSelection();

				// Activating first opens the search result view, so the following lookup can find
				// it.
				NewSearchUI.activateSearchResultView();

				ISearchResultViewPart view = NewSearchUI.getSearchResultView();
				BPMElementTypeSearchQuery query = createSearchElementTypeQuery(viewerSelection);

				NewSearchUI.runQueryInBackground(query, view);
				close();

			}
		});
		tabItem.setControl(elementTypeViewer.getControl());
		// Everything is expanded, so the nested gateway and event leaves are visible without
		// clicking.
		elementTypeViewer.expandAll();

		return tabItem;
	}

	private final BPMElementTypeSearchQuery createSearchElementTypeQuery(IStructuredSelection viewerSelection) {
		List<BPMElementType> selection = elementTypeContentProvider.computeQuerySelection(viewerSelection);
		// fileScope[0] is the only file in the scope, so the query covers just the project's
		// model.
		return new BPMElementTypeSearchQuery(selection, fileScope[0], project);
	}

	/**
	 * Builds the query for the active tab and runs it in the background. The Model tab always
	 * gives a text query. The Elements tab needs at least one selected node, and any other index
	 * leaves query null, so nothing runs.
	 */
	@SuppressWarnings("deprecation")
	protected void computeResult() {
		ISearchQuery query = null;
		SearchPatternData searchPatternData = bpmSearchComposite.getSearchPatternData();
		searchPatternData.setSelectedElement(selection);
		switch (tabFolder.getSelectionIndex()) {
			case 0:
				query = new SearchQuery(searchPatternData);
				break;
			case 1:
				IStructuredSelection viewerSelection = (IStructuredSelection)elementTypeViewer.getSelection();
				// With nothing selected the method returns early, so no search runs and the
				// settings are not stored.
				if(viewerSelection.size() <=0){
					return;
				}
				query = createSearchElementTypeQuery(viewerSelection);
				break;
			default:
		}
		if (query == null) {
			return;
		}
		NewSearchUI.activateSearchResultView();
		ISearchResultViewPart view = NewSearchUI.getSearchResultView();
		NewSearchUI.runQueryInBackground(query, view);
		// Settings are stored only after a query has actually been launched.
		bpmSearchComposite.storeSettings();
	}

	@Override
	protected void okPressed() {
		computeResult();
		this.close();
	}
}
