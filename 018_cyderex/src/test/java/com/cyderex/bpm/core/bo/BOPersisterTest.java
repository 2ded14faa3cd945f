/*
 * Round-trips a business object file. The XML is parsed and checked for case value order and
 * element lookup by uuid, then edited through the root's factory methods while a clone stays
 * untouched. Finally it is written and parsed again, and the result is compared with the edited
 * root.
 */
package com.cyderex.bpm.core.bo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Business object editor side: a business object file read (case values in their order),
 * edited as the editor edits it, written and read back.
 */
public class BOPersisterTest {

	static BORoot read(byte[] content) throws Exception {
		return BOPersister.readBO(new ByteArrayInputStream(content), null).first;
	}

	@Test
	public void editAndRoundTrip() throws Exception {
		// caseValueOrder 'c2 c1' lists the values against their document order, which is why
		// "closed" must come first.
		BORoot root = read(("<?bpm version=\"2.1\"?><BusinessObject uuid='b1'>"
				+ "<Property uuid='p1' name='status' type='string' selectionPolicy='multiple' caseValueOrder='c2 c1'>"
				+ "<CaseValue uuid='c1'>open</CaseValue><CaseValue uuid='c2'>closed</CaseValue></Property></BusinessObject>")
				.getBytes(StandardCharsets.UTF_8));
		BOProperty status = root.getPropertyByName("status");
		assertTrue(status.isMultipleSelectionPolicy());
		assertEquals("closed", status.getBOCaseValues().get(0).getValue());
		assertSame(status, root.getElement("p1"));

		// The clone is taken before any edit, so equals can show the change and the clone keeps
		// its two case values.
		BORoot saved = root.getClone();
		BOProperty customer = root.createBOProperty("p2");
		customer.setName("customer");
		customer.setType("businessObject");
		customer.setReferencedItem("b2");
		List<BOProperty> properties = new ArrayList<BOProperty>(root.getPropertyList());
		properties.add(customer);
		root.setPropertyList(properties);
		List<BOProperty.BOCaseValue> values = new ArrayList<BOProperty.BOCaseValue>(status.getBOCaseValues());
		values.add(root.createBOCaseValue("c3", "archived"));
		status.setBOCaseValues(values);
		assertFalse(saved.equals(root));
		assertEquals(2, saved.getPropertyByName("status").getBOCaseValues().size());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BOPersister.writeBO(root, out);
		BORoot reread = read(out.toByteArray());
		// Equality after the round trip shows the writer keeps every edit, including the new
		// property's referenced item.
		assertEquals(root, reread);
		assertEquals("b2", reread.getPropertyByName("customer").getReferencedItem());
		assertEquals("archived", reread.getPropertyByName("status").getBOCaseValue("c3").getValue());
	}
}
