package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.transform.groovy.convert.tree.Directive;

import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Converts template scripts into valid Groovy source, so that they can be
 * parsed with Groovy's parser.
 */
final class TemplateSourceWorker extends GroovySourceWorker {
	
	/**
	 * Both tables are immutable copies taken at construction. The row key is the tag prefix and
	 * the column key is the tag name.
	 */
	private final Table<String, String, TagHandler> originalTagHandlers;
	private final Table<String, String, TagHandler> convertedTagHandlers;
	
	/**
	 * Only the prefixes of the original handlers are matched as tags.
	 */
	private final Pattern originalTagPattern;
	
	// open tag: prefix / name / attributes / selfclose
	// close tag: prefix / name
	private static final String TAG_PATTERN_TEMPLATE = "<(${prefixesPattern}):(\\w+)\\s*([^/>].*?)?\\s*(/)?>|</(${prefixesPattern}):(\\w+)\\s*>";
	
	TemplateSourceWorker(
			Table<String, String, TagHandler> originalTagHandlers, 
			Table<String, String, TagHandler> convertedTagHandlers, 
			OutputFormat outputFormat){
		super(outputFormat);
		
		this.originalTagHandlers = (Table<String, String, TagHandler>) ImmutableTable.copyOf(originalTagHandlers);
		this.convertedTagHandlers = (Table<String, String, TagHandler>) ImmutableTable.copyOf(convertedTagHandlers);
		this.originalTagPattern = prepareOriginalTagPattern(originalTagHandlers.rowKeySet());
	}
							
	/**
	 * Prefixes are quoted and joined with "|", so "a" and "b.c" give "\Qa\E|\Qb.c\E". With no
	 * prefixes the group is empty, and only tags written like "<:x>" can match.
	 */
	private static final Pattern prepareOriginalTagPattern(Iterable<String> prefixes){
		StringBuilder s = new StringBuilder();
		boolean first = true;
		for(String prefix : prefixes){
			if(first){
				first = false;
			}else{
				s.append("|");
			}
			s.append(Pattern.quote(prefix));
		}
		String patternString = StringReplacer.withDefaultDelimiters()
				.var("prefixesPattern", s.toString())
				.replace(TAG_PATTERN_TEMPLATE);
		return Pattern.compile(patternString);
	}
		
	/**
	 * Tags are expanded first so the script sections they produce are wrapped by expandSections.
	 * Compression runs the three steps in exactly the reverse order.
	 */
	@Override
	Source expandSource(String originalSource) {
		String expanded = expandSections(
				expandDirectives(
						expandTags(originalSource)));
		return new Source(originalSource, expanded);
	}
	
	@Override
	String compressSource(String expandedSource) {
		return compressTags(
				compressDirectives(
						compressSections(expandedSource)));
	}
	
	/**
	 * Throws NullPointerException for a null argument and IllegalArgumentException when no handler
	 * is registered.
	 */
	TagHandler getOriginalTagHandler(String prefix, String name){
		Preconditions.checkNotNull(prefix);
		Preconditions.checkNotNull(name);
		
		TagHandler tagHandler = originalTagHandlers.get(prefix, name);
		Preconditions.checkArgument(tagHandler != null, 
				"No original tag handler for %s:%s", prefix, name);
		
		return tagHandler;
	}
	
	
	TagHandler getConvertedTagHandler(String prefix, String name){
		Preconditions.checkNotNull(prefix);
		Preconditions.checkNotNull(name);
		
		TagHandler tagHandler = convertedTagHandlers.get(prefix, name);
		Preconditions.checkArgument(tagHandler != null, 
				"No converted tag handler for %s:%s", prefix, name);
		
		return tagHandler;
	}
	
	//
	// Script pre-processing stuff.
	// The content of script and expression blocks is extracted and enclosed
	// in special comment markers.
	//
	
	// Groups of the pattern used in expandTags():
	// 1: script code
	// 2: expression code
	// 3: open tag prefix
	// 4: open tag name
	// 5: attributes
	// 6: self-close slash
	// 7: close tag prefix
	// 8: close tag name
	private static final Pattern TAG_ATTRIBUTE_PATTERN = Pattern.compile("\\b(\\S+?)\\s*=\\s*([\"'])(.*?)\\2");
	
