/*
 * Builds an Open Flash Chart pie chart from XML in the tag body and stores its JSON in the HTTP
 * session for WRFlashChartServlet to serve. As with the line chart tag, doStartTag buffers the
 * body, doAfterBody stops after one pass, and doEndTag parses the XML. It adds one slice and one
 * colour per complete element, serializes the chart, patches the JSON text, and saves it under the
 * tag's id with graphId, width and height.
 */
package com.cyderex.ofc2.tag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import jofc2.model.Chart;
import jofc2.model.Text;
import jofc2.model.elements.Legend;
import jofc2.model.elements.PieChart;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jfree.util.Log;

public class PieFlashChartTag extends BodyTagSupport {
	private static final long serialVersionUID = 1L;
  private String id = "";
  private String width = "";
  private String height = "";
  private String title = "";
  private String titleStyle = "";
  private String bgColor = "";
  private String alpha = "";
  private String startAngle = "";
  private String tip = "";
	/**
	 * Drives setAnimate and, through the serialized text, whether on-show false is added.
	 */
	private boolean animated = false;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getWidth() {
		return width;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitleStyle() {
		return titleStyle;
	}
	public void setTitleStyle(String titleStyle) {
		this.titleStyle = titleStyle;
	}
	public String getBgColor() {
		return bgColor;
	}
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	public String getAlpha() {
		return alpha;
	}
	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}
	public String getStartAngle() {
		return startAngle;
	}
	public void setStartAngle(String startAngle) {
		this.startAngle = startAngle;
	}
	public boolean isAnimated() {
		return animated;
	}
	public void setAnimated(boolean animated) {
		this.animated = animated;
	}
	public String getTip() {
		return tip;
	}
	public void setTip(String tip) {
		this.tip = tip;
	}
	/**
	 * SKIP_BODY keeps the body to a single evaluation.
	 */
	public int doAfterBody() throws JspException {
		return(SKIP_BODY);
	}

  public int doEndTag() throws JspException {

    // Without a body, nothing is parsed or stored.
    if (null != super.bodyContent) {
      try { 
        HttpSession session = pageContext.getSession();

        SAXReader reader = new SAXReader();
        Document xmlDoc = reader.read(super.bodyContent.getReader());
        // Each element is expected to carry value and label children and an optional color
        // attribute.
        List labelList = xmlDoc.selectNodes( "/graph/elements/element" );
        // Filled in step with the slices, so colour i belongs to slice i.
        List listColor = new ArrayList();

        jofc2.model.Chart chart = new jofc2.model.Chart();

        // Setup Chart background
        chart.setBackgroundColour( getBgColor() );
        // create a new title:
        Text title =  new Text( getTitle() );
        title.setStyle(getTitleStyle());
        // add the title to the chart
        chart.setTitle( title );
        PieChart pieChart = new PieChart();

        pieChart.setAnimate(isAnimated());

        pieChart.setTooltip(getTip());

        // Element value
        for (int i = 0; i < labelList.size(); i++) {
          Element tempLabel = (Element)labelList.get(i);

          // Elements missing value or label are skipped along with their colour, keeping the two
          // lists aligned.
          if((tempLabel.selectSingleNode("value") != null) && (tempLabel.selectSingleNode("label") != null)) {
            // A non-numeric value throws NumberFormatException, which is caught at the outer
            // catch, so no chart is stored even if earlier slices were fine.
            PieChart.Slice slice = new PieChart.Slice(new Double(tempLabel.selectSingleNode( "value" ).getText()), tempLabel.selectSingleNode( "label" ).getText()); 
            slice.setText(tempLabel.selectSingleNode("label").getText());
            pieChart.addSlices(slice);
            // A missing color attribute adds an empty string.
            listColor.add(tempLabel.valueOf("@color"));
          }
        }

        pieChart.setColours(listColor);
        chart.addElements(pieChart);

        Legend leggenda = new Legend();
        leggenda.setVisible(true);

        chart.setLegend(leggenda);

        String tempStroke = chart.toString();
        // Appends on-show false after the serialized text "animate":false, and changes nothing if
        // that exact text is absent.
        tempStroke = tempStroke.replaceAll("\"animate\":false", "\"animate\":false,\"on-show\":false");

        try {
          // Uses the same session keys as the line chart tag; graphId, width and height are
          // overwritten by whichever chart tag runs last.
          session.setAttribute("graphId", getId());
          session.setAttribute(getId(), tempStroke);
          session.setAttribute("width", getWidth());
          session.setAttribute("height", getHeight());
          Log.debug(chart.toString());
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (DocumentException | NumberFormatException e) {
        e.printStackTrace();
      }
    }
    // Returned in all cases so the page keeps rendering.
    return(EVAL_PAGE);
  }
	public int doStartTag() throws JspException {
		return EVAL_BODY_BUFFERED;
	}
	
  @Override
  public void release() {
    super.release();
  }
  
}
