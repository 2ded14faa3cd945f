/*
 * Provides a toolbar action that opens a borderless floating shell under a toolbar button. The
 * shell holds one painted cell per button: the six built-in align buttons first, then any buttons
 * the editor's contributor supplies. Clicking a cell builds an AlignmentArgument from the current
 * selection, runs that button's perform, and then closes the shell. Built-in alignment moves each
 * selected figure inside the union of their bounds. Distribution spaces the inner figures evenly
 * between the two outermost ones. Both write new gr:x or gr:y attribute values through one
 * SetAttributesBulkCommand executed on the edit domain's command stack. setButtonControl must be
 * called before run, because enabling and placing the shell both read that control.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.editors.GraphToolBarToolEntryButton;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.FontHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public final class AlignmentMenuAction extends Action {

	private static final boolean DEBUG = false;

	/**
	 * List order is render order from top to bottom; only the LEFT entry has isFirst set, so only
	 * the topmost cell draws a top border line.
	 */
	private static final List<AlignmentButtonInfo> BTN_INFO_LIST;

	/**
	 * Toolbar button that the popup is placed under and whose checked flag is toggled while the
	 * popup is open; it stays null until setButtonControl is called.
	 */
	private Control buttonCtrl;
	private final MFGraphEditor graphEditor;

	static {
		List<AlignmentButtonInfo> BTN_INFO_LIST_temp = new ArrayList<>();
		BTN_INFO_LIST_temp.add(new AlignmentButtonInfo("TOOL_ALIGN_LEFT", MFImages.TOOL_ALIGN_LEFT.get(), "Align Left", true, AlignmentType.LEFT));
		BTN_INFO_LIST_temp.add(new AlignmentButtonInfo("TOOL_ALIGN_CENTER", MFImages.TOOL_ALIGN_CENTER.get(), "Align Center", false, AlignmentType.CENTER));
		BTN_INFO_LIST_temp.add(new AlignmentButtonInfo("TOOL_ALIGN_RIGHT", MFImages.TOOL_ALIGN_RIGHT.get(), "Align Right", false, AlignmentType.RIGHT));
		BTN_INFO_LIST_temp.add(new AlignmentButtonInfo("TOOL_ALIGN_TOP", MFImages.TOOL_ALIGN_TOP.get(), "Align Top", false, AlignmentType.TOP));
		BTN_INFO_LIST_temp.add(new AlignmentButtonInfo("TOOL_ALIGN_MIDDLE", MFImages.TOOL_ALIGN_MIDDLE.get(), "Align Middle", false, AlignmentType.MIDDLE));
		BTN_INFO_LIST_temp.add(new AlignmentButtonInfo("TOOL_ALIGN_BOTTOM", MFImages.TOOL_ALIGN_BOTTOM.get(), "Align Bottom", false, AlignmentType.BOTTOM));
		BTN_INFO_LIST = Collections.unmodifiableList(BTN_INFO_LIST_temp);
	}

	public AlignmentMenuAction(MFGraphEditor graphEditor) {
		this.graphEditor = graphEditor;
		Assert.isNotNull(this.graphEditor);
	}

	public void setButtonControl(Control buttonCtrl) {
		this.buttonCtrl = buttonCtrl;
	}

	@Override
	public boolean isEnabled() {
		// The action is enabled only while an anchor control is set and not yet disposed, since
		// openShell and toggleButton both dereference it.
		if ((buttonCtrl == null) || (buttonCtrl.isDisposed())) {
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		openShell(buttonCtrl);
	}

	private final Shell openShell(final Control buttonCtrl) {
		// ON_TOP, NO_TRIM and TOOL give a borderless tool window that floats above the active
		// workbench shell.
		final Shell shell = new Shell(Workbenches.getActiveShell(), SWT.ON_TOP | SWT.NO_TRIM | SWT.TOOL);
		shell.setAlpha(this.graphEditor.getMultiEditor().getFloatingMenuAlpha());
		shell.setFont(FontHelper.GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT);

		GridLayout shellGridLayout;
		shell.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_1);
		// Zero spacing and margins with the default single column stack the cells edge to edge
		// vertically, so the cell borders form the only separators.
		shellGridLayout = new GridLayout();
		shellGridLayout.verticalSpacing = 0;
		shellGridLayout.horizontalSpacing = 0;
		shellGridLayout.marginHeight = 0;
		shellGridLayout.marginWidth = 0;
		shell.setLayout(shellGridLayout);
		for (IAlignmentButtonInfo info : BTN_INFO_LIST) {
			createControl(shell, info);
		}
		/*
		 * Contribute with custom buttons. Contributor is expected to return
		 * buttons in right order, as they will be rendered in the given order.
		 */
		final ICustomAlignmentButtonContributor customAlignmentButtonContributor = this.graphEditor.getCustomAlignmentButtonContributor();
		// A missing contributor, or a null or empty list from it, leaves only the six built-in
		// buttons.
		final List<CustomAlignmentButtonInfo> customBtnInfoList = customAlignmentButtonContributor != null ? customAlignmentButtonContributor.getButtonsInfo()
				: null;
		if ((customBtnInfoList != null) && (!customBtnInfoList.isEmpty())) {
			for (CustomAlignmentButtonInfo info : customBtnInfoList) {
				createControl(shell, info);
			}
		}

		// The shell is packed to the cells' size hints before it is positioned, so its size is
		// final when it becomes visible.
		shell.pack();
		// The button bounds are mapped from parent coordinates to display coordinates. Example: a
		// button at (10,5) in a parent whose origin is at display (200,100), with height 24, maps
		// to (210,105), and the shell goes to x 209, y 105+24+3=132.
		Rectangle parentRect = buttonCtrl.getDisplay().map(buttonCtrl.getParent(), null, buttonCtrl.getBounds());

		int x = parentRect.x - 1;
		int y = parentRect.y + buttonCtrl.getSize().y + 3;

		shell.setLocation(x, y);
		shell.setVisible(true);
		shell.setFocus();
		// Marks the anchor button as checked while the popup is showing.
		this.notifyShellOpened();
		return shell;
	}

	/**
	 * Builds one cell for a button info and wires painting, hover, key, close and click handling.
	 * Each call registers its own close listener on the shared shell, so closing notifies once per
	 * cell; only the first disposeLastShell finds a visible shell to dispose.
	 */
	private final void createControl(final Shell shell, final IAlignmentButtonInfo info) {
		final Composite ctrl = new Composite(shell, SWT.NONE);
		ctrl.setFont(ctrl.getParent().getFont());
		GridData ctrlGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		// The width is the toolbar button width plus 2 pixels and the height is fixed at 27;
		// doPaintControl centres the image using the same TOP_BUTTONS_SIZE.x.
		ctrlGridData.widthHint = MFGraphEditor.TOP_BUTTONS_SIZE.x + 2;
		ctrlGridData.heightHint = 27;
		ctrl.setLayoutData(ctrlGridData);
		GridLayout ctrlGridLayout = new GridLayout();
		ctrlGridLayout.verticalSpacing = 0;
		ctrlGridLayout.horizontalSpacing = 0;
		ctrlGridLayout.marginHeight = 0;
		ctrlGridLayout.marginWidth = 0;
		ctrl.setLayout(ctrlGridLayout);
		// defaultString turns a null tooltip into an empty one.
		ctrl.setToolTipText(StringUtils.defaultString(info.getToolTip()));

		final _PaintingListener paintingListener = new _PaintingListener(info, ctrl);
		ctrl.addPaintListener(paintingListener);
		// MouseExit and MouseMove feed the hover highlight state kept in the painting listener.
		ctrl.addListener(SWT.MouseExit, paintingListener);
		ctrl.addListener(SWT.MouseMove, paintingListener);

		final _Listener listener = new _Listener(shell);
		GraphToolBarToolEntryButton.addCloseOnMouseExitListener(ctrl, listener, 0);
		// Any key pressed or released while the shell or the cell has focus disposes the popup.
		shell.addKeyListener(listener);
		ctrl.addKeyListener(listener);
		Listener closeListener = new Listener() {

			// The shell is disposed before the button is unchecked. A failure while unchecking is
			// logged so that the close event itself is not disturbed.
			public void handleEvent(Event event) {
				listener.disposeLastShell();
				try {
					notifyShellClosed();
				} catch (final Throwable throwable) {
					Logs.logError(throwable, throwable.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
				}
			}
		};
		// Closing, deactivation and loss of focus all end the popup, so clicking elsewhere
		// dismisses it.
		shell.addListener(SWT.Close, closeListener);
		shell.addListener(SWT.Deactivate, closeListener);
		shell.addListener(SWT.FocusOut, closeListener);

		ctrl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// The argument reads the selection at click time, not when the popup was opened.
				final AlignmentArgument alignmentArgument = new AlignmentArgument();
				info.perform(alignmentArgument);
				// The shell is closed after perform returns, even when perform only logged a
				// failure.
				listener.disposeLastShell();
			}

		});
	}

	protected void notifyShellOpened() {
		this.toggleButton(true);
	}

	protected void notifyShellClosed() {
		this.toggleButton(false);
	}

	/**
	 * Stores the checked flag as data on the anchor button, then redraws the grandparent composite
	 * so the button repaints with its new state. Any failure is logged rather than thrown, because
	 * this runs from open and close handlers.
	 */
	private void toggleButton(final boolean state) {
		try {
			// Setting the button "checked"
			buttonCtrl.setData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED, new Boolean(state));
			Composite parent = buttonCtrl.getParent().getParent();
			Rectangle bounds = parent.getBounds();
			parent.redraw(bounds.x, bounds.y, bounds.width, bounds.height, true);
		} catch (Throwable throwable) {
			Logs.logError(throwable, throwable.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Contract for one popup cell. The image and tooltip are drawn in the cell, isFirst adds a top
	 * border line, and perform receives the selection snapshot when the cell is clicked.
	 */
	public static interface IAlignmentButtonInfo {

		public String getDebugId();

		public Image getImage();

		public String getToolTip();

		public boolean isFirst();

		public void perform(AlignmentArgument alignmentArgument);
	}

	/**
	 * Snapshot of the active graph editor's selection, reduced to model elements, together with
	 * their common parent element.
	 */
	public static final class AlignmentArgument {

		/**
		 * The field initializer runs before the constructor body, so the viewer comes from the
		 * editor that is active at click time, which the constructor loop then reads.
		 */
		@SuppressWarnings("synthetic-access")
		public final MFScrollingGraphicalViewer viewer = MFUIPlugin.getActiveGraphEditor().getGraphicalViewer();
		public final List<IMFElement> selectedElements;
		public final IMFElement parentElement;

		@SuppressWarnings("synthetic-access")
		private AlignmentArgument() {
			final List<IMFElement> elements = new ArrayList<>();
			IMFCommentProvider commentProvider = null;
			// Only node edit parts whose model is an IMFElement are kept; every other selected
			// edit part is ignored.
			for (Object obj : this.viewer.getSelectedEditParts()) {
				if (obj instanceof NodeEditPart) {
					NodeEditPart nodeEditPart = (NodeEditPart) obj;
					obj = nodeEditPart.getModel();
					if (obj instanceof IMFElement) {
						IMFElement elem = (IMFElement) obj;
						// The comment provider is looked up once, from the first kept element's
						// model id, and then reused for all later elements.
						if (commentProvider == null) {
							commentProvider = MFRegistry.getModelPersister(elem.getModelId()).getCommentProvider();
						}
						/*
						 * Graphical comments are explicitly excluded from
						 * alignment.
						 */
						if ((commentProvider != null) && (commentProvider.isGraphicalCommentElement(elem))) {
							continue;
						}
						elements.add(elem);
					}
				}
			}
			this.selectedElements = Collections.unmodifiableList(elements);
			// The parent is null when no element was kept or when computeCommonParent finds no
			// shared parent; both actions then stop at their first check.
			this.parentElement = computeCommonParent(elements);
		}

	}

	/**
	 * LEFT means "left border aligned", so LEFT == TOP, RIGHT == BOTTOM etc.
	 */
	private static enum AlignmentType {

		LEFT(true, 0.0f),

		CENTER(true, 0.5f),

		RIGHT(true, 1.0f),

		TOP(false, 0.0f),

		MIDDLE(false, 0.5f),

		BOTTOM(false, 1.0f);

		/**
		 * Selects the axis: true moves x and writes gr:x, false moves y and writes gr:y.
		 */
		public final boolean horizontal;
		/**
		 * Fraction of the spare space placed before the figure: 0 puts it at the start edge, 0.5
		 * centres it, 1 puts it at the end edge.
		 */
		public final float factor;

		private AlignmentType(final boolean horizontal, final float factor) {
			this.horizontal = horizontal;
			this.factor = factor;
		}
	}

	private static final class AlignmentButtonInfo extends AbstractAlignmentButtonInfo {

		private final AlignmentType alignmentType;

		public AlignmentButtonInfo(final String debugId, final Image image, final String toolTip, final boolean isFirst,
				final AlignmentType alignmentType) {
			super(debugId, image, toolTip, isFirst);
			this.alignmentType = alignmentType;
			Assert.isNotNull(alignmentType);
		}

		/**
		 * Failures thrown by doPerform are logged. The message string that doPerform returns for
		 * rejected selections is discarded.
		 */
		public final void perform(final AlignmentArgument alignmentArgument) {
			try {
				this.doPerform(alignmentArgument);
			} catch (Throwable throwable) {
				Logs.logError(throwable, throwable.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
			}
		}

		/**
		 * Returns null on success, or a short reason without moving anything. Every selected
		 * element must have the argument's parent element, every figure must share one parent
		 * figure, and that parent must use an XYLayout.
		 */
		@SuppressWarnings("synthetic-access")
		private final String doPerform(final AlignmentArgument alignmentArgument) {
			if (alignmentArgument.parentElement == null) {
				return "No available parent element";
			}
			IFigure parentFigure = null;
			org.eclipse.draw2d.geometry.Rectangle bounds = null;
			final Map<IFigure, IMFElement> fig2elemMap = new HashMap<>();
			final Map<IFigure, org.eclipse.draw2d.geometry.Rectangle> fig2rectMap = new HashMap<>();
			for (IMFElement elem : alignmentArgument.selectedElements) {
				// A single element with a different parent aborts the whole operation, so a
				// selection is never partly aligned.
				if ((elem == null) || (elem.getParentElement() != alignmentArgument.parentElement)) {
					return "Unexpected invalid parent element";
				}
				IFigure fig = null;
				try {
					// A missing edit part or a non-node edit part throws here. The exception's
					// message becomes the return value.
					fig = ((NodeEditPart) alignmentArgument.viewer.getEditPartRegistry().get(elem)).getFigure();
					Assert.isNotNull(fig);
				} catch (Throwable throwable) {
					return throwable.getLocalizedMessage();
				}
				if (parentFigure == null) {
					parentFigure = fig.getParent();
				} else if (parentFigure != fig.getParent()) {
					return "Unexpected invalid parent figure";
				}
				fig2elemMap.put(fig, elem);

				org.eclipse.draw2d.geometry.Rectangle rect = getFigureBounds(fig);
				fig2rectMap.put(fig, rect);

				if (bounds == null) {
					// The first rectangle is copied before later unions, so the rectangle stored
					// in fig2rectMap is not enlarged.
					bounds = rect.getCopy();
				} else {
					bounds.union(rect);
				}
			}
			// Reached when the selection is empty, because the loop never ran.
			if (fig2elemMap.isEmpty() || bounds == null) {
				return "No available elements to move";
			}
			if (parentFigure == null) {
				return "Parent figure not found";
			}
			LayoutManager layoutManager = parentFigure.getLayoutManager();
			if (!(layoutManager instanceof XYLayout)) {
				return "Invalid parent layout manager " + layoutManager + " instead of " + XYLayout.class;
			}
			Command command = getCommand(fig2elemMap, fig2rectMap, alignmentArgument.viewer, this.alignmentType, bounds,
					alignmentArgument.parentElement.getRootElement());
			if (command == null) {
				return "Missing command";
			}

			MFEditDomain domain = MFUIPlugin.getDefault().getEditDomain(alignmentArgument.parentElement);
			CommandStack commandStack = domain.getCommandStack();
			commandStack.execute(command);
			return null;
		}

		/**
		 * Builds one bulk attribute change that moves every figure to the same edge or centre line
		 * of the union bounds. Example: bounds x=100, width=200 and a figure at x=150, width=50
		 * give distance 150. RIGHT yields newPos 100+150*1.0=250 and delta 100, while CENTER
		 * yields 175 and delta 25.
		 */
		@SuppressWarnings("synthetic-access")
		private static final Command getCommand(
				final Map<IFigure, IMFElement> fig2elemMap, 
				final Map<IFigure, org.eclipse.draw2d.geometry.Rectangle> fig2rectMap, 
				final MFScrollingGraphicalViewer viewer, 
				final AlignmentType alignmentType, 
				final org.eclipse.draw2d.geometry.Rectangle bounds, 
				final IMFRootElement rootElement) {
			final String attrName = alignmentType.horizontal ? "gr:x" : "gr:y";
			final Collection<SetAttributesBulkCommand.ChangeInfo> changeInfo = new HashSet<>();

			for (Map.Entry<IFigure, IMFElement> entry : fig2elemMap.entrySet()) {
				IFigure fig = entry.getKey();
				org.eclipse.draw2d.geometry.Rectangle rect = fig2rectMap.get(fig);
				int distance = (alignmentType.horizontal ? (bounds.width - rect.width) : (bounds.height - rect.height));
				int starting = (alignmentType.horizontal ? bounds.x : bounds.y);
				int oldPos = (alignmentType.horizontal ? rect.x : rect.y);
				// The cast truncates, so a centre at 137.5 becomes 137.
				int newPos = (int) (starting + distance * alignmentType.factor);
				int delta = newPos - oldPos;
				org.eclipse.draw2d.geometry.Rectangle newRect = rect.getCopy();
				if (alignmentType.horizontal) {
					newRect.translate(delta, 0);
				} else {
					newRect.translate(0, delta);
				}

				IMFElement elem = entry.getValue();

				// The delta is added to the stored attribute rather than written as an absolute
				// figure position, so any fixed offset between attribute and figure coordinates is
				// kept. A missing or non-numeric value throws NumberFormatException, which perform
				// logs.
				String oldAttrValue = elem.valueOf("@" + attrName);
				int oldAttrValueAsInt = Integer.parseInt(oldAttrValue);
				String newAttrValue = Integer.toString(oldAttrValueAsInt + delta);
				changeInfo.add(new SetAttributesBulkCommand.ChangeInfo(elem, attrName, newAttrValue));
			}

			if (changeInfo.isEmpty()) {
				return null;
			}
			return new SetAttributesBulkCommand(rootElement, null, changeInfo, viewer);
		}

	}

	/**
	 * Base for contributed buttons. Contributed cells never draw the top border, and subclasses
	 * supply perform.
	 */
	public static abstract class CustomAlignmentButtonInfo extends AbstractAlignmentButtonInfo {

		public CustomAlignmentButtonInfo(final String debugId, final Image image, final String toolTip) {
			super(debugId, image, toolTip, false);
		}

	}

	private static abstract class AbstractAlignmentButtonInfo implements IAlignmentButtonInfo {

		private final String fDebugId;
		private final Image fImage;
		private final String fToolTip;
		private final boolean fIsFirst;

		public AbstractAlignmentButtonInfo(final String debugId, final Image image, final String toolTip, final boolean isFirst) {
			// A null debug id is stored as an empty string.
			this.fDebugId = StringUtils.defaultString(debugId);
			this.fImage = image;
			this.fToolTip = toolTip;
			this.fIsFirst = isFirst;
		}

		public final Image getImage() {
			return this.fImage;
		}

		public final String getDebugId() {
			return this.fDebugId;
		}

		public final boolean isFirst() {
			return this.fIsFirst;
		}

		public final String getToolTip() {
			return this.fToolTip;
		}

	}

	/**
	 * Paints one cell and tracks its hover highlight. highlightFlag stays null until the first
	 * mouse event reaches the cell.
	 */
	private static final class _PaintingListener implements PaintListener, Listener {

		public static final Color COLOR = new Color(null, 251, 251, 251);

		private final IAlignmentButtonInfo alignmentButtonInfo;
		private final Control ctrl;
		private Boolean highlightFlag;
		private final boolean isFirst;

		public _PaintingListener(final IAlignmentButtonInfo alignmentButtonInfo, final Control ctrl) {
			this.alignmentButtonInfo = alignmentButtonInfo;
			this.ctrl = ctrl;
			this.isFirst = alignmentButtonInfo.isFirst();
		}

		public void paintControl(final PaintEvent e) {
			try {
				this.doPaintControl(e);
			} catch (final Throwable throwable) {
				MFGraphEditor.logPaintException(throwable);
			}
		}

		/**
		 * The control bounds are moved to the origin and grown by one pixel, so lines drawn at
		 * width-2 fall on the last pixel column. Example: a 26-pixel-wide cell gets a right border
		 * at x=25, and the fill covers x 1 to 24. The top line is drawn only for the first cell,
		 * and indentY pushes the fill down below it.
		 */
		private void doPaintControl(final PaintEvent e) {
			GC gc = e.gc;
			Rectangle bounds = ctrl.getBounds();
			bounds.x = 0;
			bounds.y = 0;
			++bounds.width;
			++bounds.height;

			gc.setForeground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_2);

	              int indentY = this.isFirst?1:0;
	              if(this.isFirst)
	              {
	                gc.drawLine(bounds.x, bounds.y, bounds.x + bounds.width - 2, bounds.y);
	              }	              
	              
	              gc.drawLine(bounds.x, bounds.y, bounds.x, bounds.height - 2);
	              gc.drawLine(bounds.x + bounds.width - 2, bounds.y, bounds.x + bounds.width - 2, bounds.height - 2);
	              gc.drawLine(bounds.x, bounds.y + bounds.height - 2, bounds.x + bounds.width - 2, bounds.y + bounds.height -
	                  2);
	              Rectangle internalBounds = new Rectangle(bounds.x + 1, bounds.y+indentY, bounds.width - 3, bounds.height - 2 -
	                  indentY);

			if ((this.highlightFlag != null) && (this.highlightFlag)) {
				gc.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_2);
			} else {
				gc.setBackground(COLOR);
			}

	              gc.fillRectangle(internalBounds);
	              Image image = this.alignmentButtonInfo.getImage();
	              if(image!=null) {
	                  Rectangle imgBounds = image.getBounds();
	                  // The image is centred horizontally within TOP_BUTTONS_SIZE.x, not within
	                  // the two-pixel-wider cell, and vertically within the grown height.
	                  gc.drawImage(image, (MFGraphEditor.TOP_BUTTONS_SIZE.x - imgBounds.width) / 2,
	                      (bounds.height - imgBounds.height) / 2);
	              }
		}

		/**
		 * @see Listener#handleEvent(Event)
		 */
		public void handleEvent(final Event event) {
			// The first event sets the highlight to isFirst whatever its type. After that,
			// MouseExit clears the highlight and any other event sets it. The cell is redrawn only
			// when the value changes. Example: on a non-first cell, the first MouseMove leaves the
			// highlight off, and the second turns it on and triggers a redraw.
			try {
				boolean oldFlag = (this.highlightFlag != null) && (this.highlightFlag);
				if (this.highlightFlag == null) {
					this.highlightFlag = Boolean.valueOf(this.isFirst);
				} else {
					this.highlightFlag = Boolean.valueOf(SWT.MouseExit != event.type);
				}
				if (!(oldFlag == this.highlightFlag.booleanValue())) {
					Rectangle bounds = this.ctrl.getBounds();
					this.ctrl.redraw(0, 0, bounds.width, bounds.height, true);
					if ("".equals("2")) {
						System.out.println(".handleEvent(" + this.alignmentButtonInfo.getDebugId() + "):" + event.type);
					}
				}
			} catch (final Throwable throwable) {
				Logs.logError(throwable, throwable.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
			}
		}

	}

	/**
	 * Holds the popup shell for key and click handling. The shell field is cleared after disposal,
	 * so later calls return at once.
	 */
	private static final class _Listener implements GraphToolBarToolEntryButton.ISubToolEntryRunner, KeyListener {

		Shell shell;

		public _Listener(final Shell shell) {
			this.shell = shell;
		}

		public void disposeLastShell() {
			try {
				// A hidden or already disposed shell is left alone, so several close listeners
				// firing together dispose it only once.
				if ((this.shell == null) || (this.shell.isDisposed()) || (!this.shell.isVisible())) {
					return;
				}
				this.shell.setVisible(false);
				this.shell.dispose();
				this.shell = null;
			} catch (final Throwable throwable) {
				Logs.logError(throwable, throwable.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
			}
		}

		/**
		 * Any call fails with a RuntimeException.
		 */
		public void performSubButton(ToolEntry subToolEntry) {
			throw new RuntimeException("Unsupported method");
		}

		public void keyPressed(KeyEvent e) {
			disposeLastShell();
		}

		public void keyReleased(KeyEvent e) {
			disposeLastShell();
		}

	}

	/**
	 * Returns the parent of the first element that has a root and a non-null parent, or null. A
	 * later element with a different parent keeps that result only if walking up from its parent
	 * reaches an ancestor that is itself in the collection. Example: A and B are under P and C is
	 * under A; the result is P, because C's parent A is in the collection. doPerform then rejects
	 * the selection, since C's parent is not P.
	 */
	private static final IMFElement computeCommonParent(final Collection<IMFElement> elements) {
		if ((elements == null) || (elements.isEmpty())) {
			return null;
		}
		IMFElement commonParent = null;
		for (IMFElement elem : elements) {
			if ((elem == null) || (elem.getRootElement() == null)) {
				continue;
			}
			IMFElement parent = elem.getParentElement();
			if ((parent == null) || (commonParent == parent)) {
				continue;
			}
			if (commonParent == null) {
				commonParent = parent;
				continue;
			}

			for (; (parent != null) && (!elements.contains(parent)); parent = parent.getParentElement()) {
			}
			if (parent == null) {
				return null;
			}
		}
		return commonParent;
	}

	/**
	 * Contributed button that spreads three or more selected figures evenly along one axis. Its
	 * debug id, image and tooltip are chosen from the axis flag.
	 */
	public final static class DistributeButtonInfo extends CustomAlignmentButtonInfo {

		private final boolean fHorizontal;

		public DistributeButtonInfo(final boolean horizontal) {
			super("TOOL_DISTRIBUTE_" + (horizontal ? "HORIZONTAL" : "VERTICAL"),
					horizontal ? MFImages.TOOL_DISTRUBUTE_HORIZONTAL.get() : MFImages.TOOL_DISTRUBUTE_VERTICAL.get(), "Distribute "
							+ (horizontal ? "Horizontal" : "Vertical"));
			this.fHorizontal = horizontal;
		}

		public final void perform(final AlignmentArgument alignmentArgument) {
			try {
				this.doPerform(alignmentArgument);
			} catch (Throwable throwable) {
				Logs.logError(throwable, throwable.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
			}
		}

		/**
		 * Uses the same parent and layout checks as alignment. Each rectangle keeps the figure's
		 * size but takes its position from the gr:x and gr:y attributes, so the computed positions
		 * can be written back as attribute values directly.
		 */
		@SuppressWarnings("synthetic-access")
		private final String doPerform(final AlignmentArgument alignmentArgument) {
			if (alignmentArgument.parentElement == null) {
				return "No available parent element";
			}

			IFigure parentFigure = null;
			final Map<IFigure, IMFElement> fig2elemMap = new HashMap<>();
			final Map<IFigure, org.eclipse.draw2d.geometry.Rectangle> fig2rectMap = Maps.newHashMap();

			for (IMFElement elem : alignmentArgument.selectedElements) {
				if ((elem == null) || (elem.getParentElement() != alignmentArgument.parentElement)) {
					return "Unexpected invalid parent element";
				}
				IFigure fig = null;
				try {
					fig = ((NodeEditPart) alignmentArgument.viewer.getEditPartRegistry().get(elem)).getFigure();
					Assert.isNotNull(fig);
				} catch (Throwable throwable) {
					return throwable.getLocalizedMessage();
				}
				if (parentFigure == null) {
					parentFigure = fig.getParent();
				} else if (parentFigure != fig.getParent()) {
					return "Unexpected invalid parent figure";
				}

				try {
					org.eclipse.draw2d.geometry.Rectangle rect = getFigureBounds(fig);
					int x = Integer.parseInt(elem.valueOf("@gr:x"));
					int y = Integer.parseInt(elem.valueOf("@gr:y"));
					rect.x = x;
					rect.y = y;
					fig2rectMap.put(fig, rect);
					fig2elemMap.put(fig, elem);
				} catch (Throwable throwable) {
					return throwable.getLocalizedMessage();
				}
			}

			// At least three figures are needed, because the outermost two stay fixed and at least
			// one inner figure has to move.
			if (fig2elemMap.size() < 3) {
				return "No available elements to distribute";
			}

			if (parentFigure == null) {
				return "Parent figure not found";
			}
			LayoutManager layoutManager = parentFigure.getLayoutManager();
			if (!(layoutManager instanceof XYLayout)) {
				return "Invalid parent layout manager " + layoutManager + " instead of " + XYLayout.class;
			}
			Command command = this.getCommand(fig2elemMap, fig2rectMap, alignmentArgument.viewer, this.fHorizontal,
					alignmentArgument.parentElement.getRootElement());
			if (command == null) {
				return "Missing command";
			}

			MFEditDomain domain = MFUIPlugin.getDefault().getEditDomain(alignmentArgument.parentElement);
			CommandStack commandStack = domain.getCommandStack();
			commandStack.execute(command);
			return null;
		}

		/**
		 * The outermost figures are the smallest start and the largest end on the axis. The free
		 * space is the span between them minus the summed sizes, divided into equal integer gaps.
		 * Example: A at 0 width 10, B at 50 width 10, C at 100 width 20 give span 120, used 40,
		 * free 80, one inner figure and gap 40. B is placed at 10+40=50, and the leftover gap is
		 * 100-(60+40)=0.
		 */
		@SuppressWarnings("synthetic-access")
		private Command getCommand(
				final Map<IFigure, IMFElement> fig2elemMap, 
				final Map<IFigure, org.eclipse.draw2d.geometry.Rectangle> fig2rectMap, 
				final MFScrollingGraphicalViewer viewer, 
				final boolean horizontal,
				final IMFRootElement rootElement) {
			final String attrName = horizontal ? "gr:x" : "gr:y";
			final Collection<SetAttributesBulkCommand.ChangeInfo> changeInfo = new HashSet<>();

			IFigure minFigure = null;
			IFigure maxFigure = null;

			int usedSpace = 0;

			for (Map.Entry<IFigure, IMFElement> entry : fig2elemMap.entrySet()) {
				IFigure fig = entry.getKey();
				org.eclipse.draw2d.geometry.Rectangle rect = fig2rectMap.get(fig).getCopy();

				if (minFigure == null) {
					// The minimum and maximum are always set together on the first entry.
					Preconditions.checkState(maxFigure == null);
					minFigure = fig;
					maxFigure = fig;
				} else {
					org.eclipse.draw2d.geometry.Rectangle minRect = fig2rectMap.get(minFigure);
					int lastMin = horizontal ? minRect.x : minRect.y;
					int candMin = horizontal ? rect.x : rect.y;
					if (candMin < lastMin) {
						minFigure = fig;
					}

					org.eclipse.draw2d.geometry.Rectangle maxRect = fig2rectMap.get(maxFigure);
					int lastMax = horizontal ? (maxRect.x + maxRect.width) : (maxRect.y + maxRect.height);
					int candMax = horizontal ? (rect.x + rect.width) : (rect.y + rect.height);
					if (candMax > lastMax) {
						maxFigure = fig;
					}
				}

				usedSpace += horizontal ? rect.width : rect.height;
			}

			// Figures that all have zero size fail here with an IllegalStateException, which
			// perform logs.
			Preconditions.checkState(usedSpace > 0);
			Preconditions.checkNotNull(minFigure);
			Preconditions.checkNotNull(maxFigure);

			org.eclipse.draw2d.geometry.Rectangle minFigureRect = fig2rectMap.get(minFigure);
			org.eclipse.draw2d.geometry.Rectangle maxFigureRect = fig2rectMap.get(maxFigure);

			int fullDistance = horizontal ? (maxFigureRect.x + maxFigureRect.width - minFigureRect.x) : (maxFigureRect.y
					+ maxFigureRect.height - minFigureRect.y);

			int freeSpace = fullDistance - usedSpace;
			// A negative free space means the figures overlap more than the span allows, and
			// nothing is moved.
			if (freeSpace < 0) {
				return null;
			}

			List<IFigure> innerFigures = Lists.newArrayList(fig2elemMap.keySet());
			innerFigures.remove(minFigure);
			innerFigures.remove(maxFigure);

			// Inner figures are laid out in their current order along the axis. Positions are
			// compared by subtraction.
			Collections.sort(innerFigures, new Comparator<IFigure>() {
				public int compare(final IFigure fig0, final IFigure fig1) {
					org.eclipse.draw2d.geometry.Rectangle rect0 = fig2rectMap.get(fig0);
					int v0 = horizontal ? rect0.x : rect0.y;

					org.eclipse.draw2d.geometry.Rectangle rect1 = fig2rectMap.get(fig1);
					int v1 = horizontal ? rect1.x : rect1.y;

					return v0 - v1;
				}
			});

			Map<IFigure, Integer> newPositions = Maps.newHashMap();
			int pos = horizontal ? (minFigureRect.x + minFigureRect.width) : (minFigureRect.y + minFigureRect.height);
			int gap = freeSpace / (innerFigures.size() + 1);
			for (IFigure innerFigure : innerFigures) {
				pos += gap;

				newPositions.put(innerFigure, new Integer(pos));

				org.eclipse.draw2d.geometry.Rectangle rect = fig2rectMap.get(innerFigure);
				int size = horizontal ? rect.width : rect.height;
				pos += size;
			}

			// This is the leftover from integer division of the free space. A leftover below 0 or
			// above 3 cancels the whole change.
			int lastMissingGap = (horizontal ? maxFigureRect.x : maxFigureRect.y) - (pos + gap);

			if ((lastMissingGap < 0) || (lastMissingGap > 3)) {
				// THIS IS JUST TO MAKE SURE THAT MISSING SPACE IS NOT
				// SIGNIFICANT
				return null;
			}

			// Only inner figures get new values; the outermost two keep their attributes.
			for (Map.Entry<IFigure, Integer> entry : newPositions.entrySet()) {
				IMFElement elem = fig2elemMap.get(entry.getKey());
				int newPos = entry.getValue().intValue();
				if (entry.getKey() instanceof IGridableFigure) {
					// Gridable figures have their position passed through
					// IGridableFigure.Helper.fit with the viewer's grid spacing before it is
					// written.
					newPos = (int) IGridableFigure.Helper.fit(newPos, 0, IGridableFigure.Helper.getGridSpacing(viewer));
				}

				changeInfo.add(new SetAttributesBulkCommand.ChangeInfo(elem, attrName, Integer.toString(newPos)));
			}

			if (changeInfo.isEmpty()) {
				return null;
			}
			return new SetAttributesBulkCommand(rootElement, null, changeInfo, viewer);
		}

	}

	/**
	 * Supplies extra cells, rendered after the built-in ones in the order of the returned list.
	 */
	public static interface ICustomAlignmentButtonContributor {

		public List<CustomAlignmentButtonInfo> getButtonsInfo();

	}

	/**
	 * Prefers handle bounds when the figure provides them. It always returns a copy, so callers
	 * can change x and y without affecting the figure.
	 */
	private static final org.eclipse.draw2d.geometry.Rectangle getFigureBounds(final IFigure fig) {
		org.eclipse.draw2d.geometry.Rectangle bounds = null;
		if (fig instanceof HandleBounds) {
			bounds = ((HandleBounds) fig).getHandleBounds();
		} else {
			bounds = fig.getBounds();
		}
		return bounds.getCopy();
	}

}
