/*
 * A deprecated helper that makes a StructuredViewer reorder its own items by drag and drop.
 * addDNDListener wraps the viewer and a Listener in an adapter. On drag start the adapter stores
 * the viewer's selection in the default transfer, and on drop it passes the target item and the
 * dropped selection to the Listener. DefaultListener rebuilds the viewer's list input, with the
 * dragged items moved in front of the drop target.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.ui.widgets.DefaultDragDrapAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

@Deprecated
public class StructuredViewerDNDManager {

	public static class DefaultListener<T> implements Listener {

		/**
		 * Hook for subclasses whose list is not the viewer input itself. By default the input must
		 * be a List, or the cast fails.
		 */
		protected List<T> getViewerInputList(final StructuredViewer viewer, final List<T> selData, final Object targetData) {
			@SuppressWarnings("unchecked") final List<T> viewerInput = (List<T>) viewer.getInput();
			return viewerInput;
		}

		@SuppressWarnings("unchecked")
		public void drop(final Widget targetWidget, final ISelection selection, final StructuredViewer viewer) {
			if (!(selection instanceof IStructuredSelection)) {
				return;
			}
			final List<T> selData = (List<T>) Lists.newArrayList(((IStructuredSelection) selection).toList());
			if (selData == null || selData.isEmpty()) {
				return;
			}
			final Object targetData = targetWidget != null ? targetWidget
				.getData()
				: null;
			// Dropping onto one of the dragged items changes nothing.
			if (selData.contains(targetData)) {
				return;
			}
			final List<T> elems = getViewerInputList(viewer, selData, targetData);
			if (elems == null) {
				return;
			}
			// Puts the dragged items back in their current order in the list, whatever order the
			// selection holds them in.
			Collections.sort(selData, new Comparator<Object>() {
				public int compare(final Object o1, final Object o2) {
					final int i1 = elems.indexOf(o1);
					final int i2 = elems.indexOf(o2);
					return i1 - i2;
				}
			});
			// Works on a copy, so the existing input list is not modified before the new list is
			// set. Example: for [a, b, c, d] with d and b dropped on a, the sorted selection is
			// [b, d], the remaining list is [a, c], and inserting at a's index 0 gives [b, d, a,
			// c]. With no target the items are appended, giving [a, c, b, d].
			final List<T> newElems = Lists.newArrayList(elems);
			newElems.removeAll(selData);
			final int targetIndex = targetData != null ? newElems
				.indexOf(targetData)
				: -1;
			if (targetIndex >= 0) {
				newElems.addAll(targetIndex, selData);
			} else {
				newElems.addAll(selData);
			}
			setInputToViewer(newElems, viewer);
		}

		protected void setInputToViewer(final List<T> newElems, final StructuredViewer viewer) {
			viewer.setInput(newElems);
		}

	}

	public interface Listener {

		public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer);
	}

	private static class _Listener extends DefaultDragDrapAdapter {

		private final StructuredViewer viewer;
		private final Listener structuredViewerDNDListener;

		public _Listener(final StructuredViewer viewer,
			final Listener structuredViewerDNDListener) {
			this.viewer = viewer;
			this.structuredViewerDNDListener = structuredViewerDNDListener;
		}

		public void dragStart(final DragSourceEvent event) {
			// Puts the viewer's current selection into the transfer, which the drop handler later
			// reads back as event.data.
			getDefaultTransfer().setObject(viewer.getSelection());
		}

		public void drop(final DropTargetEvent event) {
			// event.item is the widget under the cursor and may be null. DefaultListener then
			// appends the dragged items to the end.
			this.structuredViewerDNDListener.drop(event.item, (ISelection) event.data,
				this.viewer);
		}
	}

	public static void addDNDListener(final StructuredViewer structuredViewer,
		final int operations, final Listener structuredViewerDNDListener) {
		final DefaultDragDrapAdapter listener = new _Listener(structuredViewer,
			structuredViewerDNDListener);
		final Control control = structuredViewer.getControl();
		// The viewer's control is passed as both arguments, together with the requested
		// operations.
		listener.addDNDListener(control, control, operations);
	}
}
