/*
 * Runs the end-tag step of the pie and line chart tags against mocked JSP objects, then calls the
 * chart servlet with a graph id and reads what it writes. Both halves share sessionValues: run's
 * session mock stores the tag's JSON there under the tag id, and serve's session mock hands back
 * what was stored under the requested id. For that reason run must come before serve for the same
 * id.
 */
package com.cyderex.ofc2.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.junit.Test;
import org.mockito.stubbing.Answer;

import com.cyderex.flashchart.WRFlashChartServlet;

/**
 * A chart tag turns the XML of its body into Open Flash Chart JSON kept in the session, which the chart servlet
 * serves for the graph id.
 */
public class FlashChartTagsTest {

	/**
	 * Plays the part of the HTTP session across run and serve, keyed by graph id.
	 */
	private final Map<String, Object> sessionValues = new HashMap<>();

	@Test
	public void pieChartJsonIsServedForItsGraphId() throws Exception {
		PieFlashChartTag pie = new PieFlashChartTag();
		// The title is written first in the JSON, as its text.
		pie.setTitle("Sales");
		run(pie, "<graph><elements><element color='#ff0000'><value>3</value><label>A</label></element>"
			+ "<element color='#00ff00'><value>1.5</value><label>B</label></element></elements></graph>", "g1");
		String json = serve("g1");
		assertTrue(json, json.startsWith("{\"title\":{\"text\":\"Sales\""));
		// Values are written as doubles, so 3 becomes 3.0, and each label is repeated as the
		// slice's text.
		assertTrue(json, json.contains("\"type\":\"pie\",\"values\":[{\"value\":3.0,\"label\":\"A\",\"text\":\"A\"},"
			+ "{\"value\":1.5,\"label\":\"B\",\"text\":\"B\"}]"));
		// The pie's animate and on-show flags are both written as false.
		assertTrue(json, json.contains("\"animate\":false,\"on-show\":false"));
		// The elements' color attributes are gathered, in order, into the chart's colours list.
		assertTrue(json, json.contains("\"colours\":[\"#ff0000\",\"#00ff00\"]"));
		// An id with nothing stored in the session gives an empty object, not an error.
		assertEquals("{}", serve("unknown"));
	}

	@Test
	public void lineChartHasItsSeriesAxisLabelsAndLegend() throws Exception {
		LineFlashChartTag line = new LineFlashChartTag();
		// Each element's type attribute becomes the series type and its name becomes the series
		// text; the colour on values is copied to the series.
		run(line, "<graph><elements><element type='line_dot' name='2024'><values colour='#0000ff'><value>1</value>"
			+ "<value>x</value></values></element><element type='bar_glass' name='2025'><values><value>4</value></values>"
			+ "</element></elements><labels><label rotation='vertical'><text>Jan</text></label></labels></graph>", "g2");
		String json = serve("g2");
		// a value that is no number stays a gap in the line
		assertTrue(json, json.contains("\"type\":\"line_dot\",\"values\":[1.0,null],\"text\":\"2024\",\"colour\":\"#0000ff\"}"));
		// The label's rotation attribute is written as rotate, inside a nested labels object.
		assertTrue(json, json.contains("\"x_axis\":{\"labels\":{\"labels\":[{\"text\":\"Jan\",\"rotate\":\"vertical\"}]}"));
		assertTrue(json, json.contains("\"type\":\"bar_glass\",\"values\":[4.0],\"text\":\"2025\""));
		assertTrue(json, json.contains("\"legend\":{\"visible\":true}"));
	}

	private void run(BodyTagSupport tag, String body, String id) throws Exception {
		// getAttribute and setAttribute are routed to sessionValues, so whatever the tag stores
		// outlives this mock.
		HttpSession session = mock(HttpSession.class);
		when(session.getAttribute(org.mockito.ArgumentMatchers.anyString()))
			.thenAnswer((Answer<Object>) inv -> sessionValues.get(inv.getArgument(0)));
		org.mockito.Mockito.doAnswer(inv -> sessionValues.put(inv.getArgument(0), inv.getArgument(1))).when(session)
			.setAttribute(org.mockito.ArgumentMatchers.anyString(), org.mockito.ArgumentMatchers.any());
		PageContext pc = mock(PageContext.class);
		when(pc.getSession()).thenReturn(session);
		BodyContent bc = mock(BodyContent.class);
		// The tag reads its XML body from this reader.
		when(bc.getReader()).thenReturn(new StringReader(body));
		tag.setPageContext(pc);
		tag.setId(id);
		tag.setBodyContent(bc);
		// Only doEndTag is called, so reading the body and storing the JSON both happen in this
		// one call.
		tag.doEndTag();
	}

	private String serve(String graphId) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		// A new session mock that answers only for the requested id, with the value run stored.
		when(session.getAttribute(graphId)).thenReturn(sessionValues.get(graphId));
		when(req.getSession()).thenReturn(session);
		// The servlet takes the graph id from the graphId request parameter.
		when(req.getParameter("graphId")).thenReturn(graphId);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(resp.getWriter()).thenReturn(new PrintWriter(out, true));
		// doGet is called directly, without a servlet container.
		new WRFlashChartServlet().doGet(req, resp);
		return out.toString();
	}
}
