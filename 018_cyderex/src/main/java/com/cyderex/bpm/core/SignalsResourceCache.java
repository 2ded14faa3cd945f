package com.cyderex.bpm.core;

import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalPersister;
import com.cyderex.commons.startup.commons.resources.AbstractMFCachedResource;
import com.cyderex.commons.startup.commons.resources.AbstractMFResourceCache;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;

/**
 * The signal files (*.signal) of the workspace by the uuid of their signal.
 */
public final class SignalsResourceCache extends AbstractMFResourceCache<Signal, SignalsResourceCache.SignalCachedResource> {

	public static final SignalsResourceCache INSTANCE = new SignalsResourceCache();

	private SignalsResourceCache() {
		super("signal"); //$NON-NLS-1$
	}

	/**
	 * The uuid of the file's signal. A file that cannot be read fails here; the cache logs it and
	 * registers the file without ids.
	 */
	@Override
	protected CachedResourceIds readIds(IFile file) {
		InputStream in = null;
		try {
			in = file.getContents(true);
			return new CachedResourceIds(new SAXReader().read(in).getRootElement().attributeValue("uuid")); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the ids of " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	protected SignalCachedResource createMFCachedResource(IFile file) {
		return new SignalCachedResource(file);
	}

	/**
	 * One signal file and its signal, read again after the file changes.
	 */
	public static final class SignalCachedResource extends AbstractMFCachedResource<Signal> {

		public SignalCachedResource(IFile file) {
			super(file);
		}

		public String getMainId() {
			return doGetMainId();
		}

		@Override
		protected _Model<Signal> retrieveModel() {
			IFile file = getFile();
			if (file == null || !file.isAccessible()) {
				return null;
			}
			try {
				return new _Model<Signal>(SignalPersister.loadSignal(file).first, true) {
					@Override
					public boolean isObsolete() {
						return false;
					}
				};
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
