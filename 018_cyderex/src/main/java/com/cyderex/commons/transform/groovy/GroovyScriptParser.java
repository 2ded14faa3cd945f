/*
 * Turns a Groovy script with directive lines into plain Groovy source and compiles it. It reads
 * the script line by line. A line whose first non-space character is '#' goes to a registered
 * DirectiveType, a '//inputs=' or '//outputs=' line is read as a legacy parameter list, and every
 * other line is copied to the output unchanged. Directives record their effects in a Context
 * shared with the directive types and report problems to a collector tied to the directive's
 * source span. The TrackingWriter marks copied text as normal regions and directive output as
 * atomic regions, which builds the relocation map that parse uses to map compile errors back to
 * original positions.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TrackingReader;
import com.cyderex.commons.transform.TrackingWriter;
import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * RegEx-based parser for
 * {@link com.cyderex.commons.transform.groovy.DirectiveType Groovy
 * directives}
 */
public final class GroovyScriptParser {

	/**
	 * Directive name to configured DirectiveType instance, filled only from the static
	 * initializer; a later type reporting the same name replaces the earlier one.
	 */
	private static final Map DIRECTIVE_TYPES = new HashMap();

	/**
	 * matches() needs the whole line: optional leading whitespace, '#', a name of non-'#'
	 * non-space characters (group 2), then the rest (group 3); for "  #include a, b" the name is
	 * "include" and the rest is " a, b".
	 */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile(
			"^\\s*(#([^#\\s]+)(.*?))$", Pattern.MULTILINE);

	private static final Pattern DIRECTIVE_PARAMS_PATTERN = DirectiveType.PARAMS_PATTERN;

	/**
	 * Legacy form with no space allowed after the slashes, e.g. "//inputs=a|b" gives name "inputs"
	 * and list "a|b".
	 */
	private static final Pattern LEGACY_PARAMETER_PATTERN = Pattern
			.compile("^\\s*(//(inputs|outputs)=([^|]*(?:\\|[^|]*)*))$");

	public static final String DIRECTIVE_PREFIX = "#";

	/**
	 * Classes of the three built-in directive types, loaded by name on first need and reused by
	 * the static getters.
	 */
	static Class includeDirectiveClass;
	static Class inputDirectiveClass;
	static Class outputDirectiveClass;

