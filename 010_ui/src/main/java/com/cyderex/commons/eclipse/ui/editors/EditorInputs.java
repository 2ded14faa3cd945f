package com.cyderex.commons.eclipse.ui.editors;

import com.google.common.io.ByteSource;
import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.commons.eclipse.core.resources.Storages;

import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * Read-only editor inputs over storages.
 */
public final class EditorInputs {

	private EditorInputs() {
	}

	/**
	 * An input named {@code name} whose contents are read from the source.
	 */
	public static IStorageEditorInput inputStreamStorageEditorInput(String name, ByteSource source) {
		return new StorageEditorInput(Storages.inputStreamStorage(name, source));
	}

	/**
	 * An input over a file of a bundle.
	 */
	public static IStorageEditorInput bundleEntryStorageEditorInput(BundleEntry entry) {
		return new StorageEditorInput(Storages.bundleEntryStorage(entry));
	}

	/**
	 * Editor input of a storage; two inputs are equal when their storages are the same.
	 */
	private static final class StorageEditorInput implements IStorageEditorInput {

		private final IStorage storage;

		StorageEditorInput(IStorage storage) {
			this.storage = storage;
		}

		@Override
		public IStorage getStorage() {
			return storage;
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			return PlatformUI.isWorkbenchRunning()
					? PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(storage.getName())
					: null;
		}

		@Override
		public String getName() {
			return storage.getName();
		}

		@Override
		public IPersistableElement getPersistable() {
			return null;
		}

		@Override
		public String getToolTipText() {
			return storage.getFullPath() != null ? storage.getFullPath().toString() : storage.getName();
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return storage.getAdapter(adapter);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof StorageEditorInput && ((StorageEditorInput) obj).storage.equals(storage);
		}

		@Override
		public int hashCode() {
			return storage.hashCode();
		}
	}
}
