/*
 * Hides where the runtime's resources are stored, so callers open them by path alone.
 */
package com.cyderex.rtx;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the runtime's resources (descriptors, configuration) by path; null when missing.
 */
public interface RTXResourceLocator {

	InputStream getInputStream(String resourcePath) throws IOException;
}
