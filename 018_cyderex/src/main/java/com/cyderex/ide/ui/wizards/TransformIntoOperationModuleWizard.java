/*
 * Collects what is needed to turn a selection of model elements into an operation or hybrid
 * module: the starting unit, a module view, and the module and instance names. The constructor
 * reads a precomputed TransformIntoOperationModuleWizardInfo and decides which pages exist, and
 * addPages adds them in a fixed order. The naming page is always present. performFinish copies the
 * page values into fields, and getCommand then builds a TransformIntoOperationModuleCommand that
 * is handed this wizard and reads those results back through the public getters. The shared
 * wizardReady flag is toggled by the pages' setVisible overrides and keeps Finish disabled until
 * every page that must be seen has been shown.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper;
import com.cyderex.ide.ui.commands.TransformIntoOperationModuleCommand;
import com.cyderex.ide.ui.properties.LinkParameterPropertySection;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class TransformIntoOperationModuleWizard extends MFWizard {
	
	
	private final IWebMLElement parentElement;
	private IUnit startingUnit;
	private Map<String, Object> moduleViewValues;
	private String moduleName;
	private String moduleInstanceName;
	private final TransformIntoOperationModuleWizardInfo availableUnitsInfo;
	private final List<IModuleView> moduleViews;
	private IModuleView currentModuleView;
	/**
	 * Starts true. The constructor sets it false when a starting-unit page or a warning page
	 * exists. The page setVisible overrides switch it back, and canFinish requires it as well as
	 * super.canFinish().
	 */
	private boolean wizardReady = true;
	
	private SelectInputUnitWizardPage selectInputUnitWizardPage;
	private PreviewWizardPage previewWizardPage;
	private WarningLinkParameterWizardPage warningLinkParameterWizardPage;
	private SelectModuleViewWizardPage selectModuleViewWizardPage;
	private NewModuleViewWizardPage newModuleViewWizardPage;
	private SetNamesWizardPage setNamesWizardPage;
	
	
	public TransformIntoOperationModuleWizard(IWorkbench workbench, IWebMLElement parentElement,
			TransformIntoOperationModuleWizardInfo availableUnitsInfo) {
		setWindowTitle(TransformIntoModuleHelper.computeWizardTitle(availableUnitsInfo.modulePublicType));
		setNeedsProgressMonitor(false);
		this.parentElement = parentElement;
		this.availableUnitsInfo = availableUnitsInfo;
		
		// With more than one candidate key the user must choose, so both the selection page and
		// its preview page are created. With one or zero keys no selection page exists, and
		// computeStartingUnit falls back to availableUnitsInfo.candidatedUnit.
		if (availableUnitsInfo.candidatedUnitMap.keySet().size() > 1) {
			wizardReady = false;
			selectInputUnitWizardPage = new SelectInputUnitWizardPage();
			previewWizardPage = new PreviewWizardPage();
		} else
			wizardReady = true;
		// Warnings add a page that must be visited before Finish is enabled, because its
		// setVisible is what restores wizardReady.
		if (!availableUnitsInfo.linkParameters_warning.isEmpty()) {
			wizardReady = false;
			warningLinkParameterWizardPage = new WarningLinkParameterWizardPage();
		}
		
		// Prepare module view list and pages
		moduleViews = new ArrayList<IModuleView>(parentElement.getWebProject().getModuleViewList());
		// Sorting here gives the module view selection page a case-insensitive label order.
		Collections.sort(moduleViews, WebMLCaseInsensitiveLabelComparator.INSTANCE);
		SelectModuleViewWizardPage.Content selModuleContent = new SelectModuleViewWizardPage.Content(moduleViews);
		// If the content supplies a single view, it is used directly and no view page is created.
		// Otherwise the selection page is used when views exist, and the new-view page is used
		// when the project has none.
		currentModuleView = selModuleContent.aloneModuleView;
		if (currentModuleView == null)
			if (!moduleViews.isEmpty())
				selectModuleViewWizardPage = new SelectModuleViewWizardPage(selModuleContent, /* wizard = */this);
			else
				newModuleViewWizardPage = NewModuleViewWizard.createNewModuleViewWizardPage(parentElement.getWebProject());
		
		// Compute module and module instance names
		final Pair<String, Integer> moduleIndex = parentElement.getRootElement().getIdProvider()
				.getFirstFreeId(
						null,
						availableUnitsInfo.modulePublicType,
						null,
						false);
		// The instance id is requested within the parent element's id scope using the
		// module-instance prefix, while the module id above has no scope. Only the integer half of
		// each Pair reaches the naming page.
		final Pair<String, Integer> moduleInstanceIndex = parentElement.getRootElement().getIdProvider()
				.getFirstFreeId(
						parentElement.valueOf("@id"),
						AddModuleInstanceUnitCommand.ID_PREFIX,
						null,
						false);
		// Only a modulePublicType of exactly IOperationModule.class gets the "Operation Module"
		// label; any other type is labelled "Hybrid Module".
		setNamesWizardPage = new SetNamesWizardPage(availableUnitsInfo.modulePublicType == IOperationModule.class
						? "Operation Module"
						: "Hybrid Module",
				moduleIndex.second.intValue(),
				moduleInstanceIndex.second.intValue());
	}
	
	@Override
	public void addPages() {
		// The preview page is added only together with the selection page, because it reads that
		// page's selection.
		if (selectInputUnitWizardPage != null) {
			addPage(selectInputUnitWizardPage);
			addPage(previewWizardPage);
		}
		if (warningLinkParameterWizardPage != null)
			addPage(warningLinkParameterWizardPage);
		// At most one of the two module view pages exists, so at most one is added.
		if (selectModuleViewWizardPage != null)
			addPage(selectModuleViewWizardPage);
		else
			if (newModuleViewWizardPage != null)
				addPage(newModuleViewWizardPage);
		// The naming page is always the last page.
		addPage(setNamesWizardPage);
	}
	
	/**
	 * Returns the tree selection when the selection page exists, which may be null if no single
	 * unit is selected, and otherwise the single candidate recorded in the info.
	 */
	private IUnit computeStartingUnit() {
		if (selectInputUnitWizardPage != null)
			return selectInputUnitWizardPage.getStartingUnit();
		else
			return availableUnitsInfo.candidatedUnit;
	}
	
	@Override
	public boolean performFinish() {
		// The starting unit is captured here so that getStartingUnit and getAllLostLinks give
		// stable values once the wizard closes.
		this.startingUnit = computeStartingUnit();
		if (newModuleViewWizardPage != null)
			moduleViewValues = newModuleViewWizardPage.getValues();
		else if (selectModuleViewWizardPage != null) {
			String moduleViewId = selectModuleViewWizardPage.getModuleViewId();
			// Returning false keeps the wizard open when the selection page reports no view id.
			if (moduleViewId == null)
				return false;
			moduleViewValues = new HashMap<String, Object>();
			moduleViewValues.put("id", moduleViewId);
		} else
			if (currentModuleView != null) {
				String moduleViewId = currentModuleView.valueOf("@id");
				moduleViewValues = new HashMap<String, Object>();
				moduleViewValues.put("id", moduleViewId);
			}
		// defaultString turns null text into "", so both name getters return non-null values after
		// a successful finish.
		moduleName = StringUtils.defaultString(setNamesWizardPage.getModuleNameText());
		moduleInstanceName = StringUtils.defaultString(setNamesWizardPage.getModuleInstanceNameText());
		
		return true;
	}
	
	/**
	 * Meant to be called after performFinish. It returns null when no module view values were
	 * gathered or when the elements produce nothing to copy.
	 */
	public TransformIntoOperationModuleCommand getCommand() {
		if (moduleViewValues == null || moduleViewValues.isEmpty())
			return null;
		
		final MFMultiEditor multiEditor = (MFMultiEditor) availableUnitsInfo.graphEditor.getAdapter(MFMultiEditor.class);
		final ClipboardElementSet clipboardElementSet;
		{
			// The selected elements are packaged as clipboard content. If none survive the copy,
			// there is nothing to move into a module.
			CopyInfo copyInfo = ClipboardManager.createCopyInfo(availableUnitsInfo.elements);
			if (copyInfo.clipboardElems.isEmpty())
				return null;
			
			clipboardElementSet = new ClipboardElementSet(copyInfo.clipboardElems, copyInfo.oldCommonParent,
					copyInfo.datas, copyInfo.datas2, copyInfo.attrChanges,
					copyInfo.copyInfoContributor);
		}
		
		// The command receives the wizard itself and pulls names, links, the starting unit and
		// locations through the getters below.
		return new TransformIntoOperationModuleCommand(
						this, multiEditor,
						clipboardElementSet,
						"webml");
	}
	
	@Override
	public boolean canFinish() {
		// Both conditions must hold: every page complete, as reported by the superclass, and
		// wizardReady set by page visibility.
		if (wizardReady && super.canFinish())
			return true;
		return false;
	}
	
	/**
	 * Shows the candidate units as a tree, using the info's content provider rooted at
	 * availableUnitsInfo.root. The page counts as complete only while exactly one IUnit is
	 * selected.
	 */
	private class SelectInputUnitWizardPage extends WizardPage {
		

		/** Indicates if the viewers should use the auto expand/collapse feature. */
		private static final boolean autoExpand = true;


		private TreeViewer viewer;
		
		
		public SelectInputUnitWizardPage() {
			super(SelectInputUnitWizardPage.class.getSimpleName());
			setTitle("Starting Unit");
			setDescription("Choose the starting unit for the new module.");
		}

		/**
		 * Gives null for an empty selection, a multiple selection, or a selected node that is not
		 * a unit. It needs createControl to have run first, because viewer is assigned there. The
		 * preview page and computeStartingUnit both rely on it.
		 */
		public IUnit getStartingUnit() {
			IStructuredSelection selection = (IStructuredSelection) this.viewer.getSelection();
			if (selection != null && selection.size() == 1 && selection.getFirstElement() instanceof IUnit)
				return (IUnit) selection.getFirstElement();
			return null;
		}
	
		/** @see WizardPage */		
		public void createControl(Composite parent) {
			initializeDialogUnits(parent);

			//create the composite to hold the widgets
			Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
			topLevel.setLayout(new GridLayout());
			topLevel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			Composite mainComposite = DialogUtils.createComposite(topLevel, SWT.NONE);
			mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout generalGridLayout = new GridLayout();
			generalGridLayout.marginWidth = 0;
			generalGridLayout.marginHeight = 0;
			mainComposite.setLayout(generalGridLayout);

			viewer = new TreeViewer(mainComposite, /* style = */SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			Tree tree = viewer.getTree();
			tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			viewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
			viewer.setContentProvider(availableUnitsInfo.contentProvider);
			viewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
			viewer.setInput(availableUnitsInfo.root);
			// The initial path from the info is selected and revealed, so a sensible unit is
			// preselected when the page opens.
			if (availableUnitsInfo.initialSelectionPath != null
					&& ! (availableUnitsInfo.initialSelectionPath.isEmpty())) {
				TreePath treePath = new TreePath(availableUnitsInfo.initialSelectionPath.toArray());
				ISelection selection = new StructuredSelection(treePath);
				viewer.setSelection(selection, true);
				if (autoExpand)
					viewer.expandToLevel(treePath, 1);
			}
			// autoExpand is a constant true, so the whole tree is always expanded and auto-expands
			// at every level.
			if (autoExpand) {
				viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
				viewer.expandAll();
			}
			// Every selection change recomputes completion, so Next and Finish track whether a
			// single unit is chosen.
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					updatePageComplete();
				}
			});
			// Double-clicking an entry calls nextPressed.
			viewer.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent event) {
					nextPressed();
				}
			});
			updatePageComplete();

			setErrorMessage(null);
			setMessage(null);
			setControl(topLevel);

			// For example
			// "com.cyderex.ide.ui.TransformIntoOperationModuleWizard_SelectInputUnitWizardPage".
			String helpId = "com.cyderex.ide.ui." + TransformIntoOperationModuleWizard.this.getClass().getSimpleName() + '_'
					+ SelectInputUnitWizardPage.this.getClass().getSimpleName();
			// The help context id is built from the simple class names of the wizard and the page.
			PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
		}
		
		private void updatePageComplete() {
			setPageComplete(getStartingUnit() != null);
		}

	    /**
	     * If the page before this one is a preview page with no lost links, that page's own
	     * previous page is returned instead, skipping it.
	     */
	    @Override
	    public IWizardPage getPreviousPage() {
	    	IWizardPage page = super.getPreviousPage();
	    	if (page instanceof PreviewWizardPage) {
	    		PreviewWizardPage previewWizardPage = (PreviewWizardPage) page;
	    		if (!previewWizardPage.isUseful())
	    			page = previewWizardPage.getPreviousPage();
	    	}
	    	return page;
	    }

	    /**
	     * When the selected unit loses no links, the preview page has nothing to show. Next then
	     * goes straight to the page that follows it.
	     */
	    @Override
	    public IWizardPage getNextPage() {
	    	IWizardPage page = super.getNextPage();
	    	if (page instanceof PreviewWizardPage) {
	    		PreviewWizardPage previewWizardPage = (PreviewWizardPage) page;
	    		if (!previewWizardPage.isUseful())
	    			page = previewWizardPage.getNextPage();
	    	}
	    	return page;
	    }

	    /**
	     * Showing this page disables Finish while the user is choosing. On leaving, Finish is
	     * re-enabled only when the preview will be skipped and no warning page remains ahead.
	     */
	    @Override
		public void setVisible(boolean visible) {
			if (visible)
				wizardReady = false;
			else if (!previewWizardPage.isUseful() && warningLinkParameterWizardPage == null)
				wizardReady = true;
			super.setVisible(visible);
		}
	}
	
	/**
	 * Lists the links that would be lost for the chosen starting unit in a sortable table. Below
	 * it, in a vertical sash, a scrollable image preview of that unit is shown.
	 */
	private class PreviewWizardPage extends WizardPage {
		private final String[] PROPERTY_NAMES = {"Link", "Source", "Target"};
		
		private Button imageCtrl;
		private ScrolledComposite scroll;
		private TableViewer tableViewer;
		private TableLabelProvider tableLabelProvider;
		private SashForm mainComposite;
		/**
		 * Computed once from the first laid-out size of the scroll area, then reused on every
		 * later refresh.
		 */
		private Integer imgWidth;
		private Integer imgHeight;
		
		public PreviewWizardPage() {
			super(PreviewWizardPage.class.getSimpleName());
			setTitle("Preview");
			setDescription("The following links will be lost. Click 'Next' to continue or 'Back' to change the starting unit.");
		}

		public void createControl(Composite parent) {
			initializeDialogUnits(parent);

			//create the composite to hold the widgets
			Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
			topLevel.setLayout(new GridLayout());
			topLevel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			mainComposite = new SashForm(topLevel, SWT.VERTICAL);
			mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout generalGridLayout = new GridLayout();
			generalGridLayout.marginWidth = 0;
			generalGridLayout.marginHeight = 0;
			mainComposite.setLayout(generalGridLayout);

			// Table
			final Table table = new Table(mainComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			{
				GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
				gd.heightHint = convertHeightInCharsToPixels(4);
				table.setLayoutData(gd);
			}
			// One left-aligned column per property name, each 40 characters wide.
			for (int i = 0; i < PROPERTY_NAMES.length; ++i) {
				String prop = PROPERTY_NAMES[i];
				TableColumn column = new TableColumn(table, SWT.LEFT, i);
				column.setText(prop);
				column.setWidth(convertWidthInCharsToPixels(40));
				table.showColumn(column);
			}
			tableViewer = new TableViewer(table);
			tableLabelProvider = new TableLabelProvider();
			tableViewer.setLabelProvider(tableLabelProvider);
			tableViewer.setContentProvider(new ArrayContentProvider());
			tableViewer.setColumnProperties(PROPERTY_NAMES);
			
			// Preview box
			scroll = DialogUtils.createScrolledComposite(mainComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			// The preview image is placed on a button that serves as the scrolled composite's
			// content. The button's size determines how far the area can scroll.
			scroll.setAlwaysShowScrollBars(true);
			scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			imageCtrl = new Button(scroll, /* style = */SWT.NONE);
			scroll.setContent(imageCtrl);
			
			// The page only informs the user, so it is complete from the start.
			setPageComplete(true);

			setErrorMessage(null);
			setMessage(null);
			setControl(topLevel);

			String helpId = "com.cyderex.ide.ui." + TransformIntoOperationModuleWizard.this.getClass().getSimpleName() + '_'
					+ PreviewWizardPage.this.getClass().getSimpleName();
			PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
		}
		
		/**
		 * The panel is rebuilt on every show, because the user may have gone back and picked
		 * another unit. Finish becomes available here unless a warning page still follows.
		 */
		@Override
		public void setVisible(boolean visible) {
			if (visible) {
				updatePanel();
				wizardReady = (warningLinkParameterWizardPage == null);
			}
			super.setVisible(visible);
		}

		/**
		 * Returns early if the controls were never created or are already disposed.
		 */
		private void updatePanel() {
			if (imageCtrl == null || imageCtrl.isDisposed())
				return;
			
			// Table
			List<IGenericLink> sortedLostLinks = new ArrayList<IGenericLink>(getLostLinks());
			// Links are ordered by their column-0 text, including any owner suffix, using
			// String.compareTo, so the ordering is case-sensitive.
			Collections.sort(sortedLostLinks, new Comparator<IGenericLink>() {
				@Override
				public int compare(IGenericLink o1, IGenericLink o2) {
					String text1 = tableLabelProvider.getColumnText(o1, /* columnIndex = */0);
					String text2 = tableLabelProvider.getColumnText(o2, /* columnIndex = */0);
					return text1.compareTo(text2);
				}});
			tableViewer.setInput(sortedLostLinks);
			// Weights of 2:8 give the table a fifth of the height and the preview four fifths. The
			// layout this triggers is what makes the bounds read below meaningful.
			mainComposite.setWeights(new int[] {2, 8}); // causes layout
			
			// Image
			if (imgWidth == null) {
		        int barSize = 30;
				Rectangle bounds = imageCtrl.getParent().getBounds();
				imgWidth = bounds.width - barSize;
				imgHeight = bounds.height - barSize;
			}
			IUnit startingUnit = selectInputUnitWizardPage.getStartingUnit();
			Image img = availableUnitsInfo.getImage(startingUnit, imgWidth, imgHeight);
			int scrollIncrement = 10;
			// With an image, the button is sized to it so the area scrolls over the full picture,
			// in 10-pixel steps. Without one, the button shows fallback text at its natural size.
			if (img != null) {
				Rectangle rect = img.getBounds();
				imageCtrl.setImage(img);
				imageCtrl.setSize(rect.width, rect.height);
				ScrollBar bar = scroll.getVerticalBar();
				if (bar != null)
					bar.setIncrement(scrollIncrement);
				bar = scroll.getHorizontalBar();
				if (bar != null)
					bar.setIncrement(scrollIncrement);
			} else {
				imageCtrl.setText("Preview not available");
				imageCtrl.setSize(imageCtrl.computeSize(/* wHint = */-1, /* hHint = */-1));
			}
		}
		
		/**
		 * True when the current starting unit would lose at least one link. The selection page
		 * uses this to decide whether to skip the preview.
		 */
		public boolean isUseful() {
			return !getLostLinks().isEmpty();
		}
		
		private Set<IGenericLink> getLostLinks() {
			return availableUnitsInfo.getLostLinks(selectInputUnitWizardPage.getStartingUnit());
		}
		
		/**
		 * Releases the images that availableUnitsInfo produced for the previews before the page
		 * itself is disposed.
		 */
		@Override
		public void dispose() {
			availableUnitsInfo.disposeImages();
			super.dispose();
		}
		
		/**
		 * Column 0 shows the link, column 1 its parent element, and column 2 its target. Any other
		 * index maps to null.
		 */
		private final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
			public TableLabelProvider() {
				super();
			}

			private IMFElement getElement(Object element, int columnIndex) {
				IGenericLink link = (IGenericLink) element;
				switch (columnIndex) {
				case 0:
					return link;
				case 1:
					return link.getParentElement();
				case 2:
					return link.getTargetElement();
				}
				return null;
			}

			public String getColumnText(Object element, int columnIndex) {
				IMFElement elem = getElement(element, columnIndex);
				String res = WebMLElementLabelProvider.INSTANCE.getText(elem);
				// A link whose getRootElement() is null gets the label of the element named by its
				// @to attribute, looked up from parentElement and shown in parentheses.
				// getColumnImage gives such links the landmark icon.
				if (elem instanceof IGenericLink
						&& ((IGenericLink) elem).getRootElement() == null) {
					IMFElement owner = parentElement.getElementById(elem.valueOf("@to"));
					res += " (" + WebMLElementLabelProvider.INSTANCE.getText(owner) + ")";
				}
				return res;
			}

			public Image getColumnImage(Object element, int columnIndex) {
				IMFElement elem = getElement(element, columnIndex);
				Image res = WebMLElementLabelProvider.INSTANCE.getImage(elem);
				if (elem instanceof IGenericLink
						&& ((IGenericLink)elem).getRootElement() == null) {
					res = WebMLImages.get(WebMLImages.Key.LANDMARK_OBJ);
				}
				return res;
			}
		}
	}
	
	/**
	 * Lists availableUnitsInfo.linkParameters_warning in a tree table with Name, Source and Target
	 * columns, fully expanded and sorted case-insensitively by label.
	 */
	private class WarningLinkParameterWizardPage extends WizardPage  {
      

        private static final boolean autoExpand = true;
        
		@SuppressWarnings("unchecked")
        private final Pair<String, Integer>[] COLUMNS = new Pair[] {
                new Pair("Name", 40),
                new Pair("Source", 40),
                new Pair("Target", 40)
        };

		public WarningLinkParameterWizardPage() {
			super(WarningLinkParameterWizardPage.class.getSimpleName());
			setTitle("Warning");
			setDescription("The conversion of the following link parameter(s) based on passing parameter(s) could produce inaccurate results and therefore will require a manual check.");
		}

		public void createControl(Composite parent) {
			initializeDialogUnits(parent);

			//create the composite to hold the widgets
			Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
			topLevel.setLayout(new GridLayout());
			topLevel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			SimpleTreeTableViewer viewer = new SimpleTreeTableViewer(topLevel, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION);
			viewer.init(
					COLUMNS,
					availableUnitsInfo.linkParameters_warning,
					WebMLCaseInsensitiveLabelComparator.INSTANCE,
					new ViewerLabelProvider(),
					/* expandAll = */true);
			viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// The page only informs the user, so it is complete as soon as it is built.
			setPageComplete(true);

			setErrorMessage(null);
			setMessage(null);
			setControl(topLevel);

			String helpId = "com.cyderex.ide.ui." + TransformIntoOperationModuleWizard.this.getClass().getSimpleName() + '_'
					+ WarningLinkParameterWizardPage.this.getClass().getSimpleName();
			PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
		}
		

		@Override
		public void setVisible(boolean visible) {
			// Reaching this page is the last step required for Finish, so showing it sets
			// wizardReady.
			if (visible)
				wizardReady = true;
			super.setVisible(visible);
		}
		
		@Override
		public void dispose() {
			super.dispose();
		}
		
		/**
		 * Column 0 uses the shared element label and icon for any row. For link parameters, the
		 * other columns come from LinkParameterPropertySection. For links, they show the parent
		 * and target elements. Unmatched cases give null.
		 */
		private final class ViewerLabelProvider extends LabelProvider implements ITableLabelProvider {
			public ViewerLabelProvider() {
				super();
			}

			public String getColumnText(Object element, int columnIndex) {
				if (columnIndex == 0)
					return WebMLElementLabelProvider.INSTANCE.getText(element);
				
				if (element instanceof ILinkParameter) {
					ILinkParameter linkParameter = (ILinkParameter) element;
					switch (columnIndex) {
					case 1:
						return LinkParameterPropertySection.getSourceText(linkParameter);
					case 2:
						return LinkParameterPropertySection.getTargetText(linkParameter);
					}
				} else
					if (element instanceof IGenericLink) {
						IGenericLink link = (IGenericLink) element;
						switch (columnIndex) {
						case 1:
							return WebMLElementLabelProvider.INSTANCE.getText(link.getParentElement());
						case 2:
							return WebMLElementLabelProvider.INSTANCE.getText(link.getTargetElement());
						}
					}
				return null;
			}

			public Image getColumnImage(Object element, int columnIndex) {
				if (columnIndex == 0)
					return WebMLElementLabelProvider.INSTANCE.getImage(element);
				
				if (element instanceof IGenericLink) {
					IGenericLink link = (IGenericLink) element;
					switch (columnIndex) {
					case 1:
						return WebMLElementLabelProvider.INSTANCE.getImage(link.getParentElement());
					case 2:
						return WebMLElementLabelProvider.INSTANCE.getImage(link.getTargetElement());
					}
				}
				return null;
			}
		}
	}
	
	/**
	 * Null until performFinish runs, and never null afterwards.
	 */
	public String getModuleName() {
		return moduleName;
	}
	
	public String getModuleInstanceName() {
		return moduleInstanceName;
	}

	public IWebMLElement getParentElement() {
		return parentElement;
	}

	public Point getModuleInstanceUnitLocation() {
		return availableUnitsInfo.moduleInstanceUnitLocation;
	}

	public Set<IMFElement> getElements() {
		return availableUnitsInfo.elements;
	}

	public Map<String, Object> getModuleViewValues() {
		return moduleViewValues;
	}

	/**
	 * Returns an unmodifiable copy of the incoming-link keys, so callers cannot change the info's
	 * map through it.
	 */
	public Set<IGenericLink> getAllIncomingLinks() {
		return Collections.unmodifiableSet(new HashSet<IGenericLink>(availableUnitsInfo.allIncomingModuleLinks.keySet()));
	}
	
	public Point getElementFiguresDim() {
		return availableUnitsInfo.elementFiguresDim;
	}

	/**
	 * Sorting of the outgoing links is delegated to TransformIntoModuleHelper.
	 */
	public List<IGenericLink> getAllOutgoingLinks() {
		return TransformIntoModuleHelper.getAllSortedOutgoingLinks(availableUnitsInfo.allOutgoingModuleLinks);
	}

	public TransformIntoModuleCouplingHelper getCouplingHelper() {
		return availableUnitsInfo.helper;
	}

	/**
	 * Set only by performFinish, so it is null before finish.
	 */
	public IUnit getStartingUnit() {
		return startingUnit;
	}
	
	/**
	 * Recomputed from the info for the finished starting unit on each call, and returned as an
	 * unmodifiable copy.
	 */
	public Set<IGenericLink> getAllLostLinks() {
		return Collections.unmodifiableSet(new HashSet<IGenericLink>(availableUnitsInfo.getLostLinks(getStartingUnit())));
	}
	
	public final Class<? extends IMFElement> getModulePublicType() {
		return availableUnitsInfo.modulePublicType;
	}
}
