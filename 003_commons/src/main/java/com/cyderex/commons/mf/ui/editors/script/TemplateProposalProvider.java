/*
 * Groovy proposal provider extended with template-level proposals. Outer proposals are loaded from
 * "*.outer" configurations, filtered by script kind, when the provider is built. Tag proposals
 * live in three lists filled through the register methods. Runtime proposals are read lazily into
 * a static list shared by all instances. Directive proposals are rebuilt from the parser's
 * directive types on each call. sortProposals sorts the instance lists as well as the inherited
 * ones.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.OuterProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;
import com.cyderex.commons.transform.groovy.DirectiveType;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.text.IDocument;

public class TemplateProposalProvider extends GroovyProposalProvider implements ITemplateProposalProvider {

	// ==============================
	// Static Constants
	// ==============================

	private static final OuterProposal DELIMITERS_PROPOSAL = new OuterProposal("Script Delimiters",
			"#?delimiters [%, %], [%=, %]", "The delimiters used to identity scriptlets and expressions", STMT_IMAGE,
			"high", false);

	// ==============================
	// Private Static Attributes
	// ==============================

	private static List<IProposal> runtimeProposals = new ArrayList<IProposal>();

	// ==============================
	// Private Attributes
	// ==============================

	private final List<OuterProposal> outerProposals = new ArrayList<OuterProposal>();

	/**
	 * Filled by registerGenerationTagProposal, including by loadTagProposals.
	 */
	private final List<TagProposal> generationTagProposals = new ArrayList<TagProposal>();

	private final List<TagProposal> dslTagProposals = new ArrayList<TagProposal>();

	private final List<TagProposal> runtimeTagProposals = new ArrayList<TagProposal>();

	// ==============================
	// Public Constructors
	// ==============================

	public TemplateProposalProvider(ScriptKind scriptKind) {
		super(scriptKind);
		// Runs in the constructor, using scriptKind set by the super constructor.
		loadOuterProposals("com.cyderex.commons.mf.ui", "TemplateEditor");
	}

	// ==============================
	// Implemented/Overridden Methods
	// ==============================

	public List<IProposal> getRuntimeProposals(IDocument doc, int position) {
		// The static list is filled on the first call and then shared by all instances whatever
		// their script kind. If the configuration is missing, it stays empty and the read is
		// retried on every call. The document and position are not used.
		if (runtimeProposals.isEmpty()) {
			initRuntimeProposals();
		}
		return runtimeProposals;
	}

	private void initRuntimeProposals() {
		// Appends statements, then variables, then functions, keeping that order in the shared
		// list.
		Element conf = readProposalConfig("com.cyderex.commons.mf.ui", "TemplateEditor", "Proposals.runtime");
		if (conf == null) {
			return;
		}
		for (Element element : (List<Element>) conf.selectNodes("Statement")) {
			runtimeProposals.add(TemplateEditorHelper.getInnerProposal(element));
		}
		for (Element element : (List<Element>) conf.selectNodes("Variable")) {
			runtimeProposals.add(TemplateEditorHelper.getVariableProposal(element));
		}
		for (Element element : (List<Element>) conf.selectNodes("Function")) {
			runtimeProposals.add(TemplateEditorHelper.getFunctionProposal(element));
		}
	}

	public List<TagProposal> getGenerationTagProposals() {
		return generationTagProposals;
	}

	public List<TagProposal> getDslTagProposals() {
		return dslTagProposals;
	}

	public List<TagProposal> getRuntimeTagProposals() {
		return runtimeTagProposals;
	}

	public List<OuterProposal> getOuterProposals(IDocument doc) {
		return outerProposals;
	}
	
	public List<OuterProposal> getTemplateDirectiveProposals() {
		// Copied so the loop works on its own list.
		List<DirectiveType> directiveTypes = new ArrayList<DirectiveType>(GroovyTemplateParser.getDirectiveTypes());
		List<OuterProposal> result = new ArrayList<OuterProposal>();
		for (DirectiveType directiveType : directiveTypes) {
			String source = "#?" + directiveType.getName();
			StringBuffer value = new StringBuffer(source);
			// For a directive "x" needing 2 parameters with samples "a" and "b", the value is "#?x
			// @@a@@, @@b@@$$CURSOR$$". A missing per-index sample falls back to the directive's
			// generic sample.
			for (int i = 0; i < directiveType.getMinParameters(); i++) {
				value.append(i > 0 ? ", @@" : " @@");
				value.append(StringUtils.defaultString(directiveType.getSampleParameter(i), directiveType.getSampleParameter()));
				value.append("@@");
			}
			value.append("$$CURSOR$$"); //$NON-NLS-1$
			result.add(new OuterProposal(source, value.toString(),
					directiveType.getDescription(), DIRECTIVE_IMAGE, "low", false));
		}
		// Always last, after every directive type.
		result.add(DELIMITERS_PROPOSAL);
		return result;
	}

	@Override
	public void sortProposals() {
		// Sorted in place by the proposals' natural order; before this they are in registration
		// order.
		super.sortProposals();
		Collections.sort(outerProposals);
		Collections.sort(runtimeTagProposals);
		Collections.sort(generationTagProposals);
		Collections.sort(dslTagProposals);
	}

	// ==============================
	// Implemented/Overridden Methods
	// ==============================

	final public void registerOuterProposal(OuterProposal proposal) {
		// Appends without checking for duplicates.
		outerProposals.add(proposal);
	}

	public void registerGenerationTagProposal(TagProposal proposal) {
		generationTagProposals.add(proposal);
	}

	public void registerDslTagProposal(TagProposal proposal) {
		dslTagProposals.add(proposal);
	}

	public void registerRuntimeTagProposal(TagProposal proposal) {
		runtimeTagProposals.add(proposal);
	}

	// ==============================
	// Protected Methods
	// ==============================

	protected void loadOuterProposals(String bundleID, String path) {
		// Every child element of each "*.outer" configuration that passes the script-kind filter
		// becomes an outer proposal.
		for (Element conf : readProposalConfigs(bundleID, path, "*.outer")) {
			for (Element element : (List<Element>) conf.elements()) {
				if (TemplateEditorHelper.acceptProposal(scriptKind, element)) {
					registerOuterProposal(TemplateEditorHelper.getOuterProposal(element));
				}
			}
		}
	}

	protected void loadTagProposals(String bundleID, String path, String tagPrefix) {
		// The filter applies to the whole configuration. The tag name is taken from its "_path":
		// "/a/if.config.tag" gives "if". Results go to the generation-tag list under the given
		// prefix.
		for (Element conf : readProposalConfigs(bundleID, path, "*.config.tag")) {
			if (TemplateEditorHelper.acceptProposal(scriptKind, conf)) {
				String tagName = StringUtils.removeEnd(StringUtils.substringAfterLast(conf.attributeValue("_path"), "/"),
						".config.tag");
				TagProposal proposal = TemplateEditorHelper.getTagProposal(tagPrefix, tagName, conf);
				registerGenerationTagProposal(proposal);
			}
		}
	}

}
