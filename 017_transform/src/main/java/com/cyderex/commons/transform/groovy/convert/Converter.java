package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Converts template source texts and Groovy scripts. Conversion can be
 * customized by registering original and converted tag handlers and
 * {@link GroovyIssueFinder}s; each {@link Conversion conversion} is created
 * with the issue finders registered at that moment.
 */
public final class Converter {
	/**
	 * Read once, when the class is loaded. Tracing is on only if the system property named after
	 * this class plus ".trace" is exactly "true" at that time; later changes have no effect.
	 */
	private static final boolean TRACE =
		"true".equals(System.getProperty(Converter.class.getName() + ".trace"));

	private static final OutputFormat OUTPUT_FORMAT =
		new OutputFormat(true);

	/**
	 * Guards both tag handler tables and both cached workers. Any change to a table must clear
	 * templateWorker so the next template conversion builds a worker from the new handlers.
	 */
	private final Object workerConfigLock = new Object();

	private final Table<String, String, TagHandler> originalTagHandlers =
		HashBasedTable.create();

	private final Table<String, String, TagHandler> convertedTagHandlers =
		HashBasedTable.create();

	/**
	 * Keeps registration order, which is the order finders are collected in; registering an equal
	 * finder twice has no effect. Guarded by its own monitor, not by workerConfigLock.
	 */
	private final Set<GroovyIssueFinder> issueFinders = Sets.newLinkedHashSet();

	@Nullable
	private TemplateSourceWorker templateWorker = null;

	@Nullable
	private ScriptSourceWorker scriptWorker = null;

	/**
	 * Registers the specified tag handler as an <em>original</em> handler.
	 * There may be only one original handler for tags with the same prefix
	 * and name.
	 *
	 * @throws IllegalStateException if an original handler for tags with the
	 * same prefix and name is already registered
	 */
	public void addOriginalTagHandler(TagHandler tagHandler) {
		String prefix = tagHandler.getPrefix();
		String name = tagHandler.getName();
		synchronized (workerConfigLock) {
			Preconditions.checkState(
				!originalTagHandlers.contains(prefix, name),
				"There is already an original tag handler for tags with prefix '%s' and name '%s'",
				prefix, name);
			originalTagHandlers.put(prefix, name, tagHandler);
			// Drops the cached worker so later conversions see the new handler; conversions
			// already created keep the old one.
			templateWorker = null;
		}
	}

	/**
	 * Removes an original tag handler.
	 * If the tag handler is currently registered, it is removed; otherwise,
	 * this does nothing.
	 */
	public void removeOriginalTagHandler(TagHandler tagHandler) {
		String prefix = tagHandler.getPrefix();
		String name = tagHandler.getName();
		synchronized (workerConfigLock) {
			// Identity comparison: a different handler registered under the same prefix and name
			// is left in place.
			if (originalTagHandlers.get(prefix, name) == tagHandler) {
				originalTagHandlers.remove(prefix, name);
				templateWorker = null;
			}
		}
	}

	/**
	 * Registers the specified tag handler as a <em>converted</em> handler.
	 * There may be only one converted handler for tags with the same prefix
	 * and name.
	 *
	 * @throws IllegalStateException if a converted handler for tags with the
	 * same prefix and name is already registered
	 */
	public void addConvertedTagHandler(TagHandler tagHandler) {
		String prefix = tagHandler.getPrefix();
		String name = tagHandler.getName();
		synchronized (workerConfigLock) {
			Preconditions.checkState(
				!convertedTagHandlers.contains(prefix, name),
				"There is already a converted tag handler for tags with prefix '%s' and name '%s'",
				prefix, name);
			convertedTagHandlers.put(prefix, name, tagHandler);
			templateWorker = null;
		}
	}

	/**
	 * Removes a converted tag handler.
	 * If the tag handler is currently registered, it is removed; otherwise,
	 * this does nothing.
	 */
	public void removeConvertedTagHandler(TagHandler tagHandler) {
		String prefix = tagHandler.getPrefix();
		String name = tagHandler.getName();
		synchronized (workerConfigLock) {
			if (convertedTagHandlers.get(prefix, name) == tagHandler) {
				convertedTagHandlers.remove(prefix, name);
				templateWorker = null;
			}
		}
	}

