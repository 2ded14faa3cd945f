/*
 * Declares what a draw2d figure takes on for a model element: filling given labels through a label
 * provider, filling a given frame figure, updating and deciding whether to recompute its tooltip,
 * giving an XPath string for a root element, and refreshing itself for an edit part viewer.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ILabelProvider;

public interface ICommentableFigure extends IFigure {
	
	public void fillCustomCommentHeader(Label[] customLabels, IMFElement ruleElement, ILabelProvider labelProvider);
	
	public void fillExtraTitleCommentContent(IFigure frame, IMFElement ruleElement);
	
	public void fillCustomCommentContent(IFigure frame, IMFElement ruleElement);
	
	public void updateToolTip(IMFElement ruleElement);
	
	public boolean requireRecomputeToolTip(IMFElement ruleElement);
	
	public String getCommentXPath(IMFRootElement ruleModule);
	
	public void updateFigure(IMFElement ruleElement, EditPartViewer editPartViewer);
}