	/**
	 * Puts each name="value" of the attribute text into attributes and returns the text with each
	 * value replaced by a ${name} placeholder, so a='x' b="y" gives a='${a}' b="${b}".
	 */
	private static String parseAttributes(@Nullable String attributesText, Map<String,String> attributes){
		if(attributesText == null){
			return "";
		}
		StringBuilder s = new StringBuilder();
		Matcher m = TAG_ATTRIBUTE_PATTERN.matcher(attributesText);
		int lastEnd = 0;
		while(m.find()){
			attributes.put(m.group(1), m.group(3));
			s.append(attributesText, lastEnd, m.start()).append(getMatchWithoutGroups(m, null, null, m.group(1)));
			lastEnd = m.end();
		}
		return s.append(attributesText.substring(lastEnd)).toString();
	}
	
	private String expandTags(String templateSource){		
		Preconditions.checkNotNull(templateSource);
		TemplateFormat format = TemplateFormat.detect(templateSource);
		// Matching starts after the format directive, if any, so it is never taken for a tag or
		// section. Because lastMatchEnd starts at 0, the directive is still copied through as
		// text.
		Optional<MatchResult> directiveMatch = TemplateFormat.findDirective(templateSource);
		int start;
		if(directiveMatch.isPresent()){
			start = directiveMatch.get().end();
		}else{
			start = 0;
		}	
		
		// Script and expression alternatives come first, so a tag inside a script or expression
		// block is consumed with it and not expanded. Each format pattern must hold exactly one
		// capturing group, or the group numbers listed above shift.
		Pattern pattern = Pattern.compile(format.scriptPattern+"|"+format.expressionPattern+"|"+originalTagPattern.pattern());		
		StringBuffer s = new StringBuffer(templateSource.length());
		Matcher m = pattern.matcher(templateSource)
				.region(start, templateSource.length());		
		
		int lastMatchEnd = 0;
		while(m.find()){			
			// Append text section.
			if(m.start() > lastMatchEnd){
				s.append(markTextSection(
						lastMatchEnd,
						m.start(),
						templateSource.substring(lastMatchEnd, m.start())));
			}
			
			if(m.group(1) != null){
				// Script section.
				s.append(markScriptSection(m.start(1), m.group(1), format));
			}else if(m.group(2) != null){
				// Expression section.
				s.append(markExpressionSection(m.start(2), m.group(2), format));
			}
			else{
				// Tag.
				
				// Build a template of the tag text where the attributes
				// are replaced by a placeholder.
				String tagTemplate = getMatchWithoutGroups(m, 
						null, null, // script, expression 
						null, null, // open tag prefix and name 
						"attributes", 
						null, null, // self-close, close tag prefix
						null); // close tag name
				
				
				if(m.group(3) != null){
					// Open tag.
					assert m.group(4) != null; // open tag name
					
					TagHandler th = originalTagHandlers.get(m.group(3), m.group(4));
					if(th != null){						
						Map<String,String> attributes = Maps.newLinkedHashMap();
						// A linked map keeps attributes in source order, so the generated call
						// lists them as written.
						String attributesTemplate = parseAttributes(m.group(5), attributes);
						
						// Update the tag template by replacing the placeholder
						// for attributes within the tag with a string containing 
						// variable references for tag attributes.
						tagTemplate = StringReplacer.withDefaultDelimiters()
								.var("attributes", attributesTemplate)
								.replace(tagTemplate); 
						
						if(m.group(6) != null){
							// Self-closed tag.
							s.append(expandStandaloneTag(m.start(), m.end(), th, tagTemplate, attributes, format));
						}else{
							// Open tag.
							s.append(expandOpenTag(m.start(), m.end(), th, tagTemplate, attributes, format));
						}
					}else{
						// Unsupported prefix or tag, just output raw text.
						s.append(markTextSection(
								m.start(),
								m.end(),
								m.group()));
					}
				}else{
					// Close tag.
					assert m.group(7) != null; // close tag prefix 
					assert m.group(8) != null; // close tag name
					
					TagHandler th = originalTagHandlers.get(m.group(7), m.group(8));
					if(th != null){
						// Open and close tags are not paired here. Any close tag with a known
						// handler emits "};", which closes whatever closure is open at that point.
						s.append(expandCloseTag(m.start(), m.end(), th, tagTemplate, format));
					}else{
						// Unsupported prefix or tag, just output raw text.
						s.append(markTextSection(
								m.start(),
								m.end(),
								m.group()));
					}				
				}				
			}
			
			lastMatchEnd = m.end();
		}
		
		// Append trailing text section if any.
		if(lastMatchEnd < templateSource.length()){
			s.append(markTextSection(
					lastMatchEnd, 
					templateSource.length(),
					templateSource.substring(lastMatchEnd, templateSource.length())));
		}
		
		return s.toString();
	}
	
