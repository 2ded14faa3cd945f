package com.cyderex.commons.base;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A safe version of {@link ThreadLocal}.<br>
 * <p>
 * It has the following contracts:
 * <ul>
 * <li>it can be initialized with a meaningful label used for debugging</li>
 * <li>it can be traced if requested by setting the following system
 * property: <br>
 * <code>com.cyderex.commons.base.SafeThreadLocal.trace=true</code></li>
 * <li>it can be cleaned by calling
 * {@link #cleanupCurrentThread()}</li>
 * </ul>
 * </p>
 * @param <T> the managed type of elements.
 */
public class SafeThreadLocal<T> extends ThreadLocal<T> {

	/** Whether the thread local should be traced. */
	private static final boolean TRACE = "true"
			.equals(System.getProperty(SafeThreadLocal.class.getName()
					+ ".trace"));

	/** Classes that have tracing calls. */
	private static final Set<String> UNTRACED_CLASS_NAMES = ImmutableSet.of(
			SafeThreadLocal.class.getName(), ThreadLocal.class.getName());

	/** Pattern matching classes in own library using this object. */
	private static final Pattern OWN_CLASS_NAMES_PATTERN = Pattern
			.compile("^com\\.cyderex\\..+$");

	/** Collection of {@link SafeThreadLocal} instances, weakly wrapped. */
	private static final Map<SafeThreadLocal<?>, Boolean> INSTANCES = new WeakHashMap<SafeThreadLocal<?>, Boolean>();

	/** The label associated to the stack trace. */
	private final String label;

	/**
	 * Create a {@link SafeThreadLocal} with the given label.
	 * @param label the label for the stacktrace. Cannot be null nor empty.
	 */
	public SafeThreadLocal(String label) {
		// A null label throws NullPointerException; a blank one throws IllegalArgumentException.
		Preconditions.checkNotNull(label);
		Preconditions.checkArgument(!StringUtils.isBlank(label),
				"Label is blank or empty");
		this.label = label;
		// WeakHashMap is not thread-safe, so every access locks it; its weak keys let unreachable
		// instances drop out.
		synchronized (INSTANCES) {
			INSTANCES.put(this, Boolean.TRUE);
		}
	}

	@Override
	public void set(T value) {
		trace("Setting");
		super.set(value);
	}

	@Override
	protected T initialValue() {
		// ThreadLocal calls this on a thread's first get with no value set, including after
		// remove.
		trace("Initializing");
		return super.initialValue();
	}

	@Override
	public void remove() {
		trace("Removing");
		super.remove();
	}

	private void trace(String message) {
		// TRACE is read once at class load; setting the property later has no effect.
		if (!TRACE) {
			return;
		}
		try {
			Thread t = Thread.currentThread();
			String threadName = t.getName();
			StackTraceElement stackFrame = null;
			StackTraceElement outerStackFrame = null;
			// stackFrame keeps the first frame whose class is outside UNTRACED_CLASS_NAMES;
			// outerStackFrame keeps the last matching com.cyderex frame.
			for (StackTraceElement ste : t.getStackTrace()) {
				if (stackFrame == null
						&& !UNTRACED_CLASS_NAMES.contains(ste.getClassName())) {
					stackFrame = ste;
				}
				if (OWN_CLASS_NAMES_PATTERN.matcher(ste.getClassName())
						.matches()) {
					outerStackFrame = ste;
				}
			}
			// The class loader's identity hash tells apart copies of this class loaded by
			// different loaders.
			long classloaderId = System.identityHashCode(getClass()
					.getClassLoader());
			System.out.println(String.format(
					"[%s] (%s)(%s) %s >> %s - %s",
					label, classloaderId, threadName,
					outerStackFrame, stackFrame,
					message));
		} catch (Throwable e) {
			// ignore
		}
	}

	@Override
	public String toString() {
		return new StringBuilder("[").append(label).append("] ")
				.append(super.toString()).toString();
	}

	/**
	 * Cleanup the current thread by calling {@link #remove()} on every {@link SafeThreadLocal} initialized. 
	 */
	public static void cleanupCurrentThread() {
		// Only the calling thread's values are removed; other threads keep theirs. The lock is
		// held throughout.
		synchronized (INSTANCES) {
			for (SafeThreadLocal<?> tl : INSTANCES.keySet()) {
				if (tl != null) {
					tl.remove();
				}
			}
		}
	}

}
