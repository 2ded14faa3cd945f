/*
 * Base section for editing a localized comment. getCommand normalizes the entered text and
 * compares it with the current text. It returns null when nothing changed, and otherwise an
 * UpdateLocalizedCommentCommand whose new comment node is supplied by the subclass's
 * getNewLocalizedComment.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.commands.UpdateLocalizedCommentCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.ui.properties.AbstractCommentPropertySection;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.Command;

public abstract class AbstractLocalizedCommentPropertySection extends AbstractCommentPropertySection {

	@Override
	protected final Class<? extends IMFElement> getPublicType() {
		return null;
	}

	@Override
	protected final String getHelpContextId(IMFElement model) {
		return "com.cyderex.bpm.ui." + getClass().getSimpleName();
	}
	
	@Override
	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return BPMPropertyDescriptionHelper.getDefault();
	}

	@Override
	public final Command getCommand(String propertyId, final IMFElement model, Object value, boolean isSingleModel) {
		// The value is cast to String, and a null or empty value becomes "".
		String txt = StringUtils.defaultIfEmpty((String) value, "");
		// Whitespace-only input is treated as empty.
		txt = MFElementHelper.normalizeLineSeparator(StringUtils.isWhitespace(txt) ? "" : txt); 
		String oldTxt = MFElementHelper.normalizeLineSeparator(getTextValue(model));
		// Both sides are normalized, so a change only in line separators produces no command.
		if (oldTxt.equals(txt)) {
			return null;
		}
		Command cmd = new UpdateLocalizedCommentCommand(model, txt, getCommentXPath(), leaveEmptyNode(model)) {
			@Override
			protected NewCommentNode getNewLocalizedComment() {
				return AbstractLocalizedCommentPropertySection.this.getNewLocalizedComment(model);
			}
		}; 
		return cmd;
	}

	/**
	 * Called by the command through its getNewLocalizedComment override to obtain the node for the
	 * new comment.
	 */
	protected abstract NewCommentNode getNewLocalizedComment(IMFElement model); 

}
