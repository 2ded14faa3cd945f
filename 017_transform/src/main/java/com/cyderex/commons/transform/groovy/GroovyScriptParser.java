/*
 * Turns script text into a compiled script. parseToScriptSource reads the source line by line and
 * replaces each directive line ("#name params") and each legacy "//inputs=" or "//outputs=" line
 * with an atomic region in a tracking writer. Other lines are copied unchanged, and required
 * libraries, declared inputs and outputs and problems are collected in a per-call Context. parse
 * then compiles the resulting text with the supplied class loader and wraps it in a GroovyScript,
 * together with that metadata and the writer's relocation map. Directive types sit in a static
 * registry, filled at class initialization and looked up by name.
 */
package com.cyderex.commons.transform.groovy;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TrackingReader;
import com.cyderex.commons.transform.TrackingWriter;
import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;

/**
 * Parses Groovy scripts.
 */
public final class GroovyScriptParser {
    public static final String DIRECTIVE_PREFIX = "#";

    /**
     * Maps each directive name, as returned by getName, to its single DirectiveType instance; only
     * addDirectiveType, called from the static initializer, writes to it.
     */
    private static final Map DIRECTIVE_TYPES = new HashMap();

    /**
     * Group 1 spans from the prefix to the end of the line, group 2 is the name (no prefix
     * character or whitespace) and group 3 is the rest; for "  #input a, b" the name is "input"
     * and group 3 is " a, b".
     */
    private static final Pattern DIRECTIVE_PATTERN =
        Pattern.compile("^\\s*(" + DIRECTIVE_PREFIX + "([^" + DIRECTIVE_PREFIX + "\\s]+)(.*?))$", Pattern.MULTILINE);

    private static final Pattern DIRECTIVE_PARAMS_PATTERN = DirectiveType.PARAMS_PATTERN;

    /**
     * Matches a whole line such as "//inputs=a|b"; group 2 is "inputs" or "outputs" and group 3 is
     * the bar-separated list "a|b".
     */
    private static final Pattern LEGACY_PARAMETER_PATTERN =
        Pattern.compile("^\\s*(//(inputs|outputs)=([^|]*(?:\\|[^|]*)*))$");

    static {
        // A failed registration is only printed, so lines using that directive later draw "Unknown
        // directive" warnings.
        addDirectiveType(IncludeDirectiveType.class);
        addDirectiveType(InputDirectiveType.class);
        addDirectiveType(OutputDirectiveType.class);
    }

    /**
     * Parses a Groovy script from the specified reader.
     *
     * @param reader the reader where the script is read from
     * @param filePath the path to the script file
     * @param classLoader the Groovy class loader to be used to compile the
     *        script
     * @param libraryProvider the library provider
     * @param parameterAdapter the parameter adapter
     * @throws IOException if a problem occurs while reading the script
     * @throws TransformException if a problem occurs while parsing the script
     * @return the parsed Groovy script
     */
    public final GroovyScript parse(
            Reader reader,
            String filePath,
            GroovyClassLoader2 classLoader,
            IGroovyLibraryProvider libraryProvider,
            IGroovyParameterAdapter parameterAdapter) throws IOException, TransformException {
        ScriptSource ssource = this.parseToScriptSource(reader, libraryProvider, parameterAdapter);
        try {
            // Brief pause before compiling the script class
            try { Thread.sleep(1); } catch (InterruptedException ex) { }
            // Debug info, which carries the path and the relocation map, is built only when a file
            // path is given.
            SourceDebugInfo sdi = (filePath != null) ? new SourceDebugInfo(filePath,
                "CydeRex Groovy Script", ssource.getRelocationMap()) : null;
            return new GroovyScript(
                    classLoader.parseClass(ssource.getScriptText(), sdi),
                    classLoader,
                    parameterAdapter,
                    ssource.getDeclaredInputs(),
                    ssource.getDeclaredOutputs(),
                    ssource.getCollector().getProblems(),
                    ssource.getRelocationMap());
        } catch (MultipleCompilationErrorsException ex) {
            // This catch must come before the GroovyRuntimeException one, since Groovy's
            // compilation exceptions are subclasses of it; the ScriptSource and the file go along
            // with the compiler errors.
            throw new CompilationFailedException(ex, ssource, "script", filePath != null ? new File(filePath) : null);
        } catch (GroovyRuntimeException ex) {
            List<GroovyProblem> problems = ssource.getCollector().getProblems();
            // Any other runtime failure during compilation reports the problems gathered while
            // processing directives first, then those converted from the exception through the
            // relocation map.
            problems = ImmutableList.<GroovyProblem>builder()
                    .addAll(problems)
                    .addAll(GroovyProblem.fromGroovyException(ex, ssource.getRelocationMap()))
                    .build();
            throw new TransformException(ex, problems, filePath != null ? new File(filePath) : null);
        }
    }

