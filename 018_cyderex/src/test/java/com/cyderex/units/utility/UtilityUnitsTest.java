/*
 * Builds one DefaultRTXManager per test from descriptors in a temporary folder and checks the math
 * units, the script unit and a link. setUp writes three math units that bind a to context key va
 * and b to vb. It also writes a link that maps avg.result onto va, and a script unit that reads va
 * as a. Content units are evaluated with computeParameterValue and operation units with execute,
 * which returns a bean carrying the result code and the result.
 */
package com.cyderex.units.utility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.LinkService;
import com.cyderex.units.utility.rtx.beans.MathUnitBean;
import com.cyderex.units.utility.rtx.beans.ScriptUnitBean;

/**
 * The math unit evaluates its expression over the variables its descriptor binds to context values; the script
 * unit runs its Groovy script over its inputs; a link carries a math unit's result.
 */
public class UtilityUnitsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DefaultRTXManager rtx;

	@Before
	public void setUp() throws Exception {
		// Worked value: a=3 and b={4,5,0.5} give (3 + 9.5) / (1 + 3) = 12.5 / 4 = 3.125.
		unit("avg", "decimal", "(a + sum(b)) / (1 + count(b))");
		// a=3 gives 9 >= 15, which is false; a=4 gives 16 >= 15, which is true.
		unit("cmp", "boolean", "a ^ 2 >= 10 * 1.5");
		// a=3 makes the divisor a - 3 zero, which the operation test expects as the error code.
		// a=9 gives 9 / 6 % 4, expected as Integer 1.
		unit("div", "integer", "a / (a - 3) % 4");
		write("_model", "<Model/>");
		// The Parameter copies the source unit's output avg.result into the target context key va.
		write("ln", "<Link class='com.cyderex.rtx.core.LinkService' source='avg' target='cmp'><Parameter source='avg.result' target='va'/></Link>");
		write("script", "<Unit class='com.cyderex.units.utility.rtx.ScriptUnitService'><ScriptUnit><ScriptUnitText>"
			+ "[total: (a as int) * 2, resultCode: a == '0' ? 'error' : 'success']</ScriptUnitText>"
			+ "<ScriptInput id='va' name='a'/></ScriptUnit></Unit>");
		rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
	}

	@Test
	public void expressionsUseSingleAndArrayVariables() throws Exception {
		// All values are strings, and vb is an array, so sum, count, max and min work over its
		// three elements.
		Map ctx = new HashMap(Map.of("va", "3", "vb", new String[] {"4", "5", "0.5"}));
		assertEquals(0, new BigDecimal("3.125").compareTo((BigDecimal) content("avg").computeParameterValue("result", ctx, new HashMap())));
		// Each cmp call gets its own copy of the context, so the later puts go into ctx alone.
		assertEquals(Boolean.FALSE, content("cmp").computeParameterValue("result", new HashMap(ctx), new HashMap()));
		ctx.put("va", "4");
		assertEquals(Boolean.TRUE, content("cmp").computeParameterValue("result", new HashMap(ctx), new HashMap()));
		// a run-time expression replaces the default one
		ctx.put("cmp.expr", "max(b) - min(b)");
		// The override key is the unit id plus ".expr". With b={4,5,0.5} it gives 5 - 0.5 = 4.5,
		// which the boolean result type is expected to yield as TRUE.
		assertEquals(Boolean.TRUE, content("cmp").computeParameterValue("result", ctx, new HashMap()));
	}

	@Test
	public void aLinkCarriesTheResultTheUnitComputesByTheOutputsOwnName() throws Exception {
		// Here vb is a single value, so sum and count treat it as one element: (3 + 4) / (1 + 1) =
		// 3.5.
		Map ctx = new HashMap(Map.of("va", "3", "vb", "4"));
		Map params = ((LinkService) rtx.getLinkService("ln")).computeLinkParameters(ctx, new HashMap(), null);
		assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) params.get("va")));
	}

	@Test
	public void aFailingExpressionInAnOperationGivesTheErrorCode() throws Exception {
		// With a=3 the divisor is zero. The IN_OPERATION flag is set, and the expected outcome is
		// the error code, not an exception.
		Map ctx = new HashMap(Map.of("va", "3", "com.cyderex.rtx.IN_OPERATION", Boolean.TRUE));
		assertEquals("error", ((MathUnitBean) ((RTXOperationUnitService) rtx.getService("div")).execute(ctx, new HashMap())).getResultCode());
		ctx.put("va", "9");
		MathUnitBean bean = (MathUnitBean) ((RTXOperationUnitService) rtx.getService("div")).execute(ctx, new HashMap());
		assertEquals(Integer.valueOf(1), bean.getResult());
	}

	@Test
	public void scriptUnitRunsItsScriptOverItsInputs() throws Exception {
		RTXOperationUnitService script = (RTXOperationUnitService) rtx.getService("script");
		// With va=21 the script answers a map: total (21 as int) * 2 = 42, and resultCode
		// 'success' because a isn't '0'. The map's resultCode becomes the bean's code.
		ScriptUnitBean bean = (ScriptUnitBean) script.execute(new HashMap(Map.of("va", "21")), new HashMap());
		assertEquals("success", bean.getResultCode());
		// The bean's result is the whole map the script returned.
		assertEquals(42, ((Map) bean.getResult()).get("total"));
		// the script may answer with the error code
		assertEquals("error", ((ScriptUnitBean) script.execute(new HashMap(Map.of("va", "0")), new HashMap())).getResultCode());
	}

	private RTXContentUnitService content(String id) throws Exception {
		return (RTXContentUnitService) rtx.getService(id);
	}

	private void unit(String id, String type, String expr) throws Exception {
		// Every math unit binds the same two variables. The replace escapes ">=" anywhere in the
		// built XML, and here only cmp's expression contains it.
		write(id, ("<Unit class='com.cyderex.units.utility.rtx.MathUnitService'><MathUnit defaultExpression='" + expr
			+ "' resultType='" + type + "'><MathVariable name='a' id='va'/><MathVariable name='b' id='vb'/></MathUnit></Unit>")
			.replace(">=", "&gt;="));
	}

	private void write(String id, String text) throws Exception {
		// Same layout as the files the manager's loader resolves: WEB-INF/descr/<id>.xml under the
		// temporary root.
		File f = new File(tmp.getRoot(), "WEB-INF/descr/" + id + ".xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