	/**
	 * Registers the specified Groovy issue finder.
	 *
	 * @param issueFinder the finder to be registered, not null
	 * @throws NullPointerException if {@code issueFinder == null}
	 */
	public void addIssueFinder(GroovyIssueFinder issueFinder) {
		Preconditions.checkNotNull(issueFinder);
		synchronized (issueFinders) {
			issueFinders.add(issueFinder);
		}
	}

	/**
	 * Removes the specified Groovy issue finder.
	 * If the issue finder is not currently registered, this method does nothing.
	 *
	 * @param issueFinder the finder to be removed, not null
	 * @throws NullPointerException if {@code issueFinder == null}
	 */
	public void removeIssueFinder(GroovyIssueFinder issueFinder) {
		Preconditions.checkNotNull(issueFinder);
		synchronized (issueFinders) {
			issueFinders.remove(issueFinder);
		}
	}

	/**
	 * A read-only live view, not a snapshot: later registrations and removals show through it.
	 */
	public Collection<GroovyIssueFinder> getIssueFinders() {
		return Collections.unmodifiableSet(issueFinders);
	}

	public Conversion convertTemplate(String originalText) {
		return new TemplateConversion(
			originalText,
			collectTemplateIssueFinders(),
			createTemplateWorker());
	}

	/**
	 * The ScriptIssueFinder test comes first, so a finder implementing both subtypes is skipped
	 * for templates. Plain GroovyIssueFinders are wrapped in an adapter.
	 */
	private Collection<TemplateIssueFinder> collectTemplateIssueFinders() {
		ImmutableList.Builder<TemplateIssueFinder> list = ImmutableList.builder();
		synchronized (issueFinders) {
			for (GroovyIssueFinder issueFinder : issueFinders) {
				if (issueFinder instanceof ScriptIssueFinder)
					continue;
				if (issueFinder instanceof TemplateIssueFinder)
					list.add((TemplateIssueFinder) issueFinder);
				else
					list.add(new TemplateIssueFinderAdapter(issueFinder));
			}
		}
		// An immutable snapshot, so finders registered after this call do not affect the returned
		// conversion.
		return list.build();
	}

	public Conversion convertScript(String originalText) {
		return new ScriptConversion(
			originalText,
			collectScriptIssueFinders(),
			createScriptWorker());
	}

	/**
	 * The TemplateIssueFinder test comes first, so a finder implementing both subtypes is also
	 * skipped for scripts and is therefore never used.
	 */
	private Collection<ScriptIssueFinder> collectScriptIssueFinders() {
		ImmutableList.Builder<ScriptIssueFinder> list = ImmutableList.builder();
		synchronized (issueFinders) {
			for (GroovyIssueFinder issueFinder : issueFinders) {
				if (issueFinder instanceof TemplateIssueFinder)
					continue;
				if (issueFinder instanceof ScriptIssueFinder)
					list.add((ScriptIssueFinder) issueFinder);
				else
					list.add(new ScriptIssueFinderAdapter(issueFinder));
			}
		}
		return list.build();
	}

	/**
	 * Built lazily and reused by every template conversion until a tag handler change clears it.
	 */
	private TemplateSourceWorker createTemplateWorker() {
		synchronized (workerConfigLock) {
			if (templateWorker == null)
				templateWorker = new TemplateSourceWorker(
					originalTagHandlers,
					convertedTagHandlers,
					OUTPUT_FORMAT);
			return templateWorker;
		}
	}

	/**
	 * Never cleared, since it does not depend on any tag handler.
	 */
	private ScriptSourceWorker createScriptWorker() {
		synchronized (workerConfigLock) {
			if (scriptWorker == null)
				scriptWorker = new ScriptSourceWorker(OUTPUT_FORMAT);
			return scriptWorker;
		}
	}

	static boolean isTraceEnabled() {
		return TRACE;
	}
	
	static void trace(String message, Object ... args) {
		if (!TRACE)
			return;
		// The message is formatted before splitting, so '%' in it must be escaped. Every line gets
		// the prefix, whatever its terminator: "a\r\nb" prints "[Converter] a" and "[Converter]
		// b".
		for (String line : Splitter.onPattern("\r\n|\r|\n").split(String.format(message, args)))
			System.out.println("[Converter] " + line);
	}
	
}
