/*
 * Holds the figures that mark debug locations and breakpoints on graph editor elements, in a layer
 * that starts hidden. Each debug figure refreshes its breakpoint display from validate, so
 * applyGraphEditorBreakpointChanges invalidates the layer's whole tree and revalidates it to push
 * breakpoint changes to every child. The info type carries one location's names, breakpoint flag
 * and two mutable call-stack and instruction-pointer flags, and the info set indexes infos by
 * location, type and step. printOutTest walks the active multi editor's viewers and prints a
 * per-element listing of these figures with any inconsistencies found.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public final class MFDebugLocationLayer extends AbstractMFBookmarkLayer {

	public static final String LAYER_ID = "Debug Location Layer";

	public static final class MFDebugLocationLayerInfo {

		public enum ExecutionType {
			BEGIN, END
		}

		public final String location;

		public final String label;

		public final String typeName;

		public final String groupName;

		public final String groupLabel;

		public final String stepName;

		public final Boolean enabledBreakpoint;

		private boolean isOnCallStack;

		private boolean isOnIP;

		public final ExecutionType executionType;

		/**
		 * Null location, label and groupLabel become empty strings, so hashCode and equals can
		 * call methods on location and label directly. typeName, groupName and stepName may stay
		 * null, and both flags start false.
		 */
		public MFDebugLocationLayerInfo(String locationModuleName, String cmpName, String typeName, String groupName,
				String groupLabel, String stepName, Boolean enabledBreakpoint, ExecutionType executionType) {
			this.location = StringUtils.defaultString(locationModuleName);
			this.label = StringUtils.defaultString(cmpName);
			this.groupLabel = StringUtils.defaultString(groupLabel);
			this.typeName = typeName;
			this.groupName = groupName;
			this.stepName = stepName;
			this.enabledBreakpoint = enabledBreakpoint;
			this.executionType = executionType;
			this.update(false, false);
		}

		/**
		 * Uses location alone, which agrees with equals because equal infos always share a
		 * location.
		 */
		public int hashCode() {
			return this.location.hashCode();
		}

		public void update(boolean isOnCallStack, boolean isOnIP) {
			this.isOnCallStack = isOnCallStack;
			this.isOnIP = isOnIP;
		}

		public boolean isOnCallStack() {
			return this.isOnCallStack;
		}

		public boolean isOnIP() {
			return this.isOnIP;
		}

		/**
		 * Compares type, step, location, label, breakpoint flag and the two flags set by update,
		 * but not group name, group label or execution type; since the flags take part, calling
		 * update changes which infos are equal.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof MFDebugLocationLayerInfo))
				return false;
			MFDebugLocationLayerInfo other = (MFDebugLocationLayerInfo) obj;
			if (!ObjectUtils.equals(this.typeName, other.typeName))
				return false;
			if (!ObjectUtils.equals(this.stepName, other.stepName))
				return false;
			if (!other.location.equals(this.location))
				return false;
			if (!other.label.equals(this.label))
				return false;
			if (!ObjectUtils.equals(this.enabledBreakpoint, other.enabledBreakpoint))
				return false;
			if (other.isOnIP != this.isOnIP)
				return false;
			if (other.isOnCallStack != this.isOnCallStack)
				return false;
			return true;
		}

		public String toString() {
			return this.location + ": " + this.label;
		}
	}

	/**
	 * Keeps infos both in a set and in a map keyed by location, type name and step name joined
	 * with '$'.
	 */
	public static final class MFDebugLocationLayerInfoSet {
		final Set<MFDebugLocationLayerInfo> debugLocationLayerInfoSet = new HashSet();

		final Map<String, MFDebugLocationLayerInfo> map = new HashMap();

		public final void addMFDebugLocationLayerInfo(MFDebugLocationLayerInfo info) {
			this.debugLocationLayerInfoSet.add(info);
			// For location "M", type "T" and step "S" the key is "M$T$S", and a null type or step
			// appears as "null". A later info with the same key replaces the map entry, while the
			// set keeps both unless they are equal.
			String k = info.location + "$" + info.typeName + "$" + info.stepName;
			this.map.put(k, info);
		}

		public final MFDebugLocationLayerInfo getInfo(String location, String typeName, String stepName) {
			String k = location + "$" + typeName + "$" + stepName;
			return this.map.get(k);
		}

		/**
		 * Checks only the map, which is empty exactly when the set is, because every add writes to
		 * both.
		 */
		public boolean isEmpty() {
			return this.map.isEmpty();
		}
	}

	public abstract static class MFDebugLocationFigure extends AbstractMFBookmarkLayer.AbstractMFBookmarkFigure {
		protected MFDebugLocationFigure(GraphicalEditPart ownerEditPart, AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager,
									 MFScrollingGraphicalViewer viewer, String id, String layerId) {
			super(ownerEditPart, bookmarkFigureManager, viewer, id, layerId);
		}
		/**
		 * Refreshes the breakpoint display before normal validation, but only when attached to a
		 * visible parent, so figures in a hidden layer do no breakpoint work. Any error from
		 * updateBreakpoint is logged so that super.validate still runs.
		 */
		public final void validate() {
			if (this.getParent() != null && this.getParent().isVisible()) {
				try {
					this.updateBreakpoint();
				} catch (Throwable exception) {
					Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
				}
			}

			super.validate();
		}

		protected abstract void updateBreakpoint();
	}

	public interface IMFDebugLocationFigureManager extends AbstractMFBookmarkLayer.IMFBookmarkFigureManager {
	}

	/**
	 * Set once in the static block, and false only when the system property disableDebugLayer is
	 * exactly "true".
	 */
	public static final boolean ENABLED;


	public MFDebugLocationLayer() {
		// While the layer stays hidden, its child figures skip updateBreakpoint during validation.
		this.setVisible(false);
	}

	protected boolean checkBookmarkFigureType(IFigure figure) {
		return figure instanceof MFDebugLocationFigure;
	}

	/**
	 * invalidateTree marks this layer and every descendant invalid, so the following validate
	 * reaches each child figure's validate and thus its updateBreakpoint.
	 */
	public final void applyGraphEditorBreakpointChanges() {
		this.invalidateTree();
		this.validate();
	}

	/**
	 * Prints the debug location figures of the active multi editor's graph editors to standard output,
	 * reporting any inconsistency found.
	 */
	public static final void printOutTest() {
		try {
			MFMultiEditor multiEditor = MFUIPlugin.getActiveMultiEditor();
			if (multiEditor == null)
				return;
			IMFDebugLocationManager debugLocationManager = multiEditor.getDebugLocationManager();
			if (debugLocationManager == null)
				return;

			for (MFGraphEditor graphEditor : multiEditor.getGraphEditorList()) {
				StringBuilder sb = new StringBuilder();
				int cntGraphEditor = 0;
				// If figures turn up for an editor that the manager reports as unavailable, they
				// are flagged as errors further down.
				boolean isAvailable = debugLocationManager.isAvailableFor(graphEditor);
				sb.append("\nTesting graph editor: " + graphEditor + '\n');
				boolean errorFound = false;
				MFScrollingGraphicalViewer viewer = graphEditor.getGraphicalViewer();
				Map<?, ?> vistualPartMap = viewer.getVisualPartMap();

				for (MFDebugLocationLayer debugLocationLayer : viewer.getBreakpointLayers()) {
					Map<IMFElement, Collection<MFDebugLocationFigure>> debugLocFig = Maps.newHashMap();
					final List<?> children = debugLocationLayer.getChildren();

					for (Object child : children) {
						if (!(child instanceof MFDebugLocationFigure)) {
							sb.append("ERROR: Invalid child " + child + '\n');
							errorFound = true;
						} else {
							MFDebugLocationFigure debugLocationFigure = (MFDebugLocationFigure) child;
							IMFBookmarkFigureManager ownerFigMgr = debugLocationFigure.getBookmarkFigureManager();
							if (ownerFigMgr == null) {
								sb.append("ERROR: " + IMFBookmarkFigureManager.class.getSimpleName() + " not found for " + child + '\n');
								errorFound = true;
							} else {
								// The figure's manager is the key into the viewer's visual part
								// map, which yields the owning edit part, and that part's model
								// groups the figures.
								Object obj = vistualPartMap.get(ownerFigMgr);
								if (obj instanceof EditPart) {
									Object model = ((EditPart) obj).getModel();
									if (model instanceof IMFElement) {
										IMFElement modelElement = (IMFElement) model;
										Collection<MFDebugLocationFigure> figs = debugLocFig.get(modelElement);
										if (figs == null) {
											figs = Sets.newHashSet();
											debugLocFig.put(modelElement, figs);
										}

										figs.add(debugLocationFigure);
										continue;
									}

									sb.append("ERROR: Invalid model for edit part " + obj + '\n');
									errorFound = true;
								} else {
									sb.append("ERROR: Edit part not found for figure " + ownerFigMgr + '\n');
									errorFound = true;
								}
							}
						}
					}

					List<IMFElement> modelElements = Lists.newArrayList(debugLocFig.keySet());
					Collections.sort(modelElements, new Comparator<IMFElement>() {
						public int compare(IMFElement o1, IMFElement o2) {
							String p1 = o1.getXPath();
							String p2 = o2.getXPath();
							return p1.compareTo(p2);
						}
					});

					for (IMFElement modelElement : modelElements) {
						String xPath = modelElement.getXPath();
						List<String> lines = Lists.newArrayList();
						int cnt = 0;
						List<MFDebugLocationFigure> figs = Lists.newArrayList(debugLocFig.get(modelElement));
						// Orders figures by their position among the layer's children. A figure
						// missing from that list gets index -1, which prints a stack trace, but
						// the comparison still goes on.
						Collections.sort(figs, new Comparator<MFDebugLocationFigure>() {
							public int compare(MFDebugLocationFigure o1, MFDebugLocationFigure o2) {
								int z1 = children.indexOf(o1);
								int z2 = children.indexOf(o2);
								if (z1 < 0 || z2 < 0) {
									new Exception(new StringBuilder(String.valueOf(MFDebugLocationFigure.class.getSimpleName())).append(" not found under debug layer")
											.toString()).printStackTrace();
								}
								return z1 - z2;
							}

						});

						for (MFDebugLocationFigure fig : figs) {
							lines.add(new StringBuilder().append(fig).toString());
							++cnt;
						}

						if (cnt > 0) {
							if (!isAvailable) {
								sb.append("ERROR: Invalid graph editor\n");
								errorFound = true;
							}

							sb.append(new StringBuilder(String.valueOf(cnt)).append(" ").append(MFDebugLocationFigure.class.getSimpleName()).append("(s) found for model element: ")
									.append(xPath).append(" : \n").toString());
							// The lines are sorted again by text, so the printed order follows
							// each figure's toString rather than its child order.
							Collections.sort(lines);

							for (String line : lines) {
								sb.append("    " + line + '\n');
							}

							cntGraphEditor += cnt;
						}
					}
				}

				// An editor with no figures and no errors prints nothing.
				if (cntGraphEditor > 0 || errorFound) {
					System.out.println(sb.toString() + "\n\n\n\n\n\n");
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
		}
	}

	static {
		ENABLED = !"true".equals(System.getProperty("disableDebugLayer"));
	}
}
