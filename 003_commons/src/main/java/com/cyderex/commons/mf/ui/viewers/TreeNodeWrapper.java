/*
 * Holds a graph editor input element as a tree node, with an optional provider that adds more
 * children next to that element. getChildren always puts the wrapped element first, followed by
 * whatever the provider returns for the given editor, and returns an unmodifiable list.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a graph editor input element, optionally together with extra children.
 */
public final class TreeNodeWrapper {

	
	/**
	 * Called on each getChildren call. It may return null or an empty list when there are no
	 * extras.
	 */
	public interface IExtraChildrenProvider {
		
		public List<IMFElement> getExtraChildren(IMFElement graphEditorInputElement, MFGraphEditor mfGraphEditor);
	}

  

	/** The graph editor input element. */
	private final IMFElement graphEditorInputElement;
	/**
	 * Null when no extras are wanted, as with the one-argument constructor.
	 */
	private final IExtraChildrenProvider fExtraChildrenProvider;


	public TreeNodeWrapper(
			final IMFElement graphEditorInputElement) {
		this(graphEditorInputElement, null);
	}
	
	
	
	public TreeNodeWrapper(
			final IMFElement graphEditorInputElement, final IExtraChildrenProvider extraChildrenProvider) {
		this.graphEditorInputElement = graphEditorInputElement;
		fExtraChildrenProvider = extraChildrenProvider;
	}
	

	public IMFElement getGraphEditorInputElement() {
		return graphEditorInputElement;
	}
	
	
	/**
	 * Without extras the result is a one-element list holding only the wrapped element. Null
	 * entries are logged but still kept in the returned list.
	 */
	public final List<IMFElement> getChildren(final MFGraphEditor graphEditor) {
		final Collection<IMFElement> extraChildren = fExtraChildrenProvider != null ?  fExtraChildrenProvider.getExtraChildren(this.graphEditorInputElement, graphEditor) : null;
		if (extraChildren == null || extraChildren.isEmpty()) {
			return ImmutableList.of(graphEditorInputElement);
		} else {
			final List<IMFElement> children = Lists.newArrayList();
			children.add(graphEditorInputElement);
			children.addAll(extraChildren);
			for (final IMFElement child : children) {
				if (child == null) {
					Logs.logError("Unexpected null child", MFUIPlugin.getDefault().getBundle());
				}
			}
			return Collections.unmodifiableList(children);
		}
	}
	

	
	
	
}
