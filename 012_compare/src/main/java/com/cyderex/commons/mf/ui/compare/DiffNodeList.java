/*
 * Keeps diff nodes in insertion order and moves the selection between them for the next and
 * previous change actions. The backing array is replaced with a new one on every add or remove.
 * Membership and removal compare nodes by identity, not by equals. getNextDiffNode steps from the
 * current selection by the action type's contribution and wraps around either end only after the
 * user confirms a dialog.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.ui.compare.actions.ShowNextChangeAction;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * An ordered list of {@link DiffNode} nodes.<br>
 * It is used to move the selection to the next or previous change.
 * 
 * @see ShowNextChangeAction
 */
public class DiffNodeList {

	public enum PredicateType{
		INCLUDE_ALL_NODES,
		INCLUDE_MISSING_LEFT_NODES,
		INCLUDE_MISSING_RIGHT_NODES,
	}


	private DiffNode[] array;

	public DiffNodeList() {
		clear();
	}

	public int size() {
		return array.length;
	}

	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}

	public void clear() {
		array = new DiffNode[0];
	}

	public void add(DiffNode node) {
		array = (DiffNode[]) ArrayUtils.add(array, node);
	}

	/**
	 * Matches by identity; a node that is not in the list leaves it unchanged.
	 */
	public void remove(DiffNode node) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == node) {
				array = (DiffNode[]) ArrayUtils.remove(array, i);
			}
		}
	}

	/**
	 * Returns a copy, so callers can modify the result without affecting this list.
	 */
	public DiffNode[] asArray() {
		DiffNode[] newArray = new DiffNode[array.length];
		for (int i = 0; i < array.length; i++) {
			newArray[i] = array[i];
		}
		return newArray;
	}

	public boolean contains(DiffNode node) {
		for (Object o : array) {
			if (o == node) {
				return true;
			}
		}
		return false;
	}

	public DiffNode get(int i) {
		return array[i];
	}

	public DiffNode getFirst() {
		return array.length>0? array[0]:null;
	}

	public DiffNode getLast() {
		return array.length>0? array[array.length-1]:null;
	}

	/**
	 * Returns null when type is null, the list is empty, the selection is not in the list or the
	 * user declines to wrap. A one-element list returns that element whatever is selected, and
	 * with no selection a positive contribution starts at the first node, otherwise the last.
	 * Example: size 3, selection at index 2 and contribution 1 give index 3, an overflow; if the
	 * user agrees the result is array[0]. An index of -1 likewise wraps to array[2].
	 */
	public DiffNode getNextDiffNode(ShowNextChangeAction.Type type, DiffNode currentSelectedDiffNode, Shell shell){
		if(type == null){
			return null;
		}
		final int size = array.length;
		if(size ==0){
			return null;
		}
		if(size == 1){
			return array[0];
		}
		if(currentSelectedDiffNode == null){
			return type.contribution>0? getFirst(): getLast();
		}
		for (int i = 0; i < size; i++) {
			if(currentSelectedDiffNode == array[i]){
				final int index = i + type.contribution;
				final boolean overflow = index >= size;
				final boolean underflow = index < 0;
				if(underflow || overflow){
					boolean answer = MessageDialog.openQuestion(shell, type.endTitleDialog, type.endMsgDialog);
					if(!answer){
						return null;
					}
				}
				// Reached only with an in-range index or a confirmed wrap: overflow goes to the
				// first node, underflow to the last.
				int idx = overflow ? 0 : underflow? size - 1: index;
				return array[idx];
			}
		}
		return null;
	}

	/**
	 * Debug dump: a header with the hash code, then the size, then one line per node from the
	 * label provider's text, or from toString when the provider is null.
	 */
	public String toString(ILabelProvider labelProvider){
		StringBuffer sb = new StringBuffer(getClass().getSimpleName()+" HC='"+hashCode()+"'   "+"\n");
		sb.append("Size="+size()+"\n");
		for (DiffNode node : array) {
			if(labelProvider!=null){
				sb.append(labelProvider.getText(node)+"\n");
			}else{
				sb.append(node+"\n");
			}
		}
		return sb.toString();
	}


}
