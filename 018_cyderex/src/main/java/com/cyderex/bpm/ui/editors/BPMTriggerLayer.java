/*
 * A bookmark layer, hidden at first, that shows a trigger icon for edit parts and, when the part's
 * model is a start timer, a tooltip listing that timer's triggers sorted by name.
 * applyGraphEditorChanges invalidates and revalidates the whole layer. Each TriggerBookmarkFigure
 * then rebuilds its BPMTriggerFigureInfo in validate, but only while the layer is visible.
 * Double-clicking the icon label opens the trigger link editor for the stored start timer and runs
 * the returned command on that timer's command stack.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.figures.BPMFigureHelper;
import com.cyderex.bpm.ui.properties.items.TriggerPropertyItem;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.AbstractMFCustomBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public final class BPMTriggerLayer extends AbstractMFCustomBookmarkLayer {

	private static final String LAYER_ID = "Trigger Layer";

	public BPMTriggerLayer() {
		// Because the layer starts invisible, no figure refreshes its tooltip until the layer is
		// shown.
		this.setVisible(false);
	}

	@Override
	public final String getCustomLayerId() {
		return LAYER_ID;
	}

	@Override
	protected final boolean checkBookmarkFigureType(IFigure figure) {
		return figure instanceof BPMTriggerLayer.TriggerBookmarkFigure;
	}
	
	public final void applyGraphEditorChanges() {
		// invalidateTree invalidates the layer and all its descendants, so the following validate
		// reaches every figure's validate override and refreshes its tooltip.
		this.invalidateTree();
		this.validate();
	}
	
	public static class TriggerBookmarkFigure extends AbstractMFBookmarkLayer.AbstractMFBookmarkFigure {

		/**
		 * Set each time an update sees an IStartTimer model, and read by the label's double-click
		 * handler.
		 */
		private BPMTriggerFigureInfo triggerFigureInfo;
		private TriggerBookmarkLabel bookmarkLabel = new TriggerBookmarkLabel();
		/**
		 * Text of the tooltip currently installed. If a rebuilt info has the same text, for
		 * example unchanged triggers, the existing tooltip figure is kept.
		 */
		private String lastToolTipAsString;
		
		public TriggerBookmarkFigure(GraphicalEditPart ownerEditPart,
				AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager,
				MFScrollingGraphicalViewer viewer, String id) {
			super(ownerEditPart, bookmarkFigureManager, viewer, id, LAYER_ID);
			this.add(this.bookmarkLabel);
			this.bookmarkLabel.setOpaque(false);
			// This replaces the BLANK icon that the label's constructor set during field
			// initialisation.
			this.bookmarkLabel.setIcon(BPMImages.get(BPMImages.Key.TRIGGER));
			this.setOpaque(false);
			
		}
		
		public final TriggerBookmarkLabel getBookmarkLabel() {
			return this.bookmarkLabel;
		}

		
		@Override
		public final void validate() {
			if(getParent() != null && getParent().isVisible()) {
				updateTrigger();
			}
			super.validate();
		}

		private final void updateTrigger() {
			Object model = this.getOwner().getModel();

			if (model instanceof IStartTimer) {
				this.triggerFigureInfo = new BPMTriggerFigureInfo((IStartTimer)model);
				final String toolTipAsString = this.triggerFigureInfo.toolTipAsString;
				// A new BPMTriggerFigureInfo is built on every validate, even when the tooltip
				// itself is left unchanged.
				if(this.lastToolTipAsString == null || !this.lastToolTipAsString.equals(toolTipAsString)) {
					this.setToolTip(this.triggerFigureInfo.toolTipFigure);				
					this.lastToolTipAsString = toolTipAsString;
				}
			} else {
				// Any model that is not a start timer gets no tooltip. Clearing the cached text
				// forces the next start-timer update to install its tooltip.
				this.setToolTip(null);
				this.lastToolTipAsString = null;
			}
		}
		
		public final class TriggerBookmarkLabel extends AbstractMFBookmarkLayer.MFBookmarkLabelWithMouseEvents {
			
			public TriggerBookmarkLabel() {
				this.setIcon(MFImages.get(MFImages.Key.BLANK));
			}

			@Override
			public void paint(Graphics graphics) {
				// Only the icon is painted, at the label's top-left and scaled by the viewer zoom;
				// no label text is drawn.
				graphics.pushState();
				try {
					Rectangle bounds = this.getBounds();
					graphics.translate(bounds.x, bounds.y);
	
					graphics.scale(this.getZoom());

					Image icon = this.getIcon();
					if(icon != null) {
						graphics.drawImage(icon, 0, 0);
					}
				} catch (Throwable e) {
					// Paint failures are logged instead of propagating, and the finally block
					// still restores the graphics state pushed above.
					WRUIStartupPlugin.logException(e,
							"com.cyderex.commons.mf.ui");
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}

			@Override
			public boolean doubleClickPerformed(MFScrollingGraphicalViewer viewer) {
				try {
					// Nothing happens until an update has seen a start-timer model.
					if(TriggerBookmarkFigure.this.triggerFigureInfo != null) {
						if(TriggerBookmarkFigure.this.triggerFigureInfo.startTimer != null) {
							final MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(TriggerBookmarkFigure.this.triggerFigureInfo.startTimer);
							// A missing edit domain throws here, and the catch below logs it.
							Assert.isNotNull(editDomain);
							final AbstractMFCommand cmd =  TriggerPropertyItem.
								doPerformEditLink(MFUIPlugin.getActiveWorkbenchShell(), 
									TriggerBookmarkFigure.this.triggerFigureInfo.startTimer);
							// A null command is skipped, so nothing reaches the command stack.
							if(cmd != null) {
								cmd.setEditPartViewer(viewer);
								editDomain.getCommandStack().execute(cmd);
							}
						}
					}
					
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e,
							"com.cyderex.bpm.ui");
				}
				
				// Returns true in every case, including when nothing was edited or an exception
				// was logged.
				return true;
			}
		}	
		
		
		public static final class BPMTriggerFigureInfo {
			
			/**
			 * Shared static colours for the two-tone separator lines, created with a null device.
			 */
			final static Color SEPARATOR_COLOR_1 = new Color(null, 210,207, 194);
			final static Color SEPARATOR_COLOR_2 = new Color(null, 173, 171, 163);
			
			private final IStartTimer startTimer;
			private final IFigure toolTipFigure;
			private final String toolTipAsString;
			
			private BPMTriggerFigureInfo(IStartTimer startTimer) {
				this.startTimer = startTimer;
				// Collections.sort reorders the list returned by getTriggerList in place. Names
				// compare case-insensitively, so "beta" and "Alpha" end up as Alpha, beta.
				final List<ITrigger> triggers =  startTimer.getTriggerList();
				//order by name
				Collections.sort(triggers, new Comparator<ITrigger>() {
					public int compare(ITrigger o1, ITrigger o2) {
						return o1.valueOf("@name").compareToIgnoreCase(o2.valueOf("@name"));
					}
				});
				
				// Counts every trigger, including any whose label turns out blank and is left out
				// of the tooltip below.
				final int cnt = triggers.size();
				
				this.toolTipFigure = new Figure();
				// Margins of 8 pixels top and bottom and 12 pixels left and right; the separator
				// width below subtracts the horizontal part.
				this.toolTipFigure.setBorder(new MarginBorder(8, 12, 8, 12));
				this.toolTipFigure.setOpaque(true);
				this.toolTipFigure.setBackgroundColor(BPMFigureHelper.TOOLTIP_BG_COLOR);
				
				// Stacks the header, separator and trigger labels vertically, left-aligned and at
				// their preferred widths.
				final ToolbarLayout toolbarLayout = new ToolbarLayout(false);
				toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
				toolbarLayout.setStretchMinorAxis(false);
				this.toolTipFigure.setLayoutManager(toolbarLayout);
				
				final StringBuffer sb = new StringBuffer();
				
				//add header
				final Label header = new Label();
				header.setOpaque(false);
				header.setBorder(null);
				header.setFont(FontHelper.BOLD_FONT);
				header.setIcon(BPMImages.get(BPMImages.Key.TRIGGER));
				// With 1 trigger this reads "1 Trigger set", with 3 triggers "3 Triggers set", and
				// with 0 triggers "0 Trigger set".
				header.setText(cnt + " Trigger" + (cnt > 1 ? "s" : "") + " set");
				this.toolTipFigure.add(header);
				
				//add separator
				final Figure separator = new Figure() {
					
					@Override
					public Dimension getPreferredSize(int wHint, int hHint) {
						// Width spans the parent's client area: a 200-pixel parent with 12-pixel
						// side insets gives 176. Before the parent is laid out the width is 0.
						// Height is always 10.
						final Dimension dim = new Dimension();
						final IFigure parent = this.getParent();
						if(parent != null) {
							dim.width = parent.getBounds().width;
							final Insets parentInsets = parent.getInsets();
							if(parentInsets != null) {
								dim.width -= (parentInsets.left + parentInsets.right);
							}
						}
						dim.height = 10;
						return dim;
					}
					
					@Override
					protected void paintFigure(Graphics graphics) {
						graphics.pushState();
						try {
							Rectangle borderBounds = this.getBounds().getCopy();
							// getLeft and getRight are the midpoints of the side edges, so with
							// height 10 the two lines fall at y+5 and y+6.
							final Point start = borderBounds.getLeft().getCopy();
							final Point end = borderBounds.getRight().getCopy();
																	
							graphics.setForegroundColor(BPMTriggerLayer.TriggerBookmarkFigure.BPMTriggerFigureInfo.SEPARATOR_COLOR_1);
							graphics.drawLine(start, end);
							
							graphics.setForegroundColor(BPMTriggerLayer.TriggerBookmarkFigure.BPMTriggerFigureInfo.SEPARATOR_COLOR_2);
							graphics.drawLine(start.getTranslated(0, 1), end.getTranslated(0, 1));
							
						} finally {
							graphics.restoreState();
							graphics.popState();
						}
					}
					
				};
				separator.setOpaque(false);
				this.toolTipFigure.add(separator);
				
				
				// Blank labels are skipped in both the figure and the string, so the comparison
				// text matches the labels that are actually shown.
				for(ITrigger trigger : triggers) {
					final String txt = BPMElementLabelProvider.getTriggerUserFriendlyLabel(trigger);
					if(StringUtils.isNotBlank(txt)) {
						final Label label = new Label();
						label.setOpaque(false);
						label.setBorder(null);
						label.setText(txt);
						this.toolTipFigure.add(label);
						
						sb.append(txt).append("\n");
					}
				}
				
				// Each shown label followed by a newline, for example "A\nB\n" for two triggers;
				// the header is not included.
				this.toolTipAsString = sb.toString();
			}
			
		}
		
	}

}
