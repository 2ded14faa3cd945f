/*
 * Draws extra decorations into the first column of the tree of one workbench view. Each decorated
 * item gets an image, decoration text and a resource name from a lightweight decorator. The
 * singleton's constructor watches workbench windows and their parts. When the view whose id is
 * LOCAL_WORKSPACE_CHANGES_VIEW_ID is activated, workbenchPartChanged gets its TreeViewer by
 * reflection and registers it later on the display thread; deactivation unregisters it.
 * Registering swaps the tree's owner-draw listener for PaintItem and MeasureItem with a wrapper
 * that paints or widens items and otherwise delegates. The outer class and the wrapper share
 * fTreeViewers and the per-tree decoration cache.
 */
package com.cyderex.commons.mf.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IBMTeamSupport;
import com.cyderex.commons.mf.ui.viewers.AbstractLightweightDecorator;
import com.cyderex.commons.mf.ui.viewers.MFDecorationData;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.decorators.DecoratorDefinition;
import org.eclipse.ui.internal.decorators.DecoratorManager;

public final class IBMUITeamSupport {

	/**
	 * Only parts with exactly this id reach workbenchPartChanged from the part listener.
	 */
	private static final String LOCAL_WORKSPACE_CHANGES_VIEW_ID = "com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView"; //$NON-NLS-1$	
	/**
	 * Key under which the tree keeps its owner-draw listener as widget data; register fails in
	 * checkNotNull when nothing is stored there.
	 */
	private static final String OWNER_DRAW_LABEL_PROVIDER_LISTENER = "owner_draw_label_provider_listener";
	
	/**
	 * Viewers already wrapped by register; workbenchPartChanged compares membership against the
	 * opened flag to skip repeated activations or deactivations.
	 */
	private final Set<TreeViewer> fTreeViewers = Sets.newHashSet();
	/**
	 * Decoration data per tree and resource, passed by reference to the decorator's
	 * getMFDecorationData; a tree's whole entry is dropped on unregister or on a label provider
	 * change.
	 */
	private final Map<Tree, Map<IResource, MFDecorationData>> cache = Maps.newHashMap();
	
	/**
	 * Bill Pugh Inner-Class Initialization Holder
	 */
	private static class SingletonHolder {
		static final IBMUITeamSupport singleton = new IBMUITeamSupport();
	}

	/**
	 * The holder class is initialised on the first call, so the constructor and its listener setup
	 * run then, exactly once.
	 */
	public final static IBMUITeamSupport getDefault() {
		return SingletonHolder.singleton;
	}

