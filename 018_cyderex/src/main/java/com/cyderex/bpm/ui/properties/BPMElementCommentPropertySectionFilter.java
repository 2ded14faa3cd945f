/*
 * Filter that admits any IBPMElement except the seven excluded kinds: text annotations, analyst
 * notes, project documentation, BPM comments, parameters, embedded processes and associated
 * events. Models that are not IBPMElement are rejected.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IAssociatedEvents;
import com.cyderex.bpm.model.IBPMComment;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.commons.mf.IMFElement;

public final class BPMElementCommentPropertySectionFilter extends BPMBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		// An element that implements any excluded interface is rejected even though it is also an
		// IBPMElement.
		if (model instanceof IBPMElement
				&& !(model instanceof ITextAnnotation)
				&& !(model instanceof IAnalystNotes)
				&& !(model instanceof IProjectDocumentation)
				&& !(model instanceof IBPMComment)
				&& !(model instanceof IParameters)
				&& !(model instanceof IEmbeddedProcess)
				&& !(model instanceof IAssociatedEvents)) {
			return true;
		}
		return false;
	}

}
