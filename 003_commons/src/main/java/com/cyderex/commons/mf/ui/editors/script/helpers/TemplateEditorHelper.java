/*
 * Turns dom4j configuration elements into content-assist proposals for a template script editor,
 * and reads editor facts from the live document. getDelimiters and isDirectiveAllowed scan the
 * IDocument text, while the proposal factories read attributes and child elements of a
 * configuration element. Those factories pass Description and Usage text through
 * getDescriptionHTML, getUsageHTML and fixLines to build the HTML shown in the info popup.
 * acceptProposal decides from an element's scriptKinds and templateTypes attributes whether it
 * applies to the current script kind. The only shared state is a set of precompiled immutable
 * patterns, so the static methods can be called in any order.
 */
package com.cyderex.commons.mf.ui.editors.script.helpers;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.script.assistant.FieldProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.InnerProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.OuterProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagAttributeProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.graphics.Image;

public final class TemplateEditorHelper {

	/**
	 * Comes from the parser's delimiters directive type, so editor and parser agree on the syntax;
	 * group 1 holds the comma-separated parameter list.
	 */
	private static final Pattern DELIMITERS_PATTERN = GroovyTemplateParser
			.getDelimitersDirectiveType().getParametersPattern();

	/**
	 * Pattern.quote is needed because "?" would otherwise act as a quantifier; the pattern matches
	 * lines whose first non-blank characters are the literal "#?".
	 */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("^\\s*"
			+ Pattern.quote("#?") + ".*$");

	/**
	 * "\r\n" is listed first so a Windows line break is replaced once, not as two separators.
	 */
	private static final Pattern LINE_SEPARATORS_PATTERN = Pattern.compile("\\r\\n|\\r|\\n");
	
	/**
	 * Lazily matches from the start up to the first "<p>" or the end; (?s) lets the match span
	 * lines, so multi-line intro text counts as one paragraph.
	 */
	private static final Pattern FIRST_PARAGRAPH_PATTERN = Pattern.compile("(?s)^.+?(?=<p>|$)");
	
	private TemplateEditorHelper() {}
	
	/**
	 * Only the first directive found anywhere in the document counts; an incomplete directive
	 * falls through to the defaults below.
	 */
	public static final Map<String, String> getDelimiters(IDocument document) {
		Map<String, String> delims = new HashMap<String, String>();
		
		Matcher m = DELIMITERS_PATTERN.matcher(document.get());
		if (m.find()) {
			// The limit of 4 keeps extra commas in the last part: "a, b, c, d, e" gives a fourth
			// delimiter of "d, e".
			String[] params = m.group(1).split("\\s*,\\s*", 4);
			if (params.length == 4) {
				delims.put("sectionStartDelimiter", params[0]);
				delims.put("sectionEndDelimiter", params[1]);
				delims.put("expressionStartDelimiter", params[2]);
				delims.put("expressionEndDelimiter", params[3]);
				return delims;
			}
		}
		
		// Used both when there is no directive and when it has fewer than four parameters.
		delims.put("sectionStartDelimiter", "<%");
		delims.put("sectionEndDelimiter", "%>");
		delims.put("expressionStartDelimiter", "<%=");
		delims.put("expressionEndDelimiter", "%>");

		return delims;
	}
	
	/* A directive is allowed only if all preceding lines (excluding the first) are blank or directives */
	public static final boolean isDirectiveAllowed(IDocument document, int line) {
		try {
			while (--line > 0) {
				IRegion region = document.getLineInformation(line);
				String lineText = document.get(region.getOffset(), region.getLength());
				if (!StringUtils.isBlank(lineText) && !DIRECTIVE_PATTERN.matcher(lineText).matches()) {
					return false;
				}				
			}
			return true;
		} catch(BadLocationException e) {
			return false;
		}
	}

	/**
	 * A missing element gives an empty description; otherwise the leading text becomes a
	 * paragraph, e.g. "Intro<p>More" turns into "<p>Intro</p><p>More".
	 */
	private static String getDescriptionHTML(Element elem) {
		if (elem == null) return "";
		String descr = elem.valueOf("string(Description)").trim();
		descr = FIRST_PARAGRAPH_PATTERN.matcher(descr).replaceFirst("<p>$0</p>");
		return fixLines(descr);
	}
	
