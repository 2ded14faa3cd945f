/*
 * Builds an Open Flash Chart JSON string for bar, line and area series from XML written in the tag
 * body, then stores it in the HTTP session for WRFlashChartServlet to serve. doStartTag buffers
 * the body and doAfterBody stops after one pass. doEndTag then parses the buffered XML, turns each
 * series and x label into jofc2 objects, applies the axis settings held as string tag attributes,
 * and serializes the chart. The JSON is patched by text replacement and saved under the tag's id,
 * with graphId, width and height saved beside it.
 */
package com.cyderex.ofc2.tag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import jofc2.model.Chart;
import jofc2.model.Text;
import jofc2.model.axis.Label;
import jofc2.model.axis.XAxis;
import jofc2.model.axis.YAxis;
import jofc2.model.elements.AreaHollowChart;
import jofc2.model.elements.BarChart;
import jofc2.model.elements.Legend;
import jofc2.model.elements.LineChart;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jfree.util.Log;

public class LineFlashChartTag extends BodyTagSupport {
  private static final long serialVersionUID = 1L;
  //Chart
  private String id = "";
  private String width = "";
  private String height = "";
  private String title = "";
  private String titleStyle = "";
  private String bgColor = "";
  //Y Axis
  private String yMin = "";
  private String yMax = "";
  private String ySteps = "";
  private String yColour = "#000000";
  private String yGridColour = "";
  private String yStroke = "1";
  private String yTickLength = "";
  /**
   * Parsed with Boolean.valueOf, so only "true" in any case turns the offset on.
   */
  private String yOffset = "false";
  
  //X Axis
  private String xColour = "#000000";
  private String xGridColour = "";
  private String xSteps = "";
  private String xStroke = "1";
  private String xTickHeight = "";
  private String xOffset = "false";
  
  //Element
  private String lineWidth = "";
  private String dotType = "";
  private String dotSize = "";
  private String haloSize = "";
  private String dotRotation = "0";
  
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
  public String getYMin() {
    return yMin;
  }
  public void setYMin(String min) {
    yMin = min;
  }
  public String getYMax() {
    return yMax;
  }
  public void setYMax(String max) {
    yMax = max;
  }
  public String getYSteps() {
    return ySteps;
  }
  public void setYSteps(String steps) {
    ySteps = steps;
  }
  public String getXSteps() {
    return xSteps;
  }
  public void setXSteps(String steps) {
    xSteps = steps;
  }
  public String getXStroke() {
    return xStroke;
  }
  public void setXStroke(String stroke) {
    xStroke = stroke;
  }
  public String getXTickHeight() {
    return xTickHeight;
  }
  public void setXTickHeight(String tickHeight) {
    xTickHeight = tickHeight;
  }
  public String getXOffset() {
    return xOffset;
  }
  public void setXOffset(String offset) {
    xOffset = offset;
  }
  public String getYColour() {
    return yColour;
  }
  public void setYColour(String colour) {
    yColour = colour;
  }
  public String getYGridColour() {
    return yGridColour;
  }
  public void setYGridColour(String gridColour) {
    yGridColour = gridColour;
  }
  public String getYStroke() {
    return yStroke;
  }
  public void setYStroke(String stroke) {
    yStroke = stroke;
  }
  public String getYTickLength() {
    return yTickLength;
  }
  public void setYTickLength(String tickLength) {
    yTickLength = tickLength;
  }
  public String getYOffset() {
    return yOffset;
  }
  public void setYOffset(String offset) {
    yOffset = offset;
  }
  public String getXColour() {
    return xColour;
  }
  public void setXColour(String colour) {
    xColour = colour;
  }
  public String getXGridColour() {
    return xGridColour;
  }
  public void setXGridColour(String gridColour) {
    xGridColour = gridColour;
  }
  public String getLineWidth() {
    return lineWidth;
  }
  public void setLineWidth(String lineWidth) {
    this.lineWidth = lineWidth;
  }
  public String getDotType() {
    return dotType;
  }
  public void setDotType(String dotType) {
    this.dotType = dotType;
  }
  public String getDotSize() {
    return dotSize;
  }
  public void setDotSize(String dotSize) {
    this.dotSize = dotSize;
  }
  public String getHaloSize() {
    return haloSize;
  }
  public void setHaloSize(String haloSize) {
    this.haloSize = haloSize;
  }
  public String getDotRotation() {
    return dotRotation;
  }
  public void setDotRotation(String dotRotation) {
    this.dotRotation = dotRotation;
  }
  /**
   * Returning SKIP_BODY evaluates the body only once; the buffered result is read in doEndTag.
   */
  public int doAfterBody() throws JspException {
    return(SKIP_BODY);
  }

