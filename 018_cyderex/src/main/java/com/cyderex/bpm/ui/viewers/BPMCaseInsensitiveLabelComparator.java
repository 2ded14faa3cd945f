/*
 * Orders BPM elements by the text BPMElementLabelProvider gives them, ignoring case, so "task" and
 * "Task" compare equal and "b" sorts after "A".
 */
package com.cyderex.bpm.ui.viewers;

import com.cyderex.bpm.model.IBPMElement;

import java.util.Comparator;

public class BPMCaseInsensitiveLabelComparator implements Comparator<IBPMElement> {
	public static final Comparator<IBPMElement> INSTANCE = new BPMCaseInsensitiveLabelComparator();
	private BPMCaseInsensitiveLabelComparator() {}
	public int compare(IBPMElement elem1, IBPMElement elem2) {
		return String.CASE_INSENSITIVE_ORDER.compare(
				BPMElementLabelProvider.INSTANCE.getText(elem1),
				BPMElementLabelProvider.INSTANCE.getText(elem2));
	}
}
