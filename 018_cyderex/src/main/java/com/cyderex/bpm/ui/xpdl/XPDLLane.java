/*
 * Builds the model of one pool lane from a dom4j XPDL element and gathers the activities and
 * annotation artifacts that fall inside the lane's rectangle. One constructor reads the lane's
 * fields and bounds from a Lane element. The other makes a placeholder lane named "Lane" at (50,
 * 0) with a generated id and no bounds. Both hand off to the public static fillActivities and
 * fillArtifacts, which any IXPDLActivitySets holder can reuse; these call back addActivity and
 * addArtifact and store positions relative to the lane's top-left corner.
 */
package com.cyderex.bpm.ui.xpdl;

import com.cyderex.bpm.ui.wizards.XPDLWizardHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class XPDLLane implements IXPDLActivitySets {

  /**
   * Taken from the pool, so the lane, its pool and the activities it creates report to one
   * project, logger and factory.
   */
  private final XPDLProject project;
  
  private final String id;
  private final String name;
  private final String documentation;
  private final String description;

  private final Point coordinates;
  
  /**
   * Filled only through addActivity while the constructor runs the fill methods; the getter hands
   * out this same list.
   */
  private final List<XPDLActivity> activities = new ArrayList<XPDLActivity>();
  private final List<XPDLArtifact> artifacts = new ArrayList<XPDLArtifact>();
  
  XPDLLane(final XPDLPool xPool) {
    this.project = xPool.getProject();
    // A "-dmy" suffix is appended to the generated id.
    this.id = XPDLIdProvider.generateXPDLId() + "-dmy";
    this.name = "Lane";
    this.documentation = "";
    this.description = "";
    this.coordinates = new Point(50, 0);
    // With null bounds, activities are neither filtered by position nor shifted, and no artifacts
    // are read, because this constructor does not call fillArtifacts.
    fillActivities(xPool, null);
  }
  
  XPDLLane(
      final Element element, 
      final XPDLPool xPool, 
      final Rectangle laneBounds
      ) {
		
    this.project = xPool.getProject();

    this.id = XPDLElementFactory.readId(element);
    this.name = element.valueOf("@Name");
    this.documentation = element.valueOf("string(XPDL_NS:Documentation)");
    this.description = element.valueOf("string(XPDL_NS:Description)");

    this.coordinates = laneBounds.getTopLeft();

    // The fill methods receive this rectangle, while coordinates above kept the lane's top-left
    // taken from laneBounds.
    Rectangle bounds = new Rectangle(laneBounds);

    fillActivities(xPool, bounds);
    fillArtifacts(xPool, bounds);
  }

  /**
   * Pulls the process element and factory from the pool, then defers to the static version with
   * this lane as the receiver.
   */
  private void fillActivities(final XPDLPool xPool, final Rectangle bounds) {
    final Element processElement = xPool.getProcessElement();
    final XPDLElementFactory factory = xPool.getProject().factory;
    fillActivities(processElement, factory, bounds, this);
  }
  
   /**
    * Walks every Activity under the process's Activities element. An activity is skipped with a
    * warning when readBounds returns null, and silently when its top-left lies outside bounds.
    * Kept activities get positions relative to the lane: with bounds at (100, 40) and an activity
    * at (130, 90), the activity is created at (30, 50).
    */
   final public static void fillActivities(
      final Element processElement, final XPDLElementFactory factory, final Rectangle bounds, final IXPDLActivitySets xActivitySets) {
    
    for(Object child : processElement.selectNodes("XPDL_NS:Activities/XPDL_NS:Activity")) {
    	
      final Element elem = (Element) child;
      
      Point offset = null;
      
      // In offset mode, lane membership comes from the LaneId attribute, and bounds must be
      // non-null because its top-left becomes the offset for readBounds and the factory.
      if ( XPDLVersion.getActiveVersion().requiredOffset() ) {
      
        if( !elem.valueOf("XPDL_NS:NodeGraphicsInfos/XPDL_NS:NodeGraphicsInfo/@LaneId").equals(xActivitySets.getId())) {
          continue;
        }

        offset = bounds.getTopLeft().getCopy();
      }
      
      final Rectangle elemBounds = XPDLWizardHelper.readBounds(elem, offset);
      
      if (elemBounds == null) {
        xActivitySets.getProject().logger.logWarning(
            "Coordinates of activity " + elem.valueOf("@Id") + "' not found",
            XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_COORDINATE);
        continue;
      }
      
      final Point point = elemBounds.getTopLeft();
      
      // Only the top-left corner is tested, so an activity that extends past the lane's edge is
      // still kept.
      if ((bounds != null) && !bounds.contains(point)) {
        continue;
      }

      final Point coordinates = new Point();
      
      coordinates.x = point.x - (bounds != null ? bounds.x : 0);
      coordinates.y = point.y - (bounds != null ? bounds.y : 0);
      
      final XPDLActivity activity = factory.createXPDLActivity(elem, xActivitySets, coordinates, offset);
      // A null from the factory drops the activity without a warning.
      if (activity != null) {
        xActivitySets.addActivity(activity);
      }
    }
  }
  
  /**
   * Artifacts live at project level and are shared by all lanes, so each lane keeps only those
   * inside its own bounds.
   */
  private  void fillArtifacts(final XPDLPool xPool, final Rectangle bounds) {
    final Element artifactsElement = xPool.getProject().getArtifactsElement();
    final XPDLElementFactory factory = xPool.getProject().factory;
    fillArtifacts(artifactsElement, factory, bounds, this);
  }  
  
   /**
    * Only Artifact elements with ArtifactType "Annotation" are read. The method returns at once
    * when the project has no Artifacts element. Float coordinates are truncated, so "12.7" becomes
    * 12, and text that is not a number makes Float.parseFloat throw NumberFormatException out of
    * this method.
    */
   final public static void fillArtifacts(
      final Element artifactsElement, final XPDLElementFactory factory, final Rectangle bounds, final IXPDLActivitySets xActivitySets) {
    
    if (artifactsElement == null) {
      return;
    }
    
    for(Object child :  artifactsElement.selectNodes("XPDL_NS:Artifact[string(@ArtifactType) = 'Annotation']")) {
    	final Element elem = (Element) child;

      final Element elem_GRCoordinates = (Element) elem.selectSingleNode(
          "XPDL_NS:NodeGraphicsInfos/XPDL_NS:NodeGraphicsInfo/XPDL_NS:Coordinates");
      
      if (elem_GRCoordinates == null) {
        xActivitySets.getProject().logger.logWarning(
            "Coordinates of artifact " + elem.valueOf("@Id") + "' not found",
            XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_COORDINATE);
        continue;
      }
      
      // Placed after the coordinates check, so the missing-coordinates warning is still logged
      // when there are no bounds to place the artifact in.
      if (bounds == null) continue;
      
      final Point point = new Point();
      
      point.x = (int) Float.parseFloat(elem_GRCoordinates.valueOf("@XCoordinate"));
		  point.y = (int) Float.parseFloat(elem_GRCoordinates.valueOf("@YCoordinate"));
      
      if (bounds.contains(new Point(point.x, point.y))) {
        final Point coordinates = new Point();
        
        coordinates.x = point.x - bounds.x;
        coordinates.y = point.y - bounds.y;
        
        final XPDLArtifact artifact = factory.createXPDLArtifact(
            elem, xActivitySets, coordinates, elem.valueOf("@TextAnnotation"));
        if (artifact != null) {
          xActivitySets.addArtifact(artifact);
        }
      }
    }
  }
  

  public XPDLProject getProject() {
    return this.project;
  }
  
  /**
   * @return the id
   */
  public String getId() {
    // defaultString turns a null field into "", and the three getters below do the same.
    return StringUtils.defaultString(this.id);
  }

  /**
   * @return the name
   */
  public String getName() {
    return StringUtils.defaultString(this.name);
  }

  /**
   * @return the documentation
   */
  public String getDocumentation() {
    return StringUtils.defaultString(this.documentation);
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return StringUtils.defaultString(this.description);
  }

  public void addActivity(final XPDLActivity activity) {
    this.activities.add(activity);
  }

  /**
   * Returns the live list, so changes made by callers affect the lane.
   */
  public List<XPDLActivity> getActivities() {
    return activities;
  }
  
  public void addArtifact(final XPDLArtifact artifact) {
    this.artifacts.add(artifact);
  }
  
  public List<XPDLArtifact> getArtifacts() {
    return artifacts;
  }

  /**
   * @return the coordinates
   */
  public Point getCoordinates() {
    return this.coordinates;
  }
}
