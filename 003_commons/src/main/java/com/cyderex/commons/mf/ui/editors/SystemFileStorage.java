package com.cyderex.commons.mf.ui.editors;

import java.io.InputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Assert;

/**
 * Storage for an external file.
 * 
 * 
 */

public class SystemFileStorage implements IStorage {
	
	/*-------------------------------------------------------------------------------------------*
	 *																							 *
	 *    									  instance methods 				 					 * 
	 *    						(methods declared by IStorage interface)						 *
	 *																							 *
	 *-------------------------------------------------------------------------------------------*/

	private IFileStore fFileStore;
	private IPath fFullPath;
	private boolean forceReadOnly;
	
	/**
	 * Creates a new instance with the given file store.
	 * @param fileStore file store of the new instance
	 * @param forceReadOnly flag used to be sure that the model is opened as read-only.
	 */
	public SystemFileStorage(final IFileStore fileStore, final boolean forceReadOnly) {
		Assert.isNotNull(fileStore);
		// Only local "file" scheme stores are accepted; getFullPath builds the path from the URI's
		// path part.
		Assert.isTrue("file".equals(fileStore.getFileSystem().getScheme()));
		this.forceReadOnly = forceReadOnly;
		fFileStore= fileStore;
	}

    /*
     * MF_CHECK_STYLE__OFF - Suppress the checks to avoid:
     *  -  "Hides a field" error
     *  -  "A type definition is not allowed here"
     */

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("hiding")
    public Object getAdapter(Class adapter) {
        // No adapters are provided for any type.
        return null;
    }

    /*
     * MF_CHECK_STYLE__ON
     */
    
    /**
	 * {@inheritDoc}
	 */ 
	public InputStream getContents() throws CoreException {
		// Each call opens a new stream, which the caller must close.
		return fFileStore.openInputStream(EFS.NONE, null);
	}

	/**
	 * {@inheritDoc}
	 */ 
	public IPath getFullPath() {
		// Computed on first use and cached, because the store never changes after construction.
		if (fFullPath == null)
			fFullPath= new Path(fFileStore.toURI().getPath());
		return fFullPath;
	}

	/**
	 * {@inheritDoc}
	 */ 
	public String getName() {
		return fFileStore.getName();
	}

	/**
	 * {@inheritDoc}
	 */ 
	public boolean isReadOnly() {
		// A forced read-only flag wins over the file's own attribute.
		if (forceReadOnly) {
			return true;
		}
		// The file info is fetched on every call, so a change to the read-only attribute on disk
		// is seen.
		return fFileStore.fetchInfo().getAttribute(EFS.ATTRIBUTE_READ_ONLY);
	}
}
