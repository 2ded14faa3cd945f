/*
 * Holds the root of a unit model: a list of unit projects, each offering unit types, sub-unit
 * types and service data provider types, plus a map from workspace resources to model elements.
 * Lookups scan projects in list order, keep only those whose isAvailable accepts the referenced
 * projects, and return the first match. Icons live in two lazily created JFace image registries,
 * one for plugin unit types and one for workspace unit types. Workspace icons carry a per-key
 * counter, so each re-registration gets a fresh registry key, and unregistering only marks the
 * current key as hidden. Overlay icons are built on top of these base icons and cached by a
 * composite key.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.commons.mf.ui.graphics.OverlayedImageDescriptor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsImages.Key;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.ISubUnitTypeReference;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Root element of the model, so getUnitModel returns the instance itself.
 */
public class UnitModel extends AbstractUnitModelElement implements IUnitModel {
	
	public UnitModel() {
		super(null, null);
	}
	
	/**
	 * @see IUnitModelElement#getUnitModel()
	 */
	public IUnitModel getUnitModel() {
		return this;
	}
	
	/**
	 * @see IUnitModel#getUnitProjects(IProject[])
	 */
	public List<IUnitProject> getUnitProjects(IProject[] referencedProjects) {
		List<IUnitProject> res = new ArrayList<>();
		// A synchronizedList still requires callers to lock it by hand while iterating; without
		// this block a concurrent add or remove could throw ConcurrentModificationException. The
		// caller gets a new list built under the lock.
		synchronized (unitProjects) {
			for (Iterator<?> iter = unitProjects.iterator(); iter.hasNext();) {
				IUnitProject unitPrj = (IUnitProject) iter.next();
				if (unitPrj.isAvailable(referencedProjects)) {
					res.add(unitPrj);
				}
			}
			return res;
		}
	}
	
	/**
	 * @see IUnitModel#getServiceDataProviderTypes(IProject[])
	 */
	public List<IServiceDataProviderType> getServiceDataProviderTypes(IProject[] referencedProjects) {
		List<IServiceDataProviderType> res = new ArrayList<>();
		synchronized (unitProjects) {
			for (IUnitProject unitProject : unitProjects) {
				if (unitProject.isAvailable(referencedProjects)) {
					for (IUnitType unitType : unitProject.getUnitTypes()) {
						for (IServiceDataProviderType serviceDataProviderType : unitType.getServiceDataProviderTypes()) {
							res.add(serviceDataProviderType);
						}
					}
				}
			}
			return res;		
		}
	}
	
