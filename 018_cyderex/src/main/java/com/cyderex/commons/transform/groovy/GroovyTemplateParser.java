/*
 * Turns template text into a Groovy script class: header directives are applied first, custom tags
 * supplied by an IGroovyTagProvider are then expanded over and over until a pass changes nothing,
 * and the resulting text is split into text, section and expression nodes. parseToScriptSource
 * renders those nodes through a TrackingWriter, and parse compiles the script with
 * GroovyClassLoader2. Problems gathered in a GroovyProblemCollector are given source spans along
 * the way. Each parse builds its own Context, which carries the delimiters, the ignore pattern,
 * the nodes and the directive state from the directive pass through tag expansion to node
 * splitting. The tagConfigs cache is instance state and is rebuilt at the start of every
 * parseNodes call.
 */
package com.cyderex.commons.transform.groovy;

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
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public final class GroovyTemplateParser {
	/**
	 * Prefix that marks a directive line; each directive type is configured with it when it is
	 * registered.
	 */
	public static final String DIRECTIVE_PREFIX = "#?";

	/**
	 * Registry of directive handlers keyed by DirectiveType.getName(), filled once by the static
	 * initializer and only read afterwards.
	 */
	private static final Map DIRECTIVE_TYPES = new HashMap();

	/**
	 * Used with matches() on one line at a time: optional indentation, the prefix, then a name
	 * made of anything except '#', '?' and whitespace; group 1 starts at the prefix, group 2 is
	 * the name and group 3 is the raw parameter text.
	 */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("^\\s*(#\\?\\s*([^#?\\s]+)(.*?))$",
			Pattern.MULTILINE);

	/**
	 * Splits the trimmed parameter text into separate parameters; the splitting rule comes from
	 * DirectiveType.
	 */
	private static final Pattern DIRECTIVE_PARAMS_PATTERN = DirectiveType.PARAMS_PATTERN;

	/**
	 * Matches the bodies of the marker sections wrapped around expanded tag output: with no digits
	 * it is an expansion start, and with three numbers it is an end carrying the delta back to
	 * source coordinates.
	 */
	private static final Pattern EXPAND_MARKER_PATTERN = Pattern.compile("/\\*<(?:(\\d+)\\|(\\d+),(\\d+))?>\\*/");

	/**
	 * Supplies compiled GroovyTag objects for tag files and is handed on to every GroovyTemplate
	 * built here.
	 */
	private GroovyRegistry registry;

	/**
	 * Per-parse cache of GroovyTagConfig by tag name, so each tag's config element is read only
	 * once per parse.
	 */
	private Map tagConfigs;

	public GroovyTemplateParser(GroovyRegistry registry) {
		super();
		this.registry = registry;
	}

	public final GroovyTemplate parse(Reader reader, String name, GroovyClassLoader2 classLoader,
			IGroovyTagProvider tagProvider) throws IOException, TransformException {
		return parse(reader, name, classLoader, tagProvider, null);
	}

	/**
	 * Generates the script, then compiles it under the class name "<name>_<currentTimeMillis>"; a
	 * null name gives the prefix "null".
	 */
	public final GroovyTemplate parse(Reader reader, String name, GroovyClassLoader2 classLoader,
			IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider) throws IOException,
			TransformException {
		ScriptSource ssource = parseToScriptSource(reader, classLoader, tagProvider, libraryProvider);
		try {
			try {
				// Waits one millisecond before the timestamp for the class name is taken, so two
				// parses started back to back do not read the same millisecond.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// ignore
			}
			return new GroovyTemplate(classLoader.parseClass(ssource.getScriptText(), new StringBuffer(String
					.valueOf(name)).append('_').append(System.currentTimeMillis()).toString()), registry, classLoader,
					tagProvider, ssource.getCollector().getProblems(), ssource.getRelocationMap());
		} catch (GroovyRuntimeException e) {
			// Compilation failed, so problems already collected are merged with those converted
			// from the Groovy exception, which the relocation map maps from script coordinates
			// back to template coordinates.
			GroovyProblem[] problems = ssource.getCollector().getProblems();
			problems = (GroovyProblem[]) ArrayUtils.addAll(problems,
					GroovyProblem.fromGroovyException(e, ssource.getRelocationMap()));
			throw new TransformException(e, problems, null);
		}
	}

	/**
	 * Package-level step that stops before compilation: it returns the script text, required
	 * libraries, collector and relocation map that parse needs.
	 */
	final ScriptSource parseToScriptSource(Reader reader, GroovyClassLoader2 classLoader,
			IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider) throws IOException,
			TransformException {
		GroovyProblemCollector collector = new GroovyProblemCollector();
		try {
			List nodes = new ArrayList();
			Context ctx = new Context(nodes, tagProvider, libraryProvider);
			parseNodes(reader, classLoader, ctx, collector);
			// generate a script
			StringWriter sw = new StringWriter();
			TrackingWriter writer = new TrackingWriter(sw);
			// Each node writes its own script fragment, and the TrackingWriter records where
			// template positions end up in the generated text.
			for (Iterator i = ctx.nodes.iterator(); i.hasNext();) {
				((GroovyTemplateNode) i.next()).toScript(writer);
			}
			// The node list is never empty here, because parseNodes always appends a final text
			// node carrying the reader's end position, so the stream is closed at the template's
			// end.
			writer.endStream(((GroovyTemplateNode) ctx.nodes.get(ctx.nodes.size() - 1)).getEndPosition());
			return new ScriptSource(sw.toString(), ctx.requiredLibraries, null, null, collector, writer
					.getRelocationMap());
		} catch (TemplateException e) {
			throw new TransformException(e, e.getProblems(), null);
		}
	}

	/**
	 * Public entry that yields the raw node sequence without generating or compiling a script.
	 */
	public final GroovyTemplateNode[] parseNodes(Reader reader, GroovyClassLoader2 classLoader,
			IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider, GroovyProblemCollector collector)
			throws IOException, TemplateException {
		List nodes = new ArrayList();
		Context ctx = new Context(nodes, tagProvider, libraryProvider);
		parseNodes(reader, classLoader, ctx, collector);
		return (GroovyTemplateNode[]) nodes.toArray(new GroovyTemplateNode[nodes.size()]);
	}

	/**
	 * Runs the three passes in a fixed order, directives, then tag expansion, then delimiter
	 * splitting; directives must come first because they change the delimiters and the ignore
	 * pattern used by the later passes.
	 */
	protected final void parseNodes(Reader reader, GroovyClassLoader2 classLoader, Context ctx,
			GroovyProblemCollector collector) throws IOException, TemplateException {
		// Makes sure a usable collector is present, so later calls never need to check it for
		// null.
		collector = GroovyProblemCollector.normalize(collector);
		// The cache is cleared for each parse, so config changes from the tag provider are seen on
		// the next parse.
		this.tagConfigs = new HashMap();
		// The reader's encoding, when it has one, is passed to the registry so tag files are read
		// in the same encoding as the template.
		String encoding = (reader instanceof InputStreamReader) ? ((InputStreamReader) reader).getEncoding() : null;
		String source = IOUtils.toString(reader);
		// Returns the position of the first content line; every line before it held only
		// directives or whitespace.
		Position skipPosition = handleDirectives(source, ctx, collector);
		TrackingReader bufReader = new TrackingReader(new StringReader(source));
		// Skips the header lines so directive text never reaches the script body.
		for (int i = 0; i < skipPosition.getLine(); i++) {
			bufReader.readLine();
		}
		// Expansion runs only when a tag provider exists; without one the remaining text is split
		// as is, and tag-like markup stays literal text.
		if (ctx.tagProvider != null) {
			source = IOUtils.toString(bufReader);
			boolean expandedOnce = false;
			while (true) {
				// Only the first pass wraps expanded output in position markers; later passes
				// expand tags that came out of earlier expansions, and those tags have no source
				// position of their own.
				String expandedSource = expandTags(source, skipPosition, encoding, classLoader, !expandedOnce, ctx,
						collector);
				// Compared by reference on purpose: expandTags returns the very same String
				// instance when nothing was expanded, which ends the loop.
				if (expandedSource == source) {
					break;
				}
				source = expandedSource;
				expandedOnce = true;
			}
			// The new reader starts counting at skipPosition, so positions inside the expanded
			// text line up with the original template lines.
			bufReader = new TrackingReader(new StringReader(source), skipPosition);
		}
		StringBuffer sb = new StringBuffer();
		int c;
		// Literal text gathers in sb until a start delimiter appears; each delimiter first flushes
		// the gathered text as a kind-0 node, which may be empty.
		while ((c = bufReader.read()) != -1) {
			// Which start delimiter is tried first matters when one is a prefix of the other. With
			// the defaults "<%" and "<%=", sectionFirst is false, so "<%=" is tried first and an
			// expression is not misread as a section that begins with "=".
			if (ctx.sectionFirst) {
				if (startsWith(c, bufReader, ctx.sectStartDelimiter)) {
					ctx.nodes.add(new GroovyTemplateNode(0, sb.toString(), null, null));
					sb.setLength(0);
					readGroovySection(bufReader, ctx.sectStartDelimiter, ctx.sectEndDelimiter, ctx.nodes);
					continue;
				} else if (startsWith(c, bufReader, ctx.exprStartDelimiter)) {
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
				} else if (startsWith(c, bufReader, ctx.sectStartDelimiter)) {
					ctx.nodes.add(new GroovyTemplateNode(0, sb.toString(), null, null));
					sb.setLength(0);
					readGroovySection(bufReader, ctx.sectStartDelimiter, ctx.sectEndDelimiter, ctx.nodes);
					continue;
				}
			}
			sb.append((char) c);
		}
		// The trailing text node carries the end position that parseToScriptSource uses to close
		// the writer.
		ctx.nodes.add(new GroovyTemplateNode(0, sb.toString(), null, bufReader.getPosition()));
	}

	/**
	 * Scans every line, processes each directive line, and records under "toSkip" the start of the
	 * first non-blank line that is not a directive.
	 */
	private Position handleDirectives(String source, Context ctx, GroovyProblemCollector collector) throws IOException,
			TemplateException {

		TrackingReader reader = new TrackingReader(new StringReader(source));
		Position lineStartPos = reader.getPosition();
		String line;
		reader.savePosition("nextLine");
		// The position saved as "nextLine" is the start of the line just read, and it becomes
		// "toSkip" when that line turns out to be the first content line.
		while ((line = reader.readLine()) != null) {
			Matcher m;
			// Directives that come after content still match here and reach processDirective,
			// which reports them as misplaced because ctx.top is already false.
			if ((m = DIRECTIVE_PATTERN.matcher(line)).matches()) {
				String name = m.group(2);
				String paramsString = m.group(3).trim();
				// An empty parameter string gives no parameters at all instead of one empty
				// parameter.
				String[] params = (paramsString.length() > 0) ? DIRECTIVE_PARAMS_PATTERN.split(m.group(3).trim())
						: new String[] {};
				// Because matches() covers the whole line, m.start() is 0, so the offset is the
				// length of the indentation. For "  #? delimiters ..." the start is two columns
				// into the line.
				Position startPos = lineStartPos.offset(m.start(1) - m.start());
				Position endPos = lineStartPos.offset(m.group().length());
				try {
					collector.beginPendingLocation();
					ctx.nodes.add(new GroovyTemplateNode(3, null, startPos, null));
					processDirective(name, params, ctx, collector);
					ctx.nodes.add(new GroovyTemplateNode(4, null, null, endPos));
				} finally {
					collector.endPendingLocation(new Span(startPos, endPos));
				}
			} else if (!StringUtils.isWhitespace(line) && ctx.top) {
				ctx.top = false;
				reader.savePosition("toSkip", reader.getPosition("nextLine"));
			}
			reader.savePosition("nextLine");
			lineStartPos = reader.getPosition();
		}
		// The template held only directives or whitespace, so everything up to the last line read
		// is skipped.
		if (ctx.top) {
			ctx.top = false;
			reader.savePosition("toSkip", reader.getPosition("nextLine"));
		}
		// No "toSkip" means nothing needs skipping, so splitting begins at Position.HOME.
		Position skipPosition = reader.getPosition("toSkip");
		if (skipPosition == null) {
			skipPosition = Position.HOME;
		}
		return skipPosition;
	}

	/**
	 * Checks placement, name, use count and parameter count before handing off to the
	 * DirectiveType, and reports each failure to the collector.
	 */
	private void processDirective(String name, String[] params, Context ctx, GroovyProblemCollector collector)
			throws TemplateException {

		// Misplaced directives are reported as errors and then ignored, so they never change the
		// delimiters or the ignore pattern.
		if (!ctx.top) {
			collector.addError("Directives must be placed at the top of the template");
			return;
		}
		DirectiveType dt = (DirectiveType) DIRECTIVE_TYPES.get(name);
		if (dt == null) {
			collector.addWarning(new StringBuffer("Unknown directive: ").append(name).toString());
			return;
		}
		// Use counts are kept per name in the context, so the limit applies per template.
		Integer uses = (Integer) ctx.directiveUses.get(name);
		uses = uses != null ? new Integer(uses.intValue() + 1)//
				: NumberUtils.INTEGER_ONE;
		// A negative maximum means no limit. Going over the limit is reported, but the directive
		// is still processed, so a second delimiters directive still takes effect.
		if (dt.getMaxUses() >= 0 && uses.intValue() > dt.getMaxUses()) {
			collector.addError(new StringBuffer("Directive '").append(name).append("' cannot appear more than ").append(
					dt.getMaxUses()).append(dt.getMaxUses() == 1 ? " time" : " times").append(" per file").toString());
		}
		ctx.directiveUses.put(name, uses);
		// Parameter count errors stop processing, so process() can index its params without
		// checking their count; the delimiters type, for example, reads params[0] to params[3].
		if (params.length < dt.getMinParameters()) {
			collector.addError(new StringBuffer("Too few paramters for directive '").append(name).append(
					"', expected at least ").append(dt.getMinParameters()).toString());
			return;
		}
		if (dt.getMaxParameters() >= 0 && (params.length > dt.getMaxParameters())) {
			collector.addError(new StringBuffer("Too many paramters for directive '").append(name).append(
					"', expected at most ").append(dt.getMaxParameters()).toString());
			return;
		}
		// TemplateException passes through unchanged; any other failure inside a directive becomes
		// a fatal problem instead of aborting the parse.
		try {
			dt.process(params, ctx, collector);
		} catch (Throwable e) {
			if (e instanceof TemplateException) {
				throw (TemplateException) e;
			}
			collector.addFatalError(new StringBuffer("Directive error: ").append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * Copies the source into sb and replaces each recognised tag with its expansion; the tag stack
	 * persists across tags, so open and close tags are matched over the whole text.
	 */
	private String expandTags(String source, Position initialPosition, String encoding, GroovyClassLoader2 classLoader,
			boolean firstExpansion, Context ctx, GroovyProblemCollector collector) throws IOException,
			TemplateException {

		TrackingReader reader = new TrackingReader(new StringReader(source), initialPosition);
		StringBuffer sb = new StringBuffer();
		Stack tags = new Stack();
		int c;
		String sectionStartDelim = ctx.sectStartDelimiter;
		String sectionEndDelim = ctx.sectEndDelimiter;
		boolean expanded = false;
		while ((c = reader.read()) != -1) {
			// Every '<' is a candidate tag. When expandTag declines it, expandTag has already
			// written the '<' and any name characters into sb.
			if (c == '<') {
				int tagStartLen = sb.length();
				// The '<' has already been consumed, so the tag begins one column back.
				Position tagStartPos = reader.getPosition().offset(-1);
				boolean exp;
				try {
					collector.beginPendingLocation();
					exp = expandTag(reader, sb, encoding, classLoader, tags, ctx, collector);
					// On the first pass the expansion is wrapped as start marker, expansion, end
					// marker. The start marker is inserted at tagStartLen, which is before the
					// output, and the end marker records how far the original tag reached so
					// splitting can jump back to the source position after the tag.
					if (exp && firstExpansion) {
						PositionDelta delta = reader.getPosition().subtract(tagStartPos);
						sb.insert(tagStartLen, buildExpandStartSection(sectionStartDelim, sectionEndDelim));
						sb.append(buildExpandEndSection(delta, sectionStartDelim, sectionEndDelim));
					}
					// After an opening tag is pushed, the top entry has no location yet and gets
					// this tag's span, which is used to report it if it is never closed. After a
					// closing tag the top entry is the parent, which already has a location.
					if (exp && tags.size() > 0 && ((OpenTag) tags.peek()).location == null) {
						((OpenTag) tags.peek()).location = new Span(tagStartPos, reader.getPosition());
					}
				} finally {
					collector.endPendingLocation(new Span(tagStartPos, reader.getPosition()));
				}
				expanded |= exp;
			} else {
				sb.append((char) c);
			}
		}
		// Tags still open at the end of the text are each reported as fatal errors at their
		// opening location.
		while (tags.size() > 0) {
			OpenTag tag = (OpenTag) tags.pop();
			collector.addFatalError(new StringBuffer("Tag not closed: ").append(tag.name).toString(), null,
					tag.location);
		}
		// Returns the original instance when nothing changed, which the loop in parseNodes relies
		// on.
		return expanded ? sb.toString() : source;
	}

	/**
	 * Returns true only when a known tag was consumed and expanded; otherwise the text read so far
	 * has been copied to sb so it stays in the output as markup.
	 */
	private boolean expandTag(BufferedReader reader, StringBuffer sb, String encoding, GroovyClassLoader2 classLoader,
			Stack tags, Context ctx, GroovyProblemCollector collector) throws IOException, TemplateException {
		// A null result means the text after '<' cannot be a tag name, and readTagName has already
		// copied it back to sb.
		String tagName = readTagName(reader, sb);
		if (tagName == null) {
			return false;
		}
		try {
			// A closing tag counts as a tag only when the provider has a start file for its name;
			// the end file is optional.
			if (tagName.startsWith("/")) {
				File startTagFile = getStartTagFile(tagName.substring(1), ctx);
				File endTagFile = getEndTagFile(tagName.substring(1), ctx);
				if (startTagFile != null) {
					tagName = tagName.substring(1);
					OpenTag matchingOpenTag = null;
					if (tags.isEmpty()) {
						collector.addFatalError(new StringBuffer("Unexpected closing tag: </").append(tagName).append(
								'>').toString());
						return false;
					}
					// Closing tags must match the most recent opening tag; a mismatch is reported,
					// but the popped tag is still used for the expansion.
					matchingOpenTag = (OpenTag) tags.pop();
					if (!matchingOpenTag.name.equals(tagName)) {
						collector.addFatalError(new StringBuffer("The closing tag </").append(tagName).append(
								"> does not match the last opened tag <").append(matchingOpenTag.name).append('>')
								.toString());
					}
					// Allows whitespace before '>', as in "</x >".
					skipWhiteSpaces(reader);
					int c = reader.read();
					if (c != '>') {
						collector.addFatalError(new StringBuffer(
								"Expected a right angle bracket to terminate the tag ").append(tagName).append(
								" but got: ").append((char) c).toString());
					}
					// expand end tag
					if (endTagFile != null) {
						// The end tag is expanded with the popped tag's attributes, the still-open
						// tags as ancestors and no variables.
						GroovyTag endTag = registry.getGroovyTag(endTagFile, encoding, classLoader);
						StringWriter sw = new StringWriter();
						endTag.expand(matchingOpenTag.atts, false, getAncestorTags(tags), Collections.EMPTY_LIST, sw,
								ctx.tagFormat);
						sb.append(sw.toString());
					}
					return true;
				} else {
					// not a tag, should be markup
					sb.append('<');
					// The leading '/' is kept in tagName, so "</p" goes back into the output
					// unchanged.
					sb.append(tagName);
					return false;
				}
			} else {
				// Tags matched by the ignore pattern get no start file and no config, so they stay
				// literal markup.
				File startTagFile = getStartTagFile(tagName, ctx);
				GroovyTagConfig tagConfig = getTagConfig(tagName, ctx);
				if (startTagFile != null) {
					skipWhiteSpaces(reader);
					OpenTag newOpenTag = new OpenTag(tagName);
					boolean standalone = false;
					// Reads attributes until '>', "/>" or end of input; the mark before each read
					// lets a character that is not a terminator be reread as the start of an
					// attribute name.
					while (true) {
						reader.mark(1);
						int c = reader.read();
						if (c == -1) {
							collector.addFatalError(new StringBuffer("Unexpected end of file in tag ").append(tagName)
									.toString());
							break;
						} else if (c == '/') {
							standalone = true;
							skipWhiteSpaces(reader);
							int c2 = reader.read();
							if (c2 != '>') {
								collector.addFatalError(new StringBuffer(
										"Expected a right angle bracket to terminate the tag ").append(tagName).append(
										" but got: ").append((char) c2).toString());
							}
							break;
						} else if (c == '>') {
							break;
						} else {
							reader.reset();
							readAttribute(reader, newOpenTag.atts, collector);
						}
						skipWhiteSpaces(reader);
					}
					// Attributes are checked against the tag's config before expansion, and any
					// violations go to the collector.
					tagConfig.validateAttributes(newOpenTag.atts, collector);

					// Ancestors are listed innermost first and do not include the tag being
					// opened.
					List ancestorTags = getAncestorTags(tags);
					List variables = new ArrayList();
					// For each ancestor, in the same innermost-first order, the "context"
					// attribute is taken if it is non-empty, else "var", which may be null.
					Iterator iter = ancestorTags.iterator();
					while (iter.hasNext()) {
						GroovyTemplateParser.AncestorTag element = (GroovyTemplateParser.AncestorTag) iter.next();
						Map attributes = element.getAttributes();
						if (attributes != null) {
							if (attributes.get("context") != null && !attributes.get("context").equals("")) {
								variables.add(attributes.get("context"));
							} else {
								variables.add(attributes.get("var"));
							}
						} else {
							variables = Collections.EMPTY_LIST;
						}
					}
					// expand start tag
					GroovyTag tag = registry.getGroovyTag(startTagFile, encoding, classLoader);
					StringWriter sw = new StringWriter();
					// The expansion receives ctx.tagFormat, so tag output uses the delimiters set
					// by this template's directives.
					tag.expand(newOpenTag.atts, standalone, ancestorTags, variables, sw, ctx.tagFormat);
					sb.append(sw.toString());
					// A self-closing tag such as "<x/>" expands its end tag at once and is never
					// pushed, so it needs no closing tag.
					if (standalone) {
						// expand also end tag
						File endTagFile = getEndTagFile(tagName, ctx);
						if (endTagFile != null) {
							GroovyTag endTag = registry.getGroovyTag(endTagFile, encoding, classLoader);
							sw = new StringWriter();
							endTag.expand(newOpenTag.atts, standalone, ancestorTags, variables, sw, ctx.tagFormat);
							sb.append(sw.toString());
						}
						return true;
					} else {
						// Only a non-standalone tag stays open, and a later closing tag pops it.
						tags.push(newOpenTag);
						return true;
					}
				} else {
					// not a tag
					sb.append('<');
					sb.append(tagName);
					return false;
				}
			}
		} catch (TransformException e) {
			// Tag loading or expansion failures become a fatal problem that uses the first
			// problem's description, and the tag counts as not expanded.
			collector.addFatalError(new StringBuffer("Tag error: ")//
					.append(e.getProblems()[0].getDescription()).toString(), e);
			return false;
		}
	}

	/**
	 * Reads a tag name one character at a time, marking before each read so the character that
	 * ends the name can be pushed back.
	 */
	private String readTagName(BufferedReader reader, StringBuffer sb) throws IOException {
		StringBuffer tagName = new StringBuffer();
		while (true) {
			reader.mark(1);
			int c = reader.read();
			// Name characters are '_', ':', '-', '.', ASCII letters and digits, plus anything
			// above 0x7E.
			if (c == '_' || // underscore
					c == ':' || // namesapce separator
					c == '-' || c == '.' || // hyphen | period
					(c >= 0x61 && c <= 0x7a) || // a-z [0061-007a]
					(c >= 0x41 && c <= 0x5a) || // A-Z [0041-005a]
					(c >= 0x30 && c <= 0x39) || // [0-9] [0030-0039]
					(c > 0x7e)) { // non-ASCII
				tagName.append((char) c);
				continue;
			} else if ((c == '/') && (tagName.length() == 0)) {
				tagName.append((char) c);
				continue;
			} else if (c == 0x20 || // whitespace [#x20 | #xD | #xA | #x9]
					c == 0x0a || c == 0x0d || c == 0x09) {
				reader.reset();
				return tagName.toString();
			} else if (c == '/' || c == '>') {
				reader.reset();
				return tagName.toString();
			} else {
				// Any other character, including end of input, means this is not a tag: the '<'
				// and the partial name go back to the output, and the offending character is
				// reread by the caller.
				sb.append('<');
				sb.append(tagName);
				reader.reset();
				return null;
			}
		}
	}

	/**
	 * Reads name="value" or name='value'; a missing '=' is reported but reading continues, and the
	 * value is stored after its XML entities are unescaped, so "&amp;" becomes "&".
	 */
	private void readAttribute(BufferedReader reader, Map atts, GroovyProblemCollector collector) throws IOException,
			TemplateException {

		// An attribute name may be empty when the next character is not a name character.
		String name = readAttributeName(reader);
		skipWhiteSpaces(reader);
		int c = reader.read();
		if (c != '=') {
			collector.addFatalError(new StringBuffer("Expected ")//
					.append(StringUtils.isBlank(name) ? "attribute" : name)//
					.append(" followed by an equal sign but got: ")//
					.append((char) c).toString());
		}
		skipWhiteSpaces(reader);
		String value = readQuotedValue(reader, name, collector);
		atts.put(name, StringEscapeUtils.unescapeXml(value));
	}

	/**
	 * Uses the same character rules as readTagName, but leading '/' is not allowed; the first
	 * character outside those rules is pushed back.
	 */
	private String readAttributeName(BufferedReader reader) throws IOException {
		StringBuffer attrName = new StringBuffer();
		while (true) {
			reader.mark(1);
			int c = reader.read();
			if (c == '_' || // underscore
					c == ':' || // namesapce separator
					c == '-' || c == '.' || // hyphen | period
					(c >= 0x61 && c <= 0x7a) || // a-z [0061-007a]
					(c >= 0x41 && c <= 0x5a) || // A-Z [0041-005a]
					(c >= 0x30 && c <= 0x39) || // [0-9] [0030-0039]
					(c > 0x7e)) { // non-ASCII
				attrName.append((char) c);
				continue;
			}
			reader.reset();
			return attrName.toString();
		}
	}

	/**
	 * The opening quote character, either ' or ", is the only character that ends the value, so
	 * the other quote may appear inside it.
	 */
	private String readQuotedValue(BufferedReader reader, String name, GroovyProblemCollector collector)
			throws IOException, TemplateException {
		int c1 = reader.read();
		if ((c1 != '\'') && (c1 != '"')) {
			collector.addFatalError(new StringBuffer("Expected ")//
					.append(name).append("= followed by a quoted value").toString());
		}
		StringBuffer value = new StringBuffer();
		while (true) {
			int c = reader.read();
			if (c == -1) {
				collector.addFatalError(new StringBuffer("Expected ")//
						.append(Character.toString((char) c1)).append(" to terminate value of attribute ").append(name)
						.toString());
				continue;
			} else if (c == c1) {
				break;
			}
			value.append((char) c);
		}
		return value.toString();
	}

	/**
	 * Ignored tags resolve to no file, and expandTag treats that as plain markup.
	 */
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
	 * Loads each config element from the provider once per parse and keeps it in tagConfigs.
	 */
	private GroovyTagConfig getTagConfig(String tagName, Context ctx) {
		if (ctx.tagIgnorePattern != null) {
			if (ctx.tagIgnorePattern.matcher(tagName).matches()) {
				return null;
			}
		}
		GroovyTagConfig config = (GroovyTagConfig) tagConfigs.get(tagName);

		if (config == null) {
			Element configElem = ctx.tagProvider.getConfig(tagName);
			config = new GroovyTagConfig(configElem);
			tagConfigs.put(tagName, config);
		}
		return config;
	}

	/**
	 * Stack.get(0) is the bottom of the stack and each entry is inserted at index 0, so the list
	 * is reversed: the stack [a, b, c] with c on top becomes [c, b, a].
	 */
	private List getAncestorTags(Stack openTags) {
		List ancestorTags = new ArrayList();
		int count = openTags.size();
		for (int i = 0; i < count; i++) {
			ancestorTags.add(0, new AncestorTag(((OpenTag) openTags.get(i)).name, ((OpenTag) openTags.get(i)).atts));
		}
		return Collections.unmodifiableList(ancestorTags);
	}

	/**
	 * Consumes space, line feed, carriage return and tab, then resets so the first other character
	 * is reread.
	 */
	private void skipWhiteSpaces(BufferedReader reader) throws IOException {
		int c;
		do {
			reader.mark(1);
			c = reader.read();
		} while ((c == 0x20) || (c == 0x0a) || (c == 0x0d) || (c == 0x09));
		// c==0x20 # Space (space)
		// c==0x0a # Line feed (\n)
		// c==0x0d # Carriage return (\r)
		// c==0x09 # Tabulation (\t)
		reader.reset();
	}

	/**
	 * The caller has already read firstChar. On a match the rest of the prefix is consumed; on a
	 * mismatch the reader is reset to just after firstChar. Example: prefix "<%=" on input "<%x"
	 * reads '%', fails on 'x', and resets so "%x" is read again.
	 */
	private boolean startsWith(int firstChar, Reader reader, String prefix) throws IOException {
		if (firstChar != prefix.charAt(0)) {
			return false;
		}
		int length = prefix.length();
		// A read-ahead limit of length covers the at most length-1 characters read after the mark.
		reader.mark(length);
		for (int i = 1; i < length; i++) {
			int c = reader.read();
			if (c != -1 && prefix.charAt(i) == c) {
				continue;
			}
			reader.reset();
			return false;
		}
		return true;
	}

	private String buildExpandStartSection(String sectionStartDelim, String sectionEndDelim) {
		return new StringBuffer(String.valueOf(sectionStartDelim)).append("/*<>*/").append(sectionEndDelim)
				.toString();
	}

	/**
	 * The body is the delta's text inside a comment, which readGroovySection parses with the
	 * pattern's three number groups.
	 */
	private String buildExpandEndSection(PositionDelta delta, String sectionStartDelim, String sectionEndDelim) {
		return new StringBuffer(String.valueOf(sectionStartDelim)).append("/*").append(delta.toString()).append("*/")
				.append(sectionEndDelim).toString();
	}

	/**
	 * Reads up to and including the end delimiter; end of input ends the expression without an
	 * error.
	 */
	private void readGroovyExpression(TrackingReader reader, String exprStartDelim, String exprEndDelim, List nodes)
			throws IOException {
		Position startPos = reader.getPosition(), endPos = null;
		StringBuffer sb = new StringBuffer();
		int c;
		// startsWith consumes the end delimiter when it matches, so the reader then stands just
		// after it.
		while ((c = reader.read()) != -1 && !startsWith(c, reader, exprEndDelim)) {
			sb.append((char) c);
		}
		// Inside expanded tag output the node gets no source positions; otherwise the end position
		// is moved back by the delimiter length to where the expression text ends.
		if (reader.getPosition("expandStart") == null) {
			endPos = reader.getPosition().offset(-exprEndDelim.length());
		} else {
			// inside expanded tag output
			startPos = null;
		}
		nodes.add(new GroovyTemplateNode(2, sb.toString(), startPos, endPos));
	}

	/**
	 * Reads a section up to its end delimiter and treats the expansion markers inserted by
	 * expandTags as position controls instead of code.
	 */
	private void readGroovySection(TrackingReader reader, String sectionStartDelim, String sectionEndDelim, List nodes)
			throws IOException {
		Position startPos = reader.getPosition(), endPos = null;
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1 && !startsWith(c, reader, sectionEndDelim)) {
			sb.append((char) c);
		}
		String content = sb.toString();
		// matches() requires the whole section body to be a marker, so ordinary code that merely
		// contains such a comment stays a normal section.
		Matcher m = EXPAND_MARKER_PATTERN.matcher(content);
		if (m.matches()) {
			// End marker: the reader is moved to expandStart plus the recorded delta, which is the
			// position just after the original tag, and the expansion state is cleared.
			if (m.group(1) != null) {
				Position p = reader.getPosition("expandStart");
				if (p != null) {
					PositionDelta delta = new PositionDelta(Integer.parseInt(m.group(1)),//
							Integer.parseInt(m.group(2)),//
							Integer.parseInt(m.group(3)));
					// For example, if the tag began at the saved expandStart and the delta's
					// numbers describe the tag's extent, the sum is the source position where the
					// tag ended, and later text is tracked from there.
					p = p.add(delta);
					reader.reposition(p);
					nodes.add(new GroovyTemplateNode(4, "", p, p));
					reader.deletePosition("expandStart");
				}
			} else {
				// Start marker: the position is moved back to the start of the marker section,
				// which is also where the original tag began. While "expandStart" is saved,
				// everything read is tracked at that position and its nodes get no start position.
				startPos = startPos.offset(-sectionStartDelim.length());
				reader.reposition(startPos);
				nodes.add(new GroovyTemplateNode(3, "", startPos, startPos));
				reader.savePosition("expandStart", startPos);
			}
		} else {
			// An ordinary section is positioned only outside expansions, with the end position
			// placed just before the end delimiter.
			if (reader.getPosition("expandStart") == null) {
				endPos = reader.getPosition().offset(-sectionEndDelim.length());
			} else {
				// inside expanded tag output
				startPos = null;
			}
			nodes.add(new GroovyTemplateNode(1, content, startPos, endPos));
		}
	}

	/**
	 * Instantiates the type through its no-argument constructor, configures it with the prefix and
	 * registers it by name. A failure is printed and the type is left out, so lookups for it
	 * return null.
	 */
	private static void addDirectiveType(Class directiveType) {
		try {
			DirectiveType dt = (DirectiveType) directiveType.newInstance();
			dt.configure(DIRECTIVE_PREFIX);
			DIRECTIVE_TYPES.put(dt.getName(), dt);
		} catch (Throwable e) {
			System.err.println(new StringBuffer("Unable to instantiate ").append(directiveType.getName()).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Read-only view of the registered directive handlers.
	 */
	public static final Collection getDirectiveTypes() {
		return CollectionUtils.unmodifiableCollection(DIRECTIVE_TYPES.values());
	}

	public static final DirectiveType getDelimitersDirectiveType() {
		return getDirectiveType(DelimitersDirectiveType.class);
	}

	public static final DirectiveType getIncludeDirectiveType() {
		return getDirectiveType(IncludeDirectiveType.class);
	}

	/**
	 * Linear search by instanceof; returns null when no registered handler is of that class.
	 */
	public static final DirectiveType getDirectiveType(Class directiveType) {
		for (Iterator i = DIRECTIVE_TYPES.values().iterator(); i.hasNext();) {
			DirectiveType dt = (DirectiveType) i.next();
			if (directiveType.isInstance(dt)) {
				return dt;
			}
		}
		return null;
	}

	/**
	 * Mutable record of a tag that is still open: its attributes are filled while the tag is read,
	 * and its location is set by expandTags.
	 */
	private static class OpenTag {
		public final String name;
		public Map atts;
		public Span location;

		public OpenTag(String name) {
			super();
			this.atts = new HashMap();
			this.location = null;
			this.name = name;
		}
	}

	/**
	 * Read-only picture of an enclosing open tag, passed to tag expansions.
	 */
	public static final class AncestorTag {

		private String name;
		private Map atts;

		private AncestorTag(String name, Map atts) {
			super();
			this.name = name;
			// A read-only view over the open tag's own map, not a copy.
			this.atts = Collections.unmodifiableMap(atts);
		}

		public String getName() {
			return name;
		}

		public Map getAttributes() {
			return atts;
		}

		public String toString() {
			return new StringBuffer(String.valueOf(name)).append(' ').append(atts).toString();
		}

	}

	/**
	 * Per-parse state: the node list, the delimiters, the ignore pattern and the tag format, all
	 * shared by the directive, expansion and splitting passes.
	 */
	static class Context extends GroovyParserContext {
		public final List nodes;
		public final IGroovyTagProvider tagProvider;
		public String sectStartDelimiter;
		public String sectEndDelimiter;
		public String exprStartDelimiter;
		public String exprEndDelimiter;
		public boolean sectionFirst;
		public GroovyTemplateFormat tagFormat;
		public Pattern tagIgnorePattern;

		/**
		 * Defaults to "<%" … "%>" for sections and "<%=" … "%>" for expressions; sectionFirst is
		 * false because the expression start is the longer of the two prefixes.
		 */
		public Context(List nodes, IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider) {
			super(libraryProvider);
			this.sectStartDelimiter = "<%";
			this.sectEndDelimiter = "%>";
			this.exprStartDelimiter = "<%=";
			this.exprEndDelimiter = "%>";
			this.sectionFirst = false;
			this.tagFormat = new GroovyTemplateFormat();
			this.tagFormat.setDelimiters(sectStartDelimiter, sectEndDelimiter, exprStartDelimiter, exprEndDelimiter);
			this.tagIgnorePattern = null;
			this.nodes = nodes;
			this.tagProvider = tagProvider;
			// top stays true until handleDirectives meets the first content line, and only while
			// it is true are directives accepted.
			this.top = true;
		}

	}

	static {
		// Registers the built-in directives: delimiters, ignoreTags and include.
		addDirectiveType(DelimitersDirectiveType.class);
		addDirectiveType(IgnoreTagsDirectiveType.class);
		addDirectiveType(IncludeDirectiveType.class);
	}

	/**
	 * Replaces all four delimiters and the tag format; allowed once per template, with exactly
	 * four parameters.
	 */
	static class DelimitersDirectiveType extends DirectiveType {

		public String getName() {
			return "delimiters";
		}

		public String getDescription() {
			return new StringBuffer("Sets delimiters for script sections and expressions. Example: ")//
					.append(DIRECTIVE_PREFIX).append(getName())//
					.append("<%, %>, ${, }").toString();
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
			default:
				return null;
			}
		}

		public int getMaxUses() {
			return 1;
		}

		/**
		 * Each blank delimiter is reported but still stored. The tag format is rebuilt so tag
		 * expansions write the new delimiters.
		 */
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
			if (sectStartDelimiter.equals(exprStartDelimiter)) {
				collector
						.addFatalError(new StringBuffer(
								"The section start delimiter cannot be the same as the expression start delimiter: ")
								.append(sectStartDelimiter).toString());
			}
			// If the section start begins with the expression start, sections must be tried first.
			// For example, with section "${%" and expression "${", the shorter "${" would
			// otherwise always match first.
			ctx.sectionFirst = sectStartDelimiter.startsWith(exprStartDelimiter);
			ctx.tagFormat = new GroovyTemplateFormat();
			ctx.tagFormat.setDelimiters(sectStartDelimiter, sectEndDelimiter, exprStartDelimiter, exprEndDelimiter);
		}
	}

	/**
	 * Makes tags whose whole name matches any given regular expression stay literal markup.
	 */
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

		/**
		 * Each parameter becomes a non-capturing alternative, appended to any pattern from an
		 * earlier use. "a.*" and "b" give "(?:a.*)|(?:b)", and a later "c" gives
		 * "(?:a.*)|(?:b)|(?:c)".
		 */
		void process(String[] params, Context ctx, GroovyProblemCollector collector) throws TemplateException {
			StringBuffer sb = new StringBuffer();
			if (ctx.tagIgnorePattern != null) {
				sb.append(ctx.tagIgnorePattern.pattern());
			}
			for (int i = 0; i < params.length; i++) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append("(?:");
				sb.append(params[i]);
				sb.append(")");
			}
			// If the combined pattern fails to compile, the error is reported and the previous
			// pattern, if any, stays in effect.
			try {
				ctx.tagIgnorePattern = Pattern.compile(sb.toString());
			} catch (PatternSyntaxException e) {
				collector.addError(new StringBuffer("Regular expression error: ")//
						.append(e.getLocalizedMessage()).toString(), e);
			}
		}
	}

}
