/*
 * Implements a left-palette toolbar button that shows one current tool entry. When a floating menu
 * entry has more than one valid sub-entry, the button can open a borderless popup shell laid out
 * as a grid of family headers, group columns and sub-buttons. The constructor validates and groups
 * the sub-entries and caches one action per entry, while _Listener wires the mouse, key, paint and
 * property events, runs the current action, and opens or disposes the popup. A single popup is
 * tracked in the static lastShell, shared by all buttons and guarded by MONITOR. Choosing a
 * sub-button makes it the button's current entry and runs its action.
 * MFCreationToolDragSourceListener turns clicks or drags into tool activation through
 * GraphicalViewerTransfer.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.graphics.IImageCatalog;
import com.cyderex.commons.eclipse.ui.graphics.ImageCatalogManager;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteAction;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteToolEntryAction;
import com.cyderex.commons.mf.ui.editors.dnd.GraphicalViewerTransfer;
import com.cyderex.commons.mf.ui.palette.FloatingMenuPaletteEntry;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.swt.MFRegionProvider;
import com.cyderex.commons.mf.ui.tools.IMFCreationTool;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTip;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

final public class GraphToolBarToolEntryButton extends AbstractGraphToolBarGenericButton 
implements FloatingMenuPaletteEntry.CurrentToolEntryListener{

	/**
	 * True only when more than one sub-entry passed validation. It gates popup opening, the hover
	 * handler and the small triangle painted on the button.
	 */
	final boolean hasChildren;

	/**
	 * Assigned in the static initializer at the end of the class. While true, drag listeners skip
	 * creating a DragSource and keep only their click handling.
	 */
	private static final boolean DISABLE_DRAG_N_DROP_FROM_PALETTE;
	/**
	 * With DISABLE_AUTO_CLOSING_SHELL set, addCloseOnMouseExitListener returns at once. Hover
	 * activation and wheel-scroll forwarding are read during listener setup and in performButton.
	 */
	private static final boolean
	DISABLE_AUTO_CLOSING_SHELL = true,
	ACTIVATE_ON_MOUSE_HOVER = "".equals("");
	public static final boolean ACTIVATE_SCROLL_ON_MOUSE_WHEEL = "".equals("");

	/**
	 * Families in the order returned by the floating entry's getToolEntriesFamilies, each holding
	 * the groups that become popup columns. The list is empty for a plain tool entry.
	 */
	private final List<ToolEntriesGroupFamily> toolEntriesGroupFamilies;
	/**
	 * Set when any family asks for its label anyway or when there is more than one family. It
	 * controls the header row of the popup.
	 */
	private final boolean showFamilyHeaders;

	/**
	 * One popup column: an immutable copy of its entries plus the longest label length, which is
	 * used to size the column.
	 */
	public static final class ToolEntriesGroup {
		/**
		 * Tool property keys read from each ToolEntry: the group id, the family name, and a
		 * Boolean that forces family headers to show.
		 */
		public static final String TOOL_ENTRIES_GROUP_PROPERTY =
			"$_TOOL_ENTRIES_GROUP_PROPERTY_$";
		public static final String TOOL_ENTRIES_GROUP_FAMILY =
			"$_TOOL_ENTRIES_GROUP_FAMILY_$";
		public static final String TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY =
			"$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$";

		/**
		 * Fallback ids for entries that set no group or family property, so such entries share one
		 * group and one family.
		 */
		private static final String DEFAULT_TOOL_ENTRIES_GROUP_PROPERTY = "$_DefaultToolEntriesGroupId_$",
		DEFAULT_TOOL_ENTRIES_GROUP_FAMILY = "$_DefaultToolEntriesGroupFamily_$";
		private final String id;
		private final List<ToolEntry> toolEntryList;
		private final int maxToolEntryLabelLength;

		/**
		 * A null id becomes an empty string. The label scan needs a non-null label on every entry.
		 * Example: labels 'Box' and 'Ellipse' give maxToolEntryLabelLength 7.
		 */
		public ToolEntriesGroup(String id, List<ToolEntry> toolEntryList) {
			this.id = StringUtils.defaultString(id);
			this.toolEntryList = Collections.unmodifiableList(new ArrayList<ToolEntry>(toolEntryList));
			int chars = 0;
			for(final ToolEntry obj : this.toolEntryList) {
				chars = Math.max(chars, obj.getLabel().length());
			}
			this.maxToolEntryLabelLength = chars;
		}

		/**
		 * The property must be a String or null. A null or empty value maps to the default group
		 * id.
		 */
		public static String getToolEntriesGroupProperty(ToolEntry toolEntry) {
			Object obj = toolEntry.getToolProperty(TOOL_ENTRIES_GROUP_PROPERTY);
			return StringUtils.defaultIfEmpty((String) obj, DEFAULT_TOOL_ENTRIES_GROUP_PROPERTY);
		}

		/**
		 * Builds a new family descriptor on each call. The show-label flag is true only when the
		 * property is exactly Boolean.TRUE.
		 */
		public static ToolEntriesFamily getToolEntriesGroupFamily(ToolEntry toolEntry) {
			Object obj = toolEntry.getToolProperty(TOOL_ENTRIES_GROUP_FAMILY);
			String name = StringUtils.defaultIfEmpty((String) obj, DEFAULT_TOOL_ENTRIES_GROUP_FAMILY);

			boolean showLabelAnyway = Boolean.TRUE.equals(toolEntry.getToolProperty(
					TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY));

			return new ToolEntriesFamily(name, showLabelAnyway);
		}
		
		@Override
		public String toString() {
			return super.toString() + " id='" + id + "'";
		}
		
		public final static class ToolEntriesFamily {
			public final String name;
			public final boolean showLabelAnyway;
			private ToolEntriesFamily(String name, boolean showLabelAnyway) {
				this.name = name;
				this.showLabelAnyway = showLabelAnyway;
			}
		}
	}

	/**
	 * One family: its id, which is also used as the header label, and an unmodifiable copy of its
	 * groups.
	 */
	public static final class ToolEntriesGroupFamily {
		private final String id;
		private final List<ToolEntriesGroup> toolEntriesGroups;
		public ToolEntriesGroupFamily(String id, List<ToolEntriesGroup> toolEntriesGroups) {
			this.id = StringUtils.defaultString(id);
			this.toolEntriesGroups = Collections.unmodifiableList(
					new ArrayList<ToolEntriesGroup>(toolEntriesGroups));
		}
	}

	/**
	 * Holds one action per ToolEntry, filled lazily by getAction. Popup sub-buttons look up their
	 * images here.
	 */
	private final Map<ToolEntry, ToolBarPaletteToolEntryAction> actionsMap = 
			Maps.newHashMap();

	/**
	 * Action of the entry currently shown on the button. It is replaced by currentToolEntryChanged
	 * and run by clicks.
	 */
	ToolBarPaletteToolEntryAction currentAction;

	private final _Listener listener;

	public GraphToolBarToolEntryButton(
			String buttonId,
			Composite parent,
			ToolEntry paletteEntry,
			ISpecialInputElementType inputElementType,
			MFGraphEditor graphEditor,
			ToolEntriesScrollPart toolEntriesScrollPart,
			Image toolButtonSelectedImage,
			Image toolButtonUnselectedImage) {
		super(	buttonId,
				parent,
				toolButtonSelectedImage,
				toolButtonUnselectedImage, graphEditor);
		// Must be created before any currentToolEntryChanged call, because getAction registers
		// this listener on each new action and currentToolEntryChanged may call its
		// disposeLastShell.
		this.listener = new _Listener(this, paletteEntry, toolEntriesScrollPart);

		List<ToolEntriesGroupFamily> families = new ArrayList<ToolEntriesGroupFamily>();
		int validChildrenCount = 0;
		boolean showFamilyHeadersTemp = false;
		// For a floating menu, the sub-entries are validated, counted and sorted into family, then
		// group, then entry maps. Any other entry simply becomes the current entry.
		if(paletteEntry instanceof FloatingMenuPaletteEntry) {
			Map<String, Map<String, List<ToolEntry>>> tempMap = 
				new HashMap<String, Map<String,List<ToolEntry>>>();
			FloatingMenuPaletteEntry floatingMenuPaletteEntry = 
				(FloatingMenuPaletteEntry)paletteEntry;
			// Registering here means later changes of the floating entry's current tool update
			// this button's icon and tooltip.
			floatingMenuPaletteEntry.addCurrentToolEntryListener(this);
			final ToolEntry initialToolEntry = floatingMenuPaletteEntry.getCurrentToolEntry();
			ToolEntry currentToolEntry = initialToolEntry;
			currentToolEntryChanged(null, currentToolEntry);
			for(ToolEntry subToolEntry : floatingMenuPaletteEntry.getToolEntryList()) {
				boolean isValid = true;
				Object factory = subToolEntry.getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY);
				// Validation applies only when an input element type is given and the creation
				// factory can validate. Otherwise the entry counts as valid.
				if(inputElementType != null && factory instanceof IMFDynamicPaletteHandler.IValidatingCreationFactory) {
					final IMFDynamicPaletteHandler.IValidatingCreationFactory vf = (IMFDynamicPaletteHandler.IValidatingCreationFactory)factory;
					isValid = vf.validate(inputElementType);
				}
				// A rejected current entry is dropped, and the next valid entry in list order
				// becomes current. Example: with A (current, invalid), then B and C valid, B
				// becomes current and validChildrenCount ends at 2.
				if(!isValid) {
					if(currentToolEntry == subToolEntry) {
						currentToolEntry = null;
					}
				} else {
					if(currentToolEntry == null) {
						currentToolEntry = subToolEntry;
						currentToolEntryChanged(initialToolEntry, currentToolEntry);
					}
					++validChildrenCount;
					// Caches the action now, so that the popup can later fetch it from actionsMap
					// by entry.
					getAction(subToolEntry);
					final String toolEntriesFamilyId = ToolEntriesGroup.getToolEntriesGroupFamily(subToolEntry).name;
					Map<String, List<ToolEntry>> groupsMap = tempMap.get(toolEntriesFamilyId);
					if(groupsMap == null) {
						// LinkedHashMap keeps the groups in the order in which their first entry
						// appears.
						groupsMap = new LinkedHashMap<String, List<ToolEntry>>();
						tempMap.put(toolEntriesFamilyId, groupsMap);
					}
					final String toolEntriesGroupId = ToolEntriesGroup.getToolEntriesGroupProperty(subToolEntry);
					List<ToolEntry> toolEntryList = groupsMap.get(toolEntriesGroupId);
					if(toolEntryList == null) {
						toolEntryList = new ArrayList<ToolEntry>();
						groupsMap.put(toolEntriesGroupId, toolEntryList);
					}
					toolEntryList.add(subToolEntry);
				}
			}
			// Families come from the floating entry's family list, not from the map. A listed
			// family with no valid entries gets an empty group list, and entries whose family is
			// not listed stay out of the popup.
			for(ToolEntriesGroup.ToolEntriesFamily toolEntriesFamily: floatingMenuPaletteEntry.getToolEntriesFamilies()) {
				showFamilyHeadersTemp |= toolEntriesFamily.showLabelAnyway;
				final String toolEntriesFamilyId = toolEntriesFamily.name;
				Map<String, List<ToolEntry>> groupsMap = tempMap.get(toolEntriesFamilyId);
				if(groupsMap == null) {
					groupsMap = Collections.emptyMap();
				}
				List<ToolEntriesGroup> toolEntriesGroups = new ArrayList<ToolEntriesGroup>();
				for(Map.Entry<String, List<ToolEntry>> entry : groupsMap.entrySet()) {
					List<ToolEntry> list = entry.getValue();
					if(list == null) {
						list = Collections.emptyList();
					}
					toolEntriesGroups.add(new ToolEntriesGroup(entry.getKey(), list));
				}
				families.add(new ToolEntriesGroupFamily(toolEntriesFamilyId, toolEntriesGroups));
			}
		} else {
			currentToolEntryChanged(null, paletteEntry);
		}
		this.toolEntriesGroupFamilies = Collections.unmodifiableList(families);
		// Example: two families without showLabelAnyway still show headers, because size() is 2.
		showFamilyHeadersTemp |= this.toolEntriesGroupFamilies.size() > 1;
		this.showFamilyHeaders = showFamilyHeadersTemp;
		// A single valid sub-entry does not count as children, so that button does not open a
		// popup.
		this.hasChildren = validChildrenCount > 1;
	}

	/**
	 * arc is passed on as the margin by which CloseOnMouseExitListener shrinks the shell bounds
	 * before its inside test.
	 */
	public static final void addCloseOnMouseExitListener(Control control, ISubToolEntryRunner subToolEntryRunner, int arc) {
		// Auto-closing of the popup shell is switched off
		if(DISABLE_AUTO_CLOSING_SHELL || !"2".equals("t")) {
			return;
		}
		control.addListener(SWT.MouseMove, new CloseOnMouseExitListener(control, arc, subToolEntryRunner));
		control.addTraverseListener(new DisposeOnTraverseListener(control, subToolEntryRunner));
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Caches images in the catalog under descr.toString(). The first call registers the descriptor
	 * and later calls reuse the key. A null descriptor yields null. A descriptor that produces no
	 * image is logged, printed and rethrown as a RuntimeException.
	 */
	protected final Image getImg(final ImageDescriptor descr) {
		if(descr == null) {
			return null;
		}
		String key = "" + descr;
		if(getImageCatalog().getDescriptor(key) == null) {
			getImageCatalog().put(key, descr);
		}
		Image img = getImageCatalog().get(key);
		if(img == null) {
			final RuntimeException exc = new RuntimeException("Missing image for " + key);
			Logs.logError(exc, exc.getMessage(), MFUIPlugin.getDefault().getBundle());
			exc.printStackTrace();
			throw exc;
		}
		return img;
	}

	private ImageCatalogManager imageCatalog;
	/**
	 * Creates the ImageCatalogManager on first use and returns its catalog on every call.
	 */
	private IImageCatalog getImageCatalog() {
		if(imageCatalog == null) {
			imageCatalog = new ImageCatalogManager(true);
		}
		return imageCatalog.get();
	}

	/**
	 * Returns the cached action for the entry, or builds one through
	 * ToolBarPaletteToolEntryActionInfo. A null result is not cached, so it is retried on the next
	 * call. Each cached action gets this button's listener once, so its SWITCH_ON and SWITCH_OFF
	 * property changes reach propertyChange.
	 */
	protected final ToolBarPaletteToolEntryAction getAction(ToolEntry toolEntry) {
		ToolBarPaletteToolEntryAction action = actionsMap.get(toolEntry);
		if(action == null) {
			ToolBarPaletteAction.ToolBarPaletteActionInfo info = new ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo(toolEntry) {
				// Large icons are used while the editor's left floating palette has at most one
				// column.
				@Override public boolean useLargeIcon() {
					if(GraphToolBarToolEntryButton.this.getGraphEditor().getLeftFloatingPaletteColumns() <= 1) {
						return true;
					}
					return false;
				}
			};
			action = (ToolBarPaletteToolEntryAction)info.createAction(getGraphEditor());
			if(action != null) {
				actionsMap.put(toolEntry, action);
				action.addPropertyChangeListener(listener);
			}
		}
		return action;
	}

	/**
	 * Callback used by popup sub-buttons and the auto-close listeners to run a chosen entry or to
	 * close the popup.
	 */
	public static interface ISubToolEntryRunner {
		void performSubButton(ToolEntry toolEntry);
		void disposeLastShell();
	}

	/**
	 * Makes newToolEntry current. It fetches the entry's action, copies the action's
	 * selected-description as the tooltip, and stores the enabled or disabled image on the control
	 * under GRAPH_TOOL_BAR_BUTTON_IMG. Passing the same entry twice does nothing. If the action
	 * reports an entry other than the one requested, the open popup is closed.
	 */
	public final void currentToolEntryChanged(ToolEntry oldToolEntry, ToolEntry newToolEntry) {
		if(oldToolEntry == newToolEntry) {
			return;
		}
		this.currentAction = getAction(newToolEntry);
		getControl().setToolTipText(currentAction.descriptionWhenSelected);
		getControl().setData(MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_IMG, 
				getImg(currentAction.isEnabled() ? 
						currentAction.getImageDescriptor() : 
						currentAction.getDisabledImageDescriptor()));
		if(currentAction.getToolEntry() != newToolEntry) {
			listener.disposeLastShell();
		}
	}

	/**
	 * Event hub for one button. Because lastShell and MONITOR are static, one popup is tracked
	 * across all buttons, and opening or disposing it is serialized.
	 */
	static final class _Listener 
	extends AbstractGraphToolBarGenericButton.AbstractGraphToolBarGenericButtonListener
	implements IPropertyChangeListener,
	KeyListener,
	TraverseListener,
	ISubToolEntryRunner {

		private static final Object MONITOR = new Object();

		final GraphToolBarToolEntryButton btn;
		final ToolEntriesScrollPart toolEntriesScrollPart;

		public _Listener(GraphToolBarToolEntryButton btn, ToolEntry paletteEntry, ToolEntriesScrollPart toolEntriesScrollPart) {
			this.btn = btn;
			this.toolEntriesScrollPart = toolEntriesScrollPart;
			btn.getControl().addPaintListener(this);
			btn.getControl().addKeyListener(this);
			btn.getControl().addTraverseListener(this);
			// A connection-creation entry, either the entry itself or one of its floating
			// sub-entries, turns off dragging from this button. The loop stops at the first one
			// found.
			boolean hasConnectionCreationToolEntry = paletteEntry instanceof MFConnectionCreationToolEntry;
			if(paletteEntry instanceof FloatingMenuPaletteEntry) {
				for(ToolEntry subToolEntry : ((FloatingMenuPaletteEntry)paletteEntry).getToolEntryList()) {
					hasConnectionCreationToolEntry |= 
						(subToolEntry instanceof MFConnectionCreationToolEntry);
					if(hasConnectionCreationToolEntry) {
						break;
					}
				}
			}
			// Held in a one-element array so that it can still be switched off below while the
			// anonymous listener reads it.
			final boolean[] enableDragSourceListener = {
					!hasConnectionCreationToolEntry
			};
			if(DISABLE_DRAG_N_DROP_FROM_PALETTE) {
				enableDragSourceListener[0] = false;
			}
			// Only floating and creation entries get the drag/click listener. Its MouseUp path
			// calls performButton with a MouseUp event, and that is what opens the popup: the
			// MouseDown listener below runs the action, but performButton opens shells only for
			// MouseUp or MouseHover events.
			if(paletteEntry instanceof FloatingMenuPaletteEntry ||
					paletteEntry instanceof MFCreationToolEntry) {
				final MFCreationToolDragSourceListener lst;
				lst = new MFCreationToolDragSourceListener(btn.getGraphEditor()) {
					@Override
					protected void perform(ToolEntry toolEntry, Object event) {
						if(!btn.getControl().isEnabled()) {
							return;
						}
						performButton(toolEntry, event, true);
					}
					@Override
					protected ToolEntry getToolEntry() {
						// Returning null makes getCreationTool yield no tool, so dragStart does
						// nothing.
						if(!enableDragSourceListener()) {
							// null Tool Entry means that the MFCreationToolDragSourceListener
							// is not active.
							return null;
						}
						return btn.currentAction.getToolEntry();
					}
					@Override
					protected boolean enableDragSourceListener() {
						return enableDragSourceListener[0];
					}
				};
				lst.addDragListener(btn.getControl());
			}

			// Pressing the button runs the current action. No popup opens from this handler,
			// because the event type is MouseDown.
			btn.getControl().addListener(SWT.MouseDown, new Listener() {
				public void handleEvent(Event event) {
					if(!btn.getControl().isEnabled()) {
						return;
					}
					performButton(btn.currentAction.getToolEntry(), event, true);
				}
			});

			if(ACTIVATE_ON_MOUSE_HOVER) {
				// Hover acts only while some popup is already open. It then runs this button's
				// action and replaces that popup with this button's own, so moving the pointer
				// across buttons switches the open menu. Disabled, childless and checked buttons
				// are skipped.
				btn.getControl().addListener(SWT.MouseHover, new Listener() {
					public void handleEvent(Event event) {
						try {
							if(lastShell == null || lastShell.isDisposed()) {
								return;
							}
							if(!btn.getControl().isEnabled() || !btn.hasChildren) {
								return;
							}
							boolean checked = Boolean.TRUE.equals(btn.getControl().getData(
									MFGraphEditor.GRAPH_TOOL_BAR_BUTTON_CHECKED));
							if(checked) {
								return;
							}
							final ToolEntry toolEntry = btn.currentAction.getToolEntry();
							final Display display = btn.getControl().getDisplay();
							// Runs later on the UI thread through asyncExec. Tooltips are stopped
							// before the popup is rebuilt.
							display.asyncExec(new Runnable() {
								@Override public void run() {
									try {
										VirtualToolTip.stopTips();
										performButton(toolEntry, event, true);
									} catch (Throwable exc)  {
										Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
									}
								}
							});
						} catch (Throwable exc)  {
							Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
						}
					}
				});
			}
			// On release, an active MFConnectionCreationTool gets disableStartedProgrammatically.
			// Other tools are left alone.
			btn.getControl().addListener(SWT.MouseUp, new Listener() {
				public void handleEvent(Event event) {

					try {
						if(!btn.getControl().isEnabled()) {
							return;
						}
						EditDomain editDomain = (EditDomain)btn.getGraphEditor().getAdapter(EditDomain.class);
						Tool tool = editDomain.getActiveTool();
						if(tool instanceof MFConnectionCreationTool) {
							((MFConnectionCreationTool)tool).disableStartedProgrammatically();
						}
					} catch (Throwable exc)  {
						Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
					}
				}
			});
		}

		/**
		 * Runs the current action when running is true, then opens the popup for MouseUp or hover
		 * events on buttons with children. The popup is disposed both before and after the action
		 * runs, so lastShell is clear when doOpenShell checks it.
		 */
		final void performButton(ToolEntry toolEntry, Object event, boolean running) {
			try {
				disposeLastShell();
				if(running) {
					btn.currentAction.run();
				}
				disposeLastShell();
				if(btn.hasChildren && (event instanceof Event)) {
					final int eventType = ((Event)event).type;
					if(eventType == SWT.MouseUp || 
							(ACTIVATE_ON_MOUSE_HOVER && eventType == SWT.MouseHover)) {
						openShell(new Point(((Event)event).x, ((Event)event).y));
					}
				}
			} catch (Throwable e1) {
				Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
			}
		}

		/**
		 * Opening holds MONITOR, the same lock that disposeLastShell takes.
		 */
		private void openShell(Point point) {
			synchronized (MONITOR ) {
				doOpenShell(point);
			}
		}

		private void doOpenShell(Point point) {
			try {
				// A lastShell that is not yet disposed aborts the open: the exception is caught
				// and logged at the end. A disposed leftover only prints a stack trace before it
				// is replaced.
				if(lastShell != null) {
					RuntimeException exc = new RuntimeException("Not null last shell");
					if(!lastShell.isDisposed()) {
						throw exc;
					} else {
						exc.printStackTrace();
					}
				}
				final boolean ALIGN_TO_BAR = "".equals("");
				final boolean BORDER = "".equals("");
				final Shell workbenchShell = Workbenches.getActiveShell();
				// The popup is a child of the active workbench shell with no trim, tool style and
				// on-top style. Its alpha comes from the multi editor's floating-menu setting.
				final Shell shell = new Shell(workbenchShell, SWT.NO_TRIM | SWT.TOOL | SWT.ON_TOP);
				final MFRegionProvider regionProvider = new MFRegionProvider(shell);
				shell.setAlpha(btn.getGraphEditor().getMultiEditor().getFloatingMenuAlpha());
				// Recorded before the content is built, so that disposeLastShell can find and
				// close this shell.
				lastShell = shell;

				shell.setFont(FontHelper.GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT);
				shell.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_1);
				shell.setLayout(DialogUtils.createSimpleGridLayout());
				boolean showFamilyHeader = btn.showFamilyHeaders;
				int groupsCount = 0;
				// Uses one grid column per group across all families, and at least one column when
				// there are none.
				for(ToolEntriesGroupFamily family : btn.toolEntriesGroupFamilies) {
					groupsCount += family.toolEntriesGroups.size();
				}
				final Composite shellContent = new Composite(shell, SWT.NONE);
				shellContent.setFont(shellContent.getParent().getFont());
				shellContent.setForeground(shellContent.getParent().getForeground());
				shellContent.setBackground(shellContent.getParent().getBackground());
				shellContent.setFont(shellContent.getParent().getFont());
				final GridData shellContentGridData = new GridData(
						SWT.FILL, SWT.FILL, true, true, 1, 1);
				shellContent.setLayoutData(shellContentGridData);
				final GridLayout shellContentGridLayout = 
					DialogUtils.createSimpleGridLayout(Math.max(groupsCount,1), false);
				// One-pixel margins leave room for the rounded outline that the paint listener
				// draws around shellContent.
				if(BORDER) {
					shellContentGridLayout.marginRight = 1;
					shellContentGridLayout.marginLeft = 1;
					shellContentGridLayout.marginBottom = 1;
					shellContentGridLayout.marginTop = 1;
				}
				shellContent.setLayout(shellContentGridLayout);

				final Point buttonSize = btn.getGraphEditor().getLeftFloatingButtonSize();
				boolean isFirst = true;
				// With ALIGN_TO_BAR set, no sub-button starts highlighted. isFirst is also cleared
				// when headers are shown.
				if(ALIGN_TO_BAR) {
					isFirst = false;
				}
				int maxToolEntries = 0;
				final boolean isEnableLeftToolText = btn.getGraphEditor().getMultiEditor().isEnableLeftToolText();
				List<ToolEntriesGroup> groups = new ArrayList<ToolEntriesGroup>();
				{
					// Column widths in pixels, as floats: the button width, plus the font's
					// FontData height times the group's longest label when left tool text is on.
					// Example: button width 24, height 9 and longest label 10 give 114.
					final float[] columnsWidth = new float[shellContentGridLayout.numColumns];
					for (int col = 0; col < columnsWidth.length; col++) {
						columnsWidth[col] = 0.0f;
					}
					final float charDim = shell.getFont().getFontData()[0].height;
					{
						int col = 0;
						// Walks families and groups in order so that col matches the column each
						// group occupies. groups becomes the flattened order in which cells are
						// created in each row.
						for(ToolEntriesGroupFamily family : btn.toolEntriesGroupFamilies) {
							for(ToolEntriesGroup group : family.toolEntriesGroups) {
								final float columnWidth = 
									buttonSize.x + (isEnableLeftToolText ? charDim * group.maxToolEntryLabelLength : 0.0f);
								columnsWidth[col] = Math.max(columnsWidth[col], columnWidth);
								groups.add(group);
								maxToolEntries = Math.max(maxToolEntries, group.toolEntryList.size());
								++col;
							}
						}
					}
					if(showFamilyHeader) {
						isFirst = false;
						int col = 0;
						// Header row: one header per family, spanning as many columns as the
						// family has groups, with a right separator unless it is the last family.
						for(Iterator<ToolEntriesGroupFamily> iter = btn.toolEntriesGroupFamilies.iterator(); iter.hasNext(); ) {
							final ToolEntriesGroupFamily family = iter.next();
							final int columnsForFamily = family.toolEntriesGroups.size();
							// Example for the padding below: 'Wow' is counted as 'WOW', has two
							// W's, and becomes 'Wow  '.
							String headerLabel = family.id;
							// Pad the label with one space per 'W' so that wide labels are not cut
							headerLabel += StringUtils.repeat(" ", StringUtils.countMatches(						
									headerLabel.toUpperCase(), ("W")));
							final GraphToolBarFamilyHeader graphToolBarFamilyHeader = 
								new GraphToolBarFamilyHeader(
										shellContent, 
										headerLabel, 
										iter.hasNext());
							final GridData subButtonGridData = new GridData(SWT.BEGINNING, SWT.FILL, true, true);
							// The width hint measures the label with one extra 'W', in the
							// header's font.
							subButtonGridData.widthHint = 
								Controls.textExtent(
										"W" + headerLabel, 
										graphToolBarFamilyHeader).x;
							subButtonGridData.horizontalSpan = columnsForFamily;
							subButtonGridData.heightHint = buttonSize.y;
							graphToolBarFamilyHeader.setLayoutData(subButtonGridData);
							addCloseOnMouseExitListener(graphToolBarFamilyHeader, this, 2);
							// If the family's columns together are narrower than the font height
							// times the label length, each column is widened to an equal share.
							// Example: length 11 at height 9 needs 99, so two columns of 30 become
							// 49.5 each. A family with no groups uses no column.
							if(columnsForFamily > 0) {
								float availableWidth = 0.0f;
								for (int i = 0; i < columnsForFamily; i++) {
									availableWidth += columnsWidth[col + i];
								}
								final float requiredWidth = charDim * headerLabel.length();
								if(requiredWidth > availableWidth) {
									// Spread the required width evenly over the
									// columns of that specific family:
									final float len = requiredWidth / columnsForFamily;
									for (int i = 0; i < columnsForFamily; i++) {
										columnsWidth[col + i] = Math.max(columnsWidth[col + i], len);
									}
								}
								col += columnsForFamily;
							}
						}
						// Separator row spanning all columns, between the headers and the
						// sub-buttons.
						new GraphToolBarSeparator(shellContent, false, -1, shellContentGridLayout.numColumns, 1, true);
					}
				// Row index takes the index-th entry of every group. Groups shorter than
				// maxToolEntries get GraphToolBarNullSubButton fillers so that the grid stays
				// rectangular. Example: groups of 3 and 1 entries give 3 rows, with 2 fillers in
				// the second column.
				for(int index = 0; index < maxToolEntries; ++index) {
					// The last row gets no bottom separator, and the last group gets no right
					// separator.
					final boolean hasGroupOnBottomSide = index < maxToolEntries - 1; 
					int column = 0;
					for(Iterator<ToolEntriesGroup> iter = groups.iterator(); iter.hasNext(); ) {
						final ToolEntriesGroup group = iter.next();
						final boolean hasGroupOnRightSide = iter.hasNext(); 
						final ToolEntry subToolEntry;
						if(group.toolEntryList.size() > index) {
							subToolEntry = group.toolEntryList.get(index);
						} else {
							subToolEntry = null;
						}
						final Composite subButton;
						if(subToolEntry != null) {
							subButton = new GraphToolBarEntrySubButton(
									shellContent, 
									isFirst, 
									buttonSize,
									hasGroupOnRightSide, 
									hasGroupOnBottomSide);
							// Relies on the constructor having cached an action in actionsMap for
							// every valid sub-entry.
							final ToolBarPaletteAction action = btn.actionsMap.get(subToolEntry);
							final ImageDescriptor imageDescriptor = action.getImageDescriptor();
							final Image img = btn.getImg(imageDescriptor);

							((GraphToolBarEntrySubButton)subButton).configureButton(
									subToolEntry, 
									this, 
									img, 
									btn.getGraphEditor(), 
									this,
									2,
									isEnableLeftToolText);
						} else {
							subButton = new GraphToolBarNullSubButton(
									shellContent, 
									isFirst,
									hasGroupOnRightSide, 
									hasGroupOnBottomSide);
						}
						final GridData subButtonGridData = new GridData(
								SWT.FILL, 
								SWT.FILL, true, true);
						// Float widths are truncated to whole pixels here. column counts up with
						// each group, matching the columnsWidth index.
						subButtonGridData.widthHint = (int)columnsWidth[column++];
						subButtonGridData.heightHint = buttonSize.y;
						subButton.setLayoutData(subButtonGridData);
						isFirst = false;
					}
				}
				}
				// After pack, the shell's clip region is built as a rounded rectangle: radius-4
				// circles at the four corners plus two overlapping rectangles inset by 4. Example:
				// a 100x60 shell gets rectangles (4,0,92,60) and (0,4,100,52).
				shell.pack();
				final Rectangle shellBounds = shell.getBounds();
				final Point offsetShellBounds = new Point(0, 0);
				shellBounds.width -= offsetShellBounds.x;
				shellBounds.height -= offsetShellBounds.y;
				final Region shellRegion = regionProvider.getRegion();
				shellRegion.add(MFRegionProvider.circle(4, offsetShellBounds.x + 4, offsetShellBounds.y + 4));
				shellRegion.add(MFRegionProvider.circle(4, offsetShellBounds.x + shellBounds.width - 4, offsetShellBounds.y + 4));
				shellRegion.add(MFRegionProvider.circle(4, offsetShellBounds.x + 4, offsetShellBounds.y + shellBounds.height - 4));
				shellRegion.add(MFRegionProvider.circle(4, offsetShellBounds.x + shellBounds.width - 4, offsetShellBounds.y + shellBounds.height - 4));
				shellRegion.add(new Rectangle(offsetShellBounds.x + 4, offsetShellBounds.y + 0, shellBounds.width - 8, shellBounds.height));
				shellRegion.add(new Rectangle(offsetShellBounds.x + 0, offsetShellBounds.y + 4, shellBounds.width, shellBounds.height - 8));
				shell.setRegion(shellRegion);

				if(BORDER) {
					// Draws a rounded outline with 4-pixel corners around the content in
					// GraphToolBarSeparator.COLOR_2. Paint errors are logged, not thrown.
					shellContent.addPaintListener(new PaintListener() {
						public void paintControl(PaintEvent e) {
							try {
								doPaintControl(e);
							} catch (Throwable t) {
								MFGraphEditor.logPaintException(t);
							}
						}

						private void doPaintControl(PaintEvent e) {
							Control control = (Control) e.widget;
							if("".equals("x")) {
								control.setBackground(ColorConstants.red);
								return;
							}
							final GC gc = e.gc;
							gc.setForeground(GraphToolBarSeparator.COLOR_2);                   				
							if("".equals("x")) {
								final int w0 = e.width - 1;
								final int h0 = e.height + 1;
								final int[] polygon = new int[16 * 2];
								for (int i = 0; i < 4; i++) {
									final int x = i;
									final int j = i - 4;
									final int y = (int)Math.sqrt(16 - j * j);
									polygon[2 * (0 + i)] = 0 + x;
									polygon[2 * (0 + i) + 1] = 3 + y + h0 - 8;
									polygon[2 * (8 + i)] = w0 + 0 - x;
									polygon[2 * (8 + i) + 1] = 3 - y;
									polygon[2 * (8 - i) - 2] = w0 + 0 - x;
									polygon[2 * (8 - i) - 1] = 3 + y + h0 - 8;
									polygon[2 * (16 - i) - 2] = 0 + x;
									polygon[2 * (16 - i) - 1] = 3 - y;
								}
								gc.drawPolygon(polygon);
							} else {
								gc.drawRoundRectangle(0, 0, e.width - 1, e.height - 1, 4, 4);
							}
						}
					});
				}

				// With ALIGN_TO_BAR set, the point becomes the button's right edge, 4 pixels above
				// its top, and is then converted to display coordinates.
				point = new Point(point.x - 4, point.y - 4);
				if(ALIGN_TO_BAR) {
					point = new Point(buttonSize.x, -4);
				}
				point = btn.getControl().toDisplay(point);
				final int shellHeight = shell.getSize().y;
				final Rectangle displayBounds = shell.getDisplay().getBounds();
				final int windowHeight = displayBounds.height;
				final int bottomShell = point.y + shellHeight;
				// Moves the shell up just far enough to fit within the display height, but never
				// above 0. Example: y 900, shell height 200 and display height 1000 give an
				// overflow of 100, so y becomes 800.
				point.y = Math.max(0, point.y - Math.max(0, bottomShell - windowHeight));
				shell.setLocation(point);
				// On deactivation the popup disposes itself later through asyncExec, unless the
				// widget carries MARK_SOURCE_SHELL from dragStart. Passing shell means a newer
				// popup opened in the meantime is not closed.
				final Listener asyncDisposeListener = new Listener() {
					public void handleEvent(Event event) {
						try {
							if(Boolean.TRUE.equals(event.widget.getData(
									MFCreationToolDragSourceListener.MARK_SOURCE_SHELL))) {
								return;
							}
							workbenchShell.getDisplay().asyncExec(new Runnable() {
								@Override public void run() {
									try {
										disposeLastShell(shell);
									} catch (Throwable exc)  {
										Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
									}
								}
							});
						} catch (Throwable exc)  {
							Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
						}
					}
				};
				shell.addListener(SWT.Deactivate, asyncDisposeListener);
				// Wheel events on the popup move focus to the scroll part.
				if(ACTIVATE_SCROLL_ON_MOUSE_WHEEL) {
					shell.addMouseWheelListener(new MouseWheelListener() {
						public void mouseScrolled(MouseEvent e) {
							try {
								toolEntriesScrollPart.setFocus();
							} catch (Throwable exc)  {
								Logs.logError(exc, MFUIPlugin.getDefault().getBundle());
							}
						}
					});
				}
				// Runs on both Hide and Close. Each step has its own try, so a failure in the
				// first does not skip releasing the region provider's regions.
				final Listener closeListener = new Listener() {
					public void handleEvent(Event event) {
						try {
							notifyShellClosed();
						} catch (Throwable e1) {
							Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
						}
						try {
							regionProvider.disposeRegions();
						} catch (Throwable e) {
							Logs.logError(e, MFUIPlugin.getDefault().getBundle());
						}
					}
				};

				shell.addListener(SWT.Hide, closeListener);

				shell.addListener(SWT.Close, closeListener);
				// Any key pressed or released in the popup closes it through keyPressed and
				// keyReleased.
				shell.addKeyListener(this);
				shell.setVisible(true);
				shell.setFocus();
			} catch (Throwable e1) {
				Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
			}
		}

		/**
		 * Closes the popup, makes the chosen sub-entry the button's current entry so the icon and
		 * tooltip follow it, then runs that entry's action.
		 */
		public final void performSubButton(ToolEntry toolEntry) {
			try {
				disposeLastShell();
				btn.currentToolEntryChanged(btn.currentAction.getToolEntry(), toolEntry);
				btn.currentAction.run();
			} catch (Throwable e1) {
				Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
			}
		}

		public final void disposeLastShell() {
			disposeLastShell(null);
		}

		/**
		 * The popup currently open, shared by all buttons. It is written only under MONITOR, in
		 * doOpenShell and doDisposeLastShell.
		 */
		static Shell lastShell;

		/**
		 * With a non-null preferredShell, only that exact shell is closed, and a different
		 * lastShell stays open.
		 */
		final void disposeLastShell(Shell preferredShell) {
			synchronized (MONITOR ) {
				doDisposeLastShell(preferredShell);
			}
		}

		private final void doDisposeLastShell(Shell preferredShell) {
			try {
				// A hidden or disposed popup is only forgotten, not disposed, so that lastShell is
				// clear for the next open.
				if(lastShell == null || lastShell.isDisposed() || !lastShell.isVisible()) {
					lastShell = null;
					return;
				}
				if(preferredShell != null && preferredShell != lastShell) {
					return;
				}
				if(MFDebugHelper.ENABLED && "".equals("x")) {
					Thread.sleep(10);
				}
				// Hiding first fires SWT.Hide, so the close listener releases the regions before
				// the shell is disposed.
				lastShell.setVisible(false);
				lastShell.dispose();
				lastShell = null;
			} catch (Throwable e1) {
				Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
			}
		}

		final void notifyShellClosed() {
		}

		/**
		 * SWITCH_ON_PROPERTY activates the current entry in the palette viewer, and
		 * SWITCH_OFF_PROPERTY closes the popup. Other properties are ignored.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			String property = event.getProperty();
			boolean switchOn = "SWITCH_ON_PROPERTY".equals(property);
			boolean switchOff = "SWITCH_OFF_PROPERTY".equals(property);

			if(switchOn) {
				PaletteViewer paletteViewer = (PaletteViewer)btn.getGraphEditor().getAdapter(PaletteViewer.class);
				paletteViewer.setActiveTool(btn.currentAction.getToolEntry());
			} else if(switchOff) {
				disposeLastShell();
			}
		}

		@Override
		protected AbstractGraphToolBarGenericButton getButton() {
			return btn;
		}

		/**
		 * Adds a small filled triangle near the top-right corner of buttons with children.
		 * Example: width 30 gives the points (25,2), (27,4) and (25,6).
		 */
		@Override
		public void paintControl(PaintEvent e) {
			super.paintControl(e);
			try {
				if(btn.hasChildren) {
					GC gc = e.gc;
					final Rectangle bounds = btn.getControl().getBounds();
					bounds.x = bounds.width - 5;
					bounds.y = 2;
					int[] tr = new int[] {bounds.x, bounds.y, bounds.x + 2, bounds.y + 2, bounds.x, bounds.y + 4};
					gc.setForeground(MFGraphEditor.TOOLBAR_BTN_SHADOW_COLOR_1);
					gc.setBackground(gc.getForeground());
					gc.fillPolygon(tr);
					gc.drawPolygon(tr);
				} 
			} catch (Throwable t) {
				MFGraphEditor.logPaintException(t);
			}
		}

		/**
		 * Key presses, key releases and traversals on the button or popup each close the popup.
		 */
		public void keyPressed(KeyEvent e) {
			disposeLastShell();
		}

		public void keyReleased(KeyEvent e) {
			disposeLastShell();
		}

		public void keyTraversed(TraverseEvent e) {
			disposeLastShell();
		}

		/**
		 * Filler cell for groups with fewer entries than the longest one. It paints the
		 * background, highlighted when highlightFlag is true, and the right and bottom separators
		 * 3 pixels from the edge.
		 */
		static final class GraphToolBarNullSubButton extends Composite {
			Boolean highlightFlag;
			final boolean hasGroupOnRightSide;
			final boolean hasGroupOnBottomSide;
			public GraphToolBarNullSubButton(final Composite parent, boolean isFirst, 
					final boolean hasGroupOnRightSide, final boolean hasGroupOnBottomSide) {
				super(parent, SWT.None);
				this.highlightFlag = isFirst;
				this.hasGroupOnRightSide = hasGroupOnRightSide;
				this.hasGroupOnBottomSide = hasGroupOnBottomSide;
				this.setFont(parent.getFont());
				this.addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent e) {
						try {
							doPaintControl(e);
						} catch (Throwable t) {
							MFGraphEditor.logPaintException(t);
						}
					}
					private void doPaintControl(PaintEvent e) {
						final GC gc = e.gc;
						final Rectangle bounds = getBounds();
						bounds.x = 0;
						bounds.y = 0;
						++bounds.width;
						++bounds.height;
						if(highlightFlag != null && highlightFlag) {
							gc.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_2);
						} else {
							gc.setBackground(parent.getBackground());
						}
						gc.fillRectangle(bounds);
						if(hasGroupOnRightSide) {
							GraphToolBarSeparator.drawSeparator(e.gc, new Point(bounds.width - 3, 0), bounds.height, true, true);
						}
						if(hasGroupOnBottomSide) {
							GraphToolBarSeparator.drawSeparator(e.gc, new Point(0, bounds.height - 3), bounds.width, false, true);
						}
					}
				});
			}
		}

		/**
		 * Clickable popup cell for one sub-entry, drawing its icon, optional label, separators and
		 * hover highlight. configureButton attaches the entry.
		 */
		static final class GraphToolBarEntrySubButton extends Composite {
			private static long cnt = 0;
			/**
			 * Per-instance number taken from a static counter and used in debug output.
			 */
			final long debugId = cnt++;
			Image img;
			String label;
			boolean isEnableLeftToolText;
			Boolean highlightFlag;
			final boolean hasGroupOnRightSide;
			final boolean hasGroupOnBottomSide;
			public GraphToolBarEntrySubButton(Composite parent, 
					boolean isFirst, 
					final Point leftButtonSize,
					boolean hasGroupOnRightSide, boolean hasGroupOnBottomSide) {
				super(parent, SWT.None);
				// The tooltip text comes from control data stored by setToolTipText. Missing data
				// gives an empty string.
				VirtualToolTip.setVirtualToolTip(this, new VirtualToolTip.ToolTipProvider() {
					@Override public String getToolTip(Control ctrl, Point pt) {
						Object obj = ctrl.getData(VirtualToolTip.ToolTipProvider.class.getName());
						if(obj == null) {
							obj = "";
						}
						return (String)obj;
					}
				});
				setFont(parent.getFont());
				this.highlightFlag = isFirst;
				final int charHeight = DialogUtils.convertHeightInCharsToPixels(this, 1);
				this.hasGroupOnRightSide = hasGroupOnRightSide;
				this.hasGroupOnBottomSide = hasGroupOnBottomSide;
				// Mouse enter highlights the cell and mouse exit clears it. A redraw happens only
				// when the flag actually flips, and a null flag is reset to isFirst.
				final Listener mouseListener = new Listener() {
					
					public void handleEvent(Event event) {
						try {
							final boolean oldFlag = highlightFlag != null && highlightFlag;
							if(highlightFlag == null) {
								highlightFlag = isFirst;
							} else {
								highlightFlag = SWT.MouseExit != event.type;
							}
							if(oldFlag != highlightFlag) {
								final Rectangle bounds = getBounds();
								redraw(0, 0, bounds.width, bounds.height, true);
								if("".equals("2")) {
									System.out.println(".handleEvent(" + debugId + "):" + event.type);
								}
							}
						} catch (Throwable e1) {
							Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
						}
					}
				};
				addListener(SWT.MouseExit, mouseListener);
				addListener(SWT.MouseEnter, mouseListener);
				addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent e) {
						try {
							doPaintControl(e);
						} catch (Throwable t) {
							MFGraphEditor.logPaintException(t);
						}
					}
					private void doPaintControl(PaintEvent e) {
						final GC gc = e.gc;
						final Rectangle bounds = getBounds();
						bounds.x = 0;
						bounds.y = 0;
						++bounds.width;
						++bounds.height;
						if(highlightFlag != null && highlightFlag) {
							gc.setBackground(MFGraphEditor.TOOLBAR_SUB_BTN_BG_COLOR_2);
						} else {
							gc.setBackground(parent.getBackground());
						}
						gc.fillRectangle(bounds);
						if(hasGroupOnRightSide) {
							GraphToolBarSeparator.drawSeparator(e.gc, new Point(bounds.width - 3, 0), bounds.height, true, true);
						}
						if(hasGroupOnBottomSide) {
							GraphToolBarSeparator.drawSeparator(e.gc, new Point(0, bounds.height - 3), bounds.width, false, true);
						}
						// The icon is centered in the left button area when labels are shown,
						// otherwise across the whole cell. Example: a 16-pixel image in a 24-pixel
						// area is drawn at x 4.
						if(img != null) {
							final Rectangle imgBounds = img.getBounds();
							final int availableWidth;
							if(isEnableLeftToolText) {
								availableWidth = leftButtonSize.x;
							} else {
								availableWidth = bounds.width;
							}
							gc.drawImage(img, 
									(availableWidth - imgBounds.width) / 2, 
									(bounds.height - imgBounds.height) / 2);
						}
						// The label starts right after the icon area and is vertically centered by
						// one character height. An optional shadow is drawn first, 1 pixel right
						// and 2 pixels down.
						if(StringUtils.isNotBlank(label)) {
							final Point pt = new Point(leftButtonSize.x, (bounds.height - charHeight) / 2);
							if(MFGraphEditor.TOOL_ENTRY_SHADOW_ENABLED) {
								gc.setForeground(e.display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
								gc.drawText(label, pt.x + 1, pt.y + 2);
							}
							gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
							gc.drawText(label, pt.x, pt.y, true);
						}
					}
				});
			}
			final void setImage(Image img) {
				this.img = img;
			}
			final void setText(String label) {
				this.label = label;
			}
			final void setEnableLeftToolText(boolean isEnableLeftToolText) {
				this.isEnableLeftToolText = isEnableLeftToolText;
			}
			/**
			 * Non-empty tooltips are stored as data for the virtual tooltip instead of the native
			 * one. An empty value is passed to SWT.
			 */
			@Override
			public void setToolTipText(String newToolTip) {
				if(StringUtils.isEmpty(newToolTip)) {
					super.setToolTipText(newToolTip);
					return;
				}
				setData(VirtualToolTip.ToolTipProvider.class.getName(), newToolTip);
			}
			/**
			 * Binds the sub-entry: a label only when left tool text is on, a tooltip from the
			 * description or else the label, then click handling. Creation entries run on click or
			 * drag through MFCreationToolDragSourceListener, and connection entries run on mouse
			 * down.
			 */
			final void configureButton(
					final ToolEntry subToolEntry, 
					final KeyListener keyListener,
					Image img,
					final MFGraphEditor graphEditor,
					final ISubToolEntryRunner subToolEntryRunner,
					int arc,
					final boolean isEnableLeftToolText
					) {
				addKeyListener(keyListener);
				setText(isEnableLeftToolText ? subToolEntry.getLabel() : "");
				setToolTipText(StringUtils.defaultIfEmpty(subToolEntry.getDescription(), subToolEntry.getLabel()));
				setEnableLeftToolText(isEnableLeftToolText);
				setImage(img);
				if(subToolEntry instanceof MFCreationToolEntry) {
					final MFCreationToolDragSourceListener lst;
					lst = new MFCreationToolDragSourceListener(graphEditor) {
						@Override protected void perform(ToolEntry subToolEntry, Object event) {
							subToolEntryRunner.performSubButton(subToolEntry);
						}
						@Override protected ToolEntry getToolEntry() {
							return subToolEntry;
						}
					};
					lst.addDragListener(this);
				} else
					if(subToolEntry instanceof MFConnectionCreationToolEntry) {
						addMouseListener(new MouseAdapter() {
							@Override public void mouseDown(MouseEvent e) {
								subToolEntryRunner.performSubButton(subToolEntry);
							}
						});
					}
				addCloseOnMouseExitListener(this, subToolEntryRunner, arc);
			}
		}

		/**
		 * Header cell for a family: background, optional right separator, and the label drawn 6
		 * pixels in and vertically centered, in the family font.
		 */
		static final class GraphToolBarFamilyHeader extends Composite {
			final boolean hasGroupOnRightSide;
			public GraphToolBarFamilyHeader(final Composite parent, final String label, boolean hasGroupOnRightSide) {
				super(parent, SWT.None);
				this.hasGroupOnRightSide = hasGroupOnRightSide;
				this.setFont(FontHelper.GRAPH_TOOL_BAR_FAMILY_FONT);
				final int charHeight = DialogUtils.convertHeightInCharsToPixels(this, 1);
				this.addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent e) {
						try {
							doPaintControl(e);
						} catch (Throwable t) {
							MFGraphEditor.logPaintException(t);
						}
					}
					private void doPaintControl(PaintEvent e) {
						final GC gc = e.gc;
						final Rectangle bounds = getBounds();
						bounds.x = 0;
						bounds.y = 0;
						++bounds.width;
						++bounds.height;
						gc.setBackground(parent.getBackground());
						gc.fillRectangle(bounds);
						if(hasGroupOnRightSide) {
							GraphToolBarSeparator.drawSeparator(e.gc, new Point(bounds.width - 3, 0), bounds.height, true, true);
						}

						if(StringUtils.isNotBlank(label)) {
							final Point pt = new Point(6, (bounds.height - charHeight) / 2);
							if(MFGraphEditor.TOOL_ENTRY_SHADOW_ENABLED) {
								gc.setForeground(e.display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
								gc.drawText(label, pt.x + 1, pt.y + 2);
							}
							gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
							gc.drawText(label, pt.x, pt.y, true);
						}
					}
				});
			}
		}
	}

	/**
	 * Connects a control to GEF creation. A drag hands the creation tool to
	 * GraphicalViewerTransfer, while a click (down, then up on the same control) or a finished
	 * drag calls perform.
	 */
	abstract static class MFCreationToolDragSourceListener implements DragSourceListener {

		/**
		 * dragStart sets this on the active shell so that the popup's Deactivate listener ignores
		 * that shell.
		 */
		private static final String MARK_SOURCE_SHELL = "MARK_SOURCE_SHELL";
		
		private final MFGraphEditor graphEditor;

		private ToolEntry lastToolEntry;
		private IMFCreationTool creationTool;

		public MFCreationToolDragSourceListener(MFGraphEditor graphEditor) {
			this.graphEditor = graphEditor;
		}

		/**
		 * Creates a tool only when getToolEntry returns a different entry than last time, so
		 * repeated calls reuse one tool. A null entry on the first call yields no tool.
		 */
		protected final IMFCreationTool getCreationTool() {
			final ToolEntry newToolEntry = getToolEntry();
			if(newToolEntry != lastToolEntry) {
				creationTool = (IMFCreationTool)newToolEntry.createTool();
				lastToolEntry = newToolEntry;
			}
			return creationTool;
		}

		protected abstract ToolEntry getToolEntry();

		/**
		 * Publishes the tool on the shared transfer, marks the active shell and moves focus to the
		 * workbench shell. Without a tool, nothing happens.
		 */
		public final void dragStart(DragSourceEvent event) {
			try {
				final IMFCreationTool creationTool = getCreationTool();
				if(creationTool == null) {
					return;
				}
				GraphicalViewerTransfer.INSTANCE.setCreationTool(creationTool);
				// Mark the source shell so that the popup shell's deactivation
				//  listener ignores it
				final Shell workbenchShell = Workbenches.getActiveShell();
				event.display.getActiveShell().setData(MARK_SOURCE_SHELL, Boolean.TRUE);
				workbenchShell.setFocus();
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}

		public final void dragSetData(DragSourceEvent event) {
			event.data = GraphicalViewerTransfer.INSTANCE.getCreationTool();
		}

		/**
		 * Clears the shared tool and performs the entry, then resets the palette's active tool
		 * when the creation tool reports unloadWhenFinished2.
		 */
		public final void dragFinished(DragSourceEvent event) {
			try {
				GraphicalViewerTransfer.INSTANCE.setCreationTool(null);
				_perform(getToolEntry(), event);
				final IMFCreationTool creationTool = getCreationTool();
				if(creationTool != null && creationTool.unloadWhenFinished2()) {
					PaletteViewer paletteViewer = (PaletteViewer)graphEditor.getAdapter(PaletteViewer.class);
					paletteViewer.setActiveTool(null);
				}
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}

		/**
		 * The DragSource, move-only and using GraphicalViewerTransfer, is added only when enabled.
		 * The click listener is added in either case.
		 */
		public final void addDragListener(Control control) {
			try {
				if(enableDragSourceListener()) {
					DragSource dragSource = new DragSource(control,
							DND.DROP_MOVE);
					dragSource.setTransfer(new Transfer[] {GraphicalViewerTransfer.INSTANCE});
					dragSource.addDragListener(this);
				}
				final Listener mouseListener = new org.eclipse.swt.widgets.Listener() {
					private boolean downProcessed;

					// MouseUp performs only after a MouseDown on this control, and the flag is
					// reset in finally even if perform throws.
					public void handleEvent(Event event) {
						switch (event.type) {
						case SWT.MouseDown:
							downProcessed = true;
							break;
						case SWT.MouseUp: {
							if(!downProcessed) {
								break;
							}
							try {
								_perform(getToolEntry(), event);

							} finally {
								downProcessed = false;
							}
							break;
						}
						}

					}
				};

				control.addListener(SWT.MouseDown, mouseListener);
				control.addListener(SWT.MouseUp, mouseListener);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}

		protected boolean enableDragSourceListener() {
			return !DISABLE_DRAG_N_DROP_FROM_PALETTE;
		}

		/**
		 * Exceptions from perform are logged instead of reaching the caller.
		 */
		final void _perform(ToolEntry toolEntry, Object event) {
			try {
				perform(toolEntry, event);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}
		protected abstract void perform(ToolEntry toolEntry, Object event);
	}

	static {
		// Set here and read when drag listeners decide whether to create a DragSource.
		DISABLE_DRAG_N_DROP_FROM_PALETTE = "".equals("");
	}
}
