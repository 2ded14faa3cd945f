package com.cyderex.commons.transform.groovy;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.PositionDelta;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.TrackingReader;
import com.cyderex.commons.transform.TrackingWriter;
import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyRuntimeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.dom4j.Element;

/**
 * A template parser.  
 */
public final class GroovyTemplateParser {

    /** The directive prefix */
    public static final String DIRECTIVE_PREFIX = "#?";

    /** The map of available directive types, indexed by name. */
    private static final Map DIRECTIVE_TYPES = new HashMap();
    private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("^\\s*(#\\?\\s*([^#?\\s]+)(.*?))$", Pattern.MULTILINE);
    private static final Pattern DIRECTIVE_PARAMS_PATTERN = DirectiveType.PARAMS_PATTERN;
    
    /** The pattern for marker comments inserted by the GroovyTemplateParser into template nodes to delimit
        expanded tags.  */
    private static final Pattern EXPAND_MARKER_PATTERN;
    
    private GroovyRegistry registry;
    
    /** A map from tag names to tag configurations */
    private Map tagConfigs;

    static {
        // Initialize the directive register
        addDirectiveType(DelimitersDirectiveType.class);
        addDirectiveType(IgnoreTagsDirectiveType.class);
        addDirectiveType(IncludeDirectiveType.class);
        // Compile the expand marker pattern
        EXPAND_MARKER_PATTERN = Pattern.compile("/\\*<(?:(\\d+)\\|(\\d+),(\\d+))?>\\*/");
    }

    /**
     * Builds a GroovyTemplateParser.
     * 
     * @param aRegistry The registry to be used
     */
    public GroovyTemplateParser(GroovyRegistry aRegistry) {
        registry = aRegistry;
    }

    /**
     * Parses a template.
     *
     * @param reader The template source
     * @param className The name of the generated template class 
     * @param parentClassLoader The GroovyClassLoader2 to be used as the
     * loader's parent.
     * @param tagProvider The provider of tags to be used in the templates.
     * @return A GroovyTemplate that represents the template
     * @exception IOException Gets thrown if an input/output error occours
     * @exception TransformException Gets thrown if an error occours in the parsing/compilation
     * process 
     */
    public final GroovyTemplate parse(Reader reader, String className, GroovyClassLoader2 parentClassLoader, IGroovyTagProvider tagProvider)
        throws IOException, TransformException
    {
        return parse(reader, className, parentClassLoader, tagProvider, null);
    }

    /**
     * Parses a template.
     *
     * @param reader The template source
     * @param className The name of the generated template class 
     * @param parentClassLoader The GroovyClassLoader2 to be used as the
     * loader's parent.
     * @param tagProvider The provider of tags to be used in the templates
     * @param libraryProvider The provider of libraries to be required (if any)
     * @return A GroovyTemplate that represents the template
     * @exception IOException Gets thrown if an input/output error occours
     * @exception TransformException Gets thrown if an error occours in the parsing/compilation
     * process 
     */
    public final GroovyTemplate parse(Reader reader, String className, GroovyClassLoader2 parentClassLoader, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider)
        throws IOException, TransformException
    {
        return parse(reader, className, null, parentClassLoader, tagProvider, libraryProvider);
    }

    /**
     * Parses a template.
     *
     * @param reader The template source
     * @param className The name of the generated template class 
     * @param parentClassLoader The GroovyClassLoader2 to be used as the
     * loader's parent.  
     * @param tagProvider The tag provider to be used in the templates
     * @param libraryProvider The provider of libraries to be required (if any)
     * @param templatePath The path of the template
     * @return A GroovyTemplate that represents the template
     * @exception IOException Gets thrown if an input/output error occours
     * @exception TransformException Gets thrown if an error occours in the parsing/compilation
     * process 
     */
    public final GroovyTemplate parse(Reader reader, String className, String templatePath, GroovyClassLoader2 parentClassLoader, 
        IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider) throws IOException, TransformException
    {
        // Build the parser context
        ScriptSource ssource = parseToScriptSource(reader, parentClassLoader, tagProvider, libraryProvider);
        
        try {
            // Brief pause before compiling the script
            try {
                // The generated class name carries System.currentTimeMillis(). A 1 ms pause makes
                // it less likely that two parses on the same thread get the same name. An
                // interruption only ends the pause early.
                Thread.sleep(1);
            } catch (InterruptedException ie) {
            }
            
            // Compile the script
            String text = ssource.getScriptText();
            SourceDebugInfo sdi = (templatePath != null) ? new SourceDebugInfo(templatePath, "CydeRex Groovy Template", ssource.getRelocationMap()) : null;
            // The class name is className, "_" and the current millisecond count, so recompiling a
            // template gives a new class name. Debug info is attached only when templatePath is
            // known.
            return new GroovyTemplate(parentClassLoader.parseClass(text, className + "_" + System.currentTimeMillis(), sdi), registry, 
                parentClassLoader, tagProvider, ssource.getCollector().getProblems(), ssource.getRelocationMap());
        } catch (MultipleCompilationErrorsException mcee) {
            // This catch must stay ahead of the GroovyRuntimeException one, because in Groovy
            // MultipleCompilationErrorsException is a subclass of GroovyRuntimeException.
            throw new CompilationFailedException(mcee, ssource, "template", (templatePath != null) ? new File(templatePath) : null);
        } catch (GroovyRuntimeException gre) {
            // Merge the collected problems with those extracted from the Groovy exception and re-throw
            List problems = ssource.getCollector().getProblems();
            // Problems collected during parsing come first, then those taken from the Groovy
            // exception and relocated to template positions. The merged list is immutable.
            problems = ImmutableList.builder().addAll(problems).addAll(GroovyProblem.fromGroovyException(gre, ssource.getRelocationMap())).build();
            throw new TransformException(gre, problems, (templatePath != null) ? new File(templatePath) : null);
        }
    }
    
