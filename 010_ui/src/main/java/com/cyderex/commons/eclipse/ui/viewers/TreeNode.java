/*
 * A tree element whose children come from a Callable run on a background thread. The first
 * getChildren call starts the computation and returns the pending task as the only child. When the
 * task finishes, its result is turned into a list and stored under this object's monitor, and the
 * viewer refreshes the node's parent on the display thread. reset drops the stored list so the
 * next getChildren computes again, and toString supplies the label.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.cyderex.commons.eclipse.core.CommonCore;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

public final class TreeNode {

	private final Object parent;
	private final TreeViewer treeViewer;
	private final String label;
	private final Image image;
	/**
	 * Null makes the node a leaf with no children.
	 */
	private final Callable<?> childrenCallable;
	private List<?> children;
	private ListenableFutureTask<?> childrenTask;


	private TreeNode(Builder builder) {
		this.parent = builder.parent;
		this.treeViewer = builder.treeViewer;
		this.label = builder.label;
		this.image = builder.image;
		this.childrenCallable = builder.childrenCallable;
	}

	public Object getParent() {
		return parent;
	}

	public String toString() {
		return label;
	}

	public Image getImage() {
		return image;
	}

	public Object[] getChildren() {
		if (childrenCallable == null) {
			return new Object[0];
		}
		synchronized (this) {
			// Return cached children if present
			if (children != null) {
				return children.toArray();
			}
			// Return task if computing children
			if (childrenTask != null) {
				return new Object[] { childrenTask };
			}
			// Create task for the callable
			final ListenableFutureTask<?> task = ListenableFutureTask.create(childrenCallable);
			childrenTask = task;
			// Create executor service
			final ExecutorService exec = Executors.newSingleThreadExecutor();
			// Create listener for task completion to store children list
			childrenTask.addListener(new Runnable() {

				public void run() {
					List<?> computed;
					try {
						Object result = task.get();
						// A Collection or array becomes a list of its elements, so a set of three
						// values gives three children; any other result becomes one child.
						if (result instanceof Collection) {
							computed = Lists.newArrayList((Collection<?>) result);
						} else if (result instanceof Object[]) {
							computed = Arrays.asList((Object[]) result);
						} else {
							computed = Collections.singletonList(result);
						}
					} catch (ExecutionException e) {
						// A failing or interrupted computation yields one child: an error IStatus
						// built from the root cause.
						IStatus status = Statuses.getErrorStatus(Throwables.getRootCause(e), null, //
								CommonCore.getDefault().getBundle());
						computed = Collections.singletonList(status);
					} catch (InterruptedException e) {
						IStatus status = Statuses.getErrorStatus(Throwables.getRootCause(e), null, //
								CommonCore.getDefault().getBundle());
						computed = Collections.singletonList(status);
					}
					// A result of a task dropped by reset is not kept.
					synchronized (TreeNode.this) {
						if (childrenTask == task) {
							children = computed;
						}
					}
					exec.shutdown();
					// The listener runs on the executor thread, so the refresh is posted to the
					// display.
					Displays.getDisplay().asyncExec(new Runnable() {

						public void run() {
							treeViewer.refresh(parent);
						}
					});
				}
			}, exec);
			// Run task
			exec.submit(childrenTask);
			// Return children if already computed, otherwise the pending task
			return getChildren();
		}
	}

	public final boolean hasChildren() {
		if (childrenCallable == null) {
			return false;
		}
		synchronized (this) {
			if (children != null) {
				return !children.isEmpty();
			}
		}
		// Until the result is stored, the node claims to have children; afterwards only an empty
		// list means none.
		return true;
	}

	public final void reset() {
		if (childrenCallable != null) {
			synchronized (this) {
				// A running task is not stopped; its result is discarded, though its completion
				// still refreshes the parent.
				children = null;
				childrenTask = null;
			}
		}
	}

	public static final class Builder {

		private final Object parent;
		private final TreeViewer treeViewer;
		private String label;
		private Image image;
		private Callable<?> childrenCallable;

		/**
		 * parent and treeViewer are required, while label, image and childrenCallable may stay
		 * null.
		 */
		public Builder(Object parent, TreeViewer treeViewer) {
			Preconditions.checkNotNull(parent);
			Preconditions.checkNotNull(treeViewer);
			this.parent = parent;
			this.treeViewer = treeViewer;
		}

		public Builder label(String label) {
			this.label = label;
			return this;
		}

		public Builder image(Image image) {
			this.image = image;
			return this;
		}

		public TreeNode build() {
			return new TreeNode(this);
		}

		public Builder childrenCallable(Callable<?> childrenCallable) {
			this.childrenCallable = childrenCallable;
			return this;
		}

	}

}
