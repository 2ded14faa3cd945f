/*
 * Builds the WebML editor's clipboard manager, which handles a second clipboard slot,
 * SPECIAL_PASTE_DATA_ID, beside the default one, and sets the alpha filter defaults for two figure
 * managers. A copy into the special slot records which selected units sit under which content
 * container and accepts only selections that mix content-container and operation-container units.
 * Paste is then enabled only onto one element holding ContentUnits. The copy also widens the
 * selection to those containers, moves each copy's gr:x/gr:y by the offsets of its ancestors, and
 * the paste carries the recorded ids.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.CopyInfo;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.commands.PasteCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorClipboardHelper;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IOperationUnits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.QName;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Shell;

public class WebMLMultiEditorClipboardHelper
		extends
			MFMultiEditorClipboardHelper {
	/**
	 * Clipboard data id for the copy and paste path handled by the overrides below; any other id
	 * falls through to the base behaviour.
	 */
	public static final String SPECIAL_PASTE_DATA_ID = "SPECIAL_PASTE_DATA_ID";
	/**
	 * Key under which the special paste command receives the map from content-container id to
	 * copied unit ids.
	 */
	public static final String OLD_IDS_TO_REMOVE_KEY = "OLD_IDS_TO_REMOVE_KEY";

	public ClipboardManager createClipboardManager(CommandStack commandStack,
			String modelId) {
		ClipboardManager clipboardManager = new ClipboardManager(commandStack,
				modelId, new String[]{"DEFAULT_DATA_ID",
						SPECIAL_PASTE_DATA_ID}) {
			@Override
			protected boolean computePasteEnabledStatus(
					ClipboardManagerData data) {
				// For the special slot, paste needs an earlier copy that set ready, exactly one
				// selected target, and a target that owns a ContentUnits child; the base check
				// still runs after these.
				if (SPECIAL_PASTE_DATA_ID.equals(data.dataId)) {
					if (!ready) {
						return false;
					}
					Set<IMFElement> selectedElements = data.selectedElements;
					if (selectedElements == null || selectedElements.size() != 1) {
						return false;
					}
					IMFElement selectedElement = selectedElements.iterator()
							.next();
					if (selectedElement == null) {
						return false;
					}
					IMFElement selectSingleElement = selectedElement
							.selectSingleElement("ContentUnits");
					if (selectSingleElement == null) {
						return false;
					}
				}
				return super.computePasteEnabledStatus(data);
			}

			@Override
			protected PasteCommand createPasteCommand(
					EditPartViewer editPartViewer, Shell shell,
					boolean excludeExternalConnections,
					Map<String, Object> extraParamsMap, String dataId,
					boolean enableEndOperationSession) {
				if (!SPECIAL_PASTE_DATA_ID.equals(dataId)) {
					return super.createPasteCommand(editPartViewer, shell,
							excludeExternalConnections, extraParamsMap, dataId,
							enableEndOperationSession);
				}
				// On this path the base command is built with enableEndOperationSession forced to
				// false, and the map recorded by the last special copy is attached as extra data.
				PasteCommand pasteCommand = super.createPasteCommand(
						editPartViewer, shell, excludeExternalConnections,
						extraParamsMap, dataId, false);
				pasteCommand.putOtherCommandData(OLD_IDS_TO_REMOVE_KEY,
						oldIdsToRemove);
				return pasteCommand;
			}

			@Override
			protected void executePasteCommand(Command pasteCommand,
					String dataId) {
				if (!SPECIAL_PASTE_DATA_ID.equals(dataId)) {
					super.executePasteCommand(pasteCommand, dataId);
					return;
				}
				// The special command is executed here instead of being passed to the base class;
				// a null command does nothing.
				if (pasteCommand != null) {
					pasteCommand.execute();
				}

			}

			// Returns (has ContentUnits child, has OperationUnits child). A null container gives
			// (false, false), which lets the climb below run past the root.
			private final UnmodifiablePair<Boolean, Boolean> testContainer(
					IMFElement container) {
				boolean isContentContainer = container != null
						&& container.selectSingleElement("ContentUnits") != null;
				boolean isOperationContainer = container != null
						&& container.selectSingleElement("OperationUnits") != null;
				return new UnmodifiablePair<Boolean, Boolean>(
						isContentContainer, isOperationContainer);
			}

			@Override
			protected CopyInfo doCreateCopyInfo(
					Set<IMFElement> selectedElements, String dataId) {
				if (!SPECIAL_PASTE_DATA_ID.equals(dataId)) {
					return super.doCreateCopyInfo(selectedElements, dataId);
				}
				// Each special copy starts from a clean state, so a copy that is rejected leaves
				// paste disabled and the map empty.
				oldIdsToRemove.clear();
				ready = false;
				if (selectedElements == null) {
					return super.doCreateCopyInfo(null, dataId);
				}
				boolean hasContentElements = false;
				boolean hasOperationElements = false;
				Set<IMFElement> modelElems2 = new HashSet<IMFElement>(
						selectedElements);
				for (IMFElement elem : selectedElements) {
					String elemId = elem.valueOf("@id");
					IMFElement parent = elem.getParentElement();
					// A unit sits in a ContentUnits or OperationUnits wrapper; stepping past the
					// wrapper reaches the element that owns it, which testContainer then
					// classifies.
					if (parent instanceof IContentUnits
							|| parent instanceof IOperationUnits) {
						parent = parent.getParentElement();
					}
					UnmodifiablePair<Boolean, Boolean> pair = testContainer(parent);
					boolean isContentContainer = pair.first;
					boolean isOperationContainer = pair.second;
					// One selected element outside any content or operation container rejects the
					// whole copy by passing null to the base method.
					if (!isContentContainer && !isOperationContainer) {
						return super.doCreateCopyInfo(null, dataId);
					}
					hasContentElements |= isContentContainer;
					hasOperationElements |= isOperationContainer;
					if (isContentContainer) {
						// Climbs from the owner to the ancestor whose parent holds OperationUnits;
						// e.g. unit U in C, where C sits in operation-holding A, gives
						// contentContainer = C. With no such ancestor the loop ends at null and U
						// is neither recorded nor added.
						IMFElement contentContainer = parent;
						while (contentContainer != null
								&& !testContainer(
										contentContainer.getParentElement()).second) {
							contentContainer = contentContainer
									.getParentElement();
						}
						if (contentContainer != null) {
							String contentContainerId = contentContainer
									.valueOf("@id");
							Set<String> set = oldIdsToRemove
									.get(contentContainerId);
							if (set == null) {
								set = new HashSet<String>();
								oldIdsToRemove.put(contentContainerId, set);
							}
							set.add(elemId);
							modelElems2.add(contentContainer);
						}
					}
				}
				// The copy is accepted only when the selection holds units from both kinds of
				// container.
				ready = hasContentElements && hasOperationElements;
				if (!ready) {
					return super.doCreateCopyInfo(null, dataId);
				}
				// The set, once passed through SelectionHelper.removeDescendants, is what the base
				// class copies and what the coordinate pass below walks.
				SelectionHelper.removeDescendants(modelElems2);
				CopyInfo ret = super.doCreateCopyInfo(modelElems2, dataId);
				Map<String, List<IMFElement>> parents = new HashMap<String, List<IMFElement>>();
				List<IMFElement> shortedParentsSet = null;
				// Builds each copied element's ancestor chain from the root down, skipping the
				// wrapper elements, keyed by @id, and keeps the shortest chain (the first one on
				// ties).
				for (IMFElement elem : modelElems2) {
					String elemId = elem.valueOf("@id");
					List<IMFElement> list = new ArrayList<IMFElement>();
					parents.put(elemId, list);
					IMFElement parent = elem.getParentElement();
					while (parent != null) {
						if (!(parent instanceof IContentUnits)
								&& !(parent instanceof IOperationUnits)) {
							list.add(0, parent);
						}
						parent = parent.getParentElement();
					}
					int shortest = shortedParentsSet == null
							? Integer.MAX_VALUE
							: shortedParentsSet.size();
					if (list.size() < shortest) {
						shortedParentsSet = list;
					}
				}
				IMFElement nearestAncestor = null;
				// Scans the shortest chain from its deepest entry upward. The first index at which
				// every other chain holds an equal element gives the deepest common ancestor;
				// chains are root-first, so index i exists in each. E.g. [R,A,C] and [R,A] meet at
				// A.
				for (int i = shortedParentsSet.size() - 1; i >= 0; i--) {
					IMFElement parent = shortedParentsSet.get(i);
					boolean found = true;
					for (List<IMFElement> list : parents.values()) {
						if (shortedParentsSet == list) {
							continue;
						}
						IMFElement parent2 = list.get(i);
						if (!parent.equals(parent2)) {
							found = false;
							break;
						}
					}
					if (found) {
						nearestAncestor = parent;
						break;
					}
				}
				// Makes each copy's position relative to the common ancestor by adding the summed
				// gr:x/gr:y of every ancestor below it. E.g. a unit at (10,20) in a container at
				// (100,50) directly under that ancestor is stored at (110,70).
				for (ClipboardElement clipboardElement : ret.clipboardElems) {
					Point absDelta = new Point();
					List<IMFElement> list = parents.get(clipboardElement.id);
					for (int i = list.size() - 1; i >= 0; i--) {
						IMFElement p = list.get(i);
						if (p == nearestAncestor) {
							break;
						}
						try {
							String grXValue = p.valueOf("@gr:x");
							String grYValue = p.valueOf("@gr:y");

							// An ancestor with a blank coordinate adds nothing. A non-numeric
							// value is logged and that ancestor is skipped on both axes, since
							// both parses run before either addition.
							if (!StringUtils.isBlank(grXValue)
									&& !StringUtils.isBlank(grYValue)) {
								int grX = Integer.parseInt(grXValue);
								int grY = Integer.parseInt(grYValue);

								absDelta.x += grX;
								absDelta.y += grY;
							}
						} catch (Throwable exception) {
							String PLUGIN_ID = "com.cyderex.ide.ui";
							WRUIStartupPlugin.logException(exception,
									PLUGIN_ID);
						}
					}
					try {
						// If the copy's webml-qualified gr:x or gr:y is missing or not a number,
						// the exception is logged and the copy keeps its original position.
						QName qNameX = MFElementHelper.getQName("gr:x", "webml");
						QName qNameY = MFElementHelper.getQName("gr:y", "webml");
						int grX = Integer.parseInt(clipboardElement.copy
								.attributeValue(qNameX))
								+ absDelta.x;
						int grY = Integer.parseInt(clipboardElement.copy
								.attributeValue(qNameY))
								+ absDelta.y;
						clipboardElement.copy.addAttribute(qNameX,
								Integer.toString(grX));
						clipboardElement.copy.addAttribute(qNameY,
								Integer.toString(grY));
					} catch (Throwable exception) {
						String PLUGIN_ID = "com.cyderex.ide.ui";
						WRUIStartupPlugin.logException(exception, PLUGIN_ID);
					}
				}
				return ret;
			}

			// Content-container id mapped to the ids of the selected units under it; filled by the
			// special copy and read when the paste command is built.
			private final Map<String, Set<String>> oldIdsToRemove = new HashMap<String, Set<String>>();
			// Written only by the special copy and read by the paste check, so a copy must come
			// before paste can be enabled.
			private boolean ready = false;
		};
		return clipboardManager;
	}

	public String[] getAlphaFigureManagerKeys() {
		return new String[]{"DATAMODEL", "WEBVIEW"};
	}

	@Override
	public int getDefaultFilterValue(String key) {
		// DATAMODEL defaults to 0, WEBVIEW to the web view manager's constant, and any other key
		// to the base class value.
		if ("DATAMODEL".equals(key)) {
			return 0;
		} else if ("WEBVIEW".equals(key)) {
			return WebViewAlphaFigureManager.DEFAULT_FILTER_VALUE;
		} else {
			return super.getDefaultFilterValue(key);
		}
	}
}
