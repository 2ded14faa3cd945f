package com.cyderex.commons.base;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.IllegalAddException;

/**
 * Operations related to regex {@link Pattern java.util.regex.Pattern}s.
 */
public final class Patterns {
    
    /**
     * Static helpers only; the class is never instantiated.
     */
    private Patterns() {}
    
    
    /**
     * Builds a compiled pattern out of the union of several simple words /
     * sequences of literals. Each word is matched literally. Any word repeated
     * more than once is considered only once, and longer words are tried
     * before shorter ones.
     * 
     * @param words
     *            the words to create the union from, as a simple iterable.
     * @return a pattern which matches any of the given words.
     * @throws IllegalArgumentException
     *             if no word is given.
     */
    public static Pattern matchingWords(Iterable<String> words) {
        StringBuilder sb = new StringBuilder();
        // No word-boundary wrapping here, so a word also matches inside longer text.
        doAppendDescendingWordsUnion(sb, words);
        return Pattern.compile(sb.toString());
    }
    
    /**
     * Builds a compiled pattern as the union of regexes that match separate words found in a given list of words.
     * <p>
     * For example it is possible to use as input of this method the following set of words: <code>&quot;public&quot;, &quot;private&quot;, &quot;protected&quot;, &quot;final&quot;</code>. The resulting
     * regex is <code>\b(?:\Qprotected\E|\Qprivate\E|\Qpublic\E|\Qfinal\E)\b</code>.
     * 
     * @param words  the words to create the union from, as a simple iterable.
     * @return  a new pattern having the following properties:
     *          <ul>
     *          <li>the union of the input words is quoted to produce regexes to be used in alternation</li>
     *          <li>the pattern does not contain capturing groups</li>
     *          <li>the pattern matches word boundaries around any element of the union</li> 
     *          </ul>
     */
    public static Pattern matchingSeparateWords(Iterable<String> words) {
        // The non-capturing group keeps the alternation inside the two \b assertions. Without it,
        // the first \b would bind only to the first word and the last \b only to the last word.
        StringBuilder sb = new StringBuilder("\\b(?:");
        doAppendDescendingWordsUnion(sb, words);
        sb.append(")\\b");
        return Pattern.compile(sb.toString());
    }
    
