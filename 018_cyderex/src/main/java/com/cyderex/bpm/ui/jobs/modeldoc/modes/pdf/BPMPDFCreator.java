/*
 * Configures the base PDF creator for BPM documents. It passes in a fixed list of attribute types
 * and changes chapter breaking: after a Lane chapter, a new chapter starts only for a Lane or a
 * Pool. Comment handling is left to the base class.
 */
package com.cyderex.bpm.ui.jobs.modeldoc.modes.pdf;

import com.lowagie.text.Phrase;
import com.cyderex.bpm.core.modeldoc.BPMDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreator;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class BPMPDFCreator extends PDFCreator {

	/**
	 * Unmodifiable, and passed in this order to the base constructor.
	 */
	public final static List<ModelDocAttributeType> MODELDOC_ATTR_TYPES;
	
	static {
		List<ModelDocAttributeType> list = new ArrayList<ModelDocAttributeType>() ;
		list.add(ModelDocAttributeType.GENERAL);
		list.add(BPMDocAttributeType.CONDITION);
		list.add(BPMDocAttributeType.PUBLISH);
		list.add(BPMDocAttributeType.DURATION_PROCESSING);
		list.add(BPMDocAttributeType.DURATION_WAIT);
		list.add(BPMDocAttributeType.NOTIFICATION);
		MODELDOC_ATTR_TYPES = Collections.unmodifiableList(list);
	}
	
	public BPMPDFCreator(Writer log) {
		super(log, MODELDOC_ATTR_TYPES);
	}

	@Override
	protected boolean appendComment(Phrase phrase, Element element) {
		return super.appendComment(phrase, element);
	}

	@Override
	protected boolean needsNewChapter(String elementTag, String lastChapterTag) {
		// The tags are compared without regard to case. With last chapter "Lane" and element
		// "Task", the result is false and the element stays in the lane chapter. With element
		// "Pool" or "Lane", the base class decides.
		if ("Lane".equalsIgnoreCase(lastChapterTag) && !"Lane".equalsIgnoreCase(elementTag) && !"Pool".equalsIgnoreCase(elementTag)) {
			return false;
		}
		return super.needsNewChapter(elementTag, lastChapterTag);
	}

}