	private static String markScriptSection(int offset, String scriptCode, TemplateFormat format){
		return new StringBuilder(format.scriptStart)
			.append(OffsetMarker.ofPoint(offset).toComment())
			.append(scriptCode)
			.append(format.scriptEnd)
			.toString();
	}
	
	private static String markExpressionSection(int offset, String expressionCode, TemplateFormat format){
		return new StringBuilder(format.expressionStart)
			.append(OffsetMarker.ofPoint(offset).toComment())
			.append(expressionCode)
			.append(format.expressionEnd)
			.toString();
	}
			
	private static String markTextSection(int startOffset, int endOffset, String text){
		// Text is kept unchanged.
		return text;
	}
	
	//
	// Tags are expanded into script sections holding an offset marker, a
	// marker with the tag template and a call to __expTag(). During
	// compression the tag is restored from the template marker and the
	// attributes passed to __expTag().
	//
	
	private static String expandStandaloneTag(int startOffset, int endOffset, 
			TagHandler tagHandler, String tagTemplate, Map<String,String> attributes, TemplateFormat format){			
		// The begin and end offset markers let positions in the expanded source map back to the
		// template. The template marker is what compressTags uses to rebuild the tag text.
		return new StringBuilder(format.scriptStart)
			.append(OffsetMarker.ofBegin(startOffset).toComment())
			.append(TagTemplateMarker.of(tagTemplate).toComment())
			.append(getTagExpandFunctionCall(tagHandler, attributes))
			.append(OffsetMarker.ofEnd(endOffset).toComment())
			.append(format.scriptEnd)
			.toString();
	}
	
	/**
	 * The call and closure are left open, for example "__expTag(...) { x, y ->". The matching
	 * close tag's "};" completes them.
	 */
	private static String expandOpenTag(int startOffset, int endOffset, 
			TagHandler tagHandler, String tagTemplate, Map<String,String> attributes, TemplateFormat format){
		// The tag body becomes a closure declaring the body variables.
		return new StringBuilder(format.scriptStart)
			.append(OffsetMarker.ofBegin(startOffset).toComment())
			.append(TagTemplateMarker.of(tagTemplate).toComment())
			.append(getTagExpandFunctionCall(tagHandler, attributes))
			.append(" { ")
			.append(toGroovyParameterList(tagHandler.getBodyDeclaredVariables(attributes)))
			.append(" ->")
			.append(OffsetMarker.ofEnd(endOffset).toComment())
			.append(format.scriptEnd)
			.toString();
	}
	
	private static String expandCloseTag(int startOffset, int endOffset, 
			TagHandler tagHandler, String tagTemplate, TemplateFormat format){
		// Just close the body closure.
		return new StringBuilder(format.scriptStart)
			.append(OffsetMarker.ofBegin(startOffset).toComment())
			.append(TagTemplateMarker.of(tagTemplate).toComment())
			.append("};")
			.append(OffsetMarker.ofEnd(endOffset).toComment())
			.append(format.scriptEnd)
			.toString();
	}
	
	/**
	 * GROOVY_CODE attributes are passed as raw code so Groovy parses them as expressions. All
	 * other attributes become string literals. With a null map the call carries only the prefix
	 * and name.
	 */
	private static String getTagExpandFunctionCall(TagHandler tagHandler, @Nullable Map<String, String> tagAttributes){		
		List<String> paramExprs = Lists.newArrayList(
				toGroovyString(tagHandler.getPrefix()),
				toGroovyString(tagHandler.getName()));
		if(tagAttributes != null){
			Map<String,String> attributesMap = Maps.newLinkedHashMap();
			for(Map.Entry<String, String> attribute : tagAttributes.entrySet()){
				String key = attribute.getKey();
				
				TagHandler.AttributeType type = tagHandler.getAttributeType(key);
				String value = (type == TagHandler.AttributeType.GROOVY_CODE) ?
						attribute.getValue() :	toGroovyString(attribute.getValue());
				
				attributesMap.put(key, value);
			}
			paramExprs.add(toGroovyMap(attributesMap));
		}
		return toGroovyFunctionCall("__expTag", paramExprs);
	}
	
	//
	// Must be kept in sync with getTagExpandFunctionCall().
	//
	private static final Pattern TAG_EXP_PATTERN = Pattern.compile(
		"\\s*?("+nocapture(TagTemplateMarker.commentPattern())+")(?:.*?"
		+Pattern.quote("__expTag")+"\\(\\s*" // start of function
		+nocapture(GROOVY_STRING_PATTERN)+"\\s*,\\s*" // prefix
		+nocapture(GROOVY_STRING_PATTERN)+"\\s*,\\s*(" // name
		+nocapture(MAP_PATTERN)+")\\s*\\))?" // end of optional attributes and function
		+".*");