    /**
     * Appends the quoted, de-duplicated words joined by "|", longest first. Regex alternation
     * takes the first alternative that matches, so a word must come before any of its prefixes.
     * For example "in" and "int" become "int|in", and "int" is matched whole.
     */
    private static void doAppendDescendingWordsUnion(final StringBuilder to, final Iterable<String> strings) {
        final List<String> stringsList = Lists.newArrayList();
        // Keeps the first occurrence of each word in input order; later duplicates are dropped.
        final Set<String> added = Sets.newHashSet();
        for(String s: strings) {
            if (added.add(s)) {
                stringsList.add(s);
            }
        }
        
        // Checked after de-duplication, so an empty iterable throws IllegalArgumentException.
        Preconditions.checkArgument(!stringsList.isEmpty(), "Words sequence is empty");
        // Collections.sort is stable, so words of equal length keep their input order.
        Collections.sort(stringsList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Lengths are non-negative, so the subtraction cannot overflow.
                return o2.length() - o1.length();
            }
        });
        
        boolean first = true;
        for (String s: stringsList) {
            if (first) {
                first = false;
            } else {
                to.append("|");
            }
            // Quoting makes regex metacharacters in a word match literally.
            to.append(Pattern.quote(s));
        }
    }
    
    /**
     * Matches a "(" that is not preceded by a backslash and either not followed by "?" or opening
     * a named group "(?<name>", which is matched whole. Such openers are what this class counts
     * and rewrites as capturing groups.
     */
    private static final Pattern CAPTURING_GROUP_START_PATTERN = Pattern.compile("(?<!\\\\)\\((?:\\?<[a-zA-Z][a-zA-Z0-9]*>|(?!\\?))");
    
    /**
     * Returns the number of capturing groups specified by the given pattern. 
     */
    public static int getGroupsCount(Pattern pattern) {
        return getGroupsCount(pattern.pattern());
    }
    
    /**
     * Returns the number of capturing groups specified by the given pattern. 
     */
    public static int getGroupsCount(final String regex) {
        // For example, the regex text "(a)(?:b)\(c" counts 1.
        int count = 0;
        
        final Matcher m = CAPTURING_GROUP_START_PATTERN.matcher(regex);
        while (m.find()) count++;
        
        return count;
    }
    
    /**
     * Returns a new pattern with the same matching but where any capturing group has been turned into a non-capturing
     * one.  
     */
    public static Pattern withoutCapturing(Pattern pattern) {
        return Pattern.compile(withoutCapturing(pattern.pattern()));
    }
    
    private static String withoutCapturing(final String regex) {
        // Every opener matched by CAPTURING_GROUP_START_PATTERN becomes "(?:", so getGroupsCount
        // on the result is 0.
        return CAPTURING_GROUP_START_PATTERN.matcher(regex).replaceAll("(?:");
    }
    
    /**
     * Build a new pattern as the union of the given patterns.
     * <p>
     * The resulting pattern is equivalent to one whose regex is built as <code>(?:p1)|(?:p2)|...|(?:pN)</code>, though
     * back references to groups in the input patterns are adjusted in the resulting pattern so as to always match the
     * same groups as in the input patterns.
     * 
     * @param patterns  a non-empty sequence of patterns
     * @return  the sequence's union 
     */
    public static Pattern union(Iterable<Pattern> patterns) {
        final List<String> regexs = Lists.newArrayList();

        // The total groups of all earlier patterns, by which each later pattern's back references
        // are shifted. For example, "(a)\1" and "(b)\1" become "(?:(a)\1)|(?:(b)\2)".
        int groupOffset = 0;
        for (final Pattern pattern: patterns) {
            String regex = pattern.pattern();
            if (groupOffset > 0) {
                regex = offsetBackrefs(regex, groupOffset);
            }
            regexs.add(new StringBuilder("(?:").append(regex).append(")").toString());
            // Rewriting back references does not change the group count, so counting the rewritten
            // regex gives the same result.
            groupOffset += getGroupsCount(regex); 
        }
        
        // Checked after the loop because the size of an Iterable is not known up front.
        if (regexs.isEmpty()) {
            throw new IllegalAddException("No patterns specified");
        }
        return Pattern.compile(Joiner.on("|").join(regexs));
    }
    
    /**
     * Backslash followed by a digit run. The run may be longer than the actual reference, hence
     * "possible".
     */
    private static final Pattern POSSIBLE_BACKREF_PATTERN = Pattern.compile("\\\\(\\d+)");
    
    /**
     * Shifts the back references of one regex by offset. A digit run is cut back to the longest
     * prefix that names an existing group, keeping at least one digit, and the rest stays as
     * literal digits. For example, with 2 groups and offset 3, "\12" reads as group 1 followed by
     * "2" and becomes "\42".
     */
    private static String offsetBackrefs(final String regex, final int offset) {
        final int total = getGroupsCount(regex);
        // A regex with no groups of its own is returned unchanged.
        if (total > 0 && offset > 0) {
            final StringBuffer sb = new StringBuffer();
            final Matcher m = POSSIBLE_BACKREF_PATTERN.matcher(regex);
            while (m.find()) {
                final String possibleNumber = m.group(1);
                String number = possibleNumber;
                // drop trailing digits until the number refers to an existing group
                while (number.length() > 1) {
                    if (Integer.parseInt(number) > total) {
                        number = number.substring(0, number.length() - 1);
                    }
                    else {
                        break;
                    }
                }
                
                final String newNumber = Integer.toString(Integer.parseInt(number) + offset);
                // The prefix is the backslash.
                final String prefix = regex.substring(m.start(), m.start(1));
                // Group 1 ends where the whole match ends, so this suffix is exactly the digits
                // dropped above.
                final String suffix = regex.substring(m.end(1) - (possibleNumber.length() - number.length()), m.end());
                // The replacement contains a backslash, which appendReplacement would otherwise
                // treat as an escape.
                m.appendReplacement(sb, Matcher.quoteReplacement(new StringBuilder(prefix).append(newNumber).append(suffix).toString()));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        else {
            return regex;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private static final Pattern START_ANCHOR_PATTERN = Pattern.compile("(?<![\\\\\\[])\\^|(?<!\\\\)\\\\A");
    /**
     * START_ANCHOR_PATTERN and END_ANCHOR_PATTERN find the anchors that delimited() replaces. \b,
     * \G and other zero-width tokens are not matched.
     */
    private static final Pattern END_ANCHOR_PATTERN = Pattern.compile("(?<!\\\\)\\$|(?<!\\\\)\\\\Z|(?<!\\\\)\\\\z");
    private static final Map<Integer, Character> FLAG_EMBEDDED_CODES;
    private static String EMBEDDED_FLAGS_RE; 
    private static final Pattern EMBEDDED_FLAGS_PATTERN;
    
    static {
        // Maps each Pattern flag bit to its embedded-flag letter. The builder keeps insertion
        // order, so the letters join as "ixsmud".
        final ImmutableMap.Builder<Integer, Character> map = ImmutableMap.builder();
        map.put(Pattern.CASE_INSENSITIVE, 'i');
        map.put(Pattern.COMMENTS, 'x');
        map.put(Pattern.DOTALL, 's');
        map.put(Pattern.MULTILINE, 'm');
        map.put(Pattern.UNICODE_CASE, 'u');
        map.put(Pattern.UNIX_LINES, 'd');
        FLAG_EMBEDDED_CODES = map.build();
        EMBEDDED_FLAGS_RE = Joiner.on("").join(FLAG_EMBEDDED_CODES.values());
        // Matches "(?on)", "(?on:" or either form with "-off". Group 1 holds the letters turned on
        // and group 2 the letters turned off.
        EMBEDDED_FLAGS_PATTERN = Pattern.compile(new StringBuilder("\\(\\?([").append(EMBEDDED_FLAGS_RE)
                .append("]+)(?:-([").append(EMBEDDED_FLAGS_RE).append("]+))?[:)]").toString());
    }
    
    /**
     * Builds a pattern from <code>pattern</code> where the <code>^</code> and <code>\A</code> anchors are replaced
     * by a lookbehind on <code>startRegex</code>, and the <code>$</code>, <code>\Z</code> and <code>\z</code>
     * anchors are replaced by a lookahead on <code>endRegex</code>.
     * <p>
     * Since the multiline and unix lines flags alter the behavior of anchors, the original pattern is not allowed to
     * use them, neither through its flags nor via embedded flags.
     * 
     * @param pattern  the original pattern
     * @param startRegex  the start anchoring regex
     * @param endRegex  the end anchoring regex
     * @return  a new pattern with the anchors replaced
     */
    public static Pattern delimited(Pattern pattern, String startRegex, String endRegex) {
        // Flags can be set both at compile time and inline, so both places are checked.
        Preconditions.checkArgument(!hasSetFlags(pattern, Pattern.MULTILINE | Pattern.UNIX_LINES) && !hasEmbeddedFlags(pattern.pattern(), Pattern.MULTILINE | Pattern.UNIX_LINES), "Pattern uses multiline flags that alter anchor behavior.");
        Preconditions.checkArgument(!startRegex.isEmpty(), "Start anchor regex is empty.");
        Preconditions.checkArgument(!endRegex.isEmpty(), "End anchor regex is empty.");
        
        // The lookarounds are zero-width, so the delimiter text is required but not consumed.
        // Capturing is stripped so the pattern's own group numbers stay the same.
        final String startLookbehind = new StringBuilder("(?<=").append(withoutCapturing(startRegex)).append(")").toString();
        final String endLookahead = new StringBuilder("(?=").append(withoutCapturing(endRegex)).append(")").toString();
        
        String regex = pattern.pattern();
        // The replacement text holds backslashes and possibly "$", so it is quoted.
        regex = START_ANCHOR_PATTERN.matcher(regex).replaceAll(Matcher.quoteReplacement(startLookbehind));
        regex = END_ANCHOR_PATTERN.matcher(regex).replaceAll(Matcher.quoteReplacement(endLookahead));
        return Pattern.compile(regex);
    }
    
    private static boolean hasSetFlags(Pattern pattern, int flags) {
        for (final int flag: FLAG_EMBEDDED_CODES.keySet()) {
            // Only flags listed in FLAG_EMBEDDED_CODES are examined.
            if ((flags & flag) != 0 && (pattern.flags() & flag) != 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only letters turned on count. "(?-m)" does not make this return true.
     */
    private static boolean hasEmbeddedFlags(String regex, int flags) {
        final Set<Character> flagCodes = Sets.newHashSet();
        for (Map.Entry<Integer, Character> entry: FLAG_EMBEDDED_CODES.entrySet()) {
            if ((flags & entry.getKey()) != 0) {
                flagCodes.add(entry.getValue());
            }
        }
        
        final Matcher m = EMBEDDED_FLAGS_PATTERN.matcher(regex);
        while (m.find()) {
            final String onFlags = m.group(1);
            for (char c: onFlags.toCharArray()) {
                if (flagCodes.contains(c)) {
                    return true;
                }
            }
        }
        return false;
    }
    
}
