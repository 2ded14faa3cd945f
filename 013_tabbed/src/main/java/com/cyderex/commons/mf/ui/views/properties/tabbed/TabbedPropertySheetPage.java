/*
 * Drives the tabbed property view from selection events. selectionChanged converts the selection
 * through the part's adapter, asks the registry which tabs and sections apply, and builds a key
 * for each tab from its id and its section ids. Tabs are cached by key and outlive selections, so
 * their controls are built once per key and then reused. The tab list's selection callback runs
 * showTab, which hides the old tab, builds the new one on first use and feeds it the stored part
 * and selection. Nothing happens until createControl has run.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.SectionDescriptor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.Tab;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabDescriptor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyComposite;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyList;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * Property sheet page that shows the selection of its contributor in tabs: the tab list holds
 * the tabs with at least one section for the selection, the selected tab shows its sections.
 * A tab keeps its controls while the same sections apply, so a new selection of the same kind
 * only sets the input and refreshes.
 */
public class TabbedPropertySheetPage extends Page implements IPropertySheetPage, ILabelProviderListener {

	private final ITabbedPropertySheetPageContributor contributor;
	/**
	 * Null until getRegistry first runs; dispose checks it so that it never reads the registry
	 * just to unregister.
	 */
	private TabbedPropertyRegistry registry;
	private TabbedPropertySheetWidgetFactory widgetFactory;
	private TabbedPropertyComposite composite;
	/** Tabs created so far, by tab id and the ids of their sections. */
	private final Map<String, Tab> tabs = new HashMap<String, Tab>();
	/**
	 * Keys of the listed tabs in list order, so a list index is also an index here; compared with
	 * the fresh keys to choose between reusing and rebuilding the list.
	 */
	private final List<String> currentKeys = new ArrayList<String>();
	/**
	 * Tab whose controls are on top of the stack, or null when no tab is shown.
	 */
	private Tab currentTab;
	/**
	 * Last accepted part and selection, after conversion; showTab and updateTitle read them
	 * instead of taking parameters.
	 */
	private IWorkbenchPart currentPart;
	private ISelection currentSelection;
	/**
	 * While true, currentPart and currentSelection also keep their old values.
	 */
	private boolean disableTabsUpdater;

	public TabbedPropertySheetPage(ITabbedPropertySheetPageContributor tabbedPropertySheetPageContributor) {
		this.contributor = tabbedPropertySheetPageContributor;
	}

	/**
	 * The registry of the declarations of the contributor, read on first use.
	 */
	protected TabbedPropertyRegistry getRegistry() {
		// Overridable so that a subclass can supply a registry without reading declarations, as
		// the test does.
		if (registry == null) {
			registry = TabbedPropertyRegistry.read(contributor.getContributorId());
		}
		return registry;
	}

	@Override
	public void createControl(Composite parent) {
		widgetFactory = new TabbedPropertySheetWidgetFactory();
		composite = new TabbedPropertyComposite(parent, widgetFactory);
		// The list reports the chosen index to showTab; selectionChanged relies on this when it
		// selects with notification.
		composite.getList().setSelectionListener(this::showTab);
		ILabelProvider labelProvider = getRegistry().getLabelProvider();
		if (labelProvider != null) {
			labelProvider.addListener(this);
		}
	}

	@Override
	public Control getControl() {
		return composite;
	}

	@Override
	public void setFocus() {
		if (composite != null && !composite.isDisposed()) {
			composite.setFocus();
		}
	}

	public TabbedPropertySheetWidgetFactory getWidgetFactory() {
		return widgetFactory;
	}

	/**
	 * While disabled, new selections neither change the tabs nor reach the sections.
	 */
	public void setDisableTabsUpdater(boolean disableTabsUpdater) {
		this.disableTabsUpdater = disableTabsUpdater;
	}

