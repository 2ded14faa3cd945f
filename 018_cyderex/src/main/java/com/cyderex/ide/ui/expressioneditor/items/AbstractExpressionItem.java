package com.cyderex.ide.ui.expressioneditor.items;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.dialogs.AbstractEditItemDialog;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.ExpressionItemDescriptor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract class for all expression items.
 */
public abstract class AbstractExpressionItem extends AbstractEditorItem {

	/**
	 * Starts empty with no dialog, so the first setValue always runs even for an empty value.
	 */
	protected String value = StringUtils.EMPTY;

	protected AbstractEditItemDialog dialog;

	private ExpressionItemDescriptor descr;

	/**
	 * Constructor.
	 * @param desktop
	 * @param newItemValue
	 */
	public AbstractExpressionItem(final ExpressionEditorDesktop desktop, final String newItemValue) {
		super(desktop);
		descr = desktop.getExpressionDescriptor();
		// initialize runs before setValue, which calls updateTextLabel on the subclass.
		this.initialize(createMainComposite());
		setValue(newItemValue);
	}

	protected final AbstractEditorItem cloneItem() {
		return getDesktop().getItemFactory().appendExpressionItem(getDesktop(), getValue());
	}

	public void setValue(final String newValue) {
		// Null and empty become the empty string and whitespace is trimmed, so " a " is stored as
		// "a".
		String v = StringUtils.defaultIfEmpty(newValue, StringUtils.EMPTY).trim();
		// Skips only when the value is unchanged and a dialog already exists; any change rebuilds
		// the dialog.
		if(v.equals(value) && dialog != null) return;

		value = v;
		dialog = createEditingDialog(value);
		updateTextLabel();
		getDesktop().fireItemChanged(StringUtils.EMPTY);
	}

	private final AbstractEditItemDialog createEditingDialog(String oldValue) {
		try {
			Class<?> dialogClass = descr.getEditItemDialogClass();
			if(dialogClass == null) return null;
			// The dialog class needs a public constructor taking (Shell, Object, String).
			Constructor<?> constr = dialogClass.getConstructor(new Class[] {  Shell.class, Object.class, String.class });
			// A disposed item has no shell to parent the dialog.
			if(isDisposed()) return null;
			AbstractEditItemDialog dialog = (AbstractEditItemDialog) constr.newInstance(new Object[] { getShell(), getDesktop().getManager(), oldValue });
			dialog.create();
			dialog.resetWidgets();
			return dialog;
		} catch (Throwable e) {
			// Any failure is logged and yields no dialog, so editing does nothing.
			WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.ui");
			return null;
		}
	}

	/**
	 * 
	 * @return the expression value
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * initialize 
	 * @param parentComposite
	 */
	protected abstract void initialize(final Composite parentComposite);

	protected abstract void updateTextLabel();

	public final void startEditing() {
		// Runs editExpression later on the UI thread, after the current event is handled.
		getDisplay().asyncExec(new Runnable() {

			public void run() {
				editExpression();
			}
		});
	}

	/**
	 * open the parameters dialog for editing the expression
	 */
	public final void editExpression() {
		if(isDisposed() || getDesktop() == null || getDesktop().isDisposed()) return;

		String oldValue = StringUtils.defaultIfEmpty(getValue(), StringUtils.EMPTY);
		// A fresh dialog is built for each edit, seeded with the current value.
		dialog = createEditingDialog(oldValue);
		if(dialog == null) return;

		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			String newValue = null;
			if(result != null && result.length > 0)
				newValue = (String) result[0];
			if (newValue != null && !newValue.equals(oldValue)) {
				setValue(newValue);
				// Fires with null in addition to the empty-string event from setValue.
				getDesktop().fireItemChanged(null);
			}
		}
	}

	/**
	 * This method remove the expression from the editor.
	 * If an operator is attached to the item also it will be removed.
	 * If the first expression of an expression block is removed the operator to remove is the next operator.
	 */
	public final void removeItem(boolean refresh) {
		if(isDisposed()) 
			return;
		// The operator on the left is preferred; if the left neighbour is not an operator, the one
		// on the right is taken.
		AbstractEditorItem opToRemove = getNextItem(false);//remove operator on the left if it's not the first item in expression 
		if(!(opToRemove instanceof OperationItem))//a block
			opToRemove = getNextItem(true);//remove operator on the right instead
		// Only operator neighbours are disposed; brackets stay in place.
		if(opToRemove instanceof OperationItem && !opToRemove.isDisposed())
			opToRemove.dispose();
		dispose();

		// Pass false to remove several items and refresh once afterwards.
		if(refresh) {
			getDesktop().removeInvalidItems();
			getDesktop().fireItemChanged(null);
		}
	}

	/**
	 * This method returns a list of items which represents a block starting from "startingItem"
	 * to the next Bracket closed statement.
	 * Also nested blocks are taken into account. 
	 */
	public static final List<AbstractEditorItem> getNextBlock(AbstractEditorItem startingItem, boolean toRight) {
		// Leading operators are skipped, then items are collected until the bracket count returns
		// to zero. Going right over "+ ( a ) b" gives "( a )"; a plain item with no brackets gives
		// just that item.
		List<AbstractEditorItem> list = new ArrayList<AbstractEditorItem>();
		boolean ready = false;
		AbstractEditorItem item = startingItem.getNextItem(toRight);
		int numBracket = 0;
		boolean started = false;
		while(!ready && item != null) {
			if(item instanceof BracketItem) {
				// Going left, a closing bracket is met first and drives the count below zero; the
				// matching opening bracket brings it back to zero.
				if(((BracketItem) item).isOpenBracket())
					numBracket++;
				else 
					numBracket--;
			} 
			if(!started && !(item instanceof OperationItem))
				started = true;

			if(started) {
				if(toRight) 
					list.add(item);
				else
					list.add(0, item);
				ready = numBracket == 0;
			}

			item = item.getNextItem(toRight);
		}

		// If the edge is reached first, the list holds whatever was collected and may be
		// unbalanced.
		return list;
	}
}
