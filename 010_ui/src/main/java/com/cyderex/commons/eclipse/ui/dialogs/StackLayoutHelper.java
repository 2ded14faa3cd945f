package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Simplifies the usage of StackLayouts.
 * <p>
 * Typical Usage:
 * 
 * <pre>
 * StackLayoutHelper layoutHelper = new StackLayoutHelper(new Composite[] { pane1, pane2, pane3 });
 * layoutHelper.addCardListener(cardListener);
 * // set pane2 as top card .
 * layoutHelper.turnCard(1);
 * </pre>
 * 
 * </p>
 * 
 * <p>
 * Listen for active card changes:
 * 
 * <pre>
 * public ICardListener cardListener = new ICardListener() {
 * 	&#064;Override
 * 	public void activeCardChanged(ActiveCardEvent event) {
 * 		if (event.newActiveCardIndex == 0) {
 * 			new PerspectiveAction(IPageLayout.STRUCT_ID).run();
 * 		} else if (event.newActiveCardIndex == 1) {
 * 			new PerspectiveAction(IPageLayout.PERSP_ID).run();
 * 		}
 * 	}
 * };
 * </pre>
 * 
 * <p>
 */
public final class StackLayoutHelper {

	/**
	 * Sent only when the active card index changes. time is when the event was created.
	 */
	public static final class ActiveCardEvent {
		public final long time = System.currentTimeMillis();

		public final Composite oldActiveCard;

		public final int oldActiveCardIndex;

		public final Composite newActiveCard;

		public final int newActiveCardIndex;

		ActiveCardEvent(Composite oldActiveCard, int oldActiveCardIndex,
				Composite newActiveCard, int newActiveCardIndex) {
			this.oldActiveCard = oldActiveCard;
			this.oldActiveCardIndex = oldActiveCardIndex;
			this.newActiveCard = newActiveCard;
			this.newActiveCardIndex = newActiveCardIndex;
		}

		@Override
		public String toString() {
			return new StringBuilder("ActiveCardEvent ").append("{").append(
					"[").append(oldActiveCardIndex).append("]:").append(
					oldActiveCard).append(" => ").append("[").append(
					newActiveCardIndex).append("]:").append(newActiveCard)
					.append(" ").append("time=").append(time).append(" }")
					.toString();
		}
	}

	public interface ICardListener {
		void activeCardChanged(ActiveCardEvent event);
	}

	private final List<ICardListener> cardListeners = new ArrayList<ICardListener>();

	private Composite[] cards;

	private Map<Composite, Integer> indexMap;

	private Composite parent;

	/**
	 * All cards must share one parent, and that parent's layout is replaced by a new StackLayout.
	 * With a null or empty array there is no parent, and turnCard returns its argument without
	 * changing anything.
	 */
	public StackLayoutHelper(@Nonnull Composite[] cards) {
		this.cards = cards;
		Map<Composite, Integer> indexMapTemp = new HashMap<Composite, Integer>();
		if (cards != null && cards.length > 0) {
			parent = cards[0].getParent();
			int index = 0;
			for (Composite card : cards) {
				// The index is the card's array position. If the same card appears twice, the
				// later position wins.
				indexMapTemp.put(card, index++);
				Preconditions.checkNotNull(card, "Cards cannot be null");
				// check parents
				Composite p = card.getParent();
				if (parent == null) {
					parent = p;
				} else {
					Preconditions.checkArgument(parent == p,
							"Cards must have the same parent");
				}
			}
			// Replaces whatever layout the parent had.
			parent.setLayout(new StackLayout());
		}
		indexMap = Collections.unmodifiableMap(indexMapTemp);
	}

	public Composite[] getCards() {
		return cards;
	}

	/**
	 * Drops all references. turnCard then changes nothing and canTurn(int) returns false.
	 * Registered listeners are kept.
	 */
	public void dispose() {
		parent = null;
		cards = null;
		if (indexMap != null) {
			indexMap = null;
		}
	}

	/**
	 * Turns a card so that it becomes the top card.
	 * 
	 * @param card
	 *            the card to bring to the top
	 */
	public Composite turnCard(Composite card) {
		// Without a parent (empty array or after dispose) or with a null card, nothing changes and
		// the argument is returned.
		if (parent != null && card != null) {
			Composite oldActiveCard = getActiveCard();
			int oldActiveCardIndex = getIndexOf(oldActiveCard);
			((StackLayout) parent.getLayout()).topControl = card;
			parent.layout();
			Composite newActiveCard = getActiveCard();
			int newActiveCardIndex = getIndexOf(newActiveCard);
			// Turning to the card that is already on top fires no event. Two unknown cards both
			// map to -1, so switching between them fires none either.
			if (oldActiveCardIndex != newActiveCardIndex) {
				notifyActiveCardChanged(new ActiveCardEvent(oldActiveCard,
						oldActiveCardIndex, newActiveCard, newActiveCardIndex));
			}
			return newActiveCard;
		}
		return card;
	}

	private final int getIndexOf(Composite card) {
		Integer index = indexMap.get(card);
		if (index != null) {
			return index;
		}
		// -1 for null or for a card not in the constructor array.
		return -1;
	}

	/**
	 * Turns a card in by the index position. Is possible to check with canTurn
	 * 
	 * @param index
	 *            the card index
	 * @see StackLayoutHelper#canTurn(int)
	 */
	public Composite turnCard(int index) {
		// The index is not range checked, so an out-of-range value throws
		// ArrayIndexOutOfBoundsException. Check with canTurn(int) first.
		return turnCard(cards[index]);
	}

	public boolean canTurn(Composite card) {
		if (card != null && indexMap.containsKey(card)) {
			return true;
		}
		return false;
	}

	public boolean canTurn(int index) {
		if (cards != null && index >= 0 && index < cards.length) {
			return true;
		}
		return false;
	}

	public int getActiveCardIndex() {
		return getIndexOf(getActiveCard());
	}

	public Composite getActiveCard() {
		return (Composite) ((StackLayout) parent.getLayout()).topControl;
	}

	/**
	 * Adds a new ICardListener to be informed when the top control is being
	 * changed
	 * 
	 * @param listener
	 */
	public final void addCardListener(ICardListener listener) {
		// Null and duplicate listeners are ignored, so each listener is notified at most once per
		// change.
		if (cardListeners == null || listener == null
				|| cardListeners.contains(listener)) {
			return;
		}
		cardListeners.add(listener);
	}

	/**
	 * Removes a previously added ICardListener from the listener list.
	 * 
	 * @param listener
	 */
	public final void removeCardListener(ICardListener listener) {
		if (cardListeners == null || listener == null
				|| !cardListeners.contains(listener)) {
			return;
		}
		cardListeners.remove(listener);
	}

	private final void notifyActiveCardChanged(ActiveCardEvent event) {
		// Iterating over a copy lets listeners add or remove listeners during notification. A
		// throwing listener is logged and the rest are still notified.
		for (ICardListener listener : Lists.newArrayList(cardListeners)) {
			try {
				listener.activeCardChanged(event);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(),
						CommonUIPlugin.getDefault().getBundle());
			}
		}
	}
}
