/*
 * UI part that lists the given pattern creators as a checkbox table sorted by title and shows the
 * selected one's description beside it. Checked states are stored per creator id in a dialog
 * settings section chosen by the base settings id, restored when the control is built and
 * rewritten on every check change. Callers construct it, call createControl once, read
 * getCheckedPatterns, then call dispose; createControl and dispose throw IllegalStateException
 * after dispose.
 */
package com.cyderex.commons.mf.ui.patterns;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.FormBrowser;

import java.util.Collection;
import java.util.Comparator;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public final class PatternsSelectionPart {

	private static final Comparator<IModelPatternCreator> MODEL_PATTERN_CREATOR_COMPARATOR = new Comparator<IModelPatternCreator>() {
		public int compare(IModelPatternCreator o1, IModelPatternCreator o2) {
			// Case is ignored, so "beta" sorts between "Alpha" and "Gamma".
			return o1.getTitle().compareToIgnoreCase(o2.getTitle());
		}
	};
	/**
	 * Placeholder input; the content provider ignores it and always returns the captured creators.
	 */
	private static final Object INPUT = new Object();
	private static final ViewerComparator COMPARATOR = new ViewerComparator() {
		public int compare(Viewer viewer, Object e1, Object e2) {
			return MODEL_PATTERN_CREATOR_COMPARATOR.compare((IModelPatternCreator) e1, (IModelPatternCreator) e2);
		}
	};
	/**
	 * Shared by all instances, since it keeps no per-viewer state.
	 */
	private static final IBaseLabelProvider LABEL_PROVIDER = new _TableLabelProvider();
	private IStructuredContentProvider fContentProvider;

	private boolean disposed;
	private Composite fControlPanel;
	private CheckboxTableViewer listViewer;
	/**
	 * Snapshot of the checked creators, rebuilt on each check change; null before createControl
	 * and after dispose.
	 */
	private IModelPatternCreator[] fCheckedPatterns;
	private final String fBaseDialogSettingsId;

	public PatternsSelectionPart(final Collection<IModelPatternCreator> availableModelPatternCreators,
			final String baseDialogSettingsId) {
		super();
		this.fBaseDialogSettingsId = baseDialogSettingsId;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(fBaseDialogSettingsId));

		// Copied once, so later changes to the passed collection do not reach the table.
		final IModelPatternCreator[] input = Iterables.toArray(availableModelPatternCreators,
				IModelPatternCreator.class);
		this.fContentProvider = new IStructuredContentProvider() {

			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				return input;
			}
		};

	}

	private void checkState() {
		Preconditions.checkState(!disposed, "Disposed");
	}

	public Control createControl(Composite parent) {
		checkState();
		// A second call throws IllegalStateException; the part owns exactly one control panel.
		Preconditions.checkState(fControlPanel == null, "Control already created");
		fControlPanel = createControlPanel(parent);
		Preconditions.checkNotNull(fControlPanel);
		return fControlPanel;
	}

	private Composite createControlPanel(Composite parent) {
		final Composite mainPanel = new Composite(parent, SWT.NONE);
		mainPanel.setFont(mainPanel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mainPanel);
		GridLayoutFactory.swtDefaults().applyTo(mainPanel);

		final Label titleLabel = new Label(mainPanel, SWT.NONE);
		titleLabel.setText("Available Patterns:");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(titleLabel);

		final Composite internalPanel = new Composite(mainPanel, SWT.NONE);
		internalPanel.setFont(internalPanel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(internalPanel);
		GridLayoutFactory.fillDefaults().applyTo(internalPanel);

		// The left panel holds the checkbox list, the right panel the description browser.
		Controls.SplittedPanels splittedPanels = Controls.createSplittedPanels(internalPanel, false, 40, 0, 0);
		Composite leftPanel = splittedPanels.first;
		Composite rightPanel = splittedPanels.second;
		GridLayoutFactory.fillDefaults().applyTo(leftPanel);
		GridLayoutFactory.fillDefaults().applyTo(rightPanel);

		final FormBrowser descriptionBrowser = new FormBrowser(SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		descriptionBrowser.setText("");
		descriptionBrowser.createControl(rightPanel);
		final Control formBrowserControl = descriptionBrowser.getControl();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(formBrowserControl);

		listViewer = CheckboxTableViewer.newCheckList(leftPanel, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		Table table = listViewer.getTable();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(table);

		listViewer.setLabelProvider(new WorkbenchLabelProvider());
		listViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				try {
					IModelPatternCreator selectedModelPatternCreator = (IModelPatternCreator) Selections
							.getFirstElement(event.getSelection());
					if (selectedModelPatternCreator != null) {
						// The description is wrapped as one HTML paragraph for the form browser;
						// an empty selection clears it.
						descriptionBrowser.setText("<p>" + selectedModelPatternCreator.getDescription() + "</p>");
					} else {
						descriptionBrowser.setText("");
					}
				} catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}

		});

		listViewer.setComparator(COMPARATOR);
		listViewer.setContentProvider(fContentProvider);
		listViewer.setLabelProvider(LABEL_PROVIDER);
		listViewer.setInput(INPUT);

		listViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				try {
					updateCheckedPatterns();
					// The snapshot is refreshed first, then the new state is saved under the
					// creator's id, so a later part with the same base id restores it.
					getDialogSettings().put(((IModelPatternCreator) event.getElement()).getId(), event.getChecked());
				} catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}
		});

		// IDialogSettings.getBoolean yields false for an id never saved, so new patterns start
		// unchecked.
		Object[] elements = fContentProvider.getElements(INPUT);
		for (Object element : elements) {
			IModelPatternCreator modelPatternCreator = (IModelPatternCreator) element;
			if (getDialogSettings().getBoolean(modelPatternCreator.getId())) {
				listViewer.setChecked(element, true);
			}
		}
		// With exactly one pattern it is selected and revealed, so its description shows without a
		// click.
		if (elements != null && elements.length == 1) {
			listViewer.setSelection(new StructuredSelection(elements[0]), true);
		}

		// Builds the first snapshot from the restored checks, since restoring went through
		// setChecked rather than the check listener.
		updateCheckedPatterns();

		return mainPanel;
	}

	public IModelPatternCreator[] getCheckedPatterns() {
		return fCheckedPatterns;
	}

	private void updateCheckedPatterns() {
		fCheckedPatterns = null;
		Object[] objs = listViewer.getCheckedElements();
		// A null result gives an empty array, so the snapshot is never null while the control
		// exists; two checked rows give a two-element array in the viewer's order.
		fCheckedPatterns = new IModelPatternCreator[objs != null ? objs.length : 0];
		for (int i = 0; i < fCheckedPatterns.length; i++) {
			fCheckedPatterns[i] = (IModelPatternCreator) objs[i];
		}
	}

	private IDialogSettings getDialogSettings() {
		// Example: a base id of "wizard" gives section
		// "com.cyderex.commons.mf.ui.patterns.PatternsSelectionPart$wizard". Each base id keeps
		// its own checked states.
		String dialogSettingsKey = PatternsSelectionPart.class.getName() + "$" + fBaseDialogSettingsId;
		// The section is created on first use, so a new base id starts with every pattern
		// unchecked.
		IDialogSettings pluginSettings = MFUIPlugin.getDefault().getDialogSettings();
		IDialogSettings settings = pluginSettings.getSection(dialogSettingsKey);
		if (settings == null) {
			settings = pluginSettings.addNewSection(dialogSettingsKey);
		}
		return settings;
	}

	public void dispose() {
		// A second dispose throws IllegalStateException; the finally block marks the part disposed
		// whatever happens in the try.
		checkState();
		try {
			fCheckedPatterns = null;
			fContentProvider = null;
		} finally {
			disposed = true;
		}
	}

	/**
	 * Shows each creator's title in every column, with no image and default colors and font.
	 */
	private static final class _TableLabelProvider extends LabelProvider implements ITableLabelProvider,
			ITableFontProvider, ITableColorProvider {

		public final String getColumnText(Object element, int columnIndex) {
			final IModelPatternCreator modelPatternCreator = (IModelPatternCreator) element;
			return modelPatternCreator.getTitle();
		}

		public final Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Font getFont(Object element, int columnIndex) {
			return null;
		}

	}
}