	/**
	 * Offset markers are removed first so a tag section holds only the template marker and the
	 * call when matched. Script sections that are not tags are not replaced, and appendTail or the
	 * next appendReplacement copies them unchanged.
	 */
	private String compressTags(String templateSource){
		Preconditions.checkNotNull(templateSource);
		TemplateFormat format = TemplateFormat.detect(templateSource);
		
		// Remove offset markers.
		templateSource = OffsetMarker.commentPattern().matcher(templateSource)
				.replaceAll("");
		
		StringBuffer s = new StringBuffer(templateSource.length());
		Matcher m = format.scriptPattern.matcher(templateSource);
		
		while(m.find()){
			String tagText = compressTagScriptSection(m.group(1));

			if(tagText != null){
				// Restore tag.
				m.appendReplacement(s, Matcher.quoteReplacement(tagText));
			}
			
		}
		m.appendTail(s);
		
		return s.toString();
	}
	
	@Nullable
	private static String compressTagScriptSection(String scriptCode){		
		Matcher m = TAG_EXP_PATTERN.matcher(scriptCode.trim());
		if(!m.matches()){
			// It is not a tag expression, just ignore it.
			return null;
		}		
		
		String tagTemplate = TagTemplateMarker.parseFromComment(m.group(1)).getTemplate();
		Map<String,String> attributesMap = fromGroovyMap(m.group(2));
		
		StringReplacer replacer = StringReplacer.withDefaultDelimiters();
		if(attributesMap != null){
			for(Map.Entry<String, String> attribute : attributesMap.entrySet()){
				replacer.var(attribute.getKey(), attribute.getValue());
			}
		}
		// Each attribute placeholder in the stored template is replaced by the value passed to
		// __expTag, which rebuilds the original tag text.
		return replacer.replace(tagTemplate);
	}
	
	/**
	 * (?m) makes ^ and $ line anchors, so a directive is a whole line starting with "#" and a
	 * non-space, for example "#include x".
	 */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("(?m)^#\\S+\\b.*$");
	
	private String expandDirectives(String templateSource){
		Preconditions.checkNotNull(templateSource);
		
		TemplateFormat format = TemplateFormat.detect(templateSource);
		
		StringBuffer s = new StringBuffer(templateSource.length());
		Matcher m = DIRECTIVE_PATTERN.matcher(templateSource);
		
		while(m.find()){			
			m.appendReplacement(s, Matcher.quoteReplacement(expandDirective(m.group(), format)));
		}
		m.appendTail(s);
		
		return s.toString();
	}
	
	/**
	 * compressDirectiveScript recognizes only an even-length run of hex digits, so
	 * Directive.encode output must stay in that form for the directive to be restored.
	 */
	private static String expandDirective(String directiveCode, TemplateFormat format){
		return new StringBuilder(format.scriptStart)
			.append(" ")
			.append("__expDirective")
			.append("(\"")
			.append(Directive.encode(directiveCode))
			.append("\") ")
			.append(format.scriptEnd)
			.toString();
	}
	
	private static final Pattern DIRECTIVE_EXP_PATTERN = Pattern.compile(
			"\\s*?"+Pattern.quote("__expDirective")+"\\(\"((?:[0-9A-Fa-f]{2})+)\"\\)\\s*");

	private String compressDirectives(String templateSource){
		Preconditions.checkNotNull(templateSource);
		TemplateFormat format = TemplateFormat.detect(templateSource);
		
		StringBuffer s = new StringBuffer(templateSource.length());
		Matcher m = format.scriptPattern.matcher(templateSource);
		
		while(m.find()){
			String directiveText = compressDirectiveScript(m.group(1));

			if(directiveText != null){
				// Restore directive.
				m.appendReplacement(s, Matcher.quoteReplacement(directiveText));
			}			
		}
		m.appendTail(s);
		
		return s.toString();
	}
	
	@Nullable
	private String compressDirectiveScript(String directiveScriptCode){		
		Matcher m = DIRECTIVE_EXP_PATTERN.matcher(directiveScriptCode.trim());
		if(!m.matches()){
			// Not a directive, ignore it.
			return null;
		}
		
		return Directive.decode(m.group(1));
	}
	
