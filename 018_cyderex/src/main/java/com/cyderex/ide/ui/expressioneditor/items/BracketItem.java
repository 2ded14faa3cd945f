/*
 * Represents one parenthesis in the expression editor as an image label. Open brackets also get a
 * NOT check box when the desktop accepts the NOT operator. Open and Close instances are linked in
 * pairs through coupleBrackets, which sets each side's partner and draws the bracket images.
 * Removing either side disposes both. The text value comes from the bracket type or the NOT-open
 * value, padded with spaces, and setValue cannot change it. getNewIndex walks sibling items,
 * jumping over nested bracket pairs, to find the neighbouring item a bracket may move to.
 */
package com.cyderex.ide.ui.expressioneditor.items;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.BracketType;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public abstract class BracketItem extends AbstractEditorItem {

	private BracketType bracketType;
	/**
	 * Partner bracket of the opposite kind, assigned only through coupleBrackets.
	 */
	private BracketItem otherBracket;
 	private Label bracketComp = null;
	private Label checkBoxLabel;
	private Button checkBox;
	/**
	 * When true, getValue yields the NOT-open value instead of the type's default; updateNotLabel
	 * copies it from the check box.
	 */
	private boolean notValueFlag;
	private boolean enableCheckBtn;

	public BracketItem(ExpressionEditorDesktop desktop, BracketType bracketType, boolean notValueFlag) {
		super(desktop);
		this.enableCheckBtn = desktop.acceptsNotOperator && bracketType.isOpenBracket;
		this.notValueFlag = notValueFlag;
		this.bracketType = bracketType;
		// Fields are set first because initialize reads enableCheckBtn and notValueFlag.
		initialize(createMainComposite());
	}

	@Override
	protected AbstractEditorItem cloneItem() {
		BracketItem bracketItem = getDesktop().getItemFactory().appendBracketItem(getDesktop(), getValue().trim());
		// Pairing the copy with this item's partner makes the partner point at the copy, while
		// this item keeps its own link.
		coupleBrackets(bracketItem, getOtherBracket());
		return bracketItem;
	}

	public final static void coupleBrackets(BracketItem bracket1, BracketItem bracket2) {
		bracket1.setOtherBracket(bracket2);
		bracket2.setOtherBracket(bracket1);
	}

	public BracketItem getOtherBracket() {
		return otherBracket;
	}

	/**
	 * The cast assumes the partner of an open bracket is a Close and the partner of a close
	 * bracket is an Open.
	 */
	public Open getOpenBracket() {
		if (isOpenBracket()) {
			return (Open) this;
		} else {
			return (Open) getOtherBracket();
		}
	}

	public Close getCloseBracket() {
		if (!isOpenBracket()) {
			return (Close) this;
		} else {
			return (Close) getOtherBracket();
		}
	}

	private void setOtherBracket(BracketItem otherBracket) {
		if (otherBracket != null) {
			// The XOR fails the assertion when two opens or two closes are paired.
			Assert.isTrue(otherBracket.isOpenBracket() ^ isOpenBracket());
		}
		this.otherBracket = otherBracket;
		// Draws the image on the partner's label, not this one; because coupleBrackets sets both
		// sides, both labels end up with an image.
		drawBracket(otherBracket);
	}

	public boolean isOpenBracket() {
		return bracketType.isOpenBracket;
	}

	private void updateNotLabel(String changedValue) {
		// Returns early when the NOT widgets were never built (close brackets, or desktops without
		// NOT) or are already disposed.
		if (checkBoxLabel == null || checkBoxLabel.isDisposed() || checkBox == null || checkBox.isDisposed()) {
			return;
		}
		notValueFlag = checkBox.getSelection();
		// The NOT label is enabled only while the box is ticked.
		checkBoxLabel.setEnabled(notValueFlag);
		getDesktop().fireItemChanged(changedValue);
	}

 
	private void initialize(Composite mainComposite) {

		Composite centerComp = createCenterComposite(mainComposite);

		/* check box per la parola NOT */
		if (enableCheckBtn) {
			// Replaces the center layout with a two-column one that keeps the old margins, so the
			// NOT column sits beside the bracket label.
			GridLayout old_gl_centerComp = (GridLayout) centerComp.getLayout();
			GridLayout gl_centerComp = new GridLayout(2, false);
			gl_centerComp.marginWidth = old_gl_centerComp.marginWidth;
			gl_centerComp.marginHeight = old_gl_centerComp.marginHeight;
			centerComp.setLayout(gl_centerComp);

			Composite notCheckComp = new Composite(centerComp, SWT.NONE);
			final GridLayout gl_notCheckComp = new GridLayout();
			gl_notCheckComp.verticalSpacing = 1;
			gl_notCheckComp.marginLeft = 10;
			gl_notCheckComp.marginWidth = 0;
			gl_notCheckComp.marginHeight = 0;
			notCheckComp.setLayout(gl_notCheckComp);

			notCheckComp.setFont(notCheckComp.getParent().getFont());
			notCheckComp.setLayoutData(new GridData(GridData.FILL_BOTH));

			checkBox = new Button(notCheckComp, SWT.CHECK);
			checkBox.setSelection(notValueFlag);
			checkBox.setFont(checkBox.getParent().getFont());
			checkBox.setLayoutData(new GridData(GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL
					| GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));
			checkBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateNotLabel(null);
				}
			});
			checkBoxLabel = new Label(notCheckComp, SWT.NONE);
			checkBoxLabel.setText("NOT");
			checkBoxLabel.setFont(checkBoxLabel.getParent().getFont());
			checkBoxLabel.setLayoutData(new GridData(GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL
					| GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_FILL));

			// Syncs the label with the starting flag; this call passes "" where user clicks pass
			// null.
			updateNotLabel("");
		}

		/* parentesis composite */
		GridData gd_textComp = new GridData(GridData.FILL_BOTH);
		if (enableCheckBtn) {
			// The bracket label spans two rows when the NOT column is present.
			gd_textComp.verticalSpan = 2;
		}

		bracketComp = new Label(centerComp, SWT.NONE);
		// Starts with no text and no image; the image appears once the bracket is coupled.
		bracketComp.setText("");
		bracketComp.setLayoutData(gd_textComp);

		getDesktop().addListenersForHighlight(bracketComp, this);
	}

	/**
	 * Static and applied to the argument: open brackets get the left image, close brackets the
	 * right one.
	 */
	private static void drawBracket(BracketItem otherBracket) {
		if (otherBracket.isOpenBracket()) {
			otherBracket.bracketComp.setImage(WebMLImages.get(WebMLImages.Key.LEFT_BRACKET));
		} else {
			otherBracket.bracketComp.setImage(WebMLImages.get(WebMLImages.Key.RIGHT_BRACKET));
		}
	}

	@Override
	protected Control getEditorControl() {
		return bracketComp;
	}

	@Override
	protected int getValidationMessageType() {
		String v = getValue().trim();
		// Valid only if BracketType.Helper recognises the trimmed value as a bracket.
		if (BracketType.Helper.isBracket(v)) {
			return IMessageProvider.NONE;
		} else {
			return IMessageProvider.ERROR;
		}
	}

	@Override
	public void removeItem(boolean refresh) {

		// Already-disposed items return at once, so removing an item twice does nothing.
		if (isDisposed())
			return;

		// also disposes the paired bracket
		BracketItem _other = getOtherBracket();
		if (_other != null)
			_other.dispose();
		dispose();
		if (refresh) {
			getDesktop().fireItemChanged(null);
		}
	}

	/**
	 * Returns the item a bracket may move next to in the given direction, null when no move is
	 * possible, or this bracket itself when a close bracket reaches the end.
	 */
	public AbstractEditorItem getNewIndex(boolean toRight) {
		// ottiene l'indice successivo (a destra) oppure precedente
		// (a sinistra) per una determina parentesi

		if (isDisposed()) {
			return null;
		}

		// Sibling controls, used to compare positions when jumping over a bracket pair.
		final Control[] ctrls = getParent().getChildren();

		AbstractEditorItem candItem = getNextItem(toRight);
		if (candItem == null) {
			return null;
		}
		AbstractEditorItem firstCandItem = candItem;

		// When moving away from its own pair (open going left, close going right), an adjacent
		// bracket of the same kind blocks the move.
		if (!(isOpenBracket() == toRight)) {
			if (candItem instanceof BracketItem) {
				BracketItem candBracketItem = (BracketItem) candItem;
				if (candBracketItem.isOpenBracket() == isOpenBracket()) {
					return null;
				}
			}
		}

		// After 1000 passes the loop logs an exception and returns null.
		int loopCnt = 1000;
		for (;;) {

			boolean candItemChanged = false;
			boolean ready = true;
			// Moving right, a first candidate that is not a bracket is stepped over once; a
			// bracket as first candidate skips the stop checks for this pass.
			if (toRight)
				if (candItem == firstCandItem) {

					if (!(candItem instanceof BracketItem)) {
						candItem = candItem.getNextItem(toRight);
						candItemChanged = true;
					} else {
						ready = false;
					}
				}

			if (ready) {
				// An open bracket may stop at an expression item; a close bracket may stop at an
				// operation item, or stays put at the end.
				if (isOpenBracket()) { // attuale item è (
					if (candItem instanceof AbstractExpressionItem) {
						return candItem;
					} else if (candItem == null) {
						return null;
					}

				} else { // attuale item è )
					if (candItem instanceof OperationItem) {
						return candItem;
					} else if (candItem == null) {
						return this;
					}
				}

				if (candItem instanceof BracketItem) {
					BracketItem candBracketItem = (BracketItem) candItem;
					// Another open bracket is a valid stop; reaching this bracket's own partner
					// means no move is possible.
					if (candBracketItem.isOpenBracket() == isOpenBracket() && candBracketItem.isOpenBracket()) {
						return candItem;
					}
					if (getOtherBracket() == candBracketItem) {
						return null;
					}
				}
			}

			if (!candItemChanged) {
				if (candItem instanceof BracketItem) {
					BracketItem candBracketItem = (BracketItem) candItem;
					BracketItem otherCandBracketItem = candBracketItem.getOtherBracket();
					// Jumps over the whole nested pair: moving right it lands after the partner,
					// moving left on the partner itself.
					AbstractEditorItem candItem2 = toRight ? otherCandBracketItem.getNextItem(true) : otherCandBracketItem;
					int index1 = ArrayUtils.indexOf(ctrls, candItem);
					int index2 = ArrayUtils.indexOf(ctrls, candItem2);
					// The jump is taken only if it goes in the walking direction, e.g. moving
					// right from index 3 with the target at 6: 6 > 3 equals toRight, so the walk
					// jumps.
					if (toRight == index2 > index1) {
						candItem = candItem2;
						candItemChanged = true;
					}
				}
			}
			if (!candItemChanged) {
				// Without a jump, the walk advances by one item.
				candItem = candItem.getNextItem(toRight);
				candItemChanged = true;
			}

			if (--loopCnt <= 10) {
				if (loopCnt <= 0) {
					WRUIStartupPlugin.logException(new Exception("Loop"), null, "com.cyderex.ide.ui"); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
			}
		}
	}

	@Override
	public final String getValue() {
		if (notValueFlag) {
			// Both variants are padded with one space on each side.
			return new StringBuilder(" ").append(BracketType.Helper.NOT_OPEN_VALUE).append(" ").toString();
		} else {
			return new StringBuilder(" ").append(bracketType.defaultValue).append(" ").toString();
		}
	}
  
	@Override
	public final String getLabel() {
		return getValue();
	}

	/**
	 * Ignores the argument: a bracket's value comes only from its type and NOT flag.
	 */
	@Override
	public final void setValue(String newValue) {
	}

	public final static class Open extends BracketItem {
		protected Open(ExpressionEditorDesktop desktop, boolean notValueFlag) {
			super(desktop, BracketType.OPEN, notValueFlag);
		}

	}

	public final static class Close extends BracketItem {
		protected Close(ExpressionEditorDesktop desktop) {
			// Close brackets never carry the NOT flag.
			super(desktop, BracketType.CLOSE, false);
		}
	}

}