	private IBMUITeamSupport() {
		final IPartListener2 partListener = new IPartListener2() {
			public void partOpened(IWorkbenchPartReference partRef) {
			}

			public void partClosed(IWorkbenchPartReference partRef) {
			}

			public void partVisible(IWorkbenchPartReference partRef) {
			}

			public void partInputChanged(IWorkbenchPartReference partRef) {
			}

			public void partHidden(IWorkbenchPartReference partRef) {
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			public void partActivated(IWorkbenchPartReference partRef) {
				try {
					if (isLocalWorkspaceChangesView(partRef)) {
						final IWorkbenchPart wPart = partRef.getPart(false);
						workbenchPartChanged(wPart, true);
					}
				} catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}

			public void partDeactivated(IWorkbenchPartReference partRef) {
				try {
					if (isLocalWorkspaceChangesView(partRef)) {
						final IWorkbenchPart wPart = partRef.getPart(false);
						workbenchPartChanged(wPart, false);
					}
				} catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}
		};

		final IWindowListener windowListener = new IWindowListener() {
			public void windowOpened(IWorkbenchWindow window) {
				try {
					// A view that is already active when the listener is installed gets registered
					// here, without waiting for a new activation event.
					final IWorkbenchPage[] pages = window.getPages();
					if (pages != null) {
						for (IWorkbenchPage page : pages) {
							final IWorkbenchPart wPart = page.getActivePart();
							workbenchPartChanged(wPart, true);
						}
					}
					window.getPartService().addPartListener(partListener);
				} catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}

			public void windowClosed(IWorkbenchWindow window) {
				try {
					window.getPartService().removePartListener(partListener);
				} catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}

			public void windowActivated(IWorkbenchWindow window) {
			}

			public void windowDeactivated(IWorkbenchWindow window) {
			}
		};

		// Windows that are already open are replayed through windowOpened before the listener is
		// added for windows opened later.
		try {
			final IWorkbenchWindow[] workbenchWindows = MFUIPlugin.getDefault().getWorkbench().getWorkbenchWindows();
			if (workbenchWindows != null) {
				for (IWorkbenchWindow window : workbenchWindows) {
					windowListener.windowOpened(window);
				}
			}
			MFUIPlugin.getDefault().getWorkbench().addWindowListener(windowListener);
		} catch (Throwable e) {
			// A failure here is logged unless the eclipse.commands property contains
			// "-cyderexDeploymentPlan".
			String commands = System.getProperty("eclipse.commands");
			if (commands == null || !commands.contains("-cyderexDeploymentPlan"))
				Logs.logError(e, null, MFUIPlugin.getDefault().getBundle());
		}
	}

	private static final boolean isLocalWorkspaceChangesView(IWorkbenchPartReference partRef) {
		if ((partRef != null) && (LOCAL_WORKSPACE_CHANGES_VIEW_ID.equals(partRef.getId()))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the part is null, the support is not installed, the part is not an
	 * instance of the view class, or the reflective getActiveViewer call throws (logged).
	 */
	private static final TreeViewer findTreeViewer(IWorkbenchPart wPart) {
		if (wPart != null && IBMTeamSupport.isInstalled()) {
			try {
				if (!IBMTeamSupport.LOCALWORKSPACECHANGESVIEW_CLASS.isInstance(wPart)) {
					return null;
				}

				final TreeViewer viewer = (TreeViewer) IBMTeamSupport.LOCALWORKSPACECHANGESVIEW_CLASS.getMethod("getActiveViewer").invoke(wPart); //$NON-NLS-1$
				return viewer;

			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				return null;
			}
		}
		return null;
	}

	private final void workbenchPartChanged(IWorkbenchPart wPart, boolean opened) {
		final TreeViewer treeViewer = findTreeViewer(wPart);
		if (treeViewer == null) {
			return;
		}

		// Returns early when the state already matches: opening an already tracked viewer, or
		// closing one that is not tracked.
		if (fTreeViewers.contains(treeViewer) == opened) {
			return;
		}

		try {
			if (opened) {
				Display display = treeViewer.getControl().getDisplay();
				// Registration is deferred, so two activations can both pass the check above
				// before either runnable runs; register repeats the membership check for that
				// case.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							register(treeViewer);
						} catch (Throwable e) {
							Logs.logError(e, MFUIPlugin.getDefault().getBundle());				
						}
					}
				});
			} else {
				unregister(treeViewer);
			}
		} finally {
			// Clean disposed tree viewers
			for (TreeViewer tv : Sets.newHashSet(fTreeViewers)) {
				if (tv == null || tv.getControl() == null || tv.getControl().isDisposed())
					unregister(tv);
			}
		}
	}

	private void unregister(TreeViewer treeViewer) {
		fTreeViewers.remove(treeViewer);
		Tree tree = treeViewer.getTree();
		invalidateCacheFor(tree);
	}
	
	private void register(TreeViewer treeViewer) {
		if (fTreeViewers.contains(treeViewer)) {
			return;
		}
		// The viewer is added before the listener swap, so it stays tracked even if the null check
		// or the RuntimeException below ends registration.
		fTreeViewers.add(treeViewer);

		final Tree tree = treeViewer.getTree();
		final Listener ownerDrawLabelProviderListener = (Listener) tree.getData(OWNER_DRAW_LABEL_PROVIDER_LISTENER);
		Preconditions.checkNotNull(ownerDrawLabelProviderListener);
		// PaintItem is handled first, then MeasureItem; for each, the stored listener is removed
		// and a wrapper holding it is added in its place.
		for (int eventTypeToRedirect : new int[] { SWT.PaintItem, SWT.MeasureItem }) {
			final Listener[] paintListeners = tree.getListeners(eventTypeToRedirect);
			int cnt = (paintListeners != null) ? paintListeners.length : 0;
			if (cnt > 0) {
				boolean found = false;
				for (Listener listener : paintListeners) {

					// Returns from the whole method, so if PaintItem is already wrapped,
					// MeasureItem is never examined.
					if (listener instanceof MFLocalWorkspaceChangesViewDrawListener) {
						return; 
					}
					
					if (listener == ownerDrawLabelProviderListener) {
						found = true;
						tree.removeListener(eventTypeToRedirect, listener);
						tree.addListener(eventTypeToRedirect, new MFLocalWorkspaceChangesViewDrawListener(listener, this));
					}
				}
				if (!found) {
					Logs.logWarning("OwnerDrawLabelProviderListener not found", MFUIPlugin.getDefault().getBundle());
				}
				else {
					// This label provider listener is added for each event type where the listener
					// was found, normally twice; either copy clears the tree's cache and redraws
					// it.
					IBaseLabelProvider labelProvider = treeViewer.getLabelProvider();
					labelProvider.addListener(new ILabelProviderListener() {
						@Override
						public void labelProviderChanged(LabelProviderChangedEvent event) {
							try {
								invalidateCacheFor(tree);
								tree.redraw();
							} catch (Throwable e) {
								Logs.logError(e, MFUIPlugin.getDefault().getBundle());							
							}
						}
					});
				}
			} else {
				// Thrown when the tree has no listener of this type; inside the asyncExec runnable
				// it reaches the catch that logs it.
				throw new RuntimeException("Missing listeners Type=" + eventTypeToRedirect);
			}
		}
	}

	/**
	 * A null tree is ignored; otherwise the tree's cache entry is dropped and rebuilt by the
	 * decorator on the next lookup.
	 */
	private void invalidateCacheFor(Tree tree) {
		if (tree != null) {
			cache.remove(tree);
		}
	}

	/**
	 * Stands in for the tree's owner-draw listener on first-column items that have decoration
	 * data, and passes every other event to the wrapped listener.
	 */
	private static final class MFLocalWorkspaceChangesViewDrawListener implements Listener {

		/**
		 * Read once, when the class is initialised.
		 */
		private static final Color DECORATIONS_COLOR = JFaceResources.getColorRegistry().get(JFacePreferences.DECORATIONS_COLOR);
		/**
		 * Pixel gap after the image; SPACE_TEXT is the gap after the decoration text.
		 */
		private static final int SPACE_IMAGE_TEXT = 9;
		private static final int SPACE_TEXT = 5;
		private static final String DECORATOR_CLASS_NAME = "com.cyderex.ide.ui.viewers.WRLightweightDecorator";
		/**
		 * Cached after the first successful lookup; while still null, every call scans the
		 * extension registry again.
		 */
		private static AbstractLightweightDecorator WR_LIGHTWEIGHT_DECORATOR = null;

		private static final AbstractLightweightDecorator getLightweightDecorator() {
			if (WR_LIGHTWEIGHT_DECORATOR != null)
				return WR_LIGHTWEIGHT_DECORATOR;
			// Try to load the class
			try {
				IExtensionRegistry registry = Platform.getExtensionRegistry();
				// Scans all contributed decorators; if several match the class name, the instance
				// created last is kept.
				for (IConfigurationElement configurationElement : registry.getConfigurationElementsFor("org.eclipse.ui.decorators")) {
					if (DECORATOR_CLASS_NAME.equals(configurationElement.getAttribute("class"))) {
						WR_LIGHTWEIGHT_DECORATOR = (AbstractLightweightDecorator) configurationElement.createExecutableExtension("class");
					}
				}

			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			return WR_LIGHTWEIGHT_DECORATOR;
		}

		/**
		 * True only when the decorator instance can be created and its definition in the decorator
		 * manager is found and enabled; this is checked on every paint and measure event.
		 */
		private static final boolean hasWRLightweightDecorator() {
			if (getLightweightDecorator() == null)
				return false;

			DecoratorManager decoratorManager = WorkbenchPlugin.getDefault().getDecoratorManager();
			for (DecoratorDefinition decoratorDefinition : decoratorManager.getAllDecoratorDefinitions()) {
				if (decoratorDefinition != null && "com.cyderex.ide.ui.team.WRLightweightDecorator".equals(decoratorDefinition.getId())) {
					return decoratorDefinition.isEnabled();
				}
			}
			return false;
		}

		private final Listener wrapperPaintListener;
		private final IBMUITeamSupport teamSupport;

		/**
		 * Width of the decoration text in the control's font; null data or null text gives 0.
		 */
		private int getTextWidth(Control ctrl, MFDecorationData decorationData) {
			if (decorationData == null)
				return 0;
			return FigureUtilities.getTextWidth(Strings.nullToEmpty(decorationData.getText()), ctrl.getFont());
		}

		private int getResourceNameWidth(Control ctrl, MFDecorationData decorationData) {
			if (decorationData == null)
				return 0;
			return FigureUtilities.getTextWidth(Strings.nullToEmpty(decorationData.resourceName), ctrl.getFont());
		}

		public MFLocalWorkspaceChangesViewDrawListener(Listener paintListener, IBMUITeamSupport teamSupport) {
			this.wrapperPaintListener = paintListener;
			Preconditions.checkNotNull(paintListener);
			this.teamSupport = teamSupport;
			Preconditions.checkNotNull(teamSupport);
		}

		public void handleEvent(final Event event) {
			IBMTeamSupport.ResourceInfo resourceInfo = null;
			final boolean hasWRLightweightDecorator = hasWRLightweightDecorator();
			try {
				// Only column 0 is decorated; other columns, or no enabled decorator, fall through
				// to the wrapped listener at the end.
				if (hasWRLightweightDecorator && (event != null && event.index == 0)) {
					Object element = event.item.getData();

					if (!IBMTeamSupport.isInstalled())
						element = null;

					// Elements of this class, matched by class name, are left to the default
					// drawing.
					if ((element != null) && ("com.ibm.team.filesystem.rcp.core.internal.changes.util.UnresolvedFolder".equals(element.getClass().getName())))
						element = null;

					if (element != null) {
						boolean isMeasureEvent = event.type == SWT.MeasureItem;
						boolean isPaintEvent = event.type == SWT.PaintItem;
						Tree tree = (Tree) event.widget;

						MFDecorationData decorationData = null;
						if (isMeasureEvent || isPaintEvent) {
							resourceInfo = IBMTeamSupport.ResourceInfo.get(element);
							decorationData = getLightweightDecorator().getMFDecorationData(resourceInfo.localResource, resourceInfo.kind, teamSupport.cache, tree);
							// Empty decorator
							if (decorationData != null && decorationData.image == null && Strings.isNullOrEmpty(decorationData.getText())) {
								decorationData = null;
							}
						}

						if (decorationData != null) {
							if (isPaintEvent) {

								// Paint text and image
								if (IBMTeamSupport.ILOCALCHANGE_CLASS.isInstance(element)) {
									event.gc.setForeground(ColorConstants.blue);
								}

								int x = event.x;
								// Drawing starts at the item's x; y is shifted down by one pixel.
								int y = event.y + 1;
								GC gc = event.gc;

								Image decoratedImage = null;
								try {
									// The decorated image, if any, is created for this paint only
									// and is disposed in the finally block below.
									ImageDescriptor decoratedImgDescr = (ImageDescriptor) decorationData
											.getProperty(MFDecorationData.MFDecorationDataProperty.DECORATED_IMAGE_DESCRIPTOR.name());
									if (decoratedImgDescr != null)
										decoratedImage = decoratedImgDescr.createImage();
									Image image = (decoratedImage != null) ? decoratedImage : decorationData.image;

									// Image
									if (image != null) {
										gc.drawImage(image, x, y);
										// For example, with event.x 20 and imageWidth 16, text
										// starts at 20 + 16 + 9 = 45.
										x += decorationData.imageWidth + SPACE_IMAGE_TEXT;
									}
									// Text
									if (!Strings.isNullOrEmpty(decorationData.getText())) {
										gc.setForeground(DECORATIONS_COLOR);
										gc.drawText(decorationData.getText(), x, y, true);
										x += SPACE_TEXT + getTextWidth(tree, decorationData);
									}
									// ResourceName
									if (!Strings.isNullOrEmpty(decorationData.resourceName)) {
										gc.setForeground(decorationData.getResourceDecoratorColor());
										gc.drawText(decorationData.resourceName, x, y, true);
									}

								} finally {
									if (decoratedImage != null && !decoratedImage.isDisposed())
										decoratedImage.dispose();
								}
								// Paint is fully handled here; the wrapped listener is not called
								// for it.
								return;
							} else if (isMeasureEvent) {
								// The wrapped listener measures first so event.width holds its
								// value; then the width is only widened. Example: imageWidth 16,
								// text 30, name 50 gives 16 + 9 + 30 + 5 + 50 = 110, so
								// event.width becomes max(original, 110).
								wrapperPaintListener.handleEvent(event);

								int width = decorationData.imageWidth + SPACE_IMAGE_TEXT + getTextWidth(tree, decorationData) + SPACE_TEXT
										+ getResourceNameWidth(tree, decorationData);
								event.width = Math.max(event.width, width);
								return; // Don't continue
							}
						}

					}
				}
			} catch (Throwable e) {
				String msg = "";
				// Building the message has its own catch, so an error while describing the event
				// cannot replace the logged original.
				try {
					msg = "Event=" + event;
					if (event != null) {
						msg += "\n  Item=" + event.item;
						if (event.item != null) {
							Object element = event.item.getData();
							msg += "\n  Element=" + element;
							msg += "\n  ClassName=" + element.getClass().getName();
						}
					}
					msg += "\n ResourceInfo=" + resourceInfo;
				} catch (Throwable e1) {
					// IGNORE
				}
				Logs.logError(new RuntimeException(msg, e), MFUIPlugin.getDefault().getBundle());
			}
			// Reached by every path that did not return above, including after a logged error, so
			// default drawing still happens.
			wrapperPaintListener.handleEvent(event);
		}

	}

}
