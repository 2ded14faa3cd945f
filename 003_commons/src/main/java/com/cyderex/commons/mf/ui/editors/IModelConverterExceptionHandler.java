/*
 * Defines a pluggable handler for failures during model conversion, plus the code that builds it
 * and shows its user interface. Helper.buildHanlder loads a handler class by name from an OSGi
 * bundle and creates it through a constructor that takes the model id.
 * AbstractModelConverterExceptionHandler stores and validates that id.
 * DefaultSelectionHandlerForExceptionHandler never asks for a graph panel. Instead it builds a
 * main page part once, in the no-graph work area, and forwards refresh, dispose and selection
 * notifications to it. Subclasses supply the content panel and may restyle the title bar.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.osgi.framework.Bundle;

/**
 * A {@link IModelConverterExceptionHandler} handles an exception thrown while
 * converting a model.
 */
public interface IModelConverterExceptionHandler {
  
  /**
   * Return the model id linked to this {@link IModelConverterExceptionHandler}
   */
  String getModelId();

  /**
   * Return the instance of {@link IMFSelectionHandler} that will handle the
   * user interaction for the exception
   */
  IMFSelectionHandler createSelectionHandler();

  static abstract class AbstractModelConverterExceptionHandler implements IModelConverterExceptionHandler {

    private final String modelId;

    public AbstractModelConverterExceptionHandler(String modelId) {
      this.modelId = modelId;
      // The id is assigned before the check, but a null or empty id still makes the constructor
      // throw IllegalArgumentException, so no instance escapes.
      Preconditions.checkArgument(!Strings.isNullOrEmpty(modelId));
    }

    @Override
    public final String getModelId() {
      return modelId;
    }
  }
  
  static final class Helper {
    
    /**
     * Returns null when no handler class name is given, so callers must treat null as "no
     * handler"; otherwise the model id must be non-empty. The class must load from the bundle,
     * implement this interface (asSubclass throws ClassCastException if not) and have a public
     * one-String constructor; reflective failures propagate as the declared exceptions.
     */
    public static IModelConverterExceptionHandler buildHanlder(Bundle bundle
      , String modelConverterExceptionHandler
      , String modelId) throws ClassNotFoundException
     , InstantiationException
    								  , IllegalAccessException
    								  , SecurityException
    								  , NoSuchMethodException
    								  , IllegalArgumentException
    								  , InvocationTargetException
    {
      if (Strings.isNullOrEmpty(modelConverterExceptionHandler)) {
        return null;
      }
      Preconditions.checkArgument(!Strings.isNullOrEmpty(modelId));
      final Class<? extends IModelConverterExceptionHandler> clazz = bundle.loadClass(
        modelConverterExceptionHandler).asSubclass(IModelConverterExceptionHandler.class);
      final Constructor<? extends IModelConverterExceptionHandler> constructur = clazz.getConstructor(String.class);
      final IModelConverterExceptionHandler handler = constructur.newInstance(modelId);
      return Preconditions.checkNotNull(handler);
    }

  }
  
  
  static abstract class DefaultSelectionHandlerForExceptionHandler extends DefaultGraphEditorSelectionHandler {
    protected static final WorkbenchLabelProvider WORKBENCH_LABEL_PROVIDER = new WorkbenchLabelProvider();
    /**
     * Created on the first fill of the no-graph work area and reused afterwards; while null,
     * refresh, dispose and selection notifications do nothing.
     */
    private INonGraphEditorMainPagePart mainPagePart;

    public DefaultSelectionHandlerForExceptionHandler() {
      super(true, true);
    }

    @Override
    public IMFElement computeNewGraphEditorInputElement(IMFElement element, IMFElement graphModel,
        IMFRootElement rootElement) {
      // The root element becomes the editor input, whatever element was selected.
      return rootElement;
    }

    @Override
    public Boolean requiresGraphPanel(MFGraphEditor graphEditor, ISelection selection) {
      return false;
    }

    @Override
    protected final void doFillNoGraphWorkArea(Composite noGraphWorkArea, final MFGraphEditor graphEditor) {
      if (mainPagePart == null) {
        mainPagePart = new AbstractModelConveterEditorMainPagePart(graphEditor) {
          @Override
          protected void fillContentPanel(Composite contentPanel) {
            // A null project throws NullPointerException here, before the subclass content panel
            // is filled.
            DefaultSelectionHandlerForExceptionHandler.this.fillContentPanel(contentPanel, graphEditor,
              Preconditions.checkNotNull(getProject()));
          }

          @Override
          protected void initTitleBar(ScrolledForm form, Composite parent, IProject project) {
            DefaultSelectionHandlerForExceptionHandler.this.initTitleBar(form, parent, project, getFormToolkit());
          };

        };
        Preconditions.checkNotNull(mainPagePart);
      }
      // createControl runs on every fill, while the part itself is built only once.
      mainPagePart.createControl(noGraphWorkArea);
    }

    /**
     * Default heading: the form expands both ways, takes the toolkit background, title color and
     * header font, gets the toolkit heading decoration, and shows the project's workbench image
     * and label.
     */
    protected void initTitleBar(ScrolledForm form, Composite parent, IProject project, FormToolkit formToolkit) {
      form.setExpandHorizontal(true);
      form.setExpandVertical(true);
      form.setBackground(formToolkit.getColors().getBackground());
      form.setForeground(formToolkit.getColors().getColor(IFormColors.TITLE));
      form.setFont(JFaceResources.getHeaderFont());
      formToolkit.decorateFormHeading(form.getForm());
      form.setImage(WORKBENCH_LABEL_PROVIDER.getImage(project));
      form.setText(WORKBENCH_LABEL_PROVIDER.getText(project));
    }

    protected abstract void fillContentPanel(Composite contentPanel, MFGraphEditor graphEditor, IProject project);

    @Override
    public final void refresh(MFGraphEditor graphEditor, MFElementChangedEvent event) {
      if (mainPagePart != null) {
        mainPagePart.refresh(event);
      }
    }


    @Override
    public final void dispose(MFGraphEditor graphEditor) {
      if (mainPagePart != null) {
        mainPagePart.dispose();
      }
      // The page part is disposed before the superclass disposal runs.
      super.dispose(graphEditor);
    }

    @Override
    public final void notifySelectionChanged(MFGraphEditor graphEditor, ISelection selection) {
      // The superclass is notified first, then the page part if it exists.
      super.notifySelectionChanged(graphEditor, selection);
      if (mainPagePart != null) {
        mainPagePart.notifyMultiEditorSelectionChanged(graphEditor, selection);
      }
    }

  }


}
