/*
 * Builds a graph-editor toolbar button that mirrors an IAction. It listens to the action's
 * enabled, image and tooltip properties, stores the matching image and tooltip on the control
 * under the editor's button-image key, and calls redrawButton. The constructor derives an info
 * object from the action and creates a separate palette action from it, and the private listener
 * runs that palette action on mouse down. Images are created lazily per descriptor and cached, so
 * dispose can release them all once the action listener is removed.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteAction;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteGenericAction;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

@SuppressWarnings("deprecation")
public class GraphToolBarGenericButton extends
AbstractGraphToolBarGenericButton {

	/**
	 * Palette action built from info in the constructor; a press runs this one, not the wrapped
	 * IAction. If it is null, a press only marks the button checked.
	 */
	private ToolBarPaletteGenericAction currentAction;

	/**
	 * Wrapped action whose state drives the image and tooltip; null when none was passed, and set
	 * to null by dispose after its listener is removed.
	 */
	private IAction action;
	
	private final ToolBarPaletteAction.ToolBarPaletteActionInfo info;

	/**
	 * Maps each descriptor to the one Image created for it, so repeated property events reuse
	 * images instead of creating new ones; the button owns these images and disposes them.
	 */
	private final Map<ImageDescriptor, Image> imgMap = new HashMap<ImageDescriptor, Image>();

	private final IPropertyChangeListener ACTION_PROPERTY_CHANGE_LISTENER = new IPropertyChangeListener() {
		public void propertyChange(final PropertyChangeEvent event) {
			boolean redraw = false;
			final String property = event.getProperty();
			// Enabled and image changes pick the normal or disabled descriptor from info; with no
			// action the disabled one is used, which for a null action is the blank image's
			// descriptor.
			if ("enabled".equals(property) || "image".equals(property)) {
				ImageDescriptor imgDescr = null;
				if(action!=null && action.isEnabled())
					imgDescr = info.getImageDescriptor();
				else
					imgDescr = info.getDisabledImageDescriptor();
				getControl().setData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_IMG,
						getImg(imgDescr));
				redraw = true;
			}
			if ("toolTipText".equals(property)) {
				getControl().setToolTipText(
						action!=null? action.getToolTipText(): "");
				redraw = true;
			}
			// Property names other than the three handled leave the control untouched and trigger
			// no repaint.
			if (redraw) {
				redrawButton();
			}
		}
	};

	/**
	 * When true, mouse up clears the checked flag again, so the button acts as a push button
	 * rather than staying checked.
	 */
	public final boolean autorelease;

	public GraphToolBarGenericButton(final String buttonId,
			final Composite parent, IAction action,
			final MFGraphEditor graphEditor, final Image toolButtonSelectedImage,
			final Image toolButtonUnselectedImage, final boolean autorelease) {
		super(buttonId, parent, toolButtonSelectedImage,
				toolButtonUnselectedImage, graphEditor);
		this.autorelease = autorelease;
		this.action = action;
		if (action != null) {
			action.addPropertyChangeListener(ACTION_PROPERTY_CHANGE_LISTENER);
		}
		this.info = createToolBarPaletteActionInfo(action);
		// The cast requires the info to create a ToolBarPaletteGenericAction; any other action
		// type throws ClassCastException here.
		this.currentAction = (ToolBarPaletteGenericAction) info
				.createAction(getGraphEditor());
		new _Listener(this);
		getControl().setToolTipText(
				action!= null ? action.getToolTipText() : "");
		// The button starts with the disabled image whatever the action's current state; only a
		// later enabled or image event switches it to the normal image.
		getControl().setData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_IMG,
				getImg(info.getDisabledImageDescriptor()));
	}

	/**
	 * Wraps the action in an info whose image getters fall back to the blank image's descriptor
	 * when the action is null. Subclasses can override this to supply other descriptors and
	 * actions.
	 */
	protected ToolBarPaletteAction.ToolBarPaletteActionInfo createToolBarPaletteActionInfo(
			final IAction workbenchPartAction) {
		return new ToolBarPaletteGenericAction.ToolBarPaletteGenericActionInfo(
				workbenchPartAction) {

			@Override
			public ImageDescriptor getDisabledImageDescriptor() {
				if(workbenchPartAction==null)
					return MFImages.BLANK.getDescriptor();
				return workbenchPartAction.getDisabledImageDescriptor();
			}

			@Override
			public ImageDescriptor getImageDescriptor() {
				if(workbenchPartAction==null)
					return MFImages.BLANK.getDescriptor();
				return workbenchPartAction.getImageDescriptor();
			}
		};
	}

	protected final IAction getAction() {
		return action;
	}
	
	/**
	 * Each cleanup step has its own try block that only logs, so a failing listener removal or
	 * image dispose still lets the remaining images and super.dispose run.
	 */
	@Override
	public void dispose() {
		try {
			if(action != null) {
				action.removePropertyChangeListener(ACTION_PROPERTY_CHANGE_LISTENER);
				action = null;
			}
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		try {
			for(Image img : imgMap.values()) {
				try {
					if(img !=null && !img.isDisposed()) {
						img.dispose();
					}
				}catch (Throwable e) {
					Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				}
			}
			imgMap.clear();
		}catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
		super.dispose();
	}

	/**
	 * Returns the cached image for descr, creating and storing it on first request. A null
	 * descriptor returns null and adds nothing to the cache.
	 */
	protected final Image getImg(final ImageDescriptor descr) {
		Image img = imgMap.get(descr);
		if (img == null && descr != null) {
			img = descr.createImage();
			imgMap.put(descr, img);
		}
		return img;
	}

	/**
	 * Attaches paint and mouse handling to the button's control in its constructor, so creating an
	 * instance is enough and no reference needs to be kept.
	 */
	private static final class _Listener extends
	AbstractGraphToolBarGenericButtonListener {
		final GraphToolBarGenericButton btn;

		public _Listener(final GraphToolBarGenericButton btn) {
			super();
			this.btn = btn;
			btn.getControl().addPaintListener(this);
			btn.getControl().addListener(SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					// Presses on a disabled control are ignored; otherwise the button is marked
					// checked and redrawn before the palette action runs.
					if (!btn.getControl().isEnabled()) {
						return;
					}
					setAsChecked(true);
					runAction();
				}
			});
			// Only autorelease buttons get a release listener; otherwise the checked flag set on
			// press stays set.
			if (btn.autorelease) {
				btn.getControl().addListener(SWT.MouseUp,
						new Listener() {
					public void handleEvent(Event event) {
						if (!btn.getControl().isEnabled()) {
							return;
						}
						setAsChecked(false);
					}
				});
			}
		}

		@Override
		protected AbstractGraphToolBarGenericButton getButton() {
			return btn;
		}

		final void setAsChecked(boolean checked) {
			btn.getControl().setData(
					MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED,
					new Boolean(checked));
			btn.redrawButton();
		}

		/**
		 * Any Throwable from the action is logged and not rethrown into the mouse listener, and
		 * the button keeps its checked state.
		 */
		final void runAction() {
			try {
				if (btn.currentAction == null) {
					return;
				}
				btn.currentAction.run();
			} catch (Throwable exc) {
				Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
			}
		}
	}

}
