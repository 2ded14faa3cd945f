/*
 * Default core contributor that contributes no preference store and ignores extension
 * configuration data, so a subclass overrides only the part it needs.
 */
package com.cyderex.commons.mf.contributors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class AbstractCoreContributor implements ICoreContributor {

        /* (non-Javadoc)
         * @see com.cyderex.commons.mf.contributors.ICoreContributor#getPreferenceStoreContributor()
         */
        public IPreferenceStoreContributor getPreferenceStoreContributor() {
                // Null tells callers that this contributor adds no preferences.
                return null;
        }

        public void setInitializationData(IConfigurationElement config,
                        String propertyName, Object data) throws CoreException {
                // do nothing
        }
        
        
}
