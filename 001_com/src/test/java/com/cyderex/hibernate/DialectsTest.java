/*
 * Builds session factories for the SQLServer2008 and PostgreSQL dialects from an inline
 * dynamic-map mapping of one entity, Order, and checks the SQL they produce. The Access test uses
 * the dialect's join fragment and Select directly, with no session factory or database.
 */
package com.cyderex.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNotNull;

import com.cyderex.hibernate.dialect.AccessDialect;
import com.cyderex.hibernate.dialect.PostgreSQLDialect;
import com.cyderex.hibernate.dialect.SQLServer2008Dialect;
import com.cyderex.hibernate.function.ReplacePatternFunction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.sql.JoinFragment;
import org.hibernate.sql.Select;
import org.junit.Test;

/**
 * The dialects as Hibernate renders SQL through them. The PostgreSQL test runs against the server
 * named by the environment variables TEST_PG_URL, TEST_PG_USER and TEST_PG_PASSWORD (skipped
 * without TEST_PG_URL).
 */
public class DialectsTest {

	/**
	 * The table name is back-quoted, so each dialect writes it with its own quoting, such as
	 * [order] on SQL Server; order is also an SQL keyword.
	 */
	private static final String MAPPING = "<?xml version='1.0'?><!DOCTYPE hibernate-mapping PUBLIC"
			+ " '-//Hibernate/Hibernate Mapping DTD 3.0//EN' 'http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd'>"
			+ "<hibernate-mapping><class entity-name='Order' table='`order`'>"
			+ "<id name='id' type='long' column='id'><generator class='identity'/></id>"
			+ "<property name='name' type='string'/></class></hibernate-mapping>";

	/**
	 * The dynamic-map mode lets entities be saved as Maps, with no Java class for Order.
	 */
	private static Configuration configuration(String dialect) {
		return new Configuration().setProperty("hibernate.dialect", dialect)
				.setProperty("hibernate.default_entity_mode", "dynamic-map").addXML(MAPPING);
	}

	@Test
	public void sqlServerRendersSafeCastAsACastToVarcharMax() {
		SessionFactory factory = configuration(SQLServer2008Dialect.class.getName()).buildSessionFactory();
		try {
			// The query is only translated, by the query plan cache, and is never executed.
			String sql = ((SessionFactoryImplementor) factory).getQueryPlanCache()
					.getHQLQueryPlan("select upper(safe_cast(o.name)) from Order o", false, Collections.EMPTY_MAP)
					.getSqlStrings()[0];
			// order0_ is the alias Hibernate generates; the expected text shows safe_cast rendered
			// inside upper.
			assertEquals("select upper(cast(order0_.name as varchar(MAX))) as col_0_0_ from [order] order0_", sql);
		} finally {
			factory.close();
		}
	}

	@Test
	public void accessNestsOuterJoinsInBrackets() {
		AccessDialect dialect = new AccessDialect();
		JoinFragment joins = dialect.createOuterJoinFragment();
		// The expected brackets show that both calls reach the overridden addJoin.
		joins.addJoin("lines", "l", new String[] { "o.id" }, new String[] { "order_id" }, JoinFragment.LEFT_OUTER_JOIN);
		joins.addJoin("items", "i", new String[] { "l.item" }, new String[] { "id" }, JoinFragment.LEFT_OUTER_JOIN);
		String sql = new Select(dialect).setSelectClause("o.id").setFromClause("orders o")
				.setOuterJoins(joins.toFromFragmentString(), joins.toWhereFragmentString()).toStatementString();
		// Two joins give two opening brackets after from, and each bracket is closed after its own
		// on condition.
		assertEquals("select o.id from ((orders o left outer join lines l on o.id=l.order_id)"
				+ " left outer join items i on l.item=i.id)", sql);
	}

	@Test
	public void postgreSQLInsertsIntoAQuotedIdentityTableAndRendersReplacePattern() {
		String url = System.getenv("TEST_PG_URL");
		assumeNotNull(url);
		// With create-drop, the order table is built when the factory starts and dropped when it
		// closes.
		Configuration cfg = configuration(PostgreSQLDialect.class.getName())
				.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver")
				.setProperty("hibernate.connection.url", url)
				.setProperty("hibernate.connection.username", System.getenv("TEST_PG_USER"))
				.setProperty("hibernate.connection.password", System.getenv("TEST_PG_PASSWORD"))
				.setProperty("hibernate.hbm2ddl.auto", "create-drop")
				// the new id is read back with the dialect's identity select, not JDBC generated keys
				.setProperty("hibernate.jdbc.use_get_generated_keys", "false");
		// For the name Ada the test expects ADA!, which is upper applied to the argument followed
		// by '!'.
		cfg.addSqlFunction("replace_pattern", new ReplacePatternFunction("upper(?1) || '!'"));
		SessionFactory factory = cfg.buildSessionFactory();
		try {
			Session session = factory.openSession();
			session.beginTransaction();
			Map<String, Object> order = new HashMap<String, Object>();
			order.put("name", "Ada");
			// save returns the generated identity as a Long, which is used to find the row again.
			Long id = (Long) session.save("Order", order);
			Object shouted = session.createQuery("select replace_pattern(o.name) from Order o where o.id = :id")
					.setParameter("id", id).uniqueResult();
			session.getTransaction().commit();
			session.close();
			assertEquals("ADA!", shouted);
		} finally {
			factory.close();
		}
	}
}
