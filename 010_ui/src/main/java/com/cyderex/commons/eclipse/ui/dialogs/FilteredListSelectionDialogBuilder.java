/*
 * Collects the settings of a filtered selection dialog through chained setters; build then hands a
 * copy of the items and the list label provider to a private dialog subclass. That subclass offers
 * every item to the content provider and matches the typed pattern against each item's list label.
 * It sorts by that label ignoring case, accepts every selection, and keeps its settings in the UI
 * plugin when the plugin runs.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.cyderex.commons.eclipse.ui.CommonUIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

/**
 * Builds a dialog that lists the given items, filtered by the pattern typed above the list (all
 * items show at first), and shows the selected item in the details line.
 */
public final class FilteredListSelectionDialogBuilder {

	private Shell shell;
	private String title;
	/**
	 * Several items can be selected unless singleSelection is called.
	 */
	private boolean multi = true;
	private final List<Object> items = new ArrayList<Object>();
	/**
	 * The list labels also serve as the names that are filtered and sorted, so replacing this
	 * provider changes matching and order too.
	 */
	private ILabelProvider listLabelProvider = new LabelProvider();
	private ILabelProvider detailsLabelProvider;

	public FilteredListSelectionDialogBuilder shell(@Nullable Shell shell) {
		this.shell = shell;
		return this;
	}

	public FilteredListSelectionDialogBuilder title(@Nullable String title) {
		this.title = title;
		return this;
	}

	public FilteredListSelectionDialogBuilder singleSelection() {
		this.multi = false;
		return this;
	}

	public FilteredListSelectionDialogBuilder items(Collection<?> items) {
		// New items are added to those from earlier calls rather than replacing them.
		this.items.addAll(items);
		return this;
	}

	public FilteredListSelectionDialogBuilder listLabelProvider(ILabelProvider labelProvider) {
		this.listLabelProvider = labelProvider;
		return this;
	}

	public FilteredListSelectionDialogBuilder detailsLabelProvider(@Nullable ILabelProvider labelProvider) {
		this.detailsLabelProvider = labelProvider;
		return this;
	}

	public FilteredItemsSelectionDialog build() {
		// The items are copied, so later changes to the builder do not change a dialog already
		// built.
		FilteredItemsSelectionDialog dialog = new ListDialog(shell, multi, new ArrayList<Object>(items), listLabelProvider);
		dialog.setTitle(title);
		dialog.setListLabelProvider(listLabelProvider);
		dialog.setDetailsLabelProvider(detailsLabelProvider);
		// The wildcard pattern matches every name, so the list is full before anything is typed.
		dialog.setInitialPattern("**");
		return dialog;
	}

	private static final class ListDialog extends FilteredItemsSelectionDialog {

		/**
		 * One settings section is shared by every dialog this builder creates, so what one dialog
		 * stores there is seen by the next.
		 */
		private static final String SETTINGS_KEY = FilteredListSelectionDialogBuilder.class.getName();

		private final List<Object> items;
		private final ILabelProvider labelProvider;

		ListDialog(Shell shell, boolean multi, List<Object> items, ILabelProvider labelProvider) {
			super(shell, multi);
			this.items = items;
			this.labelProvider = labelProvider;
		}

		@Override
		protected Control createExtendedContentArea(Composite parent) {
			// No extra content area is added below the list.
			return null;
		}

		@Override
		protected IDialogSettings getDialogSettings() {
			// Outside the running UI plugin, a new in-memory settings object is used each time, so
			// nothing is kept between dialogs.
			return CommonUIPlugin.getDefault() != null
					? Dialogs.getDialogSettings(CommonUIPlugin.getDefault(), SETTINGS_KEY)
					: new DialogSettings(SETTINGS_KEY);
		}

		@Override
		protected IStatus validateItem(Object item) {
			// Every item may be selected.
			return Status.OK_STATUS;
		}

		@Override
		protected ItemsFilter createFilter() {
			return new ItemsFilter() {
				@Override
				public boolean matchItem(Object item) {
					// Matching uses the same name as sorting: the list label of the item.
					return matches(getElementName(item));
				}

				@Override
				public boolean isConsistentItem(Object item) {
					return true;
				}
			};
		}

		@Override
		protected Comparator<Object> getItemsComparator() {
			// String.valueOf turns a null label into the text null so it can still be compared;
			// with case ignored, beta sorts after Alpha.
			return (a, b) -> String.valueOf(getElementName(a)).compareToIgnoreCase(String.valueOf(getElementName(b)));
		}

		@Override
		protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
				IProgressMonitor progressMonitor) throws CoreException {
			for (Object item : items) {
				// All items are offered; the content provider keeps those the filter accepts. The
				// monitor is not used.
				contentProvider.add(item, itemsFilter);
			}
		}

		@Override
		public String getElementName(Object item) {
			return labelProvider.getText(item);
		}
	}
}
