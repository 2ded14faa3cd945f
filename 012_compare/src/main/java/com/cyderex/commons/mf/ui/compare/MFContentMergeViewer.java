/*
 * Shows the properties of the compared model elements as side-by-side ancestor, left and right
 * panes inside an Eclipse compare editor, instead of text. Each side has a top composite with a
 * StackLayout that shows one of three children: a property composite cached per element key, a
 * blank composite, or a tree composite for a new resource. updateContent turns structure
 * comparators into property comparators, picks what each side shows, and then updateCopyButtons
 * compares the properties by index to set diff kinds, copy-button states and isEqual. copy and
 * refreshComposites work on the stored inputs. The companion structure viewer is found through the
 * compare configuration, and this viewer registers itself there too.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite.EditableType;
import com.cyderex.commons.mf.ui.compare.comparators.IMFPropertyComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFUnknownComparator;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.Splitter;
import org.eclipse.compare.contentmergeviewer.ContentMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffElement;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MFContentMergeViewer extends ContentMergeViewer {

	public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.cyderex.commons.mf.ui.compare.MFMergeViewerResources");

	// CONTROLS
	
	private Composite ancestorTopComposite;
	/**
	 * Each of these top composites stacks its children, so only the one set as the StackLayout top
	 * control is visible.
	 */
	private Composite leftTopComposite;
	private Composite rightTopComposite;
	/**
	 * The blank composites are the top controls shown when a side has no property comparator to
	 * display.
	 */
	private Composite ancestorBlankComposite;
	private Composite leftBlankComposite;
	private Composite rightBlankComposite;
	/**
	 * Maps the compare manager's key for an element to its property composite, so a later update
	 * for the same element reuses the composite instead of building a new one.
	 */
	private Map<String, MFContentMergeComposite> ancestorComposites;
	private Map<String, MFContentMergeComposite> leftComposites;
	private Map<String, MFContentMergeComposite> rightComposites;
	private TabbedPropertySheetWidgetFactory toolkit;
	/**
	 * These link the scroll bars of the composites shown in the current update; updateContent
	 * clears them and updatePropertyContent registers each shown composite again.
	 */
	private ScrollBarSynchronizer hScrollBarSynchronizer;
	private ScrollBarSynchronizer vScrollBarSynchronizer;

	// COPY BUTTONS INFO
	
	private final boolean showLeftButton, showRightButton;
	/**
	 * The show flags are copied from the enable flags and never change after construction, so a
	 * button that is shown is also enabled at the side level.
	 */
	private final boolean enableLeftButton, enableRightButton;
	
	// INPUTS VARIABLES
	
	private Object ancestor, left, right;
	/**
	 * The control returned by buildControl; updateCopyButtons redraws it when a diff kind changes.
	 */
	private Control mainControl;
	/**
	 * Result of the most recent updateCopyButtons run: true only when every compared property came
	 * out as NO_CHANGE.
	 */
	private boolean isEqual;
	private final IMFCompareManager<? extends IMFElement> compareManager;

	// CONSTRUCTOR
	
	public MFContentMergeViewer(Composite fParent, 
			CompareConfiguration fCompareConfiguration,
			IMFCompareManager<? extends IMFElement> compareManager) {
		// Passes SWT.NONE as the style and this class's resource bundle for the labels of the base
		// viewer.
		super(SWT.NONE, RESOURCE_BUNDLE, fCompareConfiguration);
		
		this.compareManager = compareManager;
		
		// Publishes this viewer under "CONTENT_MERGE_VIEWER", much as getMFStructureDiffViewer
		// reads the structure viewer from "STRUCTURE_DIFF_VIEWER".
		fCompareConfiguration.setProperty("CONTENT_MERGE_VIEWER", this);
		
		// The sides are crossed: the copy button on the left pane depends on whether the right
		// side is editable, and the right pane's button depends on the left side.
		this.enableLeftButton = fCompareConfiguration.isRightEditable();  
		this.enableRightButton = fCompareConfiguration.isLeftEditable();	
		this.showLeftButton = this.enableLeftButton;
		this.showRightButton = this.enableRightButton;
		
		// The toolkit and the synchronizers must exist before buildControl runs, because
		// ContentMergeViewer.buildControl calls createControls, and that method uses the toolkit.
		toolkit = new TabbedPropertySheetWidgetFactory();
		toolkit.paintBordersFor(fParent);
		hScrollBarSynchronizer = new ScrollBarSynchronizer();
		vScrollBarSynchronizer = new ScrollBarSynchronizer();
		mainControl = buildControl(fParent);
	}
	
	public final String getTitle() {
		return getCompareManager().getTitle();
	}
	
	@Override
	protected void createControls(Composite parent) {
		
		// Builds the three stacking top composites and gives each a bordered blank child.
		// clearCompositesCache then starts the three maps empty, and on this first call it has no
		// old maps to clear.
		ancestorTopComposite = createPropertiesControl(parent);
		leftTopComposite = createPropertiesControl(parent);
		rightTopComposite = createPropertiesControl(parent);
		
		ancestorBlankComposite = toolkit.createComposite(this.ancestorTopComposite);
		toolkit.paintBordersFor(ancestorBlankComposite);
		
		leftBlankComposite = toolkit.createComposite(this.leftTopComposite);
		toolkit.paintBordersFor(leftBlankComposite);
		
		rightBlankComposite = toolkit.createComposite(this.rightTopComposite);
		toolkit.paintBordersFor(rightBlankComposite);
		
		clearCompositesCache();
	}
	
	/**
	 * For each cached composite it calls clearAttributes, empties the old map, and puts a new
	 * empty map in its place, so the next update builds new composites.
	 */
	public void clearCompositesCache() {
		
		clearCompositesCache(ancestorComposites);
		clearCompositesCache(leftComposites);
		clearCompositesCache(rightComposites);
		
		ancestorComposites = new HashMap<String, MFContentMergeComposite>();
		leftComposites = new HashMap<String, MFContentMergeComposite>();
		rightComposites = new HashMap<String, MFContentMergeComposite>();
	}
	
	private void clearCompositesCache(Map<String, MFContentMergeComposite> map) {

		// The maps are null until the first call finishes, so that case and an empty map return
		// early.
		if (map == null || map.isEmpty()) return;

		for (MFContentMergeComposite comp : map.values()) {
			comp.clearAttributes();
		}
		
		map.clear();
	}
	
	@Override
	protected void updateToolItems() {
		super.updateToolItems();
	}
	
	@Override
	protected byte[] getContents(boolean leftSide) {
		return null;
	}
	
	@Override
	protected void handleResizeAncestor(int x, int y, int width, int height) {
		// A width of zero or less means the base viewer has no room for an ancestor pane, so the
		// composite is hidden rather than given empty bounds.
		if (width > 0) {
			this.ancestorTopComposite.setVisible(true);
			this.ancestorTopComposite.setBounds(x, y, width, height);
		} else {
			this.ancestorTopComposite.setVisible(false);
		}
	}
	
	@Override
	protected void handleResizeLeftRight(int x, int y, int leftWidth, int centerWidth, int rightWidth, int height) {
		// Leaves a one-pixel gap and, on the left, three more pixels for the border. For example,
		// x=0, leftWidth=200, centerWidth=10 and rightWidth=200 give a left width of 196, with the
		// right pane at x=211 and a width of 199.
		int gap = 1;
		
		try {
			this.leftTopComposite.setBounds(x, y, leftWidth - gap - 3 /* border */, height);
		} catch (SWTException exc) {
			// A resize can arrive after the widget is disposed, so only that error code is ignored
			// and any other SWT error is thrown again.
			if (exc.code != SWT.ERROR_WIDGET_DISPOSED) {
				throw exc;
			}	
		}
		try {
			this.rightTopComposite.setBounds(x + leftWidth + centerWidth + gap, y, rightWidth - gap, height);
		} catch (SWTException exc) {
			if (exc.code != SWT.ERROR_WIDGET_DISPOSED) {
				throw exc;
			}	
		}
	}
	
	@Override
	protected void updateContent(Object ancestor, Object left,	Object right) {
		
		if (getMFStructureDiffViewer() != null && getMFStructureDiffViewer().isInvalidPaneFlag()) {
			// Skip the update while the structure pane is invalid
			return;
		}
		
		// The fields keep the inputs as they arrived, before they are unwrapped below, because
		// copy and refreshComposites test and unwrap these raw objects themselves.
		this.ancestor = ancestor;
		this.left = left;
		this.right = right;
		
		// VISUAL COMPOSITES
		
		hScrollBarSynchronizer.clear();
		vScrollBarSynchronizer.clear();
		
		// BUILD MODELS

		if (ancestor instanceof IMFStructureComparator) {
			// A structure comparator that has property descriptors is replaced by its property
			// comparator, so the panes show its properties. Without descriptors it stays as it is
			// and falls through to the blank or new-resource cases.
			IMFStructureComparator structureComparator = (IMFStructureComparator) ancestor;
			if (structureComparator.hasPropertyDescriptors()) {
				ancestor = structureComparator.getPropertyComparator();
			}
		}
		
		if (left instanceof IMFStructureComparator) {
			IMFStructureComparator structureComparator = (IMFStructureComparator) left;
			if (structureComparator.hasPropertyDescriptors()) {
				left = structureComparator.getPropertyComparator();
			}
		}
		
		if (right instanceof IMFStructureComparator) {
			IMFStructureComparator structureComparator = (IMFStructureComparator) right;
			if (structureComparator.hasPropertyDescriptors()) {
				right = structureComparator.getPropertyComparator();
			}
		}
		
		IMFPropertyComparator ancestorComparator = (ancestor instanceof IMFPropertyComparator ? (IMFPropertyComparator) ancestor: null);
		IMFPropertyComparator leftComparator = (left instanceof IMFPropertyComparator ? (IMFPropertyComparator) left: null);
		IMFPropertyComparator rightComparator = (right instanceof IMFPropertyComparator ? (IMFPropertyComparator) right: null);
		// Checked after unwrapping. A null right together with a typed left element makes the left
		// pane show the new-resource tree.
		boolean rightIsBlank = (right == null);
		boolean leftIsBlank = false;
		// leftIsBlank is set only when both sides are stream accessors. A null stream from the
		// left, or a CoreException while reading it, counts as blank.
		if (left instanceof IStreamContentAccessor && right instanceof IStreamContentAccessor) {
			IStreamContentAccessor leftStreamContentAccessor = (IStreamContentAccessor) left;
			try {
				leftIsBlank = leftStreamContentAccessor.getContents() == null;
			} catch (CoreException e) {
				leftIsBlank = true;
			}
		}
		
		MFContentMergeComposite ancestorComposite = null;
		MFContentMergeComposite leftComposite = null;
		MFContentMergeComposite rightComposite = null;		
		
		// BUILD ANCESTOR COMPOSITE
		if (ancestorComparator != null) {
			ancestorComposite = updatePropertyContent(ancestorComparator, null, false, false, false, false, 
					EditableType.NO_EDITABLE_AS_ANCESTOR, ancestorTopComposite, ancestorComposites);
		} else {
			clearPropertyContent(this.ancestorTopComposite, this.ancestorBlankComposite);
		}
		
		// BUILD LEFT COMPOSITE
		if (leftComparator != null) {
			// The left composite is editable when the left side is editable, since
			// enableRightButton holds isLeftEditable. The right comparator is passed along as the
			// other side's element.
			leftComposite = updatePropertyContent(leftComparator, rightComparator, showLeftButton, enableLeftButton, false, false, 
					this.enableRightButton? EditableType.EDITABLE_AS_LEFT: EditableType.NO_EDITABLE_AS_LEFT,
							leftTopComposite, leftComposites);
		} else if (rightIsBlank && left instanceof ITypedElement) {
			// A fresh new-resource composite is made on every such update and becomes the top
			// control. These composites are not cached.
			clearPropertyContent(
					this.leftTopComposite,
					createBlankComposite(this, (ITypedElement) left, this.leftTopComposite, this.toolkit));
		} else {
			clearPropertyContent(this.leftTopComposite, this.leftBlankComposite);
		}

		// BUILD RIGHT COMPOSITE
		if (rightComparator != null) {
			rightComposite = updatePropertyContent(rightComparator, leftComparator, false, false, showRightButton, enableRightButton, 
					this.enableLeftButton? EditableType.EDITABLE_AS_RIGHT: EditableType.NO_EDITABLE_AS_RIGHT,
							this.rightTopComposite, rightComposites);
		} else if (leftIsBlank && right instanceof ITypedElement) {
			clearPropertyContent(
					this.rightTopComposite, 
					createBlankComposite(this, (ITypedElement) right, this.rightTopComposite, this.toolkit));
			// Maximizing assumes the control sits in a CompareViewerPane inside a Splitter. Any
			// failure of the casts or of the call is logged, and the update goes on.
			try {
				// When the pane below contains only a new resource viewer, let's maximize the pane (this means that this pane will be the only one
				// shown in the structure compare viewer area).
				CompareViewerPane compareViewerPane = (CompareViewerPane) getControl().getParent();
				Splitter splitter = (Splitter) compareViewerPane.getParent();
				splitter.setMaximizedControl(compareViewerPane);
			} catch (Throwable e) {
				Logs.logError(e, MFComparePlugin.getDefault().getBundle());
			}
		} else {
			clearPropertyContent(this.rightTopComposite, this.rightBlankComposite);
		}
		
		// UPDATE COPY BUTTONS
		
		if (leftComparator != null || rightComparator != null) {
			// Runs only when at least one side has properties. Otherwise the copy buttons, diff
			// kinds and isEqual keep their previous values.
			updateCopyButtons(leftComparator, rightComparator, ancestorComparator, leftComposite, rightComposite, ancestorComposite);
		}
	}

	private static final Composite createBlankComposite(
			MFContentMergeViewer viewer, ITypedElement typedElement,
			Composite parent, TabbedPropertySheetWidgetFactory toolkit) {
		return new NewResourceTreeContentMergeComposite(
				viewer, typedElement, parent, toolkit, viewer.getCompareManager());
	}

	/**
	 * Gets the composite for the element's key, creating it on first use. The button flags and the
	 * editable type take effect only at creation, so a cached composite keeps the ones it was made
	 * with. It then links the scroll bars, sets the composite as the top control, and updates it
	 * with this side's element and project and with the other side's, which are null when there is
	 * no secondary comparator.
	 */
	private MFContentMergeComposite updatePropertyContent(IMFPropertyComparator comparator, IMFPropertyComparator secondaryComparator, 
			boolean showLeftButton, boolean enableLeftButton,
			boolean showRightButton, boolean enableRightButton,
			EditableType editableType, Composite topComposite, Map<String, MFContentMergeComposite> composites) {
		
		IMFElement element = comparator.getElement();
		String compositeKey = getCompareManager().getKeyComposite(element);
		
		MFContentMergeComposite composite = composites.get(compositeKey);
		
		if (composite == null) {
			composite = new MFContentMergeComposite(comparator.getPropertyDescriptors(),
					this, 		
					showLeftButton, enableLeftButton, 
					showRightButton, enableRightButton,
					editableType,
					topComposite, toolkit);		
			composites.put(compositeKey, composite);
		}
		
		hScrollBarSynchronizer.addScrollBar(composite.getHorizontalBar());
		vScrollBarSynchronizer.addScrollBar(composite.getVerticalBar());
		
		((StackLayout) topComposite.getLayout()).topControl = composite;
		
		IMFElement elem = comparator.getElement();
		IProject primaryProject = comparator.getProject();
		IMFElement secondaryElem = null;
		IProject secondaryProject = null;
		
		if (secondaryComparator != null) {
			secondaryElem = secondaryComparator.getElement();
			secondaryProject = secondaryComparator.getProject();
		}
		
		composite.update(elem, primaryProject, secondaryElem, secondaryProject);
		// Layout is skipped on a disposed parent, and any error it throws is ignored so that the
		// update still returns the composite.
		if (!topComposite.isDisposed()) {
			try {
				topComposite.layout();
			} catch (Throwable e) {
				// Layout may fail on widgets that have already been disposed
			}
		}
		
		return composite;
	}
	
	/**
	 * Unchecked cast that widens the wildcard type so callers can pass any IMFElement to the
	 * manager.
	 */
	public final IMFCompareManager<IMFElement> getCompareManager() {
		return (IMFCompareManager<IMFElement>) compareManager;
	}

	/**
	 * Shows the given child as the top control. Errors from layout are ignored.
	 */
	private void clearPropertyContent(Composite topComposite, Composite blankComposite) {
		((StackLayout) topComposite.getLayout()).topControl = blankComposite;
		try {
			topComposite.layout();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Copies in the direction given by leftToRight. When both inputs are property comparators, the
	 * properties are copied only if exactly one diff node is selected and it is not solved yet.
	 * Any other input pair that is not null on both sides, and not an unknown comparator on
	 * either, is passed to the structure viewer as a copy of the selected nodes.
	 */
	protected void copy(boolean leftToRight) {
		
		MFStructureDiffViewer structureDiffViewer = getMFStructureDiffViewer();

		if (left instanceof IMFPropertyComparator && right instanceof IMFPropertyComparator) {

			IMFPropertyComparator leftComparator = (IMFPropertyComparator) left;
			IMFPropertyComparator rightComparator = (IMFPropertyComparator) right;
			UndoManager.CompoundOperation compOp = null;
			DiffNodeList selectedNodes = structureDiffViewer.getSelectedDiffNodes();
			
			if (selectedNodes == null || selectedNodes.size() != 1) {
				return;
			}
			
			if (structureDiffViewer.isSolvedDiffNode(selectedNodes.get(0))) {
				// Already solved nodes are not copied
				return;
			}

			// Copying left to right writes into the right comparator, so the right side is marked
			// dirty; the other direction marks the left side.
			if (leftToRight) {
				compOp = MFCompareHelper.copyProperties(leftComparator, rightComparator);
				structureDiffViewer.setRightDirty(true);
			} else {
				compOp = MFCompareHelper.copyProperties(rightComparator, leftComparator);
				structureDiffViewer.setLeftDirty(true);
			}
			
			// The operation returned is registered with the structure viewer together with the
			// selected nodes, so undoing it can restore that selection.
			if (compOp != null) {
				compOp.setUndoSelection(selectedNodes.asArray());
				structureDiffViewer.registerOperation(compOp);
			}
			// Rereads the property contents so the panes and copy buttons show the values just
			// copied.
			refreshComposites();
				
		} else if (left instanceof IMFUnknownComparator || right instanceof IMFUnknownComparator) {
			System.out.println("TODO: copy added/removed node");
			
		} else if (left == null && right == null) {
			// nothing to copy
		} else {
			if (structureDiffViewer != null) {
				
				structureDiffViewer.copySelectedNodes(leftToRight, true);
			} else {
				System.out.println("TODO: import removing resource");
			}
		}
	}

	/**
	 * Returns null when no structure viewer has been stored in the compare configuration.
	 */
	public MFStructureDiffViewer getMFStructureDiffViewer() {
		return (MFStructureDiffViewer) getCompareConfiguration().getProperty(
					"STRUCTURE_DIFF_VIEWER");
	}
	
	@Override
	public CompareConfiguration getCompareConfiguration() {
		return super.getCompareConfiguration();
	}

	private Composite createPropertiesControl(Composite parent) {
		// The StackLayout set here lets updateContent swap which child is visible by changing
		// topControl.
		Composite composite = toolkit.createComposite(parent, SWT.NONE);
		composite.setBackground(toolkit.getColors().getBackground());
		StackLayout stackLayout = new StackLayout();
		composite.setLayout(stackLayout);
		return composite;
	}

	@Override
	protected void handleDispose(DisposeEvent event) {
		// The toolkit made in the constructor belongs to this viewer and is disposed before the
		// base class handles the dispose.
		if (toolkit != null) {
			toolkit.dispose();
		}
		super.handleDispose(event);
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		MFStructureDiffViewer wrStrViewer = this.getMFStructureDiffViewer();
		// Only one listener is passed on: it becomes the structure viewer's dirty-state listener
		// if none is set yet, and later listeners are ignored.
		if (wrStrViewer != null && wrStrViewer.getDirtyStateListener() == null) {
			wrStrViewer.setDirtyStateListener(listener);
		}
	}
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
	}
		
	public void save(IProgressMonitor pm) throws CoreException {
	} 
	
	public void refreshComposites() {

		// Index 0 is the left comparator, 1 the right and 2 the ancestor, all derived from the raw
		// inputs stored by updateContent.
		IMFPropertyComparator[] propComparators = 
			MFCompareHelper.getWRPropertyComparators(left, right, ancestor);
		IMFPropertyComparator leftComparator = propComparators[0];
		IMFPropertyComparator rightComparator = propComparators[1];
		IMFPropertyComparator ancestorComparator = propComparators[2];
		
		MFContentMergeComposite ancestorComposite = null;
		MFContentMergeComposite leftComposite = null;
		MFContentMergeComposite rightComposite = null;
		
		if (ancestorComparator != null) {
			// Composites are only looked up here, never created, so this relies on updateContent
			// having already cached one for each element's key.
			ancestorComposite = ancestorComposites.get(getCompareManager().getKeyComposite(ancestorComparator.getElement()));
		}
		
		if (leftComparator != null) {
			leftComposite = leftComposites.get(getCompareManager().getKeyComposite(leftComparator.getElement()));
			// When the left comparator exists, the right one is dereferenced as well, so this path
			// expects both sides to be present, as in the property copy that calls it.
			leftComposite.update(leftComparator.getElement(), leftComparator.getProject(), rightComparator.getElement(), rightComparator.getProject());
		}
		
		if (rightComparator != null) {
			rightComposite = rightComposites.get(getCompareManager().getKeyComposite(rightComparator.getElement()));
			rightComposite.update(rightComparator.getElement(), rightComparator.getProject(), leftComparator.getElement(), leftComparator.getProject());
		}
		
		updateCopyButtons(leftComparator, rightComparator, ancestorComparator, leftComposite, rightComposite, ancestorComposite);
	}
	
	/**
	 * 
	 * This class provides some additional information for a selected input. The information is
	 * computed by using the existing selected input (see {@link MFContentMergeViewer#getInputAndExistingFlag()}).
	 * 
	 * NOTE: For the selected node, the viewer input is a {@link DiffElement}, which carries
	 *       the kind of change occurred to the selected node.
	 * 
	 * @see #computeKind(InputKindInfo, String, String, String)
	 */
	public static final class InputKindInfo {
		public final Object input; // selected input
		/**
		 * The DiffElement's full kind bits, direction included, or NO_CHANGE when the input is not
		 * a DiffElement.
		 */
		public final int inputKind;
		/**
		 * True when the change type of the input is an addition or a deletion.
		 */
		public final boolean addOrDelFlag;

		public InputKindInfo(Object input, int inputKind, boolean addOrDelFlag) {
			this.input = input;
			this.inputKind = inputKind;
			this.addOrDelFlag = addOrDelFlag;
		}
	}
	
	public final InputKindInfo getInputAndExistingFlag() {
		// GET INPUT
		int inputKind = Differencer.NO_CHANGE;
		Object input = getInput();
		boolean addOrDelFlag = false;
		if (input instanceof DiffElement) {
			DiffElement dElem = (DiffElement) input;
			inputKind = dElem.getKind();
			// The mask drops the direction bits. For example, ADDITION with LEFT set masks to
			// ADDITION, so addOrDelFlag becomes true.
			int tempInputKind = inputKind & Differencer.CHANGE_TYPE_MASK;
			addOrDelFlag = tempInputKind == Differencer.DELETION || tempInputKind == Differencer.ADDITION;
		}
		return new InputKindInfo(input, inputKind, addOrDelFlag);
	}
	
	/**
	 * Computes the difference kind of a property from its left, right and ancestor contents.
	 */
	public static int computeKind(InputKindInfo inputKindInfo, String leftContent, String rightContent, String ancestorContent) {
		// DIFF COMPUTATION
		boolean diffL2R = leftContent != null && rightContent != null && !leftContent.equals(rightContent);
		// If the input is not an addition or deletion, a property whose left or right content is
		// null, or whose two contents are equal, stays NO_CHANGE.
		int kind = Differencer.NO_CHANGE;
		if (inputKindInfo.addOrDelFlag) {
			// In case of insertion or deletion, the kind of the input is used
			kind = inputKindInfo.inputKind;
		} else {
			if (diffL2R) {
				if (ancestorContent == null) {
					// No ancestor: the kind of the input is used
					kind = inputKindInfo.inputKind;
				} else {
					boolean diffL2A = !ancestorContent.equals(leftContent);
					boolean diffR2A = !ancestorContent.equals(rightContent);
					// For example, left "a", right "b" and ancestor "a" give CHANGE|RIGHT. If both
					// sides differ from the ancestor, both direction bits are set, which together
					// equal Differencer.CONFLICTING.
					kind = Differencer.CHANGE | (diffL2A? Differencer.LEFT: 0) | (diffR2A? Differencer.RIGHT: 0);
				}
			}
		}
		return kind;
	}

	private void updateCopyButtons(IMFPropertyComparator leftComparator, IMFPropertyComparator rightComparator, IMFPropertyComparator ancestorComparator,
			final MFContentMergeComposite leftComposite, final MFContentMergeComposite rightComposite, final MFContentMergeComposite ancestorComposite) {
		// Starts true and is ANDed for each property, so with no properties at all it stays true.
		isEqual = true;
		int leftSize = 0;
		int rightSize = 0;
		
		List<IPropertyDescriptor> leftPropDescriptors = null;
		List<IPropertyDescriptor> rightPropDescriptors = null;
		List<IPropertyDescriptor> ancestorPropDescriptors = null;
		if (leftComparator != null) {
			leftPropDescriptors = leftComparator.getPropertyDescriptors();
			if (leftPropDescriptors != null) {
				leftSize = leftPropDescriptors.size();
			}
		}
		if (rightComparator != null) {
			rightPropDescriptors = rightComparator.getPropertyDescriptors();
			if (rightPropDescriptors != null) {
				rightSize = rightPropDescriptors.size();
			}
		}
		
		if (ancestorComparator != null) {
			ancestorPropDescriptors = ancestorComparator.getPropertyDescriptors();
		}
		
		// Descriptors are matched by list position across the three sides, so index i must mean
		// the same property on each side. When one side is shorter, its content is null for the
		// extra indexes.
		int size = Math.max(leftSize, rightSize);
		InputKindInfo inputKindInfo = getInputAndExistingFlag();
		boolean changed = false;
				
		for(int i = 0; i < size; i++) {
			
			String leftContent = null;
			if (leftPropDescriptors != null && leftPropDescriptors.size() > i) {
				IPropertyDescriptor leftPropDescr = leftPropDescriptors.get(i);
				leftContent = leftPropDescr.getContent(leftComparator.getElement(), leftComparator.getProject());
			}
			
			String rightContent = null;
			if (rightPropDescriptors != null && rightPropDescriptors.size() > i) {
				IPropertyDescriptor rightPropDescr = rightPropDescriptors.get(i);
				rightContent = rightPropDescr.getContent(rightComparator.getElement(), rightComparator.getProject());
			}
			
			String ancestorContent = null;
			if (ancestorPropDescriptors != null && ancestorPropDescriptors.size() > i) {
				IPropertyDescriptor ancestorPropDescr = ancestorPropDescriptors.get(i);
				ancestorContent = ancestorPropDescr.getContent(ancestorComparator.getElement(), ancestorComparator.getProject());
			}
			
			boolean diffL2R = leftContent != null && rightContent != null && !leftContent.equals(rightContent);
			// A copy button is enabled only when both contents exist and differ and that side's
			// button is enabled.
			boolean enLBtn = diffL2R && this.enableLeftButton;
			boolean enRBtn = diffL2R && this.enableRightButton;
			
			int kind = computeKind(inputKindInfo, leftContent, rightContent, ancestorContent);
			
			isEqual &= kind == Differencer.NO_CHANGE;
			
			if (leftComposite != null) {
				if (this.showLeftButton) {
					leftComposite.setLeftButtonEnabled(i, enLBtn);
				}
				
				// setDiffKind reports whether the kind changed in a way that needs a redraw. One
				// such report is enough to trigger the repaint below.
				boolean redrawNeeded = leftComposite.setDiffKind(i, kind);
				changed = changed || redrawNeeded;
			}
			
			if (rightComposite != null) {
				if (this.showRightButton) {
					rightComposite.setRightButtonEnabled(i, enRBtn);
				}
				
				boolean redrawNeeded = rightComposite.setDiffKind(i, kind);
				changed = changed || redrawNeeded;
			}
			
			if (ancestorComposite != null) {
				boolean redrawNeeded = ancestorComposite.setDiffKind(i, kind);
				changed = changed || redrawNeeded;
			}
		}
		
		if (changed) {
			Composite comp = null;
			Rectangle r = null;
				
			// Repaints the ancestor pane and the main control with all their children, passing
			// each control's own bounds as the area.
			if (ancestorTopComposite != null) {
				comp = ancestorTopComposite;
				r = comp.getBounds();
				comp.redraw(r.x, r.y, r.width, r.height, true);
			}
			
			if (mainControl instanceof Composite) {
				comp = (Composite) mainControl;
				r = comp.getBounds();
				comp.redraw(r.x, r.y, r.width, r.height, true);
			}
		}
		
	}
	
	protected boolean doSave(Object newInput, Object oldInput) {
		return false;
	}

	public void setRightDirty(boolean state) {
	}
	
	public void setLeftDirty(boolean state) {
	}

	/**
	 * Stays as it was when updateContent finds no property comparator on either side.
	 */
	public boolean isEqual() {
		return isEqual;
	}
}
