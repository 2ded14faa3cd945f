/*
 * Checks that an XPDL transition built from a parsed Transition element gives the text of its
 * Condition/Expression child as its expression. The XPDL version is activated for the same
 * namespace the element is written in before the transition is read. The pool passed as parent
 * only has to answer with a fixed id and name.
 */
package com.cyderex.bpm.ui.xpdl;

import static org.junit.Assert.assertEquals;

import com.cyderex.units.bpm.ProcessModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * A transition of an XPDL file as the import reads it: its condition, as the XPDL export writes it.
 */
public class XPDLTransitionTest {

	// active() binds XPDL_NS in the shared factory, whose map then replaces every later XPath's own prefixes
	@Rule public final ExternalResource xpathNamespaces = ProcessModel.keepXPathNamespaces();

	@Test
	public void theConditionIsTheExpressionOfTheFlow() throws Exception {
		// Runs before the element is parsed and read, with the default namespace that the
		// Transition literal below also declares.
		XPDLVersion.getXPDLVersionById(XPDLVersion.DEFAULT_XPDL_VERSION_ID).active(XPDLVersion.DEFAULT_XPDL_VERSION_NAMESPACE);
		Element transition = DocumentHelper.parseText("<Transition xmlns='" + XPDLVersion.DEFAULT_XPDL_VERSION_NAMESPACE
				+ "' Id='t1' Name='large' From='a' To='b'><Condition Type='CONDITION'><Expression>amount &gt; 100</Expression></Condition>"
				+ "<Description>Orders to check</Description></Transition>").getRootElement();
		// This is the parent pool of the transition. Only its id and name carry values, and its
		// project is null.
		IXPDLElement pool = new IXPDLElement() {
			public XPDLProject getProject() {
				return null;
			}

			public String getId() {
				return "p1";
			}

			public String getName() {
				return "Office";
			}

			public String getDocumentation() {
				return "";
			}

			public String getDescription() {
				return "";
			}
		};
		// The source text holds the entity &gt;, which dom4j decodes while parsing, so the
		// expression reads with a plain '>'. The Description child plays no part in it.
		assertEquals("amount > 100", new XPDLTransition(transition, pool).getExpression());
	}
}