    /**
     * Parses a Groovy script from the specified reader.
     *
     * @param reader the reader where the script is read from
     * @param libraryProvider the library provider
     * @param parameterAdapter the parameter adapter
     * @throws IOException if a problem occurs while reading the script
     * @throws TransformException if a problem occurs while parsing the script
     * @return the processed script source
     */
    final ScriptSource parseToScriptSource(
            Reader reader,
            IGroovyLibraryProvider libraryProvider,
            IGroovyParameterAdapter parameterAdapter) throws IOException, TransformException {
        // The writer's start and end calls mark each output region as normal (copied text) or
        // atomic (a replaced directive line), and getRelocationMap is built from those marks.
        TrackingReader bufReader = new TrackingReader(reader);
        StringWriter sw = new StringWriter();
        TrackingWriter writer = new TrackingWriter(sw);
        GroovyProblemCollector collector = new GroovyProblemCollector();
        // One Context per call holds the parse state: whether only blank lines have been seen so
        // far (top), directive use counts, declared parameters and required libraries.
        Context ctx = new Context(writer, libraryProvider, parameterAdapter);
        try {
            // A normal region is open at all times except while a directive line is handled, so
            // each endNormal below pairs with an earlier startNormal.
            writer.startNormal(Position.HOME);
            Position lineStartPos = bufReader.getPosition(), startPos, endPos;
            String line, name, paramsString;
            Matcher matcher;
            String[] params;
            while ((line = bufReader.readLine()) != null) {
                if ((matcher = DIRECTIVE_PATTERN.matcher(line)).matches()) {
                    name = matcher.group(2);
                    paramsString = matcher.group(3).trim();
                    // A directive with nothing after its name gets an empty array rather than a
                    // split of the empty string.
                    params = (paramsString.length() > 0)
                        ? DIRECTIVE_PARAMS_PATTERN.split(matcher.group(3).trim())
                        : new String[0];
                    // matches() anchors at 0, so the offset equals the length of the leading
                    // whitespace; for "  #input a" the directive starts 2 past the line start, and
                    // endPos lies the full line length of 10 past it.
                    startPos = lineStartPos.offset(matcher.start(1) - matcher.start());
                    endPos = lineStartPos.offset(matcher.group().length());
                    try {
                        // Problems reported while the directive is processed are tied to its span;
                        // the finally block closes the pending location even when a
                        // TemplateException escapes.
                        collector.beginPendingLocation();
                        // The directive line itself is never copied. The normal region is closed
                        // where the directive begins, the directive becomes an atomic region, and
                        // a new normal region starts at the reader's position after the line.
                        writer.endNormal(startPos);
                        writer.startAtomic(startPos);
                        this.processDirective(name, params, ctx, collector);
                        writer.endAtomic(endPos);
                        writer.startNormal(bufReader.getPosition());
                    } finally {
                        collector.endPendingLocation(new Span(startPos, endPos));
                    }
                } else if ((matcher = LEGACY_PARAMETER_PATTERN.matcher(line)).matches()) {
                    name = matcher.group(2);
                    // Legacy lines go through the same region steps, split only on '|'; names are
                    // trimmed later.
                    params = matcher.group(3).split("\\|");
                    startPos = lineStartPos.offset(matcher.start(1) - matcher.start());
                    endPos = lineStartPos.offset(matcher.group().length());
                    try {
                        collector.beginPendingLocation();
                        writer.endNormal(startPos);
                        writer.startAtomic(startPos);
                        this.processLegacyParameters(name, params, ctx, collector);
                        writer.endAtomic(endPos);
                        writer.startNormal(bufReader.getPosition());
                    } finally {
                        collector.endPendingLocation(new Span(startPos, endPos));
                    }
                } else {
                    writer.write(line);
                    writer.write('\n');
                    // The first non-blank ordinary line clears ctx.top, after which directives
                    // with placement 1 are rejected; blank lines and directive lines leave it set.
                    if (ctx.top && !StringUtils.isWhitespace(line)) { ctx.top = false; }
                }
                lineStartPos = bufReader.getPosition();
            }
            // Closes the last normal region and the stream at the end position, so the relocation
            // map covers the whole input.
            writer.endNormal(bufReader.getPosition());
            writer.endStream(bufReader.getPosition());
            return new ScriptSource(
                sw.toString(),
                ctx.requiredLibraries,
                ctx.inputParameters,
                ctx.outputParameters,
                collector,
                writer.getRelocationMap());
        } catch (TemplateException ex) { 
            // TemplateException is the only exception processDirective rethrows; it is reported
            // without a file.
            throw new TransformException(ex, ex.getProblems(), null);
        }
    }