	/**
	 * Returns null for blank Usage, which tells getFunctionProposal to leave the usage block out.
	 */
	private static String getUsageHTML(Element elem) {
		String usage = elem.valueOf("string(Usage)");
		if (!StringUtils.isBlank(usage))
			return "<pre>" + SystemUtils.LINE_SEPARATOR + fixLines(usage) + "</pre>";
		else
			return null;
	}

	/**
	 * StringUtils.split treats "\r\n" as a set of separator characters, so any mix of CR and LF
	 * splits lines; each line is trimmed and blank ones dropped. Example: " a \r\n\r\n b " becomes
	 * "a", the system separator, then "b".
	 */
	public static String fixLines(String s) {
		StringBuilder sb = new StringBuilder();
		String[] descrLines = StringUtils.split(s, "\r\n");
		for (int i = 0; i < descrLines.length; i++) {
			String line = descrLines[i].trim();
			if (!StringUtils.isEmpty(line)) {
				sb.append(line).append(SystemUtils.LINE_SEPARATOR);				
			}
		}
		// Removes the separator appended after the last kept line.
		if (sb.length() > 0)
			sb.delete(sb.length() - SystemUtils.LINE_SEPARATOR.length(), sb.length());
		return sb.toString();
	}

	/**
	 * Most flags go through BooleanUtils, which also accepts values like "yes" or "on", but
	 * deprecated must be exactly "true"; visibility defaults to true unless the value is exactly
	 * "false".
	 */
	public static TagProposal getTagProposal(String prefix, String tagName,
			Element conf) {
		boolean body = BooleanUtils.toBoolean(conf.valueOf("@body"));
		boolean createWithBody = BooleanUtils.toBoolean(StringUtils
				.defaultIfEmpty(conf.valueOf("@createWithBody"), "true"));
		boolean nestable = BooleanUtils.toBoolean(conf.valueOf("@nestable"));
		boolean deprecated = "true".equals(conf.valueOf("@deprecated"));
		String descr = getDescriptionHTML(conf);
		Image img = null;
		if ("wr".equals(prefix))
			img = deprecated ? MFImages.WR_DEPRECATED_TAG.get() : MFImages.WR_TAG
					.get();
		else
			img = MFImages.TAG.get();
		List<TagAttributeProposal> attrProposals = new ArrayList<TagAttributeProposal>();
		for (Iterator<?> i = conf.elementIterator("Attribute"); i.hasNext();) {
			Element attrConf = (Element) i.next();
			String attrName = attrConf.attributeValue("name");
			String attrDefaultValue = attrConf.attributeValue("defaultValue");
			boolean attrRequired = BooleanUtils.toBoolean(attrConf
					.attributeValue("required"));
			String attrDescr = getDescriptionHTML(attrConf);
			TagAttributeProposal attrProposal = new TagAttributeProposal(
					attrName, attrDefaultValue, attrRequired, attrDescr);
			attrProposal.setVisible(!"false".equals(attrConf.valueOf("@visible")));
			attrProposals.add(attrProposal);
		}
		// A tag is inserted with a body only if it allows one and createWithBody, which defaults
		// to true, is not switched off.
		TagProposal tagProposal = new TagProposal(prefix, tagName, body && createWithBody, attrProposals,
				img, descr);
		tagProposal.setDeprecated(deprecated);
		tagProposal.setVisible(!"false".equals(conf.valueOf("@visible")));
		// AssistantInfo is optional and only set when present.
		Element info = (Element) conf.selectSingleNode("AssistantInfo");
		if (info != null) tagProposal.setAssistantInfo(info);
		tagProposal.setNestable(nestable);
		return tagProposal;
	}

