/*
 * Builds a horizontal breadcrumb bar for the graph editor. The bar shows the chain of model
 * elements from the graph editor's element down to its current input element, and it turns a jump
 * request from a crumb into reopening the multi editor at that element. createBreadcrumbBar makes
 * the empty bar once. After that, refresh or setVisible disposes every crumb control and, when the
 * bar is visible, rebuilds the crumbs through createMFBreadcrumbItems and fill. Each crumb is an
 * AbstractMFBreadcrumbItem that forwards its drop-down, label provider, control input and jumpTo
 * back to this breadcrumb, so subclasses supply those through the abstract methods here.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

public abstract class AbstractMFBreadcrumb implements IMFBreadcrumb {
	/**
	 * Plain background for the bar when useGradientLayout returns false.
	 */
	private static final Color BREADCRUMB_BG_COLOR = new Color(null, 229, 226, 209);

	protected final MFGraphEditor graphEditor;

	private final IMFElementLabelProvider labelProvider;

	public AbstractMFBreadcrumb(MFGraphEditor graphEditor,
			IMFElementLabelProvider labelProvider) {
		// A null editor fails here with a NullPointerException, so graphEditor is set for the
		// whole life of the breadcrumb.
		this.graphEditor = Preconditions.checkNotNull(graphEditor);
		// Not checked for null. MFBreadcrumbDropDownLabelProvider reads it for every image and
		// text, so a null provider fails only when a drop-down is shown.
		this.labelProvider = labelProvider;
	}

	public final IMFElementLabelProvider getLabelProvider() {
		return this.labelProvider;
	}

	/**
	 * Subclasses return false to get a flat coloured bar instead of the image background painted
	 * below.
	 */
	protected boolean useGradientLayout() {
		return true;

	}

	public final Composite createBreadcrumbBar(Composite parent) {
		Composite breadcrumbBar = DialogUtils.createComposite(parent,
				DialogUtils.TRANSPARENT_STYLE);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		// With the default arrow height the bar is fixed at 20 + 4 = 24 pixels high; it grabs
		// extra width but no extra height.
		gridData.heightHint = getPreferredHeight();
		breadcrumbBar.setLayoutData(gridData);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 2;
		layout.marginLeft = 3;
		layout.marginRight = 0;
		layout.marginBottom = 0;
		layout.spacing = 0;
		breadcrumbBar.setLayout(layout);

		if (useGradientLayout()) {
			breadcrumbBar.setBackground(ColorConstants.white);
			breadcrumbBar.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					// Painting errors go to MFGraphEditor.logPaintException instead of escaping
					// the SWT paint event.
					try {
						doPaintControl(e);
					} catch (Throwable t) {
						MFGraphEditor.logPaintException(t);
					}
				}

				private void doPaintControl(PaintEvent e) {
					final GC gc = e.gc;
					final Point size = breadcrumbBar.getSize();
					gc.setForeground(ColorConstants.white);
					gc.fillRectangle(0, 0, size.x, size.y);

					// Draw background
					final Image centerImg = MFImages.TOP_TOOL_BAR_BACKGROUND.get();
					// Tiles the background image once per pixel column, leaving 3 pixels at each
					// side. For a bar 100 wide, x runs from 0 to 93 and the image is drawn at x 3
					// to 96.
					for (int x = 0; x < size.x - 6; x++) {
						gc.drawImage(centerImg, x + 3, 1);
					}

					// Draw border
					gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
					gc.drawRectangle(2, 0, size.x - 5, size.y - 2);
					gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
					// The shadow rectangle starts at y -1, so its top edge falls outside the bar.
					// Only its sides (x 1 and size.x - 2) and bottom (y size.y - 1) show, around
					// the white inner border.
					gc.drawRectangle(1, -1, size.x - 3, size.y);
				}
			});
		} else {
			breadcrumbBar.setBackground(BREADCRUMB_BG_COLOR != null ? BREADCRUMB_BG_COLOR
					: parent.getBackground());
		}

		return breadcrumbBar;
	}

	protected int getPreferredHeight() {
		return getPreferredArrowHeight() + 4;
	}

	protected int getPreferredArrowHeight() {
		return 20;
	}

	public final void refresh(Composite breadcrumbBar, IMFElement graphEditorElement,
			IMFElement graphEditorInputElement) {
		// A missing or already disposed bar makes refresh a no-op; it always rebuilds as visible.
		if (breadcrumbBar == null || breadcrumbBar.isDisposed())
			return;
		doSetVisible(true, breadcrumbBar, graphEditorElement, graphEditorInputElement);
	}

	public final void setVisible(boolean visible, Composite breadcrumbBar,
			IMFElement graphEditorElement, IMFElement graphEditorInputElement) {
		// Unlike refresh, there is no disposed check here, so callers must pass a live bar.
		doSetVisible(visible, breadcrumbBar, graphEditorElement, graphEditorInputElement);
	}

	private final void doSetVisible(boolean visible, Composite breadcrumbBar,
			IMFElement graphEditorElement, IMFElement graphEditorInputElement) {
		// Every existing crumb is torn down first. The item stored on a control under the
		// IMFBreadcrumbItem class name is disposed along with that control, so old items drop
		// their element references.
		for (Control ctrl : breadcrumbBar.getChildren()) {
			if (ctrl != null && !ctrl.isDisposed()) {
				IMFBreadcrumbItem item = (IMFBreadcrumbItem) ctrl
						.getData(IMFBreadcrumbItem.class.getName());
				if (item != null) {
					item.dispose();
				}
				ctrl.dispose();
			}
		}

		if (visible) {
			fill(breadcrumbBar, graphEditorElement, graphEditorInputElement);
		}
		breadcrumbBar.setVisible(visible);
		// Lays out the parent and all its descendants, because the bar's children and visibility
		// have just changed.
		breadcrumbBar.getParent().layout(true, true);
	}

	private final void fill(Composite breadcrumbBar, IMFElement graphEditorElement,
			IMFElement graphEditorInputElement) {
		List<IMFBreadcrumbItem> mfBreadcrumbItems = createMFBreadcrumbItems(
				graphEditorElement, graphEditorInputElement);
		// A null or empty list leaves the bar with no crumbs but still shown.
		if (mfBreadcrumbItems == null || mfBreadcrumbItems.isEmpty())
			return;
		// The list runs from the input element up to the graph editor element, so walking it
		// backwards creates controls root first, left to right in the RowLayout. For root R, child
		// C and input G, the list [G, C, R] yields the crumbs R, C, G.
		for (int i = mfBreadcrumbItems.size() - 1; i >= 0; i--) {
			IMFBreadcrumbItem mfBreadcrumbItem = mfBreadcrumbItems.get(i);
			mfBreadcrumbItem.createControl(breadcrumbBar, getPreferredArrowHeight());
		}

	}

	protected List<IMFBreadcrumbItem> createMFBreadcrumbItems(
			IMFElement graphEditorElement, IMFElement graphEditorInputElement) {
		// Returns null, not an empty list, when either element is missing; fill treats both the
		// same.
		if (graphEditorElement == null || graphEditorInputElement == null)
			return null;

		// The input must sit under the graph editor element, or be that element, for the upward
		// walk to end at it.
		if (!MFElementHelper.hasAsAncestorOrSelf(graphEditorInputElement, graphEditorElement))
			return null;

		List<IMFBreadcrumbItem> mfBreadcrumbItems = new ArrayList<>();
		IMFElement element = graphEditorInputElement;
		while (element != null) {
			// Each crumb also keeps its element's parent, which the item passes on to its control.
			mfBreadcrumbItems.add(createMFBreadcrumbItem(element, element.getParentElement()));
			// Compared by identity: the walk stops after adding the graph editor element, or at
			// the top of the parent chain.
			if (element == graphEditorElement) {
				break;
			}
			element = element != null ? element.getParentElement() : null;
		}

		// The outermost crumb loses its left arrow and the innermost crumb gains a right arrow;
		// the other crumbs keep the item defaults (left arrow only). The casts hold because
		// createMFBreadcrumbItem always builds an AbstractMFBreadcrumbItem.
		if (!mfBreadcrumbItems.isEmpty()) {
			((AbstractMFBreadcrumbItem) mfBreadcrumbItems.get(mfBreadcrumbItems.size() - 1))
					.showLeftArrow(false);
			((AbstractMFBreadcrumbItem) mfBreadcrumbItems.get(0)).showRightArrow(true);
		}

		return mfBreadcrumbItems;
	}

	protected final IMFBreadcrumbItem createMFBreadcrumbItem(IMFElement element,
			IMFElement parentElement) {
		// The anonymous item forwards every hook back to this breadcrumb, so the abstract methods
		// here decide the drop-down, its labels and its input for all crumbs.
		IMFBreadcrumbItem mfBreadcrumbItem = new AbstractMFBreadcrumbItem(element,
				parentElement, this) {

			public void jumpTo(IMFElement element) {
				AbstractMFBreadcrumb.this.jumpTo(element);
			}

			protected AbstractCustomDropDown createBreadcrumbDropDown(Composite parent,
					int style, AbstractCustomDropDown.ICustomDropDownInput input,
					IMFElement initialSelection, int drpDwnWidth, int drpDwnHeight) {

				return AbstractMFBreadcrumb.this.createBreadcrumbDropDown(parent, style,
						input, initialSelection, drpDwnWidth, drpDwnHeight);

			}

			public MFBreadcrumbDropDownLabelProvider createBreadcrumbDropDownLabelProvider(
					IMFBreadcrumb breadcrumb) {

				return AbstractMFBreadcrumb.this
						.createBreadcrumbDropDownLabelProvider(breadcrumb);
			}

			protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(
					IMFElement element) {
				return AbstractMFBreadcrumb.this.computeControlInput(element);
			}

		};
		return mfBreadcrumbItem;
	}

	public void jumpTo(IMFElement element) {
		if (graphEditor == null)
			return;
		// Jumping to the element that is already the input does nothing.
		if (graphEditor.getGraphEditorInputElement() == element)
			return;

		MFMultiEditor multiEditor = graphEditor.getMultiEditor();
		IEditorInput editorInput = multiEditor.getEditorInput();
		// Only file-backed editors can be reopened, because gotoOpeningEditor needs the project
		// file.
		if (!(editorInput instanceof IFileEditorInput))
			return;
		IFile projectFile = ((IFileEditorInput) editorInput).getFile();
		try {
			String xpath = element.getXPath();
			// Subclasses may map the chosen element to a different input element. The graph editor
			// path is then the XPath of that element's outline root model.
			IMFElement newGraphEditorInputElement = computeNewGraphEditorInputElement(element);
			String graphEditorPath = graphEditor.getSelectionHandler()
					.getOutlineRootModel(newGraphEditorInputElement).getXPath();
			String graphEditorInputPath = newGraphEditorInputElement.getXPath();

			// The editor is identified by its class's simple name.
			final String editorId = multiEditor.getClass().getSimpleName();
			final MFMultiEditor openedMultiEditor = MFMultiEditor.gotoOpeningEditor(
					projectFile, editorId, xpath, graphEditorPath, graphEditorInputPath,
					true);
			// The jump is expected to land in this same multi editor instance; otherwise Assert
			// throws, and the catch below logs it.
			Assert.isTrue(
					multiEditor == openedMultiEditor,
					"Different editors: multiEditor=" + multiEditor
							+ " openedMultiEditor=" + openedMultiEditor);
		} catch (Throwable t) {
			// Any failure, including that assertion, is logged and the jump is dropped.
			Logs.logError(t, MFUIPlugin.getDefault().getBundle());
		}
	}

	protected IMFElement computeNewGraphEditorInputElement(
			IMFElement selectedGraphEditorInputElement) {
		return graphEditor
				.computeNewGraphEditorInputElement(selectedGraphEditorInputElement);
	}

	protected abstract AbstractCustomDropDown.ICustomDropDownInput computeControlInput(
			IMFElement element);

	protected abstract AbstractCustomDropDown createBreadcrumbDropDown(Composite parent,
			int style, AbstractCustomDropDown.ICustomDropDownInput input,
			IMFElement initialSelection, int drpDwnWidth, int drpDwnHeight);

	/**
	 * Drop-down labels that defer image and text to the owning breadcrumb's label provider.
	 * getImage and getText are final, so subclasses cannot change this.
	 */
	public static abstract class MFBreadcrumbDropDownLabelProvider extends
			LabelProvider {
		private final IMFBreadcrumb breadcrumb;

		public MFBreadcrumbDropDownLabelProvider(IMFBreadcrumb breadcrumb) {
			this.breadcrumb = breadcrumb;
		}

		@Override
		public final Image getImage(Object element) {
			return getItemImage(element);
		}

		@Override
		public final String getText(Object element) {
			return getItemText(element);
		}

		/**
		 * Returns the breadcrumb given at construction; it creates nothing.
		 */
		protected final IMFBreadcrumb createBreadcrumb() {
			return breadcrumb;
		}

		public final Image getItemImage(Object element) {
			return createBreadcrumb().getLabelProvider().getImage(element);
		}

		public final String getItemText(Object element) {
			return createBreadcrumb().getLabelProvider().getText(element);
		}
	}

	protected abstract MFBreadcrumbDropDownLabelProvider createBreadcrumbDropDownLabelProvider(
			IMFBreadcrumb breadcrumb);

	/**
	 * Holds no resources of its own; crumb items are disposed together with their controls in
	 * doSetVisible.
	 */
	public void dispose() {
	}

	protected abstract boolean canHaveChildren(IMFElement mfElement);
}
