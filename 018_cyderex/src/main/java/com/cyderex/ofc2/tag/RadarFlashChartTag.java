/*
 * JSP body tag that reads an XML data document from its own body and turns it into radar-chart
 * JSON kept in the HTTP session. doStartTag buffers the body, doAfterBody stops after one pass,
 * and doEndTag does all the work: each /graph/elements/element becomes one hollow area series, and
 * the series go into a chart with a title, a background, an axis and a legend. That chart's JSON
 * is then rewritten by string replacement into the radar layout. Attributes arrive as strings
 * through the setters and are parsed only in doEndTag, where any value that fails to parse is
 * silently skipped.
 */
package com.cyderex.ofc2.tag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import jofc2.model.Chart;
import jofc2.model.Text;
import jofc2.model.axis.XAxis;
import jofc2.model.elements.AreaHollowChart;
import jofc2.model.elements.Legend;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jfree.util.Log;

/**
 * The raw List values returned by dom4j's selectNodes and passed to addValues and addElements need
 * these suppressions.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class RadarFlashChartTag extends BodyTagSupport {
	private static final long serialVersionUID = 1L;

	// This private field and its getter and setter hide the id member inherited from TagSupport,
	// and its value becomes the session key for the JSON.
	private String id = "";
	private String width = "";
	private String height = "";
	private String title = "";
	private String titleStyle = "";
	private String bgColor = "";

	/*
	 * Radar Axis
	 */
	private String radarAxisColour = "#000000";
	private String radarAxisGridColour = "";
	// Left null when not given, so new Double(null) throws in doEndTag, the exception is swallowed
	// and no maximum is set from the attribute.
	private String radarAxisMax = null;
	private String xSteps = "";
	private String xStroke = "1";
	private String xTickHeight = "";
	// Parsed with Boolean.valueOf, so anything other than "true" in any case, including an empty
	// value, gives false.
	private String xOffset = "false";

	/*
	 * properties of type RadarChart
	 */
	private String lineWidth = "";
	private String dotType = "";
	private String dotSize = "";
	private String haloSize = "";
	private String dotRotation = "0";

	public RadarFlashChartTag() {
		super();
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWidth() {
		return this.width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return this.height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleStyle() {
		return this.titleStyle;
	}

	public void setTitleStyle(String titleStyle) {
		this.titleStyle = titleStyle;
	}

	public String getBgColor() {
		return this.bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	// radar AXIS
	public String getRadarAxisMax() {
		return this.radarAxisMax;
	}

	public void setRadarAxisMax(String radarAxisMax) {
		this.radarAxisMax = radarAxisMax;
	}

	public String getXSteps() {
		return this.xSteps;
	}

	public void setXSteps(String xSteps) {
		this.xSteps = xSteps;
	}

	public String getXStroke() {
		return this.xStroke;
	}

	public void setXStroke(String xStroke) {
		this.xStroke = xStroke;
	}

	public String getXTickHeight() {
		return this.xTickHeight;
	}

	public void setXTickHeight(String xTickHeight) {
		this.xTickHeight = xTickHeight;
	}

	public String getXOffset() {
		return this.xOffset;
	}

	public void setXOffset(String xOffset) {
		this.xOffset = xOffset;
	}

	public String getRadarAxisColour() {
		return this.radarAxisColour;
	}

	public void setRadarAxisColour(String radarAxisColour) {
		this.radarAxisColour = radarAxisColour;
	}

	public String getRadarAxisGridColour() {
		return this.radarAxisGridColour;
	}

	public void setRadarAxisGridColour(String radarAxisGridColour) {
		this.radarAxisGridColour = radarAxisGridColour;
	}

	public String getLineWidth() {
		return this.lineWidth;
	}

	public void setLineWidth(String lineWidth) {
		this.lineWidth = lineWidth;
	}

	public String getDotType() {
		return this.dotType;
	}

	public void setDotType(String dotType) {
		this.dotType = dotType;
	}

	public String getDotSize() {
		return this.dotSize;
	}

	public void setDotSize(String dotSize) {
		this.dotSize = dotSize;
	}

	public String getHaloSize() {
		return this.haloSize;
	}

	public void setHaloSize(String haloSize) {
		this.haloSize = haloSize;
	}

	public String getDotRotation() {
		return this.dotRotation;
	}

	public void setDotRotation(String dotRotation) {
		this.dotRotation = dotRotation;
	}

	// Returning SKIP_BODY means the body is evaluated only once.
	public int doAfterBody() throws JspException {
		return SKIP_BODY;
	}

	// Parsing happens here rather than in doAfterBody, and the page always continues afterwards,
	// even when the XML is bad.
	public int doEndTag() throws JspException {

		// With no body, or an empty one, bodyContent is null and nothing is written to the
		// session.
		if (this.bodyContent != null) {
			try {
				HttpSession session = this.pageContext.getSession();
				// define data xml document
				SAXReader reader = new SAXReader();
				// Malformed XML throws DocumentException, which is caught at the end: the stack
				// trace is printed and no session attribute is set.
				Document data = reader.read(this.bodyContent.getReader());
				List graphElements = data.selectNodes("/graph/elements/element"); // select all
																				  // element nodes
																				  // available
																				  // within data xml
				List graphDataElements = new ArrayList();
				// building data elements
				for (int i = 0; i < graphElements.size(); i++) {
					Element actualElement = (Element) graphElements.get(i);
					// The name attribute becomes the series label in the legend, and dom4j returns
					// an empty string when it is missing.
					String actualElementRow = actualElement.valueOf("@name"); // select the attribute
																			  // 'name' from an given
																			  // element
					List actualElementSeriesValuesElements = actualElement.selectNodes("values/value"); // select
																										// all
																										// value
																										// nodes
																										// child
																										// of
																										// actualElement
					String actualElementColour = actualElement.valueOf("values/@colour"); // get the colour
																						  // of
																						  // actualElement
					List actualElementSeriesValues = new ArrayList<Object>();
					for (int u = 0; u < actualElementSeriesValuesElements.size(); u++) {
						try {
							// Text is trimmed before parsing, so " 4 " gives 4.0, while a
							// non-numeric value adds null to keep the spoke positions aligned; for
							// example "3", "x", "5" gives [3.0, null, 5.0].
							Double element = new Double(
									((Element) actualElementSeriesValuesElements.get(u)).getTextTrim());
							actualElementSeriesValues.add(element);
						} catch (Exception e) {
							actualElementSeriesValues.add(null);
						}
					}

					AreaHollowChart newLineChart = new AreaHollowChart(); // create a new area chart
																		  // instance
					// set all chart property values
					try {
						// An empty or non-numeric lineWidth throws NumberFormatException, which is
						// swallowed and leaves the library default in place; dot size and halo
						// size below behave the same way.
						newLineChart.setWidth(Integer.valueOf(getLineWidth()));
					} catch (Exception e) {
					}

					newLineChart.setText(actualElementRow);

					try {
						newLineChart.setDotSize(new Integer(getDotSize()));
					} catch (Exception e) {
					}

					try {
						newLineChart.setHaloSize(new Integer(getHaloSize()));
					} catch (Exception e) {
					}

					newLineChart.addValues(actualElementSeriesValues);

					// The colour is set only when the values element carries a non-blank colour
					// attribute.
					if (StringUtils.isNotBlank(actualElementColour))
						newLineChart.setColour(actualElementColour);

					graphDataElements.add(newLineChart); // add the new area chart instance to the graphDataElements
														 // list
				}

				// graph data objects construction
				Chart graphInstance = new Chart(); // create a new graph Instance
				graphInstance.setBackgroundColour(this.getBgColor());
				Text tTmp = new Text(this.getTitle());
				tTmp.setStyle(this.getTitleStyle());
				graphInstance.setTitle(tTmp);

				graphInstance.addElements(graphDataElements);

				// This ordinary x axis serves as the radar axis, and its JSON key is renamed to
				// radar_axis after serialization.
				XAxis chartXAxis = new XAxis();

				try {
					chartXAxis.setColour(this.getRadarAxisColour());
				} catch (Exception e) {
				}

				try {
					chartXAxis.setGridColour(this.getRadarAxisGridColour());
				} catch (Exception e) {
				}

				try {
					chartXAxis.setOffset(Boolean.valueOf(this.getXOffset()));
				} catch (Exception e) {
				}

				try {
					chartXAxis.setSteps(new Integer(this.getXSteps()).intValue());
				} catch (Exception e) {
				}

				try {
					chartXAxis.setStroke(new Integer(this.getXStroke()).intValue());
				} catch (Exception e) {
				}

				try {
					chartXAxis.setTickHeight(new Integer(this.getXTickHeight()));
				} catch (Exception e) {
				}

				try {
					chartXAxis.setMax(new Double(this.getRadarAxisMax()));
				} catch (Exception e) {
				}

				// Because this runs after the tag attribute, a page-scope maxValue overrides
				// radarAxisMax; for example an Integer 10 becomes "10" and then 10.0.
				if (this.pageContext.getAttribute("maxValue") != null) {
					try {
						chartXAxis.setMax(new Double(this.pageContext.getAttribute("maxValue").toString()));
					} catch (Exception e) {
					}
				}

				graphInstance.setXAxis(chartXAxis);

				Legend chartLegend = new Legend();

				chartLegend.setVisible(true);

				graphInstance.setLegend(chartLegend);

				// adapt the generated JSON to the radar chart format
				String value = graphInstance.toString();
				// Every "type": key, on the chart and on each element, gets an on-show object with
				// an empty type placed before it.
				value = value.replaceAll("\"type\":", "\"on-show\":{\"type\":\"\"},\"type\":");
				value = value.replaceAll("\"x_axis\":", "\"radar_axis\":");
				// This runs after the insertion above; the inserted "type":"" does not match, so
				// only each series type changes to area with loop true, which closes the polygon.
				value = value.replaceAll("\"type\":\"area_hollow\"", "\"type\":\"area\",\"loop\":true");

				try {
					// graphId, width and height use fixed keys, so a second chart tag in the same
					// session overwrites them, while the JSON itself is keyed by this tag's id.
					session.setAttribute("graphId", this.getId());
					session.setAttribute(this.getId(), value);
					session.setAttribute("width", this.getWidth());
					session.setAttribute("height", this.getHeight());
					// Logs the JSON as it was before the radar rewrites, not the value stored in
					// the session.
					Log.debug(graphInstance.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		// Buffering the body is what fills bodyContent for doEndTag to read.
		return EVAL_BODY_BUFFERED;
	}

	// Attribute fields are not reset here, so a handler the container reuses keeps its earlier
	// values until its setters are called again.
	public void release() {
		super.release();
	}

}