	/**
	 * Children are matched by local-name(), so elements are found whatever namespace or prefix
	 * they carry. The legacy "bodycontent" name is tried when "body-content" is blank; only "jsp"
	 * or "true", case-insensitive, give a body, so "empty" yields false.
	 */
	public static TagProposal getRuntimeTagProposal(String prefix, Element conf) {
		String tagName = conf.valueOf("*[local-name() = 'name'][1]");
		String bodyContent = conf.valueOf("*[local-name() = 'body-content'][1]");
		if (StringUtils.isBlank(bodyContent))
			bodyContent = conf.valueOf("*[local-name() = 'bodycontent'][1]");
		boolean body = "jsp".equalsIgnoreCase(bodyContent) || "true".equalsIgnoreCase(bodyContent);
		String descr = fixLines(conf.valueOf("*[local-name() = 'description'][1]"));
		Image img = MFImages.TAG.get();
		List<TagAttributeProposal> attrProposals = new ArrayList<TagAttributeProposal>();
		List<Element> attributes = conf.selectNodes("*[local-name() = 'attribute']");
		for (Element attrConf : attributes) {
			String attrName = attrConf.valueOf("*[local-name() = 'name'][1]");
			boolean attrRequired = BooleanUtils.toBoolean(attrConf.valueOf("*[local-name() = 'required'][1]"));
			String attrDescr = fixLines(attrConf.valueOf("*[local-name() = 'description'][1]"));
			TagAttributeProposal attrProposal = new TagAttributeProposal(attrName, "", attrRequired, attrDescr);
			attrProposals.add(attrProposal);
		}
		TagProposal tagProposal = new TagProposal(prefix, tagName, body, attrProposals, img, descr);
		// An optional ReplacementString overrides the proposal's default insertion text.
		String defaultReplacementString = conf.valueOf("*[local-name() = 'ReplacementString'][1]"); 
		if (!StringUtils.isBlank(defaultReplacementString)) {
			tagProposal.setDefaultReplacementString(defaultReplacementString);
		}
		return tagProposal;
	}

	/**
	 * The image attribute must name an MFImages.Key constant, because Key.valueOf throws
	 * IllegalArgumentException for unknown names; an empty attribute means no image.
	 */
	public static OuterProposal getOuterProposal(Element conf) {
		String name = conf.attributeValue("name", "");
		String imageKey = conf.attributeValue("image", "");
		Image image = null;
		if (!imageKey.equals(""))
			image = MFImages.get(MFImages.Key.valueOf(imageKey));
		String descr = getDescriptionHTML(conf);
		String stmt = conf.valueOf("string(Value)");
		String priority = conf.attributeValue("priority", "");
		boolean indent = "true".equals(conf.valueOf("@indent"));
		return new OuterProposal(name, stmt, descr, image, priority, indent);
	}

	/**
	 * A missing static attribute counts as static; only the exact value "false" clears that bit.
	 * The info HTML is description, optional usage, then a definition list. Example: Param
	 * name="x" descr="count" adds "<dt>Parameters:</dt><dd><b>x</b> count</dd>".
	 */
	public static MethodProposal getFunctionProposal(Element conf) {
		String declaration = conf.attributeValue("declaration", "");
		
		String returnType = conf.attributeValue("returnType");
		String returnDescr = conf.attributeValue("returnDescr");
		List<Element> params = conf.elements("Param");
		String deprecated = conf.attributeValue("deprecated");
		
		// eclipse complex proposal information (static and deprecated flags)
		int style = !"false".equals(conf.attributeValue("static"))? 64 : 0;
		if (!StringUtils.isBlank(deprecated)) {
			style |= 0x400;
		}
		
		// open window proposal information
		StringBuilder s = new StringBuilder();
		String descr = getDescriptionHTML(conf);
		String usage = getUsageHTML(conf);

		s.append(descr);
		if (usage != null) {
			s.append(usage);
		}
		// The <dl> wrapper is written even when no section follows it.
		s.append("<dl>");
		if (!params.isEmpty()) {
			s.append("<dt>Parameters:</dt>");
			for (Element param : params) {
				s.append("<dd><b>");
				s.append(param.attributeValue("name"));
				s.append("</b> ");
				s.append(param.attributeValue("descr", ""));
				s.append("</dd>");
			}
		}
		if (!StringUtils.isBlank(returnDescr)) {
			s.append("<dt>Returns:</dt><dd>");
			s.append(returnDescr);
			s.append("</dd>");
		}
		if (!StringUtils.isBlank(deprecated)) {
			s.append("<dt>@deprecated</dt><dd>");
			s.append(deprecated);
			s.append("</dd>");
		}
		s.append("</dl>");

		String info = s.toString();
		return new MethodProposal(declaration, returnType, info, style);
	}

