/*
 * Runs against the units fixture's database and manager. Each test fetches a unit service from rtx
 * by id, defining the unit first when the fixture lacks it, then calls execute or
 * computeParameterValue with a mutable page map of request-style keys and an empty second map.
 * Results are read from the returned bean, either through BeanHelper or as a map holding data,
 * scroller and sort criteria. The dynamic query tests share dynamicQuery, which defines a dynamic
 * HQL query unit and runs it with the settings passed in.
 */
package com.cyderex.units;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import org.apache.struts.upload.FormFile;
import org.dom4j.Document;
import org.junit.Test;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.BeanHelper;

/**
 * Content units read the rows of their queries.
 */
public class ContentUnitsTest extends UnitsDatabaseFixture {

	@Test
	public void dataAndIndexUnitsReadTheRowsOfTheirQueries() throws Exception {
		Map page = new HashMap(Map.of("data.oid", "2", "index.current.oid", "2"));
		RTXContentUnitService data = (RTXContentUnitService) rtx.getService("data");
		// data.oid 2 selects the product named ink.
		assertEquals("ink", data.computeParameterValue("data.name", page, new HashMap()));
		assertEquals(1, BeanHelper.getBeanProperty(data.execute(page, new HashMap()), "dataSize", data));
		RTXContentUnitService index = (RTXContentUnitService) rtx.getService("index");
		Object bean = index.execute(page, new HashMap());
		// The index lists both products, and index.current.oid 2 makes the current row the one at
		// position 1, counting from 0; data[].price reads that row's price, ink's 7.0.
		assertEquals(2, BeanHelper.getBeanProperty(bean, "dataSize", index));
		assertEquals(1, BeanHelper.getBeanProperty(bean, "currentIndex", index));
		assertEquals(7.0, index.computeParameterValue("data[].price", page, new HashMap()));
		// no key: the data unit's empty policy gives no record and runs no query
		assertNull(data.computeParameterValue("data.name", new HashMap(), new HashMap()));
	}

	@Test
	public void powerIndexShowsTheRequestedBlockInTheOrderTheUserChose() throws Exception {
		RTXContentUnitService pidx = (RTXContentUnitService) rtx.getService("pidx");
		// Sorted by name ascending, the rows are ink and pen; block 2 of two starts with pen, so
		// each block holds one row.
		Map bean = (Map) pidx.execute(new HashMap(Map.of("pidx.block", "2", "pidx.sortAttribute", "name")), new HashMap());
		assertEquals("pen", ((Map) ((Object[]) bean.get("data"))[0]).get("name"));
		assertEquals(2, ((Map) bean.get("scroller")).get("blockCount"));
		assertEquals("name:ascending", bean.get("sortCriteria"));
		// clicking the first sort attribute again turns its order round
		bean = (Map) pidx.execute(new HashMap(Map.of("pidx.block", "2", "pidx.sortAttribute", "name", "pidx.sortCriteria", "name:ascending")), new HashMap());
		assertEquals("ink", ((Map) ((Object[]) bean.get("data"))[0]).get("name"));
	}

	@Test
	public void theXmlFormOfAnEntryUnitHoldsTheUploadedFile() throws Exception {
		unit("enu", "content.rtx.EntryUnitService", "<FormFields><Field id='pic' name='Picture' type='blob'/></FormFields>");
		RTXFormUnitService enu = (RTXFormUnitService) rtx.getService("enu");
		FormFile file = mock(FormFile.class);
		when(file.getFileName()).thenReturn("new.txt");
		// A new upload wins over pic_preload, the name of the file already stored, in the Picture
		// element.
		Document xml = (Document) enu.getFieldValue(new HashMap(Map.of("pic", file, "pic_preload", "old.txt")), "xmlForm");
		assertEquals("new.txt", xml.getRootElement().element("Picture").getText());
	}

	@Test
	public void aMultiChoiceIndexRefreshedWithoutPreSelectionGivesNoCheckedKeys() throws Exception {
		unit("mci", "content.rtx.db.MultiChoiceIndexUnitService", "<MaxResults>-1</MaxResults><Query entity='ent1'><HQL>select p.oid"
			+ " from " + Product.class.getName() + " p</HQL><Output id='oid' name='oid'/></Query>");
		RTXFormUnitService mci = (RTXFormUnitService) rtx.getService("mci");
		Map form = new HashMap();
		((RTXContentUnitService) mci).execute(new HashMap(Map.of("com.cyderex.rtx.PAGE_FORM_BEAN", form, "mci.refresh-form", "ln")), new HashMap());
		// With refresh-form set and nothing pre-selected, the form's oid field is an empty array,
		// not null.
		assertArrayEquals(new String[0], (Object[]) mci.getFieldValue(form, "oid"));
	}

	@Test
	public void aDynamicQueryFiltersByNegatedAndNotEmptyPredicates() throws Exception {
		// Two conditions on name: not beginning with p drops pen, and notEmpty with an empty value
		// keeps every named row, which leaves only ink.
		Map bean = dynamicQuery(Map.of("dyn.displayAttrIds", "ent1.name", "dyn.condAttrIds", new String[] {"ent1.name", "ent1.name"},
			"dyn.condAttrPredicates", new String[] {"notBeginsWith", "notEmpty"}, "dyn.condValues", new String[] {"p", ""}));
		assertEquals(1, bean.get("dataSize"));
		assertEquals("ink", ((Map) ((Object[]) bean.get("data"))[0]).get("name"));
	}

	@Test
	public void aDynamicQueryJoinsEntitiesWhoseIdsShareAPrefixAndSortsAllColumnsByOneCriterion() throws Exception {
		// Renaming the User entity to ent12 gives two entity ids that share the prefix ent1.
		model("id='User'", "id='ent12'");
		// The single desc criterion applies to every displayed column, so pen comes before ink.
		Map bean = dynamicQuery(Map.of("dyn.displayAttrIds", new String[] {"ent1.name", "ent12.userOid"}, "dyn.sortCriteria", "desc"));
		assertEquals(2, bean.get("dataSize"));
		assertEquals("pen", ((Map) ((Object[]) bean.get("data"))[0]).get("name"));
	}

	private Map dynamicQuery(Map settings) throws Exception {
		// Mode dynamic takes the displayed attributes, conditions and sort from the settings
		// passed to execute.
		unit("dyn", "utility.rtx.db.QueryUnitService", "<Database>db1</Database><Language>HQL</Language><Mode>dynamic</Mode><Results/>");
		return (Map) ((RTXContentUnitService) rtx.getService("dyn")).execute(new HashMap(settings), new HashMap());
	}
}
