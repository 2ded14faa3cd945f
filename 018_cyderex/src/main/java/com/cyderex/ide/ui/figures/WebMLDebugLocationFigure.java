/*
 * Draws a debug-location marker over a model element in a graph editor: a bullet icon showing
 * breakpoint state and, while the element is on the call stack, an overlay icon beside a framed
 * text label. updateBreakpoint looks up stored layer info by the owner element's XPath, type name
 * and step name, merges in any currently executing location, and then refreshes the icons, text
 * and tooltip of the nested label. The nested label paints these images and text, and on
 * double-click toggles the breakpoint through ToggleBreakpointAction. getBounds reports a
 * zero-size rectangle until figure info is present.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.ToggleBreakpointAction;
import com.cyderex.ide.ui.editors.WebMLDebugElementListener;
import com.cyderex.ide.ui.editors.WebMLDebugLocationManager;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public final class WebMLDebugLocationFigure 
	extends MFDebugLocationLayer.MFDebugLocationFigure {
	/**
	 * Shared by every instance and built once in the static block; the nested label uses it for
	 * its text.
	 */
	protected static final Font TEXT_FONT;
	private static final Color TEXT_COLOR;
	private final String typeName; //never null & notEmpty
	private final String stepName; //never null & notEmpty
	/**
	 * Rebuilt on each updateBreakpoint call that reaches an info set; it stays null until the
	 * first such call.
	 */
	private IMFDebugLocationManager.MFDebugLocationFigureInfo breakpointFigureInfo;
	private DebugLocationBookmarkLabel bookmarkLabel;
	/**
	 * Only read by toString, where it tells apart figures that share the same owner, type and
	 * step.
	 */
	public final int index;
	
	static {
		// The font data is a modified copy of the italic font's settings, and every entry is set
		// to height 6 so the label text stays small next to the icons.
		final FontData[] fontData = FontHelper.ITALIC_FONT.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setHeight(6);
		}
		// Display.getCurrent() returns null off the UI thread, so this class should first be
		// loaded on the UI thread.
		TEXT_FONT = new Font(Display.getCurrent(), fontData);
		// A fixed RGB color, used only for the rounded frame drawn around the label text.
		TEXT_COLOR = new Color(null, 34, 177, 76);
	}
	
	/**
	 * The type and step names are asserted non-null here, and updateBreakpoint later asserts they
	 * are not blank, because both are part of the lookup key.
	 */
	public WebMLDebugLocationFigure(final GraphicalEditPart ownerEditPart, final AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager, 
			final String typeName, final String stepName, final int index, final MFScrollingGraphicalViewer viewer, 
			final boolean supportBulletImage) {
		super(ownerEditPart, bookmarkFigureManager, viewer, "WEBML_DEBUG_LOCATION_FIGURE",
				"Debug Location Layer");
		this.bookmarkLabel = new DebugLocationBookmarkLabel(supportBulletImage);
		this.typeName = typeName;
		Assert.isNotNull(this.typeName);
		this.stepName = stepName;
		Assert.isNotNull(this.stepName);
		this.add(bookmarkLabel);
		//devo renderlo trasparente per far si che inglobi bene l'immagine soprastante anche se non disegna nulla
		bookmarkLabel.setOpaque(false);
		//devo renderlo trasparente per far si ch l'area sottostante sia selezionabile col mouse
		this.setOpaque(false);
		this.index = index;
	}//end WebMLDebugLocationFigure constructor
	
	/**
	 * get the info about this item
	 * @return null or a valid {@link IMFDebugLocationManager.MFDebugLocationFigureInfo}
	 */
	public IMFDebugLocationManager.MFDebugLocationFigureInfo getBreakpointFigureInfo() {
		return breakpointFigureInfo;
	}//end getBreakpointFigureInfo() method
	
	public final DebugLocationBookmarkLabel getBookmarkLabel() {
		return bookmarkLabel;
	}
	
	/**
	 * Without info the size becomes 0x0 while the position is kept, so an idle marker covers no
	 * area of the diagram.
	 */
	public Rectangle getBounds() {
		if (breakpointFigureInfo != null && breakpointFigureInfo.hasInfo()) {
			return super.getBounds();
		}
		final Rectangle bounds = super.getBounds();
		return new Rectangle(bounds.x, bounds.y, 0, 0);
	}
	
	/**
	 * Returns early, with nothing changed, if there is no viewer, no graph editor, or no
	 * multi-editor info set.
	 */
	protected final void updateBreakpoint() {
		//get the breakpointLayerInfoSet or...
		if (getViewer() != null && getViewer().getGraphEditor() != null) {
			final MFMultiEditor multiEditor = 
					(MFMultiEditor) getViewer().getGraphEditor().getAdapter(MFMultiEditor.class);
			final MFDebugLocationLayer.MFDebugLocationLayerInfoSet debugLocationLayerInfoSet = 
					multiEditor != null ? multiEditor.getDebugLocationLayerInfoSet() : null;
			//nothing to do if no info set is available
			if (debugLocationLayerInfoSet == null) {
				return;
			}//end if
			//get the model object  
			final Object model = this.getOwner().getModel();
			Assert.isTrue(!StringUtils.isBlank(typeName));
			Assert.isTrue(!StringUtils.isBlank(stepName));
			
			// Both flags stay false unless the executing-location manager has an entry for this
			// element.
			MFDebugLocationLayer.MFDebugLocationLayerInfo debugLocationLayerInfo = null;
			boolean isOnCallStack = false;
			boolean isOnIP = false;
			//retrieve the file info...
			if (model instanceof IMFElement) {
				final IMFElement mfElement = (IMFElement) model;
				String location = null;
				
				// Look up the stored info for this location
				if (!debugLocationLayerInfoSet.isEmpty()) {
					// The XPath is computed lazily and reused, so the stored-info lookup and the
					// executing lookup use the same location key.
					location = location == null ? mfElement.getXPath() : location;
					debugLocationLayerInfo = debugLocationLayerInfoSet.getInfo(location, 
							typeName, stepName);
				}//end if
				
				// Check whether this location is currently executing
				if (!WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER.isEmpty()) {
					// Executing locations are keyed by model file as well as by XPath, type and
					// step.
					final IFile modelFile = MFPlugin.getDefault().getFile(mfElement.getRootElement());
					location = location == null ? mfElement.getXPath() : location;
					final WebDebugLocation webDebugLocation = 
							(WebDebugLocation) WebMLDebugElementListener.EXECUTING_DEBUG_LOCATION_MANAGER
							.getWebDebugLocation(modelFile, location, typeName, stepName);
					if (webDebugLocation != null) {
						// An executing location with no stored info gets new info built from it,
						// and that info is added to the shared set so later lookups find it.
						if (debugLocationLayerInfo == null) {
							debugLocationLayerInfo = WebMLDebugLocationManager.buildMFDebugLocationLayerInfoFor(webDebugLocation);
							debugLocationLayerInfoSet.addMFDebugLocationLayerInfo(debugLocationLayerInfo);
						}
						// An executing location always counts as on the call stack; it is on the
						// instruction pointer only if it equals the location currently selected in
						// the debug location manager.
						isOnCallStack = true;
						final Object selectedWebLocation = multiEditor.getDebugLocationManager().getSelectedWebLocation();
						isOnIP = webDebugLocation.equals(selectedWebLocation);
					}//end if
				}
			}//end if
			
			//store the old info
			final MFDebugLocationLayer.MFDebugLocationLayerInfo oldDebugLocationLayerInfo = 
					breakpointFigureInfo != null ? breakpointFigureInfo.debugLocationLayerInfo : null;
			// Flags are captured before update() runs, because the new info may be the same object
			// as the old one, and its flags would already be overwritten when the comparison at
			// the end is made.
			final boolean oldOnCallStack = oldDebugLocationLayerInfo != null && oldDebugLocationLayerInfo.isOnCallStack();
			final boolean oldOnIP = oldDebugLocationLayerInfo != null && oldDebugLocationLayerInfo.isOnIP();
			if (debugLocationLayerInfo != null) {
				debugLocationLayerInfo.update(isOnCallStack, isOnIP);
			}
			//create the current breakpointFigureInfo
			breakpointFigureInfo = new IMFDebugLocationManager.MFDebugLocationFigureInfo(debugLocationLayerInfo);
			// Save all icons 
			final Image oldIcon = bookmarkLabel.getIcon();
			final Image oldOvrIcon = bookmarkLabel.getOverlayImg();
			// Defaults to the blank image, so clearing a breakpoint replaces the bullet and does
			// not leave the old one shown.
			Image newIcon = MFImages.get(MFImages.Key.BLANK);
			Image newOvrIcon = null;
			if (debugLocationLayerInfo != null) {
				// A bullet appears only if the breakpoint state is known and the label supports
				// bullet images. A disabled breakpoint shows the off image; an enabled one shows
				// the begin, end or plain-on image, chosen by execution type.
				if (debugLocationLayerInfo.enabledBreakpoint != null &&
						bookmarkLabel.supportBulletImage) {
					if (!debugLocationLayerInfo.enabledBreakpoint) {
						newIcon = WebMLImages.get(WebMLImages.Key.FIG_BREAKPOINT_OVR_OFF);
					} else if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.BEGIN == debugLocationLayerInfo.executionType) {
						newIcon = WebMLImages.get(WebMLImages.Key.FIG_BREAKPOINT_OVR_BEGIN);
					} else if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.END == debugLocationLayerInfo.executionType) {
						newIcon = WebMLImages.get(WebMLImages.Key.FIG_BREAKPOINT_OVR_END);
					} else {
						newIcon = WebMLImages.get(WebMLImages.Key.FIG_BREAKPOINT_OVR_ON);
					}
				}
				
				// The instruction pointer takes precedence over call-stack membership; with
				// neither, the overlay stays null and no text is painted.
				if (debugLocationLayerInfo.isOnIP()) {
					newOvrIcon = WebMLImages.get(WebMLImages.Key.FIG_WEB_DEBUG_LOCATION1_OVR);	
				} else if (debugLocationLayerInfo.isOnCallStack()) {
					newOvrIcon = WebMLImages.get(WebMLImages.Key.FIG_WEB_DEBUG_LOCATION2_OVR);
				}
				
			}
			// Setting the icon
			if (!ObjectUtils.equals(newIcon, oldIcon)) {
				// Icons are set only when they differ, which skips a repaint when nothing changed.
				bookmarkLabel.setIcon(newIcon);
			}
			// Setting the overlay icon
			if (!ObjectUtils.equals(newOvrIcon, oldOvrIcon)) {
				bookmarkLabel.setOverlayImg(newOvrIcon);
			}
			// Text and tooltip are rebuilt only when the info object differs by equals from the
			// previous one, or its call-stack or instruction-pointer state has changed.
			if (!ObjectUtils.equals(oldDebugLocationLayerInfo, breakpointFigureInfo.debugLocationLayerInfo)
					|| (debugLocationLayerInfo != null && (oldOnCallStack != debugLocationLayerInfo.isOnCallStack()
							|| oldOnIP != debugLocationLayerInfo.isOnIP()))) {
				// Rebuilds the label text and tooltip, and also clears the cached names when no
				// info is present.
				bookmarkLabel.update(breakpointFigureInfo);
			}
		}//end if
	}//end updateBreakpoint() method
	
	public String toString() {
		// For example, type "T", step "S" and index 2 give the superclass text followed by
		// ".T.S.#2".
		return super.toString() + "." + typeName + '.' + stepName + ".#" + index;
	}//end toString() method
	
	/**
	 * An inner label class that holds the names and breakpoint state copied from the last figure
	 * info; its double-click handler reads them, and they are null until update() fills them.
	 */
	final class DebugLocationBookmarkLabel extends AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents {
		private String typeName;
		private String groupName;
		private String stepName;
		/**
		 * Null means the breakpoint state is unknown, and double-click then does nothing.
		 */
		private Boolean enabledBreakpoint;
		/**
		 * Drawn to the right of the text; null means there is no overlay and no text is painted.
		 */
		private Image overlayImg;
		/**
		 * Set once; when it is false, updateBreakpoint never assigns a breakpoint bullet.
		 */
		private final boolean supportBulletImage;
		
		/**
		 * Starts with the blank icon so that getIcon is not null before the first update.
		 */
		public DebugLocationBookmarkLabel(final boolean supportBulletImage) {
			this.supportBulletImage = supportBulletImage;
			this.setIcon(MFImages.get(MFImages.Key.BLANK));
			this.setFont(TEXT_FONT);
		}//end DebugLocationBookmarkLabel constructor
		
		public Image getOverlayImg() {
			return overlayImg;
		}

		private void setOverlayImg(Image overlayImg) {
			this.overlayImg = overlayImg;
		}

		@Override
		public void paint(final Graphics graphics) {
			graphics.pushState();
			try {
				final Rectangle bounds = getBounds().getCopy();
				graphics.translate(bounds.x, bounds.y);
				// Drawing is done in local coordinates scaled by the viewer zoom, so all offsets
				// below are unscaled pixels.
				graphics.scale(getZoom());
				if ("".equals("2")) {
					graphics.pushState();
					try {
						final Rectangle debugFillRect = bounds.getCopy();
						debugFillRect.y = -100;
						debugFillRect.x = -100;
						debugFillRect.width+=1000;
						debugFillRect.height+=1000;
						graphics.setForegroundColor(ColorConstants.blue);
						graphics.setBackgroundColor(graphics.getForegroundColor());
						graphics.fillRectangle(debugFillRect);
					} finally {
						graphics.restoreState();
						graphics.popState();
					}
				}
				final Image icon = getIcon();
				final Image ovrIcon = getOverlayImg();
				// Integer division happens before the conversion to double: a 15-pixel overlay
				// gives 7.
				double ovrImgWidth = ovrIcon != null ? ovrIcon.getBounds().width / 2 : 0;
				// With no overlay, the text size is treated as zero, so the main icon is drawn at
				// x = 0.
				final Dimension textDim = ovrIcon != null ? getTextSize().getCopy() : new Dimension();
				//draw the mainIcon
				if (icon != null) {
					// With an overlay, the main icon sits under the overlay's right half. For
					// example, text 40 wide and overlay 16 wide place the overlay at x = 40 and
					// the icon at x = 48.
					graphics.drawImage(icon, (int) (textDim.width+ovrImgWidth), 0);
				}//end if
				//draw the ovrIcon
				if (ovrIcon != null) {
					graphics.drawImage(ovrIcon, textDim.width, 0);
					// The frame starts at x = 0, y = 1 and is 2 pixels narrower than the measured
					// text.
					final Rectangle rect = new Rectangle(0, 1, textDim.width-2, textDim.height);
					graphics.setForegroundColor(ColorConstants.white);
					graphics.fillRoundRectangle(rect, 3, 3);
					//draw the round rect
					graphics.setForegroundColor(TEXT_COLOR);
					graphics.drawRoundRectangle(rect, 3, 3);
					graphics.setFont(getFont());
					graphics.drawText(getText(), rect.getTopLeft());
				}
			} catch (Throwable e) {
				// Drawing errors are logged and not rethrown, so one failing marker does not stop
				// the rest of the diagram from painting.
				WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}
		
		/**
		 * updateFromInfo
		 * @param breakpointFigureInfo
		 */
		private void update(final IMFDebugLocationManager.MFDebugLocationFigureInfo breakpointFigureInfo) {
			// The text is cleared first, so it stays empty unless the location is on the call
			// stack or at the instruction pointer.
			this.setText("");
			// Without info, the tooltip and the names read by doubleClickPerformed are cleared,
			// which turns double-click into a no-op.
			if (!breakpointFigureInfo.hasInfo()) {
				this.setToolTip(null);
				stepName = null;
				typeName = null;
				return;
			}//end if
			this.typeName = breakpointFigureInfo.debugLocationLayerInfo.typeName;
			this.groupName = breakpointFigureInfo.debugLocationLayerInfo.groupName;
			this.stepName = breakpointFigureInfo.debugLocationLayerInfo.stepName;
			this.enabledBreakpoint = breakpointFigureInfo.debugLocationLayerInfo.enabledBreakpoint;
			// The text is the info label in upper case with surrounding spaces; for example,
			// "save" becomes " SAVE  ".
			if (breakpointFigureInfo.debugLocationLayerInfo.isOnCallStack() 
					|| breakpointFigureInfo.debugLocationLayerInfo.isOnIP()) {
				this.setText(" " + breakpointFigureInfo.debugLocationLayerInfo.label.toUpperCase() + "  ");
			}
			
			
			//properties figure
			final IFigure toolTipFigure = new Figure();
			// The tooltip is a transparent, vertically stacked figure with a 4-pixel margin that
			// holds a single label.
			toolTipFigure.setBorder(new MarginBorder(4));
			//the figure will be transparent
			toolTipFigure.setOpaque(false);
			//a vertical toolbar layout
			final ToolbarLayout toolbarLayout = new ToolbarLayout(false);
			toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
			toolbarLayout.setStretchMinorAxis(false);
			toolbarLayout.setSpacing(4);
			toolTipFigure.setLayoutManager(toolbarLayout);
			final Label label = new Label();
			// For example, group label "G" with text " SAVE  " gives "G: SAVE  "; with empty text,
			// only "G" is shown.
			label.setText(breakpointFigureInfo.debugLocationLayerInfo.groupLabel + 
					(!Strings.isNullOrEmpty(getText()) ? ":" + getText() : "")); 
			toolTipFigure.add(label);
			this.setToolTip(toolTipFigure);
		}//end updateFromInfo() method
		
		public boolean doubleClickPerformed(final MFScrollingGraphicalViewer viewer) {
			try {
				// All three values come from the last update(); if any is missing, there is no
				// breakpoint to toggle.
				if (typeName == null || stepName == null || enabledBreakpoint == null) {
					return false;
				}
				// Retrieve the editor and call the ToggleBreakpointAction on it
				final MFGraphEditor graphEditor = viewer != null ? viewer.getGraphEditor() : null;
				// The toggle action needs the graph editor, so nothing happens without one.
				if (graphEditor == null) {
					return false;
				}
				// create the toggle action for breakpoint
				final ToggleBreakpointAction action = new ToggleBreakpointAction(graphEditor, true, enabledBreakpoint, typeName, groupName);
				// The action acts on the selection, so it receives the owning edit part as its
				// single selected element.
				action.setSelection(new StructuredSelection(WebMLDebugLocationFigure.this.getOwner()));
				if (!action.isEnabled()) {
					return false;
				}
				//run the action
				action.run();
			} catch (Throwable exception) {
				WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			}
			// Always returns false, whether or not the action ran or threw.
			return false;
		}

		/**
		 * Single clicks and hovers are ignored and always report false.
		 */
		public boolean clickPerformed(final MFScrollingGraphicalViewer viewer) {
			return false;
		}

		public boolean hoverPerformed(final MFScrollingGraphicalViewer viewer) {
			return false;
		}

		/**
		 * Appends the enclosing figure's description, so log lines show which type, step and index
		 * this label belongs to.
		 */
		public String toString() {
			return super.toString() + " of " + WebMLDebugLocationFigure.this;
		}//end toString() method
		
	}

}