	public Tab getCurrentTab() {
		return currentTab;
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Before createControl or after disposal there are no widgets to update.
		if (composite == null || composite.isDisposed() || disableTabsUpdater) {
			return;
		}
		// A null part skips conversion; otherwise the converted selection is what the sections and
		// the title see.
		if (part != null) {
			IMFTabbedPropertySheetSelectionConverter converter = part.getAdapter(IMFTabbedPropertySheetSelectionConverter.class);
			if (converter != null) {
				selection = converter.convert(part, selection);
			}
		}
		currentPart = part;
		currentSelection = selection;
		// The iteration order of this map sets the order of the tabs in the list.
		Map<TabDescriptor, List<SectionDescriptor>> applicable = getRegistry().getTabs(part, selection);
		List<String> keys = new ArrayList<String>();
		List<TabDescriptor> descriptors = new ArrayList<TabDescriptor>(applicable.keySet());
		for (TabDescriptor tab : descriptors) {
			// Example: tab general with sections text and number gives the key
			// general|text|number; in the test a String gives general|text and an Integer gives
			// general|number, so they get different Tab objects.
			StringBuilder key = new StringBuilder(tab.getId());
			for (SectionDescriptor section : applicable.get(tab)) {
				key.append('|').append(section.getId());
				
			}
			keys.add(key.toString());
			// A new key gets a Tab with new section instances; the entry stays until dispose, so a
			// combination that returns reuses its controls.
			if (!tabs.containsKey(key.toString())) {
				List<ISection> sections = new ArrayList<ISection>();
				for (SectionDescriptor section : applicable.get(tab)) {
					try {
						// A section whose creation throws is logged and left out; the tab is still
						// cached under its key, so that section is not retried for the key.
						sections.add(section.getSectionClass());
					} catch (RuntimeException e) {
						Logs.logError(e, "Section " + section.getId() + " cannot be created", null);
					}
				}
				tabs.put(key.toString(), new Tab(tab.getId(), sections));
			}
		}
		TabbedPropertyList list = composite.getList();
		// Same tabs with the same sections in the same order: keep the list and the shown
		// controls, and only pass the new input and refresh.
		if (keys.equals(currentKeys) && currentTab != null) {
			currentTab.setInput(currentPart, currentSelection);
			currentTab.refresh();
		} else {
			// The shown tab's id is kept so that it stays selected while it still applies.
			// Example: with numbers shown, a String selection drops that tab, and index 0,
			// general, is selected.
			String selectedId = currentTab != null ? currentTab.getId() : null;
			currentKeys.clear();
			currentKeys.addAll(keys);
			String[] ids = new String[descriptors.size()];
			String[] labels = new String[descriptors.size()];
			int selectIndex = descriptors.isEmpty() ? -1 : 0;
			for (int i = 0; i < ids.length; i++) {
				ids[i] = descriptors.get(i).getId();
				labels[i] = descriptors.get(i).getLabel();
				if (ids[i].equals(selectedId)) {
					selectIndex = i;
				}
			}
			list.setElements(ids, labels);
			if (selectIndex >= 0) {
				// Selecting with notification runs showTab through the list's listener.
				list.select(selectIndex, true);
			} else {
				// No tab applies, so the old tab is hidden and the stack shows nothing.
				showTab(-1);
			}
		}
		updateTitle();
		composite.layout(true, true);
	}

	/**
	 * Shows the tab at the index of the list, {@code -1} for none.
	 */
	private void showTab(int index) {
		// Indexes out of range, including -1, mean no tab.
		Tab tab = index >= 0 && index < currentKeys.size() ? tabs.get(currentKeys.get(index)) : null;
		// Re-selecting the shown tab neither hides nor re-announces it; it only gets the input
		// again and refreshes.
		if (currentTab != null && currentTab != tab) {
			currentTab.aboutToBeHidden();
		}
		Tab previous = currentTab;
		currentTab = tab;
		// a tab's controls are made when it is first shown, so that its property items find it selected in the list
		if (tab != null && tab.getComposite() == null) {
			tab.createControls(composite.getTabComposite(), this);
		}
		// The tab composite must use a StackLayout; a null topControl leaves it blank.
		StackLayout layout = (StackLayout) composite.getTabComposite().getLayout();
		layout.topControl = tab != null ? tab.getComposite() : null;
		if (tab != null) {
			// Input is set before aboutToBeShown and refresh, so both see the current selection.
			tab.setInput(currentPart, currentSelection);
			if (previous != tab) {
				tab.aboutToBeShown();
			}
			tab.refresh();
			// The scrolled area's minimum size is the tab's preferred size, so scroll bars appear
			// when the tab is larger than the view.
			composite.getScrolledComposite().setMinSize(tab.getComposite().computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		composite.getTabComposite().layout(true, true);
	}

	/**
	 * Refreshes the sections of the shown tab.
	 */
	public void refresh() {
		if (currentTab != null) {
			currentTab.refresh();
		}
	}

	@Override
	public void labelProviderChanged(LabelProviderChangedEvent event) {
		updateTitle();
	}

	private void updateTitle() {
		if (composite == null || composite.isDisposed()) {
			return;
		}
		ILabelProvider labelProvider = getRegistry().getLabelProvider();
		String text = "";
		org.eclipse.swt.graphics.Image image = null;
		if (labelProvider != null && currentSelection != null && !currentSelection.isEmpty()) {
			// A one-element structured selection is labelled by its element; any other selection,
			// such as two elements, goes to the label provider whole.
			Object element = currentSelection instanceof IStructuredSelection
					&& ((IStructuredSelection) currentSelection).size() == 1
							? ((IStructuredSelection) currentSelection).getFirstElement() : currentSelection;
			text = labelProvider.getText(element);
			image = labelProvider.getImage(element);
		}
		composite.getTitle().setText(text == null ? "" : text);
		composite.getTitle().setImage(image);
	}

	@Override
	public void dispose() {
		// Every cached tab is disposed, not only the shown one.
		for (Tab tab : tabs.values()) {
			tab.dispose();
		}
		tabs.clear();
		currentTab = null;
		// An unread registry is not read here, so disposing a page that was never shown does no
		// lookup.
		ILabelProvider labelProvider = registry != null ? registry.getLabelProvider() : null;
		if (labelProvider != null) {
			labelProvider.removeListener(this);
		}
		if (widgetFactory != null) {
			widgetFactory.dispose();
			widgetFactory = null;
		}
		super.dispose();
	}
}