	/**
	 * @see IUnitModel#getServiceDataProviderType(String, IProject[])
	 */
	public IServiceDataProviderType getServiceDataProviderType(String type, IProject[] referencedProjects) {
		// A null or blank type returns null without scanning any project.
		if (StringUtils.isBlank(type)) {
			return null;
		}
		synchronized (unitProjects) {
			// The first provider whose getType equals the argument wins, so among duplicate types
			// an earlier project in the list shadows later ones.
			for (IUnitProject unitProject : unitProjects) {
				if (unitProject.isAvailable(referencedProjects)) {
					for (IUnitType unitType : unitProject.getUnitTypes()) {
						for (IServiceDataProviderType serviceDataProviderType : unitType
								.getServiceDataProviderTypes()) {
							if (type.equals(serviceDataProviderType
									.getType())) {
								return serviceDataProviderType;
							}
						}
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * @see IUnitModel#getUnitProject(String, IProject[])
	 */
	public IUnitProject getUnitProject(String internalName, IProject[] referencedProjects) {
		synchronized (unitProjects) {
			for (Iterator<?> iter = unitProjects.iterator(); iter.hasNext();) {
				IUnitProject unitProject = (IUnitProject) iter.next();
				// A null internalName never matches, because equals(null) is false, so the method
				// returns null.
				if (unitProject.getInternalName().equals(internalName)
						&& unitProject.isAvailable(referencedProjects)) {
					return unitProject;
				}
			}
			return null;
		}
	}
	
	/**
	 * @see IUnitModel#getUnitType(String, IProject[])
	 */
	public IUnitType getUnitType(String name, IProject[] referencedProjects) {
		synchronized (unitProjects) {
			for (IUnitProject unitProject : unitProjects) {
				if (unitProject.isAvailable(referencedProjects)) {
					for (Iterator<?> iter = unitProject.getUnitTypes().iterator(); iter.hasNext();) {
						IUnitType unitType = (IUnitType) iter.next();
						if (unitType.getName().equals(name)) {
							return unitType;
						}
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * @see IUnitModel#getSubUnitTypeByNamePath(String, IProject[])
	 */
	public ISubUnitType getSubUnitTypeByNamePath(String namePath, IProject[] referencedProjects) {
		// A leading slash only triggers a logged warning and resolution goes on. StringUtils.split
		// drops empty tokens, so "/A/B" resolves exactly like "A/B".
		if (namePath != null && namePath.length() > 1 && namePath.charAt(0) == '/') {
			MFDebugHelper.printOutPending();
			Throwable exception = new RuntimeException("WARNING: path='" + namePath + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			WRUIStartupPlugin.logException(exception, exception.getLocalizedMessage(), 
					"com.cyderex.ide.units", IStatus.WARNING);  //$NON-NLS-1$
		}
		// A null path becomes an empty array, and a single name yields null, since a path needs at
		// least a unit type and one sub-unit name. For "Order/Line/Item", names is [Order, Line,
		// Item]: Order is looked up as a unit type, Line is taken from it, and the loop then
		// resolves Item below Line.
		String[] names = StringUtils.split(StringUtils.defaultString(namePath), '/');
		if (names.length <= 1) {
			return null;
		}
		IUnitType unitType = getUnitType(names[0], referencedProjects);
		if (unitType == null) {
			return null;
		}
		ISubUnitType subUnitType = unitType.getSubUnitType(names[1]);
		if (subUnitType == null) {
			return null;
		}
		for (int i = 2; i < names.length; i++) {
			ISubUnitType parentSubUnitType = subUnitType;
			subUnitType = parentSubUnitType.getSubUnitType(names[i]);
			if (subUnitType == null) {
				// If the parent has no direct child of that name, the name may instead denote a
				// reference, which is followed to its target sub-unit type.
				ISubUnitTypeReference ref = parentSubUnitType.getSubUnitTypeReference(names[i]);
				if (ref == null) {
					return null;
				}
				subUnitType = ref.getReferencedSubUnitType();
				if (subUnitType == null) {
					return null;
				}
			}
		}
		return subUnitType;
	}
	
	/**
	 * @see IUnitModel#getUnitTypeByResource(IResource)
	 */
	public IUnitType getUnitTypeByResource(IResource res) {
		// Walks up the parent chain and stops at the first folder bound to a unit type. Files go
		// straight to their parent, and the recursion ends with null once getParent returns null.
		if (res == null) {
			return null;
		}
		if (res instanceof IFolder) {
			IUnitModelElement modelElem = getElementByResource(res);
			if (modelElem instanceof IUnitType) {
				return (IUnitType) modelElem;
			}
		}
		return getUnitTypeByResource(res.getParent());
	}
	
	/**
	 * @see IUnitModel#addUnitProject(IUnitProject)
	 */
	public void addUnitProject(IUnitProject unitProject) {
		// Binding the project resource lets getElementByResource and getUnitTypeByResource find
		// this unit project.
		unitProjects.add(unitProject);
		bindResource(unitProject.getProject(), unitProject);
	}
	
	/**
	 * @see IUnitModel#removeUnitProject(IUnitProject)
	 */
	public boolean removeUnitProject(IUnitProject unitProject) {
		// The result is true only if the project was in the list.
		unbindResource(unitProject.getProject());
		return unitProjects.remove(unitProject);
	}
	
	/**
	 * @see IUnitModel#registerIcon(IUnitType, File)
	 */
	public void registerIcon(IUnitType unitType, File iconFile) {
		ImageRegistry reg = getPluginIconRegistry();
		try {
			URL fileURL = iconFile.toURI().toURL();
			String path = unitType.getAbsolutePath();
			// The last four characters are cut off as the extension, so "order.gif" becomes
			// "order". The registry key is the unit type's absolute path, a separator and that
			// name. If the URL cannot be formed, the icon stays unregistered.
			String name = iconFile.getName().substring(0, iconFile.getName().length() - 4);
			reg.put(path+File.separator+name, ImageDescriptor.createFromURL(fileURL));
		} catch (MalformedURLException e) {
			// Nothing to do.
		}
	}
	
	/**
	 * @see IUnitModel#registerIcon(IUnitType, IFile)
	 */
	public void registerIcon(IUnitType unitType, IFile iconFile) {
		ImageRegistry reg = getWorkspaceIconRegistry();
		try {
			String path = unitType.getAbsolutePath();
			String name = iconFile.getName().substring(0, iconFile.getName().length() - 4);
			String key = path+File.separator+name;
			// The counter makes each registration use a new registry key. The first registration
			// of key K stores K/1, the next K/2, and lookups always read the latest index.
			Integer index = iconKeyIndices.get(key);
			if (index == null) {
				index = 1;
			} else {
				index = index + 1;
			}
			iconKeyIndices.put(key, index);
			reg.put(key+File.separator+index, new IndexedImageDescriptor(
					ImageDescriptor.createFromURL(iconFile.getLocation().toFile().toURI().toURL()), index));
			// Dropping the recorded overlay keys makes getIcon treat existing overlay entries for
			// this base as stale and rebuild them from the new base image.
			overlayedKeysByBaseKey.remove(key);
		} catch (MalformedURLException e) {
			// Nothing to do.
		}
	}
	
	/**
	 * @see IUnitModel#unregisterImages(IUnitType)
	 */
	public void unregisterImages(IUnitType unitType) {
		// Only the current indexed key of each icon under this unit type is hidden; the registry
		// entries themselves stay. A later registerIcon moves to the next index, which is not in
		// nullIconKeys, so the icon shows again. The trailing separator keeps a type at "/a/b"
		// from matching icons of "/a/bc".
		String keyPrefix = unitType.getAbsolutePath()+File.separator;
		for (Entry<String, Integer> entry : iconKeyIndices.entrySet()) {
			if (entry.getKey().startsWith(keyPrefix)) {
				nullIconKeys.add(entry.getKey()+File.separator+entry.getValue());
			}
		}		
	}
	
	/**
	 * @see IUnitModel#unregisterImage(IUnitType, String)
	 */
	public void unregisterImage(IUnitType unitType, String name) {
		String key = unitType.getAbsolutePath()+File.separator+name;
		Integer index = iconKeyIndices.get(key);
		// Names never registered are ignored.
		if (index != null) {
			nullIconKeys.add(key+File.separator+index);
		}			
		
	}
	
	/**
	 * @see IUnitModel#getIcon(IUnitType, String)
	 */
	public Image getIcon(IUnitType unitType, String name) {
		return getIcon(unitType, name, null);
	}
	
	/**
	 * @see IUnitModel#getIcon(IUnitType, String, Key[])
	 */
	public Image getIcon(IUnitType unitType, String name, Key[] ovrKeys) {
		return getIcon(unitType, name, ovrKeys, null);
	}
	
	/**
	 * @see IUnitModel#getIcon(IUnitType, String, Key[], ImageDescriptor)
	 */
	public Image getIcon(IUnitType unitType, String name, Key[] ovrKeys, ImageDescriptor baseImg) {
		if (unitType == null) {
			return null;
		}
		// Overlay path, used when at least one overlay key is given.
		if (ovrKeys != null && ovrKeys.length > 0) {
			if (baseImg == null) {
				baseImg = getIconDescriptor(unitType, name);
			}
			if (baseImg == null) {
				return null;
			}
			// Overlay images go into the same registry as the unit type's base icons.
			ImageRegistry imageReg = unitType.isWorkspaceUnitType() ?
					getWorkspaceIconRegistry() : getPluginIconRegistry();
			String baseRegKey = unitType.getAbsolutePath()+File.separator+name;
			Set<String> overlayedKeys = overlayedKeysByBaseKey.get(baseRegKey);
			if (overlayedKeys == null) {
				overlayedKeys = new HashSet<>();
				overlayedKeysByBaseKey.put(baseRegKey, overlayedKeys);
			}
			String regKey = baseRegKey;
			// Overlays have four fixed slots. Keys past the fourth are ignored, and an empty slot
			// adds "." to the key. With keys A and B, regKey is base|A|B|.|.
			ImageDescriptor[] overlayImgs = new ImageDescriptor[4];
			for (int i = 0; i < overlayImgs.length; i++) {
				Key ovrKey = ovrKeys.length > i ? ovrKeys[i] : null;
				ImageDescriptor overDescr = ovrKey != null ? 
						UnitsImages.getDescriptor(ovrKey) : null;
				overlayImgs[i] = overDescr;
				regKey += '|' + (ovrKey != null ? ovrKey.toString() : ".");
			}
			ImageDescriptor descr = imageReg.getDescriptor(regKey);
			// A registry entry that is not recorded in overlayedKeys was built before registerIcon
			// cleared the set, so its image may show an old base icon. It is disposed and removed
			// so the next step rebuilds it.
			boolean warningState = descr != null && !overlayedKeys.contains(regKey);
			if (warningState) {
				Image img = imageReg.get(regKey);
				if (img != null && !img.isDisposed()) {
					img.dispose();
				}
				imageReg.remove(regKey);
				descr = null;
			}
			if (descr == null) {
				// Overlay icons are always composed at 16 by 16 pixels.
				Point OVERLAYED_IMG_SIZE = new Point(16, 16);
				descr = new OverlayedImageDescriptor(baseImg, overlayImgs, OVERLAYED_IMG_SIZE);
				imageReg.put(regKey, descr);
				overlayedKeys.add(regKey);
			}
			// The registry creates the Image from the descriptor on first access and keeps it for
			// later calls.
			return imageReg.get(regKey);
		}
		// Without overlays, a workspace icon is read through its latest index and counts as absent
		// once that indexed key is marked in nullIconKeys. Plugin icons use the unindexed key.
		if (unitType.isWorkspaceUnitType()) {
			String key = unitType.getAbsolutePath()+File.separator+name;
			Integer index = iconKeyIndices.get(key);
			if (index == null || nullIconKeys.contains(key+File.separator+index)) {
				return null;
			}
			return getWorkspaceIconRegistry().get(key+File.separator+index);
		}
		String path = unitType.getAbsolutePath();
		return getPluginIconRegistry().get(path+File.separator+name);
	}
	
	/**
	 * @see IUnitModel#getIconDescriptor(IUnitType, String)
	 */
	public ImageDescriptor getIconDescriptor(IUnitType unitType, String name) {
		// Same key rules as getIcon, but returns the descriptor; getIcon uses it as the base image
		// for overlays.
		if (unitType == null) {
			return null;
		}
		if (unitType.isWorkspaceUnitType()) {
			String key = unitType.getAbsolutePath()+File.separator+name;
			Integer index = iconKeyIndices.get(key);
			if (index == null || nullIconKeys.contains(key+File.separator+index)) {
				return null;
			}
			return getWorkspaceIconRegistry().getDescriptor(key+File.separator+index);
		}
		String path = unitType.getAbsolutePath();
		return getPluginIconRegistry().getDescriptor(path+File.separator+name);
	}
	
	/**
	 * @see IUnitModel#getElementByResource(IResource)
	 */
	public IUnitModelElement getElementByResource(IResource res) {
		return unitElemsByResource.get(res);
	}
	
	/**
	 * @see IUnitModel#bindResource(IResource, IUnitModelElement)
	 */
	public void bindResource(IResource res, IUnitModelElement unitElem) {
		// A null resource is not stored.
		if (res != null) {
			unitElemsByResource.put(res, unitElem);
		}
	}
	
	/**
	 * @see IUnitModel#unbindResource(IResource)
	 */
	public void unbindResource(IResource res) {
		unitElemsByResource.remove(res);
	}
	
	/**
	 * @see IUnitModel#getAbsolutePaths(IProject[])
	 */
	public String[] getAbsolutePaths(IProject[] referencedProjects) {
		// Runs two passes, so all non-workspace project paths come first and workspace project
		// paths follow, each group in list order.
		List<IUnitProject> prjs = unitProjects;
		List<String> paths = new ArrayList<>(prjs.size());
		for (Iterator<?> iter = prjs.iterator(); iter.hasNext();) {
			IUnitProject unitProject = (IUnitProject) iter.next();
			if (!unitProject.isWorkspaceProject()) {
				if (unitProject.isAvailable(referencedProjects)) {
					paths.add(unitProject.getAbsolutePath());
				}
			}
		}
		for (Iterator<?> iter = prjs.iterator(); iter.hasNext();) {
			IUnitProject unitProject = (IUnitProject) iter.next();
			if (unitProject.isWorkspaceProject()) {
				if (unitProject.isAvailable(referencedProjects)) {
					paths.add(unitProject.getAbsolutePath());
				}
			}
		}
		return paths.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
	
	/**
	 * Iteration over this list must hold its lock, as the lookup methods do.
	 */
	private List<IUnitProject> unitProjects = Collections.synchronizedList(new ArrayList<IUnitProject>());
	private Map<IResource, IUnitModelElement> unitElemsByResource = Collections.synchronizedMap(new HashMap<IResource, IUnitModelElement>());
	private ImageRegistry pluginIconRegistry;
	private ImageRegistry workspaceIconRegistry;
	/**
	 * Maps the base key (absolute path, separator, name) to the latest index handed out by
	 * registerIcon.
	 */
	private Map<String, Integer> iconKeyIndices = new HashMap<>();
	/**
	 * Holds full indexed keys (base key, separator, index) whose icons are hidden.
	 */
	private Set<String> nullIconKeys = new HashSet<>();
	/**
	 * Maps a base icon key to the overlay registry keys built from its current image.
	 */
	private Map<String, Set<String>> overlayedKeysByBaseKey = new HashMap<>();
	
	/**
	 * Created on first use, so no registry exists until an icon is registered or requested.
	 */
	private ImageRegistry getPluginIconRegistry() {
		if (pluginIconRegistry == null) {
			pluginIconRegistry = createImageRegistry();
		}
		return pluginIconRegistry;
	}

	private ImageRegistry getWorkspaceIconRegistry() {
		if (workspaceIconRegistry == null) {
			workspaceIconRegistry = createImageRegistry();
		}
		return workspaceIconRegistry;
	}

	/**
	 * Uses the calling thread's display if it has one, otherwise the workbench display while the
	 * workbench runs, and otherwise Display.getDefault().
	 */
	private ImageRegistry createImageRegistry() {
		if (Display.getCurrent() != null) {
			return new ImageRegistry(Display.getCurrent()); 
		}
		if (PlatformUI.isWorkbenchRunning()) {
			return new ImageRegistry(PlatformUI.getWorkbench().getDisplay());
		}
		return new ImageRegistry(Display.getDefault());
	}

	/**
	 * Delegates image data to the wrapped descriptor. Because equality also compares the index,
	 * two registrations of the same file at different indices are not equal. Hashing only the
	 * wrapped descriptor still agrees with equals.
	 */
	private static final class IndexedImageDescriptor extends ImageDescriptor {

		private ImageDescriptor descr;
		
		private int index;
		
		public IndexedImageDescriptor(ImageDescriptor descr, int index) {
			this.descr = descr;
			this.index = index;
		}
		
		public ImageData getImageData() {
			return descr.getImageData();
		}
		
		public int hashCode() {
			return descr.hashCode();
		}
		
		public boolean equals(Object obj) {
			if(!(obj instanceof IndexedImageDescriptor)) {
				return false;
			}
			if(((IndexedImageDescriptor)obj).descr.equals(descr)
					&& ((IndexedImageDescriptor)obj).index==index) {
				return true;
			}
			return false;
		}
		
	}

	/**
	 * Returns the first unit type, among the available projects, whose absolute path equals the
	 * given path exactly.
	 */
	@Override
	public IUnitType getUnitTypeByAbsolutePath(String path, IProject[] referencedProjects) {
		for (IUnitProject unitProject : unitProjects) {
			if (unitProject.isAvailable(referencedProjects)) {
				for (Iterator<?> iter = unitProject.getUnitTypes().iterator(); iter.hasNext();) {
					IUnitType unitType = (IUnitType) iter.next();
					if (path.equals(unitType.getAbsolutePath())) {
						return unitType;
					}
				}
			}
		}
		return null;
	}

	

}
