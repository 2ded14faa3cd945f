/*
 * Runs units on session-scoped virtual entities with no database, so the manager is built from
 * descriptors written into a temporary folder. Rows live in the shared session map, so successive
 * executions with that map see each other's creates and deletes. Tests that need other entities
 * stop the manager, rewrite the model and start a new one before using it. VirtualEntityTable is
 * also driven directly to check how a role and its single-valued inverse are kept in step.
 */
package com.cyderex.units;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.vdb.VirtualEntityTable;

/**
 * Units on a virtual entity (no database): create units fill the session's table, a selector chooses and orders
 * the rows of an index unit, a delete unit removes the rows its key condition names.
 */
public class VirtualUnitsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DefaultRTXManager rtx;
	/**
	 * Shared by every execution in a test; the volatileSession entities keep their rows here.
	 */
	private final Map session = new HashMap();

	@Before
	public void setUp() throws Exception {
		// The virtual entity reuses the fixture's Product bean and names no database.
		write("_model", "<Model><Entity id='cart' class='" + UnitsDatabaseFixture.Product.class.getName() + "' duration='volatileSession'>"
			+ "<Attribute id='oid' field='oid' type='integer' key='true'/><Attribute id='name' field='name' type='string'/>"
			+ "<Attribute id='price' field='price' type='float'/></Entity></Model>");
		write("vcreate", "<Unit class='com.cyderex.units.operation.rtx.vdb.CreateUnitService'><Entity>cart</Entity>"
			+ "<Field attribute='oid' param='c.oid' type='integer'>oid</Field><Field attribute='name' param='c.name'>name</Field>"
			+ "<Field attribute='price' param='c.price' type='double'>price</Field></Unit>");
		// The selector's minPrice condition compares price with gt, and the page supplies it as
		// vindex.minPrice; rows come back sorted by name.
		write("vindex", "<Unit class='com.cyderex.units.content.rtx.vdb.IndexUnitService'><Entity>cart</Entity><MaxResults>-1</MaxResults>"
			+ "<Selector><AttributesCondition id='minPrice' attributes='price' predicate='gt'/></Selector>"
			+ "<SortAttribute attribute='name' order='ascending'/></Unit>");
		// Deletes read their key from vdelete.key.
		write("vdelete", "<Unit class='com.cyderex.units.operation.rtx.vdb.DeleteUnitService'><Entity>cart</Entity>"
			+ "<Selector><KeyCondition id='key' implied='false'/></Selector></Unit>");
		rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
	}

	@After
	public void tearDown() {
		if (rtx != null) rtx.stop();
	}

	@Test
	public void createdRowsAreSelectedSortedAndDeletedByKey() throws Exception {
		// After these three creates, an unfiltered index returns the rows in name order: cap, ink,
		// pen.
		create("1", "pen", "2.5");
		create("2", "ink", "7");
		create("3", "cap", "1");
		assertEquals(List.of("cap", "ink", "pen"), names(Map.of()));
		// an implied condition with a value filters the rows
		assertEquals(List.of("ink", "pen"), names(Map.of("vindex.minPrice", "2")));
		// the key condition is not implied: without a key the empty policy deletes nothing
		rtx.getOperationUnitService("vdelete").execute(new HashMap(), session);
		assertEquals(3, names(Map.of()).size());
		// Key 2 names the ink row, so cap and pen remain.
		rtx.getOperationUnitService("vdelete").execute(new HashMap(Map.of("vdelete.key", "2")), session);
		assertEquals(List.of("cap", "pen"), names(Map.of()));
	}

	/**
	 * Beans for the items/shelf role pair; each side's field holds the other end of the link.
	 */
	public static class Shelf { public Set items; public Set getItems() { return items; } public void setItems(Set v) { items = v; } }
	public static class Item { public Shelf shelf; public Shelf getShelf() { return shelf; } public void setShelf(Shelf v) { shelf = v; } }

	@Test
	public void connectingAnItemToAnotherShelfTakesItOffTheFirst() throws Exception {
		// The manager from setUp is stopped so a new one can read the rewritten model.
		rtx.stop();
		// The shelf role has maxCard 1, so an item can hang from one shelf only.
		write("_model", "<Model><Entity id='shelf' class='" + Shelf.class.getName() + "' duration='volatileSession'/><Entity id='item' class='"
			+ Item.class.getName() + "' duration='volatileSession'/><Role id='items' field='items' source='shelf' target='item' inverse='shelf'/>"
			+ "<Role id='shelf' field='shelf' source='item' target='shelf' inverse='items' maxCard='1'/></Model>");
		rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
		// The table works directly on the shelf entity in the test's session, with the manager's
		// model service.
		VirtualEntityTable table = new VirtualEntityTable("shelf", session, rtx.getModelService());
		Shelf a = new Shelf(), b = new Shelf();
		Item pen = new Item();
		table.connect(a, pen, "items");
		// Connecting pen to b also takes it out of a's items, because its shelf role can hold one
		// value.
		table.connect(b, pen, "items");
		// a's items is an empty set, not null, so Set equality with Set.of() holds.
		assertEquals(Set.of(), a.getItems());
		assertEquals(Set.of(pen), b.getItems());
		assertSame(b, pen.getShelf());
	}

	@Test
	public void aMultiChoiceIndexRefreshedWithoutPreSelectorGivesNoCheckedKeys() throws Exception {
		write("vmci", "<Unit class='com.cyderex.units.content.rtx.vdb.MultiChoiceIndexUnitService'><Entity>cart</Entity>"
			+ "<MaxResults>-1</MaxResults><Selector/></Unit>");
		// The same unit is used both as a form unit, to read fields, and as a content unit, to
		// execute.
		RTXFormUnitService mci = (RTXFormUnitService) rtx.getService("vmci");
		// The form map goes in under the page-form key, and a refresh-form value with the link id
		// "ln" asks the unit to refresh it.
		Map form = new HashMap();
		((RTXContentUnitService) mci).execute(new HashMap(Map.of("com.cyderex.rtx.PAGE_FORM_BEAN", form, "vmci.refresh-form", "ln")), session);
		// With an empty selector and no pre-selector, the oid field holds an empty string array.
		assertArrayEquals(new String[0], (Object[]) mci.getFieldValue(form, "oid"));
	}

	@Test
	public void aConnectUnitWithoutKeysConnectsNothingAndSucceeds() throws Exception {
		// The manager is rebuilt on a model with only the items role between shelf and item.
		rtx.stop();
		write("_model", "<Model><Entity id='shelf' class='" + Shelf.class.getName() + "' duration='volatileSession'/><Entity id='item' class='"
			+ Item.class.getName() + "' duration='volatileSession'/><Role id='items' field='items' source='shelf' target='item' inverse='shelf'/></Model>");
		// Neither key condition is implied, so the context must supply keys; this test supplies
		// none.
		write("vconnect", "<Unit class='com.cyderex.units.operation.rtx.vdb.ConnectUnitService'><Role>items</Role>"
			+ "<Source id='shelf'><SourceSelector><KeyCondition id='s' implied='false'/></SourceSelector></Source>"
			+ "<Target id='item'><TargetSelector><KeyCondition id='t' implied='false'/></TargetSelector></Target></Unit>");
		rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
		// Without keys the connect links nothing and still reports success.
		assertEquals("success", ((Map) rtx.getOperationUnitService("vconnect").execute(new HashMap(), session)).get("resultCode"));
	}

	private void create(String oid, String name, String price) throws Exception {
		// Every value is passed as a string; the unit converts them to the field types its
		// descriptor declares.
		rtx.getOperationUnitService("vcreate").execute(new HashMap(Map.of("c.oid", oid, "c.name", name, "c.price", price)), session);
	}

	private List names(Map page) throws Exception {
		RTXContentUnitService index = (RTXContentUnitService) rtx.getService("vindex");
		List names = new ArrayList();
		// The index result's "data" property is read through BeanHelper as a list of Product
		// beans, and their names are kept in the returned order.
		for (Iterator it = ((List) BeanHelper.getBeanProperty(index.execute(new HashMap(page), session), "data", index)).iterator(); it.hasNext();) {
			names.add(((UnitsDatabaseFixture.Product) it.next()).getName());
		}
		return names;
	}

	private void write(String id, String text) throws Exception {
		// Each id becomes WEB-INF/descr/<id>.xml, the path the manager's loader resolves.
		File f = new File(tmp.getRoot(), "WEB-INF/descr/" + id + ".xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