    /**
     * Parses a template and produces its generated source.
     *
     * @param reader The template source
     * @param parentClassLoader The GroovyClassLoader2 to be used as the
     * loader's parent.  
     * @param tagProvider The tag provider to be used in the templates
     * @param libraryProvider The provider of libraries to be required (if any)
     * @return A ScriptSource holding the generated script of the template
     * @exception IOException Gets thrown if an input/output error occours
     * @exception TransformException Gets thrown if an error occours in the parsing
     * process 
     */
    final ScriptSource parseToScriptSource(Reader reader, GroovyClassLoader2 parentClassLoader, 
        IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider) throws IOException, TransformException
    {
        // Initialize the problem collector
        GroovyProblemCollector collector = new GroovyProblemCollector();

        // Build the script and parser context
        try {
            List nodes = new ArrayList();
            Context ctx = new Context(nodes, tagProvider, libraryProvider);
           
            parseNodes(reader, parentClassLoader, ctx, collector);
            
            // Convert nodes to script, using tracking streams
            StringWriter sw = new StringWriter();
            TrackingWriter writer = new TrackingWriter(sw);
            for (Iterator i = ctx.nodes.iterator(); i.hasNext(); ) {
                GroovyTemplateNode node = (GroovyTemplateNode)i.next();
                node.toScript(writer);
            }
            // Relies on parseNodes ending the list with a text node whose end position is set.
            writer.endStream(((GroovyTemplateNode)ctx.nodes.get(ctx.nodes.size() - 1)).getEndPosition());                
            
            // Build the script source
            return new ScriptSource(sw.toString(), ctx.requiredLibraries, null, null, collector, writer.getRelocationMap());
        } catch (TemplateException te) {
            throw new TransformException(te, te.getProblems(), null);
        }
    }

    /**
     * Parses template nodes.
     *
     * @param reader The template source
     * @param parentClassLoader The GroovyClassLoader2 to be used as the
     * loader's parent.
     * @param tagProvider The provider of tags to be used in the templates.
     * @param libraryProvider The provider of libraries to be required (if any)
     * @param collector A GroovyProblemCollector to collect problems in
     * @return An array of GroovyTemplateNodes which represent the template
     * @exception IOException Gets thrown if an input/output error occours
     */
    public final GroovyTemplateNode[] parseNodes(Reader reader, GroovyClassLoader2 parentClassLoader, 
        IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, GroovyProblemCollector collector) throws IOException, TemplateException
    {
        List nodes = new ArrayList();
        Context ctx = new Context(nodes, tagProvider, libraryProvider);
        parseNodes(reader, parentClassLoader, ctx, collector);
        return (GroovyTemplateNode[])nodes.toArray(new GroovyTemplateNode[nodes.size()]);
    }

    /**
     * Parses into ctx.nodes in three stages: directives at the top, repeated tag expansion when a
     * tag provider is present, then splitting into nodes. Node types as used here: 0 text, 1
     * section, 2 expression, and 3 and 4 open and close a group.
     */
    protected final void parseNodes(Reader reader, GroovyClassLoader2 parentClassLoader, Context ctx, GroovyProblemCollector aCollector) throws IOException, TemplateException
    {
        GroovyProblemCollector collector = GroovyProblemCollector.normalize(aCollector);
        
        // Tag config cache for this parse only. getTagConfig fills it once per tag name.
        tagConfigs = new HashMap();
        
        // Get the reader's encoding
        String encoding = (reader instanceof InputStreamReader) ? ((InputStreamReader)reader).getEncoding() : null;
        
        // Read the whole source into a string and rebuild a reader from the
        // string
        String source = IOUtils.toString(reader);
        // Directives run before tag expansion and delimiter scanning, so the delimiters, ignored
        // tags and tag format they set apply to the whole body. This includes the expansion
        // markers, which expandTags writes with ctx's delimiters.
        Position skipPosition = handleDirectives(source, ctx, collector);
        TrackingReader bufReader = new TrackingReader(new StringReader(source));
        // Skip the lines that have been read during directive handling
        for (int j = 0; j < skipPosition.getLine(); j++) {
            // Discards skipPosition.getLine() whole lines, which are the directive and blank lines
            // at the top.
            bufReader.readLine();
        }
        
        // Expand tags, but only if a tag provider is available
        if (ctx.tagProvider != null) {
            // If some tags are expanded into composite templates, we run this method again
            // on the result. The exit condition is that the method does not expand any tag.
            source = IOUtils.toString(bufReader);
            boolean expandedOnce = false;
            while (true) {
                // expandTags returns the very same String instance when a pass expands nothing, so
                // this identity test is what ends the loop. Only the first pass has firstExpansion
                // set, so group markers are written once, around the tags of the original
                // template.
                String expandedSource = expandTags(source, skipPosition, encoding, parentClassLoader, !expandedOnce, ctx, collector);
                if (expandedSource == source) break;
                source = expandedSource;
                expandedOnce = true;
            }
            
            // Rebuild the reader to reflect the changes and set a prefix position to allow
            // tracking changed lines correctly.
            bufReader = new TrackingReader(new StringReader(source), skipPosition);
        }

        // At this point we can process the delimiters
        int c;
        StringBuffer sb = new StringBuffer();
        while ((c = bufReader.read()) != -1) {
            // When the section start begins with the expression start, e.g. "<%%" and "<%",
            // sections must be tested first or every section would be read as an expression. The
            // else branch covers the defaults, where "<%=" begins with "<%", so the expression
            // test must come first.
            if (ctx.sectionFirst) {
                if (startsWith(c, bufReader, ctx.sectStartDelimiter)) {
                    ctx.nodes.add(new GroovyTemplateNode(0, sb.toString(), null, null));
                    sb.setLength(0);
                    readGroovySection(bufReader, ctx.sectStartDelimiter, ctx.sectEndDelimiter, ctx.nodes);
                    continue;
                }
                if (startsWith(c, bufReader, ctx.exprStartDelimiter)) {
                    ctx.nodes.add(new GroovyTemplateNode(0, sb.toString(), null, null));
                    sb.setLength(0);
                    readGroovyExpression(bufReader, ctx.exprStartDelimiter, ctx.exprEndDelimiter, ctx.nodes);
                    continue;
                }
            } else {
                if (startsWith(c, bufReader, ctx.exprStartDelimiter)) {
                    ctx.nodes.add(new GroovyTemplateNode(0, sb.toString(), null, null));
                    sb.setLength(0);
                    readGroovyExpression(bufReader, ctx.exprStartDelimiter, ctx.exprEndDelimiter, ctx.nodes);
                    continue;
                }
                if (startsWith(c, bufReader, ctx.sectStartDelimiter)) {
                    ctx.nodes.add(new GroovyTemplateNode(0, sb.toString(), null, null));
                    sb.setLength(0);
                    readGroovySection(bufReader, ctx.sectStartDelimiter, ctx.sectEndDelimiter, ctx.nodes);
                    continue;
                }
            }
            sb.append((char)c);
        }
        // A closing text node carrying the final reader position is always appended, so ctx.nodes
        // is never empty after parsing and its last node has an end position.
        ctx.nodes.add(new GroovyTemplateNode(0, sb.toString(), null, bufReader.getPosition()));
    }

