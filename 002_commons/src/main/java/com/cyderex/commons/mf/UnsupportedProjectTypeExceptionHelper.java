/*
 * Builds the ModelConverterException used when a project must be opened with another edition. The
 * message names the edition's label, and the exception carries the handler class name. Its model
 * filler copies the same message onto the root element as the wrExceptionMessage attribute.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;

public final class UnsupportedProjectTypeExceptionHelper {  
	
	/**
	 * Private, so the class is used only through its static factory.
	 */
	private UnsupportedProjectTypeExceptionHelper() {
	} 
	
	public final static String MESSAGE_ATTRIBUTE_NAME = "wrExceptionMessage";
	public final static String EXCEPTION_HANDLER = "com.cyderex.commons.mf.ui.editors.UnsupportedProjectTypeExceptionHandler";

	public static IMFModelConverter.ModelConverterException getException(@Nonnull WRUIStartupPlugin.EditionId originalEditionId, @Nonnull IProject project) {
		String message = "Please open this project with " + originalEditionId.label;
		return new IMFModelConverter.ModelConverterException(message, project, new ModelFiller(message), EXCEPTION_HANDLER, null);
	}
	
	private final static class ModelFiller implements IMFModelConverter.ModelConverterException.IModelFiller {
		
		private final String message;
		
		private ModelFiller(final String message) {
			// A null message is stored as an empty string, so fill never writes null.
			this.message = Strings.nullToEmpty(message);
		}
		
		/**
		 * Fill @rootElement with message description
		 * 
		 * @param rootElement the root element
		 */
		@Override
		public void fill(@Nonnull final IMFRootElement rootElement) {
			((MFElement) rootElement).setAttribute(MESSAGE_ATTRIBUTE_NAME, this.message);
		}
		
	}
	
	
}
