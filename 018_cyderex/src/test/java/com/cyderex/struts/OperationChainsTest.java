package com.cyderex.struts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyderex.units.UnitsDatabaseFixture;

/**
 * In the container, in operation chains the operation action runs: the session units keep and reset the
 * values of the session and change the user's group, whose module's home page shows them through the get unit;
 * the control-flow units (is-not-null, switch, jump, loop) and the collectors lead a create unit once per name.
 */
public class OperationChainsTest extends WebAppFixture {

	private String mappings(String... operations) {
		StringBuilder m = new StringBuilder("<action-mappings><action path='/page_page1' type='com.cyderex.struts.actions.PageAction' parameter='page1'/>");
		for (String o : operations)
			m.append("<action path='/operation_").append(o).append("' type='com.cyderex.struts.actions.OperationAction' parameter='").append(o).append("'/>");
		return m + "</action-mappings>";
	}

	@Test
	public void sessionUnitsKeepTheValuesAndChangeTheGroup() throws Exception {
		String p = UnitsDatabaseFixture.class.getName() + "$";
		model("</Model>", "<Entity id='Group' class='" + p + "TGroup' database='db1'><Attribute id='groupOid' field='oid' type='integer' key='true'/>"
			+ "</Entity></Model>");
		unit("rs", "session.rtx.ResetUnitService", "<ContextParameters>language|shelf</ContextParameters><OKLink id='l1'/>"
			+ "<ContainerParameter name='rs.language'/><ContainerParameter name='rs.shelf'/><ContainerParameter name='user'/><ContainerParameter name='group'/>");
		link("l1", "rs", "st");
		unit("st", "session.rtx.SetUnitService", "<OKLink id='l2'/>");
		link("l2", "st", "cg", "user", "cg.userOid", "group", "cg.groupOid");
		unit("cg", "session.rtx.db.ChangeGroupUnitService", "<Database>db1</Database><Query>select g.module from " + p + "TGroup g, " + p
			+ "TUser u where u.oid = :userOid and g.oid = :groupOid and u.groupOid = g.oid</Query>");
		write("WEB-INF/descr/page1.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='gu'/><Unit id='data'/><Link id='gl'/></Page>");
		unit("gu", "session.rtx.GetUnitService", "<ContextParameters>language|shelf|GroupCtxParam</ContextParameters>");
		link("gl", "gu", "data", "gu.language", "data.oid");
		jsp("page1.jsp", "<cyderex:Page page='page1'>${pageScope['gu.language']} ${pageScope['gu.shelf']} ${pageScope['gu.GroupCtxParam']}</cyderex:Page>");
		start(mappings("rs", "st", "cg"));
		assertEquals(" top 5", follow(post("rs.do", "rs.shelf=top&user=9&group=5")).body());
		// the group's module is the site view sv1, whose home page shows the session's values
		assertEquals("en  5", follow(post("rs.do", "rs.language=en&user=9&group=5")).body());
	}

	@Test
	public void controlFlowUnitsLeadTheCreateUnitOncePerName() throws Exception {
		unit("flow", "controlflow.rtx.IsNotNullUnitService", "<Unit emptyStringAsNull='true'/><OKLink id='f1'/><KOLink id='f0'/>"
			+ "<ContainerParameter name='flow.isnotnull'/><ContainerParameter name='sw.switch'/><ContainerParameter name='lp.array'/><ContainerParameter name='cost'/>");
		link("f0", "flow", "page1");
		link("f1", "flow", "sw");
		unit("sw", "controlflow.rtx.SwitchUnitService", "<Case value='gift'/><OKLink id='s1' code='success.gift'/>");
		link("s1", "sw", "jmp");
		unit("jmp", "controlflow.rtx.JumpUnitService", "<Direction>forward</Direction><CollectorUnit>col</CollectorUnit>");
		// the collectors pass the cost on as the price of each product
		unit("col", "module.rtx.CollectorUnitService", "<Parameter name='price'>cost</Parameter><OKLink id='c1'/>");
		link("c1", "col", "pc", "col.price", "pc.in");
		unit("pc", "controlflow.rtx.ParameterCollectorUnitService", "<Parameter>pc.in</Parameter><OKLink id='p1'/>");
		link("p1", "pc", "lp", "pc.pc.in", "price");
		unit("lp", "controlflow.rtx.LoopUnitService", "<OKLink id='lnext' code='success.next'/><OKLink id='lend' code='success.end'/>");
		link("lnext", "lp", "mk", "lp.next", "mk.name", "price", "mk.price");
		link("lend", "lp", "page1");
		unit("mk", "operation.rtx.db.CreateUnitService", "<Entity>ent1</Entity><Field attribute='name' param='mk.name' type='string'>name</Field>"
			+ "<Field attribute='price' param='mk.price' type='float'>price</Field><OKLink id='m1'/>");
		link("m1", "mk", "lp");
		write("WEB-INF/descr/page1.xml", "<Page class='com.cyderex.rtx.core.PageService'/>");
		jsp("page1.jsp", "done");
		start(mappings("flow", "sw", "jmp", "col", "pc", "lp", "mk"));
		assertEquals("done", follow(post("flow.do", "flow.isnotnull=&sw.switch=gift&lp.array=tea&lp.array=cup")).body());
		assertEquals(2, count());
		post("flow.do", "flow.isnotnull=yes&sw.switch=toy&lp.array=tea");
		assertEquals(2, count());
		assertEquals("done", follow(post("flow.do", "flow.isnotnull=yes&sw.switch=gift&lp.array=tea&lp.array=cup&cost=1.5")).body());
		assertEquals("tea 1.5 cup 1.5", row(3) + " " + row(4));
	}
}