    /**
     * Scans every line for directives and returns where the body begins: the start of the first
     * line that is neither blank nor a directive, or the end of input if there is no such line.
     * Each directive is wrapped in a type 3 / type 4 node pair spanning its text, and the problems
     * it raises are located on that span. Directives below the body start are still matched, but
     * processDirective refuses them.
     */
    private Position handleDirectives(String source, Context ctx, GroovyProblemCollector collector) throws IOException, TemplateException {
        Position lineStartPos;
        TrackingReader reader = new TrackingReader(new StringReader(source));
        
        // Handle directives on first lines
        
        lineStartPos = reader.getPosition();
        // "nextLine" always holds the start of the line being read, so it can be saved as "toSkip"
        // once that line turns out to be body text.
        reader.savePosition("nextLine");

        String line;
        while ((line = reader.readLine()) != null) {
            Matcher m;
            if ((m = DIRECTIVE_PATTERN.matcher(line)).matches()) {
                String name = m.group(2);
                String paramsString = m.group(3).trim();
                // An empty remainder must give no parameters, because splitting an empty string
                // would yield one empty parameter.
                String[] params = (paramsString.length() > 0) ? DIRECTIVE_PARAMS_PATTERN.split(m.group(3).trim()) : new String[0];
                // matches() anchors the match at column 0, so m.start() is 0 and startPos is the
                // column of "#?". E.g. "  #?ignoreTags foo" spans columns 2 to 18 of its line.
                Position startPos = lineStartPos.offset(m.start(1) - m.start());
                Position endPos = lineStartPos.offset(m.group().length());
                try {
                    // Mark the raw positions in the nodes. Not doing so results in a relocation error.
                    collector.beginPendingLocation();
                    ctx.nodes.add(new GroovyTemplateNode(3, null, startPos, null));
                    processDirective(name, params, ctx, collector);
                    ctx.nodes.add(new GroovyTemplateNode(4, null, null, endPos));
                } finally {
                    collector.endPendingLocation(new Span(startPos, endPos));
                }
            } else {
                // Blank lines keep the top region open. The first other line closes it for good.
                if (!StringUtils.isWhitespace(line) && ctx.top) {
                    ctx.top = false;
                    reader.savePosition("toSkip", reader.getPosition("nextLine"));
                }
            }
            reader.savePosition("nextLine");
            lineStartPos = reader.getPosition();
        }
        // The input holds only directives and blank lines, so the body starts at the end of input
        // and every line is skipped.
        if (ctx.top) {
            ctx.top = false;
            reader.savePosition("toSkip", reader.getPosition("nextLine"));
        }
        
        Position skipPosition = reader.getPosition("toSkip");
        // This is null only when ctx.top was already false on entry, and then nothing is skipped.
        if (skipPosition == null) {
            skipPosition = Position.HOME;
        }
        return skipPosition;
    }

