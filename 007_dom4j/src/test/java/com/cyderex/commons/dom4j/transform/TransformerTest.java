package com.cyderex.commons.dom4j.transform;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.dom4j.NodeFilters;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

	private static Document read(String xml) throws Exception {
		return new SAXReader(new FastDocumentFactory.Builder().build()).read(new StringReader(xml));
	}

	/** A transformer with the DECLARER on item/@name and the REFERRER on use/@ref. */
	private static Transformer referencingTransformer() {
		Transformer transformer = new Transformer();
		transformer.addNodeHandler(NodeFilters.attributeLimited("name", "item"), DECLARER);
		transformer.addNodeHandler(NodeFilters.attributeLimited("ref", "use"), REFERRER);
		return transformer;
	}

	@Test
	public void renamingADeclarationUpdatesItsReferences() throws Exception {
		Document doc = read("<root><item name='order'/><item name='orders'/><use ref='order'/><use ref='orders'/></root>");

		Transformer transformer = referencingTransformer();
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

	@Test
	public void aListenerIsToldOnceOfEachRegisteredNode() throws Exception {
		Document doc = read("<root><item name='order'/><use ref='order'/></root>");
		Transformer transformer = referencingTransformer();
		transformer.addStep(FixedStep.create("none", FixedRule.create(NodeFilters.element("item"), (node, context) -> {})));
		List<Node> registered = new ArrayList<Node>();
		transformer.addListener(new DefaultTransformListener() {
			@Override
			public void nodeRegistered(TransformContext context, Node node) {
				registered.add(node);
			}
		});
		transformer.transform(doc);

		assertEquals(2, registered.size());
	}

	@Test
	public void aRuleCanSortManagedNodesAndAddANamedEntity() throws Exception {
		Document doc = read("<root><item name='b'/><item name='a'/></root>");
		List<String> sorted = new ArrayList<String>();
		Transformer transformer = new Transformer();
		transformer.addStep(FixedStep.create("edit", FixedRule.create(NodeFilters.element("root"), (node, context) -> {
			Element root = (Element) node;
			List<Node> items = new ArrayList<Node>(root.elements("item"));
			root.createXPath("@name").sort(items);
			for (Node item : items) {
				sorted.add(item.valueOf("@name"));
			}
			root.addEntity("amp", "&");
		})));
		transformer.transform(doc);

		assertEquals(Arrays.asList("a", "b"), sorted);
		assertEquals("amp", doc.getRootElement().node(2).getName());
	}

	@Test
	public void aNameThatBecomesGlobalIsDeclaredForTheOtherDocuments() throws Exception {
		Document doc = read("<root><item name='order'/></root>");
		Document other = read("<root/>");
		Token global = Token.of(Types.NAME, "g.order");
		Transformer transformer = new Transformer();
		// only names starting with "g." declare a token, and in the universe
		transformer.addNodeHandler(NodeFilters.attributeLimited("name", "item"), new DefaultNodeHandler() {
			@Override
			public Token getDeclaration(NodeContext node) {
				return node.getValue().startsWith("g.") ? Token.of(Types.NAME, node.getValue()) : null;
			}

			@Override
			public Scope getDeclarationScope(NodeContext node) {
				return node.getValue().startsWith("g.") ? Scope.UNIVERSE : Scope.DOCUMENT;
			}
		});
		transformer.addStep(FixedStep.create("globalize", FixedRule.create(NodeFilters.element("item"),
				(node, context) -> ((Element) node).attribute("name").setValue("g.order"))));
		List<Boolean> declared = new ArrayList<Boolean>();
		transformer.addListener(new DefaultTransformListener() {
			@Override
			public void endApply(TransformContext context, Step step) {
				declared.add(context.isTokenDeclared(other, global));
			}
		});
		transformer.transform(Arrays.asList(doc, other));

		assertEquals(Arrays.asList(true), declared);
	}

	@Test
	public void settingAnAttributeDataUpdatesItsReferences() throws Exception {
		Document doc = read("<root><item name='order'/><use ref='order'/></root>");
		Transformer transformer = referencingTransformer();
		transformer.addStep(FixedStep.create("rename", FixedRule.create(NodeFilters.element("item"),
				(node, context) -> ((Element) node).attribute("name").setData("purchase"))));
		transformer.transform(doc);

		assertEquals("purchase", doc.valueOf("/root/item/@name"));
		assertEquals("purchase", doc.valueOf("/root/use/@ref"));
	}
}