	/**
	 * (?s) lets script and expression sections span several lines. Group 1 is script code and
	 * group 2 is expression code.
	 */
	private String expandSections(String templateSource){
		Preconditions.checkNotNull(templateSource);
		
		TemplateFormat format = TemplateFormat.detect(templateSource);
		
		Pattern pattern = Pattern.compile(
				"(?s)"+format.scriptPattern.pattern()+"|"+format.expressionPattern.pattern());		
		
		// The extra 20% only sizes the initial buffer for the added markers.
		StringBuilder s = new StringBuilder((int)(templateSource.length() * 1.2));
		Matcher m = pattern.matcher(templateSource);
				
		int lastMatchEnd = 0;
		while(m.find()){			
			// Append text section.
			if(m.start() > lastMatchEnd){
				s.append(expandTextSection(templateSource.substring(lastMatchEnd, m.start())));
			}
			
			if(m.group(1) != null){
				// Script section.
				s.append(expandScriptSection(m.group(1)));
			}else{
				// Expression section.
				assert m.group(2) != null;
				s.append(expandExpressionSection(m.group(2)));
			}
			
			lastMatchEnd = m.end();
		}
		
		// Append trailing text section if any.
		if(lastMatchEnd < templateSource.length()){
			s.append(expandTextSection(templateSource.substring(lastMatchEnd, templateSource.length())));
		}
				
		return s.toString();
	}
	
	/**
	 * The trailing ";" and the newline must match EXP_SECTION_PATTERN exactly. The ";" also ends
	 * the statement, including an open tag's "{ x ->".
	 */
	private static String expandScriptSection(String scriptCode){	
		return new StringBuilder("/*!!SS*/")
			.append(scriptCode)
			.append(";/*SS!!*/\n")
			.toString();
	}
	
	private static String expandExpressionSection(String expressionCode){			
		return new StringBuilder("/*!!ES*/")
			.append("__expExpression(").append(expressionCode).append(");")
			.append("/*ES!!*/\n")
			.toString();
	}
	
	/**
	 * Text is placed in a triple-quoted literal with each backslash and quote escaped, so "it's"
	 * becomes "it\'s" and cannot end the literal early. compressTextSection undoes this.
	 */
	private static String expandTextSection(String text){		
		return new StringBuilder("/*!!TS*/")
			.append("__expText('''")
			// Escape backslash and quote in input text.
			.append(text.replace("\\", "\\\\").replace("'", "\\'"))
			.append("''');")
			.append("/*TS!!*/")
			.toString();
	}	
	
	/**
	 * Must mirror the three expand*Section methods character for character, or sections stay
	 * expanded after compression.
	 */
	private static final Pattern EXP_SECTION_PATTERN = Pattern.compile(
			"(?s)"+
			"/\\*!!SS\\*/(.*?);/\\*SS!!\\*/\\n"+ // 1 script section
			"|" +
			"/\\*!!ES\\*/"+Pattern.quote("__expExpression")+"\\((.*?)\\);/\\*ES!!\\*/\\n"+ // 2 expression section
			"|" +
			"/\\*!!TS\\*/"+Pattern.quote("__expText")+"\\('''(.*?)'''\\);/\\*TS!!\\*/"); // 3 text section
	
	/**
	 * Runs first during compression, restoring the script delimiters that compressDirectives and
	 * compressTags then match.
	 */
	private String compressSections(String templateSource){
		Preconditions.checkNotNull(templateSource);
		TemplateFormat format = TemplateFormat.detect(templateSource);
		
		StringBuffer s = new StringBuffer(templateSource.length());
		Matcher m = EXP_SECTION_PATTERN.matcher(templateSource);
		
		while(m.find()){
			if(m.group(1) != null){
				// Script section.
				m.appendReplacement(s, Matcher.quoteReplacement(
						compressScriptSection(m.group(1), format)));
			}else if(m.group(2) != null){
				// Expression section.
				m.appendReplacement(s, Matcher.quoteReplacement(
						compressExpressionSection(m.group(2), format)));
			}else{
				// Text section.
				assert m.group(3) != null;
				m.appendReplacement(s, Matcher.quoteReplacement(
						compressTextSection(m.group(3), format)));				
			}
			
		}
		m.appendTail(s);
		
		return s.toString();
	}
	
	private static String compressScriptSection(String scriptCode, TemplateFormat format){
		return new StringBuilder(format.scriptStart)
			.append(scriptCode)
			.append(format.scriptEnd)
			.toString();
	}
	
	private static String compressExpressionSection(String expressionCode, TemplateFormat format){	
		return new StringBuilder(format.expressionStart)
			.append(expressionCode)
			.append(format.expressionEnd)
			.toString();
		
	}
	
	private static String compressTextSection(String text, TemplateFormat format){
		return text.replaceAll("\\\\([\\\\'])", "$1");
	}	
}
