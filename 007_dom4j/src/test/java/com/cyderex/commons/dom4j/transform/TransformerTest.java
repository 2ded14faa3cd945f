package com.cyderex.commons.dom4j.transform;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.dom4j.NodeFilters;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import java.io.StringReader;

public class TransformerTest {

	private enum Types implements TokenType {
		NAME
	}

	/** item/@name declares a NAME token. */
	private static final NodeHandler DECLARER = new DefaultNodeHandler() {
		@Override
		public Token getDeclaration(NodeContext node) {
			return Token.of(Types.NAME, node.getValue());
		}
	};

	/** use/@ref references the NAME tokens found in its text, and follows their renames. */
	private static final NodeHandler REFERRER = new DefaultNodeHandler() {
		@Override
		public Set<Token> getReferences(NodeContext node) {
			ImmutableSet.Builder<Token> tokens = ImmutableSet.builder();
			for (NodeContext.TokenMatch match : node.findAvailableTokens(Types.NAME, node.getValue())) {
				if (match.getBeginIndex() == 0 && match.getEndIndex() == node.getValue().length()) {
					tokens.add(match.getToken());
				}
			}
			return tokens.build();
		}

		@Override
		public String computeValueForChangedReferences(NodeContext node, TokenDelta delta) {
			String value = node.getValue();
			for (java.util.Map.Entry<Token, String> change : delta.getChanged().entrySet()) {
				if (change.getKey().getValue().equals(value)) {
					value = change.getValue();
				}
			}
			return value;
		}
	};

	@Test
	public void renamingADeclarationUpdatesItsReferences() throws Exception {
		SAXReader reader = new SAXReader(new FastDocumentFactory.Builder().build());
		Document doc = reader.read(new StringReader(
				"<root><item name='order'/><item name='orders'/><use ref='order'/><use ref='orders'/></root>"));

		Transformer transformer = new Transformer();
		transformer.addNodeHandler(NodeFilters.attributeLimited("name", "item"), DECLARER);
		transformer.addNodeHandler(NodeFilters.attributeLimited("ref", "use"), REFERRER);
		transformer.addStep(FixedStep.create("rename", FixedRule.create(NodeFilters.element("item"),
				new NodeTransformation() {
					@Override
					public void transform(Node node, TransformationContext context) {
						Attribute name = ((Element) node).attribute("name");
						if (name.getValue().equals("order")) {
							name.setValue("purchase");
						}
					}
				})));
		transformer.transform(doc);

		assertEquals("purchase", doc.valueOf("/root/item[1]/@name"));
		// the reference follows its token; the reference to the longer name is left alone
		assertEquals("purchase", doc.valueOf("/root/use[1]/@ref"));
		assertEquals("orders", doc.valueOf("/root/use[2]/@ref"));
	}
}
