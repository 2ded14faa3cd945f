/*
 * Lets the user choose which of a compare node's inputs act as left, right and ancestor.
 * sortInputInfo reads the node's three elements with their images, labels and projects from the
 * CompareConfiguration into an InputInfo, and returns it untouched unless every present element is
 * a BufferedResourceNode. Otherwise the new order comes either from matching a given set of
 * candidate resources or from this modal dialog, where hyperlink buttons swap ElementInfo values
 * between the GraphicObject panels. After OK, getSortElementInfo reads the panels back in left,
 * right, ancestor order and a new InputInfo is built from them.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IResourceProvider;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.internal.BufferedResourceNode;
import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

final class SortInputDialog extends TrayDialog {


	/**
	 * One panel per role; the exchange buttons move ElementInfo values between these panels, so
	 * the panel a value ends in decides its new role.
	 */
	private final GraphicObject leftGO;
	private final GraphicObject rightGO;
	private final GraphicObject ancestorGO;
	
	/**
	 * Must be set before open(), because createDialogArea reads it to decide whether the ancestor
	 * panel and its buttons are built.
	 */
	private InputInfo oldInputInfo;

	
	/**
	 * A bordered panel holding a role caption, the element's image and its label; it must be
	 * created before setElementInfo can show anything.
	 */
	static class GraphicObject{
		public ElementInfo elementInfo;
		
		private Composite comp;
		private Label label1, label2; 
		
		private String descr;
		
		/**
		 * True only after create() has run and while the composite and both labels are still
		 * undisposed, so calls made before creation or after the dialog closes do nothing.
		 */
		public boolean isReady() {
			if(comp == null || comp.isDisposed()) return false;
			if(label1 == null || label1.isDisposed()) return false;
			if(label2 == null || label2.isDisposed()) return false;
			return true;
		}

		private GraphicObject(String descr) {
			super();
			this.descr = descr;
		}
		
		public void create(Composite parent)
		{
			comp = DialogUtils.createComposite(parent, SWT.NONE);
			comp.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					// Width and height are reduced by one so the rounded border is drawn inside
					// the client area instead of being clipped on the right and bottom.
					gc.drawRoundRectangle(0, 0, e.width - 1, e.height - 1, 5, 5);
				}
			});
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 10;
			comp.setLayout(layout);
			
			Label descrlabel = new Label(comp, SWT.NONE);
			descrlabel.setText(descr);
			descrlabel.setFont(parent.getFont());
			// Spans both columns so the caption sits centred above the image and text pair.
			descrlabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 2, 1));
			
			label1 = new Label(comp, SWT.NONE);
			label1.setFont(parent.getFont());
			label1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true));
			
			label2 = new Label(comp, SWT.NONE);
			label2.setFont(parent.getFont());
			label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true ));
		}
		
		public void updateLabel()
		{
			// Skipped before create(), which lets setElementInfo store the value even when there
			// are no widgets yet.
			if(!isReady()) return;
			label1.setImage(elementInfo.image);
			label2.setText(elementInfo.label);
			label2.setToolTipText(elementInfo.label);
		}

		public ElementInfo getElementInfo() {
			return elementInfo;
		}

		public void setElementInfo(ElementInfo elementInfo) {
			this.elementInfo = elementInfo;
			updateLabel();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Choose Compare Resources Order"); //$NON-NLS-1$
		//cambio icona se possibile
		final Image fgTitleImage =
			CompareUIPlugin.getImageDescriptor(
					"eview16/compare_view.gif")//$NON-NLS-1$
				.createImage();
		newShell.setImage(fgTitleImage);
		
		newShell.addShellListener(new ShellAdapter() {
			// Focus is moved to OK only on the first activation, so later activations leave the
			// user's focus alone.
			private boolean activedDone = false;
			public void shellActivated(ShellEvent e) {
				if(activedDone) return;//devo fare il focus una sola volta
				SortInputDialog.this.getButton(IDialogConstants.OK_ID).setFocus();
				activedDone = true;
			}
			public void shellClosed(ShellEvent e) {
				// The title image is created by this method, so it is disposed here when the shell
				// receives a close event.
				if(fgTitleImage!=null && (!fgTitleImage.isDisposed()))fgTitleImage.dispose();
			}
		});
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		
		createSelectionComponent(area);
		
		return area;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
        // create OK buttons and do not create Cancel button
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
	
	protected Control createButtonBar(Composite parent) {
        //centrare la barra dei bottoni
        Control composite = super.createButtonBar(parent);
        // Centres the button bar, which holds only the OK button.
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        composite.setLayoutData(data);
        return composite;
    }
	
	private Composite createSelectionComponent(Composite parent)
	{
		Composite pane = DialogUtils.createComposite(parent, SWT.NONE);
		
		pane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Four columns: with an ancestor, its panel takes the whole first row; left and right
		// panels span two rows at the sides, with two swap buttons between them in the first row
		// and the left/right button below them across two columns.
		GridLayout layout = new GridLayout(4, false);
		pane.setLayout(layout);
		
		// Without an ancestor the ancestor panel is never created or filled, so its elementInfo
		// stays null and getSortElementInfo returns null in that slot.
		if(oldInputInfo.hasAncestor)
		{
			ancestorGO.create(pane);
			ancestorGO.setElementInfo(oldInputInfo.ancestor);
			ancestorGO.comp.setLayoutData(
					new GridData(SWT.CENTER, SWT.FILL, 
							false, true, 
							((GridLayout)pane.getLayout()).numColumns, 1)
						);
		}
		
		leftGO.create(pane);
		leftGO.setElementInfo(oldInputInfo.left);
		leftGO.comp.setLayoutData(
				new GridData(SWT.CENTER, SWT.FILL, 
						false, true, 
						1, 2)
					);
		
		if(oldInputInfo.hasAncestor)
		{
			createExchangeButton(
					pane, 
					MFCompareImages.Key.EXCHANGE_LEFT_TO_ANCESTOR, 
					"Exchange Left and Ancestor",//$NON-NLS-1$
					leftGO,
					ancestorGO
					).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
			
			createExchangeButton(
					pane, 
					MFCompareImages.Key.EXCHANGE_ANCESTOR_TO_RIGHT, 
					"Exchange Ancestor and Right",//$NON-NLS-1$
					rightGO,
					ancestorGO
					).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		}else
		{
			// With only two inputs, the single swap button fills the 2x2 block between the left
			// and right panels.
			createExchangeButton(
					pane, 
					MFCompareImages.Key.EXCHANGE_LEFT_TO_RIGHT, 
					"Exchange Left and Right",//$NON-NLS-1$
					leftGO,
					rightGO
					).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 2, 2));
		}
		
		rightGO.create(pane);
		rightGO.setElementInfo(oldInputInfo.right);
		rightGO.comp.setLayoutData(
				new GridData(SWT.CENTER, SWT.FILL, 
						false, true, 
						1, 2)
					);
		
		if(oldInputInfo.hasAncestor)
		{
			createExchangeButton(
					pane, 
					MFCompareImages.Key.EXCHANGE_LEFT_TO_RIGHT, 
					"Exchange Left and Right",//$NON-NLS-1$
					leftGO,
					rightGO
					).setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 2, 1));
		}

		
		return pane;
	}
	
	private static Control createExchangeButton(Composite parent, MFCompareImages.Key key, String toolTipText, 
			final GraphicObject src, final GraphicObject tgx)
	{
		ImageHyperlink btn = new ImageHyperlink(parent, Window.getDefaultOrientation());
		btn.setToolTipText(toolTipText);
		btn.setImage(MFCompareImages.get(key));
		btn.setFont(parent.getFont());
		btn.addHyperlinkListener(new HyperlinkAdapter()
		{
			public void linkActivated(HyperlinkEvent e) {
				// Swaps the two panels' values through a temporary; if either panel is missing or
				// disposed the click does nothing. The swap is symmetric, so the order of src and
				// tgx does not matter.
				if(src == null || !src.isReady() || tgx == null || !tgx.isReady()) return;
				ElementInfo elementInfo = tgx.getElementInfo();
				tgx.setElementInfo(src.getElementInfo());
				src.setElementInfo(elementInfo);
			}
		});
		return btn;
	}
	
	/**
	 * Returns the values currently shown, in the order left, right, ancestor, which is the order
	 * InputInfo(ElementInfo[]) expects.
	 */
	public ElementInfo[] getSortElementInfo(){
		ElementInfo[] res = new ElementInfo[3];
		res[0] = leftGO.elementInfo;
		res[1] = rightGO.elementInfo;
		res[2] = ancestorGO.elementInfo;
		return res;
	}
	
	public static class ElementInfo
	{
		public final ITypedElement element;
		public final Image image;
		public final String label;
		
		public final String name;
		
		public final IProject project;
		
		public final IResource resource;
		
		/**
		 * Derives the resource and name from the element: if the element is an IResourceProvider
		 * with a non-null resource, name is that resource's name; otherwise resource is null and
		 * name is empty.
		 */
		private ElementInfo(ITypedElement element, Image image, String label, IProject project) {
			super();
			this.element = element;
			this.image = image;
			this.label = label;
			String nameTemp = ""; //$NON-NLS-1$
			IResource res = null;
			if(element instanceof IResourceProvider)
			{
				res = ((IResourceProvider)element).getResource();
				if(res!=null)
				{
					nameTemp = res.getName();
				}
			}
			this.resource = res;
			this.name = nameTemp;
			this.project = project;
		}
		
		public String toString() {
			// Cut to at most 400 characters by StringUtils.abbreviate, which ends a shortened text
			// with an ellipsis.
			return StringUtils.abbreviate(new StringBuilder()
					.append("name='").append(name).append("'") //$NON-NLS-1$ //$NON-NLS-2$
					.append("\nlabel='").append(label).append("'") //$NON-NLS-1$ //$NON-NLS-2$
					.append("\nimage='").append(image).append("'") //$NON-NLS-1$ //$NON-NLS-2$
					.append("\nelement='").append(element).append("'").toString(), 400);  //$NON-NLS-1$//$NON-NLS-2$
		}
	}
	
	public static class InputInfo
	{
		public final ElementInfo left;
		public final ElementInfo right;
		public final ElementInfo ancestor;
		
		public final boolean hasLeft;
		public final boolean hasRight;
		public final boolean hasAncestor;
		
		public final boolean canBeSort;
		
		/**
		 * Needs exactly three slots with left and right non-null; the ancestor slot may be null,
		 * as it is when the dialog had no ancestor panel.
		 */
		public static boolean isReady(ElementInfo[] infoOrder){
			if(infoOrder == null) return false;
			if(infoOrder.length != 3) return false;
			if(infoOrder[0]==null || infoOrder[1]==null) return false;
			return true;
		}
		
		private InputInfo(ElementInfo[] infoOrder){
			this(infoOrder[0], infoOrder[1], infoOrder[2]);
		}

		private InputInfo(ElementInfo left, ElementInfo right, ElementInfo ancestor) {
			super();
			this.left = left;
			this.right = right;
			this.ancestor = ancestor;
			
			// An input counts as present only if both its ElementInfo and its element are
			// non-null.
			this.hasLeft = left != null && left.element != null;
			this.hasRight = right != null && right.element != null;
			this.hasAncestor = ancestor != null && ancestor.element != null;
			
			// Sorting is allowed only for buffered resource nodes, with the ancestor optional: for
			// example, left and right as BufferedResourceNode and an ancestor whose element is
			// null gives true. Left and right must be non-null here, which createInputInfo
			// ensures.
			this.canBeSort = left.element instanceof BufferedResourceNode 
								&& right.element instanceof BufferedResourceNode
								&& (ancestor==null || ancestor.element == null 
										|| ancestor.element instanceof BufferedResourceNode);
		}
		
		public String toString() {
			return new StringBuilder()
				.append("Left:\n").append(left).append("\n") //$NON-NLS-1$ //$NON-NLS-2$
				.append("Right:\n").append(right).append("\n") //$NON-NLS-1$ //$NON-NLS-2$
				.append("Ancestor:\n").append(ancestor).toString();//$NON-NLS-1$
		}
		
		/**
		 * Always builds all three ElementInfo objects, even for a missing ancestor, so callers can
		 * read ancestor.resource without a null check.
		 */
		private static InputInfo createInputInfo(DiffNode node, CompareConfiguration conf){
			ElementInfo left = new ElementInfo(
					node.getLeft(),
					conf.getLeftImage(node),
					conf.getLeftLabel(node),
					(IProject)conf.getProperty("LEFT_PROJECT"));//$NON-NLS-1$
			
			ElementInfo right = new ElementInfo(
					node.getRight(),
					conf.getRightImage(node),
					conf.getRightLabel(node),
					(IProject)conf.getProperty("RIGHT_PROJECT"));//$NON-NLS-1$
			
			ElementInfo ancestor = new ElementInfo(
					node.getAncestor(),
					conf.getAncestorImage(node),
					conf.getAncestorLabel(node),
					(IProject)conf.getProperty("ANCESTOR_PROJECT"));//$NON-NLS-1$

			return new InputInfo(left, right, ancestor);
		}
	}
	
	public static InputInfo sortInputInfo(DiffNode node, CompareConfiguration conf, Shell parentShell, MFStructureDiffViewer.CompareResourcesInfo candidatedResourcesInfo){
		
		// Returns null when there is nothing to sort, which is different from returning the
		// unchanged input.
		if(node == null || conf == null) return null;
	
		final InputInfo oldInputInfo = InputInfo.createInputInfo(node, conf);
		
		if(!oldInputInfo.canBeSort) return oldInputInfo;

		ElementInfo[] newInfoOrder = null;
		if(candidatedResourcesInfo != null){
			newInfoOrder = new ElementInfo[3];
			// Candidates are matched by reference, not by equals; if two inputs hold the same
			// resource object, the earlier branch wins. A candidate matching no input leaves its
			// slot null.
			if(candidatedResourcesInfo.left == oldInputInfo.left.resource){
				newInfoOrder[0] = oldInputInfo.left;
			}else if(candidatedResourcesInfo.left == oldInputInfo.right.resource){
				newInfoOrder[0] = oldInputInfo.right;
			}else if(candidatedResourcesInfo.left == oldInputInfo.ancestor.resource){
				newInfoOrder[0] = oldInputInfo.ancestor;
			}
			
			
			if(candidatedResourcesInfo.right == oldInputInfo.left.resource){
				newInfoOrder[1] = oldInputInfo.left;
			}else if(candidatedResourcesInfo.right == oldInputInfo.right.resource){
				newInfoOrder[1] = oldInputInfo.right;
			}else if(candidatedResourcesInfo.right == oldInputInfo.ancestor.resource){
				newInfoOrder[1] = oldInputInfo.ancestor;
			}
			
			if(candidatedResourcesInfo.ancestor == oldInputInfo.left.resource){
				newInfoOrder[2] = oldInputInfo.left;
			}else if(candidatedResourcesInfo.ancestor == oldInputInfo.right.resource){
				newInfoOrder[2] = oldInputInfo.right;
			}else if(candidatedResourcesInfo.ancestor == oldInputInfo.ancestor.resource){
				newInfoOrder[2] = oldInputInfo.ancestor;
			}
		}else{
			final SortInputDialog dialog = new SortInputDialog(parentShell, oldInputInfo);
			// Closing the dialog in any way other than OK returns null, not the old input.
			if(dialog.open()!=SortInputDialog.OK) return null;
			newInfoOrder = dialog.getSortElementInfo();
		}
		
		
		// For example, if the candidate left resource matched no input, slot 0 is null and the
		// original order is returned.
		if(!InputInfo.isReady(newInfoOrder)) return oldInputInfo;
		
		final InputInfo newInputInfo = new InputInfo(newInfoOrder);
		
		
		return newInputInfo;
	}
	
	
	/**
	 * The three panels are made here, but their widgets are only built when open() calls
	 * createDialogArea.
	 */
	public SortInputDialog(Shell parentShell, InputInfo oldInputInfo) {
		super(parentShell);
		this.oldInputInfo = oldInputInfo;
		leftGO = new GraphicObject("Left:"); //$NON-NLS-1$
		rightGO = new GraphicObject("Right:"); //$NON-NLS-1$
		ancestorGO = new GraphicObject("Ancestor:"); //$NON-NLS-1$
		
		setHelpAvailable(false);
	}
}
