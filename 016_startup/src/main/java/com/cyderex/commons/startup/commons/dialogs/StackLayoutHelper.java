package com.cyderex.commons.startup.commons.dialogs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Utility that facilitates the use of a {@link StackLayout}. Just create an
 * helper object passing the cards, then call {@link #turnCard(Composite)}.
 * <p>
 * Init example:<br/>
 * <code>
 * StackLayoutHelper fStackLayoutHelper= new StackLayoutHelper(
 * 		new Composite[] { card1, card2, ..., cardN} );
 * </code>
 * </p>
 * <p>
 * Use example:<br/>
 * <code> Composite topCard= helper.turnCard(nPage); </code>
 * </p>
 * 
 */
@Deprecated
public final class StackLayoutHelper {

	/**
	 * The registered composites (cards).
	 */
	private Composite[] cards;

	/**
	 * Map from card to index.
	 */
	private Map<Composite, Integer> indexMap;

	/**
	 * The parent of the composites (cards), the stack.
	 */
	private Composite parent;

	/**
	 * Creates a helper to sequentially turn cards. The array has a 0-based
	 * index.
	 * 
	 * @param cards The view per index.
	 */
	public StackLayoutHelper(Composite[] cards) {
		// The array is stored as given, not copied, so getCards() returns this same reference and
		// turnCard(int) sees any later change to it.
		this.cards = cards;
		Map<Composite, Integer> indexMapTemp = new HashMap<Composite, Integer>();
		// With null or empty cards, parent stays null, no layout is set and the index map is
		// empty.
		if (cards != null && cards.length > 0) {
			// get composites parent
			parent = cards[0].getParent();
			int index = 0;
			// A card listed twice keeps the index of its last occurrence.
			for (Composite card : cards) {
				// maps composite to index
				indexMapTemp.put(card, index++);
				// validates a composite (no null)
				Assert.isNotNull(card, "Cards cannot be null");
				// validates parent (all cards must share it)
				Composite cardParent = card.getParent();
				// Reached only when the first card has no parent; the next card's parent is then
				// taken as the stack.
				if (parent == null) {
					parent = cardParent;
				} else {
					Assert.isTrue(parent == cardParent, "Cards must have the same parent");
				}
			}
			// set stack layout
			parent.setLayout(new StackLayout());
		}
		// The index map is read-only after construction.
		indexMap = Collections.unmodifiableMap(indexMapTemp);
	}

	/**
	 * Returns the cards.
	 * 
	 * @return The cards.
	 */
	public Composite[] getCards() {
		return cards;
	}

	/**
	 * Releases the references to the cards and their parent.
	 */
	public void dispose() {
		parent = null;
		cards = null;
		if (indexMap != null) {
			indexMap = null;
		}
	}

	/**
	 * Turns the specified card over.
	 * 
	 * @param card the specified card.
	 * @return The top (active) card.
	 */
	public Composite turnCard(Composite card) {
		// With no parent or a null card, the layout is not touched and the argument is returned as
		// is. A card outside the registered set is not rejected here.
		if (parent != null && card != null) {
			// do the stack management
			((StackLayout) parent.getLayout()).topControl = card;
			// layout forcing
			parent.layout();
			// return the top card
			return getActiveCard();
		}
		return card;
	}

	/**
	 * Turns the n-th card over.
	 * 
	 * @param index The 0-based index of the card in the cards list.
	 * @return The top card.
	 */
	public Composite turnCard(int index) {
		// The index must be in 0..cards.length-1; check canTurn(int) first to avoid
		// ArrayIndexOutOfBoundsException.
		return turnCard(cards[index]);
	}

	/**
	 * Returns true if a card can be turned.
	 * 
	 * @param card The card to turn.
	 * 
	 * @return True if the card can be turned, false otherwise.
	 */
	public boolean canTurn(Composite card) {
		// Only cards passed to the constructor can be turned; identity comes from the card map.
		if (card != null && indexMap.containsKey(card)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if a card can be turned.
	 * 
	 * @param index The index of the card to turn.
	 * 
	 * @return True if the card can be turned, false otherwise.
	 */
	public boolean canTurn(int index) {
		if (cards != null && index >= 0 && index < cards.length) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the active card index. The index is 0-based. Returns -1 if there
	 * is no active card registered.
	 * 
	 * @return The active card index, or -1.
	 */
	public int getActiveCardIndex() {
		// Gives -1 when there is no top control or when the top control is not a registered card.
		Integer index = indexMap.get(getActiveCard());
		if (index != null) {
			return index;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the active card.
	 * 
	 * @return The active card.
	 */
	public Composite getActiveCard() {
		return (Composite) ((StackLayout) parent.getLayout()).topControl;
	}
}
