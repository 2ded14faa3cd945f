/*
 * Draws one activity of a process diagram onto a shared Graphics2D: the activity's wrapped name
 * under its box, a coloured status highlight behind its icon when an instance exists, the icon
 * itself, and status, timestamp and user text under the name. The bounds map is shared with the
 * caller: it must already hold a Rectangle keyed by the activity model, and draw writes back the
 * name height keyed by the activity UUID. Colours, fonts, sizes and icons all come from the
 * DiagramConfiguration passed to draw.
 */
package com.cyderex.units.bpm.diagram;

import com.cyderex.units.bpm.model.Activity;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class ActivityFigure {

	/**
	 * Corner arc used for the rounded square that forms the rotated gateway highlight.
	 */
	protected static final int ARC_RADIUS = 6;

	protected Activity activityModel;
	protected ActivityInfo activityInfo;

	/**
	 * Holds Rectangles keyed by Activity, and receives Integer heights keyed by UUID from draw.
	 */
	protected Map bounds;

	protected Graphics2D gr;

	public ActivityFigure(ActivityInfo activityInfo, Map bounds, Graphics2D gr) {
		this.activityInfo = activityInfo;
		this.activityModel = activityInfo.getModel();
		this.bounds = bounds;
		this.gr = gr;
	}

	public void draw(DiagramConfiguration conf) {
		// The caller must have put a Rectangle for this model, otherwise the unboxing below fails.
		Rectangle bound = (Rectangle) bounds.get(activityModel);
		int x = bound.x;
		int y = bound.y;
		int w = bound.width;
		int h = bound.height;

		gr.setColor(conf.ACTIVITY_NAME_COLOR);

		int nameHeight = 0;
		int nameWith = 0;
		int inset = 0;
		if (!StringUtils.isBlank(activityModel.getName())) {
			nameWith = DiagramHelper.getRowMaxWidthInPixels(activityModel.getName(), conf.ACTIVITY_FONT, conf, gr);
			if (activityModel.isExclusiveGateway()) {
				// Exclusive gateways push their name down by one connector-font line, and the same
				// inset later shifts the status text.
				inset = DiagramHelper.getHeightInPixels(conf.FLOW_CONNECTOR_FONT, gr);
			}
			// Centres the name horizontally on the box using its widest wrapped row, and places it
			// just below the box bottom.
			nameHeight = drawName(x + w / 2 - nameWith / 2, y + h + inset, conf.ACTIVITY_FONT,
					conf.ACTIVITY_NAME_COLOR, conf);
		}
		int instanceDataHeight = nameHeight;

		if (activityInfo.getActivityInstance() != null) {
			if (activityModel.isGateway()) {
				// Moves the origin to the box centre and turns it by minus 45 degrees, so the
				// rounded square drawn around the origin appears as a diamond; the rotate and
				// translate after it undo this exactly, so later drawing uses normal coordinates.
				gr.translate(x + w / 2, y + h / 2);
				gr.rotate(-Math.PI / 4);
				int dx = -conf.LARGE_IMAGE_WIDTH / 2;
				int dy = -conf.LARGE_IMAGE_HEIGHT / 2 - 1;
				GradientPaint gradient = new GradientPaint(dx, dy, Color.WHITE, -10.0f, conf.LARGE_IMAGE_HEIGHT / 2,
						getStatusColor(conf), false);
				gr.setPaint(gradient);
				gr.fillRoundRect(dx, dy, conf.LARGE_IMAGE_WIDTH, conf.LARGE_IMAGE_HEIGHT, ARC_RADIUS, ARC_RADIUS);
				gr.rotate(Math.PI / 4);
				gr.translate(-(x + w / 2), -(y + h / 2));

			} else {
				int gx = x + w / 2 - conf.LARGE_IMAGE_WIDTH / 2;
				int gy = y + h / 2 - conf.LARGE_IMAGE_HEIGHT / 2;
				// The gradient runs from white at the icon's top-left to the status colour at 1.2
				// times the icon size, so for a 31 pixel icon it ends 37.2 pixels down and right.
				GradientPaint gradient = new GradientPaint(gx, gy, Color.WHITE, gx + conf.LARGE_IMAGE_WIDTH * 1.2f, gy
						+ conf.LARGE_IMAGE_HEIGHT * 1.2f, getStatusColor(conf), false);
				gr.setPaint(gradient);
				// A full 360 degree arc, which fills a disc slightly larger than the icon and set
				// a few pixels up and left.
				gr.fillArc(x - 5, y - 6, conf.LARGE_IMAGE_WIDTH + 8, conf.LARGE_IMAGE_HEIGHT + 8, 0, 360);

			}
			gr.setPaint(null);
		}
		String imageType = activityModel.getType();
		// These gateway types pick an icon per execution mode, so "exclusivegateway" with
		// execution "user" looks up "exclusivegateway_user".
		if ("exclusivegateway".equals(activityModel.getType()) || "inclusivegateway".equals(activityModel.getType())) {
			imageType += "_" + activityModel.getExecution();
		}
		drawLargeImage(x, y, w, h, conf.getLargeImage(imageType), conf);

		// The height is stored here, before any status rows are added to it below.
		bounds.put(activityModel.getUUID(), new Integer(instanceDataHeight));

		if (activityInfo.getActivityInstance() == null) {
			return;
		}

		String status = DiagramHelper.getStatusString(activityInfo);
		String ts =  DiagramHelper.getTimestamp(activityInfo);
		String user = DiagramHelper.getUserString(activityInfo);

		int statusWidth = DiagramHelper.getWidthInPixels(status, conf.STATUS_FONT, gr);
		int tsWidth = DiagramHelper.getWidthInPixels(ts, conf.STATUS_FONT, gr);
		int userWidth = DiagramHelper.getWidthInPixels(user, conf.STATUS_FONT, gr);
		// All three rows share the widest width, so they are left-aligned under one centred start
		// point.
		statusWidth = Math.max(Math.max(statusWidth, tsWidth), userWidth);
		int statusHeight = DiagramHelper.getHeightInPixels(conf.STATUS_FONT, gr);
		instanceDataHeight += statusHeight;

		if (!StringUtils.isBlank(status)) {
			gr.setColor(getStatusColor(conf));
			gr.setFont(conf.STATUS_FONT);
			// Adds a 3 pixel gap below a non-blank name, and drops the name height entirely when
			// the name is blank.
			nameHeight = StringUtils.isBlank(activityModel.getName()) ? 0 : nameHeight + 3;
			int statusY = y + h + nameHeight + statusHeight + inset;
			gr.drawString(status, x + w / 2 - statusWidth / 2, statusY);
			gr.drawString(ts, x + w / 2 - statusWidth / 2, statusY + statusHeight);
			if (!StringUtils.isBlank(user)) {
				gr.drawString(user, x + w / 2 - statusWidth / 2, statusY + statusHeight * 2);
				instanceDataHeight += statusHeight;
			}
		}
	}

	protected int drawName(int x, int y, Font font, Color color, DiagramConfiguration conf) {
		int nameHeight = DiagramHelper.getHeightInPixels(font, gr);

		// draw name
		gr.setColor(color);
		gr.setFont(font);
		// Wraps the name at the configured character width, then draws one row per line; each
		// row's baseline is one font height lower, so row 0 sits one line below y.
		String name = WordUtils.wrap(activityModel.getName(), conf.ABBREVIATE_NAME_WIDTH);
		String[] nameRows = StringUtils.split(name, "\n");
		if (!ArrayUtils.isEmpty(nameRows)) {
			for (int i = 0; i < nameRows.length; i++) {
				gr.drawString(nameRows[i], x, y + nameHeight * (i + 1));
			}
			// Returns the total height, for example 3 rows at 12 pixels each give 36.
			nameHeight *= nameRows.length;
		}
		return nameHeight;
	}

	/**
	 * Maps the instance status string to a configured colour; for any other status, or for none,
	 * it returns null.
	 */
	protected Color getStatusColor(DiagramConfiguration conf) {
		String status = activityInfo.getStatus();
		if ("ready".equals(status)) {
			return conf.READY_COLOR;
		} else if ("active".equals(status)) {
			return conf.ACTIVE_COLOR;
		} else if ("completed".equals(status)) {
			return conf.COMPLETED_COLOR;
		} else if ("aborted".equals(status)) {
			return conf.ABORTED_COLOR;
		} else if ("cancelled".equals(status)) {
			return conf.CANCELLED_COLOR;
		} else {
			return null;
		}
	}

	/**
	 * Centres the icon on the box, with gateways moved one pixel right and down; a missing icon
	 * draws nothing.
	 */
	private void drawLargeImage(int x, int y, int w, int h, Image image, DiagramConfiguration conf) {
		if (image != null) {
			if (activityModel.isGateway()) {
				x++;
				y++;
			}
			gr.drawImage(image, x + w / 2 - conf.LARGE_IMAGE_WIDTH / 2, y + h / 2 - conf.LARGE_IMAGE_HEIGHT / 2, null);
		}
	}
}
