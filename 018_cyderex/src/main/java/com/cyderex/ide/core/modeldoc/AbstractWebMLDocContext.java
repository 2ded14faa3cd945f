/*
 * Supplies the web-project side of the model documentation context. It offers the sheet kinds and
 * the appendix kinds, declares the coupling, unit-parameter and selector-label lookups that
 * concrete subclasses implement, and keeps a table of custom propagation rules that is built on
 * first use. The generic base context does the generation and calls back into these overrides. Any
 * conditional expression the base asks a label for is routed to the subclass's selector-label
 * method. The project root is identified by its qualified name rather than by an id.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocContext;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.io.Writer;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Model documentation context of the web projects: standard sheets and (unless page layouts are
 * left out) layout sheets, the statistics, report and I18N appendix pages, and the parameter
 * couplings that the WebML properties show.
 */
public abstract class AbstractWebMLDocContext extends AbstractModelDocContext {

	public static final AppendixInfoKind STATISTICS = new AppendixInfoKind("Statistics"); //$NON-NLS-1$

	public static final AppendixInfoKind REPORT = new AppendixInfoKind("Report"); //$NON-NLS-1$

	public static final AppendixInfoKind I18N = new AppendixInfoKind("I18N"); //$NON-NLS-1$

	/**
	 * getAppendixInfoKindValues returns this shared array as it is, so callers must not change its
	 * entries or their order.
	 */
	private static final AppendixInfoKind[] APPENDIX_INFO_KINDS = { STATISTICS, REPORT, I18N };

	/**
	 * Null until getCustomPropagationRulesManager first runs; after that, the same manager is kept
	 * for the life of this context.
	 */
	private CustomPropagationRulesManager customPropagationRulesManager;

	protected AbstractWebMLDocContext(List<IMFElement> models, Set<IMFElement> diagramModels, IFile projectFile,
			IGenerationMode mode, GenerationSettings generationSettings, MFUIPlugin.ImageFormat imageFormat,
			boolean generateAppendix, Comparator<Object> baseObjectComparator, Writer log) {
		super(models, diagramModels, projectFile, mode, generationSettings, imageFormat, generateAppendix,
				baseObjectComparator, log);
	}

	/**
	 * The parameter couplings of the element: those reaching it when inputFlag is set, else those
	 * leaving it.
	 */
	public abstract Set<WebMLDocCoupling> getCouplings(IWebMLElement element, boolean inputFlag);

	/**
	 * The named output parameter of a content unit, or null.
	 */
	public abstract WebMLDocCoupling.UnitParameter getUnitParameter(IUnit unit, String parameterName);

	/**
	 * Builds the label of a selector's condition from the attribute value. The base class reaches
	 * it only through getLabelConditionalExpressionCustom.
	 */
	public abstract String getLabelSelectorExpression(IMFElement selector, String xmlAttrValue);

	@Override
	public final String getLabelConditionalExpressionCustom(IMFElement mfElement, String queryText) {
		return getLabelSelectorExpression(mfElement, queryText);
	}

	/**
	 * The custom propagation rules of the documented project, read on first use.
	 */
	public final CustomPropagationRulesManager getCustomPropagationRulesManager() {
		// There is no synchronization: the first caller builds the manager and later calls reuse
		// it. The cast requires the project root to be an IWebProject, otherwise it throws
		// ClassCastException.
		if (customPropagationRulesManager == null) {
			customPropagationRulesManager = new CustomPropagationRulesManager((IWebProject) getProjectRootElement());
		}
		return customPropagationRulesManager;
	}

	@Override
	public final DocSheetKind[] getAvailableDocSheetKinds() {
		// When page layout generation is switched off globally, only standard sheets are offered,
		// and layout sheets are dropped for every project.
		if (ModelDocSheet.DISABLE_PAGE_LAYOUT_GENERATION) {
			return new DocSheetKind[] { ModelDocSheet.STANDARD_SHEET_KIND };
		}
		// A new array is returned on each call, unlike the appendix kinds.
		return new DocSheetKind[] { ModelDocSheet.STANDARD_SHEET_KIND, LayoutDocSheet.SHEET_KIND };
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
