/*
 * Fixes the framework's documentation context to the BPM shape: the standard sheet kind only, and
 * a single appendix kind for business objects. Subclasses must resolve UUID reference lists, find
 * the appendix anchor of a referenced element and build selector label expressions.
 * BPMDocPropertyFactory.addModelDocPropertyValue calls the first two for values of class
 * "UUIDRefs". The final getLabelConditionalExpressionCustom forwards to
 * getLabelSelectorExpression, so selector labels are customised only there.
 */
package com.cyderex.bpm.core.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocContext;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.Writer;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Model documentation context of the BPM projects: one standard sheet per model, the business
 * objects appendix, and the UUID references (to business objects, roles, signals of other models)
 * that the BPM properties resolve and link to the appendix.
 */
public abstract class AbstractBPMDocContext extends AbstractModelDocContext {

	/**
	 * The one appendix kind the BPM documentation offers, with the id "BusinessObjects".
	 */
	public static final AppendixInfoKind BUSINESS_OBJECTS = new AppendixInfoKind("BusinessObjects"); //$NON-NLS-1$

	/**
	 * The final getters below return these arrays as they are, so every context hands out the same
	 * two array instances.
	 */
	private static final AppendixInfoKind[] APPENDIX_INFO_KINDS = { BUSINESS_OBJECTS };

	private static final DocSheetKind[] DOC_SHEET_KINDS = { ModelDocSheet.STANDARD_SHEET_KIND };

	/**
	 * All arguments go unchanged to the framework context.
	 */
	protected AbstractBPMDocContext(List<IMFElement> models, Set<IMFElement> diagramModels, IFile projectFile,
			IGenerationMode mode, GenerationSettings generationSettings, MFUIPlugin.ImageFormat imageFormat,
			boolean generateAppendix, Comparator<Object> baseObjectComparator, Writer log) {
		super(models, diagramModels, projectFile, mode, generationSettings, imageFormat, generateAppendix,
				baseObjectComparator, log);
	}

	/**
	 * The referenced elements of a whitespace-separated list of UUID references, each with its
	 * reference, separated by "|" pairs.
	 */
	public abstract List<Pair<String, IMFElement>> getUUIdRefs(String uuidRefs);

	/**
	 * The (anchor, page id) of the element of the given UUID in an appendix page, or null when no
	 * appendix page shows it.
	 */
	public abstract UnmodifiablePair<String, String> computeUUIdAnchor(IMFElement element, String uuid);

	public abstract Map<String, IMFElement> getUUIdRefsMap();

	public abstract String getLabelSelectorExpression(IMFElement selector, String xmlAttrValue);

	@Override
	public final String getLabelConditionalExpressionCustom(IMFElement mfElement, String queryText) {
		// Final, so a subclass changes this label only through getLabelSelectorExpression.
		return getLabelSelectorExpression(mfElement, queryText);
	}

	@Override
	public final DocSheetKind[] getAvailableDocSheetKinds() {
		return DOC_SHEET_KINDS;
	}

	@Override
	public final AppendixInfoKind[] getAppendixInfoKindValues() {
		return APPENDIX_INFO_KINDS;
	}

	/**
	 * The project root has no id: its qualified name identifies it (and names its page).
	 */
	@Override
	protected boolean useQNameAsIdentified(IMFElement element) {
		return element instanceof IMFRootElement;
	}
}
