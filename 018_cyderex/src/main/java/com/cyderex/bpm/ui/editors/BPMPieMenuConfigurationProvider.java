/*
 * Builds the radial tool menus shown over elements in the process diagram editor. When the class
 * loads, a static table maps each element's public type to the constructor of one menu
 * configuration class. getPieMenuConfiguration looks up the element's public type in that table
 * and builds a new configuration through reflection. Each configuration constructor adds tool
 * items in a fixed order; each item pairs a connection-creation command, a tool entry, an icon and
 * an optional shaped region. Activating an item starts a connection tool: the user clicks a
 * target, and the command draws a connector from the menu's element, in some cases also creating a
 * new element inside the clicked target.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IComplexGateway;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndCancel;
import com.cyderex.bpm.model.IEndCompensation;
import com.cyderex.bpm.model.IEndError;
import com.cyderex.bpm.model.IEndEvent;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndMultiple;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IEndTerminate;
import com.cyderex.bpm.model.IExclusiveEventGateway;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.bpm.model.IIntermediateCatchingCancel;
import com.cyderex.bpm.model.IIntermediateCatchingCompensation;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingError;
import com.cyderex.bpm.model.IIntermediateCatchingLink;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMultiple;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.bpm.model.IIntermediateThrowingCompensation;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingMultiple;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartMultiple;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.commands.AddEndEventCommand;
import com.cyderex.bpm.ui.commands.AddExclusiveGatewayCommand;
import com.cyderex.bpm.ui.commands.AddFlowConnectorCommand;
import com.cyderex.bpm.ui.commands.AddFlowConnectorCreatingTargetElementCommand;
import com.cyderex.bpm.ui.commands.AddIntermediateThrowingEventCommand;
import com.cyderex.bpm.ui.commands.AddMessageFlowCommand;
import com.cyderex.bpm.ui.commands.AddMessageFlowCreatingTargetElementCommand;
import com.cyderex.bpm.ui.commands.AddUserTaskCommand;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractAddConnectorCreatingTargetElementCommand;
import com.cyderex.commons.mf.ui.commands.IMFCreationCommandHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFPieMenuControl;
import com.cyderex.commons.mf.ui.editors.MFPieMenuItem;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.swt.MFRegionProvider;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Tool;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Region;

/**
 * Holds no instance state; every lookup reads the shared read-only CONSTRUCTORS table, so one
 * provider instance can serve any number of edit parts.
 */
