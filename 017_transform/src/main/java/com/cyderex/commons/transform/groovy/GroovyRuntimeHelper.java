/*
 * Turns exception stack traces from Groovy script runs into simplified EvaluateStackTraceElement
 * lists, one per throwable in the cause chain. Frames of classes loaded by the script's
 * GroovyClassLoader2 are renamed after their source file. Their lines are mapped back through the
 * class's SourceDebugInfo and relocation map. Runs of Groovy runtime and reflection frames that
 * start at a few dispatch classes are removed. This only happens when that loader has the debug
 * stratum enabled; otherwise, or on any failure, the result is an empty map.
 */
package com.cyderex.commons.transform.groovy;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

final class GroovyRuntimeHelper {
	
	static final String SCRIPT_MAIN_METHOD_NAME = "run";
	
	static final String CLOSURE_METHOD_NAME = "doCall";
	
	/**
	 * Maps each dispatch class name to the pattern of frames removed after it during filtering.
	 */
	private static final Map<String,Pattern> FILTERED_CLASSES;

	private static final Pattern BASE_DIRECTORY_NAME_PATTERN;

	private static final List<String> BASE_CHILD_FILE_NAMES;
	
	static {
		// Matches class names inside the listed packages, or generated names containing
		// _TemplateHelper_template_ followed by digits.
		Pattern packagePattern = Pattern.compile("(?:" +
				"com\\.cyderex\\.commons\\.transform\\.groovy|" +
				"com\\.cyderex\\.commons\\.base\\.reflect|" +
				"org\\.codehaus\\.groovy|" +
				"groovy\\.lang|" +
				"java\\.lang\\.reflect|" +
				"sun\\.reflect)" +
		"\\..+|.+?_TemplateHelper_template_\\d+.+");
		ImmutableMap.Builder<String,Pattern> map = ImmutableMap.builder();
		map.put("org.codehaus.groovy.runtime.ScriptBytecodeAdapter", packagePattern);
		map.put("org.codehaus.groovy.runtime.callsite.AbstractCallSite", packagePattern);
		map.put("org.codehaus.groovy.runtime.callsite.PogoMetaClassSite", packagePattern);
		map.put("groovy.lang.Closure", packagePattern); 
		FILTERED_CLASSES = map.build();
		
		// A directory with one of these names counts as a base for relative paths.
		BASE_DIRECTORY_NAME_PATTERN = Pattern.compile("com\\.cyderex\\..+|WEB-INF");
		
		ImmutableList.Builder<String> list = ImmutableList.builder();
		list.add(".project");
		list.add("bin");
		list.add("src");
		BASE_CHILD_FILE_NAMES = list.build();
	}

	private GroovyRuntimeHelper() {
	}

	static GroovyClassLoader2 retrieveClassLoader(Class<?> scriptClass) {
		// Script classes are expected to be loaded by a child of the GroovyClassLoader2; any other
		// parent gives null.
		Object cl = scriptClass.getClassLoader().getParent();
		if (cl instanceof GroovyClassLoader2) {
			return (GroovyClassLoader2)cl;
		} else {
			return null;
		}
	}

	static Map<Throwable,List<EvaluateStackTraceElement>> computeSimplifiedStackTraces(Throwable e, Class<?> scriptClass) {
		return computeSimplifiedStackTraces(e, null, scriptClass);
	}
	
	static Map<Throwable,List<EvaluateStackTraceElement>> computeSimplifiedStackTraces(Throwable e, Class<?> stopExceptionType, Class<?> scriptClass) {
		try {
			GroovyClassLoader2 classLoader = retrieveClassLoader(scriptClass);
			if (classLoader != null && classLoader.isDebugStratumEnabled()) {
				Map<Throwable,List<EvaluateStackTraceElement>> stackTraceInfos = Maps.newHashMap();
				doComputeSimplifiedStackTrace(e, stopExceptionType, stackTraceInfos, classLoader);
				return Collections.unmodifiableMap(stackTraceInfos);
			}
		} catch (Throwable failure) {
			failure.printStackTrace();
		}
		return Collections.emptyMap();
	}
	
	private static void doComputeSimplifiedStackTrace(Throwable e, Class<?> stopExceptionType, Map<Throwable,List<EvaluateStackTraceElement>> stackTraceInfos, GroovyClassLoader2 cl) {
		stackTraceInfos.put(e, doComputeSimplifiedOwnStackTrace(e, cl));
		Throwable cause = e.getCause();
		if (cause != null) {
			// The walk stops before the first cause of stopExceptionType, so that cause and all
			// deeper ones get no entry.
			if (stopExceptionType == null || !stopExceptionType.isInstance(cause)) {
				doComputeSimplifiedStackTrace(cause, stopExceptionType, stackTraceInfos, cl);
			}
		}
	}
	
