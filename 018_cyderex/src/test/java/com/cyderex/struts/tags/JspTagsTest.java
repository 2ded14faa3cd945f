/*
 * Each test writes page descriptors and JSPs, starts the application with PageAction mappings,
 * requests the pages and compares the rendered text. It then fetches what the tags left behind:
 * the chart servlet's JSON, read by the graphId given in each chart tag after the defining page
 * has rendered, and the Excel workbook the page redirects to, read back with Apache POI.
 */
package com.cyderex.struts.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.cyderex.struts.WebAppFixture;

/**
 * The runtime's JSP tags and EL functions in pages of the example application, compiled by the container's JSP
 * engine from the runtime's tag libraries: the page, link and page context tags, the EL functions, the chart tags
 * (their data served by the chart servlet) and the Excel tag (its workbook served by the resource servlet).
 */
public class JspTagsTest extends WebAppFixture {

	@Test
	public void theTagsAndFunctionsRenderInPages() throws Exception {
		// Condition dear holds when data.oid is 2; link lnk leads back to page1 and passes
		// data.oid on.
		write("WEB-INF/descr/page1.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='data'/><Link id='lnk'/>"
			+ "<ContainerParameter name='data.oid'/><Condition id='dear' param='data.oid' value='2'/></Page>");
		link("lnk", "data", "page1", "data.oid", "data.oid");
		// One line or radar element whose only value is the product's price and whose name becomes
		// the series text.
		String element = "<elements><element type='line_dot' name='2025'><values><value>${data.data.price}</value></values></element></elements>";
		// The pieces are separated by | so the expected string lines up; the chart tags render
		// nothing into the body.
		jsp("page1.jsp", "<cyderex:Page page='page1'>[${data.data.name}] ${wrBaseURI}|<cyderex:Link link='lnk'/>|"
			+ "<cyderex:Link link='lnk' id='u' escapeXml='false'>(${u})</cyderex:Link>|${cyderex:abbreviate('inkwell pot', 6)}|"
			+ "${cyderex:encodeURL('img/my file.png', pageContext)}|${cyderex:isTargetAccessible('lnk', pageContext)}|"
			+ "${cyderex:evaluateCondition('dear', 'data.oid', pageContext)}|<cyderex:PageContext page='page1'/>"
			+ "${sessionScope['com.cyderex.struts.SESSION_CONTEXT']['WR_AJAX_PAGE_CONTEXT.page1']}|"
			+ "<ofc2:PieFlashChart id='g1' title='Sales' animated='true'><graph><elements><element color='#ff0000'><value>${data.data.price}</value>"
			+ "<label>${data.data.name}</label></element></elements></graph></ofc2:PieFlashChart>"
			+ "<ofc2:LineFlashChart id='g2' YMax='10' XSteps='1'><graph>" + element + "</graph></ofc2:LineFlashChart>"
			+ "<ofc2:RadarFlashChart id='g3' radarAxisMax='10'><graph>" + element + "</graph></ofc2:RadarFlashChart></cyderex:Page>");
		write("WEB-INF/descr/xls.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='data'/><ContainerParameter name='data.oid'/></Page>");
		jsp("xls.jsp", "<cyderex:Page page='xls'><cyderex:ExcelWrite><Workbook><FileName>stock</FileName><Block><Row><Cell>${data.data.name}</Cell>"
			+ "</Row></Block></Workbook></cyderex:ExcelWrite></cyderex:Page>");
		start("<action-mappings><action path='/page_page1' type='com.cyderex.struts.actions.PageAction' parameter='page1'/>"
			+ "<action path='/page_xls' type='com.cyderex.struts.actions.PageAction' parameter='xls'/></action-mappings>");
		get("page1.do?data.oid=1");
		// The earlier request opened the session, so these URLs carry no jsessionid. For oid 2 the
		// name is ink, the plain link escapes & as &amp; while escapeXml='false' keeps it,
		// abbreviate fits 6 characters as three letters plus the ellipsis, the space becomes %20,
		// and the page context holds data.oid=2.
		assertEquals("[ink] " + base + "|page1.do?data.oid=2&amp;link=lnk|(page1.do?data.oid=2&link=lnk)|ink...|img/my%20file.png|true|true|"
			+ "{data.oid=2}|", get("page1.do?data.oid=2").body());
		// The pie takes its colour, value 7.0 and label from the tag; the title style, tip and
		// background are empty because the tag gives none.
		assertEquals("{\"title\":{\"text\":\"Sales\",\"style\":\"\"},\"elements\":[{\"type\":\"pie\",\"values\":[{\"value\":7.0,\"label\":\"ink\","
			+ "\"text\":\"ink\"}],\"animate\":true,\"tip\":\"\",\"colours\":[\"#ff0000\"]}],\"bg_colour\":\"\",\"legend\":{\"visible\":true}}",
			get("chart?graphId=g1").body());
		String line = get("chart?graphId=g2").body(), radar = get("chart?graphId=g3").body();
		// XSteps becomes the x axis steps, and YMax becomes the y axis max as a double.
		assertTrue(line, line.contains("\"type\":\"line_dot\",\"values\":[7.0],\"text\":\"2025\"") && line.contains("\"steps\":1,"));
		assertTrue(line, line.contains("\"y_axis\":{\"max\":10.0,"));
		// A radar element is drawn as a looped area, with its axis max taken from radarAxisMax.
		assertTrue(radar, radar.contains("\"type\":\"area\",\"loop\":true,\"values\":[7.0]") && radar.contains("\"max\":10.0}"));
		// the Excel tag redirects to its workbook, which the resource servlet serves from the session
		String xls = get("xls.do?data.oid=2").headers().firstValue("Location").get();
		// The workbook's URL is its FileName plus .xls under resources.
		assertEquals(base + "resources/stock.xls", xls);
		HttpResponse<InputStream> r = client().send(HttpRequest.newBuilder(URI.create(xls)).build(), HttpResponse.BodyHandlers.ofInputStream());
		try (HSSFWorkbook workbook = new HSSFWorkbook(r.body())) {
			// The sheet named after FileName holds the product name in its first cell.
			assertEquals("ink", workbook.getSheet("stock").getRow(0).getCell(0).getStringCellValue());
		}
	}

