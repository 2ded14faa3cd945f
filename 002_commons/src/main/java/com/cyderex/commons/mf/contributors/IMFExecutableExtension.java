/*
 * Extension contract that adds an integer priority to configurable extensions.
 */
package com.cyderex.commons.mf.contributors;

import org.eclipse.core.runtime.IExecutableExtension;

public interface IMFExecutableExtension extends IExecutableExtension {
	int getPriority();
}
