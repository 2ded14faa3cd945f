/*
 * Caches the root model of a workspace file, typed to a given model class. Loading prefers the
 * model the plugin already holds. Failing that, it parses the file with the persister registered
 * for the model id and marks the result weak. A weak entry reports itself obsolete once the plugin
 * holds a loaded model for that file, so the cache can switch to the shared instance.
 */
package com.cyderex.commons.mf.ui.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.resources.AbstractMFCachedResource;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;

@SuppressWarnings("javadoc")
public class MFCachedResource<M extends IMFRootElement> extends AbstractMFCachedResource<M> {
	private final String modelId;
	private final Class<M> mType;

	public MFCachedResource(IFile file, String modelId, Class<M> mType) {
		super(file);
		this.modelId = modelId;
		// A blank model id or a null type fails the assertion at construction time.
		Assert.isTrue(StringUtils.isNotBlank(modelId));
		this.mType = mType;
		Assert.isNotNull(mType);
	}

	@Override
	protected final _Model<M> retrieveModel() {
		return getModelOrCreate(getFile(), modelId, mType);
	}
		
	/**
	 * An inaccessible or null file yields null rather than an empty model.
	 */
	private final static <M> _Model<M> getModelOrCreate(final IFile file, final String modelId, Class<M> mType) {
		if(file != null && file.isAccessible()) {
			IMFRootElement rootElement = MFPlugin.getDefault().getModel(file);
			final boolean isWeak = rootElement == null;
			if(isWeak){
				try {
					// Parse failures are logged and leave rootElement null.
					rootElement = MFRegistry.getModelPersister(modelId).readModel(file, null).rootElement;
				} catch (Throwable e) {
					Logs.logError(e, "Unable to parse the project file '"+file+"' for model id '"+modelId+"'", MFPlugin.getDefault().getBundle());
				}
			}
			M m = null;
			try {
				// A type mismatch is logged, and the wrapper then holds null.
				m = WRUIStartupPlugin.typeCheck(rootElement, mType);
			} catch (Throwable e) {
				Logs.logError(e, MFPlugin.getDefault().getBundle());
			}
			return new _Model<M>(m, isWeak) {
				@Override
				public boolean isObsolete() {
					// Only weak models can become obsolete, and only once the plugin holds a model
					// for the still-accessible file.
					if(!isWeak()) {
						return false;
					}
					if(file != null && file.isAccessible()) {
						IMFRootElement currentRoot = MFPlugin.getDefault().getModel(file);
						if(currentRoot != null) {
							return true;
						}
						return false;
					}
					return false;
				}
			};
		}
		return null;
	}
}
