package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerProblemsDecorator;
import org.eclipse.jdt.internal.ui.viewsupport.IProblemChangedListener;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * Utility to update the error tick image in the editor title.
 */
public class ErrorTickUpdater implements IProblemChangedListener {

  /** The base editor being updated. */
  private IUpdatableTitleEditor editor;

  /** The JDT problems decorator. */
  private PackageExplorerProblemsDecorator decorator;

  /**
   * Images created by getBaseImage, one per image descriptor. This object owns them and releases
   * them all in dispose().
   */
  private final Map<ImageDescriptor, Image> images = Maps.newHashMap();

  /**
   * @param editor The base editor being updated.
   */
  public ErrorTickUpdater(IUpdatableTitleEditor editor) {
    this.editor = editor;
    this.decorator = new PackageExplorerProblemsDecorator();
    // Registers with the JDT problem marker manager. dispose() must be called to remove the
    // listener again.
    JavaPlugin.getDefault().getProblemMarkerManager().addListener(this);
  }

  @Override
  public final void problemsChanged(IResource[] changedResources, boolean isMarkerChange) {
    // Only marker changes can change the error tick.
    if (!isMarkerChange) {
      return;
    }
    IEditorInput input = editor.getEditorInput();
    if (input == null || !(input instanceof IFileEditorInput)) {
      return;
    }
    IFile file = ((IFileEditorInput) input).getFile();
    for (int i = 0; i < changedResources.length; i++) {
      if (changedResources[i].equals(file)) {
        updateEditorImage(file);
      }
    }
  }

  /**
   * Does nothing when the editor has no title image yet. The base image of the descriptor is
   * created at the first call and reused by the later ones until dispose().
   */
  public final void updateEditorImage(IFile file) {
    IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
    IEditorDescriptor editorDesc = editorRegistry.findEditor(editor.getSite().getId());
    ImageDescriptor imageDesc = editorDesc != null ? editorDesc.getImageDescriptor() : null;
    Image titleImage = editor.getTitleImage();
    if (titleImage == null) {
      return;
    }
    Image baseImage = getBaseImage(imageDesc, file);
    Image newImage = decorator.decorateImage(baseImage, file);
    // Images are compared by identity, so the editor is updated only when the decorator returns a
    // different instance.
    if (titleImage != newImage) {
      postImageChange(newImage);
    }
  }

  /**
   * Creates the image for the given descriptor, or gives back the one already created for it.
   * 
   * @param imageDesc The image descriptor.
   * @param file      The file containing the error markers.
   * @return The image of the descriptor.
   */
  protected Image getBaseImage(ImageDescriptor imageDesc, IFile file) {
    if (imageDesc == null) {
      return null;
    }
    Image img = images.get(imageDesc);
    if (img == null) {
      img = imageDesc.createImage();
      if (img != null) {
        images.put(imageDesc, img);
      }
    }
    return img;
  }

  /**
   * Posts an image change.
   * 
   * @param newImage The new image.
   */
  private void postImageChange(final Image newImage) {
    // Skipped once the shell is gone. syncExec blocks the caller until the UI thread has applied
    // the image.
    Shell shell = editor.getEditorSite().getShell();
    if (shell == null || shell.isDisposed()) {
      return;
    }
    shell.getDisplay().syncExec(new Runnable() {
      @Override
      public void run() {
        editor.updatedTitleImage(newImage);
      }
    });
  }

  /**
   * Cleans up the resources used by this object.
   */
  public final void dispose() {
    // Each image is disposed in its own try block, so one failure is logged and the rest are still
    // released.
    for (Image img : images.values()) {
      try {
        if (img == null || img.isDisposed()) {
          continue;
        }
        img.dispose();
      } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
    images.clear();
    decorator.dispose();
    JavaPlugin.getDefault().getProblemMarkerManager().removeListener(this);
  }
}
