/*
 * Configuration shared by the unit template editors. It takes the template type from the name of
 * the folder three levels above the edited file and maps two folder names to short type codes. It
 * then builds a UnitsProposalProvider from that type and the prefix each subclass supplies.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.DefaultTemplateEditorConfiguration;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

abstract class AbstractUnitTemplateEditorConfiguration extends
		DefaultTemplateEditorConfiguration<String> {

	@Override
	public String getTemplateType(IEditorInput input) {	
		String type = "unit";	
		if (input instanceof UnitTemplateEditorInput) {
			UnitTemplateEditorInput wrInput = (UnitTemplateEditorInput) input;
			File file = wrInput.getFile();
			// Third ancestor: for ".../ValidationRules/R1/x/Logic.template" the parents are x, R1
			// and ValidationRules, giving "vrule". Any other folder name is returned unchanged,
			// and inputs of neither type keep "unit".
			type = file.getParentFile().getParentFile().getParentFile().getName();
		} else if (input instanceof FileEditorInput) {
			FileEditorInput fileEditorInput = (FileEditorInput) input;
			IFile file = fileEditorInput.getFile();
			type = file.getParent().getParent().getParent().getName();
		}
		if ("ValidationRules".equals(type)) {
			type = "vrule";
		} else if ("Units".equals(type)) {
			type = "unit";
		}
		return type;
	}

	public boolean supportRuntimeTags() {
		return true;
	}

	/**
	 * templateType is the value produced by getTemplateType; the subclass prefix picks the
	 * configuration the provider uses.
	 */
	public ITemplateProposalProvider createSpecializedProposalProvider(String templateType) {
		String confPrefix = getConfigurationPrefix();
		return new UnitsProposalProvider(templateType, confPrefix);
	}
	
	protected abstract String getConfigurationPrefix();
}
