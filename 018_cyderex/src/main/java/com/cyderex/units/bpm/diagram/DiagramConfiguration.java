/*
 * Holds the colours, fonts and pixel sizes used to draw process diagrams, and loads each activity
 * type's large and small icons once, when it is constructed. Icons are PNG resources found
 * relative to this class and kept in two maps keyed by type name; a resource that cannot be read
 * is simply left out of the map. Lookups strip a dash suffix from the type, so callers may pass
 * extended type names.
 */
package com.cyderex.units.bpm.diagram;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class DiagramConfiguration {

	// Colors
	public final Color POOL_BG_COLOR = new Color(255, 0, 0);
	public final Color LANE_BG_COLOR = new Color(230, 236, 250);
	public final Color LANE_ACTIVE_BG_COLOR = new Color(206, 220, 251);
	public final Color LANE_FG_COLOR = new Color(166, 173, 191);
	public final Color TASK_BG_COLOR = new Color(240, 243, 239);
	public final Color TASK_FG_COLOR = new Color(197, 197, 199);
	public final Color FLOW_CONNECTOR_COLOR = new Color(191, 205, 240);
	public final Color NAVIGATED_FLOW_CONNECTOR_COLOR = new Color(136, 198, 138);
	public final Color LANE_NAME_COLOR = new Color(174, 190, 216);
	public final Color TASK_NAME_COLOR = new Color(93, 92, 142);
	public final Color ACTIVITY_NAME_COLOR = new Color(93, 92, 87);
	public final Color STATUS_COLOR = new Color(64, 129, 32);
	public final Color FLOW_CONNECTOR_NAME_COLOR = new Color(166, 173, 191);

	public final Color READY_COLOR = new Color(255, 190, 40);
	public final Color ACTIVE_COLOR = new Color(82, 163, 255);
	public final Color COMPLETED_COLOR = new Color(63, 164, 66);
	public final Color ABORTED_COLOR = new Color(255, 10, 25);
	/**
	 * Same colour as ABORTED_COLOR, so aborted and cancelled activities look alike.
	 */
	public final Color CANCELLED_COLOR = new Color(255, 10, 25);

	// Fonts
	public final Font CONTAINER_FONT = new Font("Helvetica", Font.BOLD, 12);
	public final Font TASK_FONT = new Font("Helvetica", Font.BOLD, 12);
	public final Font ACTIVITY_FONT = new Font("Helvetica", Font.BOLD, 10);
	public final Font STATUS_FONT = new Font("Helvetica", Font.PLAIN, 10);
	public final Font FLOW_CONNECTOR_FONT = new Font("Helvetica", Font.ITALIC, 10);
	/**
	 * Character count, not pixels, at which activity names are wrapped into rows.
	 */
	public final int ABBREVIATE_NAME_WIDTH = 25;

	// Large images
	public final int LARGE_IMAGE_WIDTH = 31;
	public final int LARGE_IMAGE_HEIGHT = 31;

	// Small images
	public final int SMALL_IMAGE_WIDTH = 15;
	public final int SMALL_IMAGE_HEIGHT = 15;

	/**
	 * Both maps are keyed by the bare type name; the small map is also keyed without the "_small"
	 * suffix.
	 */
	private Map smallImages = new HashMap();
	private Map largeImages = new HashMap();

	/**
	 * Every type drawn with an icon needs an entry here; a type not listed yields a null image and
	 * no icon is drawn.
	 */
	public DiagramConfiguration() {
		loadImages("service");
		loadImages("user");
		loadImages("manual");
		loadImages("startevent");
		loadImages("startmessage");
		loadImages("startsignal");
		loadImages("starttimer");
		loadImages("startconditional");
		loadImages("endevent");
		loadImages("endmessage");
		loadImages("endsignal");
		loadImages("endterminate");
		loadImages("enderror");
		loadImages("endcancel");
		loadImages("exclusivegateway_service");
		loadImages("exclusivegateway_user");
		loadImages("inclusivegateway_service");
		loadImages("inclusivegateway_user");
		loadImages("parallelgateway");
		loadImages("complexgateway");
		loadImages("exclusiveeventgateway");
		loadImages("catchtimer");
		loadImages("catchconditional");
		loadImages("throwmessage");
		loadImages("catchmessage");
		loadImages("throwsignal");
		loadImages("catchsignal");
		loadImages("intermediate");
		loadImages("throwlink");
		loadImages("catchlink");
		loadImages("catcherror");
		loadImages("catchcancel");
	}

	public Image getSmallImage(String type) {
		// Null becomes an empty string; text after the first dash is dropped when the dash is not
		// the first character, so "user-x" looks up "user".
		type = StringUtils.defaultString(type);
		if (type.indexOf("-") > 0) {
			type = StringUtils.substringBefore(type, "-");
		}
		return (Image) smallImages.get(type);
	}

	public Image getLargeImage(String type) {
		type = StringUtils.defaultString(type);
		if (type.indexOf("-") > 0) {
			type = StringUtils.substringBefore(type, "-");
		}
		return (Image) largeImages.get(type);
	}

	private void loadImages(String name) {
		Image image = loadImage(name);
		if (image != null) {
			largeImages.put(name, image);
		}
		// The small icon is loaded from "<name>_small.png" but stored under the plain name.
		image = loadImage(new StringBuffer().append(name).append("_small").toString());
		if (image != null) {
			smallImages.put(name, image);
		}
	}

	private Image loadImage(String name) {
		InputStream input = null;
		try {
			// The path has no leading slash, so it resolves under this class's own package folder.
			input = getClass().getResourceAsStream(new StringBuffer().append("images/").append(name).append(".png").toString());
			return ImageIO.read(input);
		} catch (Throwable e) {
			return null;
		} finally {
			// Closes the stream on every path.
			IOUtils.closeQuietly(input);
		}
	}
}