    /**
     * Checks run in order: placement, known name, use count, parameter count. A negative
     * getMaxUses or getMaxParameters means no limit. Unknown names only warn.
     */
    private void processDirective(String name, String[] params, Context ctx, GroovyProblemCollector collector) throws TemplateException {
        if (!ctx.top) {
            collector.addError("Directives must be placed at the top of the template");
            return;
        }
        DirectiveType dt = (DirectiveType)DIRECTIVE_TYPES.get(name);
        if (dt == null) {
            collector.addWarning("Unknown directive: " + name);
            return;
        }
        Integer uses = (Integer)ctx.directiveUses.get(name);
        uses = (uses != null) ? Integer.valueOf(uses.intValue() + 1) : NumberUtils.INTEGER_ONE;
        if ((dt.getMaxUses() >= 0) && (uses.intValue() > dt.getMaxUses())) {
            collector.addError("Directive '" + name + "' cannot appear more than " + 
                dt.getMaxUses() + ((dt.getMaxUses() == 1) ? " time" : " times") + " per file");
        }
        // The count is stored even when over the limit, and the directive is still applied.
        ctx.directiveUses.put(name, uses);
        if (params.length < dt.getMinParameters()) {
            collector.addError("Too few parameters for directive '" + name + "', expected at least " + dt.getMinParameters());
            return;
        }
        if ((dt.getMaxParameters() >= 0) && (params.length > dt.getMaxParameters())) {
            collector.addError("Too many parameters for directive '" + name + "', expected at most " + dt.getMaxParameters());
            return;
        }
        
        // A TemplateException passes through unchanged. Any other Throwable, Errors included, is
        // reported as a fatal error with its message.
        try {
            dt.process(params, ctx, collector);
        } catch (Throwable t) {
            if (t instanceof TemplateException) {
                throw (TemplateException)t;
            } else {
                collector.addFatalError("Directive error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * One expansion pass over the body. Each '<' that starts a known tag is replaced by the tag's
     * expansion, and other text is copied. Tags still open at the end are reported as fatal
     * errors, innermost first.
     */
    private String expandTags(String source, Position initialPosition, String encoding, 
            GroovyClassLoader2 parentClassLoader, boolean firstExpansion, Context ctx, GroovyProblemCollector collector) throws IOException, TemplateException {
        Stack tags;
        int c;
        TrackingReader reader = new TrackingReader(new StringReader(source), initialPosition);
        StringBuffer sb = new StringBuffer();
        Map expandVars = new HashMap();
        // A fresh variable map for each pass, seeded by the provider.
        ctx.tagProvider.initExpandVars(expandVars);
        tags = new Stack();
        String sectionStartDelim = ctx.sectStartDelimiter;
        String sectionEndDelim = ctx.sectEndDelimiter;
        boolean expanded = false;

        while ((c = reader.read()) != -1) {
            if (c == '<') {
                // Remembers where the tag's output starts in sb, so the start marker can be
                // inserted before it afterwards.
                int tagStartLen = sb.length();
                // The '<' has already been read, hence one column back.
                Position tagStartPos = reader.getPosition().offset(-1);
                boolean exp = false;
                try {
                    collector.beginPendingLocation();
                    exp = expandTag(reader, sb, encoding, parentClassLoader, tags, expandVars, ctx, collector);
                    // A start tag that was just pushed sits on top with no location yet, so the
                    // span of its opening text is recorded for the "Tag not closed" report. A top
                    // that already has a location, such as a parent after an end tag or a
                    // standalone tag, keeps it.
                    if (exp && tags.size() > 0 && ((OpenTag)tags.peek()).location == null)
                        ((OpenTag)tags.peek()).location = new Span(tagStartPos, reader.getPosition());
                } finally {
                    // If any pending problem has been detected in the tag, we must add group expansion comments
                    // even if the tag was not expanded
                    boolean hadPending = collector.endPendingLocation(new Span(tagStartPos, reader.getPosition()));
                    expanded |= exp;
                    // Markers are added only on the first pass, because later passes run over
                    // already expanded text whose positions no longer belong to the template. The
                    // start marker goes in at tagStartLen, before whatever expandTag appended, and
                    // the end marker goes after it, so the replacement text sits inside one group.
                    // A tag that only reported problems is grouped too.
                    if (firstExpansion && (exp || hadPending)) {
                        // The span of the original tag text, from its '<' to just past its closing
                        // '>'. readGroovySection adds it to the group start to resume tracking
                        // right after the tag.
                        PositionDelta delta = reader.getPosition().subtract(tagStartPos);
                        sb.insert(tagStartLen, buildExpandStartSection(sectionStartDelim, sectionEndDelim));
                        sb.append(buildExpandEndSection(delta, sectionStartDelim, sectionEndDelim));
                    }
                }
            } else {
                sb.append((char)c);
            }
        }

        while (tags.size() > 0) {
            OpenTag tag = (OpenTag)tags.pop();
            collector.addFatalError("Tag not closed: " + tag.name, null, tag.location);
        }

        return (expanded ? sb.toString() : source);
    }
    
    /**
     * Handles one '<' that expandTags has already consumed. It returns true only when a known tag
     * was expanded and its text consumed. Otherwise sb gets back "<" plus the name read so far.
     * Names that have no tag file and are not in a provided namespace pass through silently as
     * plain text.
     */
    private boolean expandTag(BufferedReader reader, StringBuffer sb, String encoding, 
        GroovyClassLoader2 parentClassLoader, Stack tags, Map expandVars, Context ctx, GroovyProblemCollector collector) throws IOException, TemplateException
    {
        int c;
        String tagName;

        if ((tagName = readTagName(reader, sb)) != null) {
            try {
                if (tagName.startsWith("/")) {
                    // This is an end tag
                    File startTagFile = getStartTagFile(tagName.substring(1), ctx);
                    File endTagFile = getEndTagFile(tagName.substring(1), ctx);
                    if (startTagFile != null) {
                        // It appears that the user is attempting to expand an end tag
                        tagName = tagName.substring(1);
                        OpenTag matchingOpenTag = null;
                        if (tags.isEmpty()) {
                            collector.addFatalError("Unexpected closing tag '" + tagName + "'");
                            return false;
                        } else {
                            // A mismatch is reported, but the popped tag is still the one closed,
                            // and its attributes go to the end tag.
                            matchingOpenTag = (OpenTag)tags.pop();
                            if (! matchingOpenTag.name.equals(tagName))
                                collector.addFatalError("The closing tag '" + tagName + "' does not match the last opened tag '" + matchingOpenTag.name + "'");
                        }
                        skipWhiteSpaces(reader);
                        c = reader.read();
                        if (c != '>') {
                            collector.addFatalError("Expected a right angle bracket to terminate the tag '" + tagName + "' but got: " + ((char)c));
                        }
                        
                        // Now we can expand the end tag file, if it exists
                        if (endTagFile != null) {
                            GroovyTag endTag = registry.getGroovyTag(endTagFile, encoding, parentClassLoader);
                            StringWriter sw = new StringWriter();
                            // The end tag sees the ancestors after the pop, so the tag being
                            // closed is not among them, and it gets an empty variable map instead
                            // of expandVars.
                            endTag.expand(matchingOpenTag.atts, false, getAncestorTags(tags), java.util.Collections.EMPTY_MAP, sw, ctx.tagFormat);
                            sb.append(sw.toString());
                        }
                        return true;
                    } else if (isProvidedTagNamespace(tagName.substring(1), ctx)) {
                        collector.addError("Unknown tag '" + tagName + "'");
                    }
                } else {
                    // It looks like that the user is attempting to expand a tag
                    File startTagFile = getStartTagFile(tagName, ctx);
                    GroovyTagConfig tagConfig = getTagConfig(tagName, ctx);
                    if (tagConfig != null && tagConfig.isDeprecated()) {
                        collector.addWarning("The tag '" + tagName + "' is deprecated. See documentation for possible fix.");
                    }
                    // If a start tag file is found, we have that tag
                    if (startTagFile != null) {
                        // Read and validate atts
                        skipWhiteSpaces(reader);
                        
                        OpenTag newOpenTag = new OpenTag(tagName);
                        boolean standalone = false;
                        while (true) {
                            // We need mark and reset to avoid reading the final '>' char
                            reader.mark(1);
                            c = reader.read();
                            // End of input inside the tag is reported, and the tag is treated as
                            // having a body.
                            if (c == -1) {
                                collector.addFatalError("Unexpected end of file in tag '" + tagName + "'");
                                break;
                            } else if (c == '/') {
                                // Whitespace may sit between '/' and '>', so "<x:a />" and "<x:a/
                                // >" are both standalone.
                                standalone = true;
                                skipWhiteSpaces(reader);
                                int nextChar = reader.read();
                                if (nextChar != '>') {
                                    collector.addFatalError("Expected a right angle bracket to terminate the tag '" + tagName + "' but got " + ((char)nextChar));
                                }
                                break;
                            } else if (c == '>') {
                                break;
                            }
                            reader.reset();
                            readAttribute(reader, newOpenTag.atts, collector);
                            skipWhiteSpaces(reader);
                        }
                        // tagConfig is non-null here: startTagFile is non-null, so the name is not
                        // ignored, and getTagConfig returns null only for ignored names.
                        tagConfig.validateAttributes(newOpenTag.atts, collector);
                        // A tag without body support may only be used standalone.
                        if (!standalone && !tagConfig.isBodySupported()) {
                            collector.addFatalError("Body not supported by tag '" + tagName + "'");
                        }

                        // Build current context
                        List ancestorTags = getAncestorTags(tags);                        
                        // One entry per ancestor, innermost first: the ancestor's "context"
                        // attribute when non-empty, otherwise its "var" attribute, which may be
                        // null. E.g. an outer var="a" and an inner context="b" give ["b", "a"].
                        List variables = new ArrayList();
                        for (@SuppressWarnings("unchecked") Iterator iterator = ancestorTags.iterator(); iterator.hasNext();) {
                            AncestorTag ancestorTag = (AncestorTag)iterator.next();
                            Map attributes = ancestorTag.getAttributes(); 
                            if (attributes != null) {
                                if(attributes.get("context") != null && !attributes.get("context").equals("")){
                                    variables.add(attributes.get("context"));
                                }
                                else{
                                    variables.add(attributes.get("var"));
                                }
                            }else{
                                variables = java.util.Collections.EMPTY_LIST;
                            }
                        }
                        
                        // Both keys are overwritten for every tag, so each expansion sees its own
                        // ancestors and a problem sink on this parse's collector.
                        expandVars.put("_iterateVars", variables);
                        expandVars.put("tagProblems", new TagProblemCollector(collector));
                        
                        // Expand the start tag file
                        GroovyTag tag = registry.getGroovyTag(startTagFile, encoding, parentClassLoader);
                        StringWriter sw = new StringWriter();
                        tag.expand(newOpenTag.atts, standalone, ancestorTags, expandVars, sw, ctx.tagFormat);
                        sb.append(sw.toString());
                        
                        // A standalone tag is closed at once. Its end tag file, if any, is
                        // expanded right away with the same attributes and ancestors, and nothing
                        // is pushed.
                        if (standalone) {
                            File endTagFile = getEndTagFile(tagName, ctx);
                            // If it's a standalone tag and it has an end tag file, we expand it
                            if (endTagFile != null) {
                                GroovyTag endTag = registry.getGroovyTag(endTagFile, encoding, parentClassLoader);
                                sw = new StringWriter();
                                endTag.expand(newOpenTag.atts, standalone, ancestorTags, expandVars, sw, ctx.tagFormat);
                                sb.append(sw.toString());
                            }
                            return true;
                        }
                        
                        // Save the tag on the stack
                        tags.push(newOpenTag);
                        return true;
                    } else if (isProvidedTagNamespace(tagName, ctx)) {
                        collector.addError("Unknown tag '" + tagName + "'");
                    }
                }
            } catch (TransformException e) {
                // A TemplateException at the root means a fatal error already stopped a nested
                // expansion, so it is rethrown to end the whole parse. Anything else is reported
                // as a fatal error with the description of the exception's first problem.
                if (! (ExceptionUtils.getRootCause(e) instanceof TemplateException)) {
                    collector.addFatalError("Internal tag error: " + e.getProblems().get(0).getDescription(), e);
                    return false;
                } else 
                    throw new TemplateException("Fatal error reported during tag expansion", e, collector);
            }
        } else {
            // No tag name could be read: readTagName has already restored the original text
            return false;
        }

        // If this line is reached, no tag has been recognized: the original string is restored
        sb.append('<');
        // Only "<" and the name were consumed, so the rest of the tag is copied unchanged by
        // expandTags.
        sb.append(tagName);
        return false;
    }

    /**
     * Reads a tag name after '<'. It accepts letters, digits, '_', ':', '-', '.', any char above
     * 126, and '/' only as the first char. It stops without consuming at whitespace, '/' or '>'.
     * Any other char, including end of input, means no tag: "<" and the partial name go to sb, the
     * char stays unread and null is returned. E.g. "<%=" gives null with only "<" appended, so
     * delimiters survive expansion. A '<' followed by whitespace yields an empty name.
     */
    private String readTagName(BufferedReader reader, StringBuffer sb) throws IOException {
        StringBuffer tagName = new StringBuffer();
        int c;
        while (true) {
            // Marking before every read lets reset() give back exactly the one char just read.
            reader.mark(1);
            c = reader.read();
            if ((c == '_') || (c == ':') || (c == '-') || (c == '.') ||
                ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || 
                ((c >= '0') && (c <= '9')) || (c > 126))
            {
                tagName.append((char)c);
            } else if (c == '/' && tagName.length() == 0) {
                tagName.append((char)c);
            } else if ((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t')) {
                reader.reset();
                return tagName.toString();
            } else if ((c == '/') || (c == '>')) {
                reader.reset();
                return tagName.toString();
            } else {
                sb.append('<');
                sb.append(tagName);
                reader.reset();
                return null;
            }
        }
    }
    
    /**
     * Reads name="value". The value is XML-unescaped, so a="x &amp; y" stores "x & y", and a
     * repeated name keeps its last value. The name may be empty.
     */
    private void readAttribute(BufferedReader reader, Map atts, GroovyProblemCollector collector) throws IOException, TemplateException {
        String name = readAttributeName(reader);

        skipWhiteSpaces(reader);
        int c = reader.read();
        // The char read here is consumed whether or not it is '='.
        if (c != '=') {
            collector.addFatalError("Expected " + (StringUtils.isBlank(name) ? "attribute" : name) + " followed by an equal sign but got: " + (char)c);
        }

        skipWhiteSpaces(reader);
        String value = readQuotedValue(reader, name, collector);
        atts.put(name, StringEscapeUtils.unescapeXml(value));
    }

    private String readAttributeName(BufferedReader reader) throws IOException {
        int c;
        StringBuffer attrName = new StringBuffer();
        while (true) {
            reader.mark(1);
            c = reader.read();
            if ((c == '_') || (c == ':') || (c == '-') || (c == '.') ||
                ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || 
                ((c >= '0') && (c <= '9')) || (c > 126))
            {
                attrName.append((char)c);
            } else {
                reader.reset();
                return attrName.toString();
            }
        }
    }

    /**
     * Either quote may open the value and only the same quote closes it, so the other quote may
     * appear inside. The closing quote itself can only be written as an XML entity, which
     * readAttribute decodes.
     */
    private String readQuotedValue(BufferedReader reader, String name, GroovyProblemCollector collector) throws IOException, TemplateException {
        int quote = reader.read();
        if ((quote != '\'') && (quote != '"')) {
            collector.addFatalError("Expected " + name + "= followed by a quoted value");
        }
        
        StringBuffer value = new StringBuffer();
        int c;
        while (true) {
            c = reader.read();
            if (c == -1) {
                collector.addFatalError("Expected " + Character.toString((char)quote)
                    + " to terminate value of attribute " + name);
            } else if (c == quote) {
                return value.toString();
            } else {
                value.append((char)c);
            }
        }
    }

    /**
     * The ignore pattern must match the whole name. Ignored names are never tags, even in a
     * provided namespace. End tag names arrive here without their '/'.
     */
    private boolean isProvidedTagNamespace(String tagName, Context ctx) {
        if (ctx.tagIgnorePattern != null) {
            if (ctx.tagIgnorePattern.matcher(tagName).matches()) {
                return false;
            }
        }
        return ctx.tagProvider.isProvidedTagNamespace(tagName);
    }

    private File getStartTagFile(String tagName, Context ctx) {
        if (ctx.tagIgnorePattern != null) {
            if (ctx.tagIgnorePattern.matcher(tagName).matches()) {
                return null;
            }
        }
        return ctx.tagProvider.getStartTagFile(tagName);
    }

    private File getEndTagFile(String tagName, Context ctx) {
        if (ctx.tagIgnorePattern != null) {
            if (ctx.tagIgnorePattern.matcher(tagName).matches()) {
                return null;
            }
        }
        return ctx.tagProvider.getEndTagFile(tagName);
    }

    /**
     * Configs are cached per name for the current parse, including configs built when the provider
     * returns no element.
     */
    private GroovyTagConfig getTagConfig(String tagName, Context ctx) {
        if (ctx.tagIgnorePattern != null) {
            if (ctx.tagIgnorePattern.matcher(tagName).matches()) {
                return null;
            }
        }
        GroovyTagConfig config = (GroovyTagConfig)tagConfigs.get(tagName);
        if (config == null) {
            Element configElem = ctx.tagProvider.getConfig(tagName);
            config = new GroovyTagConfig(configElem);
            tagConfigs.put(tagName, config);
        }
        return config;
    }

    private List getAncestorTags(Stack openTags) {
        List ancestorTags = new ArrayList();
        int count = openTags.size();
        for (int i = 0; i < count; i++) {
            // Inserting at 0 reverses the stack, so for a stack a, b, c with c on top the list is
            // [c, b, a], innermost first. The list is a read-only snapshot taken now.
            ancestorTags.add(0, new AncestorTag(((OpenTag)openTags.get(i)).name, ((OpenTag)openTags.get(i)).atts));
        }
        return java.util.Collections.unmodifiableList(ancestorTags);
    }

    private void skipWhiteSpaces(BufferedReader reader) throws IOException {
        int c;
        do {
            reader.mark(1);
            c = reader.read();
        } while ((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t'));
        // The first non-whitespace char, or end of input, is left unread.
        reader.reset();
    }

    /**
     * firstChar has already been consumed by the caller. On a match the rest of the prefix is
     * consumed as well; on a mismatch or end of input the reader goes back to just after
     * firstChar. The mark limit of prefix.length() covers the at most length - 1 chars read.
     */
    private boolean startsWith(int firstChar, Reader reader, String prefix) throws IOException {
        if (firstChar != prefix.charAt(0)) {
            return false;
        }
        int length = prefix.length();
        reader.mark(length);
        for (int i = 1; i < length; i++) {
            int c = reader.read();
            if (c == -1) {
                reader.reset();
                return false;
            }
            if (prefix.charAt(i) != c) {
                reader.reset();
                return false;
            }
        }
        return true;
    }

    private String buildExpandStartSection(String sectionStartDelim, String sectionEndDelim) {
        return sectionStartDelim + "/*<>*/" + sectionEndDelim;
    }

    private String buildExpandEndSection(PositionDelta delta, String sectionStartDelim, String sectionEndDelim) {
        // The delta is written into the comment and read back by readGroovySection through
        // EXPAND_MARKER_PATTERN.
        return sectionStartDelim + "/*" + delta.toString() + "*/" + sectionEndDelim;
    }

    private void readGroovyExpression(TrackingReader reader, String exprStartDelim, String exprEndDelim, List nodes) throws IOException {
        Position startPos = reader.getPosition();
        Position endPos = null;
        int c;
        StringBuffer sb = new StringBuffer();
        
        while (((c = reader.read()) != -1) && (! startsWith(c, reader, exprEndDelim))) {
            sb.append((char)c);
        }

        // While an expansion group is open, both positions are dropped so code produced by a tag
        // is not mapped into the tag text. Otherwise the node spans from after the start delimiter
        // to before the end delimiter.
        if (reader.getPosition("expandStart") == null) {
            endPos = reader.getPosition().offset(-exprEndDelim.length());
        }
        else startPos = null;
        
        nodes.add(new GroovyTemplateNode(2, sb.toString(), startPos, endPos));
    }

    private void readGroovySection(TrackingReader reader, String sectionStartDelim, String sectionEndDelim, List nodes) throws IOException {
        Position startPos = reader.getPosition();
        Position endPos = null;
        int c;
        StringBuffer sb = new StringBuffer();
        
        while (((c = reader.read()) != -1) && (! startsWith(c, reader, sectionEndDelim))) {
            sb.append((char)c);
        }

        String content = sb.toString();
        
        // Check if it's a group-start/end marker
        Matcher m = EXPAND_MARKER_PATTERN.matcher(content);
        if (m.matches()) {
            if (m.group(1) != null) {
                // We've found an end marker, so we'll fake its special position and node type
                Position p = reader.getPosition("expandStart"); 
                // An end marker with no open group yields no node and leaves positions as they
                // are. Only one "expandStart" is kept, so groups do not nest.
                if (p != null) {
                    // Move past the expanded region and close the group
                    PositionDelta delta = new PositionDelta(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                    p = p.add(delta);
                    // Jump the tracked position to the group start plus the stored delta, which is
                    // just past the original tag, so text after the expansion is located as in the
                    // template. If the tag ran from column 4 to column 16 of one line, tracking
                    // resumes at column 16.
                    reader.reposition(p);
                    nodes.add(new GroovyTemplateNode(4, "", p, p));
                    reader.deletePosition("expandStart");
                }
            } else { // else it's a group-start marker found in source
                 // startPos was taken after the start delimiter. Stepping back by its length
                 // anchors the group where the marker, and so the original tag's '<', stands.
                 // Nodes read while the group is open get null positions, so expanded code maps to
                 // the tag as a whole.
                 startPos = startPos.offset(-sectionStartDelim.length());
                 reader.reposition(startPos);
                 nodes.add(new GroovyTemplateNode(3, "", startPos, startPos));
                 reader.savePosition("expandStart", startPos);
            }
        } else { // Common section found
            // Same rule as for expressions: inside an open expansion group a section gets no
            // positions.
            if (reader.getPosition("expandStart") == null) {
                endPos = reader.getPosition().offset(-sectionEndDelim.length());
            }
            else startPos = null;
            nodes.add(new GroovyTemplateNode(1, content, startPos, endPos));
        }
    }
    
    /**
     * @param directiveType the directive type class
     */
    private static void addDirectiveType(Class directiveType) {
        try {
            // Needs an accessible no-arg constructor. A type that fails is logged and left
            // unregistered while class initialization goes on. A type with the same name as an
            // earlier one replaces it.
            DirectiveType dt = (DirectiveType)directiveType.newInstance();
            dt.configure(DIRECTIVE_PREFIX);
            DIRECTIVE_TYPES.put(dt.getName(), dt);
        } catch (Throwable t) {
            // Report the failure but keep going
            System.err.println("Unable to instantiate " + directiveType.getName());
            t.printStackTrace();
        }
    }

    /**
     * @return a collection of registered directive types
     */
    public static final Collection getDirectiveTypes() {
        return CollectionUtils.unmodifiableCollection(DIRECTIVE_TYPES.values());
    }

    /**
     * Gets the indicated directive type instance.
     *
     * @return the available <code>DirectiveType</code>
     */
    public static final DirectiveType getDelimitersDirectiveType() {
        return getDirectiveType(DelimitersDirectiveType.class);
    }
    
    /**
     * Gets the indicated directive type instance.
     *
     * @return the available <code>DirectiveType</code>
     */
    public static final DirectiveType getIncludeDirectiveType() {
        return getDirectiveType(IncludeDirectiveType.class);
    }

    /**
     * Gets the indicated directive type instance.
     *
     * @param directiveType the directive type class
     * @return the available <code>DirectiveType</code>
     */
    public static final DirectiveType getDirectiveType(Class directiveType) {
        for (Iterator i = DIRECTIVE_TYPES.values().iterator(); i.hasNext(); ) {
            DirectiveType dt = (DirectiveType)i.next();
            // Matches subclasses too, and returns null if that type failed to register.
            if (directiveType.isInstance(dt)) return dt;
        }
        return null;
    }

    /** Class for handling the #? delimiters directive. */
    static class DelimitersDirectiveType extends DirectiveType {
        
        public String getName() {
            return "delimiters";
        }
        
        public String getDescription() {
            return "Sets delimiters for script sections and expressions. Example: " + 
                DIRECTIVE_PREFIX + getName() + "<%, %>, ${, }";
        }
        
        public int getMinParameters() {
            return 4;
        }
        
        public int getMaxParameters() {
            return 4;
        }
        
        public String getSampleParameter(int index) {
            switch (index) {
                case 0:
                    return "sectionStart";
                case 1:
                    return "sectionEnd";
                case 2:
                    return "exprStart";
                case 3:
                    return "exprEnd";
            }
            return null;
        }

        public int getMaxUses() {
            return 1;
        }
        
        void process(String[] params, Context ctx, GroovyProblemCollector collector) throws TemplateException {
            String sectStartDelimiter = params[0].trim();
            if (sectStartDelimiter.equals("")) {
                collector.addFatalError("The section start delimiter must be a non-blank string");
            }
            ctx.sectStartDelimiter = sectStartDelimiter;
            String sectEndDelimiter = params[1].trim();
            if (sectEndDelimiter.equals("")) {
                collector.addFatalError("The section end delimiter must be a non-blank string");
            }
            ctx.sectEndDelimiter = sectEndDelimiter;
            String exprStartDelimiter = params[2].trim();
            if (exprStartDelimiter.equals("")) {
                collector.addFatalError("The expression start delimiter must be a non-blank string");
            }
            ctx.exprStartDelimiter = exprStartDelimiter;
            String exprEndDelimiter = params[3].trim();
            if (exprEndDelimiter.equals("")) {
                collector.addFatalError("The expression end delimiter must be a non-blank string");
            }
            ctx.exprEndDelimiter = exprEndDelimiter;
            // Equal start delimiters are refused because the scan tries one before the other, so
            // the second would never match. The end delimiters may be equal, as with the defaults.
            if (sectStartDelimiter.equals(exprStartDelimiter)) {
                collector.addFatalError("The section start delimiter cannot be the same as the expression start delimiter: " + sectStartDelimiter);
            }
            // True when the section start begins with the expression start, e.g. "<%%" and "<%".
            // parseNodes then tests for sections first.
            ctx.sectionFirst = sectStartDelimiter.startsWith(exprStartDelimiter);
            ctx.tagFormat = new GroovyTemplateFormat();
            ctx.tagFormat.setDelimiters(sectStartDelimiter, sectEndDelimiter, exprStartDelimiter, exprEndDelimiter);
        }
    }
    
    /** Class for handling the #? ignoreTags directive. */
    static class IgnoreTagsDirectiveType extends DirectiveType {
        
        public String getName() {
            return "ignoreTags";
        }
        
        public String getDescription() {
            return "Ignores one or more tags, specified by regular expressions on their name.";
        }
        
        public int getMinParameters() {
            return 1;
        }
        
        public String getSampleParameter() {
            return "regex";
        }
        
        void process(String[] params, Context ctx, GroovyProblemCollector collector) throws TemplateException {
            StringBuffer sb = new StringBuffer();
            if (ctx.tagIgnorePattern != null) {
                sb.append(ctx.tagIgnorePattern.pattern());
            }
            // Each expression is wrapped in a non-capturing group and OR-ed onto any earlier
            // pattern, so several parameters, or several uses, combine. E.g. "h.*" and "x:y" give
            // "(?:h.*)|(?:x:y)".
            for (int i = 0; i < params.length; i++) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append("(?:");
                sb.append(params[i]);
                sb.append(")");
            }
            try {
                // On a syntax error the earlier pattern stays in force.
                ctx.tagIgnorePattern = Pattern.compile(sb.toString());
            } catch (PatternSyntaxException pse) {
                collector.addError("Regular expression error: " + pse.getLocalizedMessage(), pse);
            }
        }
    }

    /**
     * A start tag waiting for its end tag. location is filled in by expandTags after expansion.
     */
    private static class OpenTag {
        public OpenTag(String name) {
            this.name = name;
        }
        
        public final String name;
        public Map atts = new HashMap();
        public Span location = null;
    }

    /**
     * A read-only view of an open tag for tag expansions. Its attribute map is an unmodifiable
     * view of the open tag's map.
     */
    public static final class AncestorTag {
        private AncestorTag(String name, Map atts) {
            this.name = name;
            this.atts = java.util.Collections.unmodifiableMap(atts);
        }
        
        public String getName() {
            return name;
        }
        
        public Map getAttributes() {
            return atts;
        }
        
        public String toString() {
            return name + ' ' + atts;
        }
        
        private String name;
        private Map atts;
    }
    
    /**
     * Exposed to tag code as "tagProblems", limiting it to reporting warnings, errors and fatal
     * errors on the parse's collector.
     */
    public static final class TagProblemCollector {
        private TagProblemCollector(GroovyProblemCollector collector) {
            this.collector = collector;
        }

        public void addWarning(String description) {
            collector.addWarning(description);
        }
        
        public void addError(String description) {
            collector.addError(description);
        }
        
        public void addFatalError(String description) throws TemplateException {
            collector.addFatalError(description);
        }

        private final GroovyProblemCollector collector;
    }
    
    /** A parsing context. */
    static class Context extends GroovyParserContext {
        
        public final List nodes;
        public final IGroovyTagProvider tagProvider;
        /**
         * With these defaults "<%=" begins with "<%", which is why sectionFirst starts out false
         * and expressions are tested first.
         */
        public String sectStartDelimiter = "<%";
        public String sectEndDelimiter = "%>";
        public String exprStartDelimiter = "<%=";
        public String exprEndDelimiter = "%>";
        public boolean sectionFirst = false;
        public GroovyTemplateFormat tagFormat = new GroovyTemplateFormat();
        public Pattern tagIgnorePattern;
        
        public Context(List nodes, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider) {
            super(libraryProvider);
            tagFormat.setDelimiters(sectStartDelimiter, sectEndDelimiter, exprStartDelimiter, exprEndDelimiter);
            tagIgnorePattern = null;
            this.nodes = nodes;
            this.tagProvider = tagProvider;
            // Stays true until handleDirectives meets the first body line. From then on directives
            // are refused.
            super.top = true;
        }
    }

}
