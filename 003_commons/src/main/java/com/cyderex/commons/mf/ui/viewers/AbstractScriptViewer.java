/*
 * Source viewer with script editing. The viewer configuration combines the color manager with a
 * proposal provider and the classpath information. By default the proposal provider covers the
 * GENERIC script kind, and a subclass can override it.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.ui.editors.script.ColorManager;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptConfiguration;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;

import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * AbstractScriptViewer provides useful methods for creating a Script Viewer. It
 * is based on Eclipse Source Editor.
 * <p>
 * 
 */
public abstract class AbstractScriptViewer extends AbstractTextViewer {
  protected AbstractScriptViewer(boolean editable) {
    super(editable);
  }
  
  @Override
  protected IScriptProposalProvider getProposalProvider() {
    return new ScriptProposalProvider(ScriptKind.GENERIC);
  }

  @Override
  protected SourceViewerConfiguration getSourceViewerConfiguration(ColorManager colorManager) {
    // A new proposal provider is created on each call, so an override of getProposalProvider takes
    // effect here.
    IScriptProposalProvider proposalProvider = getProposalProvider();
    IClasspathInfo classpathInfo = getClasspathInfo();
    return new ScriptConfiguration(colorManager, proposalProvider, classpathInfo);
  }

}