public final class BPMPieMenuConfigurationProvider
    implements
      MFPieMenuControl.PieMenuConfigurationProvider {

  /**
   * Base class for a {@link PieMenuConfiguration} for Business Process
   * Management Editors
   */
  abstract static class BPMPieMenuConfiguration
      extends
        MFPieMenuControl.PieMenuConfiguration {

    /**
     * One action instance shared by every BPM configuration, created when this nested class is
     * first initialized.
     */
    private static final MFPieMenuItem.OpenPropertyAction OPEN_PROPERTY_ACTION = new BPMOpenPropertyAction();

    /**
     * Initialize instance with specific {@link #BORDER_LINE_COLOR} and
     * {@link #BORDER_FILL_COLOR}
     * 
     * @param borderLineColor
     * @param borderFillColor
     * @param element
     * @param regionProvider
     */
    public BPMPieMenuConfiguration(final Color borderLineColor,
        final Color borderFillColor, final IMFElement element,
        final MFRegionProvider regionProvider, final MFGraphEditor graphEditor) {
      super(borderLineColor, borderFillColor, element, graphEditor);
    }

    /** {@inheritDoc} */
    @Override
    public double getMinimumRequiredZoomForPieMenu() {
      // Fixed value handed to the base pie menu control. Because it sits just above 0.5, a zoom of
      // exactly 50% falls below it.
      return 0.51;
    }

    /**
     * Add Exclusive Gateway Tool
     * 
     * @param regionProvider
     */
    protected void addCreateExclusiveGatewayTool(
        final MFRegionProvider regionProvider) {
      final MFGraphEditor graphEditor = getGraphEditor();
      // The command draws a flow connector from this menu's element and also creates a gateway.
      // Its label is read back later by createMFConnectionCreationToolEntry to build the entry's
      // texts and, when no helper exists, its id.
      final AbstractAddConnectorCreatingTargetElementCommand cmd = new AddFlowConnectorCreatingTargetElementCommand(
          "Exclusive Gateway", getModelId());
      // computeParent only runs when the command executes, after the user has clicked a target, so
      // getTargetModel names the clicked element and the new gateway is created inside it.
      // Capturing cmd works because it is a final local assigned before this helper is built.
      cmd.setCreationCommandHelper(new AddExclusiveGatewayCommand(getModelId()) {
        @Override
        protected IMFElement computeParent() {
          return cmd.getTargetModel();
        }
      });
      // The editor goes onto this single command object, which the entry's factory later returns
      // unchanged.
      cmd.setEditor(graphEditor);
      final MFConnectionCreationToolEntry toolEntry = createMFConnectionCreationToolEntry(cmd);
      final Region region = regionProvider.getRegion();
      // Adds the diamond polygon to the provider's region, so this item's outline follows the
      // gateway shape instead of the full control square.
      region.add(GATEWAY_DIAMOND);
      addItem(toolEntry, BPMImages
          .get(BPMImages.Key.TOOL_SMALL_EXCLUSIVE_GATEWAY), region);
    }

    /**
     * Add Intermediate Throwing Event Tool
     * 
     * @param regionProvider
     */
    protected void addCreateIntermediateThrowingEventTool(
        final MFRegionProvider regionProvider) {
      final MFGraphEditor graphEditor = getGraphEditor();
      // Same wiring as the gateway tool, but the helper creates an intermediate throwing event
      // inside the clicked target.
      final AbstractAddConnectorCreatingTargetElementCommand cmd = new AddFlowConnectorCreatingTargetElementCommand(
          "Intermediate Throwing Event", getModelId());
      cmd.setCreationCommandHelper(new AddIntermediateThrowingEventCommand(
          getModelId()) {

        /** {@inheritDoc} */
        @Override
        protected IMFElement computeParent() {
          return cmd.getTargetModel();
        }
      });
      cmd.setEditor(graphEditor);
      final MFConnectionCreationToolEntry toolEntry = createMFConnectionCreationToolEntry(cmd);
      final Region region = regionProvider.getRegion();
      // Event items get the circular outline.
      region.add(EVENT_CIRCLE);
      addItem(toolEntry, BPMImages
          .get(BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_EVENT), region);
    }

    /**
     * Add End Event Tool
     * 
     * @param regionProvider
     */
    protected void addCreateEndEventTool(final MFRegionProvider regionProvider) {
      final MFGraphEditor graphEditor = getGraphEditor();
      // Same pattern again: a flow connector plus a new end event whose parent is the clicked
      // target.
      final AbstractAddConnectorCreatingTargetElementCommand cmd = new AddFlowConnectorCreatingTargetElementCommand(
          "End Event", getModelId());
      cmd.setCreationCommandHelper(new AddEndEventCommand(getModelId()) {
        @Override
        protected IMFElement computeParent() {
          return cmd.getTargetModel();
        }
      });
      cmd.setEditor(graphEditor);
      final MFConnectionCreationToolEntry toolEntry = createMFConnectionCreationToolEntry(cmd);
      final Region region = regionProvider.getRegion();
      region.add(EVENT_CIRCLE);
      addItem(toolEntry, BPMImages.get(BPMImages.Key.TOOL_SMALL_END_EVENT),
          region);
    }

    /**
     * Add User Task Tool
     * 
     * @param regionProvider
     */
    protected void addCreateUserTaskTool(final MFRegionProvider regionProvider) {
      final MFGraphEditor graphEditor = getGraphEditor();
      // Same pattern for a new user task created inside the clicked target.
      final AbstractAddConnectorCreatingTargetElementCommand cmd = new AddFlowConnectorCreatingTargetElementCommand(
          "User Task", getModelId());
      cmd.setCreationCommandHelper(new AddUserTaskCommand(getModelId()) {

        /** {@inheritDoc} */
        @Override
        protected IMFElement computeParent() {
          return cmd.getTargetModel();
        }
      });
      cmd.setEditor(graphEditor);
      final MFConnectionCreationToolEntry toolEntry = createMFConnectionCreationToolEntry(cmd);
      final Region region = regionProvider.getRegion();
      // Task items use the rectangle-with-cut-corners outline rather than the circle or the
      // diamond.
      region.add(TASK_POLYLINE);
      addItem(toolEntry, BPMImages.get(BPMImages.Key.USER_TASK), region);
    }

    /**
     * Add Flow Connector Tool
     * 
     * @param regionProvider
     */
    protected void addCreateFlowConnectorTool(
        final MFRegionProvider regionProvider) {
      final MFGraphEditor graphEditor = getGraphEditor();
      // Unlike the tools above, no creation helper is set here. The only override is
      // computeCanComplete, so the connection completes only on a target that
      // AddFlowConnectorCommand.canComplete accepts for the given source.
      final AbstractAddConnectorCreatingTargetElementCommand cmd = new AddFlowConnectorCreatingTargetElementCommand(
          "Sequence Flow", getModelId()) {

        /** {@inheritDoc} */
        @Override
        protected boolean computeCanComplete(IMFElement sourceModel,
            IMFElement targetModel) {
          return AddFlowConnectorCommand.canComplete(sourceModel, targetModel);
        }
      };
      cmd.setEditor(graphEditor);
      final MFConnectionCreationToolEntry toolEntry = createMFConnectionCreationToolEntry(cmd);
      // A null region means this class adds no custom outline for the plain connector item;
      // regionProvider is not read in this method.
      addItem(toolEntry, BPMImages.get(BPMImages.Key.TOOL_SMALL_FLOW_CONNECTOR),
          null);
    }

    /**
     * Add Message Flow Tool
     * 
     * @param regionProvider
     */
    protected void addCreateMessageFlowTool(
        final MFRegionProvider regionProvider) {
      final MFGraphEditor graphEditor = getGraphEditor();
      // Same shape as the sequence-flow tool, but built on the message-flow command. Completion is
      // decided by AddMessageFlowCommand.canComplete.
      final AbstractAddConnectorCreatingTargetElementCommand cmd = new AddMessageFlowCreatingTargetElementCommand(
          "Message Flow", getModelId()) {

        /** {@inheritDoc} */
        @Override
        protected boolean computeCanComplete(IMFElement sourceModel,
            IMFElement targetModel) {
          return AddMessageFlowCommand.canComplete(sourceModel, targetModel);
        }
      };
      cmd.setEditor(graphEditor);
      final MFConnectionCreationToolEntry toolEntry = createMFConnectionCreationToolEntry(cmd);
      addItem(toolEntry, BPMImages
          .get(BPMImages.Key.TOOL_SMALL_MESSAGE_FLOW), null);
    }

    /**
     * BPM pie menus have no open-property button.
     */
    protected void addOpenPropertyButton(MFRegionProvider regionProvider,
        IMFElement element) {
    }

  }

  /**
   * Wraps one prepared command in a palette-style entry whose tool, once started, lets the user
   * pick the connection's target.
   */
  private static final MFConnectionCreationToolEntry createMFConnectionCreationToolEntry(
      final AbstractAddConnectorCreatingTargetElementCommand cmd) {
    final String elementLabel = cmd.getElementLabel();
    final IMFCreationCommandHelper creationCommandHelper = cmd
        .getCreationCommandHelper();
    // When a helper is present, its runtime class name forms the id. The helpers above are
    // anonymous subclasses, so that name has a form such as
    // BPMPieMenuConfigurationProvider$BPMPieMenuConfiguration$1, and the id becomes that name plus
    // "WithFlowConnector". A command whose getCreationCommandHelper returns null uses its label
    // instead, for example "Sequence FlowWithFlowConnector".
    final String creationCommandHelperName = (creationCommandHelper != null) ? creationCommandHelper
        .getClass().getName()
        : elementLabel;
    final MFConnectionCreationToolEntry toolEntry = new MFConnectionCreationToolEntry(
        creationCommandHelperName + "WithFlowConnector", elementLabel, //$NON-NLS-1$
        elementLabel, new CreationFactory() {

          /** {@inheritDoc} */
          public Object getNewObject() {
            // The factory returns the same command object each time it is asked, rather than
            // building a new one per connection.
            return cmd;
          }

          /** {@inheritDoc} */
          public Object getObjectType() {
            return AddFlowConnectorCreatingTargetElementCommand.class;
          }
        }, null, null) {

      /** {@inheritDoc} */
      @Override
      public Tool createTool() {
        // Each activation builds a new tool. The source status text is empty and the target text
        // prompts for a click. Unload-when-finished makes GEF drop this tool after one completed
        // connection, so the previous tool becomes active again.
        final MFConnectionCreationTool tool = new BPMConnectionCreationTool("",
            "Click on the target element - Press ESC to cancel");
        tool.setProperties(getToolProperties());
        tool.setUnloadWhenFinished(true);
        return tool;
      }
    };
    return toolEntry;
  }

  /**
   * Custom {@link MFConnectionCreationTool}
   * 
   * 
   */
  private static final class BPMConnectionCreationTool
      extends
        MFConnectionCreationTool {

    /**
     * @param sourceStatusMessage
     * @param targetStatusMessage
     */
    public BPMConnectionCreationTool(String sourceStatusMessage,
        String targetStatusMessage) {
      // Only passes the two status messages through; all targeting changes live in
      // retrieveEditPart.
      super(sourceStatusMessage, targetStatusMessage);
    }

    /** {@inheritDoc} */
    @Override
    protected EditPart retrieveEditPart() {
      if ("2".equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
        return super.retrieveEditPart();
      }
      // Performs the usual GEF lookup by hand: the part under the pointer, skipping the exclusion
      // set and honouring the targeting condition, so the result can be inspected before it is
      // returned.
      Collection<?> exclusionSet = getExclusionSet();
      EditPartViewer.Conditional targetingConditional = getTargetingConditional();
      Point location = getLocation();
      EditPart editPart = getCurrentViewer().findObjectAtExcluding(location,
          exclusionSet, targetingConditional);
      // A null or non-graphical result has no model to check and is returned as found.
      if (!(editPart instanceof GraphicalEditPart)) {
        return editPart;
      }
      GraphicalEditPart graphicalEditPart = (GraphicalEditPart) editPart;
      Object obj = graphicalEditPart.getModel();
      // Any model other than the project itself is a real target and is used directly.
      if (!(obj instanceof IBPMProject)) {
        return editPart;
      }
      // Over the project background: retry near the left edge on the same row
      location = location.getCopy();
      // For a pointer at (400, 120) the second probe is at (10, 120). A graphical part found there
      // replaces the project as the target; otherwise the project part from the first probe is
      // kept.
      location.x = 10;
      EditPart newEditPart = getCurrentViewer().findObjectAtExcluding(location,
          exclusionSet, targetingConditional);
      if (newEditPart instanceof GraphicalEditPart) {
        return newEditPart;
      }
      return editPart;
    }
  }

  /**
   * Task
   */
  private static final class TaskPieMenuConfiguration
      extends
        BPMPieMenuConfiguration {

    /**
     * Shared by all task menus and passed to the base as the border line and fill colors.
     */
    private static final Color LINE_COLOR = new Color(null, 128, 155, 224);
    private static final Color FILL_COLOR = new Color(null, 211, 221, 246);

    /**
     * Initializes instance with specific {@link #BORDER_LINE_COLOR} and
     * {@link #BORDER_FILL_COLOR}
     * 
     * @param element
     * @param regionProvider
     */
    public TaskPieMenuConfiguration(final IMFElement element,
        final MFRegionProvider regionProvider,
        final MFGraphEditor graphEditor) {
      super(LINE_COLOR, FILL_COLOR, element, regionProvider, graphEditor);

      // Items are added in this order: user task, gateway, intermediate throwing event, end event,
      // then plain connector. The open-property call adds nothing, because the base class
      // overrides it with an empty body.
      addCreateUserTaskTool(regionProvider);
      addCreateExclusiveGatewayTool(regionProvider);
      addCreateIntermediateThrowingEventTool(regionProvider);
      addCreateEndEventTool(regionProvider);
      addCreateFlowConnectorTool(regionProvider);
      addOpenPropertyButton(regionProvider, element);

    }
  }

  /**
   * Start Event
   */
  private static final class StartEventPieMenuConfiguration
      extends
        BPMPieMenuConfiguration {

    /**
     * Green border colors shared by every start-event menu.
     */
    private static final Color LINE_COLOR = new Color(null, 124, 206, 124);
    private static final Color FILL_COLOR = new Color(null, 214, 238, 222);

    /**
     * Initialize instance with specific {@link #BORDER_LINE_COLOR} and
     * {@link #BORDER_FILL_COLOR}
     * 
     * @param element
     * @param regionProvider
     */
    public StartEventPieMenuConfiguration(final IMFElement element,
        final MFRegionProvider regionProvider,
        final MFGraphEditor graphEditor) {
      super(LINE_COLOR, FILL_COLOR, element, regionProvider, graphEditor);

      // Start events get the same tools as tasks except the end-event tool.
      addCreateUserTaskTool(regionProvider);
      addCreateExclusiveGatewayTool(regionProvider);
      addCreateIntermediateThrowingEventTool(regionProvider);
      addCreateFlowConnectorTool(regionProvider);
      addOpenPropertyButton(regionProvider, element);

    }
  }

  /**
   * Intermediate Event
   */
  private static final class IntermediateEventPieMenuConfiguration
      extends
        BPMPieMenuConfiguration {

    /**
     * Amber colors, reused as-is by the intermediate throwing message menu.
     */
    private static final Color LINE_COLOR = new Color(null, 236, 183, 0);
    private static final Color FILL_COLOR = new Color(null, 255, 217, 85);

    /**
     * @param element
     * @param regionProvider
     */
    public IntermediateEventPieMenuConfiguration(final IMFElement element,
        final MFRegionProvider regionProvider,
        final MFGraphEditor graphEditor) {
      super(LINE_COLOR, FILL_COLOR, element, regionProvider, graphEditor);

      // Same five tools as the task menu, in the same order.
      addCreateUserTaskTool(regionProvider);
      addCreateExclusiveGatewayTool(regionProvider);
      addCreateIntermediateThrowingEventTool(regionProvider);
      addCreateEndEventTool(regionProvider);
      addCreateFlowConnectorTool(regionProvider);
      addOpenPropertyButton(regionProvider, element);

    }
  }

  /**
   * Intermediate Throwing Message Event
   */
  private static final class IntermediateThrowingMessageEventPieMenuConfiguration
      extends
        BPMPieMenuConfiguration {

    /**
     * @param element
     * @param regionProvider
     */
    public IntermediateThrowingMessageEventPieMenuConfiguration(
        final IMFElement element, final MFRegionProvider regionProvider,
        final MFGraphEditor graphEditor) {
      // Reuses the intermediate event colors so both menus share one look and one pair of Color
      // objects.
      super(IntermediateEventPieMenuConfiguration.LINE_COLOR,
          IntermediateEventPieMenuConfiguration.FILL_COLOR, element,
          regionProvider, graphEditor);

      addCreateUserTaskTool(regionProvider);
      addCreateExclusiveGatewayTool(regionProvider);
      addCreateIntermediateThrowingEventTool(regionProvider);
      addCreateEndEventTool(regionProvider);
      addCreateFlowConnectorTool(regionProvider);
      // The message-flow tool is the only difference from the plain intermediate event menu; it is
      // added last.
      addCreateMessageFlowTool(regionProvider);
      addOpenPropertyButton(regionProvider, element);

    }
  }

  /**
   * End Event
   */
  private static final class EndEventPieMenuConfiguration
      extends
        BPMPieMenuConfiguration {

    /**
     * Red border colors shared by end-event menus, and borrowed by the end message menu.
     */
    private static final Color LINE_COLOR = new Color(null, 255, 0, 0);
    private static final Color FILL_COLOR = new Color(null, 255, 128, 128);

    /**
     * Constructor
     * 
     * @param element
     */
    public EndEventPieMenuConfiguration(final IMFElement element,
        final MFRegionProvider regionProvider,
        final MFGraphEditor graphEditor) {
      super(LINE_COLOR, FILL_COLOR, element, regionProvider, graphEditor);
      // The base makes this call a no-op, so a menu built here carries no items from this class.
      addOpenPropertyButton(regionProvider, element);
    }
  }

  /**
   * End Message Event
   */
  private static final class EndMessageEventPieMenuConfiguration
      extends
        BPMPieMenuConfiguration {

    /**
     * Constructor
     * 
     * @param element
     */
    public EndMessageEventPieMenuConfiguration(final IMFElement element,
        final MFRegionProvider regionProvider,
        final MFGraphEditor graphEditor) {
      // Borrows the end event colors.
      super(EndEventPieMenuConfiguration.LINE_COLOR,
          EndEventPieMenuConfiguration.FILL_COLOR, element, regionProvider, graphEditor);
      // Message flow is the only tool an end message event offers.
      addCreateMessageFlowTool(regionProvider);
      addOpenPropertyButton(regionProvider, element);
    }
  }

  /**
   * Gateway
   */
  private static final class GatewayPieMenuConfiguration
      extends
        BPMPieMenuConfiguration {

    /**
     * Same RGB values as the intermediate event colors, but held as separate Color objects.
     */
    private static final Color LINE_COLOR = new Color(null, 236, 183, 0);
    private static final Color FILL_COLOR = new Color(null, 255, 217, 85);

    /**
     * @param element
     * @param regionProvider
     */
    public GatewayPieMenuConfiguration(final IMFElement element,
        final MFRegionProvider regionProvider,
        final MFGraphEditor graphEditor) {
      super(LINE_COLOR, FILL_COLOR, element, regionProvider, graphEditor);

      addCreateUserTaskTool(regionProvider);
      addCreateExclusiveGatewayTool(regionProvider);
      addCreateIntermediateThrowingEventTool(regionProvider);
      addCreateEndEventTool(regionProvider);
      addCreateFlowConnectorTool(regionProvider);
      addOpenPropertyButton(regionProvider, element);

    }
  }

  /**
   * Corner points of a 20 by 18 rectangle, stored as x,y pairs starting at the origin.
   */
  private static final int[] OPEN_PROPERTY_DIALOG = new int[] {0, 0, 20, 0,
      20, 18, 0, 18};

  /**
   * Point array built by MFRegionProvider.circle from half of the control width. It serves as the
   * outline for both event tools.
   */
  private static final int[] EVENT_CIRCLE = MFRegionProvider.circle(
      (MFPieMenuItem.CONTROL_SIZE.x / 2) + 1, MFPieMenuItem.CONTROL_SIZE.x / 2,
      MFPieMenuItem.CONTROL_SIZE.x / 2);

  /**
   * The four edge midpoints of the control box, as x,y pairs. For a 24 by 24 control they are
   * (12,0), (24,12), (12,24) and (0,12), which form a diamond.
   */
  private static final int[] GATEWAY_DIAMOND = new int[] {
      MFPieMenuItem.CONTROL_SIZE.x / 2, 0, MFPieMenuItem.CONTROL_SIZE.x,
      MFPieMenuItem.CONTROL_SIZE.y / 2, MFPieMenuItem.CONTROL_SIZE.x / 2,
      MFPieMenuItem.CONTROL_SIZE.y, 0, MFPieMenuItem.CONTROL_SIZE.y / 2};

  /**
   * Eight x,y pairs tracing a rectangle inset by one to three pixels, with each corner cut
   * diagonally. The last pair, (1,3), sits next to the first, (2,3), so the outline closes.
   */
  private static final int[] TASK_POLYLINE = new int[] {
      2,
      3, //
      MFPieMenuItem.CONTROL_SIZE.x - 2, 3, //
      MFPieMenuItem.CONTROL_SIZE.x,
      4,//
      MFPieMenuItem.CONTROL_SIZE.x,
      MFPieMenuItem.CONTROL_SIZE.y - 3,//
      MFPieMenuItem.CONTROL_SIZE.x - 2,
      MFPieMenuItem.CONTROL_SIZE.y - 2,//
      2, MFPieMenuItem.CONTROL_SIZE.y - 2, //
      1, MFPieMenuItem.CONTROL_SIZE.y - 3, //
      1, 3//
  };

  /**
   * Store all the {@link PieMenuConfiguration} {@link Constructor} by
   * {@link IMFElement#getPublicType()}
   */
  private static final Map<Class<? extends IMFElement>, Constructor<? extends MFPieMenuControl.PieMenuConfiguration>> CONSTRUCTORS;

  /**
   * Custom {@link OpenPropertyAction} for BPM Dialogs
   */
  private static final class BPMOpenPropertyAction
      extends
        MFPieMenuItem.OpenPropertyAction {

    /**
     * Loaded once, when this class initializes.
     */
    private static final Image IMAGE = BPMImages
        .get(BPMImages.Key.OPEN_PROPERTY_DIALOG);

    /** {@inheritDoc} */
    @Override
    protected void execute(IMFElement element) {
      // Writes the element's display label to the debug trace before the dialog opens.
      MFDebugHelper.printOutTraceLine("Show property dialog on\n"
          + BPMElementLabelProvider.INSTANCE.getText(element));
      // Opens an information dialog parented to the active workbench shell.
      MessageDialog.openInformation(MFUIPlugin.getActiveWorkbenchShell(),
          "Property Dialog", "Work In Progress ... ");
    }
  }

  static {

    /**
     * Building constructors for each {@link PieMenuConfiguration}
     */
    final Map<Class<? extends IMFElement>, Constructor<? extends MFPieMenuControl.PieMenuConfiguration>> constructors = new HashMap<Class<? extends IMFElement>, Constructor<? extends MFPieMenuControl.PieMenuConfiguration>>();

    // All registrations share one try block. If one throws, the later ones are skipped and only
    // the earlier entries stay in the table; the error is logged and class loading still
    // completes.
    try {
      // One task configuration serves plain tasks and both subprocess types.
      register(ITask.class, TaskPieMenuConfiguration.class, constructors);
      register(ISubprocess.class, TaskPieMenuConfiguration.class, constructors);
      register(IEmbeddedSubprocess.class, TaskPieMenuConfiguration.class,
          constructors);

      // Every gateway type shares one configuration; none is set apart by type.
      register(IExclusiveGateway.class, GatewayPieMenuConfiguration.class,
          constructors);
      register(IInclusiveGateway.class, GatewayPieMenuConfiguration.class,
          constructors);
      register(IParallelGateway.class, GatewayPieMenuConfiguration.class,
          constructors);
      register(IComplexGateway.class, GatewayPieMenuConfiguration.class,
          constructors);
      register(IExclusiveEventGateway.class, GatewayPieMenuConfiguration.class,
          constructors);

      // Every start type shares the start-event menu.
      register(IStartEvent.class, StartEventPieMenuConfiguration.class,
          constructors);
      register(IStartSignal.class, StartEventPieMenuConfiguration.class,
          constructors);
      register(IStartMessage.class, StartEventPieMenuConfiguration.class,
          constructors);
      register(IStartTimer.class, StartEventPieMenuConfiguration.class,
          constructors);
      register(IStartConditional.class, StartEventPieMenuConfiguration.class,
          constructors);
      register(IStartMultiple.class, StartEventPieMenuConfiguration.class,
          constructors);

      register(IEndEvent.class, EndEventPieMenuConfiguration.class,
          constructors);
      register(IEndCancel.class, EndEventPieMenuConfiguration.class,
          constructors);
      register(IEndCompensation.class, EndEventPieMenuConfiguration.class,
          constructors);
      register(IEndError.class, EndEventPieMenuConfiguration.class,
          constructors);
      // Among the end types, only IEndMessage maps to a different class; the others get the empty
      // end-event menu.
      register(IEndMessage.class, EndMessageEventPieMenuConfiguration.class,
          constructors);
      register(IEndMultiple.class, EndEventPieMenuConfiguration.class,
          constructors);
      register(IEndSignal.class, EndEventPieMenuConfiguration.class,
          constructors);
      register(IEndTerminate.class, EndEventPieMenuConfiguration.class,
          constructors);

      // Catching and throwing intermediate types share one menu, except for the throwing message
      // type below.
      register(IIntermediateEvent.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingCancel.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingCompensation.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingConditional.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingError.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingLink.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingMessage.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingMultiple.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingSignal.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateCatchingTimer.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateThrowingCompensation.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateThrowingLink.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      // The throwing message type is the only intermediate type whose menu adds message flow.
      register(IIntermediateThrowingMessage.class,
          IntermediateThrowingMessageEventPieMenuConfiguration.class,
          constructors);
      register(IIntermediateThrowingMultiple.class,
          IntermediateEventPieMenuConfiguration.class, constructors);
      register(IIntermediateThrowingSignal.class,
          IntermediateEventPieMenuConfiguration.class, constructors);

    } catch (final Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
    }
    // Wrapped read-only, so nothing can change the table after initialization.
    CONSTRUCTORS = Collections.unmodifiableMap(constructors);
  }

  /**
   * Any NoSuchMethodException or SecurityException from getConstructor propagates to the static
   * initializer's single catch block.
   */
  private static final void register(
      final Class<? extends IMFElement> publicType,
      final Class<? extends MFPieMenuControl.PieMenuConfiguration> configurationType,
      final Map<Class<? extends IMFElement>, Constructor<? extends MFPieMenuControl.PieMenuConfiguration>> map)
      throws Throwable {
    // The configuration class needs a public constructor taking exactly (IMFElement,
    // MFRegionProvider, MFGraphEditor); otherwise getConstructor throws. Registering the same public type twice
    // keeps the last constructor.
    map
        .put(
            publicType,
            configurationType.getConstructor(new Class<?>[] {IMFElement.class,
                MFRegionProvider.class, MFGraphEditor.class}));
  }

  /** {@inheritDoc} */
  public MFPieMenuControl.PieMenuConfiguration getPieMenuConfiguration(
      final GraphicalEditPart editPart,
      final MFRegionProvider regionProvider, final MFGraphEditor mfGraphEditor) {
    // A null edit part is treated like a non-element model, and no menu is built.
    final Object model = (editPart != null) ? editPart.getModel() : null;
    if (!(model instanceof IMFElement)) {
      return null;
    }
    final IMFElement element = (IMFElement) model;
    // The public type is the table key. Lookup matches the Class exactly, so a type that is not
    // registered itself gets no menu, even if a registered type is its supertype.
    final Class<? extends IMFElement> publicType = element.getPublicType();
    if (publicType == null) {
      return null;
    }
    // For an element whose public type is IStartTimer, this returns the
    // StartEventPieMenuConfiguration constructor.
    final Constructor<? extends MFPieMenuControl.PieMenuConfiguration> constructor = CONSTRUCTORS
        .get(publicType);
    if (constructor == null) {
      return null;
    }
    try {
      // Arguments follow the parameter order fixed in register. Exceptions thrown inside a
      // configuration constructor arrive wrapped by reflection; they are logged, and null is
      // returned, so the caller shows no menu.
      return constructor
          .newInstance(element, regionProvider, mfGraphEditor);
    } catch (final Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
    }
    return null;
  }

}
