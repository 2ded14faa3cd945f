/*
 * Draws a task or subprocess activity as a rounded rectangle, using the rectangle stored under the
 * activity in the shared bounds map. Tasks also get an execution-type icon, and boundary events
 * appear as circles along the bottom edge. When the activity has a runtime instance, a
 * status-coloured halo surrounds the shape and status, timestamp and user text appear beneath it.
 * Colours come from the configuration unless the activity has a gr:color attribute.
 */
package com.cyderex.units.bpm.diagram;

import com.cyderex.units.bpm.model.BoundaryEvent;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Class for drawing a TASK figure.
 */
public class TaskFigure extends ActivityFigure {

	public TaskFigure(ActivityInfo activityInfo, Map bounds, Graphics2D gr) {
		super(activityInfo, bounds, gr);
	}

	public void draw(DiagramConfiguration conf) {
		List events = this.activityModel.getBoundaryEvents();

		Rectangle bound = (Rectangle) this.bounds.get(this.activityModel);
		int x = bound.x;
		int y = bound.y;
		int w = bound.width; 
		int h = bound.height;
		
		// The halo extends 5 px past each side, fading from white at the top left to the status
		// colour two thirds of the way across.
		if(this.activityInfo.getActivityInstance() != null) {
			GradientPaint gradient = null;
			
			gradient = new GradientPaint(x - 5, y - 5, Color.white,
					x + w * 2 / 3, y + h * 2 / 3, getStatusColor(conf), false);
			this.gr.setPaint(gradient);
			this.gr.fillRoundRect(x - 5, y - 5, w + 10, h + 10, 10, 10);
			this.gr.setPaint(null);
		}
		
		Color bgColor = getBGColor(conf);
		Color fgColor = getFGColor(conf);
		
		this.gr.setColor(bgColor);
		// A cyclic vertical gradient from a doubly brightened configured background to the task's
		// own background.
		GradientPaint gradient = new GradientPaint(x, y, conf.TASK_BG_COLOR.brighter().brighter(), x, y + h, bgColor, true);
		this.gr.setPaint(gradient);
		this.gr.fillRoundRect(x, y, w, h, 6, 6);
		this.gr.setColor(fgColor);
		this.gr.drawRoundRect(x, y, w, h, 6, 6);

		// A second inner border marks tasks that have an instance.
		if (this.activityInfo.getActivityInstance() != null) {
			this.gr.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 6, 6);
		}
		int nameWidth = DiagramHelper.getRowMaxWidthInPixels(this.activityModel.getName(),
				conf.ACTIVITY_FONT, conf, this.gr);
		// Centres the name horizontally and starts it 10 px above the vertical middle.
		drawName(x + w / 2 - nameWidth / 2 - 2, y + h / 2 - 10,
				conf.TASK_FONT, conf.TASK_NAME_COLOR, conf);
		
		// Only the "task" type gets an execution icon; subprocesses are drawn without one.
		if (this.activityModel.getType().equals("task")) {
			Image execImage = null;
			if (this.activityModel.isServiceExecution())
				execImage = conf.getLargeImage("service");
			else if (this.activityModel.isUserExecution())
				execImage = conf.getLargeImage("user");
			else if (this.activityModel.isManualExecution())
				execImage = conf.getLargeImage("manual");

			this.gr.drawImage(execImage, x + 5, y + 5, null);
		}
		
		// Circles start 5 px from the left, step 20 px, and hang 10 px below the bottom edge. The
		// event matching the instance's event id is filled with the brightened status colour.
		if (!events.isEmpty()) {
			int ex = x + 5;
			int ey = y + h - 10;
			Iterator iterator = events.iterator();
			while(iterator.hasNext()) {
				BoundaryEvent eventModel = (BoundaryEvent) iterator.next();
				
				if (this.activityInfo.getActivityInstance() != null && 
						eventModel.getId().equals(this.activityInfo.getEventId())) {
					this.gr.setColor(getStatusColor(conf).brighter());
				} else {
					this.gr.setColor(bgColor);
				}
				Ellipse2D.Double circle = new Ellipse2D.Double(ex, ey, 20, 20);
				this.gr.fill(circle);
				this.gr.setColor(fgColor);
				this.gr.draw(circle);
				Image image = conf.getSmallImage(eventModel.getType());
				if (image != null) {
					// Scales the 16x16 source image into the circle, inset 2 px.
					this.gr.drawImage(image, ex + 2, ey + 2, ex + 18, ey + 18, 
							0, 0, 16, 16, null);
				}
				ex += 20;
			}
		}

		//insert an empty place into bounds
		this.bounds.put(this.activityModel.getUUID(), new Integer(0));
		// The UUID entry is added before this check, so tasks without an instance get it too.
		if(this.activityInfo.getActivityInstance() == null) {
		  return;
		}
		
		// Pushes the text down 5 px so it clears the halo.
		y += 5;

		
		String status = DiagramHelper.getStatusString(this.activityInfo);
		String timestamp = DiagramHelper.getTimestamp(this.activityInfo);
		String user = DiagramHelper.getUserString(this.activityInfo);
		
		int statusWidth = DiagramHelper.getWidthInPixels(status, conf.STATUS_FONT, this.gr);
		int timestampWidth = DiagramHelper.getWidthInPixels(timestamp, conf.STATUS_FONT, this.gr);
		int userWidth = DiagramHelper.getWidthInPixels(user, conf.STATUS_FONT, this.gr);
		// All three lines share one left edge, computed from the widest line, centred under the
		// task.
		statusWidth = Math.max(Math.max(statusWidth, timestampWidth), userWidth);
		int statusHeight = DiagramHelper.getHeightInPixels(conf.STATUS_FONT, this.gr);
		
		if (!StringUtils.isBlank(status)) {
			this.gr.setColor(this.getStatusColor(conf));
			this.gr.setFont(conf.STATUS_FONT);

			// Adds 8 px of extra room when boundary event circles hang below the shape.
			int statusY = y + h + statusHeight + (events.isEmpty() ? 0 : 8);
			this.gr.drawString(status, x + w / 2 - statusWidth / 2, statusY);
			this.gr.drawString(timestamp, x + w / 2 - statusWidth / 2, statusY + statusHeight);
			
			if (!StringUtils.isBlank(user)) {
				this.gr.drawString(user, x + w / 2 - statusWidth / 2, statusY + statusHeight * 2);
			}
		}
	}
	
	/**
	 * gr:color holds three whitespace-separated integers such as "200 220 255", giving red, green
	 * and blue; non-numeric parts become 0.
	 */
	protected Color getBGColor(DiagramConfiguration conf) {
		if (!StringUtils.isBlank(this.activityModel.getAttribute("gr:color"))) {
			String[] colorAttr = StringUtils.split(this.activityModel.getAttribute("gr:color"));
			return new Color(NumberUtils.toInt(colorAttr[0]), 
					NumberUtils.toInt(colorAttr[1]), NumberUtils.toInt(colorAttr[2]));
		}
		return conf.TASK_BG_COLOR;
	}

	protected Color getFGColor(DiagramConfiguration conf) {
		return conf.TASK_FG_COLOR;
	}
}
