/*
 * Prints a business object and its properties as a paged report. The root is printed first and
 * each property follows in list order. doPrint opens the printer job and keeps starting pages. On
 * each page drawBOElements lays elements out top-down, prints the ones that fit, and removes them
 * from a shared list until the list is empty or a page makes no progress. Each element is measured
 * once by _PrintableBOElement and built from printable pieces. _Composite arranges those pieces on
 * a grid with row and column spans, and columns whose cells all grab horizontally share the
 * leftover width. Every piece caches its required size and draws in three phases: background,
 * content inset by its padding, and border.
 */
package com.cyderex.bpm.ui.editors.bo;

import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.bo.BOProperty.BOCaseValue;
import com.cyderex.bpm.core.bo.BORoot;
import com.cyderex.bpm.core.bo.IBOElement;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.model.IAnalystNotes;
import com.cyderex.bpm.model.IProjectDocumentation;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BPMImages.Key;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.MFPrintAction;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public class BOPrintAction extends MFPrintAction {

	static {
		// Each font is put into FontHelper.FONT_REGISTRY under its key and then fetched back from
		// it. The final fields declared below are assigned here, which Java allows because they
		// are assigned by simple name rather than read.
		FontHelper.FONT_REGISTRY.put("bpm.LABEL_FONT", new FontData[]{new FontData("Arial", 10, SWT.NORMAL)});
		LABEL_FONT = FontHelper.FONT_REGISTRY.get("bpm.LABEL_FONT");
		FontHelper.FONT_REGISTRY.put("bpm.TABLE_HEADER_FONT", new FontData[]{new FontData("Arial", 10, SWT.BOLD)});
		TABLE_HEADER_FONT = FontHelper.FONT_REGISTRY.get("bpm.TABLE_HEADER_FONT");
		FontHelper.FONT_REGISTRY.put("bpm.TITLE_1_FONT", new FontData[]{new FontData("Arial", 20, SWT.BOLD)});
		TITLE_1_FONT = FontHelper.FONT_REGISTRY.get("bpm.TITLE_1_FONT");
	}

	public BOPrintAction(final IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Plain text font used by every _Label built through its short constructor. All instances
	 * share it, and this class does not dispose it.
	 */
	private static final Font LABEL_FONT;

	private static final Font TABLE_HEADER_FONT;

	private static final Font TITLE_1_FONT;

	@Override
	protected void doPrint(final PrinterData printerData) {
		// Casts the part to BOEditor, so a part of any other type throws ClassCastException before
		// any printer is created.
		final BORoot root = ((BOEditor) getWorkbenchPart()).getBORoot();
		final Shell shell = MFUIPlugin.getActiveWorkbenchShell();
		final Display display = shell.getDisplay();
		Printer printer = null;
		try {
			printer = new Printer(printerData);
			final Point printerDPI = printer.getDPI();
			final Point displayDPI = display.getDPI();
			// Printer-to-display DPI ratio on each axis. For example, a 600 dpi printer and a 96
			// dpi display give 6.25.
			final float dpiScaleFactorX = ((printerDPI.x * 1.0F) / displayDPI.x);
			final float dpiScaleFactorY = ((printerDPI.y * 1.0F) / displayDPI.y);
			// Fixed at 1 and passed into Scales together with the two ratios; drawBOElements reads
			// scaleX and scaleY from the result for graphics.scale.
			final float scale = 1.0F;
			final Scales scales = new Scales(dpiScaleFactorX, dpiScaleFactorY, scale);
			// The printable region of the page, in printer pixels.
			final Rectangle printerClipArea = printer.getClientArea();
			GC gc = null;
			Graphics g = null;
			OutputStream outStream = null;
			try {
				Assert.isNotNull(printer, "Warning: No printer.");
				// If startJob returns false, nothing is drawn and endJob is not called. The
				// finally blocks still dispose any GC that was created and the printer.
				if (printer.startJob("Printing Business Object")) {
					gc = new GC(printer);
					// The root comes first, so its title and documentation open the first page.
					// Properties follow in the order getPropertyList returns them.
					final List<IBOElement> elements = new ArrayList<IBOElement>();
					elements.add(root);
					elements.addAll(root.getPropertyList());
					// Each page removes the elements that fitted on it. The loop ends once the
					// list is empty or a page removes nothing.
					while (!elements.isEmpty()) {
						// The size is taken before each page. If startPage fails, or the first
						// remaining element cannot fit even on an empty page, the size does not
						// change and the loop breaks below instead of looping forever.
						final int remaining = elements.size();
						if (printer.startPage()) {
							// The layout area is the client area divided by the DPI ratio. For
							// example, a 4800-pixel width at a ratio of 6.25 becomes 768.
							// drawBOElements removes the elements it printed from this list.
							drawBOElements(elements,
									gc,
									new org.eclipse.draw2d.geometry.Rectangle(0,
											0,
											(int) (printerClipArea.width / dpiScaleFactorX),
											(int) (printerClipArea.height / dpiScaleFactorY)),
									scales);
							printer.endPage();
						}
						if (elements.size() == remaining) {
							break;
						}
					}
					gc.dispose();
					printer.endJob();
				}
			} finally {
				IOUtils.closeQuietly(outStream);
				try {
					if (g != null) {
						g.dispose();
					}
				} catch (final Throwable e) {
					// Failures while releasing resources are swallowed and printed only when
					// DEBUG_EXCEPTION is set, so the remaining disposal steps still run.
					if (DEBUG_EXCEPTION) {
						e.printStackTrace();
					}
				}
				try {
					if (gc != null) {
						gc.dispose();
					}
				} catch (final Throwable e) {
					if (DEBUG_EXCEPTION) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			try {
				// Runs whether or not the job succeeded. If the Printer constructor threw, printer
				// is still null and disposal is skipped.
				if (printer != null) {
					printer.dispose();
				}
			} catch (final Throwable e) {
				if (DEBUG_EXCEPTION) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prints as many leading elements as fit in the clip and removes them from the caller's list.
	 * The first element that does not fit stops the page, so any later, smaller elements wait for
	 * the next page and print order is kept.
	 */
	public static final void drawBOElements(final List<IBOElement> elements, final GC gc,
			final org.eclipse.draw2d.geometry.Rectangle clip, final Scales scales) {
		Graphics graphics = null;
		try {
			graphics = new SWTGraphics(gc);
			graphics.pushState();
			try {
				// The clip origin is moved to (0,0) before scaling, so layout coordinates start at
				// the page's top-left corner and are then multiplied by scaleX and scaleY.
				graphics.translate(-clip.x, -clip.y);
				graphics.scale(scales.scaleX, scales.scaleY);
				// A copy whose top moves down and whose height shrinks by each printed element's
				// height, so the next element is measured only against the space that remains.
				final org.eclipse.draw2d.geometry.Rectangle availableArea = clip.getCopy();
				final List<IBOElement> printedElements = new ArrayList<IBOElement>();
				for (final IBOElement element : elements) {
					final _PrintableBOElement printableBOElement = new _PrintableBOElement(element,
							availableArea,
							graphics);
					// canBePrinted is decided when the element is measured, against the space left
					// at that moment, before anything of it is drawn.
					if (!printableBOElement.canBePrinted) {
						break;
					}
					printableBOElement.print();
					// usedArea covers every block of the element plus its 20-unit separator. For
					// example, a property 60 high moves the next element down by 80.
					final int h = printableBOElement.usedArea.height;
					availableArea.y += h;
					availableArea.height -= h;
					printedElements.add(element);
				}
				// removeAll matches by equals, so any entry equal to a printed element is removed
				// as well.
				elements.removeAll(printedElements);
			} finally {
				// restoreState undoes the translate and scale before popState discards the saved
				// state.
				graphics.restoreState();
				graphics.popState();
			}
		} finally {
			try {
				if (graphics != null) {
					graphics.dispose();
				}
			} catch (final Throwable e) {
				if (DEBUG_EXCEPTION) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The shared contract of everything that can be laid out: computeBounds sizes an element
	 * against a region, and print draws it there. _PrintableBOElement stores such elements paired
	 * with their precomputed bounds.
	 */
	private interface _PrintableElement {
		void print(org.eclipse.draw2d.geometry.Rectangle availableArea);

		org.eclipse.draw2d.geometry.Rectangle computeBounds(org.eclipse.draw2d.geometry.Rectangle availableArea);
	}

	/**
	 * Measures one root or property at construction, stacking its blocks and a separator downward
	 * from the given area. It records each block with its bounds, so print only replays them and
	 * does no layout.
	 */
	static final class _PrintableBOElement {

		private final IBOElement element;

		/**
		 * True only if some height is still left after every block and the separator have been
		 * subtracted.
		 */
		private final boolean canBePrinted;

		/**
		 * The union of all block rectangles. Its height is how far the page cursor moves after
		 * this element is printed.
		 */
		private org.eclipse.draw2d.geometry.Rectangle usedArea;

		private final List<UnmodifiablePair<_PrintableElement, org.eclipse.draw2d.geometry.Rectangle>> content = new ArrayList<UnmodifiablePair<_PrintableElement, org.eclipse.draw2d.geometry.Rectangle>>();

		public _PrintableBOElement(final IBOElement element,
				final org.eclipse.draw2d.geometry.Rectangle availableArea, final Graphics graphics) {
			this.element = element;
			final org.eclipse.draw2d.geometry.Rectangle area = availableArea.getCopy();
			// Any element that is not a BORoot is cast to BOProperty, so any other IBOElement type
			// throws ClassCastException.
			if (this.element instanceof BORoot) {
				final BORoot root = (BORoot) this.element;
				// Three-column title row that spans the full page width.
				final _Composite titleComp = new _Composite(3, graphics) {
					@Override
					public boolean grabExcessHorizontalSpace() {
						return true;
					}
				};

				// Carries only the large business-object icon and empty text. It does not grab, so
				// column 0 stays as wide as the icon.
				titleComp.addElement(new _Label("",
						BPMImages.get(Key.BUSINESS_OBJECT_BIG),
						TITLE_1_FONT,
						new Insets(0),
						false,
						graphics) {
					@Override
					public boolean grabExcessHorizontalSpace() {
						return false;
					};
				}, 0, 0);
				// The title text, pushed down 5 units by its top inset. It does not grab, so it
				// stays next to the icon.
				titleComp.addElement(
						new _Label("Business Object " + root.getBOName(), null, TITLE_1_FONT, new Insets(5,
								0,
								0,
								0),
								false,
								graphics) {
							@Override
							public boolean grabExcessHorizontalSpace() {
								return false;
							};
						},
								0,
								1);
				// This blank label grabs by default, which makes column 2 the only column in which
				// every cell grabs. All leftover width goes there, keeping the icon and title at
				// the left.
				titleComp.addElement(new _Label(" ", null, TITLE_1_FONT, new Insets(0), false, graphics),
						0,
						2);
				// Spans all three columns and is 20 units high. Since usedAsText stays false it
				// draws nothing, so it acts as a gap under the title.
				titleComp.addElement(new _FreeElement(graphics,
						titleComp.grid.columns,
						1,
						true,
						1,
						20),
						1,
						0);

				// Grabbing takes the whole available width. The height is clamped to what remains
				// in area.
				final org.eclipse.draw2d.geometry.Rectangle titleDim = new org.eclipse.draw2d.geometry.Rectangle(titleComp.computeBounds(area));
				if (this.usedArea == null) {
					this.usedArea = titleDim;
				} else {
					this.usedArea.union(titleDim);
				}
				this.content.add(new UnmodifiablePair<_PrintableElement, org.eclipse.draw2d.geometry.Rectangle>(titleComp,
						titleDim));
				// Moves area below the title so the documentation block is measured from there.
				area.y += titleDim.height;
				area.height -= titleDim.height;
				// The spans only matter when this is placed in a parent grid; here it is stacked
				// directly below the title.
				final _Composite docComp = new _DocComposite(root, graphics, 1, 1);
				final org.eclipse.draw2d.geometry.Rectangle docCompDim = new org.eclipse.draw2d.geometry.Rectangle(docComp.computeBounds(area));
				if (this.usedArea == null) {
					this.usedArea = docCompDim;
				} else {
					this.usedArea.union(docCompDim);
				}
				this.content.add(new UnmodifiablePair<_PrintableElement, org.eclipse.draw2d.geometry.Rectangle>(docComp,
						docCompDim));
				area.y += docCompDim.height;
				area.height -= docCompDim.height;
			} else {
				final BOProperty boProperty = (BOProperty) this.element;
				final _Property property = new _Property(boProperty, graphics);
				final org.eclipse.draw2d.geometry.Rectangle propertyDim = new org.eclipse.draw2d.geometry.Rectangle(property.computeBounds(area));
				if (this.usedArea == null) {
					this.usedArea = propertyDim;
				} else {
					this.usedArea.union(propertyDim);
				}
				this.content.add(new UnmodifiablePair<_PrintableElement, org.eclipse.draw2d.geometry.Rectangle>(property,
						propertyDim));
				area.y += propertyDim.height;
				area.height -= propertyDim.height;
			}

			// A blank 1x20 gap added after every element, root or property.
			final _FreeElement s = new _FreeElement(graphics, 1, 1, true, 1, 20);
			// Sized with getRequiredSize rather than computeBounds, so the full 20 units are
			// subtracted even when less height remains. That is what can drive area.height to zero
			// or below.
			final org.eclipse.draw2d.geometry.Rectangle sepDim = new org.eclipse.draw2d.geometry.Rectangle(area.getTopLeft(),
					s.getRequiredSize());
			if (this.usedArea == null) {
				this.usedArea = sepDim;
			} else {
				this.usedArea.union(sepDim);
			}
			this.content.add(new UnmodifiablePair<_PrintableElement, org.eclipse.draw2d.geometry.Rectangle>(s,
					sepDim));
			area.y += sepDim.height;
			area.height -= sepDim.height;

			// Example with 100 units left: a property needing 150 is clamped to 100, and 100 - 100
			// - 20 = -20, so it is false; a property needing 70 gives 100 - 70 - 20 = 10, so it is
			// true.
			this.canBePrinted = area.height > 0;
		}

		/**
		 * Prints the blocks in the order they were added, each into the rectangle measured for it.
		 */
		public void print() {
			for (final UnmodifiablePair<_PrintableElement, org.eclipse.draw2d.geometry.Rectangle> pair : this.content) {
				pair.first.print(pair.second);
			}
		}

	}

	/**
	 * Base for every printable piece. It caches its required size including insets, turns an
	 * available region into bounds, and prints in three phases, each under its own saved graphics
	 * state.
	 */
	private abstract static class _AbstractPrintableElement implements _PrintableElement {

		/**
		 * Stays null until the first getRequiredSize call, and is reset to null by
		 * invalidRequiredSize.
		 */
		private Dimension requiredSize;

		/**
		 * Never null: setInsets turns null into empty insets.
		 */
		private Insets insets;

		protected final Graphics graphics;

		public _AbstractPrintableElement(final Graphics graphics) {
			this.graphics = graphics;
			this.setInsets(null);
		}

		public void setInsets(final Insets insets) {
			this.insets = insets != null ? insets : new Insets();
		}

		public Insets getInsets() {
			return this.insets;
		}

		/**
		 * Both spans default to 1. _DocComposite and _FreeElement override them to occupy several
		 * grid slots.
		 */
		public int getHorizontalSpan() {
			return 1;
		}

		public int getVerticalSpan() {
			return 1;
		}

		public boolean grabExcessHorizontalSpace() {
			return false;
		}

		/**
		 * No element grabs vertically, so computeBounds always clamps height to the smaller of
		 * required and available.
		 */
		public final boolean grabExcessVerticalSpace() {
			return false;
		}

		/**
		 * Example: required 120x30 in a 500x20 area gives 120x20 for a non-grabbing element and
		 * 500x20 for a grabbing one. The top-left corner always stays at the area's top-left.
		 */
		public final org.eclipse.draw2d.geometry.Rectangle computeBounds(final org.eclipse.draw2d.geometry.Rectangle availableArea) {
			final org.eclipse.draw2d.geometry.Point startingPoint = availableArea.getTopLeft().getCopy();

			final Dimension dim = this.getRequiredSize();
			if (this.grabExcessHorizontalSpace()) {
				dim.width = availableArea.width;
			} else {
				dim.width = Math.min(dim.width, availableArea.width);
			}
			if (this.grabExcessVerticalSpace()) {
				dim.height = availableArea.height;
			} else {
				dim.height = Math.min(dim.height, availableArea.height);
			}
			return new org.eclipse.draw2d.geometry.Rectangle(startingPoint, dim);
		}

		/**
		 * Adds the insets' horizontal and vertical totals to the content size. For example,
		 * content 100x14 with insets top 2, left 5, bottom 2, right 2 gives 107x18. It returns a
		 * copy, so callers such as computeBounds can change it safely.
		 */
		public final Dimension getRequiredSize() {
			if (this.requiredSize == null) {
				this.requiredSize = this.computeRequiredSize().getCopy();
				this.requiredSize.width += this.insets.getWidth();
				this.requiredSize.height += this.insets.getHeight();
			}
			return this.requiredSize.getCopy();
		}

		/**
		 * Called by _Composite.addElement, so a composite's size is recomputed after its children
		 * change.
		 */
		protected final void invalidRequiredSize() {
			this.requiredSize = null;
		}

		public abstract Dimension computeRequiredSize();

		/**
		 * Trims the area to this element's bounds before drawing. _Composite bypasses this and
		 * calls printArea with the whole grid cell.
		 */
		public final void print(org.eclipse.draw2d.geometry.Rectangle availableArea) {
			availableArea = this.computeBounds(availableArea);
			this.printArea(availableArea);
		}

		/**
		 * Each phase runs between pushState and restoreState/popState, so fonts, colors and line
		 * widths set in one phase do not leak into the next phase or into sibling elements.
		 */
		private final void printArea(org.eclipse.draw2d.geometry.Rectangle area) {
			try {
				area = area.getCopy();

				/* PrePrint */
				this.graphics.pushState();
				try {
					// prePrint and postPrint get the full area, for backgrounds and borders.
					// doPrint gets the area offset by the insets.
					this.prePrint(area.getCopy());
				} finally {
					this.graphics.restoreState();
					this.graphics.popState();
				}
				/* /PrePrint */

				/* DoPrint */
				this.graphics.pushState();
				try {
					final org.eclipse.draw2d.geometry.Rectangle area2 = area.getCopy();
					// Only x and y move by the left and top insets. Width and height are
					// unchanged.
					area2.x += this.insets.left;
					area2.y += this.insets.top;
					this.doPrint(area2);
				} finally {
					this.graphics.restoreState();
					this.graphics.popState();
				}
				/* /DoPrint */

				/* PostPrint */
				this.graphics.pushState();
				try {
					this.postPrint(area.getCopy());
				} finally {
					this.graphics.restoreState();
					this.graphics.popState();
				}
				/* /PostPrint */
			} catch (final Throwable e) {
				// Any Throwable is logged and swallowed, so one failing piece does not stop the
				// rest of the page.
				logPrintException(e);
			}
		}

		protected void postPrint(final org.eclipse.draw2d.geometry.Rectangle area) {
		}

		protected void prePrint(final org.eclipse.draw2d.geometry.Rectangle area) {
		}

		protected abstract void doPrint(org.eclipse.draw2d.geometry.Rectangle area);
	}

	/**
	 * A three-column table for one property. Row 0 holds the headers, row 1 holds name, type and
	 * policy, and the rows below hold case values in column 2 beside a documentation block.
	 */
	static class _Property extends _Composite {

		public _Property(final BOProperty boProperty, final Graphics graphics) {
			super(3, graphics);
			// Does not grab, so the Name column keeps its measured width.
			final _ColumnHeader propertyNameColumnHeader = new _ColumnHeader(" Property Name   ",
					graphics) {
				@Override
				public boolean grabExcessHorizontalSpace() {
					return false;
				}
			};
			// Grabs by the _Label default, so Type is the column that can take extra width.
			final _ColumnHeader typeColumnHeader = new _ColumnHeader(" Type", graphics);
			final _ColumnHeader selectionPolicyColumnHeader = new _ColumnHeader(" Selection Policy   ",
					graphics) {
				@Override
				public boolean grabExcessHorizontalSpace() {
					return false;
				}
			};
			this.addElement(propertyNameColumnHeader, 0, 0);
			this.addElement(typeColumnHeader, 0, 1);
			this.addElement(selectionPolicyColumnHeader, 0, 2);

			final String name = StringUtils.defaultString(boProperty.getName());
			// Each value label returns its header's grab flag. A column only counts as
			// all-grabbing when every non-empty cell in it grabs, so a mismatch would stop the
			// column from receiving extra width.
			this.addElement(new _Label(name,
					BPMImages.get(Key.BUSINESS_OBJECT_PROPERTY),
					true,
					graphics) {
				@Override
				public boolean grabExcessHorizontalSpace() {
					return propertyNameColumnHeader.grabExcessHorizontalSpace();
				}
			}, 1, 0);

			final String type = StringUtils.defaultString(boProperty.getType());
			this.addElement(new _Label(type, null, true, graphics) {
				@Override
				public boolean grabExcessHorizontalSpace() {
					return typeColumnHeader.grabExcessHorizontalSpace();
				}
			}, 1, 1);

			final List<String> caseValues = new ArrayList<String>();
			for (final BOCaseValue bocv : boProperty.getBOCaseValues()) {
				caseValues.add(bocv.getValue());
			}
			final int caseValuesSize = caseValues.size();

			{ // Selection Policy
				// The next free row in column 2. Case values start at row 2, below the policy
				// cell.
				int nextFreeRow = 2;
				if (caseValuesSize > 0) {
					// Index 1 of SELECTION_POLICY_VALUES is used for a multiple-selection
					// property, and index 0 otherwise.
					final String policy = boProperty.isMultipleSelectionPolicy()
							? ParameterClipboardHandler.SELECTION_POLICY_VALUES[1]
							: ParameterClipboardHandler.SELECTION_POLICY_VALUES[0];
					this.addElement(new _Label(policy, null, true, graphics) {
						@Override
						public boolean grabExcessHorizontalSpace() {
							return selectionPolicyColumnHeader.grabExcessHorizontalSpace();
						}
					}, 1, 2);
					// Example: three case values fill rows 2, 3 and 4, leaving nextFreeRow at 5.
					for (final String cv : caseValues) {
						this.addElement(new _Label(cv,
								BPMImages.get(Key.EDIT_CASEVALUE),
								true,
								graphics) {
							@Override
							public boolean grabExcessHorizontalSpace() {
								return selectionPolicyColumnHeader.grabExcessHorizontalSpace();
							}
						}, nextFreeRow, 2);
						nextFreeRow++;
					}
				} else {
					// With no case values, a bordered blank cell keeps the row 1 policy slot
					// boxed.
					this.addElement(new _Label(" ", null, true, graphics) {
						@Override
						public boolean grabExcessHorizontalSpace() {
							return selectionPolicyColumnHeader.grabExcessHorizontalSpace();
						}
					}, 1, 2);
				}
				// A trailing unbordered blank closes column 2 at nextFreeRow: row 2 with no case
				// values, or row 5 with three.
				this.addElement(new _Label(" ", null, false, graphics) {
					@Override
					public boolean grabExcessHorizontalSpace() {
						return selectionPolicyColumnHeader.grabExcessHorizontalSpace();
					}
				}, nextFreeRow, 2);
			}

			{ // Comment
				// Spans columns 0 and 1 and caseValuesSize+1 rows from row 2. For example, three
				// values give rows 2 to 5, the same rows column 2 uses, so no slot is filled twice
				// and none is left empty.
				final _Composite docComp = new _DocComposite(boProperty,
						graphics,
						2,
						caseValuesSize + 1);
				// 10 units of padding on every side around the documentation.
				docComp.setInsets(new Insets(10));
				this.addElement(docComp, 2, 0);
			}
		}

		@Override
		public boolean grabExcessHorizontalSpace() {
			return true;
		}
	}

	/**
	 * A grid layout. computeRequiredSize derives the width of each column and the height of each
	 * row from the children and their spans. doPrint adds leftover space to the all-grabbing
	 * columns and gives each child its own cell rectangle.
	 */
	static class _Composite extends _AbstractPrintableElement {

		private final _Grid grid;

		/**
		 * Filled by computeRequiredSize and read by doPrint, like columnWidth.
		 */
		private final List<_Info> rowsHeight = new ArrayList<_Info>();

		private int grabbingRowsCount = 0;

		private final List<_Info> columnWidth = new ArrayList<_Info>();

		private int grabbingColumnsCount = 0;

		@Override
		protected void doPrint(final org.eclipse.draw2d.geometry.Rectangle area) {
			final org.eclipse.draw2d.geometry.Point startingPoint = area.getTopLeft().getCopy();

			// Also makes sure rowsHeight and columnWidth hold current values, because an
			// invalidated cache makes this call recompute them.
			final Dimension minDim = this.getRequiredSize();

			final int extraWidth = Math.max(area.width - minDim.width, 0);
			final int extraHeight = Math.max(area.height - minDim.height, 0);

			// Example: a 700 area, 500 required and two all-grabbing columns give each of those
			// columns 100 more. The remainder of an uneven split is dropped.
			final int contributorWidth = this.grabbingColumnsCount > 0
					? (extraWidth / this.grabbingColumnsCount)
							: 0;
			final int contributorHeight = this.grabbingRowsCount > 0
					? (extraHeight / this.grabbingRowsCount)
							: 0;

			// Running end positions. For example, widths 100, 250 and 150 give 100, 350 and 500.
			final List<Float> columnsEndingPositions = new ArrayList<Float>();
			columnsEndingPositions.clear();
			float lastValue = 0;
			for (final _Info info : this.columnWidth) {
				int w = info.size.intValue();
				if (info.isAllGrabbing) {
					w += contributorWidth;
				}
				final float newValue = lastValue + w;
				columnsEndingPositions.add(newValue);
				lastValue = newValue;
			}

			final List<Float> rowsEndingPositions = new ArrayList<Float>();
			rowsEndingPositions.clear();
			lastValue = 0;
			for (final _Info info : this.rowsHeight) {
				int h = info.size.intValue();
				if (info.isAllGrabbing) {
					h += contributorHeight;
				}
				final float newValue = lastValue + h;
				rowsEndingPositions.add(newValue);
				lastValue = newValue;
			}

			// The master cells come from a HashSet, so the print order is not fixed. Each cell
			// still gets its own rectangle, since no grid slot has two owners.
			for (final _MasterCell masterCell : this.grid.getMasterCells()) {
				int c = masterCell.c;
				// Example using the positions above: a cell at c=1 with hSpan 2 runs from x 100 to
				// x 500.
				final float startingX = c > 0
						? columnsEndingPositions.get(c - 1)
								: 0;
				c = masterCell.c + masterCell.hSpan;
				final float endingX = c > 0
						? columnsEndingPositions.get(c - 1)
								: 0;

				int r = masterCell.r;
				final float startingY = r > 0
						? rowsEndingPositions.get(r - 1)
								: 0;
				r = masterCell.r + masterCell.vSpan;
				final float endingY = r > 0
						? rowsEndingPositions.get(r - 1)
								: 0;

				final PrecisionRectangle subArea = new PrecisionRectangle();
				subArea.setX(startingX + startingPoint.x);
				subArea.setY(startingY + startingPoint.y);
				subArea.setWidth(endingX - startingX);
				subArea.setHeight(endingY - startingY);

				// printArea gets the whole cell, so a child's border and background cover its full
				// cell even when the child does not grab.
				masterCell.element.printArea(subArea);
			}
		}

		@Override
		public Dimension computeRequiredSize() {
			/* Fill Grid Matrix */
			for (int r = 0; r < this.grid.rows.size(); r++) {
				for (int c = 0; c < this.grid.columns; c++) {
					final _Cell cell = this.grid.rows.get(r).contents[c];
					if (cell == null) {
						this.addElement(new _EmptyElement(this.graphics), r, c);
					}
				}
			}
			/* /Fill Grid Matrix */

			/* DRAG */
			int r;
			int c;
			boolean fixed = false;

			final Dimension dim = new Dimension();

			/* PHASE1 */
			this.grabbingColumnsCount = 0;
			this.columnWidth.clear();
			for (c = 0; c < this.grid.columns; c++) {
				final List<_Cell> cells = new ArrayList<_Cell>();
				for (r = 0; r < this.grid.rows.size(); r++) {
					final _Cell cell = this.grid.rows.get(r).contents[c];
					cells.add(cell);
				}
				final _Info info = new _Info(cells, false);
				if (info.isAllGrabbing) {
					this.grabbingColumnsCount++;
				}
				this.columnWidth.add(info);
			}

			// Repeats full passes until no cell is left short of width.
			do {
				fixed = false;
				for (r = 0; r < this.grid.rows.size(); r++) {
					for (c = 0; c < this.grid.columns; c++) {
						final _Cell cell = this.grid.rows.get(r).contents[c];
						if (cell instanceof _MasterCell) {
							final _MasterCell masterCell = (_MasterCell) cell;
							int span = masterCell.hSpan;
							final Dimension u = masterCell.element.getRequiredSize();
							final int requiredSize = u.width;
							int size = 0;
							final List<_Info> grabbingList = new ArrayList<_Info>();
							for (int i = 0; i < span; i++) {
								final int index = c + i;
								final _Info info = this.columnWidth.get(index);
								size += info.size.intValue();
								// A column whose only grabbing source is this cell itself is
								// skipped. For example, in _Property the documentation block spans
								// Name and Type, but only Type has its own grabbing cells, so Type
								// absorbs the missing width.
								if (info.isAnyGrabbing && !info.grabbingSources.contains(masterCell)) {
									grabbingList.add(info);
								}
							}
							final int missingSpace = requiredSize - size;
							if (missingSpace > 0) {
								if (grabbingList.isEmpty()) {
									// If no spanned column can grab, the last spanned column takes
									// the whole shortfall.
									grabbingList.add(this.columnWidth.get(c + span - 1));
								}
								// Example: 90 units missing over two eligible columns adds 45 to
								// each.
								final int contributorSpace = missingSpace / grabbingList.size();
								for (final _Info info : grabbingList) {
									info.size.add(contributorSpace);
								}
								fixed = true;
							}
						}
					}
				}
			} while (fixed);
			/* /PHASE1 */

			/* PHASE2 */
			this.grabbingRowsCount = 0;
			this.rowsHeight.clear();
			for (r = 0; r < this.grid.rows.size(); r++) {
				final List<_Cell> cells = new ArrayList<_Cell>();
				for (c = 0; c < this.grid.columns; c++) {
					final _Cell cell = this.grid.rows.get(r).contents[c];
					cells.add(cell);
				}
				final _Info info = new _Info(cells, true);
				if (info.isAllGrabbing) {
					this.grabbingRowsCount++;
				}
				this.rowsHeight.add(info);
			}

			do {
				fixed = false;
				for (c = 0; c < this.grid.columns; c++) {
					for (r = 0; r < this.grid.rows.size(); r++) {
						final _Cell cell = this.grid.rows.get(r).contents[c];
						if (cell instanceof _MasterCell) {
							final _MasterCell masterCell = (_MasterCell) cell;
							int span = masterCell.vSpan;
							final Dimension u = masterCell.element.getRequiredSize();
							final int requiredSize = u.height;
							int size = 0;
							final List<_Info> grabbingList = new ArrayList<_Info>();
							for (int i = 0; i < span; i++) {
								final int index = r + i;
								final _Info info = this.rowsHeight.get(index);
								size += info.size.intValue();
								if (info.isAnyGrabbing && !info.grabbingSources.contains(masterCell)) {
									grabbingList.add(info);
								}
							}
							final int missingSpace = requiredSize - size;
							if (missingSpace > 0) {
								if (grabbingList.isEmpty()) {
									grabbingList.add(this.rowsHeight.get(r + span - 1));
								}
								final int contributorSpace = missingSpace / grabbingList.size();
								for (final _Info info : grabbingList) {
									info.size.add(contributorSpace);
								}
								fixed = true;
							}
						}
					}
				}
			} while (fixed);
			/* /PHASE2 */

			for (final _Info info : this.rowsHeight) {
				dim.height += info.size.intValue();
			}

			for (final _Info info : this.columnWidth) {
				dim.width += info.size.intValue();
			}

			// Checks that Phase 1 produced exactly one entry per grid column.
			Assert.isTrue(this.columnWidth.size() == this.grid.columns, "Wrong columns: this.columnWidth.size()="
					+ this.columnWidth.size() + " this.grid.columns=" + this.grid.columns);
			/* /DRAG */
			return dim;
		}

		public _Composite(final int columns, final Graphics graphics) {
			super(graphics);
			this.grid = new _Grid(columns);
		}

		/**
		 * r and c plus the spans must stay inside the column count, or the row array index fails.
		 * Every covered slot must be free, or _Row throws "Cell already filled".
		 */
		public void addElement(final _AbstractPrintableElement element, final int r, final int c) {
			final int hSpan = element.getHorizontalSpan();
			final int vSpan = element.getVerticalSpan();
			new _MasterCell(this.grid, r, c, hSpan, vSpan, element);
			this.invalidRequiredSize();
		}

		/**
		 * Measures one column (vertical false) or one row (vertical true) from the cells crossing
		 * it.
		 */
		private static final class _Info {

			public final MutableInt size;

			public final boolean isAnyGrabbing;

			public final boolean isAllGrabbing;

			public final Collection<_Cell> grabbingSources;

			/**
			 * Only the cells with the smallest span count toward size. For example, a header 120
			 * wide with span 1, a label 80 wide with span 1 and a block with span 2 give 120;
			 * wider-spanning cells are handled later by the widening loop.
			 */
			public _Info(final List<_Cell> cells, final boolean vertical) {
				int maxSize = 0;
				int minSpan = Integer.MAX_VALUE;
				final Collection<_Cell> grabbingSourcesTemp = new ArrayList<_Cell>();
				// Stays null until the first master cell is seen, so a line that holds only
				// spanned cells is not all-grabbing.
				Boolean isAllGrabbingTemp = null;

				for (final _Cell cell : cells) {
					if (cell instanceof _MasterCell) {
						if (isAllGrabbingTemp == null) {
							isAllGrabbingTemp = true;
						}
						final _MasterCell masterCell = (_MasterCell) cell;
						final int span = vertical
								? masterCell.vSpan
										: masterCell.hSpan;
								if (span <= minSpan) {
									final Dimension dim = masterCell.element.getRequiredSize();
									final int requiredSize = vertical
											? dim.height
													: dim.width;
											if (span == minSpan) {
												maxSize = Math.max(maxSize, requiredSize);
											} else {
												maxSize = requiredSize;
											}
											minSpan = span;
								}
								final boolean grab = vertical
										? masterCell.element.grabExcessVerticalSpace()
												: masterCell.element.grabExcessHorizontalSpace();
										if (grab) {
											grabbingSourcesTemp.add(cell);
										} else {
											// Empty filler elements do not stop a line from
											// counting as all-grabbing.
											if (!(masterCell.element instanceof _EmptyElement)) {
												isAllGrabbingTemp = false;
											}
										}
					}
				}
				this.size = new MutableInt(maxSize);
				this.isAnyGrabbing = !grabbingSourcesTemp.isEmpty();
				this.isAllGrabbing = isAllGrabbingTemp != null
						? isAllGrabbingTemp.booleanValue()
								: false;
						this.grabbingSources = Collections.unmodifiableCollection(grabbingSourcesTemp);
			}
		}

		private static final class _Grid {

			private final int columns;

			private final List<_Row> rows = new ArrayList<_Row>();

			/**
			 * Each master cell registered through addCell. doPrint iterates over this set.
			 */
			private Set<_MasterCell> masterCells = new HashSet<_MasterCell>();

			public _Grid(final int columns) {
				this.columns = columns;
				Assert.isTrue(this.columns >= 1);
			}

			public Set<_MasterCell> getMasterCells() {
				return Collections.unmodifiableSet(this.masterCells);
			}

			public void addCell(final _Cell cell) {
				final _Row row = this.getRow(cell.r);
				row.addCell(cell);
				if (cell instanceof _MasterCell) {
					masterCells.add((_MasterCell) cell);
				}
			}

			/**
			 * Adds empty rows until index r exists, so rows can be addressed before any earlier
			 * row is filled.
			 */
			private _Row getRow(final int r) {
				while (this.rows.size() <= r) {
					final int index = this.rows.size();
					this.rows.add(new _Row(this, index));
				}
				return this.rows.get(r);
			}

			@Override
			public String toString() {
				final StringBuffer sb = new StringBuffer("_Grid");
				for (final _Row row : this.rows) {
					for (final _Cell cell : row.contents) {
						sb.append(cell + "\n");
					}
				}
				return sb.toString();
			}
		}

		private static final class _Row {

			/**
			 * One slot per grid column; null means free.
			 */
			private final _Cell[] contents;
			private final int index;

			public _Row(final _Grid grid, final int index) {
				this.contents = new _Cell[grid.columns];
				this.index = index;
			}

			public void addCell(final _Cell cell) {
				if (this.contents[cell.c] != null) {
					throw new RuntimeException("Cell already filled");
				}
				// A cell must be added to the row matching its own r.
				Assert.isTrue(cell.r == this.index, "Invalid row: cell.r=" + cell.r + " index=" + this.index);
				this.contents[cell.c] = cell;
			}
		}

		private static abstract class _Cell {

			public final _Grid grid;
			public final int r;
			public final int c;

			public _Cell(final _Grid grid, final int r, final int c) {
				this.grid = grid;
				this.r = r;
				this.c = c;
			}

			/**
			 * Subclasses call this after setting their own fields, because addCell reads them.
			 */
			protected final void initDone() {
				this.grid.addCell(this);
			}
		}

		private static final class _MasterCell extends _Cell {

			public final int hSpan;
			public final int vSpan;
			/**
			 * The piece printed into the cell's whole area, including any spanned slots.
			 */
			public _AbstractPrintableElement element;

			/**
			 * Claims every slot in its span. _SpannedCells mark the covered slots so the fill step
			 * and _Info skip them. The master registers itself last.
			 */
			public _MasterCell(final _Grid grid, final int r, final int c, final int hSpan, final int vSpan,
					final _AbstractPrintableElement element) {
				super(grid, r, c);
				this.hSpan = hSpan;
				Assert.isTrue(this.hSpan >= 1);
				this.vSpan = vSpan;
				Assert.isTrue(this.vSpan >= 1);
				this.element = element;
				Assert.isNotNull(this.element);

				/* Fill spanned cells */
				for (int r2 = 0; r2 < this.vSpan; r2++) {
					for (int c2 = 0; c2 < this.hSpan; c2++) {
						if (r2 != 0 || c2 != 0) {
							new _SpannedCell(this, r + r2, c + c2);
						}
					}
				}
				/* /Fill spanned cells */

				this.initDone();
			}

			@Override
			public String toString() {
				return "_MasterCell[" + this.r + ", " + this.c + "] span={" + this.hSpan + "x" + this.vSpan + "} grab={"
						+ this.element.grabExcessHorizontalSpace() + "," + this.element.grabExcessVerticalSpace()
						+ "}  element:" + this.element;
			}
		}

		/**
		 * A placeholder slot covered by a master cell's span. It carries no element of its own.
		 */
		private static final class _SpannedCell extends _Cell {

			public final _MasterCell masterCell;

			public _SpannedCell(final _MasterCell masterCell, final int r, final int c) {
				super(masterCell.grid, r, c);
				this.masterCell = masterCell;
				this.initDone();
			}

			@Override
			public String toString() {
				return "_SpannedCell[" + this.r + ", " + this.c + "] of " + this.masterCell;
			}
		}

		/**
		 * Filler for slots that no child claims. It draws a red oval across its whole cell.
		 */
		private static final class _EmptyElement extends _AbstractPrintableElement {

			public _EmptyElement(final Graphics graphics) {
				super(graphics);
			}

			@Override
			public Dimension computeRequiredSize() {
				return new Dimension(1, 1);
			}

			@Override
			protected void doPrint(final org.eclipse.draw2d.geometry.Rectangle area) {
				this.graphics.setForegroundColor(ColorConstants.red);
				this.graphics.drawOval(area);
			}
		}
	}

	/**
	 * A two-column block holding documentation and analyst notes. Its spans let a parent grid give
	 * it several slots, as _Property does.
	 */
	private static final class _DocComposite extends _Composite {

		private final int hSpan;
		private final int vSpan;

		@Override
		public boolean grabExcessHorizontalSpace() {
			return true;
		}

		@Override
		public int getVerticalSpan() {
			return this.vSpan;
		}

		@Override
		public int getHorizontalSpan() {
			return this.hSpan;
		}

		public _DocComposite(final IBOElement boElement, final Graphics graphics, final int hSpan,
				final int vSpan) {
			super(2, graphics);
			this.hSpan = hSpan;
			this.vSpan = vSpan;
			fillDocumentComposite(this, boElement, graphics);
		}

		/**
		 * Adds rows only for non-empty texts. Example: both texts give tab, text, spacer, tab,
		 * text in rows 0 to 4; notes alone give rows 0 and 1.
		 */
		private static final void fillDocumentComposite(final _Composite docComp, final IBOElement boElement,
				final Graphics graphics) {
			final String projectDocumentation = boElement.getProjectDocumentation();
			final String analystNotes = boElement.getAnalystNote();
			final int columns = docComp.grid.columns;
			int r = 0;

			if (!StringUtils.isEmpty(projectDocumentation)) {

				docComp.addElement(
						new _DocumentationTab(BPMElementLabelProvider.getGenericText(IProjectDocumentation.class),
								BPMImages.get(Key.TAB_PROJECT_DOCUMENTATION),
								graphics),
								r,
								0);
				// A grabbing blank label fills the rest of the tab row, so the non-grabbing tab
				// stays narrow.
				docComp.addElement(new _Label(" ", null, false, graphics), r, 1);
				r++;
				// Wrapped at 75 characters with long words broken. A null separator means the
				// system line separator is used.
				docComp.addElement(new _Label(WordUtils.wrap(projectDocumentation + " ", 75, null, true),
						null,
						true,
						graphics) {
					@Override
					public boolean grabExcessHorizontalSpace() {
						return true;
					}

					@Override
					public int getHorizontalSpan() {
						return columns;
					}
				}, r, 0);
				r++;
			}

			if (!StringUtils.isEmpty(projectDocumentation) && !StringUtils.isEmpty(analystNotes)) {
				// A 10-unit gap, added only when both texts are present.
				docComp.addElement(new _FreeElement(graphics, columns, 1, true, 1, 10), r, 0);
				r++;
			}

			if (!StringUtils.isEmpty(analystNotes)) {
				docComp.addElement(
						new _DocumentationTab(BPMElementLabelProvider.getGenericText(IAnalystNotes.class),
								BPMImages.get(Key.TAB_COMMENT),
								graphics),
								r,
								0);
				docComp.addElement(new _Label(" ", null, false, graphics), r, 1);
				r++;
				docComp.addElement(new _Label(WordUtils.wrap(analystNotes + " ", 75, null, true),
						null,
						true,
						graphics) {
					@Override
					public boolean grabExcessHorizontalSpace() {
						return true;
					}

					@Override
					public int getHorizontalSpan() {
						return columns;
					}
				}, r, 0);
				r++;
			}
		}
	}

	/*
	 * Label
	 */
	static class _Label extends _AbstractPrintableElement {
		/**
		 * Gap in units between the image and the text, also added to the left inset when there is
		 * no image.
		 */
		protected static final int SPACE = 3;
		public final String text;
		public final Image image;
		private final Dimension imageDim;
		private final Font font;
		private final boolean drawBorder;

		public _Label(final String text, final Image image, final boolean drawBorder, final Graphics graphics) {
			// Insets in top, left, bottom, right order: 2, 5, 2, 2 without an image and 2, 2, 2, 2
			// with one.
			this(text,
					image,
					LABEL_FONT,
					new Insets(2, 2 + (image != null ? 0 : SPACE), 2, 2),
					drawBorder,
					graphics);
		}

		protected _Label(final String text, final Image image, final Font font, final Insets insets, final boolean drawBorder,
				final Graphics graphics) {
			super(graphics);
			this.setInsets(insets != null ? insets : new Insets(0));
			this.drawBorder = drawBorder;
			this.font = font;
			this.text = StringUtils.defaultString(text);
			this.image = image;
			this.imageDim = new Dimension();
			Rectangle imgBounds = new Rectangle(0, 0, 0, 0);
			if (this.image != null) {
				imgBounds = this.image.getBounds();
			}
			this.imageDim.width = imgBounds.width;
			this.imageDim.height = imgBounds.height;
		}

		@Override
		public boolean grabExcessHorizontalSpace() {
			return true;
		}

		@Override
		public final Dimension computeRequiredSize() {
			// The text is measured by rendering it. The image width plus SPACE is added, and the
			// height is the larger of the text and the image.
			final Dimension dim = BOPrintAction.convertInCharsToPixels(this.graphics,
					this.text,
					this.font).getCopy();
			dim.width += this.image != null
					? (this.imageDim.width + SPACE)
							: 0;
					dim.height = Math.max(dim.height, this.imageDim.height);
					return dim;
		}

		@Override
		protected final void doPrint(final org.eclipse.draw2d.geometry.Rectangle area) {
			// The image is drawn at the top-left corner, and the text starts SPACE units to its
			// right.
			if (this.image != null) {
				this.graphics.drawImage(this.image, area.x, area.y);
				area.x += (this.imageDim.width + SPACE);
			}
			this.graphics.setFont(this.font);
			this.graphics.setForegroundColor(ColorConstants.black);
			this.graphics.drawText(this.text, area.x, area.y);
		}

		@Override
		protected void postPrint(final org.eclipse.draw2d.geometry.Rectangle area) {
			// The border surrounds the full area, not the inset one.
			if (this.drawBorder) {
				this.graphics.setForegroundColor(ColorConstants.black);
				this.graphics.setBackgroundColor(this.graphics.getForegroundColor());
				this.graphics.setLineWidth(1);
				this.graphics.drawRectangle(area);
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "(" + this.text + ", " + this.image + ")";
		}
	}

	/*
	 * ColumnHeader
	 */
	static class _ColumnHeader extends _Label {
		/**
		 * Null insets become zero insets in _Label, so a header fits its text tightly. It keeps
		 * the bordered box and the default horizontal grab.
		 */
		public _ColumnHeader(final String text, final Graphics graphics) {
			super(text, null, TABLE_HEADER_FONT, null, true, graphics);
		}

		@Override
		protected void prePrint(final org.eclipse.draw2d.geometry.Rectangle area) {
			// Fills the whole header cell with a vertical white-to-gray gradient before the text
			// is drawn.
			this.graphics.setForegroundColor(ColorConstants.white);
			this.graphics.setBackgroundColor(ColorConstants.gray);
			this.graphics.fillGradient(area, true);
		}
	}

	/*
	 * DocumentationTab
	 */
	private static class _DocumentationTab extends _Label {
		public _DocumentationTab(final String text, final Image image, final Graphics graphics) {
			super(text,
					image,
					TABLE_HEADER_FONT,
					new Insets(2, 2 + (image != null ? 0 : SPACE), 2, 2),
					false,
					graphics);
		}

		@Override
		public boolean grabExcessHorizontalSpace() {
			return false;
		}

		@Override
		protected void prePrint(final org.eclipse.draw2d.geometry.Rectangle area) {
			// Draws a tab shape. The gradient body starts 4 units below the top and is outlined on
			// the left, right and bottom. Two 8x8 quarter arcs round the top corners and a line
			// joins them across the top.
			this.graphics.setLineWidth(1);

			final org.eclipse.draw2d.geometry.Rectangle centerArea = area.getCopy();
			centerArea.y += 4;
			centerArea.height -= 4;

			this.graphics.setForegroundColor(ColorConstants.white);
			this.graphics.setBackgroundColor(ColorConstants.gray);
			this.graphics.fillGradient(centerArea, true);

			this.graphics.setForegroundColor(ColorConstants.black);
			this.graphics.drawLine(centerArea.getTopLeft(), centerArea.getBottomLeft());
			this.graphics.drawLine(centerArea.getTopRight(), centerArea.getBottomRight());
			this.graphics.drawLine(centerArea.getBottomLeft(), centerArea.getBottomRight());

			this.graphics.drawArc(new org.eclipse.draw2d.geometry.Rectangle(area.x, area.y, 8, 8), 90, 90);
			this.graphics.drawArc(new org.eclipse.draw2d.geometry.Rectangle(area.x + area.width - 8,
					area.y,
					8,
					8),
					0,
					90);

			this.graphics.drawLine(area.x + 4, area.y, area.x + area.width - 4, area.y);
		}
	}

	/*
	 * FreeElement
	 */
	private static final class _FreeElement extends _AbstractPrintableElement {

		/**
		 * A fixed w by h block with configurable spans and grab. Used as a spacer.
		 */
		private final int hSpan;
		private final int vSpan;
		private final boolean hGrab;
		private final int w;
		private final int h;
		private boolean usedAsText = false;

		public _FreeElement(final Graphics graphics, final int hSpan, final int vSpan, final boolean hGrab,
				final int w, final int h) {
			super(graphics);
			this.hSpan = hSpan;
			this.vSpan = vSpan;
			this.hGrab = hGrab;
			this.w = w;
			this.h = h;
		}

		public void setUsedAsText(final boolean usedAsText) {
			this.usedAsText = usedAsText;
		}

		@Override
		public boolean grabExcessHorizontalSpace() {
			return this.hGrab;
		}

		@Override
		public int getVerticalSpan() {
			return this.vSpan;
		}

		@Override
		public int getHorizontalSpan() {
			return this.hSpan;
		}

		@Override
		public Dimension computeRequiredSize() {
			return new Dimension(this.w, this.h);
		}

		@Override
		protected void doPrint(final org.eclipse.draw2d.geometry.Rectangle area) {
			// With usedAsText false, the default, nothing is drawn.
			if (!this.usedAsText) {
				return;
			}
			this.graphics.setForegroundColor(ColorConstants.lightGray);
			this.graphics.setBackgroundColor(ColorConstants.black);
			this.graphics.fillGradient(area, false);
			this.graphics.setForegroundColor(ColorConstants.black);
			this.graphics.drawRectangle(area);
		}
	}

	/**
	 * Measures text by rendering it to a temporary image. The image is disposed even if measuring
	 * fails.
	 */
	private static Dimension convertInCharsToPixels(final Graphics graphics, String text, final Font font) {
		Image img = null;
		try {
			if (!StringUtils.isEmpty(text)) {
				// Non-empty text gets three underscores appended, which adds some width to every
				// measured label.
				text = text + "___";
			}
			img = FigureHelper.createRotatedText(text,
					font,
					ColorConstants.black,
					ColorConstants.white,
					ColorConstants.white,
					0);
			final Rectangle rect = img.getBounds();
			// The width comes from the image's height and the height from its width.
			return new Dimension(rect.height, rect.width);
		} finally {
			if (img != null) {
				img.dispose();
			}
		}
	}

	/**
	 * Logs print failures under this UI plug-in's id.
	 */
	public static void logPrintException(final Throwable e) {
		WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
	}

}