    private void processDirective(String name, String[] params, Context ctx, GroovyProblemCollector collector)
            throws TemplateException {
        // An unknown name only adds a warning, and a placement-1 directive after content only adds
        // an error; in both cases nothing is counted or processed.
        DirectiveType dt = (DirectiveType)DIRECTIVE_TYPES.get(name);
        Integer uses;
        if (dt == null) {
            collector.addWarning("Unknown directive: " + name);
        } else if (!ctx.top && dt.getPlacement() == 1) {
            collector.addError("Directive '" + name + "' must be placed at the top of the script");
        } else {
            uses = (Integer)ctx.directiveUses.get(name); 
            // Uses are counted per name even past the limit, and exceeding it adds an error but
            // still lets the parameters be checked and the directive processed. With a maximum of
            // 1, the second occurrence gives uses 2 and "cannot appear more than 1 time per file".
            // A negative maximum means no limit, and so does a negative maximum parameter count
            // below.
            uses = (uses != null) ? new Integer(uses.intValue() + 1) : NumberUtils.INTEGER_ONE;
            if (dt.getMaxUses() >= 0 && uses.intValue() > dt.getMaxUses()) {
                collector.addError("Directive '" + name + "' cannot appear more than " + dt.getMaxUses()
                        + (dt.getMaxUses() == 1 ? " time" : " times") + " per file");
            }
            ctx.directiveUses.put(name, uses);
            if (params.length < dt.getMinParameters()) {
                collector.addError("Too few parameters for directive '" + name + "', expected at least "
                        + dt.getMinParameters());
            } else if (dt.getMaxParameters() >= 0 && params.length > dt.getMaxParameters()) {
                collector.addError("Too many parameters for directive '" + name + "', expected at most "
                        + dt.getMaxParameters());
            } else {
                try {
                    dt.process(params, ctx, collector);
                } catch (Throwable ex) {
                    if (ex instanceof TemplateException) { throw (TemplateException)ex; }
                    collector.addFatalError("Directive error: " + ex.getMessage(), ex);
                }
            }
        }
    }

    private void processLegacyParameters(String name, String[] params, Context context, GroovyProblemCollector collector)
            throws TemplateException {
        String param;
        // Only "inputs" and "outputs" can reach here, because the legacy pattern matches just
        // those two. A duplicate keeps the first entry and adds a warning, and legacy declarations
        // store null as the value.
        if ("inputs".equals(name)) {
            for (int i=0; i<params.length; i++) {
                param = params[i].trim();
                if (context.inputParameters.containsKey(param)) {
                    collector.addWarning("Input parameter " + param + " has already been declared");
                } else {
                    context.inputParameters.put(param, null);
                }
            }
        } else if ("outputs".equals(name)) {
            for (int i=0; i<params.length; i++) {
                param = params[i].trim();
                if (context.outputParameters.containsKey(param)) {
                    collector.addWarning("Output parameter " + param + " has already been declared");
                } else {
                    context.outputParameters.put(param, null);
                }
            }
        }
    }

    private static void addDirectiveType(Class directiveType) {
        try {
            // Each type needs an accessible no-argument constructor and is configured with the
            // prefix before its name is read; a later type with the same name replaces an earlier
            // one.
            DirectiveType dt = (DirectiveType)directiveType.newInstance();
            dt.configure(GroovyScriptParser.DIRECTIVE_PREFIX);
            DIRECTIVE_TYPES.put(dt.getName(), dt);
        } catch (Throwable ex) {
            System.err.println("Unable to instantiate " + directiveType.getName());
            ex.printStackTrace();
        }
    }

    /**
     * Returns the available directive types.
     *
     * @return the available directive types
     */
    public static final Collection getDirectiveTypes() {
        return CollectionUtils.unmodifiableCollection(DIRECTIVE_TYPES.values());
    }

    /**
     * Returns the specified directive type.
     *
     * @param directiveType the directive type
     * @return the specified directive type
     */
    public static final DirectiveType getDirectiveType(Class directiveType) {
        // Linear scan that returns the first registered type that is an instance of the given
        // class, in HashMap order; it returns null when none is registered, for instance after a
        // failed instantiation.
        for (Iterator iterator=DIRECTIVE_TYPES.values().iterator(); iterator.hasNext();) {
            DirectiveType dt = (DirectiveType) iterator.next();
            if (directiveType.isInstance(dt)) { return dt; }
        }
        return null;
    }

    /**
     * Returns the include directive type.
     *
     * @return the include directive type
     */
    public static final DirectiveType getIncludeDirectiveType() {
        return getDirectiveType(IncludeDirectiveType.class);
    }

    /**
     * Returns the input directive type.
     *
     * @return the input directive type
     */
    public static final DirectiveType getInputDirectiveType() {
        return getDirectiveType(InputDirectiveType.class);
    }

    /**
     * Returns the output directive type.
     *
     * @return the output directive type
     */
    public static final DirectiveType getOutputDirectiveType() {
        return getDirectiveType(OutputDirectiveType.class);
    }

    /**
     * Mutable state for one parse call, shared with each DirectiveType.process. inputParameters
     * and outputParameters map declared names to values (null for legacy declarations) and become
     * the script's declared inputs and outputs.
     */
    static class Context extends GroovyParserContext {
        public final TrackingWriter writer;
        public final IGroovyParameterAdapter parameterAdapter;
        public final Map inputParameters;
        public final Map outputParameters;

        public Context(TrackingWriter writer, IGroovyLibraryProvider libraryProvider, IGroovyParameterAdapter parameterAdapter) {
            super(libraryProvider);
            this.writer = writer;
            this.parameterAdapter = parameterAdapter;
            this.inputParameters = new HashMap();
            this.outputParameters = new HashMap();
        }
    }

}
