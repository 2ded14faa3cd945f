/*
 * Builds one pool: it resolves the WorkflowProcess the pool points to, reads header info and name,
 * then creates its lanes and gathers the process's transitions. processElement is set before any
 * lane is made because the lane constructors read it back through getProcessElement. A pool with
 * no usable lane gets a placeholder lane from the factory. A missing process aborts construction
 * with an XPDLWizardException.
 */
package com.cyderex.bpm.ui.xpdl;

import com.cyderex.bpm.ui.wizards.XPDLWizardHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class XPDLPool implements IXPDLElement {
  
  private final XPDLProject project;
  private final String id;
  private final String name;
  
  private final List<XPDLLane> lanes = new ArrayList<XPDLLane>();
  
  private final List<XPDLTransition> transitions = new ArrayList<XPDLTransition>();
  
  private final IXPDLElement.HeaderInfo headerInfo;
  private final Element processElement;
  
  /**
   * The pool's Y coordinate, truncated to int. It is 0 when the attribute is absent or not a
   * number.
   */
  public final int offsetPoolY;

  /**
   * @param element the element
   * @param xProject the XPDLProject
   */
  XPDLPool(final Element element, final XPDLProject xProject) {

    this.project = xProject;
    this.id = XPDLElementFactory.readId(element);
    
    String processId = element.valueOf("@Process");
    
    // A process id that matches nothing falls back to the entry that XPDLProject registers for a
    // lone process without an id.
    Element processElementTemp = xProject.getWorkflowProcessesElementById(processId);
    if (processElementTemp == null) {
      processElementTemp = xProject.getWorkflowProcessesElementById(XPDLProject.SINGLETON_WORKFLOW_PROCESS_ID);
    }
    this.processElement = processElementTemp;
    if (this.processElement == null) {
      throw new XPDLWizardHelper.XPDLWizardException(
          "WorkflowProcess not found with id '" + processId + "'",
          XPDLWizardHelper.XPDLWizardLogger.MessageCode.MISSING_WORKFLOWPROCESS);
    }
    
    this.headerInfo = IXPDLElement.HeaderInfo.createHeaderInfo(this.processElement);

    final String processElementName = this.processElement.valueOf("@Name");
    // The pool's own Name wins unless it is empty, in which case the process name is used.
    this.name = StringUtils.defaultIfEmpty(element.valueOf("@Name"), processElementName);
    
    int temp = 0;
    // Any throwable is swallowed. A missing attribute yields "", parseFloat throws, and temp stays
    // 0.
    try {
      temp = (int) Float.parseFloat(
          element.valueOf("XPDL_NS:NodeGraphicsInfos/XPDL_NS:NodeGraphicsInfo/XPDL_NS:Coordinates/@YCoordinate"));
    } catch(Throwable e) {
      // do nothing
    }
    this.offsetPoolY = temp;
            
    final List<?> lanes = element.selectNodes("XPDL_NS:Lanes/XPDL_NS:Lane");
    
    // In offset mode each lane's bounds are read with the previous lane's bottom-right corner as
    // offset. The first lane, and any lane while the mode is off, gets null.
    Point offset = null;
    
    for(Object child : lanes) {
      final Element elem = (Element) child;
      
      Rectangle laneBounds = XPDLWizardHelper.readBounds(elem, offset);
      
      if (laneBounds == null) {
        // The warning is logged only when the pool lists more than one lane; a lone lane without
        // coordinates is skipped silently and replaced by the placeholder below.
        if (lanes.size() > 1) {
          project.logger.logWarning(
              "Coordinates of lane " + elem.valueOf("@Id") + "' not found",
              XPDLWizardHelper.XPDLWizardLogger.MessageCode.INVALID_COORDINATE);
        }
        continue;
      }
      
      if (XPDLVersion.getActiveVersion().requiredOffset()) {
        offset = laneBounds.getBottomRight().getCopy();
      }
      
      final XPDLLane lane = xProject.factory.createXPDLLane(elem, this, laneBounds);
      if (lane != null) {
        this.lanes.add(lane);
      }
    }
    // Guarantees at least one lane unless the factory returns null for the placeholder.
    if (this.lanes.isEmpty()) {
      final XPDLLane lane = xProject.factory.createFakeXPDLLane(this);
      if (lane != null) {
        this.lanes.add(lane);
      }
    }
    // ".//" matches Transitions at any depth under the process, so nested Transitions elements are
    // included too. All of them are attached to this pool.
    for(Object child : processElement.selectNodes(".//XPDL_NS:Transitions/XPDL_NS:Transition")) {
      final Element elem = (Element) child;
      final XPDLTransition transition = xProject.factory.createXPDLTransition(elem, this);
      if (transition != null) {
        this.transitions.add(transition);
      }
    }
  }


  /* (non-Javadoc)
   * @see com.cyderex.bpm.ui.xpdl.IXPDLElement#getProject()
   */
  public XPDLProject getProject() {
    return this.project;
  }

  /**
   * @return the id
   */
  public String getId() {
    return StringUtils.defaultString(this.id);
  }

  /**
   * @return the name
   */
  public String getName() {
    return StringUtils.defaultString(this.name);
  }

  /**
   * @return the lanes
   */
  public List<XPDLLane> getLanes() {
    return lanes;
  }
  
  /**
   * @return the transitions
   */
  public List<XPDLTransition> getTransitions() {
    return transitions;
  }
  
  /* (non-Javadoc)
   * @see com.cyderex.bpm.ui.xpdl.IXPDLElement#getDocumentation()
   */
  public String getDocumentation() {
    return StringUtils.defaultString(this.headerInfo.documentation);
  }


  /* (non-Javadoc)
   * @see com.cyderex.bpm.ui.xpdl.IXPDLElement#getDescription()
   */
  public String getDescription() {
    return StringUtils.defaultString(this.headerInfo.description);
  }


  /**
   * @return the headerInfo
   */
  public IXPDLElement.HeaderInfo getHeaderInfo() {
    return this.headerInfo;
  }


  /**
   * Package-private; lanes use it to find the Activities of this pool's process.
   */
  Element getProcessElement() {
    return processElement;
  }
}
