/*
 * Supplies the runtime template editor's settings: the template type, taken from the input name's
 * sub-extension; a runtime proposal provider built for that type; and the generation tag prefix
 * set, which holds one prefix.
 */
package com.cyderex.ide.ui.editors.template;

import com.cyderex.commons.mf.ui.editors.script.DefaultTemplateEditorConfiguration;
import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.ITemplateProposalProvider;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.ui.IEditorInput;

public class RuntimeTemplateEditorConfiguration extends DefaultTemplateEditorConfiguration<String> {

  @Override
  public String getTemplateType(IEditorInput input) {
    // A null input name becomes the empty string, so the sub-extension lookup always receives a
    // non-null value.
    String inputName = StringUtils.defaultString(input.getName());
    return TemplateEditor.getFileSubExtension(inputName);
  }
  
  public ITemplateProposalProvider createSpecializedProposalProvider(String templateType) {
    return new RuntimeTemplateProposalProvider(templateType);
  }

  public Set<String> getGenerationTagPrefixes() {
    return Collections.singleton(RuntimeTemplateProposalProvider.getGenerationTagPrefixes());
  }
}