	/**
	 * Element-based proposals always use the default variable image.
	 */
	public static VariableProposal getVariableProposal(Element conf) {
		String descr = getDescriptionHTML(conf);
		String name = conf.attributeValue("name", "");
		Image image = MFImages.VARIABLE.get();
		String type = conf.valueOf("@type");
		return new VariableProposal(name, type, descr, image);
	}

	/**
	 * A null image falls back to the default variable image.
	 */
	public static VariableProposal getVariableProposal(String name, String type, String descr, Image image) {
		if (image == null) image = MFImages.VARIABLE.get();
		return new VariableProposal(name, type, descr, image);
	}

	public static FieldProposal getFieldProposal(String name,
			String returnedType, String descr) {
		return new FieldProposal(name, returnedType, null, 0);
	}

	/**
	 * The statement is trimmed and normalised first, so the default cursor position is its end.
	 * Example: "foo()" gives 5 when cursorPosition is missing or not numeric. selectionRegion
	 * defaults to 0, and each Import child adds one class.
	 */
	public static InnerProposal getInnerProposal(Element conf) {
		String name = conf.attributeValue("name", "");
		String imageKey = conf.attributeValue("image", "");
		Image image = null;
		if (!imageKey.equals(""))
			image = MFImages.get(MFImages.Key.valueOf(imageKey));
		String contentType = conf.attributeValue("contentType", "");
		String descr = getDescriptionHTML(conf);
		// Normalising before taking the length keeps offsets right on systems whose separator is
		// two characters long.
		String stmt = toSystemSeparator(conf.valueOf("string(Value)").trim());
		int cursorPosition = NumberUtils.toInt(
				conf.valueOf("@cursorPosition"), stmt.length());
		int selectionRegion = NumberUtils.toInt(
				conf.valueOf("@selectionRegion"), 0);
		boolean indent = "true".equals(conf.valueOf("@indent"));
		InnerProposal stmtProposal = new InnerProposal(name, stmt, image,
				cursorPosition, selectionRegion, contentType, descr, indent);
		List<Element> imports = conf.selectNodes("Import");
		for (Element importElement : imports) {
			stmtProposal.addImportClass(importElement.getText());
		}
		return stmtProposal;
	}
	
	/**
	 * Example: "a\r\nb\nc" gets the platform separator in both places.
	 */
	public static String toSystemSeparator(String string) {
		return LINE_SEPARATORS_PATTERN.matcher(string).replaceAll(SystemUtils.LINE_SEPARATOR);
	}
	
	/**
	 * A null kind accepts everything, and so does an element with neither list. Lists split on "|"
	 * or space characters, and empty pieces are dropped, so "a||b" yields two entries. A match on
	 * any listed kind, or on any template type for this kind's purpose, accepts the element.
	 */
	public static boolean acceptProposal(ScriptKind scriptKind, Element proposal) {
		if (scriptKind == null)
			return true;
		String[] validKindStrings = StringUtils.split(proposal
				.attributeValue("scriptKinds", ""), "| ");
		String[] validTypes = StringUtils.split(proposal
				.attributeValue("templateTypes", ""), "| ");
		if (validKindStrings.length <= 0 && validTypes.length <= 0)
			return true;
		for (String validKindString : validKindStrings) {
			if (scriptKind.matches(ScriptKind.parse(validKindString)))
				return true;
		}
		for (String validType : validTypes) {
			if (scriptKind.matches(scriptKind.getPurpose(), validType))
				return true;
		}
		return false;
	}
	
}
