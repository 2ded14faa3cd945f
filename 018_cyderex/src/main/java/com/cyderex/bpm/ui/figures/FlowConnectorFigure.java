/*
 * Draws a sequence flow connection: a 2-pixel line with a 6x6 target arrow, a slash marker at the
 * source end and a name label next to its first segment. updateManhattanPolylineConnection
 * refreshes the marker, the label text and the scenario hide flag from the model. prepareName
 * builds the label text and is static, so other code can call it. The figure also acts as its own
 * target anchor figure, taking anchor locations from the connection's target anchor, and it moves
 * a direct edit Text control onto the name label.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.ui.BPMFontHelper;
import com.cyderex.bpm.ui.editors.ScenariosHelper;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IFakeConnectionOwnerFiguresProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;

public class FlowConnectorFigure extends AbstractBPMPolylineConnectionFigure 
                                 implements IFakeConnectionOwnerFiguresProvider,
                                            IFakeConnectionOwnerFiguresProvider.IConnectionTargetAnchorFigure {

  /**
   * Created with a null device. FG_COLOR is the same Color instance as BG_COLOR, not a copy.
   */
  public static final Color BG_COLOR = new Color(null, 191, 205, 240);
  public static final Color FG_COLOR = BG_COLOR;
  private IFigure signFigure;
  private Label nameLabel;
  private boolean hideInScenario;

  public FlowConnectorFigure() {
    this.setUnselectedColor(FG_COLOR);
    this.setSelectedColor(BPMFigureHelper.SELECTED_FG_COLOR);
    this.setBackgroundColors(BPMFigureHelper.SELECTED_FG_COLOR, BG_COLOR);
    FigureHelper.setTargetArrow(this, this.getUnselectedColor(), BG_COLOR, 6.0, 6.0);
    // false selects the source end. The marker sits 4 pixels along the line with no sideways
    // offset.
    ConnectionEndpointLocator linkEndpointLocator = new ConnectionEndpointLocator(this, false) ;
    linkEndpointLocator.setUDistance(4);
    linkEndpointLocator.setVDistance(0);
    // The marker is a container with a red background that holds one 12x12 DefaultFigure. Its
    // visibility is set only in updateManhattanPolylineConnection.
    this.signFigure = new Figure();
    this.signFigure.setBackgroundColor(ColorConstants.red);
    FlowLayout signLayout = new FlowLayout(true);
    signLayout.setMajorSpacing(0);
    signLayout.setMinorSpacing(0);
    this.signFigure.setLayoutManager(signLayout);
    DefaultFigure temp = new DefaultFigure();
    this.signFigure.add(temp);
    this.add(this.signFigure, linkEndpointLocator);
    
    ConnectionLocator nameLabelLocator = new ConnectionLocator(this) {
      @Override
      protected Point getReferencePoint() {
        int index = 0;
        int offset = 16;
        int dx = 3;
        Connection conn = this.getConnection() ;
        Point p = Point.SINGLETON;
        Point p1 = conn.getPoints().getPoint(index) ;
        Point p2 = conn.getPoints().getPoint(index+1) ;
        this.setRelativePosition(PositionConstants.EAST) ;
        p.x = p1.x + offset ;
        
        int dw = p2.x - p1.x;
        int dh = p2.y - p1.y;
        int wa = Math.abs(dw);
        int ha = Math.abs(dh);
        
        if (ha <= 0) {
          p.y  = p1.y-4;
        } else {
          if (wa == 0) {
            this.setRelativePosition(PositionConstants.EAST) ;
            p.x  = p1.x+dx;
          }
          p.y  = p1.y+(int)(Math.signum(dh)*(dh>0?20:6));
        }
        
        // The computed point is in the connection's coordinates, so it is converted to absolute
        // before the locator uses it.
        conn.translateToAbsolute(p)  ;
        return p ;
      }
    };
    this.nameLabel = new Label();
    this.nameLabel.setFont(BPMFontHelper.EXTERNAL_LABEL_FONT);
    this.nameLabel.setFont(BPMFontHelper.EXTERNAL_LABEL_FONT);
    this.nameLabel.setForegroundColor(AbstractBPMWrappingFigure.EXTERNAL_LABEL_FG_COLOR);
    this.add(this.nameLabel, nameLabelLocator);
    
  }

  @Override
  protected int getDefaultLineWidth(boolean selected) {
    return 2;
  }

  public IFigure getContentPane() {
    return this;
  }
  /**
   * Returns null when the target decoration is missing or is not a PolygonDecoration.
   */
  public PolygonDecoration getTargetArrow() {
    RotatableDecoration endArrow = this.getTargetDecoration();
    if (endArrow instanceof PolygonDecoration) {
      return (PolygonDecoration)endArrow;
    } else {
      return null;
    }
  }

  
  public final void updateManhattanPolylineConnection(final IMFElement model, final EditPartViewer editPartViewer) {
    this.hideInScenario = ScenariosHelper.isNotShownInScenario(model, editPartViewer);
    this.signFigure.setVisible("true".equals(model.valueOf("@default")));
    this.nameLabel.setText(prepareName(model));
  }
  
  public final boolean isNotShownInScenario() {
    return this.hideInScenario;
  }
  
  public static final String prepareName(IMFElement model) {
    String name = model.valueOf("@name");
    if ("".equals(name)) {
      if (model.getParentElement() instanceof IChoiceGateway) {
        IChoiceGateway gtw = (IChoiceGateway)model.getParentElement();
        if ("Literal".equals(gtw.valueOf("@conditionType"))) {
          IParameter parameter = (IParameter)gtw.getElementById(gtw.valueOf("@parameters"));
          if (parameter != null && "boolean".equals(parameter.valueOf("@type"))) {
            return Boolean.toString("true".equals(model.valueOf("@booleanValue")));
          }
        }
      }
      List<String> caseValueNames = new ArrayList<String>();
      if (!StringUtils.isBlank(model.valueOf("@inputCaseValues"))) {
        // IDs that do not resolve to an element are dropped, not shown.
        for (String caseValueIdRef : StringUtils.split(model.valueOf("@inputCaseValues"))) {
          IMFElement caseValue = model.getElementById(caseValueIdRef);
          if (caseValue != null) {
            caseValueNames.add(BPMElementLabelProvider.INSTANCE.getText(caseValue));
          }
        }
      } else {
        // Property case values are used only when @inputCaseValues is blank, and they need a
        // parent element.
        if (!StringUtils.isBlank(model.valueOf("@propertyInputCaseValues")) && model.getParentElement() != null) {
          String propUUID = model.getParentElement().valueOf("@propertyParameters");
          BOProperty boProperty = null;
          if (!StringUtils.isBlank(propUUID)) {
            try {
              // If the lookup fails, boProperty stays null and the raw case value IDs are shown
              // instead.
              boProperty = BOHelper.getBOProperty(propUUID);
            } catch (BOException e) {
              // unable to retrieve bo property.
            }
          }
          String[] caseValues = StringUtils.split(model.valueOf("@propertyInputCaseValues"));
          if (caseValues != null) {
            for (String caseValueId : caseValues) {
              BOProperty.BOCaseValue caseValue = boProperty != null ? boProperty.getBOCaseValue(caseValueId) : null;
              // An ID with no matching case value falls back to the ID itself.
              caseValueNames.add(caseValue != null ? caseValue.getValue() : caseValueId);
            }
          }
        }
      }
      if (!caseValueNames.isEmpty()) {
        name = "("+StringUtils.join(caseValueNames, "|")+") ";
      }
    } else {
      name = BPMElementLabelProvider.INSTANCE.getText(model)+" ";
    }
    return name;
  }
  
  /**
   * The cell editor control must be a Text. It is placed at the label's absolute location and
   * sized to its preferred size plus 10 wide and 1 high.
   */
  public final boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
    if (this.nameLabel == null) {return false;}
    Text text = (Text)cellEditor.getControl();
    org.eclipse.swt.graphics.Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    Point loc = this.nameLabel.getLocation().getCopy();
    this.translateToAbsolute(loc);
    text.setBounds(loc.x, loc.y, pref.x + 10, pref.y + 1);
    return true;
  }
  
  @Override
  public void dispose() {
    
  }
  
  /**
   * A 12x12 figure that draws only a diagonal from its top-left to its bottom-right corner.
   */
  private static final class DefaultFigure extends Figure {
    public DefaultFigure() {
      this.setBounds(new Rectangle(0, 0, 12, 12));
    }
    protected void paintFigure(Graphics graphics) {
      graphics.drawLine(this.getBounds().getTopLeft(), this.getBounds().getBottomRight());
    }
  }

  @Override
  public IConnectionSourceAnchorFigure getConnectionSourceAnchorFigure() {
    return null;
  }
  @Override
  public IConnectionTargetAnchorFigure getConnectionTargetAnchorFigure() {
    return this;
  }
  @Override
  public final Point buildAnchorLocation(Connection conn, Point reference) {
    return conn.getTargetAnchor().getLocation(reference);
  }
}
