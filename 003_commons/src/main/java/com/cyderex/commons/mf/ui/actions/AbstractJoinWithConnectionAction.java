/*
 * Provides a base action that joins exactly two selected model elements through a connection
 * action looked up by class name in the editor's action registry. calculateEnabled fills
 * availablePairs with each direction (source, target) the connection action accepts. run takes the
 * first pair. When both directions are valid and sorting is required, it first shows
 * SortInputDialog so the user can swap source and target. It then checks canJoin again and runs
 * the connection tool. availablePairs is shared between the two methods and is cleared at the end
 * of run, so run acts only on pairs from a fresh enablement check.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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

public abstract class AbstractJoinWithConnectionAction extends LazySelectionAction {

	/**
	 * Shows source and target panels side by side with a link that swaps them. getSortElementInfo
	 * returns the final order.
	 */
	static final class SortInputDialog extends TrayDialog {
		private InputInfo oldInputInfo;
		private final GraphicObject leftGO;
		private final GraphicObject rightGO;
		private final Image imageConnection;

		public SortInputDialog(Shell parentShell, InputInfo oldInputInfo,
				Image imageConnection) {
			super(parentShell);
			this.imageConnection= imageConnection;
			this.oldInputInfo= oldInputInfo;
			this.leftGO= new GraphicObject("Source:");
			this.rightGO= new GraphicObject("Target:");
			setHelpAvailable(false);
		}
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Choose Connection Order");
			newShell.addShellListener(new ShellAdapter() {
				// Focus moves to OK only on the first activation; later activations leave the
				// focus where the user put it.
				private boolean activedDone= false;

				@Override
				public void shellActivated(ShellEvent e) {
					if (activedDone) {
						return;
					}
					getButton(IDialogConstants.OK_ID).setFocus();
					activedDone= true;
				}
			});
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area= (Composite) super.createDialogArea(parent);
			createSelectionComponent(area);
			return area;
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// There is no Cancel button; choose treats any result other than OK as giving up the
			// join.
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		@Override
		protected Control createButtonBar(Composite parent) {
			Control composite= super.createButtonBar(parent);
			GridData data= new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
			composite.setLayoutData(data);
			return composite;
		}

		private Composite createSelectionComponent(final Composite parent) {
			Composite pane= DialogUtils.createComposite(parent, SWT.NONE);
			pane.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			// Four columns: the left panel takes one, the exchange link spans two and the right
			// panel takes one, and each spans two rows.
			GridLayout layout= new GridLayout(4, false);
			pane.setLayout(layout);
			// Left panel
			leftGO.create(pane);
			leftGO.setElementInfo(oldInputInfo.left);
			leftGO.comp.setLayoutData(new GridData(SWT.CENTER, GridData.FILL, false, true, 1, 2));

			// Button
			Control transferBtn= createExchangeButton(pane, imageConnection, "Exchange Left and Right", leftGO, rightGO);
			transferBtn.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 2, 2));

			// Right panel
			rightGO.create(pane);
			rightGO.setElementInfo(oldInputInfo.right);
			rightGO.comp.setLayoutData(new GridData(SWT.CENTER, GridData.FILL, false, true, 1, 2));

			// Both panels get the width of the longer label plus 40 pixels, so swapping labels
			// does not resize them. For example, labels of 10 and 25 characters give both panels
			// the pixel width of 25 characters plus 40.
			int w1= DialogUtils.convertWidthInCharsToPixels(pane, oldInputInfo.left.label.length());
			int w2= DialogUtils.convertWidthInCharsToPixels(pane, oldInputInfo.right.label.length());
			((GridData) leftGO.comp.getLayoutData()).widthHint= ((GridData) rightGO.comp.getLayoutData()).widthHint=Math.max(w1, w2) + 40;
			return pane;
		}

		private static Control createExchangeButton(final Composite parent, Image image, String toolTipText, final GraphicObject src, final GraphicObject tgx) {
			ImageHyperlink btn= new ImageHyperlink(parent, Window.getDefaultOrientation());
			btn.setToolTipText(toolTipText);
			btn.setImage(image);
			btn.setFont(parent.getFont());
			btn.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Swapping is a no-op unless both panels still have live widgets.
					if (src == null || !src.isReady() || tgx == null || !tgx.isReady()) {
						return;
					}
					ElementInfo elementInfo= tgx.getElementInfo();
					tgx.setElementInfo(src.getElementInfo());
					src.setElementInfo(elementInfo);
				}
			});
			return btn;
		}
		/**
		 * One panel: a caption on top, then an image label and a text label that show the current
		 * ElementInfo.
		 */
		static class GraphicObject {
			/**
			 * Read directly by getSortElementInfo, so it always reflects the latest swap.
			 */
			public ElementInfo elementInfo;
			private Composite comp;
			private Label label1;
			private Label label2;
			private String descr;
			
			/**
			 * Verify that all the fields of the object are correctly created
			 * @return true, if it objects is valid, false otherwise
			 */
			public boolean isReady() {
				if (comp == null ||	comp.isDisposed()) {
					return false;
				}
				if (label1 == null || label1.isDisposed()) {
					return false;
				}
				if (label2 == null || label2.isDisposed()) {
					return false;
				}
				return true;
			}
			
			private GraphicObject(String descr) {
				this.descr= descr;
			}
			
			public void create(final Composite parent) {
				comp= DialogUtils.createComposite(parent, SWT.NONE);

				comp.addPaintListener(new PaintListener() {

					public void paintControl(PaintEvent e) {
						GC gc= e.gc;
						// The rectangle is inset by one pixel so its right and bottom edges fall
						// inside the painted area.
						gc.drawRoundRectangle(0, 0, e.width - 1, e.height - 1, 5, 5);
					}

				});
				GridLayout layout= new GridLayout(2, false);
				layout.verticalSpacing= 10;
				comp.setLayout(layout);

				Label descrlabel= new Label(comp, SWT.NONE);
				descrlabel.setText(descr);
				descrlabel.setFont(parent.getFont());
				descrlabel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true, 2, 1));
				
				label1= new Label(comp, SWT.NONE);
				label1.setFont(parent.getFont());
				// The image is aligned to the end and the text to the beginning, so the two meet
				// in the middle of the panel.
				label1.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, true));
				
				label2= new Label(comp, SWT.NONE);
				label2.setFont(parent.getFont());
				label2.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
			}

			public void updateLabel() {
				if (!isReady()) {
					return;
				}
				label1.setImage(elementInfo.image);
				label2.setText(elementInfo.label);
				label2.setToolTipText(elementInfo.label);
			}

			public ElementInfo getElementInfo() {
				return elementInfo;
			}
			
			public void setElementInfo(ElementInfo elementInfo) {
				this.elementInfo= elementInfo;
				updateLabel();
			}
			
		}
		
		/**
		 * Index 0 is the element now shown as source and index 1 the target. choose compares only
		 * index 0.
		 */
		public ElementInfo[] getSortElementInfo() {
			ElementInfo[] res= new ElementInfo[2];
			res[0]= leftGO.elementInfo;
			res[1]= rightGO.elementInfo;
			return res;
		}
	}
	
	/**
	 * Its class name is the key used to look up the connection action in the editor's action
	 * registry.
	 */
	private final Class<? extends AbstractConnectionAction> cl;
	/**
	 * When true and both directions are valid, the user picks the direction; when false, the first
	 * valid pair is used without asking.
	 */
	private final boolean needSorting;
	/**
	 * Filled by calculateEnabled, read by run and cleared when run finishes.
	 */
	private final List<UnmodifiablePair<IMFElement, IMFElement>> availablePairs= Lists.newArrayList();

	public AbstractJoinWithConnectionAction(MFGraphEditor graphEditor, Class<? extends AbstractConnectionAction> cl, boolean needSorting) {
		super(graphEditor);
		this.cl= cl;
		this.needSorting= needSorting;
	}

	protected final MFGraphEditor getGraphEditor() {
		return (MFGraphEditor) getWorkbenchPart();
	}

	private final AbstractConnectionAction getConnectionAction() {
		ActionRegistry actionRegistry= getGraphEditor().getActionRegistry();
		// The lookup returns null when no action is registered under that name, and
		// calculateEnabled and run then give up. The cast expects the registered action to be an
		// AbstractConnectionAction.
		IAction action= actionRegistry.getAction(cl.getName());
		return (AbstractConnectionAction) action;
	}

	@Override
	protected final boolean calculateEnabled() {
		// Cleared first so that a disabled result leaves no pairs from an earlier selection.
		availablePairs.clear();
		AbstractConnectionAction action= getConnectionAction();
		if (action == null) {
			return false;
		}
		List<IMFElement> elements= SelectionHelper.getModelElements(getSelection(), true);
		if (elements == null || elements.size() != 2) {
			return false;
		}
		IMFElement e1= elements.get(0);
		IMFElement e2= elements.get(1);
		if (e1 == null || e2 == null) {
			return false;
		}
		// A subclass may swap an element for another; a null result disables the action.
		e1= recomputeSelectedElement(e1);
		e2= recomputeSelectedElement(e2);
		if (e1 == null || e2 == null) {
			return false;
		}
		// Both directions are tried. If only e2 to e1 is joinable, the list holds that single
		// reversed pair and run uses it without a dialog.
		if (action.canJoin(e1, e2)) {
			availablePairs.add(new UnmodifiablePair<IMFElement, IMFElement>(e1, e2));
		}
		if (action.canJoin(e2, e1)) {
			availablePairs.add(new UnmodifiablePair<IMFElement, IMFElement>(e2, e1));
		}
		return !availablePairs.isEmpty();
	}
	
	/**
	 * Allow to ignore or change the selected element
	 * @param element
	 * @return the given input or an other element that it will pass to the {@link AbstractConnectionAction#canJoin(IMFElement, IMFElement)} method
	 */
	protected IMFElement recomputeSelectedElement(IMFElement element) {
		return element;
	}

	@Override
	public final void run() {
		try {
			if (availablePairs.isEmpty()) {
				return;
			}
			UnmodifiablePair<IMFElement, IMFElement> pair= availablePairs.get(0);
			// The dialog appears only when both directions are valid and needSorting is set.
			if (availablePairs.size() != 1 && needSorting) {
				pair= choose(pair);
			}
			else {
				pair= availablePairs.get(0);
			}
			// A null pair means the user dismissed the dialog.
			if (pair == null) {
				return;
			}
			IMFElement source= pair != null ? pair.first : null;
			IMFElement target= pair != null ? pair.second : null;
			if (source == null || target == null) {
				return;
			}
			AbstractConnectionAction action= getConnectionAction();
			if (action == null) {
				return;
			}
			// The pair was computed at enablement time, so canJoin is checked again just before
			// the tool runs.
			if (!action.canJoin(source, target)) {
				MessageDialog.openWarning(Workbenches.getActiveShell(), "Warning", "Cannot be able to connect");
				return;
			}
			action.runTool(source, target);
		}
		catch(Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		} finally {
			// After clearing, another run without a new enablement check returns at once.
			availablePairs.clear();
		}
	}

	/**
	 * Decides the order by comparing the id of the element shown as source after the dialog with
	 * the original source id. The same id keeps the pair; a different id reverses it. If both
	 * elements share one id, the original order is returned.
	 */
	private final UnmodifiablePair<IMFElement, IMFElement> choose(UnmodifiablePair<IMFElement, IMFElement> pair) {
		AbstractMFElementLabelProvider provider= getElementLabelProvider();

		IMFElement source= pair.first;
		IMFElement target= pair.second;

		// The id is read by passing "@id" to valueOf.
		String sourceId= source.valueOf("@id");
		Image sourceImg= provider.getImage(source);
		String sourceLabel= provider.getText(source);
		
		String targetId= target.valueOf("@id");
		Image targetImg= provider.getImage(target);
		String targetLabel= provider.getText(target);
		
		final InputInfo oldInputInfo= new InputInfo(new ElementInfo(sourceId, sourceLabel, sourceImg), new ElementInfo(targetId, targetLabel, targetImg));
		SortInputDialog dialog= new SortInputDialog(Workbenches.getActiveShell(), oldInputInfo, MFImages.EXCHANGE_LEFT_TO_RIGHT.get());
		if (dialog.open() != Dialog.OK) {
			return null;
		}
		ElementInfo[] result= dialog.getSortElementInfo();
		if (result[0].id.equals(sourceId)) {
			return pair;
		}
		return new UnmodifiablePair<IMFElement, IMFElement>(pair.second, pair.first);
	}

	protected abstract AbstractMFElementLabelProvider getElementLabelProvider();

	private static class InputInfo {
		public final ElementInfo left;
		public final ElementInfo right;

		@SuppressWarnings("unused")
		public static boolean isReady(ElementInfo[] infoOrder) {
			if (infoOrder == null) {
				return false;
			}
			if (infoOrder.length != 3) {
				return false;
			}
			if (infoOrder[0] == null || infoOrder[1] == null) {
				return false;
			}
			return true;
		}

		@SuppressWarnings("unused")
		private InputInfo(ElementInfo[] infoOrder) {
			this(infoOrder[0], infoOrder[1]);
		}

		private InputInfo(final ElementInfo left, final ElementInfo right) {
			this.left= left;
			this.right= right;
		}

		@Override
		public String toString() {
			StringBuilder sb= new StringBuilder();
			sb.append("Left:\n").append(left).append("\n");
			sb.append("Right:\n").append(right);
			return sb.toString();
		}
	}

	private static class ElementInfo {
		public final Image image;
		public final String label;
		public final String id;

		public ElementInfo(String id, String label, Image image) {
			this.image= image;
			this.label= label;
			this.id= id;
		}

		@Override
		public String toString() {
			StringBuilder sb= new StringBuilder();
			sb	.append("id='").append(id).append("'\n")
				.append("label='").append(label).append("'\n")
				.append("image='").append(image).append("''");
			// commons-lang abbreviate cuts the text to at most 400 characters.
			return StringUtils.abbreviate(sb.toString(), 400);
		}

	}
}
