/*
 * Describes an image whose bytes come from a workspace file, read again each time image data is
 * requested. Equality and hash code follow the file, so two descriptors for the same file are
 * equal.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import com.google.common.base.Preconditions;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;

public final class WorkspaceFileImageDescriptor extends ImageDescriptor {

	private final IFile file;

	public WorkspaceFileImageDescriptor(IFile file) {
		Preconditions.checkNotNull(file);
		this.file = file;
	}

	@Override
	public ImageData getImageData() {
		Closer closer = Closer.create();
		try {
			// Registering the stream with the Closer lets the finally block close it on every
			// path.
			InputStream in = closer.register(file.getContents());
			return new ImageData(in);
		} catch (CoreException e) {
			// Workspace errors, and closing errors below, surface as SWTException. If closing
			// fails, that exception replaces any result or earlier exception.
			throw new SWTException(e.getLocalizedMessage());
		} finally {
			try {
				closer.close();
			} catch (IOException e) {
				throw new SWTException(e.getLocalizedMessage());
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof WorkspaceFileImageDescriptor)) {
			return false;
		}
		WorkspaceFileImageDescriptor other = (WorkspaceFileImageDescriptor) obj;
		return file.equals(other.file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
