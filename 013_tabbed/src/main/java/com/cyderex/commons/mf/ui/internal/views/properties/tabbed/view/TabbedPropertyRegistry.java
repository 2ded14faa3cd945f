/*
 * Collects the tab descriptors, section descriptors, category order, type mapper and label
 * provider of one contributor, either filled by the caller through addTab and addSection or loaded
 * by read. read scans three extension points in a fixed order. Contributor entries come first, so
 * the type mapper is known before the sections, which take it in when they are created; tabs come
 * next, then sections. getTabs later sorts the tabs by category position and pairs each tab with
 * the sections that target its id and apply to the selection, dropping tabs that end up empty.
 */
package com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ITypeMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The tabs and sections declared for one contributor id, read from the extension points
 * {@code propertyContributor}, {@code propertyTabs} and {@code propertySections} of the namespace
 * {@link #NAMESPACE}, in the element format of the tabbed properties of the platform.
 */
public final class TabbedPropertyRegistry {

	/**
	 * Namespace of the platform's own tabbed properties extension points; declarations written for
	 * that format are read as they are.
	 */
	public static final String NAMESPACE = "org.eclipse.ui.views.properties.tabbed";

	/**
	 * Category names in declaration order; a tab's category position in this list decides its sort
	 * order.
	 */
	private final List<String> categories = new ArrayList<String>();
	private final List<TabDescriptor> tabs = new ArrayList<TabDescriptor>();
	private final List<SectionDescriptor> sections = new ArrayList<SectionDescriptor>();
	/**
	 * Set only by read, from a matching contributor entry; a later matching entry replaces an
	 * earlier value.
	 */
	private ITypeMapper typeMapper;
	private ILabelProvider labelProvider;

	/**
	 * A registry filled by the caller.
	 */
	public TabbedPropertyRegistry() {
	}

	/**
	 * Reads the declarations of the contributor from the extension registry (none outside a
	 * running platform). A declaration that cannot be loaded is logged and left out.
	 */
	public static TabbedPropertyRegistry read(String contributorId) {
		TabbedPropertyRegistry registry = new TabbedPropertyRegistry();
		IExtensionRegistry extensions = Platform.getExtensionRegistry();
		// Without an extension registry, or with a null contributor id, the result is an empty
		// registry.
		if (extensions == null || contributorId == null) {
			return registry;
		}
		for (IConfigurationElement element : extensions.getConfigurationElementsFor(NAMESPACE, "propertyContributor")) {
			if (!contributorId.equals(element.getAttribute("contributorId"))) {
				continue;
			}
			try {
				// Only declared attributes are instantiated; if creating one fails, the error is
				// logged, the rest of that block is skipped, and the categories are still read.
				if (element.getAttribute("typeMapper") != null) {
					registry.typeMapper = (ITypeMapper) element.createExecutableExtension("typeMapper");
				}
				if (element.getAttribute("labelProvider") != null) {
					registry.labelProvider = (ILabelProvider) element.createExecutableExtension("labelProvider");
				}
			} catch (CoreException e) {
				Logs.logError(e, null);
			}
			for (IConfigurationElement category : element.getChildren("propertyCategory")) {
				registry.categories.add(category.getAttribute("category"));
			}
		}
		// Tabs are kept in declaration order here; category sorting happens in getTabs.
		for (IConfigurationElement element : extensions.getConfigurationElementsFor(NAMESPACE, "propertyTabs")) {
			if (contributorId.equals(element.getAttribute("contributorId"))) {
				for (IConfigurationElement tab : element.getChildren("propertyTab")) {
					registry.addTab(new TabDescriptor(tab.getAttribute("id"), tab.getAttribute("label"),
							tab.getAttribute("category")));
				}
			}
		}
		for (IConfigurationElement element : extensions.getConfigurationElementsFor(NAMESPACE, "propertySections")) {
			if (contributorId.equals(element.getAttribute("contributorId"))) {
				for (IConfigurationElement section : element.getChildren("propertySection")) {
					registry.readSection(section);
				}
			}
		}
		return registry;
	}

	/**
	 * The filter is created now, but the section class is created on each supplier call, so a
	 * failing class throws IllegalStateException from getSectionClass rather than here.
	 */
	private void readSection(final IConfigurationElement section) {
		try {
			IFilter filter = section.getAttribute("filter") != null
					? (IFilter) section.createExecutableExtension("filter") : null;
			List<String> inputTypes = new ArrayList<String>();
			for (IConfigurationElement input : section.getChildren("input")) {
				inputTypes.add(input.getAttribute("type"));
			}
			// A missing enablesFor means any count; a non-numeric value throws
			// NumberFormatException, which is caught below, and the section is left out.
			String enablesFor = section.getAttribute("enablesFor");
			addSection(new SectionDescriptor(section.getAttribute("id"), section.getAttribute("tab"), () -> {
				try {
					return (ISection) section.createExecutableExtension("class");
				} catch (CoreException e) {
					throw new IllegalStateException(e);
				}
			}, inputTypes, filter, enablesFor != null ? Integer.parseInt(enablesFor) : ISectionDescriptor.ENABLES_FOR_ANY,
					typeMapper));
		} catch (CoreException | RuntimeException e) {
			// Covers both a failing filter creation and a bad attribute value; that one section is
			// skipped and reading goes on.
			Logs.logError(e, "Section " + section.getAttribute("id") + " left out", null);
		}
	}

	public void addTab(TabDescriptor tab) {
		tabs.add(tab);
	}

	public void addSection(SectionDescriptor section) {
		sections.add(section);
	}

	public ITypeMapper getTypeMapper() {
		return typeMapper;
	}

	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	/**
	 * Returns the tabs that have at least one section for the selection, ordered by the category
	 * order of the contributor, then in declaration order; each with its sections in declaration
	 * order.
	 */
	public Map<TabDescriptor, List<SectionDescriptor>> getTabs(IWorkbenchPart part, ISelection selection) {
		List<TabDescriptor> ordered = new ArrayList<TabDescriptor>(tabs);
		// The sort key is the category's index, and an unknown or null category gets the list
		// size, so it sorts after all known ones. List.sort is stable, so tabs with equal keys
		// keep declaration order. E.g. with categories [general, advanced], an advanced tab gets 1
		// and a tab in any other category gets 2.
		ordered.sort(Comparator.comparingInt(tab -> {
			int index = categories.indexOf(tab.getCategory());
			return index < 0 ? categories.size() : index;
		}));
		// A LinkedHashMap keeps the sorted order when the map is iterated.
		Map<TabDescriptor, List<SectionDescriptor>> result = new LinkedHashMap<TabDescriptor, List<SectionDescriptor>>();
		for (TabDescriptor tab : ordered) {
			List<SectionDescriptor> tabSections = new ArrayList<SectionDescriptor>();
			for (SectionDescriptor section : sections) {
				// Thanks to the short-circuit, appliesTo runs only for the tab whose id the
				// section targets.
				if (tab.getId().equals(section.getTargetTab()) && section.appliesTo(part, selection)) {
					tabSections.add(section);
				}
			}
			// Tabs with no applicable section are left out.
			if (!tabSections.isEmpty()) {
				result.put(tab, tabSections);
			}
		}
		return result;
	}
}
