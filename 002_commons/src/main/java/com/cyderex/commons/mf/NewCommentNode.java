package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.operations.CreateGenericMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;

/**
 * A handy class for allowing insertion of comments in modelarts.
 * <ul>
 * <li>If the container element is not found (when a container public type is given),
 * it is created.</li>
 * <li>If the comment node does not exist, it is created.</li>
 * </ul>
 */
public final class NewCommentNode {

	/**
	 * The comment node.
	 */
	public final IMFElement commentNode;
	/**
	 * The element to be added to the model.
	 */
	public final IMFElement elementToAdd;
	/**
	 * The parent element to be added to the model.
	 */
	public final MFElement parentElementToAdd;

	/**
	 * Creates a new NewCommentNode
	 *
	 * @param element
	 *            a not null MFElement
	 * @param contentElementXPath
	 *            a XPath that aims to a content element or null
	 * @param containerElementPublicType
	 *            a public type of the container element to create if needed
	 *            (eventually null)
	 * @param contentElementPublicType
	 *            a public type of the content element to create if needed (a
	 *            not null value)
	 */
	public NewCommentNode(IMFElement element, String contentElementXPath,
			Class<? extends IMFElement> containerElementPublicType, Class<? extends IMFElement> contentElementPublicType)
			{
		
		// get factory
		String modelId = element.getModelId();
		// For a model id with no registered factory this is null, and the name lookups below throw
		// NullPointerException.
		MFFactory modelFactory = MFRegistry.getModelFactory(modelId);
		
		// get container element name
		String containerElementTag = null;
		if (containerElementPublicType != null) {
			containerElementTag = modelFactory
					.getQualifiedNameByPublicType(containerElementPublicType);
		}
		
		// get content element name
		String contentElementTag = modelFactory
				.getQualifiedNameByPublicType(contentElementPublicType);

		// get existing content element
		IMFElement textNode = element.selectSingleElement(contentElementXPath);
		
		// get current/create container/content element
		IMFElement textParentNode = (containerElementTag != null) ? element
				.selectSingleElement(containerElementTag) : (element);
		// When the content element already exists, nothing is created. elementToAdd is that
		// element and parentElementToAdd is the container, or element itself when no container
		// type is given.
		IMFElement parentNodeToAdd = textParentNode;
		IMFElement nodeToAdd = textNode;
		if (textNode == null) {
			// create a new tree from the innermost to the outermost
			textNode = createGenericElement(contentElementPublicType,
					contentElementTag, modelId);
			// Without a container type, textParentNode is element itself and never null. So the
			// container is built only when a type is given and no container is found, and the new
			// content goes inside it.
			if ((textParentNode == null) && (containerElementPublicType != null)) {
				textParentNode = createGenericElement(
						containerElementPublicType, containerElementTag,
						modelId);
				((MFElement) textParentNode).addChild(textNode, null);
				// The new container, which holds the new content, is what gets attached, and it
				// goes directly under element.
				parentNodeToAdd = element;
				nodeToAdd = textParentNode;
			} else {
				parentNodeToAdd = textParentNode;
				nodeToAdd = textNode;
			}
		}

		((MFElement) textNode).setAttribute("xml:space", "preserve");
		
		// Nothing is attached to the model here. The caller adds elementToAdd under
		// parentElementToAdd.
		this.commentNode = textNode;
		this.elementToAdd = nodeToAdd;
		this.parentElementToAdd = (MFElement) parentNodeToAdd;
	}

	/**
	 * Creates an empty new generic model element
	 * 
	 * @param publicType
	 * @param elemName
	 * @param modelId
	 * @return a new generic element
	 */
	private static final IMFElement createGenericElement(
			Class<? extends IMFElement> publicType, String elemName,
			String modelId) {
		// A new generic element is built through an operation from the public type, the qualified
		// tag name and the model id.
		IMFOperation op = new CreateGenericMFOperation(publicType, elemName,
				modelId);
		return (IMFElement) op.execute();
	}
}
