/*
 * Form-based main page part for a graph editor, built around the editor's input file.
 * createControl adds a scrolled form, then, under a busy cursor, the title bar, a one-column
 * content panel filled by the subclass, an initial refresh(null) and a relayout. The model file
 * and its project are resolved from the editor input on first use and cached. Selection changes
 * reach the subclass only while this part's graph editor is the active one.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Adaptables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public abstract class AbstractModelConveterEditorMainPagePart implements INonGraphEditorMainPagePart {

  /**
   * One toolkit shared by every instance, created on the default display at first use and not
   * disposed here.
   */
  private static FormToolkit formToolkit;

  private final MFGraphEditor fGraphEditor;

  private IFile modelFile;

  private IProject project;

  private Composite contentPanel;

  public AbstractModelConveterEditorMainPagePart(MFGraphEditor graphEditor) {
    // Forces the shared toolkit into existence before any control is built.
    Preconditions.checkNotNull(getFormToolkit());
    fGraphEditor = graphEditor;
    Preconditions.checkNotNull(graphEditor);
  }

  final MFGraphEditor getGraphEditor() {
    return fGraphEditor;
  }

  protected FormToolkit getFormToolkit() {
    if (formToolkit == null) {
      formToolkit = new FormToolkit(Display.getDefault());
    }
    return formToolkit;
  }

  final IFile getModelFile() {
    if (modelFile == null) {
      // Throws NullPointerException if the editor input does not adapt to a workspace file.
      modelFile = Adaptables.getAdapter(fGraphEditor.getMultiEditor().getEditorInput(), IFile.class);
      Preconditions.checkNotNull(modelFile);
    }
    return modelFile;
  }

  protected final IProject getProject() {
    if (project == null) {
      project = getModelFile().getProject();
      Preconditions.checkNotNull(project);
    }
    return project;
  }

  @Override
  public final void createControl(Composite parent) {
    final ScrolledForm form = new ScrolledForm(parent, SWT.NONE);
    // The form takes a 40-pixel-high band across the top; the content panel below it grabs the
    // remaining space.
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(SWT.DEFAULT, 40)
        .applyTo(form);
    parent.setBackground(ColorConstants.white);
    BusyIndicator.showWhile(parent.getDisplay(), new Runnable() {

      @Override
      public void run() {
        // initTitleBar receives the project, so getProject and the editor input lookup run inside
        // the busy indicator.
        createFormContent(form, parent);
      }
    });
  }

  private void createFormContent(ScrolledForm form, Composite parent) {
    initTitleBar(form, parent, getProject());
    contentPanel = new Composite(parent, SWT.NONE);
    contentPanel.setFont(contentPanel.getParent().getFont());
    getFormToolkit().adapt(contentPanel);
    GridDataFactory.fillDefaults().grab(true, true).indent(0, 2).applyTo(contentPanel);
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(contentPanel);
    fillFormBody(contentPanel);
    relayoutContentPanel();
  }

  protected void initTitleBar(ScrolledForm form, Composite parent, IProject project) {
  }

  /**
   * Layout errors are logged and not rethrown, so page creation continues.
   */
  final void relayoutContentPanel() {
    try {
      contentPanel.layout(true, true);
    } catch (Throwable exception) {
      Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
    }
  }

  private void fillFormBody(Composite contentPanel) {
    GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(contentPanel);
    fillContentPanel(contentPanel);
    // A refresh with a null event right after filling lets subclasses show their initial state.
    refresh(null);
  }

  protected abstract void fillContentPanel(Composite contentPanel);

  @Override
  public final void notifyMultiEditorSelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
    // Each part belongs to one graph editor; a notification for a different editor throws
    // IllegalStateException.
    Preconditions.checkState(fGraphEditor == graphEditor);
    if (graphEditor.getMultiEditor().getActiveGraphEditor() != graphEditor) {
      return;
    }
    doNotifyMultiEditorSelectionChanged(graphEditor, selection);
  }

  @Override
  public void refresh(@Nullable MFElementChangedEvent event) {
  }

  @Override
  public void dispose() {
  }

  protected void doNotifyMultiEditorSelectionChanged(@Nonnull MFGraphEditor graphEditor, ISelection selection) {
  }
}
