/*
 * Collects the settings for turning a set of selected elements into a hybrid module and builds the
 * command that performs it. The constructor decides which pages exist: a preview of the links that
 * will be lost (only when there are any), then either a page to pick an existing module view or
 * one to define a new view, and a names page that is always added last. performFinish copies the
 * page values into fields. getCommand, to be called afterwards, wraps a copy of the selected
 * elements in a TransformIntoHybridModuleCommand and hands it this wizard, so the command reads
 * names, view values and link sets through the getters at the end. wizardReady blocks finishing
 * until the preview page has been shown.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.MFWizard;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand;
import com.cyderex.ide.ui.commands.TransformIntoHybridModuleCommand;
import com.cyderex.ide.ui.commands.TransformIntoModuleCouplingHelper;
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
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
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
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class TransformIntoHybridModuleWizard extends MFWizard {

	/**
	 * Element the new module instance goes under; its id scopes the instance's default name, and
	 * it resolves link owners in the preview table.
	 */
	private final IWebMLElement parentElement;

	/**
	 * Filled only by performFinish; while it is null or empty, getCommand returns null.
	 */
	private Map<String, Object> moduleViewValues;
	private String moduleName;
	private String moduleInstanceName;

	/**
	 * Shared source for the selected elements, the lost links, the preview image, the figure
	 * geometry and the coupling helper.
	 */
	private final TransformIntoHybridModuleWizardInfo availableUnitsInfo;
	private final List<IModuleView> moduleViews;
	private IModuleView currentModuleView;
	

	/**
	 * Set to false when links would be lost, and back to true by PreviewWizardPage.setVisible, so
	 * canFinish stays false until the user has seen the preview.
	 */
	private boolean wizardReady = true;

	private PreviewWizardPage previewWizardPage;
	private SelectModuleViewWizardPage selectModuleViewWizardPage;
	private NewModuleViewWizardPage newModuleViewWizardPage;
	private SetNamesWizardPage setNamesWizardPage;

	public TransformIntoHybridModuleWizard(final IWorkbench workbench, IWebMLElement parentElement, final TransformIntoHybridModuleWizardInfo availableUnitsInfo) {
		setWindowTitle(TransformIntoModuleHelper.computeWizardTitle(availableUnitsInfo.modulePublicType));
		setNeedsProgressMonitor(false);
		this.parentElement = parentElement;
		this.availableUnitsInfo = availableUnitsInfo;
		// A preview page exists only when some links would be lost.
		if (!availableUnitsInfo.getLostLinks().isEmpty()) {
			this.wizardReady = false;
			this.previewWizardPage = new PreviewWizardPage();
		} else {
			this.wizardReady = true;
		}

		// Sorting a new ArrayList leaves the project's own module view list unchanged.
		this.moduleViews = new ArrayList<IModuleView>(parentElement.getWebProject().getModuleViewList());
		Collections.sort(moduleViews, WebMLCaseInsensitiveLabelComparator.INSTANCE);

		SelectModuleViewWizardPage.Content selModuleContent = new SelectModuleViewWizardPage.Content(moduleViews);
		// If Content reports an aloneModuleView, no view page is added and performFinish uses that
		// view's id. Otherwise the select page is used when views exist, and the new-view page
		// when the list is empty.
		currentModuleView = selModuleContent.aloneModuleView;
		if (currentModuleView == null) {
			if (!moduleViews.isEmpty()) {
				selectModuleViewWizardPage = new SelectModuleViewWizardPage(selModuleContent, this);
			} else {
				newModuleViewWizardPage = NewModuleViewWizard.createNewModuleViewWizardPage(parentElement.getWebProject());
			}
		}

		// Module ids are looked up with no scope; instance ids are scoped by the parent's @id and
		// use the module instance prefix. Only the numeric part of each pair reaches the names
		// page.
		Pair<String, Integer> moduleIndex = parentElement.getRootElement().getIdProvider().getFirstFreeId(null, availableUnitsInfo.modulePublicType, null, false);
		Pair<String, Integer> moduleInstanceIndex = parentElement.getRootElement().getIdProvider().getFirstFreeId(parentElement.valueOf("@id"), AddModuleInstanceUnitCommand.ID_PREFIX, null, false);
		setNamesWizardPage = new SetNamesWizardPage("Hybrid Module", moduleIndex.second, moduleInstanceIndex.second);
	}

	/**
	 * The pages are added in this order: preview, then the view page, then names.
	 */
	public void addPages() {
		if (previewWizardPage != null) {
			addPage(previewWizardPage);
		}
		if (selectModuleViewWizardPage != null) {
			addPage(selectModuleViewWizardPage);
		} else if (newModuleViewWizardPage != null) {
			addPage(newModuleViewWizardPage);
		}
		addPage(setNamesWizardPage);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		// The new-view page is checked before the select page, and the implied single view is
		// checked last.
		if (newModuleViewWizardPage != null) {
			moduleViewValues = newModuleViewWizardPage.getValues();
		} else if (selectModuleViewWizardPage != null) {
			String moduleViewId = selectModuleViewWizardPage.getModuleViewId();
			// Returning false keeps the wizard open when no existing view has been picked.
			if (moduleViewId == null) {
				return false;
			}
			// For an existing view, the map holds only the "id" key; a new view supplies the full
			// map from its page.
			moduleViewValues = new HashMap<String, Object>();
			moduleViewValues.put("id", moduleViewId);
		} else if (currentModuleView != null) {
			String moduleViewId = currentModuleView.valueOf("@id");
			moduleViewValues = new HashMap<String, Object>();
			moduleViewValues.put("id", moduleViewId);
		}
		// defaultString turns a null text into "", so after a successful finish the name getters
		// never return null.
		moduleName = StringUtils.defaultString(setNamesWizardPage.getModuleNameText());
		moduleInstanceName = StringUtils.defaultString(setNamesWizardPage.getModuleInstanceNameText());
		return true;
	}


	/**
	 * Returns null when no view values were collected, or when the copy of the selected elements
	 * yields no clipboard elements.
	 */
	public TransformIntoHybridModuleCommand getCommand() {
		if (moduleViewValues == null || moduleViewValues.isEmpty()) {
			return null;
		}

		MFMultiEditor multiEditor = (MFMultiEditor) availableUnitsInfo.graphEditor.getAdapter(MFMultiEditor.class);
		ClipboardElementSet clipboardElementSet = null;
		// The copy info gathered from the selected elements is repacked field by field into the
		// ClipboardElementSet the command consumes.
		CopyInfo copyInfo = ClipboardManager.createCopyInfo(availableUnitsInfo.elements);
		if (!copyInfo.clipboardElems.isEmpty()) {
			clipboardElementSet = new ClipboardElementSet(
					copyInfo.clipboardElems, copyInfo.oldCommonParent, copyInfo.datas, copyInfo.datas2,
					copyInfo.attrChanges, copyInfo.copyInfoContributor);
			return new TransformIntoHybridModuleCommand(this, multiEditor, clipboardElementSet, "webml");
		}

		return null;
	}

	@Override
	public boolean canFinish() {
		// Both this wizard's preview flag and the page completeness checked by the superclass must
		// allow finishing.
		if (!wizardReady || !super.canFinish()) {
			return false;
		}
		return true;
	}


	/**
	 * Shows the links that would be lost in a table, above a scrollable preview image, in a
	 * vertical sash.
	 */
	private class PreviewWizardPage extends WizardPage {

		/**
		 * These names also serve as column headers and viewer column properties; a name's index is
		 * the column index that TableLabelProvider receives.
		 */
		private final String[] PROPERTY_NAMES = new String[] {"Link", "Source", "Target"};

		private Button imageCtrl;
		private ScrolledComposite scroll;
		private TableViewer tableViewer;
		private TableLabelProvider tableLabelProvider;
		private SashForm mainComposite;

		/**
		 * Computed once, on the first updatePanel call, and reused afterwards, so later resizes do
		 * not change the requested image size.
		 */
		private Integer imgWidth;
		private Integer imgHeight;

		/**
		 * Create the wizard page.
		 */
		public PreviewWizardPage() {
			super(PreviewWizardPage.class.getSimpleName());
			setTitle("Preview");
			setDescription("The following links will be lost. Click 'Next' to continue.");
		}

		/**
		 * Create contents of the wizard page.
		 */
		public void createControl(Composite parent) {
			initializeDialogUnits(parent);

			Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
			topLevel.setLayout(new GridLayout());
			topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

			// The table sits in the upper pane of the sash and the scrolled image in the lower
			// one; updatePanel sets their weights.
			mainComposite = new SashForm(topLevel, SWT.VERTICAL);
			mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout generalGridLayout = new GridLayout();
			generalGridLayout.marginWidth = 0;
			generalGridLayout.marginHeight = 0;
			mainComposite.setLayout(generalGridLayout);

			Table table = new Table(mainComposite, SWT.HIDE_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The table asks for about four character rows of height, and each column for forty
			// characters of width.
			gd.heightHint = convertHeightInCharsToPixels(4);
			table.setLayoutData(gd);
			for (int i = 0; i < PROPERTY_NAMES.length; i++) {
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

			scroll = DialogUtils.createScrolledComposite(mainComposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			scroll.setAlwaysShowScrollBars(true);
			scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// The preview is shown as the image of a button inside the scrolled composite.
			imageCtrl = new Button(scroll, SWT.NONE);
			scroll.setContent(imageCtrl);

			// The page is complete at once; showing it is what clears the wizard's finish block.
			setPageComplete(true);
			setErrorMessage(null);
			setMessage(null);
			setControl(topLevel);

			// Builds a help id such as
			// "com.cyderex.ide.ui.TransformIntoHybridModuleWizard_PreviewWizardPage".
			String helpId = new StringBuilder("com.cyderex.ide.ui.").append(TransformIntoHybridModuleWizard.this.getClass().getSimpleName()).append('_').append(this.getClass().getSimpleName()).toString();
			PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
		}

		@Override
		public void setVisible(boolean visible) {
			// Each time the page becomes visible, the table and image are refreshed, and finishing
			// is allowed from then on.
			if (visible) {
				updatePanel();
				TransformIntoHybridModuleWizard.this.wizardReady = true;
			}
			super.setVisible(visible);
		}

		private void updatePanel() {
			if (imageCtrl == null || imageCtrl.isDisposed()) {
				return;
			}

			// Lost links are sorted by their column-0 label with String.compareTo, which is
			// case-sensitive.
			List<IGenericLink> sortedLostLinks = new ArrayList<IGenericLink>(getLostLinks());
			Collections.sort(sortedLostLinks, new Comparator<IGenericLink>() {
				public int compare(IGenericLink o1, IGenericLink o2) {
					String s1 = tableLabelProvider.getColumnText(o1, 0);
					String s2 = tableLabelProvider.getColumnText(o2, 0);
					return s1.compareTo(s2);
				}
			});
			tableViewer.setInput(sortedLostLinks);
			// Weights 2 and 8 give the table 20% of the sash height and the image 80%.
			mainComposite.setWeights(new int[] {2, 8});

			// 30 pixels are taken from each dimension of the scrolled area, e.g. bounds of 500x400
			// request a 470x370 image.
			if (imgWidth == null) {
				int barSize = 30;
				Rectangle bounds = imageCtrl.getParent().getBounds();
				imgWidth = bounds.width - barSize;
				imgHeight = bounds.height - barSize;
			}
			// A null image falls through to the text-only fallback below.
			Image img = availableUnitsInfo.getImage(imgWidth, imgHeight);
			int scrollIncrement = 10;
			if (img != null) {
				Rectangle rect = img.getBounds();
				imageCtrl.setImage(img);
				imageCtrl.setSize(rect.width, rect.height);
				ScrollBar bar = scroll.getVerticalBar();
				if (bar != null) {
					// Each scroll bar moves 10 pixels per arrow step.
					bar.setIncrement(scrollIncrement);
				}
				bar = scroll.getHorizontalBar();
				if (bar != null) {
					bar.setIncrement(scrollIncrement);
				}
			} else {
				imageCtrl.setText("Preview not available");
				// SWT.DEFAULT makes the button take its preferred size for the text.
				imageCtrl.setSize(imageCtrl.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		}

		public boolean isUseful() {
			return !getLostLinks().isEmpty();
		}

		private Set<IGenericLink> getLostLinks() {
			return availableUnitsInfo.getLostLinks();
		}

		/**
		 * Images held by the shared info object are disposed together with this page.
		 */
		public void dispose() {
			availableUnitsInfo.disposeImages();
			super.dispose();
		}

		private final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

			public TableLabelProvider() {
			}

			/**
			 * Column 0 maps to the link itself, 1 to its parent (the source) and 2 to its target;
			 * any other index gives null.
			 */
			private IMFElement getElement(Object element, int columnIndex) {
				IGenericLink link = (IGenericLink) element;
				switch (columnIndex) {
				case 0:
					return link;
				case 1:
					return link.getParentElement();
				case 2:
					return link.getTargetElement();
				default:
					return null;
				}
			}

			public String getColumnText(Object element, int columnIndex) {
				IMFElement elem = getElement(element, columnIndex);
				String res = WebMLElementLabelProvider.INSTANCE.getText(elem);
				// For a link with no root element, the label of the element named by its @to
				// attribute, looked up from parentElement, is appended in parentheses.
				if (elem instanceof IGenericLink && ((IGenericLink) elem).getRootElement() == null) {
					IMFElement owner = parentElement.getElementById(elem.valueOf("@to"));
					res += " (" + WebMLElementLabelProvider.INSTANCE.getText(owner) + ")";
				}
				return res;
			}

			public Image getColumnImage(Object element, int columnIndex) {
				IMFElement elem = getElement(element, columnIndex);
				Image res = WebMLElementLabelProvider.INSTANCE.getImage(elem);
				// Links with no root element get the landmark icon instead of their usual image.
				if (elem instanceof IGenericLink && ((IGenericLink) elem).getRootElement() == null) {
					res = WebMLImages.get(WebMLImages.Key.LANDMARK_OBJ);
				}
				return res;
			}
		}
	}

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

	public List<String> getOldLandmarks() {
		return availableUnitsInfo.oldLandmarks;
	}

	public Map<String, Object> getModuleViewValues() {
		return moduleViewValues;
	}

	/**
	 * Returns an unmodifiable snapshot of the incoming-link keys; later changes to the info map do
	 * not show through it.
	 */
	public Set<IGenericLink> getAllIncomingLinks() {
		return Collections.unmodifiableSet(new HashSet<IGenericLink>(availableUnitsInfo.allIncomingModuleLinks.keySet()));
	}

	public Point getElementFiguresDim() {
		return availableUnitsInfo.elementFiguresDim;
	}

	public List<IGenericLink> getAllOutgoingLinks() {
		// Sorting of the outgoing links is delegated to TransformIntoModuleHelper.
		return TransformIntoModuleHelper.getAllSortedOutgoingLinks(availableUnitsInfo.allOutgoingModuleLinks);
	}

	public TransformIntoModuleCouplingHelper getCouplingHelper() {
		return availableUnitsInfo.helper;
	}

	public Set<IGenericLink> getAllLostLinks() {
		// An unmodifiable copy, so callers cannot change the info object's lost-link set through
		// it.
		return Collections.unmodifiableSet(new HashSet<IGenericLink>(availableUnitsInfo.getLostLinks()));
	}

	public final Class<? extends IMFElement> getModulePublicType() {
		return availableUnitsInfo.modulePublicType;
	}
}
