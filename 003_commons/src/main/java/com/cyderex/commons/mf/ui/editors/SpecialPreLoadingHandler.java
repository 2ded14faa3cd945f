package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IManualModelConversionHandler;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIRegistry;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * Utility class to execute some special operations before editing a file.
 */
public final class SpecialPreLoadingHandler {
    
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                                    Public Static Methods                               *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/
    
    /**
     * {@code Factory method} to build an instance of this class.
     * 
     * @param editorInput an editor input
     * @param modelId the model id
     * @return an instance of this class, or {@code null} if an instance cannot be found
     * for the given editor input.
     * @throws MFException in case of unexpected errors
     */

    public static SpecialPreLoadingHandler build(IEditorInput editorInput, final String modelId) throws MFException {
        // Non-file inputs, including null, need no pre-loading.
        if (!(editorInput instanceof IFileEditorInput)) {
            return null;
        }
        final IFile file = ((IFileEditorInput) editorInput).getFile();
        // A file out of sync with the file system, at any depth, is not inspected, and null is
        // returned.
        if (!file.isSynchronized(IResource.DEPTH_INFINITE)) {
            return null;
        }
        try {
            final IMFModelConverter modelConverter = MFRegistry.getModelConverter(modelId);
            // This assumes the converter registered for modelId is an AbstractMFModelConverter.
            // Otherwise the ClassCastException is wrapped in MFException below.
            final String version = ((AbstractMFModelConverter) modelConverter).readVersion(file);
            final String manualConversionHandlerClassName;
            try {
                // If the handler name cannot be resolved for this version, that means there is no
                // handler, not an error.
                manualConversionHandlerClassName = modelConverter.getManualConversionHandlerClassName(version);    
            } catch (Exception e) {
                return null;
            }
            // A null or empty name means this version needs no manual conversion.
            if (Strings.isNullOrEmpty(manualConversionHandlerClassName)) {
                return null;
            }
            final IManualModelConversionHandler.ManualModelConversionHandlerBuilder builder =
                    MFUIRegistry.getManualModelConversionHandlerBuilder(modelId);
            // A name without a registered builder is an error. The NullPointerException is wrapped
            // below.
            Preconditions.checkNotNull(builder, "Missing builder for model id %s", modelId);
            final IManualModelConversionHandler manualModelConversionHandler = 
                    Preconditions.checkNotNull(builder.build(manualConversionHandlerClassName));
            return new SpecialPreLoadingHandler(file.getProject(), manualModelConversionHandler);
        } catch (Exception exc) {
            // Any other failure, including the checks above, reaches the caller as MFException.
            throw new MFException(exc);
        }
    }

    
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                                  Instance Fields                                       *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/

    private final IProject project;
    private final IManualModelConversionHandler manualModelConversionHandler;
    private final boolean isSample;

    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                                     Constructors                                       *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/
    
    /**
     * Constructs a new {@link SpecialPreLoadingHandler}.
     * 
     * @param project the associated project
     * @param manualModelConversionHandler a non-null {@link IManualModelConversionHandler} to use 
     * for a manual conversion.
     * @throws IOException in case of I/O errors
     */
    private SpecialPreLoadingHandler(
            final IProject project,
            final IManualModelConversionHandler manualModelConversionHandler) throws IOException {
        super();
        this.project = Preconditions.checkNotNull(project);
        this.manualModelConversionHandler = Preconditions.checkNotNull(manualModelConversionHandler);
        // Evaluated once at construction; later changes to the project are not reflected by
        // isSample.
        this.isSample = this.manualModelConversionHandler.isSample(this.project);
    }
    
    /*----------------------------------------------------------------------------------------*
     *                                                                                        *
     *                                 Public Instance Methods                                *
     *                                                                                        *
     *----------------------------------------------------------------------------------------*/

    /**
     * Returns {@code true} if the model converter for the associated project is a sample one.
     * 
     * @return {@code true} if the model converter for the associated project is a sample one
     */
    public boolean isSample() {
        return this.isSample;
    }
    
    /**
     * Returns the associated project
     * 
     * @return the associated project
     */
    public IProject getProject() {
        return this.project;
    }
    
    /**
     * Returns the message associated to this instance.
     * 
     * @return the message associated to this instance
     */
    public String getMessage() {
        return this.manualModelConversionHandler.getMessage();
    }
    
    /**
     * Entry point to execute the special pre-loading stuffs.
     * @param editor the multi editor
     */
    public final void manage(final MFMultiEditor editor) {
        // Sample projects are converted without asking. Any other project is converted only when
        // continueToConvert returns true.
        if (!this.isSample()) {
            if (!this.manualModelConversionHandler.continueToConvert(this.getProject())) {
                return;
            }
        }
        this.manualModelConversionHandler.convert(this.getProject());
    }

}
