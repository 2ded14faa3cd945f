/*
 * Holds the creation tool being dragged as one shared object, so a drop target such as
 * CreationTransferDropTargetListener can ask it for the request to build. setCreationTool and
 * getCreationTool go through the overridden setObject and getObject, which assert that only an
 * IMFCreationTool or null is stored. A change to a different tool is announced to registered
 * listeners. INSTANCE is initialised before TYPE_NAME, so the name can embed its hash code with
 * the current time, and it is then registered to get TYPE_ID.
 */
package com.cyderex.commons.mf.ui.editors.dnd;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.tools.IMFCreationTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.dnd.SimpleObjectTransfer;

/**
 * Transfer holding the current creation tool.
 * 
 */
public class GraphicalViewerTransfer extends SimpleObjectTransfer {

	/**
	 * Interface for listen to the changes of current creation tool.
	 */
	public interface ICreationToolListener {
		/**
		 * Receives the previous and the new tool; either may be null when no tool is held.
		 */
		void creationToolChanged(IMFCreationTool oldCreationTool,
				IMFCreationTool newCreationTool);
	}

	/**
	 * Singleton instance.
	 */
	public static final GraphicalViewerTransfer INSTANCE = new GraphicalViewerTransfer();

	/**
	 * Type name used to represent the transferable
	 */
	private static final String TYPE_NAME = //
	"External Widget Transfer" + System.currentTimeMillis() + ":"
			+ INSTANCE.hashCode();

	/**
	 * Type id used to represent the transferable
	 */
	private static final int TYPE_ID = registerType(TYPE_NAME);

	/**
	 * Listeners in registration order, with no duplicates and no nulls; filled only through
	 * addCreationToolListener.
	 */
	private final List<ICreationToolListener> creationToolListeners;

	/**
	 * Constructor
	 */
	private GraphicalViewerTransfer() {
		this.creationToolListeners = new ArrayList<ICreationToolListener>();

		if ("".equals("2")) {
			addCreationToolListener(new ICreationToolListener() {
				@Override
				public void creationToolChanged(
						IMFCreationTool oldCreationTool,
						IMFCreationTool newCreationTool) {
					System.out.println(".creationToolChanged("
							+ oldCreationTool + ", " + newCreationTool + ")");
				}
			});
		}
	}

	/**
	 * @see org.eclipse.swt.dnd.Transfer#getTypeIds()
	 */
	protected final int[] getTypeIds() {
		// The single id registered from TYPE_NAME, so this transfer matches only data it
		// registered itself.
		return new int[] { TYPE_ID };
	}

	/**
	 * @see org.eclipse.swt.dnd.Transfer#getTypeNames()
	 */
	protected final String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	/**
	 * @return the creation tool
	 */
	public final IMFCreationTool getCreationTool() {
		return (IMFCreationTool) getObject();
	}

	/**
	 * @param creationTool
	 *            the creation tool to set
	 */
	public final void setCreationTool(IMFCreationTool creationTool) {
		setObject(creationTool);
	}

	/**
	 * Callers are steered to setCreationTool; passing any object other than an IMFCreationTool or
	 * null fails the Eclipse assertion before anything is stored.
	 */
	@Override
	@Deprecated
	public final void setObject(Object obj) {
		// The old tool must be read before super.setObject replaces it, or the change check below
		// would compare the new tool with itself.
		IMFCreationTool oldCreationTool = getCreationTool();
		Assert.isTrue((obj == null) || (obj instanceof IMFCreationTool));
		IMFCreationTool newCreationTool = (IMFCreationTool) obj;

		super.setObject(obj);

		// ObjectUtils.equals treats two nulls as equal, so storing the same tool again, or
		// clearing an already empty transfer, notifies nobody.
		if (!ObjectUtils.equals(oldCreationTool, newCreationTool)) {
			notifyCreationToolChanged(oldCreationTool, newCreationTool);
		}
	}

	@Override
	@Deprecated
	public final Object getObject() {
		Object obj = super.getObject();
		Assert.isTrue((obj == null) || (obj instanceof IMFCreationTool));
		return obj;
	}

	/**
	 * Adds the CreationToolListener.
	 * 
	 * @param listener
	 *            CreationToolListener
	 */
	public final void addCreationToolListener(
			ICreationToolListener listener) {

		// A null or already registered listener is ignored, so each listener is called at most
		// once per change.
		if (creationToolListeners == null || listener == null
				|| creationToolListeners.contains(listener)) {
			return;
		}

		creationToolListeners.add(listener);
	}

	/**
	 * Removes the CreationToolListener.
	 * 
	 * @param listener
	 *            CreationToolListener to remove
	 */
	public final void removeCreationToolListener(
			ICreationToolListener listener) {
		if (creationToolListeners == null || listener == null
				|| !creationToolListeners.contains(listener)) {
			return;
		}

		creationToolListeners.remove(listener);
	}

	/**
	 * Notify all the registered listeners to the creation tool.
	 * 
	 * @param oldCreationTool
	 *            creation tool
	 */
	protected final void notifyCreationToolChanged(
			IMFCreationTool oldCreationTool,
			IMFCreationTool newCreationTool) {

		// Iterating over a copy lets a listener add or remove listeners while being notified
		// without a ConcurrentModificationException.
		for (ICreationToolListener creationToolListener : new ArrayList<ICreationToolListener>(
				creationToolListeners)) {
			try {
				creationToolListener.creationToolChanged(oldCreationTool,
						newCreationTool);
			} catch (Throwable e) {
				// A Throwable from one listener is logged against the plugin bundle and the
				// remaining listeners are still called.
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
	}
}
