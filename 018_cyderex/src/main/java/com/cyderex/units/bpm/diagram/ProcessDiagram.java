/*
 * Lays out a process model's lanes and activities as pixel rectangles, then renders them into an
 * RGB image the first time it is requested. The constructor groups the diagram flow connectors by
 * target and by source activity and sorts each group by vertical position. It then computes every
 * bound and copies activity coordinates into the runtime ActivityInfo objects. One bounds map,
 * keyed by process, lane and activity, is shared with the figure classes that draw activities and
 * connectors, and those figures may add entries to it. Width and height are fixed once
 * construction finishes.
 */
package com.cyderex.units.bpm.diagram;

import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.math.NumberUtils;

/**
 * This class creates a diagram and exposes services to retrieve the figure
 * 
 */
public class ProcessDiagram {

	/**
	 * Orders connectors by the source's y plus lane index times 10000, so lanes sort in list
	 * order: a source at y 50 in lane 1 gives 10050 and sorts after y 900 in lane 0. A y of 10000
	 * or more would overlap the next lane's range.
	 */
	private static final Comparator FLOWCONNECTOR_SOURCE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			Activity s1 = ((FlowConnector) o1).getSource();
			Activity s2 = ((FlowConnector) o2).getSource();
			
			int y1 = s1.getY() + s1.getProcess().getLanes().indexOf(s1.getLane()) * 10000; 
			int y2 = s2.getY() + s2.getProcess().getLanes().indexOf(s2.getLane()) * 10000;
			return y1 - y2;
		}
	};

	/**
	 * Same ordering as the source comparator, applied to targets; it is used for the outgoing
	 * lists.
	 */
	private static final Comparator FLOWCONNECTOR_TARGET_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			Activity t1 = ((FlowConnector) o1).getTarget();
			Activity t2 = ((FlowConnector) o2).getTarget();
			
			int y1 = t1.getY() + t1.getProcess().getLanes().indexOf(t1.getLane()) * 10000; 
			int y2 = t2.getY() + t2.getProcess().getLanes().indexOf(t2.getLane()) * 10000;
			return y1 - y2;
		}
	};

	private com.cyderex.units.bpm.model.Process processModel;

	/**
	 * Maps the process, each Lane and each Activity to a Rectangle in final image pixels, and is
	 * shared with every figure drawn.
	 */
	private Map bounds;

	/**
	 * Connectors grouped under their target activity and sorted by source position; the outgoing
	 * map below is grouped by source and sorted by target position.
	 */
	private MultiValueMap incomingConnectors;

	private MultiValueMap outgoingConnectors;

	private DiagramConfiguration diagramConfig;

	/**
	 * ActivityInfo entries for activities that have diagram data, in lane then activity order.
	 */
	private List activityInfoList;

	/**
	 * Stays null until the first getBufferedImage call, then caches the rendered image.
	 */
	private BufferedImage bufferedImage;

	/**
	 * Maps each activity UUID to its ActivityInfo; activities without runtime data have no entry.
	 */
	private Map diagramData;

	private int width;

	private int height;

	/**
	 * Creates a new diagram from the passed data
	 * 
	 * @param processModel
	 *            the process model
	 * @param diagramData
	 *            the activity data for the diagram
	 * @param diagramConfig
	 *            the diagram configuration
	 */
	protected ProcessDiagram(com.cyderex.units.bpm.model.Process processModel, 
			Map diagramData, DiagramConfiguration diagramConfig) {
		super();
		this.processModel = processModel;
		this.diagramData = diagramData;
		this.diagramConfig = diagramConfig;
		this.bounds = new HashMap();
		this.incomingConnectors = new MultiValueMap();
		this.outgoingConnectors = new MultiValueMap();
		this.activityInfoList = new ArrayList();
		
		// MultiValueMap collects several connectors under the same activity key.
		Iterator iterator = processModel.getDiagramFlowConnectors().iterator();
		while(iterator.hasNext()) {
			FlowConnector flowConnector = (FlowConnector) iterator.next();
			this.incomingConnectors.put(flowConnector.getTarget(), flowConnector);
			this.outgoingConnectors.put(flowConnector.getSource(), flowConnector);
		}
		
		iterator = this.incomingConnectors.keySet().iterator();
		while(iterator.hasNext()) {
			Activity activityModel = (Activity) iterator.next();
			// The cast relies on MultiValueMap's default ArrayList collections; the list is sorted
			// in place, so the stored order changes.
			Collections.sort((List) this.incomingConnectors.getCollection(activityModel), FLOWCONNECTOR_SOURCE_COMPARATOR); 
		}
		
		iterator = this.outgoingConnectors.keySet().iterator();
		while(iterator.hasNext()) {
			Activity activityModel = (Activity) iterator.next();
			Collections.sort((List) this.outgoingConnectors.getCollection(activityModel), FLOWCONNECTOR_TARGET_COMPARATOR); 
		}
		
		// Bounds must exist before initGraphicsInfo, which reads each activity's rectangle.
		initBounds();
		initGraphicsInfo();
	}

	/** 
	 * Compute the maximum size needed to draw lanes and its activities.
	 */
	private Rectangle initBounds() {
		// A 1x1 image supplies a Graphics for font metrics before the real size is known.
		BufferedImage tempImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = tempImg.createGraphics();

		int width = 0;
		int totalHeight = 0; 
		Iterator iterator = this.processModel.getLanes().iterator();
		while(iterator.hasNext()) {
			Lane laneModel = (Lane) iterator.next();
			
			// Lanes are stacked at x 0, each starting at the sum of the heights above it: heights
			// 240 and 300 put the second lane at y 240 and give a total of 540.
			Rectangle bound = initBounds(0, totalHeight, laneModel, graphics);
			this.bounds.put(laneModel, bound);
			totalHeight += bound.height;
			width = Math.max(width, bound.width);
		}
		
		// Adds 10 pixels of slack, then gives every lane the widest lane's width so they line up.
		width += 10;
		Iterator boundsIterator = this.processModel.getLanes().iterator();
		while(boundsIterator.hasNext()) {
			((Rectangle) bounds.get(boundsIterator.next())).width = width;
		}
		
		// Left margin that reserves the column for the rotated pool and lane names; a container
		// font height of 15 gives 85.
		int deltaX = 40 + DiagramHelper.getHeightInPixels(this.diagramConfig.CONTAINER_FONT, graphics) * 3;
		Iterator labelIterator = this.processModel.getLanes().iterator();
		while(labelIterator.hasNext()) {
			Lane laneModel = (Lane) labelIterator.next();
		    Iterator activityIterator = laneModel.getActivities().iterator();
		    while(activityIterator.hasNext()) {
		    	Activity activityModel = (Activity) activityIterator.next();
		    	// Non-task shapes are only 31 wide, and their centred data label can overhang both
		    	// sides. Half the overhang must fit in the margin: a 200 px label becomes 220,
		    	// minus 31 gives a gap of 94, which raises deltaX from 85 to 94.
		    	if (!activityModel.getType().equals("task") &&
		    			!activityModel.getType().equals("subprocess")) {
			    	Rectangle bound = (Rectangle) this.bounds.get(activityModel);
		    		int nameWidth = getDataLabelSize(activityModel, graphics).width + 20;
			    	if (nameWidth > bound.width) {
			    		int gap = (nameWidth - bound.width) / 2;
			    		deltaX = Math.max(deltaX, gap);
			    	}
		    	}
		    }
		}
		
		// Shifts every activity right by the margin and widens each lane; lane x stays 0, so the
		// lane also covers the name column.
		if (deltaX > 0) {
			Iterator shiftIterator = this.processModel.getLanes().iterator();
			while(shiftIterator.hasNext()) {
				Lane laneModel = (Lane) shiftIterator.next();
			    Iterator activityIterator = laneModel.getActivities().iterator();
			    while(activityIterator.hasNext()) {
			    	((Rectangle) this.bounds.get(activityIterator.next())).x += deltaX;
			    }
			    ((Rectangle) this.bounds.get(laneModel)).width += deltaX; 
			}
		}

		// The pool rectangle is stored under the process model itself; its width equals the
		// widened lane width.
		Rectangle bound = new Rectangle(0, 0, width + deltaX, totalHeight);
		this.bounds.put(this.processModel, bound);
		
		this.width = bound.width;
		this.height = bound.height;
		
		graphics.dispose();
		return bound;
	}

	/**
	 * Computes the bounds for a passed lane.
	 */
	private Rectangle initBounds(int laneX, int laneY, 
			            		Lane laneModel, Graphics gr) {
		// Lanes are at least 200 tall. NumberUtils.toInt turns a missing or non-numeric gr:x or
		// gr:y into 0, and every y is pushed down by 10.
		int width = 0;
		int height = 200;
		
		Iterator iterator = laneModel.getActivities().iterator();
		while(iterator.hasNext()) {
			Activity activityModel = (Activity) iterator.next();
			List boundaryEvents = activityModel.getBoundaryEvents();
			
			int ax = NumberUtils.toInt(activityModel.getAttribute("gr:x"));
			int ay = NumberUtils.toInt(activityModel.getAttribute("gr:y")) + 10;
			int aWidth = 31;
			int aHeight = 31;

			// Tasks are sized by their name: at least 70 wide and 40 plus the wrapped text height
			// tall. Other types keep 31x31.
			if (activityModel.getType().equals("task") ||
					activityModel.getType().equals("subprocess")) {
				int nameWidth = DiagramHelper.getRowMaxWidthInPixels(activityModel.getName(), 
						this.diagramConfig.TASK_FONT, this.diagramConfig, gr);
				aWidth = Math.max(nameWidth + 20, 70);
				aHeight = 40 + DiagramHelper.getWrappedHeight(activityModel.getName(), 
						            this.diagramConfig.TASK_FONT, this.diagramConfig, gr);
			}
			// Boundary events sit along the bottom edge as 20 px circles, so four events need 4 *
			// 20 + 10 = 90 width.
			if (!boundaryEvents.isEmpty()) {
				aHeight += 6;
				aWidth = Math.max(aWidth, boundaryEvents.size() * 20 + 10);
			}
			
			Dimension dataLabelSize = getDataLabelSize(activityModel, gr);
			// The lane extent includes the data label drawn below each activity.
			width = Math.max(width, ax + Math.max(aWidth, dataLabelSize.width));
			height = Math.max(height, ay + aHeight + dataLabelSize.height);
			
			// Activity x does not yet include deltaX; the caller adds it afterwards.
			this.bounds.put(activityModel, new Rectangle(ax + laneX, ay + laneY, aWidth, aHeight));
		}
	    
		// A lane needs 4 px of height per character of its name, because the name is drawn
		// vertically.
		height = Math.max(height, laneModel.getName().length() * 4);
		
		return new Rectangle(laneX, laneY, width + 40, height + 40);
	}
	
	/**
	 * Measures the status and user text drawn under an activity; the result is 0x0 when there is
	 * no info or no instance. The status height counts twice, while the user string can only widen
	 * the label.
	 */
	private Dimension getDataLabelSize(Activity activityModel, Graphics gr) {
		int w = 0, h = 0;
		
		ActivityInfo activityInfo = (ActivityInfo) this.diagramData.get(activityModel.getUUID());
		if (activityInfo != null && activityInfo.getActivityInstance() != null) {
			String status = DiagramHelper.getStatusString(activityInfo);
			String user = DiagramHelper.getUserString(activityInfo);
			
			if (status != null) {
				h += DiagramHelper.getWrappedHeight(status, diagramConfig.TASK_FONT, diagramConfig, gr) * 2;
				w = DiagramHelper.getRowMaxWidthInPixels(status, diagramConfig.TASK_FONT, diagramConfig, gr);
			}
			if (user != null) {
				w = Math.max(DiagramHelper.getRowMaxWidthInPixels(user, diagramConfig.TASK_FONT, diagramConfig, gr), w);
			}
		}
		return new Dimension(w, h);
	}

	/**
	 * Create a list of {@link ActivityInfo} containing graphic details of
	 * executed activities in the current diagram.
	 */
	private void initGraphicsInfo() {
		// Copies each activity's final rectangle into its ActivityInfo, so callers of
		// getActivityInfoList get image coordinates.
		Iterator iterator = this.processModel.getLanes().iterator();
		while(iterator.hasNext()) {
			Lane laneModel = (Lane) iterator.next();
		    Iterator activityIterator = laneModel.getActivities().iterator();
		    while(activityIterator.hasNext()) {
		    	Activity activityModel = (Activity) activityIterator.next();
		    	ActivityInfo activityInfo = (ActivityInfo) this.diagramData.get(activityModel.getUUID());

		        if( activityInfo != null) {
		            this.activityInfoList.add(activityInfo);
					Rectangle rect = (Rectangle) this.bounds.get(activityModel);
					activityInfo.setCoords(rect.x, rect.y, rect.width, rect.height);
		        }
		    }
		}
	}
	
	/**
	 * The image is drawn at most once per instance, and later calls return the same object.
	 */
	public BufferedImage getBufferedImage() {
		if (this.bufferedImage == null) {
			Rectangle bound = (Rectangle) this.bounds.get(this.processModel);
			
			this.bufferedImage = new BufferedImage(bound.width, bound.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D gr = this.bufferedImage.createGraphics();
		    gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION,		    		
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		    gr.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
		    gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
		    gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		    gr.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		    gr.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		    gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			
			this.drawPool(this.processModel, gr);
			gr.dispose();
		}
		return this.bufferedImage;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}

	public com.cyderex.units.bpm.model.Process getProcessModel() {
		return this.processModel;
	}
	
	public List getActivityInfoList() {
		// The list is read-only, but the ActivityInfo objects it holds are the same ones passed
		// in.
		return ListUtils.unmodifiableList(this.activityInfoList);
	}
    
	/**
	 * Draw current process pool and its lanes
	 */
    private void drawPool(com.cyderex.units.bpm.model.Process processModel, Graphics2D gr) {
		// Lane fills and activities are drawn first, then connectors over them, then the divider
		// and the rotated names on top.
		Rectangle bound = (Rectangle) this.bounds.get(processModel);
		gr.setColor(Color.blue.darker());
		gr.setFont(this.diagramConfig.CONTAINER_FONT);
		gr.drawString(processModel.getName(), 5, 16);

		Iterator iterator = processModel.getLanes().iterator();
		while(iterator.hasNext()) {
			drawLane((Lane) iterator.next(), gr);
		}

        iterator = processModel.getDiagramFlowConnectors().iterator();
        while(iterator.hasNext()) {
        	FlowConnector fci = (FlowConnector) iterator.next();
        	FlowConnectorFigure figure = new FlowConnectorFigure(fci, 
        			this.diagramData, this.bounds, this.outgoingConnectors, this.incomingConnectors, gr);
        	figure.draw(this.diagramConfig);
        }
		
		gr.setFont(this.diagramConfig.CONTAINER_FONT);
		int nh = DiagramHelper.getHeightInPixels(this.diagramConfig.CONTAINER_FONT, gr);
		int nw = DiagramHelper.getRowMaxWidthInPixels(processModel.getName(), 
		        this.diagramConfig.CONTAINER_FONT, this.diagramConfig, gr);
		gr.setColor(Color.white);
		// The divider is two pixels wide, white then the lane foreground colour, placed two font
		// heights plus 5 from the pool's left edge.
		int vertLineX = bound.x + nh * 2 + 5;
		gr.drawLine(vertLineX - 1, 0, vertLineX - 1, bound.height);
		gr.setColor(this.diagramConfig.LANE_FG_COLOR);
		gr.drawLine(vertLineX, 0, vertLineX, bound.height);

		// Moves the origin to the vertical centre plus half the name width and rotates -90
		// degrees, so the centred name reads bottom to top. The rotate and translate are then
		// undone in reverse order to restore the transform.
		gr.translate(nh * 1.5f - 2, bound.y + bound.height / 2 + nw / 2);
		gr.rotate(-Math.PI / 2);
		gr.drawString(processModel.getName(), 0, 0);
		gr.rotate(Math.PI / 2);
		gr.translate(-nh * 1.5f + 2, -bound.y - bound.height / 2 - nw / 2);

		iterator = processModel.getLanes().iterator();
		while(iterator.hasNext()) {
		    Lane laneModel = (Lane) iterator.next();
			bound = (Rectangle) this.bounds.get(laneModel);

		    nw = DiagramHelper.getRowMaxWidthInPixels(laneModel.getName(), 
		            this.diagramConfig.CONTAINER_FONT, this.diagramConfig, gr);
		    // Each lane name is centred in its own lane at 2.5 font heights, on a strip of the
		    // lane background colour.
		    gr.translate(nh * 2.5f, bound.y + bound.height / 2 + nw / 2);
		    gr.rotate(-Math.PI / 2);
		    gr.setColor(this.diagramConfig.LANE_BG_COLOR);
			gr.fillRect(-10, -nh / 2 + 1, nw + 20, 5);
		    gr.setColor(this.diagramConfig.LANE_NAME_COLOR);
		    gr.drawString(laneModel.getName(), 0, 0);
		    gr.rotate(Math.PI / 2);
		    gr.translate(-nh * 2.5f, -bound.y - bound.height / 2 - nw / 2);
		}
	}
    
    /**
     * Called from drawPool, draw current lane and its activities
     */
	private void drawLane(Lane laneModel, Graphics2D gr) {
		Rectangle bound = (Rectangle) this.bounds.get(laneModel);
		gr.setColor(this.diagramConfig.LANE_BG_COLOR);
		gr.fillRect(bound.x, bound.y, bound.width, bound.height);

		int nh = DiagramHelper.getHeightInPixels(this.diagramConfig.CONTAINER_FONT, gr);
		// Lane content starts to the right of the name column.
		int laneX = bound.x + nh * 2 + 6;

		// An active lane fades over two font heights from the normal to the active colour, then
		// fills the rest solidly.
		if (isLaneActive(laneModel)) {
			GradientPaint gradient = new GradientPaint(laneX, bound.y,
					this.diagramConfig.LANE_BG_COLOR, laneX + nh * 2, bound.y, 
					this.diagramConfig.LANE_ACTIVE_BG_COLOR);
			gr.setPaint(gradient);
			gr.fillRect(laneX, bound.y, nh * 2, bound.height);

			gr.setPaint(null);
			gr.setColor(this.diagramConfig.LANE_ACTIVE_BG_COLOR);
			gr.fillRect(laneX + nh * 2, bound.y, bound.width - nh * 2, bound.height);
		}

		// The separator is drawn only between lanes, never above the first one.
		if (laneModel.getProcess().getLanes().indexOf(laneModel) > 0) {
			gr.setColor(Color.white);
			gr.drawLine(laneX, bound.y - 1, bound.width, bound.y - 1);
			gr.setColor(this.diagramConfig.LANE_FG_COLOR);
			gr.drawLine(laneX, bound.y, bound.width, bound.y);
		}
		
		Iterator iterator = laneModel.getActivities().iterator();
		while(iterator.hasNext()) {
			Activity activityModel = (Activity) iterator.next();
			// The figure receives whatever diagramData holds for this UUID.
			ActivityInfo activityInfo = (ActivityInfo) this.diagramData.get(activityModel.getUUID());

			if (activityModel.getType().equals("task") ||
					activityModel.getType().equals("subprocess")) {
				new TaskFigure(activityInfo, this.bounds, gr).draw(this.diagramConfig);
			} else {
				new ActivityFigure(activityInfo, this.bounds, gr).draw(this.diagramConfig);
			}
		}
	}
	
	/**
	 * Returns true if lane has an active or a ready activity
	 */
	private boolean isLaneActive(Lane lane) {
		// A process with a single lane is never highlighted.
		if (lane.getProcess().getLanes().size() == 1)
			return false;

		Iterator iterator = lane.getActivities().iterator();
		while(iterator.hasNext()) {
			Activity activityModel = (Activity) iterator.next();
			ActivityInfo activityInfo = (ActivityInfo) this.diagramData.get(activityModel.getUUID());
			if (activityInfo != null && 
					activityInfo.getActivityInstance() != null && 
					("ready".equals(activityInfo.getStatus()) || 
					 "active".equals(activityInfo.getStatus()))) {
				return true;
			}
		}
		return false;
	}
}
