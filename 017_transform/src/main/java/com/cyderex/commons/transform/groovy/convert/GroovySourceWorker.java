package com.cyderex.commons.transform.groovy.convert;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Maps;
import com.cyderex.commons.base.Patterns;

import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.GroovyCodeVisitor;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Performs AST expansion or compression with a given target {@link OutputFormat
 * format}.
 */
abstract class GroovySourceWorker {

  private final OutputFormat outputFormat;

  /**
   * Create a {@link GroovySourceWorker} instance.
   */
  protected GroovySourceWorker(OutputFormat outputFormat) {
    // A null format fails at construction rather than later during expansion or compression.
    this.outputFormat = checkNotNull(outputFormat);
  }

  /**
   * @return the output format.
   */
  final OutputFormat getOutputFormat() {
    return outputFormat;
  }

  /**
   * Expand a given groovy source following a given source format.
   * 
   * @param groovySource the groovy source to expand.
   * @return the expanded source.
   */
  abstract Source expandSource(String groovySource);

  /**
   * Compress a given groovy source following a given source format.
   * 
   * @param groovySource the groovy source to compress.
   * @return the compressed source.
   */
  abstract String compressSource(String groovySource);

  /**
   * Parse a given groovy script generating the AST.
   */
  ModuleNode parseScript(String groovySource) {
    checkNotNull(groovySource);
    // The name "script" only labels this source unit. The AST is built from the text passed in.
    SourceUnit sourceUnit = SourceUnit.create("script", groovySource);
    sourceUnit.parse();
    // convert() moves on to conversion only after the parsing phase is marked complete. Without
    // this call it refuses to run.
    sourceUnit.completePhase();
    sourceUnit.convert();
    sourceUnit.completePhase();
    return sourceUnit.getAST();
  }

  void visitAST(ModuleNode ast, GroovyCodeVisitor visitor) {
    // Method bodies are visited before the top-level script statements, so finders see method code
    // first.
    for (MethodNode method : ast.getMethods()) {
      method.getCode().visit(visitor);
    }
    ast.getStatementBlock().visit(visitor);
  }

  /**
   * Matches lazily up to the first double quote not preceded by a backslash. For example, "a\"b"
   * is matched whole.
   */
  protected final static Pattern GROOVY_STRING_PATTERN =
      Pattern.compile("\".*?(?<!\\\\)\"");

  /**
   * The characters that need a backslash inside a double-quoted Groovy string are backslash,
   * double quote and dollar sign.
   */
  protected final static Pattern GROOVY_STRING_ESCAPE_PATTERN =
      Pattern.compile("[\\\\\"\\$]");

  /**
   * Group 1 captures the escaped character alone, so replacing with $1 drops the backslash.
   */
  protected final static Pattern GROOVY_STRING_UNESCAPE_PATTERN =
      Pattern.compile("\\\\(" + GROOVY_STRING_ESCAPE_PATTERN.pattern() + ")");

  /**
   * Return a quoted groovy string literal for a given string, escaping
   * backslashes, double quotes and dollar signs.
   */
  protected static String toGroovyString(String string) {
    // The replacement \\$0 emits a literal backslash followed by the matched character. For
    // example, a$b becomes "a\$b".
    return "\"" + GROOVY_STRING_ESCAPE_PATTERN.matcher(string).replaceAll("\\\\$0") + "\"";
  }

  /**
   * Return the unquoted and unescaped content of a given groovy string
   * literal.
   */
  protected static String fromGroovyString(String stringCode) {
    // The input must start and end with a double quote. This is checked only when assertions are
    // enabled.
    assert stringCode.charAt(0) == '"'
        && stringCode.charAt(stringCode.length() - 1) == '"';
    return GROOVY_STRING_UNESCAPE_PATTERN.matcher(
        stringCode.substring(1, stringCode.length() - 1)).replaceAll("$1");
  }

  /**
   * Group 1 is the quoted key and group 2 is the value. The value is either a string literal or
   * any text up to the next comma, closing bracket or end of input. For example, "k": x.y gives
   * key "k" and value x.y.
   */
  protected final static Pattern MAP_ENTRY_PATTERN =
      Pattern.compile(
          "(?:(" + nocapture(GROOVY_STRING_PATTERN) + "): ("
              + nocapture(GROOVY_STRING_PATTERN)
              + "|(.+?(?=[,\\]]|\\Z))))");

  /**
   * Either the empty map [:], where group 1 is null, or a bracketed list of entries separated by
   * ", ", where group 1 holds the whole list. For example, ["a": "1", "b": x].
   */
  protected final static Pattern MAP_PATTERN =
      Pattern.compile("\\[:]|\\[\\s*(" + nocapture(MAP_ENTRY_PATTERN)
          + "(?:, " + nocapture(MAP_ENTRY_PATTERN) + ")*)]");

