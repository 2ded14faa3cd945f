/*
 * Part listener for a multi-page editor that keeps its outline trees in step with workspace
 * changes and empties the input model when the editor closes. refreshChangedResources maps each
 * changed file to its main model element and all of that element's ancestors, looks each one up in
 * the edit part registry of every graph editor's outline viewer, and refreshes the edit parts it
 * finds after the owning projects are handled. Activating a graph editor schedules a reroute of
 * its connections on the UI thread.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractMultiEditorPartListener extends AbstractMFEditorPartListener {

  public AbstractMultiEditorPartListener(MFMultiEditor editor) {
    super(editor);
  }

  protected final MFMultiEditor getMultiEditor() {
    return (MFMultiEditor) editor;
  }

  @Override
  protected final boolean isClosing() {
    return getMultiEditor().isClosing();
  }

  @Override
  protected final void refreshChangedResources(Set<IFile> changedResources, boolean checkIfLocalChanges) {
    try {
      // Nothing is done for a null or empty set, or while the editor has no input model.
      if (changedResources == null || changedResources.isEmpty()) {
        return;
      }
      IMFRootElement rootElement = getMultiEditor().getInputModel();
      if (rootElement == null) {
        return;
      }
      List<EditPartViewer> outlineViewers = new ArrayList<EditPartViewer>();
      // Only outline pages of type MFGraphContentOutlinePage that adapt to an EditPartViewer are
      // collected; other pages are skipped.
      for (MFGraphEditor graphEditor : getMultiEditor().getGraphEditorList()) {
        Object object = graphEditor.getOutlinePage();
        if (object instanceof MFGraphContentOutlinePage) {
          MFGraphContentOutlinePage graphContentOutlinePage = (MFGraphContentOutlinePage) object;
          object = graphContentOutlinePage.getAdapter(EditPartViewer.class);
          if (object instanceof EditPartViewer) {
            outlineViewers.add((EditPartViewer) object);
          }
        }
      }
      // A set, so an ancestor shared by several changed files is collected once per project.
      Set<AffectedElement> affectedElements = Sets.newHashSet();
      for (IFile file : changedResources) {
        // When checkIfLocalChanges is set, files without local changes are skipped.
        if (checkIfLocalChanges && !MFPlugin.hasLocalChanges(file)) {
          continue;
        }
        IMFElement mainElement = MFPlugin.getDefault().getMainElementByFile(file);
        IMFElement elem = mainElement;
        // Walks from the main element up to the root: a main element E with parent P and root R
        // adds E, P and R. A file with no main element adds nothing.
        while (elem != null) {
          affectedElements.add(new AffectedElement(elem, file.getProject()));
          elem = elem.getParentElement();
        }
      }
      Set<EditPart> editPartToRefresh = new HashSet<EditPart>();
      Set<IProject> projectsToRefresh = new HashSet<IProject>();
      for (AffectedElement affectedElement : affectedElements) {
        IMFElement element = affectedElement.element;
        IProject project = affectedElement.project;
        for (EditPartViewer outlineViewer : outlineViewers) {
          @SuppressWarnings("rawtypes")
          Map editPartRegistry = outlineViewer.getEditPartRegistry();
          EditPart editPart = (EditPart) editPartRegistry.get(element);
          // A project is queued only when at least one of its elements appears in some outline.
          if (editPart != null) {
            editPartToRefresh.add(editPart);
            projectsToRefresh.add(project);
          }
        }
      }
      handleRefreshProjects(projectsToRefresh);
      for (EditPart editPart : editPartToRefresh) {
        editPart.refresh();
      }
    } catch (Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
    }
  }

  /**
   * Set key pairing an element with the project of its changed file; equals and hashCode use both
   * fields, so one element reached from two projects stays two entries.
   */
  private static final class AffectedElement {

    private final IMFElement element;

    private final IProject project;

    private AffectedElement(IMFElement element, IProject project) {
      this.element = Preconditions.checkNotNull(element);
      this.project = Preconditions.checkNotNull(project);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (obj instanceof AffectedElement) {
        AffectedElement other = (AffectedElement) obj;
        if (Objects.equal(element, other.element) && Objects.equal(project, other.project)) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(element, project);
    }

  }

  @Override
  protected boolean handleProjectEditorActivated() {
    if (super.handleProjectEditorActivated()) {
      return true;
    }
    MFMultiEditor multiEditor = getMultiEditor();
    // The multi-editor's own handler runs only when the superclass did not handle activation, and
    // then false is returned.
    multiEditor.handleProjectEditorActivated();
    return false;
  }

  public abstract boolean enableOutlineAutoShowing();

  @Override
  public void activeGraphEditorChanged(final MFGraphEditor graphEditor) {
    super.activeGraphEditorChanged(graphEditor);
    if (graphEditor == null) {
      return;
    }
    Display display = graphEditor.getGraphicalViewer().getControl().getDisplay();
    // The reroute runs later on the display thread, after the activation call returns; its errors
    // are logged.
    display.asyncExec(new Runnable() {

      @Override
      public void run() {
        try {
          graphEditor.routeAll(false);
        } catch (Throwable e) {
          Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }
      }
    });
  }

  @Override
  public void partClosed(IWorkbenchPartReference partRef) {
    super.partClosed(partRef);
    // Only the close of this listener's own editor clears the model.
    if (partRef.getPart(false) == editor) {
      cleanInputModel(editor);
    }
  }

  protected static void cleanInputModel(final IMFEditorPart editor) {
    long t = System.currentTimeMillis();
    int removedElements = 0;
    try {
      try {
        // Nothing is removed while the workbench is closing, or when asking the workbench throws.
        if (PlatformUI.getWorkbench().isClosing()) {
          return;
        }
      } catch (Throwable e) {
        return;
      }
      MFElement rootElement = (MFElement) ((MFMultiEditor) editor).getInputModel();
      Preconditions.checkNotNull(rootElement);
      Element root = rootElement.getDOMElement();
      // Copying the children first lets them be removed from root while looping.
      List<?> children = Lists.newArrayList(root.elements());
      for (Object child : children) {
        root.remove((Element) child);
        removedElements++;
      }
    } catch (Throwable exception) {
      Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
    } finally {
      if (MFDebugHelper.ENABLED && "".equals("x")) {
        System.out.println(new StringBuilder("Disposed ").append(removedElements).append(" elements in ")
            .append((System.currentTimeMillis() - t)).append(" [ms]").toString());
      }
    }
  }

}
