/*
 * Managed view of a dom4j DocumentType. Each getter and setter delegates directly to the wrapped
 * doctype with no ChangeManager call, so doctype edits are applied at once and are not reported to
 * the manager.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.List;

import org.dom4j.DocumentType;

/**
 * A {@link DocumentType} that intercepts all updates and replays them through a
 * {@link ChangeManager}.
 */
final class ManagedDocumentType extends
		ManagedNode<DocumentType>
		implements DocumentType {
	/**
	 * Initializes the managed document type with the given document type
	 * and change manager.
	 */
	ManagedDocumentType(final DocumentType docType, final ChangeManager manager) {
		super(docType, manager);
	}

	@Override
	public String getElementName() {
		return node().getElementName();
	}

	@Override
	public void setElementName(final String elementName) {
		node().setElementName(elementName);
	}

	@Override
	public String getPublicID() {
		return node().getPublicID();
	}

	@Override
	public void setPublicID(final String publicID) {
		node().setPublicID(publicID);
	}

	@Override
	public String getSystemID() {
		return node().getSystemID();
	}

	@Override
	public void setSystemID(final String systemID) {
		node().setSystemID(systemID);
	}

	@Override
	public List getInternalDeclarations() {
		// Returns the wrapped doctype's own list without wrapping its entries.
		return node().getInternalDeclarations();
	}

	@Override
	public void setInternalDeclarations(final List declarations) {
		// Stored as given, with no manager call.
		node().setInternalDeclarations(declarations);
	}

	@Override
	public List getExternalDeclarations() {
		return node().getExternalDeclarations();
	}

	@Override
	public void setExternalDeclarations(final List declarations) {
		node().setExternalDeclarations(declarations);
	}
}