  /**
   * Return a valid groovy map representation of a given map. An empty map is
   * represented as {@code [:]} (and not {@code []}).
   */
  protected static String toGroovyMap(Map<String, String> valueExpressionsByKey) {
    // [] would read as an empty list in Groovy, so the empty map needs the explicit colon form.
    if (valueExpressionsByKey.isEmpty()) {
      return "[:]";
    }
    StringBuilder s = new StringBuilder();
    s.append("[");
    boolean first = true;
    for (Entry<String, String> entry : valueExpressionsByKey.entrySet()) {
      if (first) {
        first = false;
      } else {
        s.append(", ");
      }
      s.append(toGroovyString(entry.getKey()));
      s.append(": ");
      // Values go in unquoted, since they are expressions. A value meant as a string must already
      // be a literal.
      s.append(entry.getValue());
    }
    s.append("]");
    return s.toString();
  }

  /**
   * Parse a groovy map representation into a map; string literal values are
   * unescaped, other values are kept as expressions. Returns {@code null} for a
   * {@code null} or malformed input.
   */
  @Nullable
  protected static Map<String, String> fromGroovyMap(
      @Nullable String mapCode) {
    if (mapCode == null) {
      return null;
    }
    Matcher mapMatcher = MAP_PATTERN.matcher(mapCode);
    if (!mapMatcher.matches()) {
      // Malformed input fails here when assertions are enabled. Otherwise the caller gets null.
      assert false;
      return null;
    }
    // A linked map keeps the entries in source order. A repeated key keeps the last value.
    Map<String, String> map = Maps.newLinkedHashMap();
    if (mapMatcher.group(1) != null) {
      Matcher entryMatcher = MAP_ENTRY_PATTERN.matcher(mapMatcher.group(1));
      while (entryMatcher.find()) {
        String key = entryMatcher.group(1);
        String value = entryMatcher.group(2);
        // String literal values are unescaped. Anything else is kept verbatim as expression text.
        if (GROOVY_STRING_PATTERN.matcher(value).matches()) {
          map.put(fromGroovyString(key), fromGroovyString(value));
        } else {
          map.put(fromGroovyString(key), value);
        }
      }
      return map;
    }
    return map;
  }

  /**
   * Return a valid groovy parameter list representation of a given group of
   * expressions. The ${ ... } patterns are NOT escaped, assuming that the
   * supplied argument is actual a well formed groovy expression.
   */
  protected static String toGroovyParameterList(
      Iterable<String> expressions) {
    // An empty iterable yields an empty string. For example, a and b give "a, b".
    StringBuilder s = new StringBuilder();
    boolean first = true;
    for (String expression : expressions) {
      if (first) {
        first = false;
      } else {
        s.append(", ");
      }
      s.append(expression);
    }
    return s.toString();
  }

  /**
   * Return a valid groovy function call with the supplied name and parameters.
   */
  protected static String toGroovyFunctionCall(String name,
      Iterable<String> parameterExpressions) {
    // With no parameters this gives name(). For example, f with x and y gives f(x, y).
    return new StringBuilder().append(name).append("(").append(
        toGroovyParameterList(parameterExpressions)).append(")").toString();
  }

  /**
   * MAP_PATTERN reads its entry list as group 1. That holds only if the embedded patterns add no
   * capturing groups of their own.
   */
  protected static String nocapture(Pattern pattern) {
    return Patterns.withoutCapturing(pattern).pattern();
  }

  /**
   * Return the matched text with each matched group that has a non-null name
   * replaced by a {@code ${name}} placeholder.
   */
  protected static String getMatchWithoutGroups(Matcher matcher,
      String... groupNames) {
    // One name per capturing group is required. A null name keeps that group's text as it is, and
    // a group that did not take part in the match is never replaced.
    checkArgument(groupNames.length == matcher.groupCount(),
        "Wrong number of group names");
    StringBuilder s = new StringBuilder();
    int lastGroup = -1;
    for (int i = 1; i <= matcher.groupCount(); i++) {
      String groupName = groupNames[i - 1];
      if (groupName != null && matcher.group(i) != null) {
        // Offsets are relative to the start of the whole match, because they index into
        // matcher.group(). Named groups must not nest or overlap, or begin passes end and
        // substring throws.
        int begin = lastGroup > 0 ? matcher.end(lastGroup) - matcher.start()
            : 0;
        // For example, pattern (\w+)=(\d+) on "a=1" with names null and "n" gives "a=${n}".
        int end = matcher.start(i) - matcher.start();
        s.append(matcher.group().substring(begin, end));
        s.append("${" + groupName + "}");
        lastGroup = i;
      }
    }
    // Copies the text after the last replaced group. With no replaced group, this is the whole
    // match.
    int begin = lastGroup > 0 ? matcher.end(lastGroup) - matcher.start()
        : 0;
    int end = matcher.group().length();
    s.append(matcher.group().substring(begin, end));
    return s.toString();
  }

}
