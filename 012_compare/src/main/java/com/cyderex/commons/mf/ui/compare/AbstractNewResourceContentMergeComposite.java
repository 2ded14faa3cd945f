/*
 * Base composite for content merge panels that turns a compare input element into a parsed model
 * root plus the project it belongs to. readModel reads the element's stream with the model
 * persister registered under the compare manager's model id. It then lets the manager post-process
 * the root and returns both in an immutable ReadModelInfo. Subclasses reach the manager through
 * getCompareManager.
 */
package com.cyderex.commons.mf.ui.compare;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IResourceProvider;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractNewResourceContentMergeComposite extends Composite {

	/**
	 * Value pair whose equality and hash combine root and project, so two reads with equal roots
	 * for the same project compare equal.
	 */
	public static final class ReadModelInfo{
		public final IMFRootElement root;
		public final IProject project;
		private ReadModelInfo(IMFRootElement root, IProject project) {
			// These checks throw NullPointerException on null; inside readModel that exception is
			// caught, so a missing project makes readModel return null.
			this.root = Preconditions.checkNotNull(root);
			this.project = Preconditions.checkNotNull(project);
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ReadModelInfo) {
				ReadModelInfo other = (ReadModelInfo) obj;
				return Objects.equal(root, other.root)
						&& Objects.equal(project, other.project);
			}
			return false;
		}
		@Override
		public int hashCode() {
			return Objects.hashCode(root, project);
		}
	}
	
	private final IMFCompareManager<?> compareManager;
	
	public AbstractNewResourceContentMergeComposite(Composite parent,
			int style, IMFCompareManager<?> compareManager) {
		// The style argument is ignored: the border style is always used, and the parent's
		// background is copied.
		super(parent, SWT.BORDER);
		setBackground(parent.getBackground());
		this.compareManager = compareManager;
	}

	
	protected final IMFCompareManager<?> getCompareManager(){
		return compareManager;
	}

	
	protected final ReadModelInfo readModel(CompareConfiguration compareConfiguration, ITypedElement element){
		if(element instanceof IStreamContentAccessor){
			try {
				IMFRootElement root = null;
				IFile file = null;
				if(element instanceof IResourceProvider){
					IResource resource = ((IResourceProvider)element).getResource();
					if(resource instanceof IFile){
						file = (IFile) resource;
					}
				}
				// The project comes from the workspace file when the element provides one,
				// otherwise from the LEFT_PROJECT property of the compare configuration.
				IProject project = file != null? file.getProject():null;
				if(project == null){
					project = (IProject) compareConfiguration.getProperty("LEFT_PROJECT");
				}
				IStreamContentAccessor streamContentAccessor = (IStreamContentAccessor) element;
				String modelId = compareManager.getModelId();
				root = MFRegistry.getModelPersister(modelId).readModel(streamContentAccessor.getContents(), null);
				// The boolean result is ignored, so the root is returned even when the manager
				// reports false.
				compareManager.handleReadModel(root);
				return new ReadModelInfo(root, project);
			} catch (Throwable e) {
				Logs.logError(e, "Unable to parse project", MFComparePlugin.getDefault().getBundle());
			}
		}		
		// Elements that cannot supply a content stream also yield null.
		return null;
		
	}
}
