/*
 * Checks operation units against PostgreSQL tables that the fixture seeds with two products. It
 * covers create, modify and delete writes, a rolled-back transaction chain, a failing hierarchical
 * query, the login unit, and an update-mode query unit. Each test reads the outcome back with the
 * fixture's JDBC helpers on a separate connection, so it sees only committed rows.
 */
package com.cyderex.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.TransactionHelper;

/**
 * Operation units write the tables, in transactions; the login unit checks users and groups.
 */
public class OperationUnitsTest extends UnitsDatabaseFixture {

	@Test
	public void createModifyAndDeleteWriteTheTable() throws Exception {
		// The fixture's products hold oids 1 and 2, and the mapping uses Hibernate's increment
		// generator (highest oid plus one), so the new row gets oid 3.
		Map out = (Map) run("create", Map.of("create.name", "cap", "create.price", "1.25"));
		assertEquals("success", out.get("resultCode"));
		// String.valueOf lets the check pass whatever numeric type the unit puts in the oid array.
		assertEquals("3", String.valueOf(((Object[]) out.get("oidArray"))[0]));
		assertEquals("cap 1.25", row(3));
		// The key parameter is the key condition mod.key plus the key attribute oid. Only price is
		// a modified attribute, so the name stays "cap", and row() prints the double 4 as "4.0".
		assertEquals("success", ((Map) run("modify", Map.of("mod.key.oid", "3", "modify.price", "4"))).get("resultCode"));
		assertEquals("cap 4.0", row(3));
		// A string array under the key parameter deletes both oids in one execution, and row 2 is
		// left alone.
		assertEquals("success", ((Map) run("delete", Map.of("del.key.oid", new String[] {"1", "3"}))).get("resultCode"));
		assertNull(row(1));
		assertNull(row(3));
		assertEquals("ink 7.0", row(2));
	}

	@Test
	public void anErrorInATransactionRollsBackTheOperationsBeforeIt() throws Exception {
		// The fixture declares "create" with transaction='t1', so two executions of it can be
		// chained in one transaction.
		RTXOperationUnitService create = (RTXOperationUnitService) rtx.getService("create");
		// The first pass uses a 60-character name against the VARCHAR(50) column, so its second
		// create fails; the second pass uses "cup" and both of its creates succeed. The table goes
		// from 2 rows to 2 + 0 + 2 = 4.
		for (String secondName : new String[] {"x".repeat(60), "cup"}) {
			Map ctx = new HashMap(Map.of("create.name", "cap", "create.price", "1"));
			TransactionHelper tx = new TransactionHelper(ctx, new HashMap(), rtx);
			tx.handleTransactionBeforeExecution("ln1", create);
			assertEquals("success", ((Map) create.execute(ctx, new HashMap())).get("resultCode"));
			// Both passes see 2 here: the chain is still open, and the first pass left nothing
			// behind.
			assertEquals("not committed yet", 2, count());
			ctx.put("create.name", secondName);
			tx.handleTransactionBeforeExecution("ln2", create);
			// The result code of the second create decides whether the chain commits or rolls
			// back.
			String code = (String) ((Map) create.execute(ctx, new HashMap())).get("resultCode");
			// without a next operation in the transaction, the chain commits
			tx.handleTransactionAfterExecution(code, null);
		}
		// the first chain failed on a name too long for its column: nothing of it stays
		assertEquals(4, count());
		assertEquals(0, count("x".repeat(60)));
		// Only the second pass's "cap" survives; the first pass's "cap" went with the rollback.
		assertEquals(1, count("cap"));
	}

	@Test
	public void aHierarchicalXMLOutUnitWhoseQueryFailsGivesAnError() throws Exception {
		// The HQL names the property p.nope, which the Product mapping lacks.
		unit("hxo", "ws.rtx.db.HierarchicalXMLOutUnitService", "<Level id='l0'><Entity>ent1</Entity><Query><HQL>select p.oid from "
			+ Product.class.getName() + " p where p.nope = 1</HQL><Output id='oid' name='oid'/></Query><Results/></Level>");
		// The unit reports the failed query as the result code "error" instead of throwing.
		assertEquals("error", ((BasicOperationUnitBean) run("hxo", Map.of())).getResultCode());
	}

	@Test
	public void loginChecksTheEncryptedPasswordAndForwardsToTheGroupModule() throws Exception {
		// One session map serves both logins, so the second call runs with the first call's
		// session values already set.
		Map session = new HashMap();
		Map ctx = new HashMap(Map.of("login.username", "ann", "login.password", "secret"));
		BasicOperationUnitBean ok = (BasicOperationUnitBean) ((RTXOperationUnitService) rtx.getService("login")).execute(ctx, session);
		// The result code is "forward." followed by the group's module from the authentication
		// query (group 5 has module sv1). The link comes from the site view's home page, page1.
		assertEquals("forward.sv1", ok.getResultCode());
		assertEquals("page1.link", ctx.get("link"));
		// User oid 9 and group oid 5 are stored in the session as strings.
		assertEquals("9", session.get("UserCtxParam"));
		assertEquals("5", session.get("GroupCtxParam"));
		Map bad = new HashMap(Map.of("login.username", "ann", "login.password", "wrong"));
		assertEquals("error", ((BasicOperationUnitBean) ((RTXOperationUnitService) rtx.getService("login")).execute(bad, session)).getResultCode());
	}

	@Test
	public void aQueryUnitInUpdateModeGivesTheCountOfUpdatedRows() throws Exception {
		// The QueryInput converts the update's :price parameter to java.lang.Double.
		unit("upd", "utility.rtx.db.QueryUnitService", "<Database>db1</Database><Language>HQL</Language><Mode>update</Mode><Results/>"
			+ "<QueryText>update " + Product.class.getName() + " set price = :price</QueryText><QueryInput id='price' name='price' type='java.lang.Double'/>");
		RTXContentUnitService upd = (RTXContentUnitService) rtx.getService("upd");
		// The update has no where clause, so it touches both fixture rows and updateResult is 2.
		// The input value comes from the parameter upd.price.
		assertEquals(2, upd.computeParameterValue("updateResult", new HashMap(Map.of("upd.price", "3")), new HashMap()));
		assertEquals("pen 3.0", row(1));
	}
}