	/**
	 * Does all the work at tag end, when bodyContent holds the evaluated XML body.
	 */
	public int doEndTag() throws JspException {

    // bodyContent is null when the tag has no body, and then nothing is stored in the session.
    if (null != super.bodyContent) {

  		try { 

        HttpSession session = pageContext.getSession();

        SAXReader reader = new SAXReader();
        // Expects /graph/elements/element entries with type and name attributes, values/value
        // children and an optional values/@colour, plus /graph/labels/label entries; a parse
        // failure lands in the DocumentException catch and nothing is stored.
        Document xmlDoc = reader.read(super.bodyContent.getReader());
        
        List xmlElements = xmlDoc.selectNodes( "/graph/elements/element");
        
        List chartElements = new ArrayList();
        
        boolean hasAreas = false;
        
        for(int i = 0; i < xmlElements.size(); i++) {
          
          Element tempElement = (Element) xmlElements.get(i);
          
          // valueOf returns an empty string for a missing attribute, so an element without a type
          // falls through to a normal line.
          String eleType = tempElement.valueOf( "@type" );
          String eleText = tempElement.valueOf( "@name" );
          List eleValues = tempElement.selectNodes( "values/value" );
          String eleColour = tempElement.valueOf( "values/@colour" );
          
          
          List values = new ArrayList();
          
          // A value that is not a number is kept as null so positions stay aligned with the x
          // labels; for example, values 3, x, 5 become [3.0, null, 5.0].
          for(int j = 0; j < eleValues.size(); j++) {
            try {
              values.add(new Double(((Element)eleValues.get(j)).getTextTrim()));
            } catch (Exception e) {
              values.add(null);
            }
          }
          
          // The three bar styles share one branch; any other type, including an unknown one,
          // becomes a line variant below.
          if("bar".equals(eleType) || "bar_glass".equals(eleType) || "bar_threed".equals(eleType)) {
            
            BarChart element = null;
            
            if("bar_glass".equals(eleType)) {
              element = new BarChart(BarChart.Style.GLASS);
            } else if("bar_threed".equals(eleType)) {
              element = new BarChart(BarChart.Style.THREED);
            } else {
              element = new BarChart(BarChart.Style.NORMAL);
            }
            
            element.setText(eleText);
            element.addValues(values);
            
            if(StringUtils.isNotBlank(eleColour))
            element.setColour(eleColour);
            
            chartElements.add(element);
          } else {
            LineChart element = null;

            if("line_dot".equals(eleType)) {
              element = new LineChart(LineChart.Style.DOT);
            } else if ("line_hollow".equals(eleType)) {
              element = new LineChart(LineChart.Style.HOLLOW);
            } else if ("area".equals(eleType)) {
              // The area element is held in a LineChart variable so it gets the same width, dot
              // and halo settings; hasAreas triggers a rename in the serialized output.
              element = new AreaHollowChart();
              hasAreas = true;
            } else {
              element = new LineChart(LineChart.Style.NORMAL);
            }
            
            // A blank lineWidth, dotSize or haloSize makes the parse throw and that setting is
            // skipped. Each sits in its own try, so one bad value does not block the others.
            try {
              element.setWidth(Integer.valueOf(getLineWidth()));
            } catch (Exception e) { }
            
            element.setText(eleText);
            
            try {
              element.setDotSize(new Integer(getDotSize()));
            } catch (Exception e) { }
            try {
              element.setHaloSize(new Integer(getHaloSize()));
            } catch (Exception e) { }
            
            element.addValues(values);
            
            if(StringUtils.isNotBlank(eleColour))
            element.setColour(eleColour);
            
            chartElements.add(element);
          }
          
        }
        
        jofc2.model.Chart chart = new jofc2.model.Chart();
        
        // Setup Chart background
        chart.setBackgroundColour( getBgColor()  );
        // create a new title:
        
        Text title = new Text( getTitle() );
        title.setStyle(getTitleStyle());
        
        // add the title to the chart
        chart.setTitle( title );
        
        chart.addElements(chartElements);

        List labelList = xmlDoc.selectNodes( "/graph/labels/label" );
        
        XAxis xAxis = new XAxis();

        List xLabels = new ArrayList();
        
        for (int i = 0; i < labelList.size(); i++) {
          Element tempLabel = (Element)labelList.get(i);
          // Label text comes from a child element named text, not from an attribute.
          Label label = new Label(tempLabel.valueOf("text"));
          
          String tempString = "";
          
          tempString = tempLabel.valueOf("@colour");
          if(StringUtils.isNotBlank(tempString)) label.setColour(tempString);
          
          tempString = tempLabel.valueOf("@size");
          // A non-numeric size throws NumberFormatException here with no local catch; it is not a
          // DocumentException, so it leaves doEndTag and nothing is stored.
          if(StringUtils.isNotBlank(tempString)) label.setSize(new Integer(tempString));
          
          tempString = tempLabel.valueOf("@visible");
          // Only "true" in any case makes the label visible; other non-blank text hides it.
          if(StringUtils.isNotBlank(tempString)) label.setVisible(Boolean.valueOf(tempString));
              
          tempString = tempLabel.valueOf("@rotation");
          
          // Rotation names match case-insensitively; a missing or unknown value gives HORIZONTAL.
          if (StringUtils.equalsIgnoreCase(tempString,"VERTICAL")){
            label.setRotation(Label.Rotation.VERTICAL);
          } else  if (StringUtils.equalsIgnoreCase(tempString,"DIAGONAL")){
            label.setRotation(Label.Rotation.DIAGONAL);
          } else if (StringUtils.equalsIgnoreCase(tempString,"HALF_DIAGONAL")){
            label.setRotation(Label.Rotation.HALF_DIAGONAL);
          } else {
            label.setRotation(Label.Rotation.HORIZONTAL);
          }
          xLabels.add(label);
        }

        xAxis.addLabels(xLabels);
        
        // X Axis Config
        try {
          // Each axis setter has its own try, so an unparsable attribute skips only itself. With
          // the defaults, xSteps "" throws and is skipped, while xStroke "1" still becomes 1.
          xAxis.setColour(getXColour());
        } catch (Exception e) { }
        try {
          xAxis.setGridColour(getXGridColour());
        } catch (Exception e) {  }
        try {
          xAxis.setOffset(Boolean.valueOf(getXOffset()));
        } catch (Exception e) { }
        try {
          xAxis.setSteps(new Integer(getXSteps()));
        } catch (Exception e) { }
        try {
          xAxis.setStroke(new Integer(getXStroke()));
        } catch (Exception e) { }
        try {
          xAxis.setTickHeight(new Integer(getXTickHeight()));
        } catch (Exception e) { }
        
        chart.setXAxis(xAxis);

        // Y Axis Config
        YAxis yAxis = new YAxis();
        
        try {
          // Min and max parse as Double; a blank value leaves the library default.
          yAxis.setMin(new Double(getYMin()));
        } catch (Exception e) { }
        
        try {
          yAxis.setMax(new Double(getYMax()));
        } catch (Exception e) { }
        
        // A page-scope maxValue attribute is applied after yMax, so it overrides the tag attribute
        // whenever it parses.
        if(pageContext.getAttribute("maxValue") != null) {
          try {
            yAxis.setMax(new Double(pageContext.getAttribute("maxValue").toString()));
          } catch (Exception e) { }
        }

        try {
          yAxis.setColour(getYColour());
        } catch (Exception e) { }

        try {
          yAxis.setGridColour(getYGridColour());
        } catch (Exception e) { }

        try {
          yAxis.setOffset(Boolean.valueOf(getYOffset()));
        } catch (Exception e) { }

        String tempStr = getYSteps();
        
        // Steps come from a non-blank, non-zero ySteps. Otherwise maxValue divided by 10 and
        // truncated is used: maxValue 250 gives steps 25, and maxValue 7 gives 0. With neither,
        // steps stay unset.
        if (StringUtils.isNotBlank(tempStr) && !StringUtils.equals(tempStr,"0")){
          try {
            yAxis.setSteps(new Integer(getYSteps()));
          } catch (Exception e) { }
        } else {
          if(pageContext.getAttribute("maxValue") != null) {
            try {
              yAxis.setSteps( (int) (new Double (pageContext.getAttribute("maxValue").toString()) / 10));
            } catch (Exception e){ }
          }
        }
        
        try {
          yAxis.setStroke(new Integer(getYStroke()));
        } catch (Exception e) { }

        try {
          yAxis.setTickLength(new Integer(getYTickLength()));
        } catch (Exception e) { }

        chart.setYAxis(yAxis);
        
        Legend leggenda = new Legend();
        leggenda.setVisible(true);
        
        chart.setLegend(leggenda);
        
        // Serialized by jofc2 before two text patches that the model does not produce itself.
        String chartOutput = chart.toString();
        
        // Inserts an on-show object before every "type": key, so {"type":"bar"} becomes
        // {"on-show":{"type":""},"type":"bar"}. replaceAll does not rescan inserted text, so the
        // patch does not repeat inside itself.
        chartOutput = chartOutput.replaceAll("\"type\":", "\"on-show\":{\"type\":\"\"},\"type\":");
        
        // Renames every area_hollow occurrence, including any inside titles or series names, but
        // only when an area series exists.
        if(hasAreas) { chartOutput = chartOutput.replaceAll("area_hollow", "area"); }
        
        try {
          // graphId, width and height are fixed keys, so a later chart tag in the same session
          // overwrites them, while each chart JSON stays under its own id.
          session.setAttribute("graphId", getId());
          session.setAttribute(getId(), chartOutput);
          session.setAttribute("width", getWidth());
          session.setAttribute("height", getHeight());
          // Logs the unpatched JSON, not chartOutput.
          Log.debug(chart.toString());
        } catch (Exception e) {
          e.printStackTrace();
        }

      } catch (DocumentException e) {
        e.printStackTrace();
      }
    }
    // EVAL_PAGE is returned in every case, so the rest of the page renders even when no chart was
    // stored.
    return(EVAL_PAGE);
	}
  /**
   * Buffering makes the evaluated body available as bodyContent for doEndTag.
   */
  public int doStartTag() throws JspException {
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public void release() {
    super.release();
  }

}
