/*
 * Builds the content-assist proposals for one unit configuration's script editor. The constructor
 * first fixes the script kind, then loads the shared member, inner and outer proposals from the
 * units plugin's TemplateEditor resources. It then reads a per-configuration XML file and turns
 * each accepted Variable, Tag or Function entry into a proposal.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;

import java.util.List;

import org.dom4j.Element;

class UnitsProposalProvider extends TemplateProposalProvider {
	public UnitsProposalProvider(String componentType, String confName) {
		// Only the script kind uses the lower-cased name; the configuration file name below uses
		// confName as given.
		super(ScriptKind.of(componentType, confName.toLowerCase()));

		loadMemberProposals("com.cyderex.ide.units", "TemplateEditor");
		loadInnerProposals("com.cyderex.ide.units", "TemplateEditor");
		loadOuterProposals("com.cyderex.ide.units", "TemplateEditor");

		Element conf = readProposalConfig("com.cyderex.ide.units",
				"TemplateEditor", confName + "AssistantConf.xml");
		// When no configuration element comes back, only the shared proposals loaded above are
		// offered.
		if (conf != null) {
			for (Element element : (List<Element>) conf
					.selectNodes("Variable|Tag|Function")) {
				if (TemplateEditorHelper.acceptProposal(scriptKind, element)) {
					if ("Variable".equals(element.getName())) {
						addVariableProposal(TemplateEditorHelper
								.getVariableProposal(element));
					} else if ("Tag".equals(element.getName())) {
						registerRuntimeTagProposal(TemplateEditorHelper.getTagProposal("",
								element.attributeValue("name"), element));
					} else {
						addFunctionProposal(TemplateEditorHelper
								.getFunctionProposal(element));
					}
				}
			}
		}
	}
}
