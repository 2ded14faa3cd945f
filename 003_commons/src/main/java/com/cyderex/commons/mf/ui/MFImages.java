package com.cyderex.commons.mf.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.graphics.OverlayedImageDescriptor;

import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public enum MFImages implements IMFImageProvider {
	ALPHABETIC_SORT("icons/full/ctool16/alphabetic_sort.png"),
	ATTRIBUTE("icons/full/obj16/attr_obj.png"),
	ATTRIBUTE_REQUIRED("icons/full/obj16/attr_req_obj.png"),
	BLANK("icons/full/obj16/blank_obj.png"),
	WHITE("icons/full/obj16/white_obj.png"),
	BROWSE("icons/full/elcl16/browse.png"),
	CENTER_IN_WINDOW("icons/full/ctool16/center_in_window.png"),
	COLLAPSE_ALL("icons/full/clcl16/collapse_all.png"),
	COMMENT("icons/full/elcl16/comment.png"),
	COMMENT_VALUE("icons/full/elcl16/comment_value.png"),
	DIRECTIVE("icons/full/obj16/directive_obj.png"),
	EDIT("icons/full/elcl16/edit.png"),
	EMPTY_1x16("icons/full/ovr16/empty_1x16.png"),
	EMPTY_16x1("icons/full/ovr16/empty_16x1.png"),
	ERROR_OVR("icons/full/ovr16/error_ovr.png"),
	NEW_OVR("icons/full/ovr16/new_ovr.png"),
	EXPAND_ALL("icons/full/clcl16/expand_all.png"),
	EXPRESSION("icons/full/obj16/expr_obj.png"),
	FILTER("icons/full/obj16/filter_obj.png"),
	FIT_IN_WINDOW("icons/full/ctool16/fit_in_window.png"),
	GROOVY_OVR("icons/full/ovr16/groovy_ext_ovr.png"),
	GROOVY_SCRIPT("icons/full/obj16/groovy_script.png"),
	INSERT_HORIZONTAL_SPACE("icons/full/ctool16/insert_horizontal_space.png"),
	INSERT_VERTICAL_SPACE("icons/full/ctool16/insert_vertical_space.png"),
	MOVE_TO_FILE("icons/full/elcl16/move_to_file.png"),
	NO_ERROR_OVR("icons/full/ovr16/no_error_ovr.png"),
	NO_ZOOM("icons/full/ctool16/no_zoom.png"),
	PAN("icons/full/ctool16/pan.png"),
	PARAM_TYPE("icons/full/obj16/param_type.gif"),
	PRIVATE_VARIABLE("icons/full/obj16/pri_variable_obj.png"),
	SCRIPT("icons/full/obj16/script_obj.png"),
	SCRIPT_INPUT("icons/full/obj16/script_input_obj.png"),
	SCROLLED_FORM("icons/full/ctool16/scrolled_form.png"),
	SPACE_OVR("icons/full/ovr16/space_ovr.png"),
	STATEMENT("icons/full/obj16/stmt_obj.png"),
	TAG("icons/full/obj16/tag_obj.png"),
	TEMPLATE("icons/full/obj16/template_obj.png"),
	VARIABLE("icons/full/obj16/variable_obj.png"),
	WR_TAG("icons/full/obj16/wr_tag_obj.png"),
	WR_DEPRECATED_TAG("icons/full/obj16/wr_deprecated_tag_obj.png"),
	FIGURE_WARNING_OVR("icons/full/ovr16/fig_warning_ovr.png"),
	FIGURE_ERROR_OVR("icons/full/ovr16/fig_error_ovr.png"),
	ZOOM_IN("icons/full/ctool16/zoom_in.png"),
	ZOOM_OUT("icons/full/ctool16/zoom_out.png"),
	ZOOM_TO_RECTANGLE("icons/full/ctool16/zoom_to_rect.png"),
	SHOW_WORKING_SETS("icons/full/cview16/working_sets.png"),
	GOTO_NEXT("icons/full/ctool16/goto_next.png"),
	GOTO_PREVIOUS("icons/full/ctool16/goto_previous.png"),
	REMOVE("icons/full/ctool16/remove.png"),
	REMOVE_ALL("icons/full/ctool16/remove_all.png"),
	TOOL_LARGE_SELECTION("icons/full/gltool/selection.png"),
	TOOL_LARGE_PAN("icons/full/gltool/pan.png"),
	TOOL_LARGE_MARQUEE("icons/full/gltool/marquee.png"),
	TOOL_LARGE_ZOOM_IN("icons/full/gltool/zoom_in.png"),
	TOOL_LARGE_ZOOM_OUT("icons/full/gltool/zoom_out.png"),
	TOOL_LARGE_ZOOM_TO_RECTANGLE("icons/full/gltool/zoom_to_rectangle.png"),
	TOOL_LARGE_NO_ZOOM("icons/full/gltool/no_zoom.png"),
	TOOL_LARGE_FIT_IN_WINDOW("icons/full/gltool/fit_in_window.png"),
	TOOL_LARGE_CENTER_IN_WINDOW("icons/full/gltool/center_in_window.png"),
	TOOL_LARGE_INSERT_HORIZONTAL_SPACE("icons/full/gltool/insert_horizontal_space.png"),
	TOOL_LARGE_INSERT_VERTICAL_SPACE("icons/full/gltool/insert_vertical_space.png"),
	TOOL_LARGE_UNDO_ENABLED("icons/full/gltool/undo_enabled.png"),
	TOOL_LARGE_REDO_ENABLED("icons/full/gltool/redo_enabled.png"),
	TOOL_LARGE_UNDO_DISABLED("icons/full/gltool/undo_disabled.png"),
	TOOL_LARGE_REDO_DISABLED("icons/full/gltool/redo_disabled.png"),
	LEFT_TOOL_BAR_TOP("icons/full/lefttb/ltb_top.png"),
	LEFT_TOOL_BAR_CENTER("icons/full/lefttb/ltb_center.png"),
	LEFT_TOOL_BAR_BOTTOM("icons/full/lefttb/ltb_bottom.png"),
	LEFT_TOOL_BAR_BUTTON_SELECTED("icons/full/lefttb/ltb_btn_sel.png"),
	LEFT_TOOL_BAR_BUTTON_UNSELECTED("icons/full/lefttb/ltb_btn_unsel.png"),
	TOP_TOOL_BAR_BACKGROUND("icons/full/toptb/ttb_background.png"),
	TOP_TOOL_BAR_SHADOW("icons/full/toptb/ttb_shadow.png"),
	TOP_TOOL_BAR_BUTTON_SELECTED("icons/full/toptb/ttb_btn_sel.png"),
	TOP_TOOL_BAR_BUTTON_UNSELECTED("icons/full/toptb/ttb_btn_unsel.png"),
	TOOL_ALIGN_BOTTOM("icons/full/gltool/align_bottom.png"),
	TOOL_ALIGN_CENTER("icons/full/gltool/align_center.png"),
	TOOL_ALIGN_LEFT("icons/full/gltool/align_left.png"),
	TOOL_ALIGN_MIDDLE("icons/full/gltool/align_middle.png"),
	TOOL_ALIGN_RIGHT("icons/full/gltool/align_right.png"),
	TOOL_ALIGN_TOP("icons/full/gltool/align_top.png"),
	TOOL_ALIGN_MENU("icons/full/gltool/align_menu.png"),
	TOOL_DISTRUBUTE_HORIZONTAL("icons/full/gltool/distr_horizontal.png"),
	TOOL_DISTRUBUTE_VERTICAL("icons/full/gltool/distr_vertical.png"),
	QUICK_FIX("icons/full/ctool16/quick_fix.png"),
	QUICK_FIX_WARNING("icons/full/ctool16/quick_fix_warning.png"),
	QUICK_FIX_ERROR("icons/full/ctool16/quick_fix_error.png"),
	EXCHANGE_LEFT_TO_RIGHT("icons/full/ctool16/exchange_left_to_right.png"),
	PROJECT_OBJECT("icons/full/obj16/prj_obj.png"),
	CHECKBOX_DISABLED("icons/full/dlcl16/checkbox_dis.png"),
	CHECKBOX_FALSE("icons/full/elcl16/checkbox_false.png"),
	CHECKBOX_TRUE("icons/full/elcl16/checkbox_true.png"),
	CHECKBOX_UNKNOWN("icons/full/elcl16/checkbox_unknown.png"),
	TREE_MODE("icons/full/elcl16/tree_mode.png"),
	FLAT_MODE("icons/full/elcl16/flat_mode.png"),
	ERROR_OBJ("icons/full/obj16/error_obj.png"),
	WARNING_OBJ("icons/full/obj16/warning_obj.png"),
	DEBUG_OBJ("icons/full/obj16/debug_obj.png"),
	INFO_OBJ("icons/full/obj16/info_obj.png"),
	TODAY_OBJ("icons/full/obj16/today_obj.png"),
	NEXT_NAV("icons/full/elcl16/next_nav.png"),
	PREV_NAV("icons/full/elcl16/prev_nav.png"),
	LOG_EVENT_FOUND("icons/full/obj16/log_event_found.png"),
	TOOLBAR_BUTTON_CHECKED("icons/full/toptb/ttb_btn_checked.png"),
	TOOLBAR_BUTTON_DROPDOWN("icons/full/toptb/ttb_btn_dropdown.png"),
	BREAKPOINT("icons/full/elcl16/breakpoint.png"),
	BREAKPOINT_DIS("icons/full/elcl16/breakpoint_dis.png"),
	RIGHT_ARROW("icons/full/obj16/right_arrow_obj.png"),
	UP_ARROW("icons/full/obj16/up_arrow_obj.png"),
	WR("icons/full/ctool16/wr.png");

	private String path;
	private IMFCustomImageDescriptorBuilder customImageDescriptorBuilder;

	/**
	 * A path-based constant must have a non-empty path; its custom builder stays null.
	 */
	private MFImages(String path) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(path));
		this.path = path;
	}
	
	/**
	 * This form leaves path null and requires a builder, so each constant sets exactly one of the
	 * two.
	 */
	private MFImages(IMFCustomImageDescriptorBuilder customImageDescriptorBuilder) {
		this.customImageDescriptorBuilder = Preconditions.checkNotNull(customImageDescriptorBuilder);
	}

	@Override
	public String getPath() {
		return path;
	}
	
	@Override
	public IMFCustomImageDescriptorBuilder getCustomImageDescriptorBuilder() {
		return customImageDescriptorBuilder;
	}

	/**
	 * Shared by all constants and created lazily by getImageRegistry(). It is a different registry
	 * from the plugin registry used by the deprecated Key lookups.
	 */
	private static ImageRegistry IMAGE_REGISTRY;

	/**
	 * The display is obtained and the registry created only on the first call, so nothing is
	 * allocated until an image is actually requested.
	 */
	public static ImageRegistry getImageRegistry() {
		if (IMAGE_REGISTRY == null) {
			IMAGE_REGISTRY = new ImageRegistry(Displays.getDisplay());
		}
		return IMAGE_REGISTRY;
	}

	/**
	 * The boolean passed to MFImageProviders selects the variant: false here for the normal image,
	 * true in getDisabled().
	 */
	@Override
	public Image get() {
		return MFImageProviders.getImage(getImageRegistry(), this, false);
	}

	@Override
	public Image getDisabled() {
		return MFImageProviders.getImage(getImageRegistry(), this, true);
	}

	@Override
	public ImageDescriptor getDescriptor() {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this,
				false);
	}

	@Override
	public ImageDescriptor getDisabledDescriptor() {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this,
				true);
	}

	/**
	 * Overlay arguments run clockwise from the top left: topLeft, topRight, bottomRight,
	 * bottomLeft. Swapping two of them puts those overlays in the wrong corners. The three methods
	 * below take the same order.
	 */
	public Image get(IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider) {

		return MFImageProviders.getImage(getImageRegistry(), this,
				topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, false);
	}

	public Image getDisabled(IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider) {

		return MFImageProviders.getImage(getImageRegistry(), this,
				topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, true);
	}

	public ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider) {

		return MFImageProviders.getImageDescriptor(getImageRegistry(), this,
				topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, false);
	}

	public ImageDescriptor getDisabledDescriptor(
			IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider) {

		return MFImageProviders.getImageDescriptor(getImageRegistry(), this,
				topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, true);
	}

	/*
	 * ============= Deprecated stuff
	 */

	@Deprecated
	public interface ImageKey {
		/**
		 * Declared with the same signature as Enum.name(), so any enum satisfies it without extra
		 * code.
		 */
		String name();
	}

	/**
	 * Each constant mirrors the MFImages constant of the same name.
	 */
	@Deprecated
	public enum Key implements ImageKey {

		ALPHABETIC_SORT(MFImages.ALPHABETIC_SORT),

		ATTRIBUTE(MFImages.ATTRIBUTE),

		ATTRIBUTE_REQUIRED(MFImages.ATTRIBUTE_REQUIRED),

		BLANK(MFImages.BLANK),

		WHITE(MFImages.WHITE),

		BROWSE(MFImages.BROWSE),

		CENTER_IN_WINDOW(MFImages.CENTER_IN_WINDOW),

		COLLAPSE_ALL(MFImages.COLLAPSE_ALL),

		COMMENT(MFImages.COMMENT),

		COMMENT_VALUE(MFImages.COMMENT_VALUE),

		/** The disabled form of COMMENT_VALUE (MFUIPlugin registers it greyed from that image). */
		COMMENT_VALUE_DIS(MFImages.COMMENT_VALUE),

		DIRECTIVE(MFImages.DIRECTIVE),

		EDIT(MFImages.EDIT),

		/** The disabled form of EDIT (MFUIPlugin registers it greyed from that image). */
		EDIT_DIS(MFImages.EDIT),

		EMPTY_1x16(MFImages.EMPTY_1x16),

		EMPTY_16x1(MFImages.EMPTY_16x1),

		ERROR_OVR(MFImages.ERROR_OVR),

		NEW_OVR(MFImages.NEW_OVR),

		EXPAND_ALL(MFImages.EXPAND_ALL),

		EXPRESSION(MFImages.EXPRESSION),

		FILTER(MFImages.FILTER),

		FIT_IN_WINDOW(MFImages.FIT_IN_WINDOW),

		GROOVY_OVR(MFImages.GROOVY_OVR),

		GROOVY_SCRIPT(MFImages.GROOVY_SCRIPT),

		INSERT_HORIZONTAL_SPACE(MFImages.INSERT_HORIZONTAL_SPACE),

		INSERT_VERTICAL_SPACE(MFImages.INSERT_VERTICAL_SPACE),

		MOVE_TO_FILE(MFImages.MOVE_TO_FILE),

		NO_ERROR_OVR(MFImages.NO_ERROR_OVR),

		NO_ZOOM(MFImages.NO_ZOOM),

		PAN(MFImages.PAN),

		PARAM_TYPE(MFImages.PARAM_TYPE),

		PRIVATE_VARIABLE(MFImages.PRIVATE_VARIABLE),

		SCRIPT(MFImages.SCRIPT),

		SCRIPT_INPUT(MFImages.SCRIPT_INPUT),

		SCROLLED_FORM(MFImages.SCROLLED_FORM),

		SPACE_OVR(MFImages.SPACE_OVR),

		STATEMENT(MFImages.STATEMENT),

		TAG(MFImages.TAG),

		TEMPLATE(MFImages.TEMPLATE),

		VARIABLE(MFImages.VARIABLE),

		WR_TAG(MFImages.WR_TAG),

		WR_DEPRECATED_TAG(MFImages.WR_DEPRECATED_TAG),

		FIGURE_WARNING_OVR(MFImages.FIGURE_WARNING_OVR),

		FIGURE_ERROR_OVR(MFImages.FIGURE_ERROR_OVR),

		ZOOM_IN(MFImages.ZOOM_IN),

		ZOOM_OUT(MFImages.ZOOM_OUT),

		ZOOM_TO_RECTANGLE(MFImages.ZOOM_TO_RECTANGLE),

		SHOW_WORKING_SETS(MFImages.SHOW_WORKING_SETS),

		GOTO_NEXT(MFImages.GOTO_NEXT),

		GOTO_PREVIOUS(MFImages.GOTO_PREVIOUS),

		REMOVE(MFImages.REMOVE),

		REMOVE_ALL(MFImages.REMOVE_ALL),

		TOOL_LARGE_SELECTION(MFImages.TOOL_LARGE_SELECTION),

		TOOL_LARGE_PAN(MFImages.TOOL_LARGE_PAN),

		TOOL_LARGE_MARQUEE(MFImages.TOOL_LARGE_MARQUEE),

		TOOL_LARGE_ZOOM_IN(MFImages.TOOL_LARGE_ZOOM_IN),

		TOOL_LARGE_ZOOM_OUT(MFImages.TOOL_LARGE_ZOOM_OUT),

		TOOL_LARGE_ZOOM_TO_RECTANGLE(MFImages.TOOL_LARGE_ZOOM_TO_RECTANGLE),

		TOOL_LARGE_NO_ZOOM(MFImages.TOOL_LARGE_NO_ZOOM),

		TOOL_LARGE_FIT_IN_WINDOW(MFImages.TOOL_LARGE_FIT_IN_WINDOW),

		TOOL_LARGE_CENTER_IN_WINDOW(MFImages.TOOL_LARGE_CENTER_IN_WINDOW),

		TOOL_LARGE_INSERT_HORIZONTAL_SPACE(
				MFImages.TOOL_LARGE_INSERT_HORIZONTAL_SPACE),

		TOOL_LARGE_INSERT_VERTICAL_SPACE(
				MFImages.TOOL_LARGE_INSERT_VERTICAL_SPACE),

		TOOL_LARGE_UNDO_ENABLED(MFImages.TOOL_LARGE_UNDO_ENABLED),

		TOOL_LARGE_REDO_ENABLED(MFImages.TOOL_LARGE_REDO_ENABLED),

		TOOL_LARGE_UNDO_DISABLED(MFImages.TOOL_LARGE_UNDO_DISABLED),

		TOOL_LARGE_REDO_DISABLED(MFImages.TOOL_LARGE_REDO_DISABLED),

		LEFT_TOOL_BAR_TOP(MFImages.LEFT_TOOL_BAR_TOP),

		LEFT_TOOL_BAR_CENTER(MFImages.LEFT_TOOL_BAR_CENTER),

		LEFT_TOOL_BAR_BOTTOM(MFImages.LEFT_TOOL_BAR_BOTTOM),

		LEFT_TOOL_BAR_BUTTON_SELECTED(MFImages.LEFT_TOOL_BAR_BUTTON_SELECTED),

		LEFT_TOOL_BAR_BUTTON_UNSELECTED(MFImages.LEFT_TOOL_BAR_BUTTON_UNSELECTED),

		TOP_TOOL_BAR_BACKGROUND(MFImages.TOP_TOOL_BAR_BACKGROUND),

		TOP_TOOL_BAR_SHADOW(MFImages.TOP_TOOL_BAR_SHADOW),

		TOP_TOOL_BAR_BUTTON_SELECTED(MFImages.TOP_TOOL_BAR_BUTTON_SELECTED),

		TOP_TOOL_BAR_BUTTON_UNSELECTED(MFImages.TOP_TOOL_BAR_BUTTON_UNSELECTED),

		TOOL_ALIGN_BOTTOM(MFImages.TOOL_ALIGN_BOTTOM),

		TOOL_ALIGN_CENTER(MFImages.TOOL_ALIGN_CENTER),

		TOOL_ALIGN_LEFT(MFImages.TOOL_ALIGN_LEFT),

		TOOL_ALIGN_MIDDLE(MFImages.TOOL_ALIGN_MIDDLE),

		TOOL_ALIGN_RIGHT(MFImages.TOOL_ALIGN_RIGHT),

		TOOL_ALIGN_TOP(MFImages.TOOL_ALIGN_TOP),

		TOOL_ALIGN_MENU(MFImages.TOOL_ALIGN_MENU),

		TOOL_DISTRUBUTE_HORIZONTAL(MFImages.TOOL_DISTRUBUTE_HORIZONTAL),

		TOOL_DISTRUBUTE_VERTICAL(MFImages.TOOL_DISTRUBUTE_VERTICAL),

		QUICK_FIX(MFImages.QUICK_FIX),

		QUICK_FIX_WARNING(MFImages.QUICK_FIX_WARNING),

		QUICK_FIX_ERROR(MFImages.QUICK_FIX_ERROR),

		EXCHANGE_LEFT_TO_RIGHT(MFImages.EXCHANGE_LEFT_TO_RIGHT),

		PROJECT_OBJECT(MFImages.PROJECT_OBJECT),

		CHECKBOX_DISABLED(MFImages.CHECKBOX_DISABLED),

		CHECKBOX_FALSE(MFImages.CHECKBOX_FALSE),

		CHECKBOX_TRUE(MFImages.CHECKBOX_TRUE),

		CHECKBOX_UNKNOWN(MFImages.CHECKBOX_UNKNOWN),

		TREE_MODE(MFImages.TREE_MODE),

		FLAT_MODE(MFImages.FLAT_MODE),

		ERROR_OBJ(MFImages.ERROR_OBJ),

		WARNING_OBJ(MFImages.WARNING_OBJ),

		DEBUG_OBJ(MFImages.DEBUG_OBJ),

		INFO_OBJ(MFImages.INFO_OBJ),

		TODAY_OBJ(MFImages.TODAY_OBJ),

		NEXT_NAV(MFImages.NEXT_NAV),

		PREV_NAV(MFImages.PREV_NAV),

		LOG_EVENT_FOUND(MFImages.LOG_EVENT_FOUND),

		TOOLBAR_BUTTON_CHECKED(MFImages.TOOLBAR_BUTTON_CHECKED),

		TOOLBAR_BUTTON_DROPDOWN(MFImages.TOOLBAR_BUTTON_DROPDOWN),

		BREAKPOINT(MFImages.BREAKPOINT),

		BREAKPOINT_DIS(MFImages.BREAKPOINT_DIS),

		RIGHT_ARROW(MFImages.RIGHT_ARROW),

		UP_ARROW(MFImages.UP_ARROW),

		WR(MFImages.WR);

		private final IMFImageProvider imageProvider;

		private Key(IMFImageProvider imageProvider) {
			this.imageProvider = Preconditions.checkNotNull(imageProvider);
		}
	}

	/**
	 * Looks the image up by the constant's name, which toString() returns for an enum that does
	 * not override it. The lookup goes to the plugin's registry, not to getImageRegistry(), so it
	 * finds an image only if that name was registered there; otherwise ImageRegistry.get returns
	 * null.
	 */
	public static final Image get(Key key) {
		return MFUIPlugin.getDefault().getImageRegistry().get(key.toString());
	}
	

	public static final ImageDescriptor getDescriptor(Key key) {
		return MFUIPlugin.getDefault().getImageRegistry()
				.getDescriptor(key.toString());
	}

	/**
	 * Builds a composite image from a key of the form base|topLeft|topRight|bottomRight|bottomLeft
	 * and stores it in imageReg under that same full key, so a later lookup with the identical
	 * string finds it. The base key and every overlay key used must already be registered in
	 * imageReg.
	 */
	public static final void registerOverlayedImage(String key,
			ImageRegistry imageReg) {
		// Only the first '|' is located here; a key without one has no overlay part and is
		// rejected.
		int index = key.indexOf('|');
		if (index == -1) {
			throw new IllegalArgumentException(
					"Expecting a key with the following format: base|topLeft|topRight|bottomRight|bottomLeft");
		}
		ImageDescriptor baseImg = imageReg.getDescriptor(key
				.substring(0, index));
		// Slots follow the corner order of the key; a slot left null gets no overlay in that
		// corner.
		ImageDescriptor[] overlayImgs = new ImageDescriptor[4];
		StringTokenizer tokenizer = new StringTokenizer(key.substring(index + 1),
				"|");
		// Missing trailing tokens leave their slots null, and tokens past the fourth are ignored.
		// For "ATTRIBUTE|.|ERROR_OVR" the base is ATTRIBUTE, slot 0 stays null, slot 1 gets
		// ERROR_OVR, and slots 2 and 3 stay null. StringTokenizer skips empty tokens, so "A||B"
		// puts B in slot 0, not slot 1.
		for (int i = 0; tokenizer.hasMoreTokens() && i < 4; i++) {
			String overlayKey = tokenizer.nextToken();
			// "." marks an empty corner, so a later corner can still be given after it.
			if (!overlayKey.equals(".")) {
				overlayImgs[i] = imageReg.getDescriptor(overlayKey);
			}
		}

		// The composite takes the base image's pixel size, for example 16x16 for a 16x16 base.
		ImageData imgData = baseImg.getImageData();
		Point size = new Point(imgData.width, imgData.height);
		imageReg.put(key, new OverlayedImageDescriptor(baseImg, overlayImgs,
				size));

	}

	/**
	 * Maps each enabled image to its disabled copy, which is built on first request and reused
	 * afterwards. The shown code adds entries and never removes them.
	 */
	private static final Map<Image, Image> DISABLED_IMAGES = Maps.newHashMap();

	/**
	 * Returns a cached disabled version of the given image.
	 * 
	 * @param enabledImage image to create the disabled version of
	 * @return disabled image, or null if the image is null or disposed
	 */
	public static final Image getDisabled(Image enabledImage) {
		if (enabledImage == null || enabledImage.isDisposed()) {
			return null;
		} else {
			// A disposed image is turned away above, before this lookup, so no cached copy is ever
			// returned for it.
			Image disabledImage = DISABLED_IMAGES.get(enabledImage);
			if (disabledImage == null) {
				// The copy is made on the same device as the enabled image, using SWT's standard
				// disabled rendering.
				disabledImage = new Image(enabledImage.getDevice(),
						enabledImage, SWT.IMAGE_DISABLE);
				DISABLED_IMAGES.put(enabledImage, disabledImage);
			}
			return disabledImage;
		}
	}
}
