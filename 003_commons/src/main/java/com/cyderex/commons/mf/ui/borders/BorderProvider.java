/*
 * Static factory that hands out shared draw2d border instances, creating each one once per
 * distinct parameter combination. Side, rounded, rectangle, ellipse and diamond borders live in a
 * two-level cache, keyed first by border class and then by a list of the constructor arguments.
 * Margin and rounded-rectangle shadow borders are kept in maps keyed by one int. The circle and
 * diamond shadows are single constants. Compound borders are not cached and are built anew on each
 * call.
 */
package com.cyderex.commons.mf.ui.borders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public final class BorderProvider {

	private BorderProvider() {
	}

	/**
	 * The outer key is the border class and the inner key comes from computeKey; inner maps are
	 * created lazily by getSubCache.
	 */
	private static final Map<Class<? extends IMFBorder>, Map<Object, IMFBorder>> cache = new HashMap<Class<? extends IMFBorder>, Map<Object, IMFBorder>>();

	private static final Map<Object, IMFBorder> getSubCache(
			final Class<? extends IMFBorder> clazz) {
		Map<Object, IMFBorder> subCache = cache.get(clazz);
		if (subCache == null) {
			subCache = new HashMap<Object, IMFBorder>();
			cache.put(clazz, subCache);
		}
		return subCache;
	}

	private static final Object computeKey(final Object[] arrays) {
		// An ArrayList compares element by element, while a raw array's equals is identity. So two
		// calls with equal arguments, for example black, SWT.TOP, width 1 and solid lines, hit the
		// same entry.
		return new ArrayList<Object>(Arrays.asList(arrays));
	}

	/**
	 * Holds one MarginBorder per padding value, created on first request.
	 */
	private static final Map<Integer, MarginBorder> MARGIN_BORDERS_BY_PADDING = new HashMap<Integer, MarginBorder>();

	public static final MFSidesBorder getLineBorder(final Color color,
			final int width) {
		return getStyledLineBorder(color, width, SWT.LINE_SOLID);
	}

	public static final MFSidesBorder getTopLineBorder(final Color color,
			final int width) {
		return getTopStyledLineBorder(color, width, SWT.LINE_SOLID);
	}

	public static final MFSidesBorder getBottomLineBorder(final Color color,
			final int width) {
		return getBottomStyledLineBorder(color, width, SWT.LINE_SOLID);
	}

	public static final MFSidesBorder getBlackLineBorder(final int width) {
		return getStyledLineBorder(ColorConstants.black, width, SWT.LINE_SOLID);
	}

	public static final MFSidesBorder getTopBlackLineBorder(final int width) {
		return getTopStyledLineBorder(ColorConstants.black, width,
				SWT.LINE_SOLID);
	}

	public static final MFSidesBorder getBottomBlackLineBorder(final int width) {
		return getBottomStyledLineBorder(ColorConstants.black, width,
				SWT.LINE_SOLID);
	}

	/**
	 * sides is a bitmask of SWT.TOP, BOTTOM, LEFT and RIGHT. It is part of the key, so a top-only
	 * and an all-sides border of the same colour and width are separate entries.
	 */
	public static final MFSidesBorder getStyledLineBorder(final Color color,
			final int width, final int lineStyle, final int sides) {
		final Map<Object, IMFBorder> subCache = getSubCache(MFSidesBorder.class);
		final Object key = computeKey(new Object[] { color, sides, width,
				lineStyle });
		MFSidesBorder border = (MFSidesBorder) subCache.get(key);
		if (border == null) {
			border = new MFSidesBorder(color, width, lineStyle, sides);
			subCache.put(key, border);
		}
		return border;
	}

	public static final MFSidesBorder getStyledLineBorder(final Color color,
			final int width, final int lineStyle) {
		// All four side bits are combined, so the border is drawn around the whole figure.
		return getStyledLineBorder(color, width, lineStyle, SWT.TOP | SWT.BOTTOM
				| SWT.LEFT | SWT.RIGHT);
	}

	public static final MFSidesBorder getTopStyledLineBorder(
			final Color color, final int width, final int lineStyle) {
		return getStyledLineBorder(color, width, lineStyle, SWT.TOP);
	}

	public static final MFSidesBorder getBottomStyledLineBorder(
			final Color color, final int width, final int lineStyle) {
		return getStyledLineBorder(color, width, lineStyle, SWT.BOTTOM);
	}

	public static final Border getMarginBorder(final int padding) {
		MarginBorder marginBorder = MARGIN_BORDERS_BY_PADDING.get(padding);
		if (marginBorder == null) {
			marginBorder = new MarginBorder(padding);
			MARGIN_BORDERS_BY_PADDING.put(padding, marginBorder);
		}
		return marginBorder;
	}

	/**
	 * The offset is part of the key, so the same radius, size and colours at two different offsets
	 * give two instances.
	 */
	public static final IMFBorder getRoundedBorder(final int radius,
			final int size, final Color fgColor, final Color bgColor,
			final Point offset) {
		final Map<Object, IMFBorder> subCache = getSubCache(RoundedBorder.class);
		final Object key = computeKey(new Object[] { radius, size, fgColor,
				bgColor, offset });
		IMFBorder border = subCache.get(key);
		if (border == null) {
			border = new RoundedBorder(radius, size, fgColor, bgColor, offset);
			subCache.put(key, border);
		}
		return border;
	}

	public static final IMFBorder getRectangleBorder(final int size,
			final Color fgColor, final Color bgColor) {
		final Map<Object, IMFBorder> subCache = getSubCache(RectangleBorder.class);
		// The key has no offset, unlike the other shaped borders.
		final Object key = computeKey(new Object[] { size, fgColor, bgColor });
		IMFBorder border = subCache.get(key);
		if (border == null) {
			border = new RectangleBorder(size, fgColor, bgColor);
			subCache.put(key, border);
		}
		return border;
	}

	public static final IMFBorder getEllipseBorder(final int size,
			final Color fgColor, final Point offset) {
		final Map<Object, IMFBorder> subCache = getSubCache(EllipseBorder.class);
		// The ellipse and diamond borders use identical argument lists, but they live in different
		// sub-caches because the outer key is the class.
		final Object key = computeKey(new Object[] { size, fgColor, offset });
		IMFBorder border = subCache.get(key);
		if (border == null) {
			border = new EllipseBorder(size, fgColor, offset);
			subCache.put(key, border);
		}
		return border;
	}

	public static final IMFBorder getDiamondBorder(final int size,
			final Color fgColor, final Point offset) {
		final Map<Object, IMFBorder> subCache = getSubCache(DiamondBorder.class);
		final Object key = computeKey(new Object[] { size, fgColor, offset });
		IMFBorder border = subCache.get(key);
		if (border == null) {
			border = new DiamondBorder(size, fgColor, offset);
			subCache.put(key, border);
		}
		return border;
	}

	public static final CompoundBorder makeCompoundBorder(
			final Border outerBorder, final Border innerBorder) {
		// Not cached: each call returns a new CompoundBorder.
		return new CompoundBorder(outerBorder, innerBorder);
	}

	public static final CompoundBorder makeCompoundBorder(
			final Border outerBorder, final Border middleBorder,
			final Border innerBorder) {
		// The outer and middle borders are paired first, and that pair then wraps the inner
		// border.
		return new CompoundBorder(new CompoundBorder(outerBorder, middleBorder),
				innerBorder);
	}

	/**
	 * Lets a figure give the shadow borders a rectangle to draw around other than its own
	 * getBounds.
	 */
	public static interface ShadowBorderBoundsProvider {
		public Rectangle getShadowBorderBounds();
	}

	/**
	 * Holds one shadow border per corner size, created on first request.
	 */
	private static final Map<Integer, RoundedRectangleShadowBorder> ROUNDED_RECT_SHADOW_BORDERS = new HashMap<Integer, RoundedRectangleShadowBorder>();

	public static final RoundedRectangleShadowBorder getRoundedRectangleShadowBorder(
			final int cornerSize) {
		RoundedRectangleShadowBorder border = ROUNDED_RECT_SHADOW_BORDERS
				.get(cornerSize);
		if (border == null) {
			border = new RoundedRectangleShadowBorder(cornerSize);
			ROUNDED_RECT_SHADOW_BORDERS.put(cornerSize, border);
		}
		return border;
	}

	/**
	 * Takes no parameters, so a single instance serves every caller.
	 */
	private static final CircleShadowBorder CIRCLE_SHADOW_BORDER = new CircleShadowBorder();

	public static final CircleShadowBorder getCircleShadowBorder() {
		return CIRCLE_SHADOW_BORDER;
	}

	private static final DiamondShadowBorder DIAMOND_SHADOW_BORDER = new DiamondShadowBorder();

	public static final DiamondShadowBorder getDiamondShadowBorder() {
		return DIAMOND_SHADOW_BORDER;
	}

}