	private static List<EvaluateStackTraceElement> doComputeSimplifiedOwnStackTrace(Throwable e, GroovyClassLoader2 cl) {
		List<EvaluateStackTraceElement> newTrace = Lists.newArrayList();
		StackTraceElement[] trace = e.getStackTrace();
		for (int i = 0; i < trace.length; i++) {
			StackTraceElement ste = trace[i];
			Class<?> scriptClass = cl.getLoadedClass(ste.getClassName());
			ClassInfo classInfo;
			// Frames of loaded script classes that have class info are translated, and dropped
			// when the mapped line is not positive. All other frames are kept unchanged.
			if (scriptClass != null && (classInfo = cl.getClassInfo(scriptClass)) != null) {
				EvaluateStackTraceElement steInfo = createSimplifiedStackTraceInfo(ste, classInfo);
				if (steInfo.getLineNumber() > 0) {
					newTrace.add(steInfo);
				}
			} else {
				newTrace.add(new EvaluateStackTraceElement(ste));
			}
		}

		// walk from the bottom, dropping filtered frames and the runtime frames that follow them
		Pattern filterPattern = null;
		ListIterator<EvaluateStackTraceElement> iter = newTrace.listIterator(newTrace.size());
		while (iter.hasPrevious()) {
			EvaluateStackTraceElement steInfo = iter.previous();
			// Example: for a trace of script frame, sun.reflect frame, Closure.call, caller, the
			// walk keeps the caller, then removes Closure.call and arms its pattern. It removes
			// the sun.reflect frame, then keeps the script frame and disarms. The frame that ends
			// a run is not checked as a new key.
			if (filterPattern == null) {
				filterPattern = FILTERED_CLASSES.get(steInfo.getClassName());
				if (filterPattern != null) {
					iter.remove();
				}
			} else {
				if (filterPattern.matcher(steInfo.getClassName()).matches()) {
					iter.remove();
				} else {
					filterPattern = null;
				}
			}
		}

		return Collections.unmodifiableList(newTrace);
	}

	private static EvaluateStackTraceElement createSimplifiedStackTraceInfo(StackTraceElement ste, ClassInfo classInfo) {
		SourceDebugInfo sdi = classInfo.getSourceDebugInfo();
		if (sdi == null) {
			return new EvaluateStackTraceElement(ste);
		}
		String sourceFilePath = sdi.getFilePath();
		File sourceFile = new File(sourceFilePath);
		String relativeFilePath = computeRelativeFilePath(sourceFile);
		// Separators become '/' and dots '_', so a relative path scripts/job.groovy yields the
		// class name scripts/job_groovy.
		String declaringClass = StringUtils.replaceChars(StringUtils.replace(relativeFilePath, SystemUtils.FILE_SEPARATOR, "/"), '.', '_');
		String methodName = ste.getMethodName();
		// Generated method names are replaced: run on the main class shows as <main>, and doCall
		// on a closure class shows as the closure name in angle brackets.
		if (classInfo instanceof ClassInfo.MainClassInfo) {
			if (SCRIPT_MAIN_METHOD_NAME.equals(methodName)) {
				methodName = "<main>";
			}
		} else if (classInfo instanceof ClassInfo.RelatedClassInfo) {
			ClassInfo.RelatedClassInfo relatedClassInfo = (ClassInfo.RelatedClassInfo)classInfo;
			String closureName = relatedClassInfo.getClosureName();
			if (CLOSURE_METHOD_NAME.equals(methodName)) {
				methodName = new StringBuilder("<").append(closureName).append(">").toString();
			}
		}
		String fileName = StringUtils.substringAfterLast(sourceFilePath, SystemUtils.FILE_SEPARATOR);
		int lineNumber;
		if (ste.getLineNumber() > 0) {
			lineNumber = sdi.getRelocationMap().computeTargetSpan(ste.getLineNumber() - 1).getLine() + 1;
		} else {
			lineNumber = ste.getLineNumber();
		}
		return new EvaluateStackTraceElement(declaringClass, methodName, fileName, lineNumber, ste.getClassName(), sourceFile);
	}

	static String computeRelativeFilePath(File file) {
		// Paths that are not existing files are shortened by name matching alone.
		if (!file.isFile()) {
			return computeRelativeFilePath(file.getAbsolutePath());
		}
		try {
			File baseFile = file;
			// Climbs the parents until one is named like a base directory or contains .project,
			// bin or src. Example: for /work/p/src/a/b.groovy, with only /work/p holding src, the
			// base is /work/p and the result is src/a/b.groovy.
			search:
			while ((baseFile = baseFile.getParentFile()) != null
					&& !BASE_DIRECTORY_NAME_PATTERN.matcher(baseFile.getName()).matches()) {
				for (String baseChildFileName : BASE_CHILD_FILE_NAMES) {
					if (new File(baseFile, baseChildFileName).exists()) {
						break search;
					}
				}
			}
			if (baseFile != null) {
				int baseLength = StringUtils.removeEnd(baseFile.getCanonicalPath(), File.separator).length();
				// Both paths are canonical so the prefix lengths agree. The +1 skips the separator
				// after the base (a root's path ends with it, so it is cut off above).
				return file.getCanonicalPath().substring(baseLength + 1);
			}
		} catch (IOException de) {
			return computeRelativeFilePath(file.getAbsolutePath());
		}
		// Reached only when the climb passes the root without finding a base, leaving just the
		// file name.
		return file.getName();
	}
	
	/**
	 * Unlike the File variant, this keeps the matching base name: /srv/WEB-INF/t/a.gtmpl becomes
	 * WEB-INF/t/a.gtmpl with the platform separator. With no match, only the last name is
	 * returned.
	 */
	private static String computeRelativeFilePath(String filePath) {
		String[] names = StringUtils.splitByWholeSeparator(filePath, SystemUtils.FILE_SEPARATOR);
		for (int i = names.length - 1; i >= 0; i--) {
			if (BASE_DIRECTORY_NAME_PATTERN.matcher(names[i]).matches()) {
				return StringUtils.join(names, SystemUtils.FILE_SEPARATOR, Math.min(names.length-1, i), names.length);
			}
		}
		return names[names.length-1];
	}
	
}
