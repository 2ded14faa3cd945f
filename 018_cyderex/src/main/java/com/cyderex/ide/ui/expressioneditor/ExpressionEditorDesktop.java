/*
 * Hosts a visual expression editor: a toolbar of actions above a scrolled row of item controls
 * (terms, operators and brackets) whose child order is the expression. start parses an input
 * string through the TokenExpFactory and builds one item per token through the ItemFactory. It
 * couples matching brackets and, when the input holds a term, repeatedly disposes items that the
 * nested Validator finds misplaced, useless or wrongly paired. Mouse listeners keep a selection
 * over the items, and selection changes refresh the toolbar actions and notify
 * DesktopSelectionListeners. Changes such as adding a term or inserting brackets end in
 * fireItemChanged, which stores the result in tempValue, reports the most severe validation
 * message and resizes the content. The ready flag keeps validation and resizing idle while start
 * is building items.
 */
package com.cyderex.ide.ui.expressioneditor;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.expressioneditor.actions.MoveAction;
import com.cyderex.ide.ui.expressioneditor.actions.SurroundWithBracketsAction;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;
import com.cyderex.ide.ui.expressioneditor.items.BracketItem;
import com.cyderex.ide.ui.expressioneditor.items.OperationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ExpressionEditorDesktop extends Composite {
	private FormToolkit toolkit;
	private ToolBarManager toolBarManager;
	// Actions
	private List<AbstractExpressionEditorDesktopAction> editingActions;
	/**
	 * Actions from the ActionFactory placed after the move actions; like the editing actions,
	 * updateActions hands them the single selected term or null.
	 */
	private List<AbstractExpressionEditorDesktopAction> extraActions;
	private SurroundWithBracketsAction surroundWithBracketsAction;
	/**
	 * MoveAction built with false moves left and with true moves right; updateActions feeds both a
	 * block list and a target item.
	 */
	private MoveAction moveToLeft;
	private MoveAction moveToRight;
	/**
	 * Receives change notices from fireItemChanged, and the most severe validation message with
	 * its IMessageProvider type from updateMessageType.
	 */
	public interface ExpressionItemListener{
		public void itemChanged(boolean hasNodes);
		public void setMessage(String message,int type);
	}
	/**
	 * Base for toolbar push-button actions bound to one desktop; subclasses call actionDone after
	 * changing items so the desktop recomputes action states.
	 */
	public static abstract class AbstractExpressionEditorDesktopAction extends Action {
		protected final ExpressionEditorDesktop desktop;

		protected AbstractExpressionEditorDesktopAction(String title,
				ExpressionEditorDesktop desktop) {
			super(title, Action.AS_PUSH_BUTTON);
			this.desktop=desktop;
		}
		protected final ISharedImages getSharedImages(){
			return PlatformUI.getWorkbench().getSharedImages();
		}
		
		protected final void actionDone(){
			desktop.actionDone();
		}
		/**
		 * Called by updateActions with the single selected term, or null when the selection is
		 * empty, larger than one or not a term.
		 */
		public abstract void setItem(AbstractExpressionItem item);
	}
	/**
	 * Supplies the caller's actions: editing actions go before the bracket and move actions, extra
	 * actions after them; a null or empty list adds neither the group nor its separator.
	 */
	public interface ActionFactory{
		public List<AbstractExpressionEditorDesktopAction> getEditingActions(ExpressionEditorDesktop desktop);
		public List<AbstractExpressionEditorDesktopAction> getExtraActions(ExpressionEditorDesktop desktop);
		
	};
	
	
	/**
	 * The row of item controls; its child order is the expression order read by getResult, the
	 * selection code and Validator, several of which cast every child to AbstractEditorItem.
	 */
	private Composite contentComposite=null;
	/**
	 * Second composite under the row, given a height hint of 0 so it takes no height; stop empties
	 * it too.
	 */
	private Composite tempComp=null;
	private Composite mainComposite=null;
	private ScrolledComposite scrollableComp=null;
	private ExpressionItemListener expressionItemListener;
	/**
	 * Opaque object handed back through getManager; this class never reads it.
	 */
	private Object manager;
	/**
	 * False while start builds items; damaged, repaintDesktop and Validator.updateMessageType
	 * return early while it is false.
	 */
	private boolean ready=false;
	/**
	 * Holds the raw input set by start, then the trimmed result value after each fireItemChanged.
	 */
	private String tempValue;
	private ExpressionItemDescriptor expressionDescriptor;
	/**
	 * One parsed token; start turns TYPE_TERM, TYPE_OPERATION and TYPE_BRACKET into items and
	 * skips any other type.
	 */
	public static interface ITokenExpInfo{
		public static final int TYPE_TERM = 0;
		public static final int TYPE_OPERATION = 1;
		public static final int TYPE_BRACKET = 2;
		public String geValue();
		public int getType();
	}
	/**
	 * Parses the input for start; getExpressionList gets (value, label) pairs for operators and
	 * brackets plus both raw arrays, and getEmptyTokenExpInfo may return null, leaving an empty
	 * input with no items.
	 */
	public static interface TokenExpFactory{
		public List<ExpressionEditorDesktop.ITokenExpInfo> getExpressionList(String expressionValue,Pair[] ops,String[] opLabels,String[] opValues);
		public ExpressionEditorDesktop.ITokenExpInfo getEmptyTokenExpInfo(String[] opLabels,String[] opValues);
	}
	private TokenExpFactory tokenExpFactory;
	/**
	 * Creates the item controls; start calls it once per token in token order, and
	 * addExpressionItem and surroundWithBrackets use it for new items.
	 */
	public static interface ItemFactory{
		public OperationItem appendOperationItem(String[] opLabels,ExpressionEditorDesktop desktop,String operator);
		public BracketItem appendBracketItem(ExpressionEditorDesktop desktop, String bracketValue);
		public AbstractExpressionItem appendExpressionItem(ExpressionEditorDesktop desktop, String nodeValue);
	}
	private ItemFactory itemFactory;
	/**
	 * Passed negated as allCases to the validator: when true, only empty bracket pairs count as
	 * useless, and a selection covering the whole row may still be bracketed.
	 */
	public final boolean acceptsNotOperator;
	
	/**
	 * Builds the toolbar and an empty scrolled area; items appear only after start, and since
	 * ready is false until then, the resize listener and the damaged call below do nothing yet.
	 */
	public ExpressionEditorDesktop(Composite parent,
			ExpressionItemDescriptor expressionDescriptor,
			ExpressionItemListener expressionItemListener,
			Object manager,TokenExpFactory tokenExpFactory,ActionFactory actionFactory,ItemFactory itemFactory,boolean acceptsNotOperator) {
		super(parent, SWT.NONE);
		this.acceptsNotOperator=acceptsNotOperator;
		this.itemFactory=itemFactory;
		this.tokenExpFactory=tokenExpFactory;
		this.toolkit = new FormToolkit(parent.getDisplay());
		this.expressionItemListener=expressionItemListener;
		this.manager=manager;
		this.expressionDescriptor=expressionDescriptor;
		setReady(false);
		setLayout(new GridLayout());
		setLayoutData(new GridData(GridData.FILL_BOTH));
		// Created before the scrolled area so the one-column GridLayout places the toolbar above
		// it.
		createToolBar(this,actionFactory);
		scrollableComp = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		scrollableComp.setBackground(ColorConstants.white);
		scrollableComp.setLayout(new GridLayout());
		scrollableComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		fillScrollableComp();
		this.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				damaged();
			}
		});
		damaged();
	}
	public final Object getManager() {
		return manager;
	}
	public String getTempValue() {
		return tempValue;
	}

	public void setTempValue(String tempValue) {
		this.tempValue = tempValue;
	}
	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
	public Composite getContentComposite() {
		return contentComposite;
	}
	public Composite getTempComposite() {
		return tempComp;
	}
	public ExpressionItemDescriptor getExpressionDescriptor() {
		return expressionDescriptor;
	}
	public final ItemFactory getItemFactory() {
		return itemFactory;
	}
	/**
	 * Concatenates the value and the label of each item in row order and trims both; returns two
	 * empty strings when there is no row.
	 */
	public String[] getResult() {
		Composite parent = getContentComposite();
		if (parent == null) {
			return new String[]{"",""};
		}
		StringBuffer resValue = new StringBuffer();
		StringBuffer resLabel = new StringBuffer();
		Control[] ctrls = parent.getChildren();
		for (int i = 0; ctrls != null && i < ctrls.length; i++) {
			Control ctrl = ctrls[i];
			if (ctrl instanceof AbstractEditorItem) {
				AbstractEditorItem item = (AbstractEditorItem) ctrl;
				// Because && binds tighter than ||, an item is kept when it is neither first nor
				// last or when it is not an OperationItem, so only an operator at either end is
				// dropped. Example: children [+, a, *, b] contribute a, * and b but not the
				// leading +.
				if ((i != ctrls.length - 1) && (i != 0) || (!(item instanceof OperationItem))) {
					String value = item.getValue();
					String label = item.getLabel();
					resValue.append(value);
					resLabel.append(label);
				}
			}
		}
		return new String[]{resValue.toString().trim(),resLabel.toString().trim()};
	}
	/**
	 * Same walk and end-operator filter as getResult, but keeps one untrimmed (value, label) pair
	 * per item.
	 */
	public List<Pair<String, String>> getResultAsToken() {
		List<Pair<String, String>> temp = new ArrayList<Pair<String,String>>();
		Composite parent = getContentComposite();
		if (parent != null) {
			Control[] ctrls = parent.getChildren();
			for (int i = 0; ctrls != null && i < ctrls.length; i++) {
				Control ctrl = ctrls[i];
				if (ctrl instanceof AbstractEditorItem) {
					AbstractEditorItem item = (AbstractEditorItem) ctrl;
					if ((i != ctrls.length - 1) && (i != 0) || (!(item instanceof OperationItem))) {
						String value = item.getValue();
						String label = item.getLabel();
						Pair<String, String> p = new Pair<String, String>(value,label);
						temp.add(p);
					}
				}
			}
		}
		return temp;
	}
	/**
	 * Installs the selection and editing mouse handling on ctrl for item; the handlers refresh the
	 * actions after changing the selection.
	 */
	public void addListenersForHighlight(Control ctrl,final AbstractEditorItem item){
		ctrl.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if(item.isDisposed())return;
				// Double-click on a bracket selects from its open to its close bracket inclusive;
				// on a term it opens the term's editor instead.
				if(item instanceof BracketItem){
					BracketItem bk = (BracketItem)item;
					boolean ctrlPressed = ctrlPressed(e);
					boolean shiftPressed = shiftPressed(e);
					boolean resetFlag = !ctrlPressed && !shiftPressed;
					if(resetFlag)clearSelection();
					selectGroup(bk.getOpenBracket(),bk.getCloseBracket());
					updateActions();
				}else if(item instanceof AbstractExpressionItem){
					AbstractExpressionItem exprItem = (AbstractExpressionItem)item;
					exprItem.editExpression();
				}
			}
			public void mouseDown(MouseEvent e) {
				// Read before any clearing so that a ctrl-click can toggle; a press with neither
				// ctrl nor shift clears the selection first.
				boolean alreadySelected = item.isSelected();
				boolean ctrlPressed = ctrlPressed(e);
				boolean shiftPressed = shiftPressed(e);
				boolean resetFlag = !ctrlPressed && !shiftPressed;
				if(resetFlag)clearSelection();
				List<AbstractEditorItem> selection = getSelection();
				// Shift-click grows the range to span the old first item, the old last item and
				// the clicked item. Example: with indices 3 to 5 selected, a shift-click on index
				// 1 gives min 1 (the clicked item) and max 5 (the old end), so 1 to 5 get
				// selected.
				if(shiftPressed && !selection.isEmpty()){
					AbstractEditorItem startItem = selection.get(0);
					AbstractEditorItem endItem = selection.get(selection.size()-1);
					Control[] ctrls = getContentComposite().getChildren();
					int selStartIndex = ArrayUtils.indexOf(ctrls, startItem);
					int selEndIndex = ArrayUtils.indexOf(ctrls, endItem);
					int itemIndex = ArrayUtils.indexOf(ctrls, item);
					AbstractEditorItem newStartItem = null;
					int min = Math.min(Math.min(selStartIndex, selEndIndex),itemIndex);
					if(min==selStartIndex){
						newStartItem = startItem;
					}else if(min==selEndIndex){
						newStartItem = endItem;
					}else if(min==itemIndex){
						newStartItem = item;
					}
					AbstractEditorItem newEndItem = null;
					int max = Math.max(Math.max(selStartIndex, selEndIndex),itemIndex);
					if(max==selStartIndex){
						newEndItem = startItem;
					}else if(max==selEndIndex){
						newEndItem = endItem;
					}else if(max==itemIndex){
						newEndItem = item;
					}
					selectGroup(newStartItem,newEndItem);
				}else{
					// A plain click selects the item; a ctrl-click toggles it, so addedFlag is
					// false only when ctrl is held and the item was already selected. A
					// shift-click on an empty selection also lands here and selects.
					boolean addedFlag = !ctrlPressed || !alreadySelected;
					item.select(addedFlag);
				}
				updateActions();
			}
		});
	}
	/**
	 * SWT.MOD1 is the platform's primary modifier (Ctrl, or Command on macOS); MOD2 is Shift.
	 */
	private static boolean ctrlPressed(MouseEvent e) {
		if((e.stateMask & SWT.MOD1) != 0){
			return true;
		}
		return false;
	}
	private static boolean shiftPressed(MouseEvent e) {
		if((e.stateMask & SWT.MOD2) != 0){
			return true;
		}
		return false;
	}
	/**
	 * Selects the inclusive range between two items in either order; a null end leaves everything
	 * unchanged.
	 */
	private void selectGroup(AbstractEditorItem startItem,AbstractEditorItem endItem){
		if(startItem==null || endItem==null)return;
		Control[] ctrls = getContentComposite().getChildren();
		int startIndex = ArrayUtils.indexOf(ctrls, startItem);
		int endIndex = ArrayUtils.indexOf(ctrls, endItem);
		if(startIndex>endIndex){
			AbstractEditorItem temp = startItem;
			startItem = endItem;
			endItem = temp;
		}
		boolean flag = false;
		// The flag turns on at startItem and off after endItem, so the range is selected and every
		// other item gets select(false); the swap above ensures startItem is met first.
		for (Control ctrl : ctrls) {
			if(ctrl instanceof AbstractEditorItem){
				AbstractEditorItem ctrlItem = (AbstractEditorItem)ctrl;
				if(ctrlItem==startItem){
					flag = true;
				}
				ctrlItem.select(flag);
				if(ctrlItem==endItem)flag = false;
			}
		}
		selectionChanged();
	}
	public boolean isEmpty(){
		for (Control ctrl : getContentComposite().getChildren()) {
			if(ctrl instanceof AbstractEditorItem){
				return false;
			}
		}
		return true;
	}
	public static interface DesktopSelectionListener{
		public void selectionChanged(List<AbstractEditorItem> newSelection);		
	}
	private List<DesktopSelectionListener> selectionListeners;
	/**
	 * Listeners live in a lazily created list; null and duplicates are ignored.
	 */
	public void addSelectionListener(DesktopSelectionListener l) {
		if(l==null)return;
		if(selectionListeners==null){
			selectionListeners=new ArrayList<>();
		}
		if(!selectionListeners.contains(l))selectionListeners.add(l);
	}
	/**
	 * Every listener gets the same read-only view of one fresh selection list built per call.
	 */
	public void selectionChanged(){
		if(selectionListeners==null || selectionListeners.isEmpty())return;
		List<AbstractEditorItem> newSelection = Collections.unmodifiableList( getSelection() );
		for (DesktopSelectionListener l : selectionListeners) {
			l.selectionChanged(newSelection);
		}
	}
	/**
	 * Deselects every live selected item without notifying listeners; callers fire
	 * selectionChanged themselves.
	 */
	public void clearSelection(){
		for (Control ctrl : getContentComposite().getChildren()) {
			if(ctrl instanceof AbstractEditorItem){
				AbstractEditorItem ctrlItem = (AbstractEditorItem)ctrl;
				if(!ctrlItem.isDisposed() && ctrlItem.isSelected()){
					ctrlItem.select(false);
				}
			}
		}
	}
	/**
	 * Returns the live selected items in row order; callers rely on that order when taking the
	 * first and last entries.
	 */
	public List<AbstractEditorItem> getSelection(){
		List<AbstractEditorItem> selection = new ArrayList<>();
		for (Control ctrl : getContentComposite().getChildren()) {
			if(ctrl instanceof AbstractEditorItem){
				AbstractEditorItem ctrlItem = (AbstractEditorItem)ctrl;
				if(!ctrlItem.isDisposed() && ctrlItem.isSelected()){
					selection.add(ctrlItem);
				}
			}
		}
		return selection;
	}
	/**
	 * Null unless exactly one item is selected.
	 */
	public AbstractEditorItem getSingleSelection() {
		List<AbstractEditorItem> sel = getSelection();
		if(sel!=null && sel.size()==1)return sel.get(0);
		return null;
	}
	/**
	 * Builds mainComposite as the ScrolledComposite's content, holding the item row and tempComp;
	 * its size is set by damaged, not by the scroller.
	 */
	private void fillScrollableComp() {
		GridData gd_mainComposite = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL);
		GridLayout gl_mainComposite = new GridLayout();
		gl_mainComposite.marginHeight = 0;
		gl_mainComposite.marginWidth = 0;
		mainComposite = new Composite(scrollableComp, SWT.NONE);
		scrollableComp.setContent(mainComposite);
		mainComposite.setFont(mainComposite.getParent().getFont());
		mainComposite.setLayout(gl_mainComposite);
		mainComposite.setLayoutData(gd_mainComposite);
		mainComposite.setBackground(mainComposite.getParent().getBackground());
		GridData gd_composite = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL);
		RowLayout rowLayout = new RowLayout();
		// No gap between items; the RowLayout wraps them to the width damaged gives mainComposite.
		rowLayout.spacing=0;
		contentComposite = new Composite(mainComposite, SWT.NONE);
		contentComposite.setFont(contentComposite.getParent().getFont());
		contentComposite.setLayout(rowLayout);
		contentComposite.setLayoutData(gd_composite);
		contentComposite.setBackground(contentComposite.getParent().getBackground());
		tempComp = new Composite(mainComposite, SWT.NONE);
		tempComp.setFont(tempComp.getParent().getFont());
		tempComp.setLayout(new RowLayout());
		GridData gd_tempComp=new GridData();
		gd_tempComp.heightHint=0;
		tempComp.setLayoutData(gd_tempComp);
	}
	private void createToolBar(Composite composite,ActionFactory actionFactory) {
		ViewForm viewForm = new ViewForm(composite, SWT.FLAT);
		GridData gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
		viewForm.setBackground(ColorConstants.menuBackground);
		viewForm.setLayoutData(gd);

		ToolBar toolBar = new ToolBar(viewForm, SWT.FLAT);
		viewForm.setTopLeft(toolBar);
		toolkit.paintBordersFor(toolBar);

		toolBar.setBackground(viewForm.getBackground());
		toolBarManager = new ToolBarManager(toolBar);
		
		toolBar.setLayoutData(gd);
		createToolbarActions(actionFactory);
	}
	/**
	 * Toolbar order: editing actions and separator, surround, separator, move left, move right,
	 * then separator and extra actions.
	 */
	private void createToolbarActions(ActionFactory actionFactory) {
		surroundWithBracketsAction = new SurroundWithBracketsAction(this);
		moveToLeft = new MoveAction(false,this);
		moveToRight = new MoveAction(true,this);
		editingActions = actionFactory.getEditingActions(this);
		extraActions = actionFactory.getExtraActions(this);
		if (editingActions != null && !editingActions.isEmpty()) {
			for (AbstractExpressionEditorDesktopAction action : editingActions) {
				toolBarManager.add(action);
			}
			toolBarManager.add(new Separator());
		}
		toolBarManager.add(surroundWithBracketsAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(moveToLeft);
		toolBarManager.add(moveToRight);
		if (extraActions != null && !extraActions.isEmpty()) {
			toolBarManager.add(new Separator());
			for (AbstractExpressionEditorDesktopAction action : extraActions) {
				toolBarManager.add(action);
			}
		}
		toolBarManager.update(true);
	}
	/**
	 * Sizes the scrolled content by hand: width is the larger of the scroller's width and the
	 * widest item, less the vertical bar's width, and height is what mainComposite needs at that
	 * width. Example: a 400-pixel scroller, widest item 120 and a 17-pixel bar give width 383.
	 */
	private void damaged() {
		if (!isReady() || mainComposite == null || scrollableComp == null) {
			return;
		}
		int maxWidth = scrollableComp.getSize().x;
		Control[] ctrls = contentComposite.getChildren();
		for (int i = 0; ctrls != null && i < ctrls.length; i++) {
			Control ctrl = ctrls[i];
			if (ctrl != null && !ctrl.isDisposed()) {
				maxWidth = Math.max(maxWidth, ctrl.getSize().x);
			}
		}
		ScrollBar vBar = scrollableComp.getVerticalBar();
		if (vBar != null) {
			maxWidth -= vBar.getSize().x;
		}
		mainComposite.setSize(mainComposite.computeSize(maxWidth, SWT.DEFAULT));
	}
	/**
	 * Forces each live item to redraw; every child of the row is cast to AbstractEditorItem.
	 */
	public void redrawAllItems() {
		Control[] ctrls = contentComposite.getChildren();
		for (int i = 0; ctrls != null && i < ctrls.length; i++) {
			AbstractEditorItem item = (AbstractEditorItem) ctrls[i];
			if (item != null && !item.isDisposed()) {
				item.forceRedraw();
			}
		}
	}
	/**
	 * Lays out the row, then the desktop, then resizes the content; nothing happens before ready.
	 */
	public void repaintDesktop() {
		if (!isReady()) {
			return;
		}
		getContentComposite().layout();
		layout();
		damaged();
	}
	/**
	 * Inserts an empty term after afterThis, or at the end when afterThis is null, then selects it
	 * alone and starts editing it.
	 */
	public AbstractExpressionItem addExpressionItem(AbstractExpressionItem afterThis){
		ExpressionItemDescriptor descriptor = getExpressionDescriptor();
		Composite parent = getContentComposite();
		Control[] ctrls = parent!=null ? parent.getChildren() : null;
		List ctrlsToMove = null;
		if(afterThis!=null){
			int index = ArrayUtils.indexOf(ctrls, afterThis);
			// The controls after afterThis are captured before anything is appended and passed to
			// moveToEnd after the new items are appended; with afterThis null the list stays null.
			ctrlsToMove = Arrays.asList(ArrayUtils.subarray(ctrls, index+1, ctrls.length));
		}
		// An empty operator goes before the new term only when the row already has children; its
		// labels come from getOpValueInfos().second, the array start uses as opLabels.
		if(ctrls.length>0){
			itemFactory.appendOperationItem(descriptor.getOpValueInfos().second, ExpressionEditorDesktop.this, "");
		}
		AbstractExpressionItem exprItem = itemFactory.appendExpressionItem(ExpressionEditorDesktop.this, "");
		AbstractEditorItem.moveToEnd(ctrlsToMove);
		// Passing "" makes fireItemChanged report hasNodes as false to the listener.
		fireItemChanged("");
		clearSelection();
		exprItem.select(true);
		selectionChanged();
		updateActions();
		exprItem.startEditing();
		return exprItem;
	}
	/**
	 * Wraps the inclusive range startItem..endItem in a new coupled bracket pair, then selects
	 * both brackets.
	 */
	public static void surroundWithBrackets(AbstractEditorItem startItem,AbstractEditorItem endItem){
		ExpressionEditorDesktop desktop = startItem.getDesktop();
		Composite parent = desktop.getContentComposite();
		Control[] ctrls = parent!=null ? parent.getChildren() : null;
		if(ctrls==null)return;
		int startIndex = ArrayUtils.indexOf(ctrls, startItem);
		int endIndex = ArrayUtils.indexOf(ctrls, endItem);
		// Both index ranges come from one snapshot taken before anything is appended; then come
		// the open bracket, moveToEnd on the range, the close bracket and moveToEnd on the items
		// that followed endItem.
		List internalItems = Arrays.asList(ArrayUtils.subarray(ctrls, startIndex, endIndex+1));
		List otherItems = Arrays.asList(ArrayUtils.subarray(ctrls, endIndex+1, ctrls.length));
		BracketItem openBracketItem = desktop.itemFactory.appendBracketItem(desktop, BracketType.OPEN.defaultValue);
		AbstractEditorItem.moveToEnd(internalItems);
		BracketItem closeBracketItem = desktop.itemFactory.appendBracketItem(desktop, BracketType.CLOSE.defaultValue);
		BracketItem.coupleBrackets(openBracketItem, closeBracketItem);
		AbstractEditorItem.moveToEnd(otherItems);
		desktop.clearSelection();
		openBracketItem.select(true);
		closeBracketItem.select(true);
		desktop.selectionChanged();
		desktop.updateActions();
		
		// Zeroed before fireItemChanged, whose repaint sets the size again through damaged; null
		// as changedValue reports hasNodes as true.
		desktop.mainComposite.setSize(0, 0);
		desktop.fireItemChanged(null);
		
	}
	/**
	 * Rebuilds the items from inputValue; opValues and opLabels must have equal lengths, since the
	 * pair loop indexes both merged arrays with one counter.
	 */
	public void start(String inputValue) {
		// Input as string value
		setReady(false);
		setTempValue(inputValue);
		String[] opValues = expressionDescriptor.getOpValueInfos().first;
		String[] opLabels = expressionDescriptor.getOpValueInfos().second;
		// Brackets are appended to both the value and the label lists, so each bracket pairs with
		// itself. Example: values [v1, v2] with labels [L1, L2] give (v1, L1), (v2, L2) and then
		// one (b, b) per bracket string b.
		String[] ops = (String[]) ArrayUtils.addAll(opValues, BracketType.Helper.ALL_BRACKETS);
		String[] newOps = (String[]) ArrayUtils.addAll(opLabels, BracketType.Helper.ALL_BRACKETS);
		Pair[] pairs = new Pair[ops.length];
		for (int i = 0; i < ops.length; i++) {
			pairs[i] = new Pair(ops[i],newOps[i]);
		}
		List<ITokenExpInfo> tokenList = tokenExpFactory.getExpressionList(inputValue, pairs, opLabels, opValues);
		// Ensure there is at least one token
		if (tokenList.isEmpty()) {
			// An empty input still gets one token when the factory supplies one; tokenList must
			// accept add for this.
			ITokenExpInfo emptyTokenExpInfo = tokenExpFactory.getEmptyTokenExpInfo(opLabels, opValues);
			if(emptyTokenExpInfo!=null)tokenList.add(emptyTokenExpInfo);
		}
		// Draw expression items
		AbstractExpressionItem lastExprItem = null;
		int exprItemsCnt=0;
		// Open brackets are pushed; each close bracket is coupled with the latest uncoupled open,
		// and a close with nothing pending stays uncoupled for the validator to judge.
		List<BracketItem> brackItemsStack = new ArrayList<BracketItem>();
		for (ITokenExpInfo token : tokenList) {
			switch (token.getType()) {
			case ITokenExpInfo.TYPE_TERM:
				lastExprItem = itemFactory.appendExpressionItem(this, token.geValue());
				exprItemsCnt++;
				break;
			case ITokenExpInfo.TYPE_OPERATION:
				itemFactory.appendOperationItem(opLabels, ExpressionEditorDesktop.this, token.geValue());
				break;
			case ITokenExpInfo.TYPE_BRACKET:
				BracketItem bracketItem = itemFactory.appendBracketItem(this, token.geValue());
				if(bracketItem.isOpenBracket()){
					brackItemsStack.add(bracketItem);
				}else{
					if(!brackItemsStack.isEmpty()){
						BracketItem bracketItemInv = brackItemsStack.remove(brackItemsStack.size()-1);
						BracketItem.coupleBrackets(bracketItem, bracketItemInv);
					}
				}
				break;
			default:
				break;
			}
		}
		// Set before validation so fireItemChanged below can run updateMessageType and
		// repaintDesktop.
		setReady(true);
		// Validation, change notification and auto-editing run only when at least one term was
		// built; otherwise only the actions are refreshed.
		if(lastExprItem!=null){
			Throwable error=null;
			// Misplaced, useless and crossing items are disposed; if that throws anything, every
			// item in the row is disposed instead.
			try {
				removeInvalidItems();
			} catch (Throwable e) {
				error=e;
			}
			if(error!=null){
				for (Control ctrl : contentComposite.getChildren()) {
					if(ctrl instanceof AbstractEditorItem)ctrl.dispose();
				}
			}
			mainComposite.setSize(0, 0);
			fireItemChanged("");
			// With exactly one term it is selected and put into editing; the early return skips
			// the final updateActions, already called here.
			if(exprItemsCnt==1){
				clearSelection();
				lastExprItem.select(true);
				selectionChanged();
				updateActions();
				lastExprItem.startEditing();
				return;
			}
		}
		updateActions();
	}
	/**
	 * Disposes every control in the row and in tempComp and lays them out again; ready is left as
	 * it was.
	 */
	public final void stop(){
		Control[] ctrls = contentComposite.getChildren();
		for (int i = 0; ctrls != null && i < ctrls.length; i++) {
			Control ctrl = ctrls[i];
			if (ctrl != null && !ctrl.isDisposed()) {
				ctrl.dispose();
			}
		}
		ctrls = tempComp.getChildren();
		for (int i = 0; ctrls != null && i < ctrls.length; i++) {
			Control ctrl = ctrls[i];
			if (ctrl != null && !ctrl.isDisposed()) {
				ctrl.dispose();
			}
		}
		contentComposite.layout();
		contentComposite.getParent().layout();
	}
	/**
	 * Tells the listener whether changedValue is non-empty (null counts as non-empty), stores the
	 * new result value in tempValue, refreshes validation marks and the message, and relays out
	 * the desktop.
	 */
	public final void fireItemChanged(String changedValue){
		if(expressionItemListener!=null){
			expressionItemListener.itemChanged( !"".equals(changedValue) );
		}
		String[] newResult = getResult();
		if(newResult!=null){
			String value = newResult[0];
			setTempValue(value);
		}
		Validator.updateMessageType(this);
		repaintDesktop();
	}
	public final void removeInvalidItems(){
		Validator.removeInvalidItems(this,!acceptsNotOperator);
	}
	/**
	 * Static checks over the row of items, used both to mark items in updateMessageType and to
	 * dispose them in removeInvalidItems.
	 */
	static class Validator{
		/**
		 * Allowed neighbour pairs (left class, right class), null standing for an end of the row;
		 * any adjacency not listed is a syntax error. Terms are matched as
		 * AbstractExpressionItem.class, other items by exact runtime class. Example: two adjacent
		 * terms, an operator at either end, or an open bracket right before a close bracket are
		 * not listed.
		 */
		private static final Pair[] VALIDATION_CLASSES = new Pair[]{
			new Pair(BracketItem.Open.class,BracketItem.Open.class),
			new Pair(null,BracketItem.Open.class),
			new Pair(OperationItem.class,BracketItem.Open.class),
			new Pair(BracketItem.Open.class,AbstractExpressionItem.class),
			
			new Pair(BracketItem.Close.class,BracketItem.Close.class),
			new Pair(BracketItem.Close.class,null),
			new Pair(BracketItem.Close.class,OperationItem.class),
			new Pair(AbstractExpressionItem.class,BracketItem.Close.class),
			new Pair(AbstractExpressionItem.class,OperationItem.class),
			
			new Pair(OperationItem.class,AbstractExpressionItem.class),
			new Pair(AbstractExpressionItem.class,null),
			new Pair(null,AbstractExpressionItem.class),
		};
		/**
		 * Resets every mark, then raises marks and the message by severity: value errors, syntax
		 * errors and crossing brackets as ERROR, useless brackets as WARNING. The text changes
		 * only on a strictly higher severity, so an invalid value followed by a syntax error still
		 * reports "Invalid value".
		 */
		private static final void updateMessageType(ExpressionEditorDesktop desktop){
			if(desktop.expressionItemListener==null || !desktop.isReady())return;
			Composite parentComp = desktop.getContentComposite();
			Control[] ctrls = parentComp.getChildren();
			for (int i = 0; ctrls != null && i < ctrls.length; i++) {
				AbstractEditorItem item = (AbstractEditorItem) ctrls[i];
				// Every child is cast to AbstractEditorItem, so the row must hold nothing else.
				item.setMessageType(SWT.NONE);
			}
			String msg = "";
			int type = SWT.NONE;
			// evaluate value
			for (int i = 0; ctrls != null && ctrls.length>1 && i < ctrls.length; i++) {
				AbstractEditorItem item = (AbstractEditorItem) ctrls[i];
				// Per-item value checks run only when the row has more than one child, so a lone
				// item is never marked here.
				int validationValue = item.getValidationMessageType();
				if(validationValue>SWT.NONE){
					int cType = IMessageProvider.ERROR;
					item.setMessageType(cType);
					if(type<cType){
						msg="Invalid value";
						type=cType;
					}
				}
			}
			// evaluate invalid position items
			Set<AbstractEditorItem> invalidPositionItems = Validator.getInvalidPositionItems(parentComp);
			for (AbstractEditorItem item : invalidPositionItems) {
				int cType = IMessageProvider.ERROR;
				item.setMessageType(cType);
				if(type<cType){
					msg="Syntax error";
					type=cType;
				}
			}
			// evaluate crossing wrong brackets
			Set<BracketItem> set = Validator.getCrossingWrongBrackets(parentComp);
			// A faulty bracket and its partner, when it has one, are both marked.
			if(set!=null && !set.isEmpty()){
				int cType = IMessageProvider.ERROR;
				for (BracketItem bk : set) {
					bk.setMessageType(cType);
					if(bk.getOtherBracket()!=null)bk.getOtherBracket().setMessageType(cType);
				}
				if(type<cType){
					msg="Invalid brackets";
					type=cType;
				}
			}
			// evaluate useless brackets
			set = Validator.getUselessBrackets(parentComp,!desktop.acceptsNotOperator);
			if(set!=null && !set.isEmpty()){
				int cType = IMessageProvider.WARNING;
				for (BracketItem bk : set) {
					bk.setMessageType(cType);
					if(bk.getOtherBracket()!=null)bk.getOtherBracket().setMessageType(cType);
				}
				if(type<cType){
					msg="There are useless brackets";
					type=cType;
				}
			}
			// Reached whenever the early return is not taken, so a valid row sends an empty
			// message with SWT.NONE.
			desktop.expressionItemListener.setMessage(msg, type);
			
		}
		/**
		 * Repeats until a pass finds nothing: dispose what the previous pass found (with any
		 * bracket's partner), collect misplaced, useless and crossing items again, and drop
		 * disposed ones. Each pass disposes at least one item, so the loop ends. Example: a + ( )
		 * loses the empty pair first, then the now trailing +, leaving a.
		 */
		static final void removeInvalidItems(ExpressionEditorDesktop desktop,boolean allCases){
			Composite parent = desktop.getContentComposite();
			Set<AbstractEditorItem> set = new HashSet<AbstractEditorItem>();
			Iterator<AbstractEditorItem> i ;
			do{
				for (AbstractEditorItem item : set) {
					if(item instanceof BracketItem){
						BracketItem b2 = ((BracketItem)item).getOtherBracket();
						if(b2!=null && !b2.isDisposed())b2.dispose();
					}
					if(!item.isDisposed())item.dispose();
				}
				
				set.addAll(Validator.getInvalidPositionItems(parent));
				set.addAll(Validator.getUselessBrackets(parent,allCases));
				set.addAll(Validator.getCrossingWrongBrackets(parent));
				i = set.iterator();
				while(i.hasNext()){
					AbstractEditorItem item = i.next();
					if(item.isDisposed())i.remove();
				}
			}while(!set.isEmpty());
		}
		/**
		 * For each open bracket with a partner, reports the bracket to drop: the open one of an
		 * empty pair always; with allCases also a pair around a single item, a pair with nothing
		 * on either side, and the inner open of a doubled pair as in c * ((a + b)).
		 */
		private static final Set<BracketItem> getUselessBrackets(Composite parent,boolean allCases){
			Set<BracketItem> set = new HashSet<BracketItem>();
			if(parent==null || parent.isDisposed())return set;
			Control[] ctrls = parent.getChildren();
			// useless brackets
			for (int i = 0; ctrls != null && i < ctrls.length; i++) {
				AbstractEditorItem item = (AbstractEditorItem) ctrls[i];
				if(item instanceof BracketItem){
					BracketItem bracket = (BracketItem)item;
					if(bracket.isOpenBracket()){
						BracketItem.Open opBk=(BracketItem.Open) bracket;
						// The partner of an open bracket is cast to BracketItem.Close, so a
						// coupled open must have a close partner.
						BracketItem.Close clBk=(BracketItem.Close) opBk.getOtherBracket();
						if(clBk!=null){
							AbstractEditorItem opBk_right = opBk.getNextItem(true);
							AbstractEditorItem opBk_left = opBk.getNextItem(false);
							AbstractEditorItem clBk_right = clBk.getNextItem(true);
							AbstractEditorItem clBk_left = clBk.getNextItem(false);
							if(allCases && opBk_right==clBk_left)
								set.add(opBk);
							else if(opBk_right==clBk)
									set.add(opBk);
							else if(allCases && opBk_left==null && clBk_right==null)
								set.add(opBk);
							else if(allCases && opBk_right instanceof BracketItem.Open		&&	((BracketItem.Open)opBk_right).getOtherBracket()==clBk_left)
								set.add((BracketItem)opBk_right);
						}
					}
				}
			}
			return set;
		}
		/**
		 * Flags brackets with no live partner, and bracket pairs that cross: coupled opens are
		 * stacked and each coupled close pops the latest one. A coupled close with nothing on the
		 * stack adds nothing.
		 */
		private static final Set<BracketItem> getCrossingWrongBrackets(Composite parent){
			Set<BracketItem> set = new HashSet<BracketItem>();
			if(parent==null || parent.isDisposed())return set;
			Control[] ctrls = parent.getChildren();
			// crossing brackets
			List<BracketItem> openBrackets = new ArrayList<BracketItem>();
			for (int i = 0; ctrls != null && i < ctrls.length; i++) {
				AbstractEditorItem item = (AbstractEditorItem) ctrls[i];
				if(item instanceof BracketItem){
					BracketItem bracket = (BracketItem)item;
					if(bracket.getOtherBracket()!=null && !bracket.getOtherBracket().isDisposed()){
						if(bracket.isOpenBracket()){
							openBrackets.add(bracket);
						}else{
							if(!openBrackets.isEmpty()){
								BracketItem opBk = openBrackets.remove(openBrackets.size()-1);
								BracketItem candOpBk = bracket.getOtherBracket();
								// Example: opens A and B, then A's close and B's close; the first
								// close pops B and flags A, the second pops A and flags B.
								if(opBk!=candOpBk)set.add(candOpBk);
							}
						}
					}else{
						set.add(bracket);
					}
				}
			}
			return set;
		}
		/**
		 * Checks each item with its left and then its right neighbour against VALIDATION_CLASSES
		 * by Pair equality; the first bad adjacency becomes the key, and an item is reported only
		 * if the key is new, so each bad adjacency reports one item.
		 */
		private static final Set<AbstractEditorItem> getInvalidPositionItems(Composite parentComp){
			Set<AbstractEditorItem> invalidPositionItems = new HashSet<AbstractEditorItem>();
			Set<Pair> temp = new HashSet<Pair>();
			Control[] ctrls = parentComp!=null ? parentComp.getChildren() : null;
			for (int i = 0; ctrls != null && i < ctrls.length; i++) {
				AbstractEditorItem item = (AbstractEditorItem)ctrls[i];
				Class itemClass=null;
				if(item instanceof AbstractExpressionItem)itemClass=AbstractExpressionItem.class;
				else if(item!=null)itemClass=item.getClass();
				AbstractEditorItem item_left = (AbstractEditorItem)(i>0 ? ctrls[i-1] : null);
				AbstractEditorItem item_right = (AbstractEditorItem)(i<ctrls.length-1 ? ctrls[i+1] : null);
				Class leftClass=null,rightClass=null;
				if(item_left instanceof AbstractExpressionItem)leftClass=AbstractExpressionItem.class;
				else if(item_left!=null)leftClass=item_left.getClass();
				if(item_right instanceof AbstractExpressionItem)rightClass=AbstractExpressionItem.class;
				else if(item_right!=null)rightClass=item_right.getClass();
				Pair p_left = new Pair(leftClass,itemClass);
				Pair p_right = new Pair(itemClass,rightClass);
				boolean leftIncluded = ArrayUtils.contains(VALIDATION_CLASSES, p_left);
				boolean rightIncluded = ArrayUtils.contains(VALIDATION_CLASSES, p_right);
				Pair<AbstractEditorItem,AbstractEditorItem> p = new Pair(null,null);
				if(!leftIncluded){
					p.first=item_left;p.second=item;
				}else if(!rightIncluded){
					p.first=item;p.second=item_right;
				}
				// Example: in a b the pair (a, b) is bad; a is reported through its right side,
				// while b finds the same key on its left and is skipped.
				if(!temp.contains(p) && (!leftIncluded || !rightIncluded)){
					invalidPositionItems.add(item);
					temp.add(p);
				}
			}
			return invalidPositionItems;
		}
		
	}

	/**
	 * Refreshes the toolbar from the current selection: editing and extra actions get the single
	 * selected term or null, surround is enabled only for a bracketable group, and the move
	 * actions get neighbouring blocks for such a group and a target for a single selected bracket.
	 */
	private void updateActions() {
		// Update actions
		AbstractExpressionItem expressionItem = getExpressionItemToEdit();
		if (editingActions != null && !editingActions.isEmpty()) {
			for (AbstractExpressionEditorDesktopAction action : editingActions) {
				action.setItem(expressionItem);
			}
		}
		if (extraActions != null && !extraActions.isEmpty()) {
			for (AbstractExpressionEditorDesktopAction action : extraActions) {
				action.setItem(expressionItem);
			}
		}
		boolean isAGroup = canSurroundWithBrackets();
		surroundWithBracketsAction.setEnabled(isAGroup);
		List<AbstractEditorItem> leftList=null,rightList=null;
		AbstractEditorItem leftNextItem=null;
		AbstractEditorItem rightNextItem=null;
		if(isAGroup){
			leftList=getBlockToInvert(false);
			rightList=getBlockToInvert(true);
		}
		if(getSelection().size()==1){
			leftNextItem=getItemToMove(false);
			rightNextItem=getItemToMove(true);
		}
		moveToLeft.setItemData(leftList,leftNextItem);
		moveToRight.setItemData(rightList,rightNextItem);
	}
	private AbstractExpressionItem getExpressionItemToEdit() {
		AbstractEditorItem item = getSingleSelection();
		if(item instanceof AbstractExpressionItem){
			return (AbstractExpressionItem)item;
		}
		return null;
	}
	/**
	 * Non-null only when the single selected item is a bracket; getNewIndex computes where it
	 * would move.
	 */
	private AbstractEditorItem getItemToMove(boolean toRight) {
		AbstractEditorItem first = getSingleSelection();
		if(first instanceof BracketItem){
			return ((BracketItem)first).getNewIndex(toRight);
		}
		return null;
	}
	/**
	 * Returns the block beyond the selection's first or last item when the neighbour on that side
	 * is an operator, otherwise null.
	 */
	private List<AbstractEditorItem> getBlockToInvert(boolean toRight){
		List<AbstractEditorItem> sel = getSelection();
		if(sel==null || sel.isEmpty())return null;
		AbstractEditorItem first = sel.get(0);
		AbstractEditorItem last = sel.get(sel.size()-1);
		
		AbstractEditorItem item = toRight ? last : first;
		if(item.getNextItem(toRight) instanceof OperationItem){
			return AbstractExpressionItem.getNextBlock(item, toRight);
		}
		return null;
	}
	
	/**
	 * A selection can be bracketed when it is non-empty, neither starts nor ends with an operator,
	 * is contiguous, and its brackets are balanced and nested inside it.
	 */
	private boolean canSurroundWithBrackets() {
		List<AbstractEditorItem> sel = getSelection();
		if(sel.isEmpty())return false;
		Control[] ctrls = getContentComposite().getChildren();
		// Covering every child is refused unless acceptsNotOperator is true.
		if(sel.size()==ctrls.length && !acceptsNotOperator)return false;
		AbstractEditorItem first = sel.get(0);
		AbstractEditorItem last = sel.get(sel.size()-1);
		if(first instanceof OperationItem || last instanceof OperationItem)return false;
		
		int startIndex = ArrayUtils.indexOf(ctrls, first);
		int j = startIndex;
		List<BracketItem.Open> bkOpenList = new ArrayList<BracketItem.Open>();
		for (AbstractEditorItem item : sel) {
			// The selection comes in row order, so stepping j from the first index checks
			// contiguity; any gap makes item differ from ctrls[j].
			Control ctrl = (j>=0 && j<ctrls.length) ? ctrls[j] : null;
			if(item!=ctrl)return false;
			if(item instanceof BracketItem.Open){
				bkOpenList.add((BracketItem.Open)item);
			}else if(item instanceof BracketItem.Close){
				// A close whose open lies outside the selection or is not the latest open rejects,
				// and an open still pending at the end rejects too. Example: selecting an open
				// bracket and the term after it gives false.
				if(bkOpenList.isEmpty())return false;
				BracketItem.Open lastBkOpen = bkOpenList.remove(bkOpenList.size()-1);
				if(((BracketItem.Close)item).getOpenBracket()!=lastBkOpen)return false;
			}
			j++;
		}
		return bkOpenList.isEmpty();
	}
	
	/**
	 * Lets actions refresh the toolbar state after they change the items.
	 */
	private void actionDone() {
		updateActions();
	}
}
