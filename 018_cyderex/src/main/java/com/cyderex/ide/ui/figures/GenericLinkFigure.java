/*
 * Draws a model link as a draw2d polyline connection with small decorations near its source end: a
 * sign strip holding a link-parameter icon and a custom-descriptor icon, plus a code text label.
 * The constructor places these children once. updateFigure must then be called with the link's
 * model element to set their icons and text from its attributes, and it also refills an info
 * figure with one sorted line per LinkParameter when that figure is set. fillCustomCommentContent
 * builds a separate tooltip-style summary of the coupled parameters. Bookmark and debug-location
 * placement is handed to a DebugLocationFigureManager bound to this figure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionEndpointLocator;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;

@SuppressWarnings("restriction")
public abstract class GenericLinkFigure extends AbstractWebMLPolylineConnectionFigure
  implements MFDebugLocationLayer.IMFDebugLocationFigureManager {

  public static final boolean SHOW_EXTRA_DEBUG_INFO = false;

  /**
   * Optional detail figure; updateFigure rebuilds its children only when it is non-null.
   */
  private IFigure      infoFig;

  private Label        linkParamsLabel;
  private Label        codeLabel;
  private Label        customDescrLabel;

  /**
   * Horizontal strip holding linkParamsLabel and then customDescrLabel, so the two icons sit side
   * by side near the source end.
   */
  protected Figure     signFigure;

  /**
   * Bound to this figure at construction; the bookmark methods below delegate to it.
   */
  private final DebugLocationFigureManager breakpointFigureManager = new DebugLocationFigureManager(this);

  protected GenericLinkFigure() {
    // The false flag anchors the locator to the source end, and the sign strip sits 15 pixels
    // along the connection from it.
    ConnectionEndpointLocator linkEndpointLocator = new ConnectionEndpointLocator(this, false);
    linkEndpointLocator.setUDistance(15);
    this.signFigure = new Figure();
    // Zero major and minor spacing packs the two icon labels with no gap between them.
    FlowLayout layout = new FlowLayout(true);
    layout.setMajorSpacing(0);
    layout.setMinorSpacing(0);
    signFigure.setLayoutManager(layout);
    this.linkParamsLabel = new Label();
    this.customDescrLabel = new Label();
    signFigure.add(linkParamsLabel);
    signFigure.add(customDescrLabel);
    add(signFigure, linkEndpointLocator);
    // A second locator, also at the source end, places the code label 8 pixels along the line and
    // offsets it by -1 pixel across it.
    linkEndpointLocator = new ConnectionEndpointLocator(this, false);
    linkEndpointLocator.setUDistance(8);
    linkEndpointLocator.setVDistance(-1);
    this.codeLabel = new Label();
    add(codeLabel, linkEndpointLocator);
  }

  /**
   * Returns the connection itself, so children added through the content pane land directly on the
   * link figure.
   */
  public final IFigure getContentPane() {
    return this;
  }

  /**
   * Returns null when the target decoration is absent or is a RotatableDecoration other than a
   * polygon.
   */
  @Override
  public PolygonDecoration getTargetArrow() {
    RotatableDecoration endArrow = getTargetDecoration();
    if (endArrow instanceof PolygonDecoration)
      return (PolygonDecoration)endArrow;
    else
      return null;
  }

  /**
   * Fills a tooltip-like figure with a header that counts the coupled parameters, then one
   * icon-and-text row per LinkParameter child in the order given by WebMLTreeChildrenComparator.
   */
  public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
    contentFigure.setLayoutManager(new ToolbarLayout());
    Label headerLabel = new Label();
    headerLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
    headerLabel.setTextPlacement(PositionConstants.EAST);
    headerLabel.setLabelAlignment(PositionConstants.LEFT);
    headerLabel.setForegroundColor(ColorConstants.darkBlue);
    // Boolean.valueOf accepts 'true' in any case. When it is set, the header reads Automatic
    // Coupling whatever the parameter count, but the parameter rows are still listed below it.
    boolean automaticCoupling = Boolean.valueOf(model.valueOf("@automaticCoupling"));
    List<IMFElement> linkParams = model.selectElements("LinkParameter");
    Collections.sort(linkParams, WebMLTreeChildrenComparator.INSTANCE);
    if (automaticCoupling) {
      headerLabel.setText("Automatic Coupling");
    } else if (linkParams.isEmpty()) {
      headerLabel.setText("No Coupled Parameters");
    } else if (linkParams.size() == 1) {
      headerLabel.setText("1 Coupled Parameter");
    } else {
      headerLabel.setText(linkParams.size() + " Coupled Parameters");
    }
    contentFigure.add(headerLabel);
    headerLabel.setBorder(BorderProvider.getMarginBorder(2));
    int cnt = linkParams.size();
    // Lists of 22 or more are cut to 20 rows plus a summary row. For example, 25 parameters give
    // 20 rows and '... and other 5 parameters', while 21 parameters are all shown.
    boolean exced = cnt >= 22;

    if (exced) {
      cnt = 20;
    }

    for (int i = 0; i < cnt; ++i) {
      IMFElement linkParam = linkParams.get(i);
      Label linkParamLabel = new Label();
      linkParamLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
      linkParamLabel.setTextPlacement(PositionConstants.EAST);
      linkParamLabel.setLabelAlignment(PositionConstants.LEFT);
      linkParamLabel.setForegroundColor(ColorConstants.darkBlue);
      linkParamLabel.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(linkParam));
      linkParamLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(linkParam));
      contentFigure.add(linkParamLabel);
    }

    if (exced) {
      Label linkParamLabel = new Label();
      linkParamLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
      linkParamLabel.setTextPlacement(PositionConstants.EAST);
      linkParamLabel.setLabelAlignment(PositionConstants.LEFT);
      linkParamLabel.setForegroundColor(ColorConstants.darkBlue);
      linkParamLabel.setText("... and other " + (linkParams.size() - cnt) + " parameters");
      contentFigure.add(linkParamLabel);
    }
  }

  /**
   * Refreshes every decoration from the model. The hidden state is computed first, then the
   * optional info figure is rebuilt, then the parameter icon, code text and descriptor icon are
   * set.
   */
  public void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
    computeMustBeHidden(model, editPartViewer);
    
    // Old rows are removed before rebuilding, so repeated calls do not pile up labels; the first
    // row is the link's own label.
    if (infoFig != null && model != null) {
      ((Figure)infoFig).removeAll();
      Label nameLabel = new Label();
      infoFig.add(nameLabel);
      nameLabel.setLabelAlignment(PositionConstants.CENTER);
      nameLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(model));

      List<String> list = new ArrayList<String>();

      // Each row reads 'name   [source/value/sourceParam - target/mode/targetVar]', with ids
      // resolved to element labels where possible.
      for (IMFElement linkParam : model.selectElements("LinkParameter")) {
        String s1 = linkParam.valueOf("@source");
        // Each lookup is wrapped on its own: when resolving an id throws, the raw attribute value
        // stays in that part of the row and the other parts are still built.
        try {
          IMFElement elem = model.getElementById(s1);
          s1 = WebMLElementLabelProvider.INSTANCE.getText(elem.getParentElement()) + '.'
            + WebMLElementLabelProvider.INSTANCE.getText(elem);
        } catch (Throwable e) {}
        String s2 = linkParam.valueOf("@sourceValue");
        try {
          boolean blank = "true".equals(linkParam.valueOf("@blank"));
          // A non-blank value is quoted, so x becomes 'x'. A blank value becomes two quotes only
          // when @blank is true; otherwise it is empty.
          s2 = StringUtils.isBlank(s2) ? (blank ? "''" : "") : ("'" + s2 + "'");
        } catch (Throwable e) {}
        String s3 = linkParam.valueOf("@sourceLinkParameter");
        try {
          s3 = WebMLElementLabelProvider.INSTANCE.getText(model.getElementById(s3));
        } catch (Throwable e) {}
        String s = s1 + '/' + s2 + '/' + s3;
        String t1 = linkParam.valueOf("@target");
        try {
          IMFElement elem = model.getElementById(t1);
          t1 = WebMLElementLabelProvider.INSTANCE.getText(elem.getParentElement()) + '.'
            + WebMLElementLabelProvider.INSTANCE.getText(elem);
        } catch (Throwable e) {}
        String t2 = "";
        try {
          // @passing takes precedence over @keyword. With neither set, the middle part is empty
          // and leaves two adjacent slashes.
          if ("true".equals(linkParam.valueOf("@passing"))) {
            t2 = "PASS.";
          } else if ("true".equals(linkParam.valueOf("@keyword"))) {
            t2 = "KEY.";
          }
        } catch (Throwable e) {}
        String t3 = linkParam.valueOf("@targetVariable");
        try {
          t3 = WebMLElementLabelProvider.INSTANCE.getText(model.getElementById(t3));
        } catch (Throwable e) {}
        String t = t1 + '/' + t2 + '/' + t3;
        list.add(WebMLElementLabelProvider.INSTANCE.getText(linkParam) + "   "
          + '[' + s + " - " + t + ']');
      }

      // Rows are sorted as plain strings, so the order follows each parameter's label text,
      // compared case-sensitively.
      Collections.sort(list);

      for (String s : list) {
        Label linkParamLabel = new Label();
        linkParamLabel.setTextPlacement(PositionConstants.EAST);
        linkParamLabel.setLabelAlignment(PositionConstants.LEFT);
        linkParamLabel.setForegroundColor(ColorConstants.darkBlue);
        linkParamLabel.setText(s);
        infoFig.add(linkParamLabel);
      }
    }

    // The parameter icon is shown only when @automaticCoupling is not exactly 'true'.
    if (!"true".equals(model.valueOf("@automaticCoupling"))) {
      linkParamsLabel.setLabelAlignment(PositionConstants.CENTER);
      linkParamsLabel.setIcon(WebMLImages.get(WebMLImages.Key.LINK_PARAMETER));
    } else {
      linkParamsLabel.setIcon(null);
    }

    String code = model.valueOf("@code");
    String codeRef = model.valueOf("@codeRef");

    // A non-blank @codeRef overrides @code. It is shown as the referenced element's label, or as
    // the raw reference when the id resolves to null.
    if (!StringUtils.isBlank(codeRef)) {
      IMFElement codeRefElem = model.getElementById(codeRef);
      if (codeRefElem != null)
        code = WebMLElementLabelProvider.INSTANCE.getText(codeRefElem);
      else {
        code = codeRef;
      }
    }

    // Empty or whitespace-only code clears the label instead of showing blanks.
    if (!StringUtils.isWhitespace(code)) {
      codeLabel.setLabelAlignment(PositionConstants.CENTER);
      codeLabel.setText(code);
    } else {
      codeLabel.setText("");
    }
    if ("true".equals(model.valueOf("@customDescriptor"))) {
      customDescrLabel.setLabelAlignment(PositionConstants.CENTER);
      customDescrLabel.setIcon(WebMLImages.get(WebMLImages.Key.CUSTOM_DESCRIPTOR));
    } else {
      customDescrLabel.setIcon(null);
    }
  }

  /**
   * Status 1 renders the code label in bold; any other status reverts it to the base font.
   */
  @Override
  public final void setStatus(int flag) {
    super.setStatus(flag);
    if (flag == 1) {
      codeLabel.setFont(FontHelper.BOLD_FONT);
    } else {
      codeLabel.setFont(FontHelper.BASE_FONT);
    }
  }

  /**
   * Bookmark figures for breakpoints and debug locations are created and positioned by the shared
   * manager.
   */
  public final List<AbstractMFBookmarkLayer.AbstractMFBookmarkFigure> createMFBookmarkFigures(GraphicalEditPart child,
      MFScrollingGraphicalViewer viewer) {
    return breakpointFigureManager.createMFBookmarkFigures(child, viewer);
  }

  public final int getBookmarkIndex(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure) {
    return breakpointFigureManager.getBookmarkIndex();
  }

  public final void relocateBookmarkFigure(AbstractMFBookmarkLayer.AbstractMFBookmarkFigure bookmarkFigure,
      MFScrollingGraphicalViewer viewer, boolean horizontalBarVisible, boolean verticalBarVisible) {
    breakpointFigureManager.relocateBookmarkFigure(bookmarkFigure, viewer);
  }

  public final boolean hasAutomaticPlacing() {
    return false;
  }
}
