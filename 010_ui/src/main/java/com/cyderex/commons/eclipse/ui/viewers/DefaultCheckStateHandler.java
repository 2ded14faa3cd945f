/*
 * Keeps the check marks of a checkbox tree consistent when the user toggles an element. Under a
 * busy cursor, the new state is pushed down to every descendant. Then each ancestor is recomputed,
 * bottom-up, from its direct children.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.custom.BusyIndicator;

final class DefaultCheckStateHandler implements ICheckStateListener {

	@Override
	public void checkStateChanged(final CheckStateChangedEvent event) {
		// The event source must be a CheckboxTreeViewer, and its content provider an
		// ITreeContentProvider, or the casts throw ClassCastException.
		final CheckboxTreeViewer viewer = (CheckboxTreeViewer) event.getSource();
		BusyIndicator.showWhile(viewer.getControl().getDisplay(),
				new Runnable() {
					public void run() {
						checkStateChanged(viewer, event.getElement(),
								event.getChecked());
					}
				});
	}

	private static void checkStateChanged(CheckboxTreeViewer viewer,
			Object element, boolean checked) {

		// The toggled element keeps the checked state from the event but loses any gray mark.
		viewer.setGrayed(element, false);

		for (Object child : getContentProvider(viewer).getChildren(element)) {
			updateChild(viewer, child, checked);
		}
		setGrayedParent(viewer, element);
	}

	static void updateChild(CheckboxTreeViewer viewer, Object element,
			boolean checked) {
		// Checking or unchecking the whole subtree clears each child's gray state.
		viewer.setGrayChecked(element, false);
		viewer.setChecked(element, checked);
		for (Object child : getContentProvider(viewer).getChildren(element)) {
			updateChild(viewer, child, checked);
		}
	}

	/**
	 * Walks up through getParent until it returns null. A parent becomes gray-checked if any
	 * direct child is checked or grayed; otherwise it is unchecked and ungrayed. Example: child A
	 * checked and B unchecked gives a gray parent, and even all children checked still gives gray
	 * rather than plain checked.
	 */
	static void setGrayedParent(CheckboxTreeViewer viewer, Object element) {
		ITreeContentProvider contentProvider = getContentProvider(viewer);
		do {
			element = contentProvider.getParent(element);
			if (element != null) {
				boolean grayRequired = false;
				for (Object child : contentProvider.getChildren(element)) {
					if (viewer.getChecked(child) || viewer.getGrayed(child)) {
						grayRequired = true;
						break;
					}
				}
				viewer.setGrayChecked(element, grayRequired);
			}
		} while (element != null);
	}

	private static ITreeContentProvider getContentProvider(
			CheckboxTreeViewer viewer) {
		return (ITreeContentProvider) viewer.getContentProvider();
	}

}
