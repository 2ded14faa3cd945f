/*
 * Abstract subclass of AbstractFakeConnectionEditPart, built from a
 * CommentConnectionFigure.CommentConnection model and adding no members.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.figures.CommentConnectionFigure;

public abstract class CommentConnectionEditPart extends AbstractFakeConnectionEditPart {

	public CommentConnectionEditPart(CommentConnectionFigure.CommentConnection model) {
	}
	
}
