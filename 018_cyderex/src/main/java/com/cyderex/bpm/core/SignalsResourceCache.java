/*
 * Cache for the "signal" extension, keyed by the root element's uuid through the default idsOf.
 * SignalPersister.loadSignal reads each file's model, and only the first value of the returned
 * pair is kept.
 */
package com.cyderex.bpm.core;

import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalPersister;

import org.eclipse.core.resources.IFile;

/**
 * The signal files (*.signal) of the workspace by the uuid of their signal.
 */
public final class SignalsResourceCache extends BPMFileResourceCache<Signal, SignalsResourceCache.SignalCachedResource> {

	public static final SignalsResourceCache INSTANCE = new SignalsResourceCache();

	private SignalsResourceCache() {
		super("signal"); //$NON-NLS-1$
	}

	@Override
	protected SignalCachedResource createMFCachedResource(IFile file) {
		return new SignalCachedResource(file);
	}

	/**
	 * One signal file and its signal, read again after the file changes.
	 */
	public static final class SignalCachedResource extends FileCachedResource<Signal> {

		public SignalCachedResource(IFile file) {
			super(file);
		}

		@Override
		protected Signal load(IFile file) throws Exception {
			// A failing load surfaces as IllegalStateException from FileCachedResource.
			return SignalPersister.loadSignal(file).first;
		}
	}
}
