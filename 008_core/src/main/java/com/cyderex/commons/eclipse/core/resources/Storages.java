package com.cyderex.commons.eclipse.core.resources;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.cyderex.commons.eclipse.core.runtime.Statuses;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;

/**
 * Eclipse storage utils.
 */
public final class Storages {

	/**
	 * Utility class prevents instantiations.
	 */
	private Storages() {
	}
	
	/**
	 * Creates a new storage.
	 *
	 * @param name the name 
	 * @param source the content source 
	 *
	 * @return the new storage
	 */
	public static IStorage inputStreamStorage(String name, ByteSource source) {
		return new InputStreamStorage(name, source);
	}
	
	/**
	 * Creates a new storage from the specified {@link BundleEntry}.
	 * 
	 * @param entry the entry
	 *
	 * @return a new storage
	 */
	public static IStorage bundleEntryStorage(BundleEntry entry) {
		return new BundleEntryStorage(entry);
	}

	/**
	 * Converts the specified storage in a {@link ByteSource}.
	 *
	 * @param storage the storage to convert
	 *
	 * @return the byte source
	 */
	public static ByteSource newByteSource(final IStorage storage) {
		Preconditions.checkNotNull(storage);
		return new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				try {
					return storage.getContents();
				} catch (CoreException e) {
					// ByteSource.openStream may only throw IOException, so the CoreException is
					// wrapped, keeping it as the cause and its text as the message.
					IOException ioExc = new IOException(e.toString());
					ioExc.initCause(e);
					throw ioExc;
				}
			}
		};
	}
	
	/**
	 * Read-only storage over a bundle entry. It adapts only to Bundle and IPath and returns null
	 * for any other adapter type.
	 */
	private static final class BundleEntryStorage implements IStorage {

		private final BundleEntry entry;

		public BundleEntryStorage(BundleEntry entry) {
			// Fails fast on null, so every later call can rely on entry being set.
			Preconditions.checkNotNull(entry);
			this.entry = entry;
		}

		@Override
		public Object getAdapter(Class adapter) {
			if (adapter == Bundle.class) {
				return entry.getBundle();
			} else if (adapter == IPath.class) {
				return entry.getPath();
			} else {
				return null;
			}
		}

		@Override
		public InputStream getContents() throws CoreException {
			try {
				// Each call opens a new stream that the caller owns and must close.
				return FileLocator.find(entry.getBundle(), entry.getPath(), null).openStream();
			} catch (IOException e) {
				throw new CoreException(Statuses.getErrorStatus(e, null, null));
			}
		}

		@Override
		public IPath getFullPath() {
			return entry.getPath();
		}

		@Override
		public String getName() {
			// For example, the path "icons/add.png" gives the name "add.png".
			return entry.getPath().lastSegment();
		}

		@Override
		public boolean isReadOnly() {
			return true;
		}

		/**
		 * Storages over the same file of the same bundle are equal, so opening a bundle file again
		 * finds its open editor.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof BundleEntryStorage && ((BundleEntryStorage) obj).entry.equals(entry);
		}

		@Override
		public int hashCode() {
			return entry.hashCode();
		}

	}
	
	/**
	 * Read-only storage whose bytes are re-read from the source on every getContents call. It has
	 * no path and no adapters.
	 */
	private static final class InputStreamStorage implements IStorage {
		
		private final String name;
		private final ByteSource source;

		/**
		 * Creates a new input stream storage.
		 *
		 * @param name
		 * @param source
		 */
		public InputStreamStorage(String name, ByteSource source) {
			Preconditions.checkNotNull(name);
			Preconditions.checkNotNull(source);
			this.name = name;
			this.source = source;
		}

		@Override
		public Object getAdapter(Class adapter) {
			return null;
		}

		@Override
		public InputStream getContents() throws CoreException {
			try {
				return source.openStream();
			} catch (IOException e) {
				throw new CoreException(Statuses.getErrorStatus(e, null, null));
			}
		}

		@Override
		public IPath getFullPath() {
			return null;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isReadOnly() {
			return true;
		}
		
	}
	
}
