/*
 * Stand-in for org.eclipse.jface.util.Assert, which JFace dropped after 3.x: GEF/Draw2d 3.2.100, the only
 * GEF 3 build on Maven Central, still calls it. It has the forms GEF calls and hands on to
 * org.eclipse.core.runtime.Assert, which does the checking.
 */
package org.eclipse.jface.util;

public final class Assert {

	private Assert() {
	}

	public static void isNotNull(Object object) {
		org.eclipse.core.runtime.Assert.isNotNull(object);
	}

	public static void isNotNull(Object object, String message) {
		org.eclipse.core.runtime.Assert.isNotNull(object, message);
	}

	/**
	 * A false expression here throws org.eclipse.core.runtime.AssertionFailedException, not the
	 * nested exception type that JFace's own Assert declared.
	 */
	public static boolean isTrue(boolean expression) {
		return org.eclipse.core.runtime.Assert.isTrue(expression);
	}

	public static boolean isTrue(boolean expression, String message) {
		return org.eclipse.core.runtime.Assert.isTrue(expression, message);
	}
}
