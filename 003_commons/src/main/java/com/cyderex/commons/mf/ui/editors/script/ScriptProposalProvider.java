/*
 * Supplies content-assist proposals for Groovy scripts by combining three sources. The runtime
 * proposals are read from the XML configuration on first use, filtered by the script kind and
 * cached. The header lines at the top of the current document add input variable proposals and one
 * output map snippet. The directive proposals are built from the parser's directive types.
 * getRuntimeProposals copies the cached list and then adds the header-derived proposals.
 * sortProposals sorts only what the cache already holds.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.assistant.IProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.InnerProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.DocumentHelper;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;
import com.cyderex.commons.transform.groovy.DirectiveType;
import com.cyderex.commons.transform.groovy.GroovyScriptParser;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Content assist behavior for Groovy scripts 
 */
public class ScriptProposalProvider extends GroovyProposalProvider
		implements IScriptProposalProvider {

	/**
	 * Pattern for the #inputs annotation
	 */
	private static final Pattern INPUTS_PATTERN = 
		GroovyScriptParser.getInputDirectiveType().getParametersPattern();

	/**
	 * Pattern for the #outputs annotation
	 */
	private static final Pattern OUTPUTS_PATTERN = 
		GroovyScriptParser.getOutputDirectiveType().getParametersPattern();
	
	/**
	 * The list of proposals loaded from the xml
	 */
	private List<IProposal> runtimeProposals = new ArrayList<IProposal>();

	/**
	 * Create a new provider for this specific script kind
	 * @param scriptKind
	 */
	public ScriptProposalProvider(ScriptKind scriptKind) {
		super(scriptKind);
		// Inner proposals are loaded eagerly through the inherited loader, while the runtime
		// proposals wait until getRuntimeProposals first needs them.
		loadInnerProposals("com.cyderex.commons.mf.ui", "ScriptEditor"); //$NON-NLS-1$
	}

	/**
	 * The result is a new list made of the cached runtime proposals, then the output map proposal
	 * if the header names any outputs, then the inputs in header order.
	 */
	@Override
	public List<IProposal> getRuntimeProposals(IDocument doc, int position, 
			IClasspathInfo classpathInfo) throws BadLocationException {
		// Parameter types can only be resolved through a ScriptClasspathInfo; any other
		// implementation, or null, leaves every input proposal untyped.
		ScriptClasspathInfo scriptClasspathInfo = null;
		if (classpathInfo instanceof ScriptClasspathInfo) {
			scriptClasspathInfo = (ScriptClasspathInfo)classpathInfo;
		}
		// An empty cache triggers a load, so if the configuration yields no accepted elements, the
		// configuration is read again on every call.
		if (runtimeProposals.isEmpty()) {
			initRuntimeProposals();
		}
		// The cache is copied so that adding the header proposals below never changes the shared
		// list.
		List<IProposal> result = new ArrayList<IProposal>();
		result.addAll(runtimeProposals);

		int line = doc.getLineOfOffset(position);
		IRegion region = doc.getLineInformation(line);
		String lineText = DocumentHelper.getRegionAsString(doc, region);

		// check if the current position is in the header of a script file
		boolean ioProposal = StringUtils.isBlank(lineText);
		if (ioProposal) {
			for (int i = line; i > -1 && ioProposal; --i) {
				region = doc.getLineInformation(i);
				lineText = DocumentHelper.getRegionAsString(doc, region);
				if (!StringUtils.isBlank(lineText)) {
					if (!(lineText.startsWith("//inputs=") || 
							lineText.startsWith("//outputs=") ||
							INPUTS_PATTERN.matcher(lineText).matches() || 
							OUTPUTS_PATTERN.matcher(lineText).matches())) {
						ioProposal = false;
					}
				}
			}
		}
		int lines = doc.getNumberOfLines();
		List<IProposal> inputs = new ArrayList<IProposal>();
		List<String> outputs = new ArrayList<String>();
		// Blank lines are skipped, and the scan stops at the first non-blank line that is not an
		// inputs or outputs header in either the comment form or the directive form.
		for (int i = 0; i < lines; ++i) {
			region = doc.getLineInformation(i);
			lineText = DocumentHelper.getRegionAsString(doc, region);
			if (!StringUtils.isBlank(lineText)) {
				if (lineText.startsWith("//inputs=")) {
					// The 9-character prefix "//inputs=" is cut off and the rest is split on "|";
					// the split drops empty tokens, so "//inputs=a||b" yields a and b.
					String[] inputNames = StringUtils.split(
							lineText.substring(9), "|");
					for (int j = 0; j < inputNames.length; ++j) {
						inputs.add(new VariableProposal(
								inputNames[j],
								null,
								"Script input parameter", INPUT_IMAGE));
					}
				} else if (lineText.startsWith("//outputs=")) {
					// The prefix "//outputs=" is 10 characters long.
					String[] outputNames = StringUtils.split(lineText
							.substring(10), "|");
					for (int j = 0; j < outputNames.length; ++j) {
						// Each output becomes a map entry whose value is the same name between @@
						// markers; for total this gives "total": @@total@@.
						outputs.add("\"" + outputNames[j] + "\": @@"
								+ outputNames[j] + "@@");
					}
				} else {
					Matcher m;
					if ((m = INPUTS_PATTERN.matcher(lineText)).matches()) {
						// The map keys become the variable names, and each value is the text
						// passed to the classpath info to resolve a Java type.
						Map<String, String> inputVars = GroovyScriptParser
								.getInputDirectiveType()
								.extractIdentifiers(m.group(1),
										true, false, false);
						for (Map.Entry<String, String> inputVar : inputVars
								.entrySet()) {
							// The type stays null when there is no script classpath info or the
							// parameter type is unknown, and the proposal then carries no type
							// name.
							Class<?> javaType = null;
							if (scriptClasspathInfo != null) {
								IGroovyParameterAdapter.IType type = scriptClasspathInfo
										.getScriptParameterType(inputVar.getValue());
								if (type != null) {
									javaType = type.getJavaType();
								}
							}
							inputs
									.add(new VariableProposal(
											inputVar.getKey(),
											javaType != null ? javaType
													.getCanonicalName()
													: null,
											"Script input parameter",
											INPUT_IMAGE));
						}
					} else if ((m = OUTPUTS_PATTERN
							.matcher(lineText)).matches()) {
						Map<String, String> outputVars = GroovyScriptParser
								.getOutputDirectiveType()
								.extractIdentifiers(m.group(1), true, false,
										false);
						for (Map.Entry<String, String> outputVar : outputVars
								.entrySet()) {
							outputs.add("\"" + outputVar.getKey() + "\": @@"
									+ outputVar.getKey() + "@@");
						}
					} else {
						// The first line that is not a header ends the scan, so headers further
						// down the script are ignored.
						break;
					}
				}
			}
		}
		if (!outputs.isEmpty()) {
			// With outputs a and b this produces ["a": @@a@@, "b": @@b@@]$$CURSOR$$.
			String value = ("[" + StringUtils.join(outputs, ", ") + "]$$CURSOR$$");
			InnerProposal outputMap = new InnerProposal("Outputs Map", 
					value, STMT_IMAGE, 0, 0, "script", 
					"The script output map definition", false); 
			result.add(outputMap);
		}
		result.addAll(inputs);
		return result;
	}

	/**
	 * Initialize the list of proposals
	 */
	private void initRuntimeProposals() {
		// A null configuration leaves the cache empty. Otherwise Statement, Variable and Function
		// elements are added in that order, and each element is kept only if it is accepted for
		// this script kind.
		Element conf = readProposalConfig("com.cyderex.commons.mf.ui", 
						"ScriptEditor", "Proposals.runtime");
		if (conf != null) {
			for (Element element : (List<Element>)conf.selectNodes("Statement")) {
				if (TemplateEditorHelper.acceptProposal(scriptKind, element)) {
					runtimeProposals.add(TemplateEditorHelper.getInnerProposal(element));
				}
			}
			for (Element element : (List<Element>)conf.selectNodes("Variable")) {
				if (TemplateEditorHelper.acceptProposal(scriptKind, element)) {
					runtimeProposals.add(TemplateEditorHelper.getVariableProposal(element));
				}
			}
			for (Element element : (List<Element>)conf.selectNodes("Function")) {
				if (TemplateEditorHelper.acceptProposal(scriptKind, element)) {
					runtimeProposals.add(TemplateEditorHelper.getFunctionProposal(element));
				}
			}
		}
	}

	@Override
	public List<InnerProposal> getScriptDirectiveProposals() {
		// Each directive type produces one proposal. Its value is "#" plus the name, then one
		// @@-marked sample for each required parameter, then the cursor marker. For a directive x
		// with two required samples p and q, this gives "#x @@p@@, @@q@@$$CURSOR$$".
		List<InnerProposal> result = new ArrayList<InnerProposal>();		
		for (DirectiveType directiveType : (Collection<DirectiveType>) GroovyScriptParser.getDirectiveTypes()) {
			String source = "#" + directiveType.getName();
			StringBuffer value = new StringBuffer(source);
			for (int i = 0; i < directiveType.getMinParameters(); ++i) {
				value.append(i > 0 ? ", @@" : " @@");
				// When there is no sample for index i, the directive's general sample parameter is
				// used instead.
				value.append(StringUtils.defaultString(directiveType
						.getSampleParameter(i), directiveType
						.getSampleParameter()));
				value.append("@@");
			}
			value.append("$$CURSOR$$");
			result.add(new InnerProposal(source, value.toString(), 
					DIRECTIVE_IMAGE, source.length() + 1, 0, "script", 
					directiveType.getDescription(), false));
		}
		return result;
	}

	/**
	 * Sort the proposal list
	 */
	@Override
	public void sortProposals() {
		// The runtime list is sorted in place, so if this runs before the first lazy load, the
		// proposals loaded later stay in configuration order.
		super.sortProposals();
		Collections.sort(runtimeProposals);
	}
}
