/*
 * Tells the modelling framework where the process model keeps its two kinds of comments. The
 * diagram comment lives under AnalystNotes/AnalystNote, and an element counts as one when it is an
 * IAnalystNote; the documentation comment lives under ProjectDocumentation/Documentation. Each
 * create method returns a NewCommentNode holding the element, the path, and the container and leaf
 * interfaces to build along that path. Both paths are the same for every root element, so the
 * overloads that take a root ignore it.
 */
package com.cyderex.bpm.core;

import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IDocumentation;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.NewCommentNode;

/**
 * The comments of the process model: the analyst note (AnalystNotes/AnalystNote) is the comment
 * shown on the diagram, the project documentation (ProjectDocumentation/Documentation) the
 * documentation comment; the user documentation is the framework's Description.
 */
public enum BPMCommentProvider implements IMFCommentProvider {

	/**
	 * The single shared instance; the enum form keeps it the only one.
	 */
	INSTANCE;

	private static final String GRAPHICAL_COMMENT_XPATH = "AnalystNotes/AnalystNote"; //$NON-NLS-1$

	private static final String DOCUMENTATION_COMMENT_XPATH = "ProjectDocumentation/Documentation"; //$NON-NLS-1$

	public boolean isGraphicalCommentElement(IMFElement descendant) {
		return descendant instanceof IAnalystNote;
	}

	public String getDocumentationCommentXPath(IMFRootElement rootElement) {
		return DOCUMENTATION_COMMENT_XPATH;
	}

	public String getGraphicalCommentXPath(IMFRootElement rootElement) {
		return GRAPHICAL_COMMENT_XPATH;
	}

	public NewCommentNode createNewGraphicalComment(IMFElement ae) {
		return new NewCommentNode(ae, GRAPHICAL_COMMENT_XPATH, IAnalystNotes.class, IAnalystNote.class);
	}

	public NewCommentNode createNewGraphicalComment(IMFElement ae, IMFRootElement rootElement) {
		return createNewGraphicalComment(ae);
	}

	public NewCommentNode createNewDocumentationComment(IMFElement ae) {
		return new NewCommentNode(ae, DOCUMENTATION_COMMENT_XPATH, IProjectDocumentation.class, IDocumentation.class);
	}
}
