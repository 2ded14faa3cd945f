/*
 * Lets the user choose which content units of a link's target page are computed, shown as a
 * checkbox tree of that page's subpages, alternatives and units. The constructor reads the link's
 * current unit list, merges any extra ids and collects every unit id under the top-level page. It
 * then loads a suggested set from the page's deployed descriptor file. The selection lives in the
 * unitIds set: buttons and check events rewrite that set, then selectResources repaints the tree
 * from it and gray-checks ancestors. After the dialog closes, getUnitIds returns the sorted
 * selection, or null when it equals the link's original list.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

public class ComputedUnitsDialog extends SelectionDialog {

	/**
	 * Units that the descriptor ties to this link through navigatedLinks conditions; the Load
	 * button copies them into the selection, and the constructor leaves this non-null.
	 */
	private Set<String> unitIdsFromDescriptor;
	
	/**
	 * Ids parsed from the link's ajaxComputedUnits attribute, kept unchanged so getUnitIds can
	 * tell whether the user changed anything.
	 */
	private Set<String> initialUnitIds;

	/**
	 * The current selection and the sole source of the check marks; every button and check event
	 * edits or replaces this set and then calls selectResources.
	 */
	private Set<String> unitIds;

	/**
	 * Ids of every element under a ContentUnits node anywhere below the page; Select All copies
	 * this set, and descriptor lookups only accept unit ids found here.
	 */
	private Set<String> allAvailableUnitIds;

	/**
	 * Top-level page reached from the link's target; when it is null the tree is empty, no ids
	 * resolve and the descriptor map stays empty.
	 */
	private IAbstractPage page;

	private CheckboxTreeViewer treeViewer;

	private final String description;

	public ComputedUnitsDialog(Shell parent, IGenericLink link, Set<String> extraUnitIds) {
		super(parent);
		setTitle("Computed Units");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		description = new StringBuilder().append("Select the units for '") //$NON-NLS-1$
				.append(WebMLElementLabelProvider.INSTANCE.getText(link))
				.append("':").toString(); //$NON-NLS-1$
		// Whitespace-separated ids, so an attribute value "u1 u2" with extraUnitIds {u3} gives
		// initialUnitIds {u1, u2} and a starting selection {u1, u2, u3}.
		initialUnitIds = new HashSet<String>(Arrays.asList(StringUtils.split(link
				.valueOf("@ajaxComputedUnits")))); //$NON-NLS-1$
		unitIds = new HashSet<String>(initialUnitIds);
		if (extraUnitIds != null && !extraUnitIds.isEmpty()) {
			unitIds.addAll(extraUnitIds);
		}
		IWebMLElement tgElement = link.getTargetElement();
		page = WebModelHelper.getTopLevelAbstractPageWithoutContentPageTest(tgElement);
		allAvailableUnitIds = new HashSet<String>();
		if (page != null) {
			for (IMFElement cUnit : page.selectElements(".//ContentUnits/*")) { //$NON-NLS-1$
				allAvailableUnitIds.add(cUnit.valueOf("@id")); //$NON-NLS-1$
			}
		}
		// Must run after allAvailableUnitIds is filled, because loadNavigatedLinksMap resolves
		// descriptor unit ids against that set.
		Map<String, Set<String>> map = loadNavigatedLinksMap(page);
		unitIdsFromDescriptor = map.get(link.valueOf("@id")); //$NON-NLS-1$
		if(unitIdsFromDescriptor == null) {
			unitIdsFromDescriptor = new HashSet<String>();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		createSelectionComponent(area);
		return area;
	}

	/**
	 * Lays out the description label, the checkbox tree on the left and a column of Load, Select
	 * All and Deselect All buttons on the right.
	 */
	private Composite createSelectionComponent(Composite parent)
	{
		Composite mainComposite = DialogUtils.createComposite(parent, SWT.NONE);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		mainComposite.setLayout(layout);

		DialogUtils.createLabel(mainComposite, description, SWT.NONE);

		Composite selComponent = DialogUtils.createComposite(mainComposite, SWT.NONE);
		selComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		Tree tree = new Tree(selComponent, SWT.BORDER | SWT.CHECK);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = convertHeightInCharsToPixels(30);
		gd.widthHint = convertWidthInCharsToPixels(60);
		tree.setLayoutData(gd);
		tree.setFont(selComponent.getFont());
		treeViewer = new CheckboxTreeViewer(tree);
		treeViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
		treeViewer.setContentProvider(new TreeContentProvider());
		treeViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		// An expand level of -1 expands every level, so all units are visible and checkable
		// without opening nodes.
		treeViewer.setAutoExpandLevel(-1);
		// The input must be set before selectResources, so that the viewer has the elements it is
		// asked to check.
		treeViewer.setInput(page);
		selectResources();
		treeViewer.addCheckStateListener(new CheckStateListener());

		Composite rightComponent = DialogUtils.createComposite(selComponent, SWT.NONE);
		rightComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		rightComponent.setLayout(layout);

		Button loadFromFileBtn = new Button(rightComponent, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		loadFromFileBtn.setLayoutData(gd);
		loadFromFileBtn.setFont(rightComponent.getFont());
		loadFromFileBtn.setText(" Load "); //$NON-NLS-1$
		loadFromFileBtn.setToolTipText("Load From Page Descriptor"); //$NON-NLS-1$
		loadFromFileBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Takes a copy, so later check events edit the selection without altering the
				// descriptor set that a second Load would reuse.
				unitIds = new HashSet<String>(unitIdsFromDescriptor);
				selectResources();
			}
		});

		Composite spacerComposite = DialogUtils.createComposite(rightComponent, SWT.NONE);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.heightHint = 10;
		spacerComposite.setLayoutData(gd);

		Button selectAllButton = DialogUtils.createButton(rightComponent,
				"Select All"); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		selectAllButton.setLayoutData(gd);
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(true);
			}
		});

		Button deselectAllButton = DialogUtils.createButton(rightComponent,
				" Deselect All "); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		deselectAllButton.setLayoutData(gd);
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setAllChecked(false);
			}
		});

		PlatformUI.getWorkbench().getHelpSystem().setHelp(
				mainComposite,
				new StringBuilder().append("com.cyderex.ide.ui.").append( //$NON-NLS-1$
						getClass().getSimpleName()).toString());

		return mainComposite;
	}

	/**
	 * Select All selects every unit found under the page, even ones whose containers the tree
	 * hides; Deselect All empties the selection.
	 */
	private void setAllChecked(boolean state) {
		if (state) {
			unitIds = new HashSet<String>(allAvailableUnitIds);
		} else {
			unitIds = new HashSet<String>();
		}
		selectResources();
	}

	/**
	 * Clears all marks, then checks each id in unitIds that the page resolves to a content unit,
	 * then gray-checks every ancestor up to the page. Ids that do not resolve get no mark but stay
	 * in unitIds.
	 */
	private void selectResources() {
		// Clearing first removes gray marks left by an earlier selection, which setCheckedElements
		// alone would not reset.
		treeViewer.setCheckedElements(ArrayUtils.EMPTY_OBJECT_ARRAY);
		Set<IContentUnit> checkedUnits = new HashSet<IContentUnit>();
		for(Iterator<String> i = unitIds.iterator(); page != null && i.hasNext() ; ) {
			IMFElement unit = page.getElementById(i.next());
			if(unit instanceof IContentUnit) {
				checkedUnits.add((IContentUnit) unit);
			}
		}
		treeViewer.setCheckedElements(checkedUnits.toArray(new IContentUnit[0]));
		// gray-check every ancestor of a checked unit
		for (Object checkedElem : treeViewer.getCheckedElements()) {
			Object parent = ((ITreeContentProvider) treeViewer.getContentProvider())
					.getParent(checkedElem);
			while (parent != null) {
				treeViewer.setGrayChecked(parent, true);
				parent = ((ITreeContentProvider) treeViewer.getContentProvider())
						.getParent(parent);
			}
		}
	}

	/**
	 * Null means the selection equals the attribute's original ids; otherwise the ids come back
	 * sorted, so {u3, u1} yields [u1, u3].
	 */
	public List<String> getUnitIds() {
		if (unitIds.equals(initialUnitIds)) {
			return null;
		}
		List<String> res = new ArrayList<String>(unitIds);
		Collections.sort(res);
		return res;
	}

	/**
	 * Turns a user check into an edit of unitIds, then redraws everything so ancestor gray states
	 * match the new selection.
	 */
	private final class CheckStateListener implements ICheckStateListener {

		public void checkStateChanged(final CheckStateChangedEvent event)
		{
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					doCheckStateChanged(event.getElement(), event.getChecked());
					selectResources();
				}
			});
		}

		/**
		 * A unit toggles its own id; any other model element recurses through the content
		 * provider's children, so checking a page checks every unit beneath it, including those in
		 * nested subpages and alternatives.
		 */
		private void doCheckStateChanged(Object element, boolean checked)
		{
			if (element instanceof IContentUnit) {
				String unitId = ((IContentUnit) element).valueOf("@id"); //$NON-NLS-1$
				if (checked) {
					unitIds.add(unitId);
				} else {
					unitIds.remove(unitId);
				}
			} else if (element instanceof IWebMLElement) {
				for (Object child : ((ITreeContentProvider) treeViewer
						.getContentProvider()).getChildren(element)) {
					doCheckStateChanged(child, checked);
				}
			}
		}

	}

	/**
	 * Builds the tree from the model: pages hold subpages, alternatives and units; alternatives
	 * hold pages.
	 */
	private final class TreeContentProvider implements ITreeContentProvider {

		/**
		 * Children are computed once per element and reused; the filtering in doGetChildren calls
		 * hasChildren recursively, so without the cache subtrees would be rebuilt repeatedly.
		 */
		private Map<Object, Object[]> cachedChildren = new HashMap<Object, Object[]>();

		public TreeContentProvider()
		{
			super();
		}

		public Object[] getChildren(Object parentElement)
		{
			Object[] children = cachedChildren.get(parentElement);
			if (children == null) {
				children = doGetChildren(parentElement);
				cachedChildren.put(parentElement, children);
			}
			return children;
		}

		/**
		 * Lists subpages, alternatives, then content units for a page, or pages for an
		 * alternative, and drops every container whose filtered children are empty. A page with no
		 * units anywhere below it therefore never appears.
		 */
		private Object[] doGetChildren(Object parentElement)
		{
			List<IWebMLElement> children = new ArrayList<IWebMLElement>();
			if (parentElement instanceof IAbstractPage) {
				children.addAll(((IAbstractPage) parentElement).getPageList());
				children.addAll(((IAbstractPage) parentElement).getAlternativeList());
				
                children
                .addAll(((IAbstractPage) parentElement).getContentUnitList());
			} else if (parentElement instanceof IAlternative) {
				children.addAll(((IAlternative) parentElement).getPageList());
			}
			// drop containers that hold no content units
			for (Iterator i = children.iterator(); i.hasNext();) {
				Object child = i.next();
				if (!(child instanceof IContentUnit) && !hasChildren(child)) {
					i.remove();
				}
			}
			return children.toArray(new IWebMLElement[0]);
		}

		/**
		 * A unit's parent element is its ContentUnits container, so two steps up reach the owning
		 * page. The top page returns null, which ends the ancestor loop in selectResources.
		 */
		public Object getParent(Object element)
		{
			if (element == page) {
				return null;
			} else if (element instanceof IContentUnit) {
				return ((IContentUnit) element).getParentElement().getParentElement();
			} else if (element instanceof IAbstractPage
					|| element instanceof IAlternative) {
				return (((IWebMLElement) element).getParentElement());
			} else {
				return null;
			}
		}

		public boolean hasChildren(Object element)
		{
			// Goes through the cached getChildren, so the answer reflects the filtered child list.
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		public Object[] getElements(Object inputElement)
		{
			return getChildren(inputElement);
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		public void dispose()
		{
			if (cachedChildren != null) {
				cachedChildren.clear();
			}
		}

	}
	
	/**
	 * Reads outputPath/WEB-INF/descr/<finalId>.descr from the deploy folder and maps full link ids
	 * to the full unit ids computed when that link is navigated. With a null page the map is
	 * empty.
	 */
	private final Map<String, Set<String>> loadNavigatedLinksMap(IAbstractPage page) {
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		if (page == null) {
			return map;
		}
		String file = new StringBuilder("WEB-INF").append(SystemUtils.FILE_SEPARATOR) //$NON-NLS-1$
				.append("descr").append(SystemUtils.FILE_SEPARATOR) //$NON-NLS-1$
				.append(page.getFinalId()).append(".descr") //$NON-NLS-1$
				.toString();
		IWebProject webProject = (IWebProject) page.getRootElement();
		String deployPath = new StringBuilder()
				.append(WRVariablesUtils.resolveVariables(webProject
						.valueOf("@outputPath"), webProject)) //$NON-NLS-1$
				.append(SystemUtils.FILE_SEPARATOR).toString();
		File descriptorFile = new File(new StringBuilder().append(deployPath).append(file)
				.toString());
		Document doc = null;
		FileInputStream inStream = null;
		try {
			SAXReader xmlReader = new SAXReader();
			// External general and parameter entities and external DTD loading are turned off
			// before the document is read.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			inStream = new FileInputStream(descriptorFile);
			doc = xmlReader.read(inStream);
			for (Object obj : doc
					.selectNodes("Descriptor/UnitComputations/UnitComputation/ParameterCondition[@param = 'navigatedLinks']")) { //$NON-NLS-1$
				Node node = (Node) obj;
				// A value "a|b|validation-failed" becomes {a, b}; the validation-failed marker is
				// not a link id.
				String[] values = StringUtils.split(node.valueOf("@value"), '|'); //$NON-NLS-1$
				Set<String> linkIds = new HashSet<String>(Arrays.asList(values));
				linkIds.remove("validation-failed"); //$NON-NLS-1$
				// The unit comes from the enclosing UnitComputation element.
				String unitId = node.valueOf("../@unit"); //$NON-NLS-1$
				// map the final unit id to the first full id present in this page
				unitLookup: {
					if (!unitId.equals("")) { //$NON-NLS-1$
						Set<String> fullIds = webProject
								.getIdsByFinalId(unitId);
						unitId = ""; //$NON-NLS-1$
						for (String fullId : fullIds) {
							if (allAvailableUnitIds.contains(fullId)) {
								unitId = fullId;
								break unitLookup;
							}
						}
					}
				}
				if (!unitId.equals("")) { //$NON-NLS-1$
					for (String linkId : linkIds) {
						// Each final link id is replaced by the first full id the set yields; if
						// there is none, the final id itself is kept as the key.
						Set<String> fullIds = webProject.getIdsByFinalId(linkId);
						for (String fullId : fullIds) {
							linkId = fullId;
							break;
						}
						if (!linkId.equals("")) { //$NON-NLS-1$
							// Several conditions may name the same link, so the units are gathered
							// into one set per link.
							Set<String> set = map.get(linkId);
							if (set == null) {
								set = new HashSet<String>();
								map.put(linkId, set);
							}
							set.add(unitId);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, such as a missing file or a parse error, discards partial results, so
			// Load then selects nothing instead of a partial set.
			map.clear();
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return map;
	}
}
