package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * The AbstractBaseComparator is the base class for all elements that can be used in a
 * MF compare
 */
public abstract class AbstractBaseComparator implements IMFBaseComparator {

	/*
	 * The identifier is used to uniquely identify a node inside the compare
	 * tree given its parent. Elements with an id can be identified by that id
	 * regardless of their position, while elements without an id are
	 * identified by their position inside the source model.
	 */
	private String identifier = null;

	private IMFElement elem;

	private IProject project;
	private Object input;
	private boolean ignoreWhiteSpace = false;
	
	private final IMFCompareManager compareManager;

	/**
	 * compareManager is not checked here; getCompareManager asserts it is non-null on every call,
	 * so a null manager only fails when it is first used.
	 */
	public AbstractBaseComparator(IMFCompareManager compareManager) {
		this.compareManager = compareManager;
	}

	public final IMFCompareManager getCompareManager() {
		if (compareManager == null) {
			System.out.println("MFBaseComparator.getCompareManager()");
		}
		Assert.isNotNull(compareManager);
		return compareManager;
	}

	public final IMFElement getElement() {
		return elem;
	}

	/**
	 * Element and project are stored together. Until this is called, getHandler returns null and
	 * getChildElements returns an empty list.
	 */
	public void setElement(IMFElement elem, IProject project) {
		this.elem = elem;
		this.project = project;
	}

	public final IProject getProject() {
		return project;
	}

	public final Object getInput() {
		return input;
	}

	public final void setInput(Object input) {
		this.input = input;
	}

	/**
	 * Input must be null or an IEditableContent. A null or non-editable input makes this a no-op.
	 */
	public final void setContent(byte[] newContent) {
		IEditableContent ec = (IEditableContent) input;
		if (ec != null && ec.isEditable()) {
			ec.setContent(newContent);
		}
	}

	public final boolean isEditable() {
		return true;
	}

	/**
	 * Unlike setContent, input must be a non-null IEditableContent here. Returns null when the
	 * input is not editable.
	 */
	public final ITypedElement replace(ITypedElement dest, ITypedElement src) {
		ITypedElement res = null;
		IEditableContent ec = (IEditableContent) input;
		if (ec.isEditable()) {
			res = ec.replace(dest, src);
		}
		return res;
	}

	/**
	 * Associates the specified identifier with this object.
	 * @param newIdentifier
	 */
	public final void setIdentifier(String newIdentifier) {
		// The identifier can be set only once and never to null; a second call fails the
		// assertion.
		Assert.isTrue(identifier == null);
		Assert.isTrue(newIdentifier != null);
		identifier = StringUtils.defaultIfEmpty(newIdentifier, "");
	}

	/**
	 * Returns the identifier associated to this Object. The identifier could be
	 * a unique id associated to the object if it exists or its index position
	 * respect to all the other MFNodeComparator children of an MFElement.
	 * 
	 * @return
	 */
	public final String getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the type of this NodeComparator
	 */
	public final String getType() {
		return getCompareManager().getType();
	}
	
	/**
	 * Comparators match only when their runtime classes are identical and their identifiers are
	 * equal, so the id or position decides matching, not the element object. Both identifiers must
	 * already be set. Objects of any other class fall back to identity.
	 */
	public final boolean equals(Object obj) {
		if(obj != null && this.getClass() == obj.getClass()) {
			String id1 = this.getIdentifier();
			String id2 = ((IMFBaseComparator) obj).getIdentifier();
			Assert.isTrue(id1 != null);
			Assert.isTrue(id2 != null);
			return id1.equals(id2);			
		}else {
			return super.equals(obj);
		}
	}
	
	/**
	 * Asserts the identifier is set, so a comparator must not enter a hash collection before
	 * setIdentifier.
	 */
	public final int hashCode() {
		String id1 = this.getIdentifier();
		Assert.isTrue(id1 != null);
		return id1.hashCode();
	}
	
	public String toString() {
		return super.toString() + " id='" + this.getIdentifier() + "'";
	}

	public boolean isIgnoreWhiteSpace() {
		return ignoreWhiteSpace;
	}

	public void setIgnoreWhiteSpace(boolean ignoreWhiteSpace) {
		this.ignoreWhiteSpace = ignoreWhiteSpace;
	}

	/**
	 * Children are collected for each XPath key of the handler's child-type map, in the map's key
	 * order. With no handler the list is empty.
	 */
	public List<IMFElement> getChildElements() {
		List<IMFElement> list = new ArrayList<IMFElement>();

		IMFElement element = this.getElement();
		AbstractMFClipboardHandler clipboardHandler = getHandler();

		if (clipboardHandler != null) {

			Map<String, Class<? extends IMFElement>> map = clipboardHandler.getChildNodeTypesMap();

			for (String xpathExpr : map.keySet()) {
				List<IMFElement> children = element.selectElements(xpathExpr);
				if (children != null && !children.isEmpty()) {
					list.addAll(children);
				}
			}
			return list;
		}
		return list;
	}

	/**
	 * True only when a handler exists and lists at least one attribute to copy.
	 */
	public boolean hasPropertyDescriptors() {
		AbstractMFClipboardHandler clipboardHandler = getHandler();
		if (clipboardHandler != null && !clipboardHandler.getAttributesToCopy().isEmpty()) {
			return true;
		}
		return false;
	}

	public final AbstractMFClipboardHandler getHandler() {
		IMFElement element = this.getElement();
		if (element == null) {
			return null;
		}
		// The element's clipboard handler must be an AbstractMFClipboardHandler, otherwise this
		// cast throws ClassCastException.
		return (AbstractMFClipboardHandler) element.getClipboardHandler();
	}
	
	public Image getImage() {
		return getCompareManager().getCompareLabelProvider().getImage(getElement(), getProject());
	}
	
	public String getName() {
		return getCompareManager().getCompareLabelProvider().getText(getElement(), getProject());
	}
	
	/**
	 * Always an empty stream.
	 */
	public final InputStream getContents() throws CoreException {
		return new ByteArrayInputStream(new byte[0]);
	}

}