	static {
		Class includeClass = includeDirectiveClass;
		if (includeClass == null) {
			try {
				includeClass = Class
						.forName("com.cyderex.commons.transform.groovy.IncludeDirectiveType");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			includeDirectiveClass = includeClass;
		}
		addDirectiveType(includeClass);
		Class inputClass = inputDirectiveClass;
		if (inputClass == null) {
			try {
				inputClass = Class
						.forName("com.cyderex.commons.transform.groovy.InputDirectiveType");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			inputDirectiveClass = inputClass;
		}
		addDirectiveType(inputClass);
		Class outputClass = outputDirectiveClass;
		if (outputClass == null) {
			try {
				outputClass = Class
						.forName("com.cyderex.commons.transform.groovy.OutputDirectiveType");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			outputDirectiveClass = outputClass;
		}
		addDirectiveType(outputClass);
	}

	public GroovyScriptParser() {
	}

	/**
	 * Preprocesses the reader into script text, then compiles it with the given class loader. On
	 * success, the GroovyScript gets the declared inputs, outputs, collected problems and
	 * relocation map.
	 */
	public final GroovyScript parse(Reader reader,
			GroovyClassLoader2 classLoader,
			IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter) throws IOException,
			TransformException {
		ScriptSource ssource = parseToScriptSource(reader, libraryProvider,
				parameterAdapter);
		try {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException _ex) {
			}
			return new GroovyScript(classLoader.parseClass(ssource
					.getScriptText()), classLoader, parameterAdapter,
					ssource.getDeclaredInputs(), ssource.getDeclaredOutputs(),
					ssource.getCollector().getProblems(),
					ssource.getRelocationMap());
		} catch (GroovyRuntimeException exception) {
			// The preprocessing problems are kept and the compiler's problem is appended, with its
			// position translated through the relocation map so it refers to the original script.
			GroovyProblem problems[] = ssource.getCollector().getProblems();
			problems = (GroovyProblem[]) ArrayUtils.addAll(problems,
					GroovyProblem.fromGroovyException(exception, ssource
							.getRelocationMap()));
			throw new TransformException(exception, problems, null);
		}
	}

	/**
	 * Runs one pass over the source. Each line goes through exactly one of three branches, and
	 * lineStartPos is advanced after each, so offsets within a line can be turned into absolute
	 * source positions.
	 */
	final ScriptSource parseToScriptSource(Reader reader,
			IGroovyLibraryProvider libraryProvider,
			IGroovyParameterAdapter parameterAdapter) throws IOException,
			TransformException {
		TrackingReader bufReader = new TrackingReader(reader);
		StringWriter sw = new StringWriter();
		TrackingWriter writer = new TrackingWriter(sw);
		GroovyProblemCollector collector = new GroovyProblemCollector();
		Context ctx = new Context(writer, libraryProvider, parameterAdapter);
		try {
			writer.startNormal(Position.HOME);
			Position lineStartPos = bufReader.getPosition();
			String line;
			while ((line = bufReader.readLine()) != null) {
				Matcher m;
				if ((m = DIRECTIVE_PATTERN.matcher(line)).matches()) {
					String name = m.group(2);
					// An empty parameter string gives a zero-length array rather than one empty
					// element, so the minimum-parameter check sees zero parameters.
					String paramsString = m.group(3).trim();
					String params[] = paramsString.length() > 0 ? DIRECTIVE_PARAMS_PATTERN
							.split(m.group(3).trim()) : new String[0];
					// With matches(), m.start() is 0, so this is the column of '#': "  #x" starts
					// 2 characters into the line; endPos is the full line length past the line
					// start.
					Position startPos = lineStartPos.offset(m.start(1)
							- m.start());
					Position endPos = lineStartPos.offset(m.group().length());
					try {
						// The order matters: close the copied region at '#', open an atomic region
						// for whatever the directive writes through ctx.writer, close it at the
						// line end, then resume copying at the next line. The directive line
						// itself is never copied.
						collector.beginPendingLocation();
						writer.endNormal(startPos);
						writer.startAtomic(startPos);
						processDirective(name, params, ctx, collector);
						writer.endAtomic(endPos);
						writer.startNormal(bufReader.getPosition());
					} finally {
						// Runs even when processing throws, so every problem reported for this
						// line is attached to the directive's span.
						collector.endPendingLocation(new Span(startPos, endPos));
					}
				} else if ((m = LEGACY_PARAMETER_PATTERN.matcher(line))
						.matches()) {
					String name = m.group(2);
					String params[] = m.group(3).split("\\|");
					Position startPos = lineStartPos.offset(m.start(1)
							- m.start());
					Position endPos = lineStartPos.offset(m.group().length());
					try {
						collector.beginPendingLocation();
						writer.endNormal(startPos);
						writer.startAtomic(startPos);
						processLegacyParameters(name, params, ctx, collector);
						writer.endAtomic(endPos);
						writer.startNormal(bufReader.getPosition());
					} finally {
						collector.endPendingLocation(new Span(startPos, endPos));
					}
				} else {
					// Only non-blank ordinary lines clear ctx.top. Blank lines and directive lines
					// keep it set, so top-only directives must come before the first line of code.
					writer.write(line);
					writer.write('\n');
					if (ctx.top && !StringUtils.isWhitespace(line))
						ctx.top = false;
				}
				lineStartPos = bufReader.getPosition();
			}
			writer.endNormal(bufReader.getPosition());
			writer.endStream(bufReader.getPosition());
			return new ScriptSource(sw.toString(), ctx.requiredLibraries,
					ctx.inputParameters, ctx.outputParameters, collector,
					writer.getRelocationMap());
		} catch (TemplateException e) {
			throw new TransformException(e, e.getProblems(), null);
		}
	}

	/**
	 * Checks run in order: unknown name (warning, skipped), top-only placement, use count, then
	 * parameter count bounds, where a negative maximum means unlimited. Only then does the
	 * directive run.
	 */
	private void processDirective(String name, String params[], Context ctx,
			GroovyProblemCollector collector) throws TemplateException {
		DirectiveType dt = (DirectiveType) DIRECTIVE_TYPES.get(name);
		if (dt == null) {
			collector.addWarning((new StringBuffer()).append(
					"Unknown directive: ").append(name).toString());
			return;
		}
		if (!ctx.top && dt.getPlacement() == 1) {
			collector.addError((new StringBuffer()).append("Directive '")
					.append(name).append("' must be placed at the top of the script")
					.toString());
			return;
		}
		// The count rises before the parameter checks, so a use rejected for too few parameters
		// still counts toward the limit.
		Integer uses = (Integer) ctx.directiveUses.get(name);
		uses = uses == null ? NumberUtils.INTEGER_ONE : new Integer(
				uses.intValue() + 1);
		// Unlike the other checks, this one does not return, so with getMaxUses() 1 the second use
		// gets the error "cannot appear more than 1 time per file" and is still processed.
		if (dt.getMaxUses() >= 0 && uses.intValue() > dt.getMaxUses()) {
			collector.addError((new StringBuffer()).append("Directive '")
					.append(name).append("' cannot appear more than ")
					.append(dt.getMaxUses())
					.append(dt.getMaxUses() != 1 ? " times" : " time")
					.append(" per file").toString());
		}
		ctx.directiveUses.put(name, uses);
		if (params.length < dt.getMinParameters()) {
			collector.addError((new StringBuffer()).append(
					"Too few paramters for directive '").append(name).append(
					"', expected at least ").append(dt.getMinParameters())
					.toString());
			return;
		}
		if (dt.getMaxParameters() >= 0 && params.length > dt.getMaxParameters()) {
			collector.addError((new StringBuffer()).append(
					"Too many paramters for directive '").append(name).append(
					"', expected at most ").append(dt.getMaxParameters())
					.toString());
			return;
		}
		try {
			dt.process(params, ctx, collector);
		} catch (Throwable e) {
			if (e instanceof TemplateException)
				throw (TemplateException) e;
			collector.addFatalError(
					(new StringBuffer()).append("Directive error: ").append(
							e.getMessage()).toString(), e);
		}
	}

	/**
	 * Names are trimmed and recorded with a null value. A name already declared gets a warning and
	 * keeps its first entry. LEGACY_PARAMETER_PATTERN lets only "inputs" or "outputs" through.
	 */
	private void processLegacyParameters(String name, String params[],
			Context context, GroovyProblemCollector collector)
			throws TemplateException {
		if ("inputs".equals(name)) {
			for (int i = 0; i < params.length; i++) {
				String param = params[i].trim();
				if (context.inputParameters.containsKey(param)) {
					collector.addWarning((new StringBuffer()).append(
							"Input parameter ").append(param).append(
							" has already been declared").toString());
					continue;
				}
				context.inputParameters.put(param, null);
			}

			return;
		}
		if ("outputs".equals(name)) {
			for (int i = 0; i < params.length; i++) {
				String param = params[i].trim();
				if (context.outputParameters.containsKey(param)) {
					collector.addWarning((new StringBuffer()).append(
							"Output parameter ").append(param).append(
							" has already been declared").toString());
					continue;
				}
				context.outputParameters.put(param, null);
			}

		}
	}

	/**
	 * The type's name is known only after configure receives the "#" prefix, so registration
	 * happens after that call. If instantiation fails, the trace goes to stderr and its directive
	 * lines later draw "Unknown directive" warnings.
	 */
	private static void addDirectiveType(Class directiveType) {
		try {
			DirectiveType dt = (DirectiveType) directiveType.newInstance();
			dt.configure("#");
			DIRECTIVE_TYPES.put(dt.getName(), dt);
		} catch (Throwable e) {
			System.err.println((new StringBuffer()).append(
					"Unable to instantiate ").append(directiveType.getName())
					.toString());
			e.printStackTrace();
			return;
		}
	}

	public static final Collection getDirectiveTypes() {
		return CollectionUtils.unmodifiableCollection(DIRECTIVE_TYPES.values());
	}

	/**
	 * Linear scan that returns the first registered type which is an instance of the class
	 * (subclasses match), or null if none is. HashMap order decides between several matches.
	 */
	public static final DirectiveType getDirectiveType(Class directiveType) {
		Iterator i = DIRECTIVE_TYPES.values().iterator();
		DirectiveType dt;
		do {
			if (!i.hasNext())
				return null;
			dt = (DirectiveType) i.next();
		} while (!directiveType.isInstance(dt));
		return dt;
	}

	/**
	 * Lazily resolves the class the same way the static initializer does, then looks up the
	 * registered instance.
	 */
	public static final DirectiveType getIncludeDirectiveType() {
		Class includeClass = includeDirectiveClass;
		if (includeClass == null) {
			try {
				includeClass = Class
						.forName("com.cyderex.commons.transform.groovy.IncludeDirectiveType");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			includeDirectiveClass = includeClass;
		}
		return getDirectiveType(includeClass);
	}

	public static final DirectiveType getInputDirectiveType() {
		Class inputClass = inputDirectiveClass;
		if (inputClass == null) {
			try {
				inputClass = Class
						.forName("com.cyderex.commons.transform.groovy.InputDirectiveType");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			inputDirectiveClass = inputClass;
		}
		return getDirectiveType(inputClass);
	}

	public static final DirectiveType getOutputDirectiveType() {
		Class outputClass = outputDirectiveClass;
		if (outputClass == null) {
			try {
				outputClass = Class
						.forName("com.cyderex.commons.transform.groovy.OutputDirectiveType");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			outputDirectiveClass = outputClass;
		}
		return getDirectiveType(outputClass);
	}

	/**
	 * Per-parse state shared with directive types; parameter maps are keyed by declared name, and
	 * legacy declarations store null values.
	 */
	static class Context extends GroovyParserContext {

		public final TrackingWriter writer;
		public final IGroovyParameterAdapter parameterAdapter;
		public final Map inputParameters;
		public final Map outputParameters;

		public Context(TrackingWriter writer,
				IGroovyLibraryProvider libraryProvider,
				IGroovyParameterAdapter parameterAdapter) {
			super(libraryProvider);
			this.writer = writer;
			this.parameterAdapter = parameterAdapter;
			inputParameters = new HashMap();
			outputParameters = new HashMap();
		}
	}

}
