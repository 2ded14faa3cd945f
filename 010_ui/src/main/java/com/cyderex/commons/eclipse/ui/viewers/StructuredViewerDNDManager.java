/*
 * Adds drag-and-drop reordering to a StructuredViewer, plus a helper that repeats an action while
 * a control is pressed. addDNDListener registers an adapter on the viewer's control. A drag puts
 * the viewer's current selection into the transfer. A drop hands the item under the cursor, the
 * dropped selection and the viewer to a Listener. DefaultListener moves the selected elements in
 * the input list to just before the drop target.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.widgets.DefaultDragDrapAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class StructuredViewerDNDManager {

	public static interface Listener {

		void drop(Widget targetWidget, ISelection selection,
				StructuredViewer viewer);
		
	}

	public static class DefaultListener<T> implements Listener {

		protected List<T> getViewerInputList(StructuredViewer viewer,
				List<T> selData, Object targetData) {
			// The viewer's input must be a List, or this cast fails; subclasses can override this
			// to reorder another list.
			return (List) viewer.getInput();
		}

		public void drop(Widget targetWidget, ISelection selection,
				StructuredViewer viewer) {
			if (!(selection instanceof IStructuredSelection)) {
				return;
			}
			List<T> selData = Lists.newArrayList(((IStructuredSelection) selection).toList());
			if (selData == null || selData.isEmpty()) {
				return;
			}
			Object targetData = (targetWidget != null) ? targetWidget.getData()
					: null;
			// Dropping onto one of the dragged elements leaves the order unchanged.
			if (selData.contains(targetData)) {
				return;
			}
			final List<T> elems = getViewerInputList(viewer, selData, targetData);
			if (elems == null) {
				return;
			}
			Collections.sort(selData, new Comparator() {

				public int compare(Object o1, Object o2) {
					int i1 = elems.indexOf(o1);
					int i2 = elems.indexOf(o2);
					return i1 - i2;
				}
			});
			// Example: input [a, b, c, d, e], selection [d, b] and target c. Sorted by input
			// position, the selection is [b, d]; removal leaves [a, c, e], and insertion at c's
			// index 1 gives [a, b, d, c, e]. With no target item, the selection is appended,
			// giving [a, c, e, b, d].
			List<T> newElems = Lists.newArrayList(elems);
			newElems.removeAll(selData);
			int targetIndex = (targetData != null ? newElems.indexOf(targetData)
					: -1);
			if (targetIndex >= 0) {
				newElems.addAll(targetIndex, selData);
			} else {
				newElems.addAll(selData);
			}
			setInputToViewer(newElems, viewer);
		}

		protected void setInputToViewer(List<T> newElems, StructuredViewer viewer) {
			viewer.setInput(newElems);
		}
	}

	private static class _Listener extends DefaultDragDrapAdapter {

		private final StructuredViewer viewer;
		private final Listener structuredViewerDNDListener;

		public _Listener(StructuredViewer viewer, Listener structuredViewerDNDListener) {
			this.viewer = viewer;
			this.structuredViewerDNDListener = structuredViewerDNDListener;
		}

		@Override
		public void dragStart(DragSourceEvent event) {
			// set data for drag 
			getDefaultTransfer().setObject(viewer.getSelection());
		}
		
		@Override
		public void drop(DropTargetEvent event) {
			// event.item is the widget under the cursor and may be null, and event.data must be an
			// ISelection.
			structuredViewerDNDListener.drop(
					event.item,
					(ISelection) event.data, 
					viewer);
		}
	}

	public static void addDNDListener(StructuredViewer structuredViewer,
			int operations,
			Listener structuredViewerDNDListener) {
		DefaultDragDrapAdapter listener = new _Listener(
				structuredViewer,
				structuredViewerDNDListener);
		Control control = structuredViewer.getControl();
		// The same control serves as both drag source and drop target.
		listener.addDNDListener(control, control, operations);
	}

	/**
	 * Runs repeatedly as long as the mouse is pressed
	 * 
	 */
	public static abstract class LoopFire extends MouseAdapter implements
			Runnable {

		private static final long TIMING = 80;

		private static final int MAX_LOOP = 30000;

		public final static void addListener(Control control, LoopFire listener) {
			if (control == null || control.isDisposed() || listener == null) {
				return;
			}
			// On a Button, with the carbon platform or the disableContinuousPressListener system
			// property set to true, the action fires once per button selection instead of
			// repeating.
			if (control instanceof Button && (
					"carbon".equals(SWT.getPlatform()) ||
					"true".equals(System.getProperty("disableContinuousPressListener")))) {
				((Button)control).addSelectionListener(new SelectionListener() {
					
					public void widgetSelected(SelectionEvent e) {
						listener.run();
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
			} else {
				listener.ctrl = control;
				control.addMouseListener(listener);
			}
		}

		/**
		 * Generation counter: each worker thread remembers the value it started with, and any
		 * later increment by mouseUp, a new mouseDown or a stop makes that thread exit.
		 */
		int currentId = 0;
		/**
		 * Set only in the mouse-listener branch of addListener; while it is null, startThread does
		 * nothing.
		 */
		Control ctrl;

		private void startThread() {
			if (ctrl == null || ctrl.isDisposed()) {
				return;
			}
			final int newId = incCurrentId();
			new Thread(new Runnable() {

				final boolean valid() {
					if (newId == currentId) {
						return true;
					}
					return false;
				}

				public void run() {
					try {
						int cnt = 0;
						do {
							if (!valid())
								return;
							if (ctrl == null || ctrl.isDisposed())
								stopThread();
							if (!valid())
								return;
							// The action runs on the UI thread, and a disposed or disabled control
							// stops the loop before it runs.
							ctrl.getDisplay().asyncExec(new Runnable() {

								public void run() {
									if (ctrl == null || ctrl.isDisposed() || !ctrl.isEnabled())
										stopThread();
									if (!valid())
										return;
									LoopFire.this.run();
								}
							});
							if (!valid())
								return;
							// The first repeat waits 400 ms (80 * 5), and later ones wait 80 ms.
							if (cnt==0) {
								Thread.sleep(TIMING*5);
							} else {
								Thread.sleep(TIMING);
							}
						} while (++cnt <= MAX_LOOP);
						throw new Exception("Loop");
					} catch (Throwable e) {
						Logs.logError(
						        e,
						        e.getLocalizedMessage(),
						        CommonUIPlugin.getDefault().getBundle());
					}
				}
			}).start();
		}

		private int incCurrentId() {
			currentId++;
			return currentId;
		}

		final void stopThread() {
			incCurrentId();
		}

		public final void mouseDown(MouseEvent e) {
			startThread();
		}

		public final void mouseUp(MouseEvent e) {
			stopThread();
		}
	}

}
