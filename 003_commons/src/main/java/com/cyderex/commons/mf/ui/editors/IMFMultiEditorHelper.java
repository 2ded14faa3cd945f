package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFRootElement;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;

/**
 * Hook interface used to customize the core aspects of a
 * {@link MFMultiEditor}.
 * 
 * 
 */
public interface IMFMultiEditorHelper {
	/**
	 * Called just after editor open.
	 *
	 * @param me the editor
	 */
	void openedEditor(MFMultiEditor me);
	
	/**
	 * Calculate the title image for the editor.
	 * 
	 * @param projectIcon The icon computed by default.
	 * @param file The resource being edited.
	 * @return the image.
	 */
	Image getEditorTitleImage(ImageDescriptor projectIcon, IFile file);
	
	/**
	 * Called whenever a new pages (tabs) are created.
	 * 
	 * @param editor the multi-page edit
	 * @param requestTS the time interval of the creation request
	 */
	void createdPages(MFMultiEditor editor, long requestTS);

	/**
	 * Returns if the loading progress bar is required for the current editor
	 * input.
	 * @param file input
	 * 
	 * @return if the loading progress bar is required for the current editor
	 *         input.
	 */
	boolean computeLoadingProgressBarRequired(IFile file);

	/**
	 * Called when the dispose method of the multi-editor starts
	 * @param editor the multi-page editor
	 */
	void dispose(MFMultiEditor editor);

	/**
	 * Builds the specific {@link IModelConverterExceptionHandler} that handle
	 * the conversion exceptions from the specified input
	 */
	IModelConverterExceptionHandler buildModelConverterExceptionHandler(IMFRootElement rootModel,String input)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, SecurityException,
			IllegalArgumentException, NoSuchMethodException, InvocationTargetException;

	/**
	 * Returns the display name for the given editor input
	 * @param input editor input
	 * @return the display name for the given editor input
	 */
	String getModelTitle(IEditorInput input);
}
