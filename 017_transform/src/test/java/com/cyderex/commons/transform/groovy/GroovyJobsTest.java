/*
 * Runs the code generator and the single-template invoker through their main methods, with inputs
 * under src/test/resources and output in a temporary folder, and then compares the files they
 * write.
 */
package com.cyderex.commons.transform.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The generator and the single-template invoker, run through their main methods on the
 * generator folder and template under src/test/resources.
 */
public class GroovyJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File file) throws Exception {
		// Reads as UTF-8 and turns CRLF into LF so the comparisons hold on every platform.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	@Test
	public void generatorWritesOneClassPerEntityAndTheFileNamedByTheTemplate() throws Exception {
		File out = tmp.getRoot();
		// Arguments: the input XML, the output folder, the generator folder, then a name=value
		// pair.
		GroovyCodeGenerator.main(new String[] { "src/test/resources/input.xml", out.getPath(),
				"src/test/resources/generator", "unused=1" });
		String customer = read(new File(out, "com/example/shop/Customer.java"));
		assertTrue(customer, customer.startsWith("package com.example.shop;\n\npublic class Customer {"));
		assertTrue(customer, customer.contains("private String name;") && customer.contains("private int age;"));
		assertTrue(read(new File(out, "com/example/shop/Order.java")).contains("private double total;"));
		// The summary gives Customer 2 attributes and Order 1, which matches the fields checked
		// above.
		assertEquals("Customer: 2 attributes\nOrder: 1 attributes\n\n", read(new File(out, "summary.txt")));
	}

	@Test
	public void invokerWritesTheTemplateOutputWithXmlEscapedExpressions() throws Exception {
		File out = new File(tmp.getRoot(), "sub/hello.xml");
		// The folder "sub" does not exist yet, and the invoker creates it when it writes the file.
		GroovyTemplateInvoker.main(new String[] { "src/test/resources/hello.template", out.getAbsolutePath(),
				"name=Tom & Jerry" });
		// The & from the name=value argument appears as &amp; inside the attribute.
		assertEquals("<greeting to=\"Tom &amp; Jerry\"><b/></greeting>\n", read(out));
	}
}
