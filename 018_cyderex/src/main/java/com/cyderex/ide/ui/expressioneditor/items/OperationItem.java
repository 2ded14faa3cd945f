/*
 * Shows a read-only combo box of operator choices and caches the chosen entry in selValue, which
 * getValue, getLabel and validation all read. Each selection or key release recomputes selValue
 * and notifies the desktop. setValue picks an entry by case-insensitive match and ignores unknown
 * values.
 */
package com.cyderex.ide.ui.expressioneditor.items;

import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OperationItem extends AbstractEditorItem {
	
 	private Combo combo;
	/**
	 * Cached selection; empty when the combo is missing or disabled, or its text matches no entry.
	 */
	private String selValue;
 	private String[] items;


	public OperationItem(String[] items, ExpressionEditorDesktop desktop, String newOpValue) {
		super(desktop);
		this.items = items;
		initialize(createMainComposite());
		// Runs after the combo exists; if newOpValue matches nothing, the first entry chosen in
		// initialize stays.
		setValue(newOpValue);
	}

	@Override
	protected AbstractEditorItem cloneItem() {
		return getDesktop().getItemFactory().appendOperationItem(items, getDesktop(), getValue().trim());
	}

 
	private void initialize(Composite mainComposite) {

		Composite centerComp = createCenterComposite(mainComposite);

		GridData gd_combo = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL);
		combo = new Combo(centerComp, SWT.READ_ONLY);
		combo.setFont(combo.getParent().getFont());
		combo.setLayoutData(gd_combo);
		combo.setItems(items);
		// Preselects the first entry and caches it before any listener is attached.
		combo.select(0);
		fireComboChanged("");
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fireComboChanged(null);
			}
		});
		// Key releases also recompute the selection, so keyboard changes are picked up.
		combo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				fireComboChanged(null);
			}
		});

		getDesktop().addListenersForHighlight(combo, this);
	}

	@Override
	protected Control getEditorControl() {
		return combo;
	}

	final protected void fireComboChanged(String chnagedValue) {
		selValue = "";
		if (combo != null && combo.isEnabled()) {
			int index = combo.getSelectionIndex();
			// With no selected index, falls back to looking up the displayed text among the
			// entries, giving -1 if it is absent.
			if (index < 0) {
				String t = combo.getText();
				index = ArrayUtils.indexOf(combo.getItems(), t);
			}
			if (index >= 0) {
				selValue = combo.getItems()[index];
			}
		}
		// The desktop is notified even when selValue ends up empty.
		getDesktop().fireItemChanged(chnagedValue);
	}

	@Override
	public void removeItem(boolean refresh) {

		if (isDisposed())
			return;

		dispose();
		if (refresh) {
			getDesktop().fireItemChanged(null);
		}
	}

	@Override
	protected int getValidationMessageType() {
		String v = getLabel().trim();
		// Valid only when the label is one of the offered entries.
		if (ArrayUtils.contains(items, v)) {
			return IMessageProvider.NONE;
		} else {
			return IMessageProvider.ERROR;
		}
	}

	@Override
	public String getValue() {
		// Lower-cases the label and pads it, e.g. a label "And" yields " and ".
		return new StringBuilder(" ").append(getLabel().toLowerCase()).append(" ").toString();
	}

	@Override
	public final String getLabel() {
		return StringUtils.defaultIfEmpty(selValue, "").trim();
	}

	@Override
	public final void setValue(String newValue) {
		int index=-1;
		// The loop stops at the first case-insensitive match, e.g. "or" matches an entry "OR"; a
		// null newValue matches nothing.
		for (int i = 0; index<0 && i < items.length; i++) {
			if (items[i].equalsIgnoreCase(newValue)){
				index=i;
			}
		}
		if (index>=0){
			combo.select(index);
			fireComboChanged("");
		}
	}

}
