/*
 * Builds a Converter with one tag handler and one issue finder, converts a template and a script,
 * and checks the issues found, their spans and the text after resolution. When no resolution is
 * chosen, the converted text equals the original, so only chosen resolutions change the output.
 */
package com.cyderex.commons.transform.groovy.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.junit.Test;

/**
 * Converting a template and a script through Converter with an issue finder that renames the
 * calls of a retired helper.
 */
public class ConverterTest {

	/** Flags every call of oldName(..) and suggests newName(..) with the same arguments. */
	private static final class RenameFinder extends AbstractGroovyIssueFinder {
		@Override
		public boolean visit(MethodCallExpression call, FinderContext context) {
			// Compares with equals, so a call whose name is not a constant string, for which
			// getMethodAsString gives null, never matches.
			if ("oldName".equals(call.getMethodAsString())) {
				// The replacement keeps the call's receiver and arguments; an implicit receiver
				// comes out as this, as the expected text shows.
				ResolutionInfo rename = ResolutionInfo.create(
						new MethodCallExpression(call.getObjectExpression(), "newName", call.getArguments()), "rename");
				// Offers the same resolution and also suggests it, so resolveAll can select it for
				// every issue.
				context.addIssue(call, IssueInfo.builder("oldName is retired").addResolution(rename)
						.suggestedResolution(rename).build());
			}
			return true;
		}
	}

	private static final TagHandler LINK = new TagHandler() {
		public String getPrefix() { return "wr"; }
		public String getName() { return "Link"; }
		// Every attribute is literal, so to='home' and label="a b" keep the quotes they were
		// written with.
		public AttributeType getAttributeType(String name) { return AttributeType.LITERAL; }
		public Set<String> getBodyDeclaredVariables(Map<String, String> attrs) { return ImmutableSet.of(); }
	};

	private static Converter converter() {
		Converter converter = new Converter();
		converter.addOriginalTagHandler(LINK);
		converter.addIssueFinder(new RenameFinder());
		return converter;
	}

	private static String resolveAll(Conversion conversion) throws ConversionException {
		for (Issue issue : conversion.getIssues()) {
			// get() throws if an issue has no suggested resolution; RenameFinder gives every issue
			// one.
			issue.setResolution(issue.getSuggestedResolution().get());
		}
		return conversion.computeConvertedText();
	}

	@Test
	public void templateConversionAppliesTheResolutionAndKeepsTagsTextAndSections() throws Exception {
		String original = "Hi <%= oldName(who) %>\n<wr:Link to='home' label=\"a b\"/> <% x = 1 %>!";
		// Without resolutions the text comes back unchanged, including the single and double
		// quotes of the tag attributes.
		assertEquals(original, converter().convertTemplate(original).computeConvertedText());
		Conversion conversion = converter().convertTemplate(original);
		assertEquals(1, conversion.getIssues().size());
		Issue issue = conversion.getIssues().get(0);
		assertTrue(issue.getOriginalText().startsWith("oldName(who)"));
		assertEquals(0, issue.getOriginalSpan().getLine());
		// Column 7 counts from zero: "Hi <%= " puts seven characters before oldName.
		assertEquals(7, issue.getOriginalSpan().getStart().getColumn());
		String converted = resolveAll(conversion);
		// The converted call prints with an explicit this receiver.
		assertTrue(converted, converted.startsWith("Hi <%= this.newName(who)"));
		assertTrue(converted, converted.endsWith("%>\n<wr:Link to='home' label=\"a b\"/> <% x = 1 %>!"));
	}

	@Test
	public void templateTextWithBackslashesIsKept() throws Exception {
		String original = "C:\\dir\\ <%= oldName(who) %> it's\\";
		// Backslashes and an apostrophe in template text come through both the unchanged and the
		// resolved conversion.
		assertEquals(original, converter().convertTemplate(original).computeConvertedText());
		String converted = resolveAll(converter().convertTemplate(original));
		assertTrue(converted, converted.startsWith("C:\\dir\\ <%= this.newName(who)"));
		assertTrue(converted, converted.endsWith("%> it's\\"));
	}

	@Test
	public void scriptConversionAppliesATextResolution() throws Exception {
		Conversion conversion = converter().convertScript("def a = 1\nprintln oldName(a, 'x')\n");
		Issue issue = conversion.getIssues().get(0);
		assertEquals(1, issue.getOriginalSpan().getLine());
		// The given text replaces the issue's original span, which is the call with its arguments,
		// exactly as written.
		issue.setResolutionText("other(a)");
		assertEquals("def a = 1\nprintln other(a)\n", conversion.computeConvertedText());
	}
}