	@Test
	public void theExcelTagPlacesABlockBelowAGridRowLeftOut() throws Exception {
		write("WEB-INF/descr/xls.xml", "<Page class='com.cyderex.rtx.core.PageService'/>");
		// Block b comes first but is placed at grid position 2_2; block 0_0 holds a.
		jsp("xls.jsp", "<cyderex:Page page='xls'><cyderex:ExcelWrite><Workbook><FileName>grid</FileName><Block position='2_2'><Row><Cell>b</Cell>"
			+ "</Row></Block><Block position='0_0'><Row><Cell>a</Cell></Row></Block></Workbook></cyderex:ExcelWrite></cyderex:Page>");
		start("<action-mappings><action path='/page_xls' type='com.cyderex.struts.actions.PageAction' parameter='xls'/></action-mappings>");
		URI xls = URI.create(get("xls.do").headers().firstValue("Location").get());
		HttpResponse<InputStream> r = client().send(HttpRequest.newBuilder(xls).build(), HttpResponse.BodyHandlers.ofInputStream());
		try (HSSFWorkbook workbook = new HSSFWorkbook(r.body())) {
			// one empty row and column of padding below and beside the block of grid row 0
			assertEquals("b", workbook.getSheet("grid").getRow(2).getCell(2).getStringCellValue());
		}
	}

	@Test
	public void aScriptletReadsTheURLOfALinkByItsId() throws Exception {
		write("WEB-INF/descr/page1.xml", "<Page class='com.cyderex.rtx.core.PageService'><Link id='lnk'/></Page>");
		// A link with only its source and target, so its URL carries just link=lnk.
		link("lnk", "page1", "page1");
		// id='u' exposes the link's URL as the scripting variable u inside the tag body.
		jsp("page1.jsp", "<cyderex:Page page='page1'><cyderex:Link link='lnk' id='u'><%= u %></cyderex:Link></cyderex:Page>");
		start("<action-mappings><action path='/page_page1' type='com.cyderex.struts.actions.PageAction' parameter='page1'/></action-mappings>");
		// the first request opens the session, whose id the later URLs leave out
		get("page1.do");
		assertEquals("page1.do?link=lnk", get("page1.do").body());
	}
}
