/*
 * Holds one declared property section and decides, for each selection, whether it applies;
 * getSectionClass makes a new section object through the supplied factory on every call. appliesTo
 * first checks the selection's kind and size. It then passes the whole selection to a bulk filter
 * if there is one. Otherwise it checks each object's mapped type against the input type names,
 * including superclasses and interfaces, and applies the per-object filter.
 */
package com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view;

import com.cyderex.commons.mf.ui.views.properties.tabbed.IBulkFilter;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ITypeMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A declared section: it applies to a non-empty structured selection of the enabled size whose
 * objects (mapped by the type mapper) are all of one of the input types and pass the filter. A
 * bulk filter judges the whole selection instead of the input types and the per-object filter.
 */
public final class SectionDescriptor implements ISectionDescriptor {

	private final String id;
	private final String targetTab;
	/**
	 * Called on every getSectionClass call; each call returns whatever the supplier produces.
	 */
	private final Supplier<ISection> sectionFactory;
	private final List<String> inputTypes;
	private final IFilter filter;
	private final int enablesFor;
	private final ITypeMapper typeMapper;

	public SectionDescriptor(String id, String targetTab, Supplier<ISection> sectionFactory, List<String> inputTypes,
			IFilter filter, int enablesFor, ITypeMapper typeMapper) {
		this.id = id;
		this.targetTab = targetTab;
		this.sectionFactory = sectionFactory;
		// Copied, so later changes to the caller's list do not alter what this descriptor matches.
		this.inputTypes = new ArrayList<String>(inputTypes);
		this.filter = filter;
		this.enablesFor = enablesFor;
		this.typeMapper = typeMapper;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTargetTab() {
		return targetTab;
	}

	@Override
	public ISection getSectionClass() {
		return sectionFactory.get();
	}

	@Override
	public List getInputTypes() {
		// A copy, so callers cannot change the types that are matched.
		return new ArrayList<String>(inputTypes);
	}

	@Override
	public boolean appliesTo(IWorkbenchPart part, ISelection selection) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			return false;
		}
		Object[] objects = ((IStructuredSelection) selection).toArray();
		// ENABLES_FOR_ANY skips the count check; otherwise, e.g., an enablesFor of 1 rejects a
		// selection of two objects.
		if (enablesFor != ENABLES_FOR_ANY && objects.length != enablesFor) {
			return false;
		}
		// A bulk filter replaces both the input type check and the per-object filter.
		if (filter instanceof IBulkFilter) {
			return ((IBulkFilter) filter).select(objects, this, typeMapper);
		}
		for (Object object : objects) {
			// Without a type mapper the runtime class is used; a mapper returning null fails the
			// check unless no input types are declared.
			Class<?> type = typeMapper != null ? typeMapper.mapType(object) : object.getClass();
			// An empty input type list accepts every type.
			if (!inputTypes.isEmpty() && (type == null || !isOfInputType(type))) {
				return false;
			}
			if (filter != null && !filter.select(object)) {
				return false;
			}
		}
		return true;
	}

	private boolean isOfInputType(Class<?> type) {
		// Matches by fully qualified name, then climbs superclasses and interfaces depth first;
		// e.g. an ArrayList matches the input type java.util.List through its interfaces.
		if (inputTypes.contains(type.getName())) {
			return true;
		}
		if (type.getSuperclass() != null && isOfInputType(type.getSuperclass())) {
			return true;
		}
		for (Class<?> itf : type.getInterfaces()) {
			if (isOfInputType(itf)) {
				return true;
			}
		}
		return false;
	}
}
