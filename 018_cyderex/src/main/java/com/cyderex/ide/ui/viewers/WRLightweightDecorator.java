/*
 * Decorates workspace resources in model-based web projects with replacement icons, sync-state
 * overlays and grey text prefixes. On its first call after the MF plugin finishes initialising,
 * decorate fills a map from preference-defined id prefixes to the icons of the webml root public
 * types. It then resolves the element to a resource and asks the first registered contributor for
 * an icon. If there is none, it picks an icon for resources in the project itself or under its
 * Model folder, from Properties.wr, a team label or a filename prefix. The icon is cached as an
 * Image and drawn either as a cropped overlay while the Synchronize view shows the merge
 * participant, or merged with an incoming/outgoing overlay. Team-labelled files also get a prefix.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.IMFLightweightDecoratorContributor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.MultiFileProjectSaver;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WRUIPreferenceConstants;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.explorer.views.WRExplorerHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.ui.Utils;
import org.eclipse.team.ui.synchronize.ISynchronizeParticipant;
import org.eclipse.team.ui.synchronize.ISynchronizeView;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class WRLightweightDecorator extends LabelProvider implements
		ILightweightLabelDecorator {
	/**
	 * Keyed by the prefix string read from preferences, so when two public types share a prefix
	 * only the last descriptor put is kept.
	 */
	private final Map<String, ImageDescriptor> idPrefix2imgDescr = new HashMap<String, ImageDescriptor>();

	/**
	 * Images built from descriptors, reused across decorate calls so each descriptor is turned
	 * into an Image only once.
	 */
	private final Map<ImageDescriptor, Image> imageDescriptor2ImageCache = new HashMap<ImageDescriptor, Image>();

	/**
	 * Guards the one-time fill of idPrefix2imgDescr in decorate.
	 */
	private boolean init = false;

	/**
	 * Static, so every instance shares one grey colour, created lazily the first time a prefix is
	 * added.
	 */
	public static Color LIGHTWEIGHT_DECORATOR_COLOR;

	public WRLightweightDecorator() {
		super();
	}

	/**
	 * Posts the check to the UI thread with asyncExec and polls the shared array every 10 ms. The
	 * result is null if an exception is thrown or no answer arrives within the wait, and decorate
	 * then adds no icon overlay.
	 */
	private final Boolean isMerging() {
		try {
			final Boolean[] isMerging = new Boolean[1];
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable() {

				public void run() {
					isMerging[0] = computeMerging();
				}

				// Yields true only when there is an active page, the Synchronize view is open, and
				// its participant id matches; any exception is logged and counts as false.
				private boolean computeMerging() {
					try {
						IWorkbenchPage workbenchPage = Workbenches
								.getActivePage();
						if (workbenchPage == null) {
							return false;
						}
						IViewPart viewPart = workbenchPage
								.findView("org.eclipse.team.sync.views.SynchronizeView");
						// findView returns null when the view is not open; the cast passes that
						// null on to the next check.
						ISynchronizeView synchronizeView = (ISynchronizeView) viewPart;
						if (null == synchronizeView) {
							return false;
						}

						ISynchronizeParticipant participant = synchronizeView
								.getParticipant();
						if (null == participant
								|| !"org.eclipse.team.cvs.ui.modelMergeParticipant"
										.equals(participant.getId())) {
							return false;
						}
						return true;
					} catch (Throwable exception) {
						WRUIStartupPlugin.logException(exception,
								"com.cyderex.ide.ui");
					}
					return false;
				}
			});
			// waits up to 5 seconds for the UI thread to compute the result
			long t0 = System.currentTimeMillis();
			while (isMerging[0] == null) {
				Thread.sleep(10L);
				if (System.currentTimeMillis() - t0 > 5000) {
					break;
				}
			}
			return isMerging[0];
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
		return null;
	}

	public void decorate(Object element, IDecoration decoration) {
		// The prefix map below reads the model factory, so nothing is done until MF initialisation
		// is complete.
		if (!MFPlugin.getDefault().isInitDone()) {
			return;
		}
		if (!init) {
			List<Class<? extends IMFRootElement>> publicTypes = MFRegistry
					.getModelFactory("webml").getRootPublicTypes();
			for (Class<? extends IMFRootElement> publicType : publicTypes) {
				String key = WRUIPreferenceConstants
						.getPrefixPreferenceName(publicType);
				// Preference names ending in Project_PREFIX are rewritten, e.g.
				// "WebProject_PREFIX" becomes "Web_PREFIX", before the prefix value is looked up.
				if (key.endsWith("Project_PREFIX")) {
					key = StringUtils.replace(key, "Project_PREFIX",
							"_PREFIX");
				}

				String idPrefix = WRUIPlugin.getDefault()
						.getPreferenceStore().getString(key);
				// The double cast bridges the registry's IMFRootElement classes to the label
				// provider's IWebMLElement parameter type.
				ImageDescriptor imageDescriptor = WebMLElementLabelProvider.INSTANCE
						.getImageDescriptorByPublicType((Class<? extends IWebMLElement>) (Class<?>) publicType);
				idPrefix2imgDescr.put(idPrefix, imageDescriptor);
			}
			init = true;
		}
		IResource resource = getResource(element);
		if (null == resource) {
			return;
		}
		int resourceType = resource.getType();
		// The workspace root and projects themselves are never decorated.
		if (IResource.ROOT == resourceType
				|| IResource.PROJECT == resourceType) {
			return;
		}
		IProject project = resource.getProject();
		if (null == project) {
			return;
		}
		ImageDescriptor imageDescriptor = null;
		List<IMFLightweightDecoratorContributor> contributors = MFUIPlugin
				.getMFUIContributorsByType(IMFLightweightDecoratorContributor.class);
		// Only the first contributor is consulted; any extra ones just produce a logged warning.
		if (!contributors.isEmpty()) {
			imageDescriptor = contributors.get(0).getImageDescriptor(resource);
			if (contributors.size() > 1) {
				Exception exc = new Exception("Too many "
						+ IMFLightweightDecoratorContributor.class
								.getSimpleName() + "s");
				WRUIStartupPlugin.logException(exc, exc.getMessage(),
						"com.cyderex.commons.mf.ui", IStatus.WARNING);
			}
		}
		boolean wrResource = false;
		// Fallback when no contributor supplied an icon: in a web project, /P has one segment and
		// /P/Model/x.wr has "Model" as segment(1), so both qualify, while /P/src/x does not.
		if (imageDescriptor == null) {
			IPath path = resource.getFullPath();
			wrResource = WRExplorerHelper.isWebProject(project)
					&& (path.segmentCount() <= 1 || "Model"
							.equals(path.segment(1)));
		}
		IFile file = null;
		if (wrResource) {
			boolean isModelFolder = false;
			// A folder is represented by its Properties.wr file; the folder named Model gets the
			// model-folder icon instead of a computed one.
			if (IResource.FOLDER == resourceType) {
				file = ((IFolder) resource)
						.getFile("Properties.wr");
				isModelFolder = "Model".equals(resource.getName());
			} else if (IResource.FILE == resourceType) {
				file = (IFile) resource;
			}
			// Without an element file there is neither an icon nor a prefix, so the method ends
			// here.
			if (file == null || !MultiFileProjectSaver.isElementFile(file)) {
				return;
			}
			if (isModelFolder) {
				imageDescriptor = WebMLImages
						.getDescriptor(WebMLImages.Key.MODEL_FOLDER);
			} else {
				imageDescriptor = computeLightweightFileImage(file, resource,
						idPrefix2imgDescr);
			}
		}
		IDecorationContext context = decoration.getDecorationContext();
		// putProperty exists only on the concrete DecorationContext; ENABLE_REPLACE lets the
		// REPLACE overlay below swap the whole icon.
		if (imageDescriptor != null && context instanceof DecorationContext) {
			DecorationContext decorationContext = (DecorationContext) context;
			decorationContext.putProperty(IDecoration.ENABLE_REPLACE,
					Boolean.TRUE);
			try {
				Image base = imageDescriptor2ImageCache.get(imageDescriptor);
				if (base == null) {
					base = imageDescriptor.createImage();
					if (base != null) {
						imageDescriptor2ImageCache.put(imageDescriptor, base);
					}
				}
				// Three outcomes: null adds nothing here, true adds the cropped image at bottom
				// left, false adds the diff image plus the replacing icon.
				Boolean isMerging = isMerging();
				if (isMerging != null) {
					if (isMerging.booleanValue()) {
						decoration.addOverlay(
								new _TrunckedImage(base),
								IDecoration.BOTTOM_LEFT);
					} else {
						int kind = MFPlugin.getSyncInfoKind(resource);
						// The sync kind packs direction and change bits; the masks split them so
						// only the direction is swapped before recombining.
						int direction = kind & SyncInfo.DIRECTION_MASK;
						int change = kind & SyncInfo.CHANGE_MASK;
						// swaps the incoming and outgoing directions
						if (direction == SyncInfo.INCOMING) {
							direction = SyncInfo.OUTGOING;
						} else if (direction == SyncInfo.OUTGOING) {
							direction = SyncInfo.INCOMING;
						}
						kind = change | direction;
						ImageDescriptor overlay = WRDiffImage
								.getImageDescriptorByKind(kind, true);
						WRDiffImage wrDiffImage = new WRDiffImage(base, overlay);
						decoration.addOverlay(wrDiffImage);
						decoration.addOverlay(imageDescriptor,
								IDecoration.REPLACE);
					}
				}
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
				// On any failure the icon is still added as a plain overlay.
				decoration.addOverlay(imageDescriptor);
			}
		}
		// For a folder, file is its Properties.wr, so the folder takes the team label of that
		// file; a Properties.wr file itself gets no prefix.
		if (file == null
				|| (resource instanceof IFile && "Properties.wr"
						.equals(file.getName()))) {
			return;
		}
		String newPrefix = computeLightweightFileName(file);
		if (StringUtils.isBlank(newPrefix)) {
			return;
		}
		decoration.addPrefix(newPrefix + "  ");
		if (LIGHTWEIGHT_DECORATOR_COLOR == null) {
			LIGHTWEIGHT_DECORATOR_COLOR = new Color(Display.getCurrent(),
					new RGB(200, 200, 200));
		}
		decoration.setForegroundColor(LIGHTWEIGHT_DECORATOR_COLOR);
	}

	/**
	 * Returns the team label text, or null when getTeamLabel finds none.
	 */
	private static String computeLightweightFileName(IFile file) {
		TeamLabelManager.TeamLabel teamLabel = getTeamLabel(file);
		if (teamLabel != null) {
			return teamLabel.label;
		}
		return null;
	}

	/**
	 * Checks run in order: non-element files get null, Properties.wr gets the model icon, then a
	 * team-label icon, then a name prefix. A prefix matches only when a digit follows it, e.g.
	 * prefix "pg" matches "pg12.wr" but not "pg.wr" or "pgA1". Prefixes are scanned in HashMap
	 * order, so if several match, which one wins is not fixed.
	 */
	private static ImageDescriptor computeLightweightFileImage(IFile file,
			IResource resource, Map<String, ImageDescriptor> idPrefix2imgDescr) {
		if (!MultiFileProjectSaver.isElementFile(file)) {
			return null;
		}
		if (resource instanceof IFile
				&& "Properties.wr".equals(file.getName())) {
			return WebMLImages.getDescriptor(WebMLImages.Key.MODEL_WR);
		}
		TeamLabelManager.TeamLabel teamLabel = getTeamLabel(file);
		if (teamLabel != null) {
			return teamLabel.getImageDescriptor();
		}
		String name = resource.getName();
		for (String idPrefx : idPrefix2imgDescr.keySet()) {
			int idPrefixLength = idPrefx.length();
			if (!name.startsWith(idPrefx) || name.length() <= idPrefixLength) {
				continue;
			}
			char ch = name.charAt(idPrefixLength);
			if (Character.isDigit(ch)) {
				return idPrefix2imgDescr.get(idPrefx);
			}
		}
		return null;
	}

	/**
	 * Returns null unless the file exists, lies in a web project and is an element file.
	 */
	private static TeamLabelManager.TeamLabel getTeamLabel(IFile file) {
		if (file != null && file.exists()) {
			IProject project = file.getProject();
			if (!WRExplorerHelper.isWebProject(project)) {
				return null;
			}
			if (MultiFileProjectSaver.isElementFile(file)) {
				return TeamLabelManager.getDefault().getTeamLabel(file);
			}
			return null;
		}
		return null;
	}

	/**
	 * A ResourceMapping is unwrapped to its model object first; any exception in the lookup gives
	 * null.
	 */
	private static IResource getResource(Object element) {
		try {
			if (element instanceof ResourceMapping) {
				element = ((ResourceMapping) element).getModelObject();
			}
			return Utils.getResource(element);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Builds an image the size of the base image by drawing a white image at three offsets and
	 * then the base on top.
	 */
	private static final class _TrunckedImage extends CompositeImageDescriptor {
		private Image fBaseImage;

		private Point fSize;

		public _TrunckedImage(Image base) {
			fBaseImage = base;
			Rectangle bounds = fBaseImage.getBounds();
			fSize = new Point(bounds.width, bounds.height);
		}

		/**
		 * Subclasses must overwrite and return the size of the composite image.
		 */
		@Override
		protected Point getSize() {
			// A copy is returned so the caller cannot change fSize.
			return new Point(fSize.x, fSize.y);
		}

		/**
		 * Subclasses must overwrite to draw the content of the composite image.
		 */
		@Override
		protected void drawCompositeImage(int width, int height) {
			// The white image is painted at (-4,0), (0,-14) and (0,12) before the base, so the
			// base is drawn last and stays on top.
			Image whiteImg = MFImages.get(MFImages.Key.WHITE);
			ImageData whiteImgData = whiteImg.getImageData();
			if (whiteImgData != null) {
				drawImage(whiteImgData, -4, 0);
				drawImage(whiteImgData, 0, -14);
				drawImage(whiteImgData, 0, 12);
			}
			ImageData base = fBaseImage.getImageData();
			if (base != null) {
				drawImage(base, 0, 0);
			}
		}
	}
}
