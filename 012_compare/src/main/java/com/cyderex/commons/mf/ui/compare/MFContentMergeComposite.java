/*
 * Shows a scrollable grid with one row per property descriptor: an optional right-to-left copy
 * button, a label, the value controls and an optional left-to-right copy button. The constructor
 * builds every row, update() pushes the current elements and projects into each row's controls,
 * and the index-based setters adjust a row's buttons and diff colour. A copy, whether from a row
 * button or from a descriptor's own button, ends in propertyButtonPressed. That method marks the
 * target side dirty, refreshes, and registers the undo operation. If the contents still differ and
 * references exist, it offers to jump to the referenced nodes or copy them too.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.UndoManager.CompoundOperation;
import com.cyderex.commons.mf.ui.compare.properties.AbstractPropertyDescriptor;
import com.cyderex.commons.mf.ui.compare.properties.AbstractPropertyDescriptor.PropertyColorPainterHandler;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyButtonListener;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor.CopyResult;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.startup.commons.Pair;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class MFContentMergeComposite extends ScrolledComposite {

	/**
	 * Passed unchanged to each descriptor's createControls; this class never branches on it.
	 */
	public enum EditableType{
		NO_EDITABLE_AS_ANCESTOR,
		NO_EDITABLE_AS_LEFT,
		NO_EDITABLE_AS_RIGHT,
		EDITABLE_AS_LEFT,
		EDITABLE_AS_RIGHT
	}
	
	/**
	 * Index i in this list matches index i in controls, leftBtns, rightBtns and colorHandlers.
	 */
	private List<IPropertyDescriptor> propDescriptors;
	private MFContentMergeViewer viewer;
	
	private Control[] controls;
	/**
	 * Both button arrays have one slot per descriptor, but a slot stays null when that side's
	 * buttons are not shown.
	 */
	private ImageHyperlink[] leftBtns;
	private ImageHyperlink[] rightBtns;
	private PropertyColorPainterHandler[] colorHandlers;
	
	/**
	 * Null until update() runs; the copy callbacks read these four fields, so update() must
	 * precede any copy.
	 */
	private IMFElement primaryElem;
	private IMFElement secondaryElem;
	private IProject primaryProject;
	private IProject secondaryProject;
	protected Composite composite;
	/**
	 * Preferred size of the content at construction, reused as the scroll minimum when horizontal
	 * scrolling is off.
	 */
	private final Point minSize;

	public MFContentMergeComposite(
		List<IPropertyDescriptor> propDescriptors,
		MFContentMergeViewer viewer,
		boolean showLeftButton,
		boolean enableLeftButton,
		boolean showRightButton,
		boolean enableRightButton,
		EditableType editableType,
		Composite parent,
		TabbedPropertySheetWidgetFactory toolkit) {
		
		super(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		this.propDescriptors = propDescriptors;
		this.viewer = viewer;
		
		int propSize = propDescriptors.size();
		this.controls = new Control[propSize];
		this.leftBtns = new ImageHyperlink[propSize];
		this.rightBtns = new ImageHyperlink[propSize];
		this.colorHandlers = new PropertyColorPainterHandler[propSize];
		
		setExpandHorizontal(true);
		setExpandVertical(true);

		this.composite = toolkit.createComposite(this);
		toolkit.paintBordersFor(composite);
		setContent(composite);
		composite.setBackground(toolkit.getColors().getBackground());
		GridLayout layout = new GridLayout();
		// Label plus controls give two columns, and each shown button side adds one: with both
		// sides shown a row is right-to-left button, label, controls, left-to-right button.
		layout.numColumns = 2
			+ (showLeftButton ? 1 : 0)
			+ (showRightButton ? 1 : 0);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		for (int i=0; i<propDescriptors.size(); i++) {
			final IPropertyDescriptor propDescriptor = propDescriptors.get(i);
			// Handles buttons inside a descriptor's own controls, which copy through
			// copyByInternalButton; contents are re-read after the copy, and no warning dialog or
			// equal-node removal follows.
			propDescriptor.addPropertyButtonListener(new IPropertyButtonListener(){
				@Override
				public void buttonPerformed(IPropertyDescriptor descr, Object buttonCode, Object argument, boolean leftFlag) {
					CompoundOperation operation = descr.copyByInternalButton(primaryElem, primaryProject, secondaryElem, secondaryProject, buttonCode, argument);
					// A null operation means the descriptor copied nothing, so no dirty flag or
					// undo entry is set.
					if (operation != null){
						CopyResult copyResult = new CopyResult(
								descr.getContent(primaryElem, primaryProject), 
								descr.getContent(secondaryElem, secondaryProject), 
								operation);
						propertyButtonPressed(descr, copyResult, leftFlag, false, false);
					}
				}
			});
			
			// One handler is shared by the row's buttons, label and controls, so setDiffKind
			// recolours the whole row at once.
			final PropertyColorPainterHandler colorHandler = new PropertyColorPainterHandler();
			colorHandlers[i] = colorHandler;
			if (showRightButton) {
				Image image = MFCompareImages.get(MFCompareImages.Key.COPY_DIFF_RIGHT_TO_LEFT, true);
				String tooTipText = "Copy Current Change from Right to Left";
				// A button is enabled only when the caller allows that side and the descriptor
				// itself is enabled.
				boolean enabled = enableRightButton && propDescriptor.isEnabled();
				final ImageHyperlink copyBtn = AbstractPropertyDescriptor.createImageHyperlink(
					composite, tooTipText, image, toolkit, enabled, colorHandler); 
				// Copy of the loop index, captured by the listener as a fixed row number.
				final int ii = i;
				copyBtn.addHyperlinkListener(new HyperlinkAdapter(){
					public void linkActivated(HyperlinkEvent e) {
						// This button copies right to left, which propertyButtonPressed treats as
						// leftFlag false, making the left side dirty.
						buttonPressed(false, ii);
					};
				});
				rightBtns[i] = copyBtn;
			}
			
			// Creation order must follow the column order, because GridLayout fills each row left
			// to right in the order children are created.
			propDescriptor.createLabel(composite, toolkit, colorHandler);
			this.controls[i] = propDescriptor.createControls(composite, toolkit, colorHandler, showLeftButton, showRightButton, editableType); 
			
			if (showLeftButton) {
				Image image = MFCompareImages.get(MFCompareImages.Key.COPY_DIFF_LEFT_TO_RIGHT, true);
				String tooTipText = "Copy Current Change from Left to Right";
				boolean enabled = enableLeftButton && propDescriptor.isEnabled();
				final ImageHyperlink copyBtn = AbstractPropertyDescriptor.createImageHyperlink(
					composite, tooTipText, image, toolkit, enabled, colorHandler);
				final int ii = i;
				copyBtn.addHyperlinkListener(new HyperlinkAdapter(){
					public void linkActivated(HyperlinkEvent e) {
						buttonPressed(true, ii);
					};
				});
				leftBtns[i] = copyBtn;
			}
		}
		// Measured after all rows exist, so it covers every row's preferred width and height.
		minSize = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		setMinSize(minSize);
	}
	
	public void clearAttributes() {
		// Children are disposed only while the composite is alive, but the fields are nulled
		// either way; update and the index setters need the arrays and list that this clears.
		if (!isDisposed())
			for (Control ctrl : getChildren()) {
				ctrl.dispose();
			}
		propDescriptors = null;
		viewer = null;
		controls = null;
		leftBtns = null;
		rightBtns = null;
		colorHandlers = null;
		primaryElem = null;
		secondaryElem = null;
		primaryProject = null;
		secondaryProject = null;
		composite = null;
	}
	
	public void update(IMFElement elem, IProject primaryProject, IMFElement secondaryElem, IProject secondaryProject) {
		this.primaryElem = elem;
		this.primaryProject = primaryProject;
		this.secondaryElem = secondaryElem;
		this.secondaryProject = secondaryProject;
		int size = propDescriptors.size();
		for (int i=0; i<size; i++) {
			IPropertyDescriptor propDescriptor = propDescriptors.get(i);
			propDescriptor.updateControls(controls[i], elem, primaryProject, secondaryElem, secondaryProject);
		}
		
		// With horizontal scrolling on, the minimum is re-measured from the new values so wide
		// content gets a scroll bar; otherwise the constructor's size is kept.
		if(viewer.getMFStructureDiffViewer().isEnableHorizontalScrollingFlag())
			setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		else
			setMinSize(minSize);
	}
	
	public void setLeftButtonEnabled(int index, boolean enabled) {
		// An index past the end is ignored; a negative index is not checked here.
		if (leftBtns.length <= index || leftBtns.length <= 0)
			return;
		leftBtns[index].setEnabled(enabled);
	}
	
	public void setRightButtonEnabled(int index, boolean enabled) {
		if (rightBtns.length <= index || rightBtns.length <= 0)
			return;
		rightBtns[index].setEnabled(enabled);
	}

	/**
	 * Returns what the row's colour handler reports, or false when the index is out of range.
	 */
	public boolean setDiffKind(int index, int kind) {
		if (colorHandlers.length <= index || colorHandlers.length <= 0)
			return false;
		return colorHandlers[index].setKind(kind);
	}

	private void buttonPressed(boolean leftFlag, int index) {
		// A negative row index is ignored.
		if (index < 0)
			return;
		IPropertyDescriptor propertyDescriptor = propDescriptors.get(index);
		// The row buttons use the full path: a warning dialog may appear and the diff node may be
		// removed once equal.
		CopyResult copyResult = MFCompareHelper.copyPropertyDescriptor(propertyDescriptor, primaryElem, primaryProject, secondaryElem, secondaryProject);
		propertyButtonPressed(propertyDescriptor, copyResult, leftFlag, true, true);
	}
	
	private void propertyButtonPressed(IPropertyDescriptor propertyDescriptor, CopyResult copyResult, boolean leftFlag, boolean showWarningDialog, boolean removeEqualNode) {
		if(propertyDescriptor == null || copyResult == null)
			return;
		
		final MFStructureDiffViewer structureDiffViewer = viewer.getMFStructureDiffViewer();
		Object viewerInput = viewer.getInput();	
		
		// Holds at most one node, the viewer input when it is a DiffNode; otherwise stays empty
		// and no node removal can happen.
		DiffNode[] nodes = new DiffNode[0];
		if (viewerInput instanceof DiffNode) {
			nodes = new DiffNode[] { (DiffNode) viewerInput };
		}
		DiffNode diffNode = nodes != null && nodes.length > 0 ? nodes[0] : null;

		// leftFlag true means a copy from left to right, so the right side becomes dirty, and the
		// reverse for false.
		if (leftFlag) 
			structureDiffViewer.setRightDirty(true);
		else 
			structureDiffViewer.setLeftDirty(true);
		
		viewer.refreshComposites();

		String resSrc = copyResult.sourceContent;
		String resTgx = copyResult.targetContent;
		// ObjectUtils.equals counts two null contents as equal.
		boolean resEquals = ObjectUtils.equals(resSrc, resTgx);
		CompoundOperation operation = copyResult.operation; 
		if(operation != null){
			// The node is removed only when the copy made both contents equal and the viewer
			// reports the whole input equal; the removal is appended to the same compound
			// operation before it is registered.
			if(removeEqualNode){
				if(diffNode != null && resEquals && viewer.isEqual() && structureDiffViewer != null){
					structureDiffViewer.appendAndExecuteRemovingOperation(operation, nodes, true);
				}
			}
			operation.setUndoSelection(nodes);
			structureDiffViewer.registerOperation(operation);
		}
		
		// Equal contents need no reference check, so the method stops here.
		if(resEquals)
			return;

		// diff!
		List<String> idRefsListSrc = propertyDescriptor.getLastIdRefsList(primaryElem, primaryProject);
		List<String> idRefsListTgx = propertyDescriptor.getLastIdRefsList(secondaryElem, secondaryProject);
		// Union of the references from both sides; the set drops ids that appear in both lists.
		Set<String> idRefs = new HashSet<String>();
		idRefs.addAll(idRefsListSrc);
		idRefs.addAll(idRefsListTgx);
		if (idRefs.isEmpty())
			return;

		if(MFCompareHelper.DEBUG)
		{
			String debugInfo = new StringBuilder("Diff!\n")
			.append("resSrc=").append(resSrc).append("\n")
			.append("resTgx=").append(resTgx).append("\n")
			.append("idRefsListSrc=").append(idRefsListSrc).append("\n")
			.append("idRefsListTgx=").append(idRefsListTgx).append("\n")
			.toString();
			System.out.println(debugInfo);
		}
		 
		Image warningImage = getShell().getDisplay().getSystemImage(SWT.ICON_WARNING);
		// The predicate follows the copy direction, so only nodes still missing on the target side
		// are offered.
		DiffNodeList elems = structureDiffViewer.getDiffNodesById(
			idRefs,
			leftFlag ? 
				DiffNodeList.PredicateType.INCLUDE_MISSING_LEFT_NODES : 
				DiffNodeList.PredicateType.INCLUDE_MISSING_RIGHT_NODES
		);

		String msgType = leftFlag ? "exported" : "updated";
		String opType = leftFlag ? "export" : "update";

		// With nothing to offer, the warning is shown only for row-button copies;
		// descriptor-internal copies return silently.
		if (elems.isEmpty()) {
			if (showWarningDialog) {
				String msg = new StringBuilder(
						"Please note that the current copy operation has no effect because the involved element references one or more elements not yet ")
						.append(msgType).append(".\n")
						.append("It may be possible the copy operation will succeed later, when the referenced elements will be ")
						.append(msgType).append(".").toString();
				new MessageDialog(getShell(), "Warning", null, msg, MessageDialog.WARNING,
						new String[] { IDialogConstants.OK_LABEL }, 0).open();
			}
			return;
		}

		String msg = new StringBuilder(
				"In order to avoid invalid references, also the referenced elements listed below should be ")
				.append(msgType).append(".\n").append("\n")
				.append("You can choose either to jump to referenced elements, to ")
				.append(opType).append(" the referenced elements,\n")
				.append("or continue with the copy operation.\n  ").toString();

		NodeListSelectionDialog dialog = new NodeListSelectionDialog(getShell(), "Warning",
				warningImage, elems.asArray(), msg, structureDiffViewer.getLabelProvider(), leftFlag);
		// CLOSE_ID comes from the Close button or any cancel path, and aborts without jumping.
		int dialogReturnCode = dialog.open();
		if (dialogReturnCode == NodeListSelectionDialog.CLOSE_ID)
			return;

		DiffNode[] selDiffNodes = dialog.getSelectedDiffNodes();
		if (selDiffNodes == null || selDiffNodes.length == 0)
			return;

		// If selecting and opening the chosen nodes fails, no further copy is attempted.
		boolean selectAndOpenRes = structureDiffViewer.selectAndOpen(selDiffNodes, true, false);
		if(!selectAndOpenRes)
			return;
		// Jump and Export/Update also copies the selected nodes in the same direction as the
		// original copy.
		if (dialogReturnCode == NodeListSelectionDialog.JUMP_AND_UPDATE_ID)
			structureDiffViewer.copySelectedNodes(leftFlag, true);

	}

	/**
	 * Lists the referenced diff nodes with three actions: Jump, Jump and Export or Update, and
	 * Close. The return code is the id of the pressed button.
	 */
	static class NodeListSelectionDialog extends ListSelectionDialog {

		public static final int JUMP_ID = 0;
		public static final int JUMP_AND_UPDATE_ID = 1;
		public static final int CLOSE_ID = 2;
		
		public NodeListSelectionDialog(
			Shell parent, 
			String title, 
			Image icon, 
			DiffNode[] elemsAsArray,
			String descr,
			IBaseLabelProvider labelProvider,
			boolean leftFlag
		) {
			super(
				parent,
				Arrays.asList(elemsAsArray),
				false,
				true,
				new Pair[] {
						new Pair(JUMP_ID, "Jump"),
						new Pair(JUMP_AND_UPDATE_ID, new StringBuilder("Jump and ").append(leftFlag ? "Export" : "Update").toString()),
						new Pair(CLOSE_ID, IDialogConstants.CLOSE_LABEL)
				},
				JUMP_ID
			);
			setTitle(title);
			setImage(icon);
			setDescription(descr);
			setLabelProvider(labelProvider);
			// Every listed node starts selected, so the action buttons begin enabled when the list
			// is not empty.
			if(elemsAsArray.length > 0) {
				setInitialSelections(elemsAsArray);
			}
		}

		/**
		 * Both jump actions call computeResult before closing so getSelectedDiffNodes can read the
		 * selection, and they use the button id as the return code.
		 */
		protected void buttonPressed(int buttonId) {
			switch (buttonId) {
				case JUMP_ID:
				case JUMP_AND_UPDATE_ID:
					computeResult();
					setReturnCode(buttonId);
					close();					
					break;
				case CLOSE_ID:
					cancelPressed();
					break;
			}
		}

		/**
		 * Routes Escape, window close and the Close button to CLOSE_ID, which the caller treats as
		 * abort.
		 */
		protected void cancelPressed() {
			setReturnCode(CLOSE_ID);
			close();
		}

		@Override
		protected Control createContents(Composite parent) {
			Control ctrl = super.createContents(parent);
			// Keeps the two jump buttons in step with the list selection after the dialog is
			// built.
			getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					updateJumpBtn();
				}
			});
			updateJumpBtn();
			return ctrl;
		}

		/**
		 * Both jump actions need at least one selected node, so they are disabled on an empty
		 * selection.
		 */
		final void updateJumpBtn() {
			boolean enable = !getViewer().getSelection().isEmpty();
			getButton(JUMP_ID).setEnabled(enable);
			getButton(JUMP_AND_UPDATE_ID).setEnabled(enable);
		}

		/**
		 * Casts each result entry back to DiffNode; returns null instead of an empty array when
		 * nothing was selected.
		 */
		public DiffNode[] getSelectedDiffNodes() {
			Object[] dialogRes = getResult();
			if(dialogRes != null && dialogRes.length > 0){
				DiffNode[] res = new DiffNode[dialogRes.length];
				for (int i = 0; i < res.length; i++) {
					res[i] = (DiffNode) dialogRes[i];
				}
				return res;
			}
			return null;
		}
	}
}
