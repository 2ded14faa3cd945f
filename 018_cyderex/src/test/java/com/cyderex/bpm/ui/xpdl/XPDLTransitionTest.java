package com.cyderex.bpm.ui.xpdl;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * A transition of an XPDL file as the import reads it: its condition, as the XPDL export writes it.
 */
public class XPDLTransitionTest {

	@Test
	public void theConditionIsTheExpressionOfTheFlow() throws Exception {
		// active() binds XPDL_NS in the shared factory, whose map then replaces every later XPath's own prefixes
		Map<?, ?> namespaces = DocumentFactory.getInstance().getXPathNamespaceURIs();
		try {
			read();
		} finally {
			DocumentFactory.getInstance().setXPathNamespaceURIs(namespaces);
		}
	}

	private static void read() throws Exception {
		XPDLVersion.getXPDLVersionById(XPDLVersion.DEFAULT_XPDL_VERSION_ID).active(XPDLVersion.DEFAULT_XPDL_VERSION_NAMESPACE);
		Element transition = DocumentHelper.parseText("<Transition xmlns='" + XPDLVersion.DEFAULT_XPDL_VERSION_NAMESPACE
				+ "' Id='t1' Name='large' From='a' To='b'><Condition Type='CONDITION'><Expression>amount &gt; 100</Expression></Condition>"
				+ "<Description>Orders to check</Description></Transition>").getRootElement();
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
		assertEquals("amount > 100", new XPDLTransition(transition, pool).getExpression());
	}
}
