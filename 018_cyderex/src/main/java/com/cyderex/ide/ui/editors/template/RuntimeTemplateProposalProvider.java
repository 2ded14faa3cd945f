/*
 * Builds content-assist proposals for runtime templates of one type, loading member, inner, outer
 * and tag proposals at construction.
 */
package com.cyderex.ide.ui.editors.template;

import com.cyderex.commons.mf.ui.editors.script.TemplateProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

class RuntimeTemplateProposalProvider extends TemplateProposalProvider {


  public RuntimeTemplateProposalProvider(String templateType) {

    super(ScriptKind.of("rtx", templateType));

    loadMemberProposals("com.cyderex.ide.ui", "RuntimeTemplateEditor");
    loadInnerProposals("com.cyderex.ide.ui", "RuntimeTemplateEditor");
    loadOuterProposals("com.cyderex.ide.ui", "RuntimeTemplateEditor");
    
    // The same tag set is loaded from two location strings, one inside a jar and one under a
    // source folder.
    loadTagProposals("com.cyderex.rtx", "wr-rtx.jar!com/cyderex/rtx/groovy/tags/wr", "wr");
    loadTagProposals("com.cyderex.rtx", "src/com/cyderex/rtx/groovy/tags/wr", "wr");
  
  }

  public static String getGenerationTagPrefixes() {
    return "wr:";
  }

}
