/*
 * Hosts a multi-page graphical editor whose tabs are MFGraphEditor instances, each showing one
 * element of a model loaded from the editor input. init obtains the root model and binds the
 * editor to that model's edit domain and command stack. The model is one already loaded, one
 * freshly read, or a placeholder when loading fails, is cancelled or the input is not a workspace
 * file. createPages then builds one graph editor per EditorInfo from the subclass and restores
 * per-tab scroll and zoom saved in a file marker at close. Model change events rebuild the tabs by
 * diffing old and new EditorInfo lists, while workspace, breakpoint and part listeners refresh the
 * warning, breakpoint and bookmark layers of every graph viewer on the display thread. Read-only,
 * dirty and save behaviour follow from the placeholder flag and the creation pre-check.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.MFCommandStack;
import com.cyderex.commons.mf.ui.MFMemoryLeakChecker;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.CopyAction;
import com.cyderex.commons.mf.ui.actions.ExportDiagramImageAction;
import com.cyderex.commons.mf.ui.actions.MFPrintAction;
import com.cyderex.commons.mf.ui.actions.ToolBarPaletteToolEntryAction;
import com.cyderex.commons.mf.ui.commands.GraphPostUpdater;
import com.cyderex.commons.mf.ui.contributors.IMFMultiEditorContributor;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;
import com.cyderex.commons.mf.ui.views.MFAerialView;
import com.cyderex.commons.mf.ui.views.properties.tabbed.IMFTabbedPropertySheetSelectionConverter;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.IBreakpointsListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.parts.GraphicalEditorWithPalette;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * Subclasses supply the model id, the list of pages, helpers and actions, while this class drives
 * loading, page creation, layer refreshes, saving and disposal. Several subclass hooks are called
 * while this class is still being constructed.
 */
public abstract class MFMultiEditor extends MultiPageEditorPart implements IMFEditorPart, CommandStackListener, IMFElementChangedListener, ITabbedPropertySheetPageContributor, IGotoMarker, INavigationLocationProvider, MFSelectionValidatorManager.IMFSelectionValidator, IUpdatableTitleEditor, IBreakpointManagerListener {
   /**
    * Same text the loading and page-creation runnables use as the InterruptedException message on
    * user cancel, so on a cancelled load it also becomes the placeholder model's message.
    */
   public static final String EDITOR_OPENING_CANCELED = "Opening was canceled by the user.";
   public static final boolean ENABLE_DEVEL_RESERVED_ACTIONS = false;
   public static final boolean ENABLE_BASE_SYSOUT_FOR_MULTIFILE = false;
   /**
    * Marker type under which the per-tab view state is stored on the model file; the lookup and
    * the write both spell the same string out literally.
    */
   private static final String MARKER_CLIENT_AREA_INFO = "com.cyderex.commons.mf.ui.clientAreaInfo";
   /**
    * Root model shown by all pages; replaced only through setInputModel, which keeps the
    * placeholder flag and the updater listener consistent with it.
    */
   private IMFRootElement inputModel;
   /**
    * True when inputModel is a placeholder built after a failed, cancelled or non-file load rather
    * than the model read from the file. It makes the editor read-only and keeps it out of the
    * working-editor registry.
    */
   private boolean fIsFakeInputModel;
   /**
    * Non-null only when SpecialPreLoadingHandler.build recognised the input in init; the editor
    * then shows a placeholder model and the handler runs later on the display thread.
    */
   private SpecialPreLoadingHandler fSpecialPreLoadingHandler;
   /**
    * Edit domain registered for inputModel; getCommandStack reads through it, so the stack is null
    * until init has set this field.
    */
   private EditDomain inputEditDomain;
   private ClipboardManager clipboardManager;
   private MFMultiContentOutlinePage contentOutlinePage;
   private MFAerialView aerialView;
   /**
    * Descriptors of the open pages, kept index-aligned with the tabs: entries whose editor cannot
    * be created are removed, and elementChanged looks entries up by page index.
    */
   private List<EditorInfo> editorInfos;
   /**
    * Listener supplied by createPartListener; several methods first check whether it also
    * implements the save, outline or file-change interfaces before notifying it.
    */
   private IPartListener2 partListener;
   /**
    * Listener created in init that reacts only to this editor's own activation and closing.
    */
   private IPartListener2 clientAreaPartListener;
   /**
    * Makes isDirty report true even with a clean command stack; set in init when the pre-checker
    * says the file needs saving, cleared at the start of every save.
    */
   private boolean forceDirty = false;
   /**
    * Set in init when the creation pre-checker's check returns false; isReadOnlyEditor then
    * reports true for the rest of the editor's life.
    */
   private boolean forceReadOnly = false;
   private ErrorTickUpdater errorTickUpdater;
   /**
    * Both fields are initialised from overridable factory methods before the constructor body
    * runs, so subclass implementations execute before the subclass's own fields are assigned.
    */
   private final MFNavigationLocationProvider multiEditorNavigationLocationProvider = createMFNavigationLocationProvider();
   private final IMFDebugLocationManager debugLocationManager = fCreateMFDebugLocationManager();

   private final IModelCreationPreChecker modelCreationPreChecker;
   /**
    * Shared by every editor instance and created by the first checkMemoryLeak call, using that
    * editor's model id and contributor id.
    */
   private static MFMemoryLeakChecker MEMORY_LEAK_CHECKER;
   /**
    * Lazily filled cache of the contributor's palette action descriptors; see
    * getToolBarPaletteActionInfoList.
    */
   private List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> toolBarPaletteActionInfo;
   /**
    * XPath of the graph editor element of the tab that was active after the last page change. It
    * finds the editor whose viewport cache must be updated before switching away or closing.
    */
   private String lastGraphEditorPath;
   /**
    * Latest warning data computed by MFWarningLayerHelper for this editor; warning layers read it
    * when their refresh runnables execute.
    */
   private MFWarningLayerHelper.MFWarningLayerInfoSet warningLayerInfoSet;
   /**
    * Latest debug location data from the debug location manager, or null without a manager;
    * re-read before breakpoint layers are reloaded.
    */
   private MFDebugLocationLayer.MFDebugLocationLayerInfoSet debugLocationLayerInfoSet;
   private IResourceChangeListener warningResourceChangeListener;
   /**
    * Package-visible gate for the workspace listener: when false, resource changes do not trigger
    * a warning layer refresh. It is switched off on close and on dispose.
    */
   boolean enableApplyGraphEditorWarningChanges = false;
   private IBreakpointsListener breakpointsListener;
   /**
    * Gate for breakpoint notifications; its setter refreshes breakpoint layers whenever the value
    * actually flips.
    */
   private boolean enableApplyGraphEditorBreakpointChanges = false;
   private final MFMultiEditorClipboardHelper multiEditorClipboardHelper = createMFMultiEditorClipboardHelper();
   /**
    * Cached unmodifiable list of the page editors. It is reset to null whenever a page is added or
    * a tab is disposed, and rebuilt on the next getGraphEditorList call.
    */
   private List<MFGraphEditor> fEditors;
   /**
    * Listener moved from the old model's updater to the new one each time the input model changes.
    */
   private final GraphPostUpdater fGraphPostUpdater = new GraphPostUpdater(this);
   private final IMFMultiEditorHelper multiEditorHelper = createMFMultiEditorHelper();
   /**
    * Set in the finally block of dispose, so it becomes true even when part of the disposal
    * throws.
    */
   private boolean disposed = false;
   /**
    * File of the last file input passed to setInput; kept unchanged when a later input is not a
    * file.
    */
   private IFile modelFile;
   /**
    * Projects referenced by the saved model when last checked; null for placeholder models or
    * inaccessible files.
    */
   private IProject[] fReferencedProjects;
   /**
    * Off by default, which makes checkReferencedProjects return at once unless
    * setCheckReferencedProjectsEnabled(true) was called.
    */
   @Deprecated
   private boolean checkReferencedProjectsEnabled = false;

   /**
    * Registers the workspace, breakpoint-manager and breakpoint listeners at construction time;
    * dispose removes each of them again. Turning the breakpoint gate on triggers a first
    * breakpoint layer refresh, which returns at once without a debug location manager and logs any
    * failure.
    */
   public MFMultiEditor() {
      setEnableApplyGraphEditorWarningChanges(true);
      setEnableApplyGraphEditorBreakpointChanges(true);
      // Called from the constructor, before the subclass constructor body has run.
      modelCreationPreChecker = getModelCreationPreChecker();
      contentOutlinePage = new MFMultiContentOutlinePage();
      // Title image updater that prefers an image from the editor helper and falls back to the
      // default image when the helper is missing or returns null.
      errorTickUpdater = new ErrorTickUpdater(this) {

         protected Image getBaseImage(ImageDescriptor imageDesc, IFile file) {
            Image img = null;

            if (MFMultiEditor.this.multiEditorHelper != null) {
               img = MFMultiEditor.this.multiEditorHelper.getEditorTitleImage(imageDesc, file);
            }
            if (img != null) {
               return img;
            }
            return super.getBaseImage(imageDesc, file);
         }
      };

      // refreshes the warning layers when workspace resources (and their markers) change
      warningResourceChangeListener = new IResourceChangeListener() {
         // Workspace notifications can arrive on any thread, so the refresh is posted to the
         // display thread; the gate is checked on the notifying thread before posting.
         public void resourceChanged(IResourceChangeEvent event) {
            if (!MFMultiEditor.this.enableApplyGraphEditorWarningChanges) {
               return;
            }
            Display.getDefault().asyncExec(new Runnable() {
               public void run() {
                  MFMultiEditor.this.refreshWarningsLayersVisibility();
               }
            });
         }
      };
      // POST_CHANGE events are delivered after a workspace change has completed, with markers
      // already updated.
      ResourcesPlugin.getWorkspace().addResourceChangeListener(warningResourceChangeListener, IResourceChangeEvent.POST_CHANGE);
      // Makes breakpointManagerEnablementChanged fire when breakpoints are globally enabled or
      // disabled.
      DebugPlugin.getDefault().getBreakpointManager().addBreakpointManagerListener(this);
      breakpointsListener = new IBreakpointsListener() {

         // Collects, into a set so duplicates collapse, the edit parts of this editor that the
         // debug location manager maps each breakpoint to. Returns an empty set when there are no
         // breakpoints or no manager.
         private Collection<GraphicalEditPart> extractEditParts(IBreakpoint[] breakpoints) {
            Collection<GraphicalEditPart> editParts = new HashSet<GraphicalEditPart>();
            IMFDebugLocationManager debugLocationManager = MFMultiEditor.this.getDebugLocationManager();
            if (breakpoints != null && debugLocationManager != null) {
               IBreakpoint[] breakpoints1 = breakpoints;
               int length = breakpoints.length;

               for(int i = 0; i < length; ++i) {
                  IBreakpoint breakpoint = breakpoints1[i];
                  Collection<GraphicalEditPart> breakpointEditParts = debugLocationManager.extractEditParts(breakpoint, MFMultiEditor.this);
                  if (breakpointEditParts != null && !breakpointEditParts.isEmpty()) {
                     editParts.addAll(breakpointEditParts);
                  }
               }

               return editParts;
            } else {
               return editParts;
            }
         }

         // Added breakpoints add figures (true), removed ones remove them (false), and changed
         // ones pass null, which reloads the affected layers without adding or removing figures.
         public void breakpointsAdded(IBreakpoint[] breakpoints) {
            this.performBreakpointsChanged(breakpoints, true);
         }

         public void breakpointsRemoved(IBreakpoint[] breakpoints, IMarkerDelta[] deltas) {
            this.performBreakpointsChanged(breakpoints, false);
         }

         public void breakpointsChanged(IBreakpoint[] breakpoints, IMarkerDelta[] deltas) {
            this.performBreakpointsChanged(breakpoints, (Boolean)null);
         }

         // Skipped entirely while the gate is off. Edit parts are looked up and grouped on the
         // display thread, then the debug info set is re-read. Figures are added or removed unless
         // visible is null, and each affected layer is reloaded. Nothing happens for non-file
         // inputs, since the map then stays empty.
         private void performBreakpointsChanged(IBreakpoint[] breakpoints, Boolean visible) {
            if (MFMultiEditor.this.enableApplyGraphEditorBreakpointChanges) {
               try {
                  final Map<MFDebugLocationLayer, Collection<GraphicalEditPart>> editPartsByDebugLayer = new HashMap<MFDebugLocationLayer, Collection<GraphicalEditPart>>();
                  final Collection<GraphicalEditPart> editParts = new HashSet<GraphicalEditPart>();
                  if (MFMultiEditor.this.getEditorInput() instanceof IFileEditorInput) {

                     // syncExec blocks until the grouping is done, so the map can be read right
                     // after; failures inside are only logged and may leave the map partly filled.
                     Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                           try {
                              editParts.addAll(extractEditParts(breakpoints));
                              process(editPartsByDebugLayer, editParts);
                           } catch (Throwable e) {
                              Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                           }

                        }
                     });
                  }

                  // Example: one breakpoint whose edit part sits in a viewer with two breakpoint
                  // layers gives two map entries, each holding that edit part, and both layers are
                  // reloaded.
                  if (!editPartsByDebugLayer.isEmpty()) {
                     MFMultiEditor.this.retrieveDebugLocationLayerInfoSet();
                     if (visible != null) {
                        MFMultiEditor.this.updateDebugLocationLayer(editPartsByDebugLayer, visible);
                     }

                     List<MFDebugLocationLayer> breakpointLayerToReload = new ArrayList<MFDebugLocationLayer>(editPartsByDebugLayer.keySet());
                     MFMultiEditor.this.refreshDebugLocationLayerInfoSet(breakpointLayerToReload);
                  }
               } catch (Throwable e) {
                  Logs.logError(e, MFUIPlugin.getDefault().getBundle());
               }

            }
         }

         // Groups each edit part under every breakpoint layer of its own viewer; the viewer must
         // be an MFScrollingGraphicalViewer, and parts no longer attached to a viewer are skipped.
         private final void process(Map<MFDebugLocationLayer, Collection<GraphicalEditPart>> editPartsByDebugLayer, Collection<GraphicalEditPart> editParts) {
            if (editParts != null && !editParts.isEmpty()) {
               Iterator editPartIterator = editParts.iterator();

               while(editPartIterator.hasNext()) {
                  GraphicalEditPart grEditPart = (GraphicalEditPart)editPartIterator.next();
                  MFScrollingGraphicalViewer scrollingGraphicalViewer = (MFScrollingGraphicalViewer)grEditPart.getViewer();
                  if (scrollingGraphicalViewer != null) {
                     Iterator layerIterator = scrollingGraphicalViewer.getBreakpointLayers().iterator();

                     while(layerIterator.hasNext()) {
                        MFDebugLocationLayer breakpointLayer = (MFDebugLocationLayer)layerIterator.next();
                        Collection<GraphicalEditPart> set = editPartsByDebugLayer.get(breakpointLayer);
                        if (set == null) {
                           set = new HashSet<GraphicalEditPart>();
                           editPartsByDebugLayer.put(breakpointLayer, set);
                        }

                        set.add(grEditPart);
                     }
                  }
               }
            }
         }
      };
      DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(breakpointsListener);
      MFMultiEditorListenerManager.INSTANCE.notifyMultiEditorCreated(this);
   }

   private final void setEnableApplyGraphEditorWarningChanges(boolean enableApplyGraphEditorWarningChanges) {
      this.enableApplyGraphEditorWarningChanges = enableApplyGraphEditorWarningChanges;

   }

   /**
    * Runs synchronously on the display thread, so layer visibility follows the new enablement
    * before this notification returns; needsToBeVisible reads the same enablement.
    */
   @Override
   public final void breakpointManagerEnablementChanged(boolean enabled) {
      if (!enableApplyGraphEditorBreakpointChanges)
         return;

      Display.getDefault().syncExec(new Runnable() {
         @Override
         public void run() {
            try {
               refreshBreakpointsLayersVisibility();
            } catch (Throwable e) {
               Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            }
         }
      });
   }
   /**
    * Refreshes only on an actual change: the constructor's false-to-true switch and dispose's
    * true-to-false switch each trigger one refresh, while repeated calls with the same value do
    * nothing.
    */
   private final void setEnableApplyGraphEditorBreakpointChanges(boolean enableApplyGraphEditorBreakpointChanges) {
      boolean old = this.enableApplyGraphEditorBreakpointChanges;
      this.enableApplyGraphEditorBreakpointChanges = enableApplyGraphEditorBreakpointChanges;
      if (old != enableApplyGraphEditorBreakpointChanges) {
         refreshBreakpointsLayersVisibility();
      }
   }

   /**
    * Looks up the persister registered for the model id; a missing registration fails with an
    * assertion error naming the model id instead of returning null.
    */
   public final IModelPersister getModelPersister() {
      String modelId = this.getModelId();
      IModelPersister modelPersister = MFRegistry.getModelPersister(this.getModelId());
      Assert.isNotNull(modelPersister, new StringBuilder(String.valueOf(IModelPersister.class.getSimpleName())).append(" not found for model ").append(modelId).toString());
      return modelPersister;
   }

   /**
    * Save processor registered in MFRegistry for this editor's model id.
    */
   private final IMFSaveProcessor getSaveProcessor() {
      return MFRegistry.getSaveProcessor(getModelId());
   }

   /**
    * Returns the id of the model edited by this editor.
    * 
    * @return the model id
    */
   public abstract String getModelId();

   protected abstract IMFResourceProvider getResourceProvider();

   protected abstract IPartListener2 createPartListener();

   protected abstract IModelCreationPreChecker getModelCreationPreChecker();

   public abstract Set<String> getDisableSelectRevealPartIds();

   protected abstract MFMultiEditorContributor getEditorContributor();

   /**
    * Clears the file-changed state kept by the part listener when that listener is an
    * AbstractMFEditorPartListener; called after each save.
    */
   public final void resetFileChanged() {
      if (partListener instanceof AbstractMFEditorPartListener) {
         ((AbstractMFEditorPartListener)partListener).resetFileChanged();
      }

   }

   /**
    * Decides whether loading and page creation run inside a cancelable progress dialog or directly
    * on the calling thread; defaults to false.
    */
   private boolean loadingProgressBarRequired;

   /**
    * In tests mode the dialog is never used. While the workbench is starting or closing the method
    * returns without touching the field, which then keeps its default of false. Otherwise the
    * helper decides from the file, and any failure falls back to false.
    */
   private void computeLoadingProgressBarRequired(IFile file) {
      if (RunningMode.isTestsMode()) {
         loadingProgressBarRequired = false;
      } else {
         try {
            IWorkbench workbench = Preconditions.checkNotNull(this.getSite().getWorkbenchWindow().getWorkbench());
            if (workbench.isStarting())
               return;
            if (workbench.isClosing())
               return;

            loadingProgressBarRequired = multiEditorHelper.computeLoadingProgressBarRequired(file);
         } catch (Throwable e) {
            loadingProgressBarRequired = false;
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
         }
     }
   }

   public final SpecialPreLoadingHandler getSpecialPreLoadingHandler() {
      return fSpecialPreLoadingHandler;
   }

   /**
    * Initializes an editor part.
    * 
    * @param site
    *           the editor site
    * @param input
    *           the editor input
    * @throws PartInitException
    *            if the initialization fails
    */
   public final void init(IEditorSite site, IEditorInput input) throws PartInitException {
      // Runs the plugin initializers and then every registered multi-editor contributor's preInit
      // before the site and input are stored on this part.
      MFUIPlugin.getDefault().runInitializers();
      Iterator contributorIterator = MFUIPlugin.getMFUIContributorsByType(IMFMultiEditorContributor.class).iterator();

      while(contributorIterator.hasNext()) {
         IMFMultiEditorContributor contributor = (IMFMultiEditorContributor)contributorIterator.next();
         contributor.preInit(site, input);
      }

      // The superclass init stores the site and calls setInput, which sets modelFile;
      // setInputModel below relies on it to read the referenced projects.
      super.init(site, input);
      IPartService partService = site.getWorkbenchWindow().getPartService();
      // Reacts only to events for this editor's own part, which getFile enforces by returning null
      // for any other part or for a non-file input.
      this.clientAreaPartListener = new IPartListener2() {
         // The first activation refreshes all layers and notifies the helper; later activations
         // check the referenced projects instead.
         private boolean openedConsumed = false;

         private final IFile getFile(IWorkbenchPartReference partRef) {
            try {
               IWorkbenchPart editorPart = partRef.getPart(false);
               if (editorPart != MFMultiEditor.this) return null;
               if (!(MFMultiEditor.this.getEditorInput() instanceof IFileEditorInput)) return null;

               IFileEditorInput editorInput = (IFileEditorInput)MFMultiEditor.this.getEditorInput();
               return editorInput.getFile();
             } catch (Throwable e) {
                Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                return null;
             }
         }

         // Every activation of a file editor tells a save-listening part listener which project is
         // opening, even when the rest of the handling is skipped.
         public void partActivated(IWorkbenchPartReference partRef) {
            IFile file = null;

            try {
               file = this.getFile(partRef);
               if (file != null && MFMultiEditor.this.partListener instanceof IMFMultiEditorSaveListener) {
                  IProject project = file.getProject();
                  ((IMFMultiEditorSaveListener)MFMultiEditor.this.partListener).opening(project);
               }
            } catch (Throwable e) {
               Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            }

            if (file == null) {
               return;
            } else {

               try {

                  if (!this.openedConsumed) {

                     if (MFUIDebug.BUG_3944.isEnabled()) {
                        MFUIDebug.BUG_3944.debug(MFMultiEditor.this.getClass() + ".partActivated %s", new Object[] { file });

                     }

                     MFMultiEditor.this.refreshWarningsLayersVisibility();
                     MFMultiEditor.this.refreshBreakpointsLayersVisibility();
                     MFMultiEditor.this.refreshCustomBookmarkLayersVisibility((IMFEditorRefreshStrategy)null, (IMFElement)null, (MFElementChangedEvent)null);


                     if (MFMultiEditor.this.multiEditorHelper != null) {
                        MFMultiEditor.this.multiEditorHelper.openedEditor(MFMultiEditor.this);
                     }

                     this.openedConsumed = true;
                } else if (!file.isSynchronized(0)) {
                   // Depth 0 (IResource.DEPTH_ZERO) checks only the file itself; an out-of-sync
                   // file skips the referenced-project check and is logged.
                   Logs.logError(new StringBuilder("Cannot check referenced projects due to out of sync file. ").append(file).toString());
                } else {
                   MFMultiEditor.this.checkReferencedProjects(file);
                }
               } catch (Throwable e) {
                 Logs.logError(e, MFUIPlugin.getDefault().getBundle());
               }
            }

         }

         public void partBroughtToTop(IWorkbenchPartReference partRef) {
         }

         // Closing can happen only once: a second close notification for this part fails the state
         // check. The layer gates are switched off first so later workspace or breakpoint events
         // leave the closing viewers alone, then tab view state and connection filters are saved
         // before listeners are told.
         public void partClosed(IWorkbenchPartReference partRef) {
            if (partRef.getPart(false) == MFMultiEditor.this) {
               Preconditions.checkState(!MFMultiEditor.this.closing);
               MFMultiEditor.this.closing = true;
               MFMultiEditor.this.setEnableApplyGraphEditorBreakpointChanges(false);
               MFMultiEditor.this.setEnableApplyGraphEditorWarningChanges(false);
               MFMultiEditor.this.saveMarkerClientAreaInfo();

               try {
                  AlphaConnectionFilterMarkerManager.saveFilters(MFMultiEditor.this);
               } catch (Throwable e) {
                  Logs.logError(e, MFUIPlugin.getDefault().getBundle());
               }

               MFMultiEditorListenerManager.INSTANCE.notifyMultiEditorClosed(MFMultiEditor.this);
            }

         }

         public void partDeactivated(IWorkbenchPartReference partRef) {
         }

         public void partHidden(IWorkbenchPartReference partRef) {
         }

         public void partInputChanged(IWorkbenchPartReference partRef) {
         }

         public void partOpened(IWorkbenchPartReference partRef) {
         }

         public void partVisible(IWorkbenchPartReference partRef) {

         }
      };
      // The client-area listener is added before the subclass listener, and both are removed in
      // dispose.
      partService.addPartListener(this.clientAreaPartListener);
      this.partListener = this.createPartListener();
      if (this.partListener != null) {
         partService.addPartListener(this.partListener);
      }

      IMFRootElement inputModel = null;

      try {
         // The title comes from the helper and is set before the model is loaded, so it is shown
         // even if loading fails.
         this.setPartName(multiEditorHelper.getModelTitle(input));

         IFileEditorInput fileEditorInput = null;

         // Special inputs get a placeholder model carrying an informational message; the handler's
         // own work is posted to run after init returns, and sample inputs skip it in tests mode.
         this.fSpecialPreLoadingHandler = SpecialPreLoadingHandler.build(input, this.getModelId());
         if (this.fSpecialPreLoadingHandler != null) {
            Displays.getDisplay().asyncExec(new Runnable() {
               public void run() {
                  try {
                     if (MFMultiEditor.this.fSpecialPreLoadingHandler.isSample() && RunningMode.isTestsMode()) {
                        return;
                     }

                     MFMultiEditor.this.fSpecialPreLoadingHandler.manage(MFMultiEditor.this);
                  } catch (Throwable exception) {
                     Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
                  }

               }
            });
            IMFModelConverter.ModelConverterException modelConverterException = DefaultModelConverterExceptionHandler.getDefaultModelConverterException(this.fSpecialPreLoadingHandler.getMessage(), null, this.fSpecialPreLoadingHandler.getProject(), DefaultModelConverterExceptionHandler.Type.INFO);
            inputModel = MFUIPlugin.getFakeProjectElementWithExceptionHandler(this.getModelId(), modelConverterException);
            MFUIPlugin.getDefault().createEditDomain(inputModel);
            this.setInputModel(inputModel, true);
         } else if (input instanceof IFileEditorInput) {
           fileEditorInput = (IFileEditorInput)input;
            final IFile file = fileEditorInput.getFile();
            this.computeLoadingProgressBarRequired(file);
            inputModel = MFPlugin.getDefault().getModel(file);
            boolean isFakeInputModel = false;
            if (inputModel == null) {
               // Remembers that this editor caused the model to be loaded, so dispose unregisters
               // whatever model is then registered for the file.
               this.ensureNoModelForFile = file;
               // One-element array so the anonymous runnable can hand the loaded model back to
               // this method.
               final IMFRootElement[] inputModelHolder = new IMFRootElement[1];

               try {
                  // The work is split into two equal halves: version and pre-checks, then reading
                  // the model. A cancel between steps returns quietly and the finally block turns
                  // it into an InterruptedException.
                  IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
                     public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        monitor.beginTask("", 1);
                        SubMonitor sub = SubMonitor.convert(monitor, 2);
                        sub.setTaskName("Opening editor");

                        try {
                           SubMonitor checkingSubMonitor = sub.newChild(1);

                           try {
                              // Throws a ModelConverterException when the project nature or the
                              // file's model version is unsupported; that exception later becomes
                              // a placeholder model rather than an open failure.
                              MFMultiEditor.preCheckModelVersion(file, getModelId(), modelCreationPreChecker);
                              try {
                                 if (modelCreationPreChecker != null) {
                                    // A failed pre-check does not stop loading; it only makes the
                                    // editor read-only.
                                    MFMultiEditor.this.forceReadOnly = !modelCreationPreChecker.check(file, getModelId(), getSite(), checkingSubMonitor);
                                 }
                              } catch (IMFModelConverter.ModelConverterException e) {
                                 // Converter exceptions pass through unchanged so they can become
                                 // placeholders; other MFExceptions become a PartInitException
                                 // with a cancel status, and runtime exceptions are logged with
                                 // the file before being rethrown. The enclosing catch wraps every
                                 // failure in InvocationTargetException unless the user cancelled.
                                 throw e;
                              } catch (MFException e) {
                                 // The message carries the file's local path when a file is known.
                                 throw new PartInitException(new Status(IStatus.CANCEL, "com.cyderex.commons.mf.ui", 0, new StringBuilder(String.valueOf(e.getLocalizedMessage())).append(file != null ? new StringBuilder(" file=").append(file.getLocation().toFile()).toString() : "").toString(), e));
                              } catch (RuntimeException e) {
                                 Logs.logError(e, new StringBuilder("Error init ").append(file).toString(), MFUIPlugin.getDefault().getBundle());
                                 throw e;
                              }
                           } catch (Throwable e) {
                              if (monitor.isCanceled()) {
                                 return;
                              }

                              throw new InvocationTargetException(e);
                           } finally {
                              checkingSubMonitor.done();
                           }

                           if (monitor.isCanceled()) {
                              return;
                           }

                           SubMonitor readingSubMonitor = sub.newChild(1);
                           IMFRootElement temp = null;

                           try {
                              temp = MFUIPlugin.getDefault().createModel(file, getModelId(), true, readingSubMonitor);
                           } catch (Throwable e) {
                              if (monitor.isCanceled()) {
                                 return;
                              }

                              throw new InvocationTargetException(e);
                           } finally {
                              readingSubMonitor.done();
                           }

                           if (monitor.isCanceled()) {
                              return;
                           }

                           inputModelHolder[0] = temp;
                        } finally {
                           // Runs also after a quiet return from a cancel check, so a cancelled
                           // load always ends as an InterruptedException with the
                           // EDITOR_OPENING_CANCELED text.
                           monitor.done();
                           if (monitor.isCanceled()) {
                              throw new InterruptedException("Opening was canceled by the user.");
                           }

                        }

                     }
                  };
                  // With the dialog, run(true, true) executes the runnable on a separate thread
                  // and lets the user cancel; without it the runnable runs on the calling thread
                  // with a monitor that never reports cancellation.
                  if (this.loadingProgressBarRequired) {
                     (new ProgressMonitorDialog(this.getSite().getShell())).run(true, true, runnableWithProgress);
                  } else {
                     runnableWithProgress.run(new NullProgressMonitor());
                  }
               } catch (InvocationTargetException e) {
                 // Turns loading failures into either an error or a placeholder. An out-of-sync
                 // project (depth 2, IResource.DEPTH_INFINITE) replaces the cause with an
                 // out-of-sync converter exception. An MFException wrapping a converter exception
                 // is unwrapped when it names a handler, and otherwise reduced to a plain
                 // MFException without stack. Any other cause is rethrown and becomes a
                 // PartInitException through the outer catches.
                 InvocationTargetException ite = e;
                  Throwable cause = ite.getCause();
                  try {
                     IProject prj = file.getProject();
                     if (!prj.isSynchronized(2)) {
                        cause = OutOfSyncModelConverterExceptionHandler.createModelConverterException("This project is out of sync with the file system.", prj);
                     }
                  } catch (Throwable exception) {
                     Logs.logError(exception, "Unexpected exception", MFUIPlugin.getDefault().getBundle());
                  }

                  if (cause instanceof MFException) {
                     Throwable innerCause = cause.getCause();
                     if (innerCause instanceof IMFModelConverter.ModelConverterException) {
                        if (!Strings.isNullOrEmpty(((IMFModelConverter.ModelConverterException)innerCause).getExceptionHandler())) {
                           cause = innerCause;
                        } else {
                           cause = new MFException(innerCause.getLocalizedMessage());
                           cause.setStackTrace(new StackTraceElement[0]);
                        }
                     }
                  }

                  if (!(cause instanceof IMFModelConverter.ModelConverterException)) {
                     if (cause instanceof CoreException) {
                        throw (CoreException)cause;
                     }

                     if (cause instanceof MFException) {
                        throw (MFException)cause;
                     }

                     if (cause != null) {
                        throw new MFException(cause);
                     }

                     throw new MFException(e);
                  }

                  IMFModelConverter.ModelConverterException modelConverterException = (IMFModelConverter.ModelConverterException)cause;
                  // The placeholder carries the converter exception so its handler can present the
                  // problem; the placeholder flag set next makes the editor read-only.
                  inputModelHolder[0] = MFUIPlugin.getFakeProjectElementWithExceptionHandler(this.getModelId(), modelConverterException);
                  MFUIPlugin.getDefault().createEditDomain(inputModelHolder[0]);
                  isFakeInputModel = true;
               } catch (InterruptedException e) {
                  // User cancellation also yields a placeholder, with an informational message
                  // carrying the cancel text, instead of failing to open.
                  IMFModelConverter.ModelConverterException modelConverterException = DefaultModelConverterExceptionHandler.getDefaultModelConverterException(e.getLocalizedMessage(), null, file.getProject(), DefaultModelConverterExceptionHandler.Type.INFO);
                  inputModelHolder[0] = MFUIPlugin.getFakeProjectElementWithExceptionHandler(this.getModelId(), modelConverterException);
                  MFUIPlugin.getDefault().createEditDomain(inputModelHolder[0]);
                  isFakeInputModel = true;
               } finally {
                  // Always copies the holder back; when an exception escapes the catches above the
                  // method leaves anyway and this value is not used.
                  inputModel = inputModelHolder[0];
               }
            }

            this.setInputModel(inputModel, isFakeInputModel);
         } else {
            InputStream inStream = null;
            if (input instanceof IStorageEditorInput) {
               try {
                  inStream = ((IStorageEditorInput)input).getStorage().getContents();
               } catch (Throwable e) {
                  Logs.logError(e, MFUIPlugin.getDefault().getBundle());
               }
            }

            inputModel = MFUIPlugin.getFakeProjectElement(this.getModelId(), false, inStream);
            MFUIPlugin.getDefault().createEditDomain(inputModel);
            this.setInputModel(inputModel, true);
         }

         // The edit domain is looked up by model, and the editor listens to its command stack to
         // report dirty-state changes.
         this.inputEditDomain = MFUIPlugin.getDefault().getEditDomain(inputModel);
         this.getCommandStack().addCommandStackListener(this);
         // Placeholder models are not registered as working models, as dispose removes only real ones.
         if (!this.isFakeInputModel()) {
            MFUIPlugin.getDefault().addWorkingEditor(this, inputModel);
         }
         // The operation manager is shared per model id, so events from other models of the same
         // kind also arrive; elementChanged filters them with isRootAffected.
         MFRegistry.getOperationManager(this.getModelId()).addElementChangedListener(this);
         this.clipboardManager = multiEditorClipboardHelper.createClipboardManager(this.getCommandStack(), this);
         // Only a real model read from a file can be forced dirty, and only when a pre-checker
         // exists and reports it.
         if (fileEditorInput != null && !this.isFakeInputModel() && this.modelCreationPreChecker != null && this.modelCreationPreChecker.isDirty(fileEditorInput, this.getModelPersister())) {
            this.forceDirty = true;
         }
      } catch (MFException e) {
         // Both failure kinds become a PartInitException, which the workbench reports as a failed
         // open.
         throw new PartInitException(Statuses.getErrorStatus(e, "Unable to open editor", MFUIPlugin.getDefault().getBundle()));
      } catch (CoreException e) {
         throw new PartInitException(e.getStatus());
      }


   }

   /**
    * Set once by the client-area listener when the workbench closes this part.
    */
   private boolean closing;

   public final boolean isClosing() {
      return closing;
   }

   /**
    * A null strategy reloads every custom bookmark layer; otherwise each graph editor's strategy
    * decides for its viewer's layers from the changed element and event. Layers are reapplied
    * later on the display thread, and failures are only logged.
    */
   final void refreshCustomBookmarkLayersVisibility(IMFEditorRefreshStrategy refreshStrategy, IMFElement elem, MFElementChangedEvent event) {
      try {
         List<AbstractMFCustomBookmarkLayer> customLayersToReload = new ArrayList<AbstractMFCustomBookmarkLayer>();
         Iterator graphEditorIterator = this.getGraphEditorList().iterator();

         while(graphEditorIterator.hasNext()) {
            MFGraphEditor graphEditor = (MFGraphEditor)graphEditorIterator.next();
            MFScrollingGraphicalViewer scrollingGraphicalViewer = graphEditor.getGraphicalViewer();
            List<AbstractMFCustomBookmarkLayer> layers = scrollingGraphicalViewer.getCustomBookmarkLayers();
            if (layers != null && (refreshStrategy == null || refreshStrategy.refreshCustomLayers(layers, elem, event))) {
               customLayersToReload.addAll(layers);
            }
         }

         this.refreshCustomBookmarkLayers(customLayersToReload);
      } catch (Throwable e) {
         Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }

   }

   /**
    * Posts one display-thread runnable per layer; each forces the layer visible before reapplying
    * its content.
    */
   private final void refreshCustomBookmarkLayers(List<AbstractMFCustomBookmarkLayer> customLayersToReload) {
      Iterator layerIterator = customLayersToReload.iterator();

      while(layerIterator.hasNext()) {
         final AbstractMFCustomBookmarkLayer customLayer = (AbstractMFCustomBookmarkLayer)layerIterator.next();
         this.getContainer().getDisplay().asyncExec(new Runnable() {
            public void run() {
               try {
                  customLayer.setVisible(true);
                  customLayer.applyGraphEditorChanges();
               } catch (Throwable e) {
                  Logs.logError(e, MFUIPlugin.getDefault().getBundle());
               }

            }
         });
      }

   }

   /**
    * Logs and swallows failures so that listener and activation code calling it is never
    * interrupted.
    */
   final void refreshWarningsLayersVisibility() {
      try {
         this.refreshAllWarningLayerInfoSet();
      } catch (Throwable e) {
         Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }

   }

   /**
    * Gathers the warning layers of every page's viewer and reloads them together.
    */
   private final void refreshAllWarningLayerInfoSet() {
      List<MFWarningLayer> warningLayersToReload = new ArrayList<MFWarningLayer>();
      Iterator graphEditorIterator = this.getGraphEditorList().iterator();

      while(graphEditorIterator.hasNext()) {
         MFGraphEditor graphEditor = (MFGraphEditor)graphEditorIterator.next();
         MFScrollingGraphicalViewer scrollingGraphicalViewer = graphEditor.getGraphicalViewer();
         warningLayersToReload.addAll(scrollingGraphicalViewer.getWarningLayers());
      }

      this.refreshWarningLayerInfoSet(warningLayersToReload);
   }

   /**
    * Recomputes the warnings once, synchronously, then posts one runnable per layer. Visibility
    * comes from the model attribute gr:showGraphWarningsLayer: only the exact text "true" shows
    * the layers, so a missing attribute hides them.
    */
   final void refreshWarningLayerInfoSet(List<MFWarningLayer> warningLayerToReload) {
      this.warningLayerInfoSet = MFWarningLayerHelper.getWarnings(this);
      final boolean visible = "true".equals(this.getInputModel().valueOf("@gr:showGraphWarningsLayer"));
      Iterator layerIterator = warningLayerToReload.iterator();

      while(layerIterator.hasNext()) {
         final MFWarningLayer warningLayer = (MFWarningLayer)layerIterator.next();
         this.getContainer().getDisplay().asyncExec(new Runnable() {
            public void run() {
                try {
                   warningLayer.setVisible(visible);
                   warningLayer.applyGraphEditorWarningChanges();

                 } catch (Throwable e) {

                  Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                 }

            }
         });
      }

   }

   public final MFWarningLayerHelper.MFWarningLayerInfoSet getWarningLayerInfoSet() {
      return warningLayerInfoSet;
   }

   /**
    * Brings breakpoint figures in line with the edit parts that currently have bookmarks. For each
    * page the debug location manager supports, figures whose owner no longer has bookmarks are
    * removed unless their figure manager places them automatically. After all pages, figures are
    * added for every bookmarked edit part and all breakpoint layers are reloaded. Without a
    * manager it does nothing.
    */
   public final void refreshBreakpointsLayersVisibility() {
      try {
         if (this.debugLocationManager == null) {
            return;
         }

         Collection<EditPart> editPartsWithBookmarks = this.debugLocationManager.getEditPartsWithBookmarks(this);
         Iterator graphEditorIterator = this.getGraphEditorList().iterator();

         // The nested loops have a single exit: the return taken once every graph editor has been
         // visited.
         while(true) {
            while(true) {
               while(true) {
                  MFGraphEditor graphEditor;
                  do {
                     if (!graphEditorIterator.hasNext()) {
                        Iterator bookmarkedIterator = editPartsWithBookmarks.iterator();

                        while(bookmarkedIterator.hasNext()) {
                           EditPart editPart = (EditPart)bookmarkedIterator.next();
                           DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer listenerForBookmarkLayer = ((GraphicalEditPartWithBookmark)editPart).getListenerForBookmarkLayer();
                           listenerForBookmarkLayer.performAddBookmarkFigures((GraphicalEditPart)editPart);
                        }

                        this.refreshAllBreakpointLayerInfoSet();
                        return;
                     }

                     graphEditor = (MFGraphEditor)graphEditorIterator.next();
                  } while(!this.debugLocationManager.isAvailableFor(graphEditor));

                  Iterator layerIterator = graphEditor.getGraphicalViewer().getBreakpointLayers().iterator();

                  while(layerIterator.hasNext()) {
                     MFDebugLocationLayer breakpointLayer = (MFDebugLocationLayer)layerIterator.next();
                     // Owners are collected first and handled afterwards, so the layer's children
                     // are not modified while they are being iterated.
                     Collection<EditPart> editPartToRemove = Sets.newHashSet();
                     Iterator childIterator = breakpointLayer.getChildren().iterator();

                     while(childIterator.hasNext()) {
                        Object child = childIterator.next();
                        if (child instanceof MFDebugLocationLayer.MFDebugLocationFigure) {
                           MFDebugLocationLayer.MFDebugLocationFigure debugLocationFigure = (MFDebugLocationLayer.MFDebugLocationFigure)child;
                           EditPart editpart = debugLocationFigure.getOwner();
                           if (!editPartsWithBookmarks.contains(editpart)) {
                              AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager = AbstractMFBookmarkLayer.getBookmarkFigureManager(editpart);
                              if (bookmarkFigureManager != null && !bookmarkFigureManager.hasAutomaticPlacing()) {
                                 editPartToRemove.add(editpart);
                              }
                           }
                        }
                     }

                     EditPart editPart;
                     GraphicalEditPartWithBookmark editPartWithBookmark;
                     DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer listenerForBookmarkLayer;
                     // The removal call sits in the loop's update step, so it runs after each loop
                     // body has looked up the listener for that edit part.
                     for(Iterator removeIterator = editPartToRemove.iterator(); removeIterator.hasNext(); listenerForBookmarkLayer.removeUselessBookmarkFigures(editPart)) {
                        editPart = (EditPart)removeIterator.next();
                        editPartWithBookmark = (GraphicalEditPartWithBookmark)editPart;
                        listenerForBookmarkLayer = editPartWithBookmark.getListenerForBookmarkLayer();
                     }
                  }
               }
            }
         }
      } catch (Throwable e) {
         Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }

   }

   /**
    * Gathers every breakpoint layer of every page, re-reads the debug info set, then reloads the
    * layers with one shared visibility value.
    */
   private final void refreshAllBreakpointLayerInfoSet() {
      List<MFDebugLocationLayer> breakpointLayersToReload = new ArrayList<MFDebugLocationLayer>();
      Iterator graphEditorIterator = this.getGraphEditorList().iterator();

      while(graphEditorIterator.hasNext()) {
         MFGraphEditor graphEditor = (MFGraphEditor)graphEditorIterator.next();
         MFScrollingGraphicalViewer scrollingGraphicalViewer = graphEditor.getGraphicalViewer();
         breakpointLayersToReload.addAll(scrollingGraphicalViewer.getBreakpointLayers());
      }

      this.retrieveDebugLocationLayerInfoSet();
      this.refreshDebugLocationLayerInfoSet(breakpointLayersToReload);
   }

   /**
    * True only when a manager exists, breakpoints are globally enabled and at least one breakpoint
    * is registered under the manager's model identifier. For example, enabled breakpoints of which
    * none has this model identifier give false and hide the layers.
    */
   private final boolean needsToBeVisible() {
       if (this.debugLocationManager == null)
          return false;

       if (!DebugPlugin.getDefault().getBreakpointManager().isEnabled())
          return false;

       IBreakpoint[] bkps = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(this.debugLocationManager.getBreakpointModelIdentifier());
       if (bkps != null && bkps.length > 0)
          return true;

       return false;
    }

   /**
    * Null when there is no debug location manager.
    */
   private final void retrieveDebugLocationLayerInfoSet() {
      this.debugLocationLayerInfoSet = this.debugLocationManager != null ? this.debugLocationManager.getDebugLocationLayerInfoSet(this) : null;
   }

   /**
    * Posted to the display thread. For each grouped edit part whose figure is a bookmark figure
    * manager without automatic placing, breakpoint figures are added when visible is true and
    * removed otherwise; auto-placed figures are left to their layer.
    */
   private void updateDebugLocationLayer(final Map<MFDebugLocationLayer, Collection<GraphicalEditPart>> editPartsByDebugLayer, final boolean visible) {
      this.getContainer().getDisplay().asyncExec(new Runnable() {
       public void run() {
         try {
            Iterator entryIterator = editPartsByDebugLayer.entrySet().iterator();

            while(true) {
               while(entryIterator.hasNext()) {
                  Map.Entry<MFDebugLocationLayer, Collection<GraphicalEditPart>> entry = (Map.Entry)entryIterator.next();
                  Iterator editPartIterator = ((Collection)entry.getValue()).iterator();

                  while(editPartIterator.hasNext()) {
                     GraphicalEditPart grEditPart = (GraphicalEditPart)editPartIterator.next();
                     GraphicalEditPartWithBookmark editPartWithBookmark = (GraphicalEditPartWithBookmark)grEditPart;
                     IFigure figure = grEditPart.getFigure();
                     if (figure instanceof AbstractMFBookmarkLayer.IMFBookmarkFigureManager) {
                        AbstractMFBookmarkLayer.IMFBookmarkFigureManager bookmarkFigureManager = (AbstractMFBookmarkLayer.IMFBookmarkFigureManager)figure;
                        if (!bookmarkFigureManager.hasAutomaticPlacing()) {
                           DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer listenerForBookmarkLayer = editPartWithBookmark.getListenerForBookmarkLayer();
                           if (visible) {
                              listenerForBookmarkLayer.performAddBookmarkFigures(grEditPart);
                           } else {
                              listenerForBookmarkLayer.removeUselessBookmarkFigures(grEditPart);
                           }
                        }
                     }
                  }
               }

               return;
            }
         } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
         }

      }
   });
   }

   /**
    * Visibility is evaluated once, when the reload is scheduled, and shared by all runnables
    * posted here.
    */
   private final void refreshDebugLocationLayerInfoSet(List<MFDebugLocationLayer> debugLocationLayerToReload) {
      final boolean visible = this.needsToBeVisible();

      Iterator layerIterator = debugLocationLayerToReload.iterator();

      while(layerIterator.hasNext()) {
         final MFDebugLocationLayer debugLocationLayer = (MFDebugLocationLayer)layerIterator.next();
         this.getContainer().getDisplay().asyncExec(new Runnable() {
            public void run() {
               try {

                  debugLocationLayer.setVisible(visible);
                  debugLocationLayer.applyGraphEditorBreakpointChanges();
               } catch (Throwable e) {
                  Logs.logError(e, MFUIPlugin.getDefault().getBundle());
               }

            }
         });
      }

   }

   public final IMFDebugLocationManager getDebugLocationManager() {
      return this.debugLocationManager;
   }

   public final MFDebugLocationLayer.MFDebugLocationLayerInfoSet getDebugLocationLayerInfoSet() {
      return this.debugLocationLayerInfoSet;
   }

   /**
    * Restores the view state saved by saveMarkerClientAreaInfo. Read-only editors return null
    * before the file input cast, and a missing marker, an empty message or any parsing failure
    * also yields null, so the pages open at the neutral position.
    */
   private MFMultiEditor.MultiEditorGraphInfo createMultiEditorGraphInfo() {
      if (this.isReadOnlyEditor())
         return null;

      try {
         IFile file = ((IFileEditorInput)this.getEditorInput()).getFile();
         IMarker[] markers = file.findMarkers("com.cyderex.commons.mf.ui.clientAreaInfo", false, IResource.DEPTH_ZERO);
         String input = null;
         if (markers != null && markers.length > 0) {
            Object value = markers[0].getAttribute("message");
            if (value instanceof String) {
            input = (String)value;
            }
         }

         if (input != null && !input.equals("")) {
            return MFMultiEditor.MultiEditorGraphInfo.createMultiEditorGraphInfo(input, this.getInputModel());
         }

         return null;
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Failures are logged and rethrown unchecked, checked ones wrapped by Throwables.propagate; the
    * helper still receives the start time when page creation fails.
    */
   protected final void createPages() {
      long t0 = System.currentTimeMillis();
      try {
         doCreatePages();
      } catch (Throwable t) {
         Logs.logError(t, MFUIPlugin.getDefault().getBundle());
         Throwables.propagate(t);
      } finally {
         if (this.multiEditorHelper != null) {
            this.multiEditorHelper.createdPages(this, t0);
         }
      }
   }

   /**
    * Builds the pages from the subclass's EditorInfo list, possibly inside a forked progress
    * dialog, so every widget operation goes to the display thread through syncExec. Afterwards it
    * restores the saved active tab and hooks tab close, tab selection, focus and resize handling.
    */
   private void doCreatePages() {
      this.editorInfos = this.getEditorInfos();
      final MFMultiEditor.MultiEditorGraphInfo multiEditorGraphInfo = this.createMultiEditorGraphInfo();

      try {
         IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
             public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
               // One unit for the start plus one per page, so the bar advances once per handled
               // editor.
               monitor.beginTask("Creating graphical objects", 1 + MFMultiEditor.this.editorInfos.size());

               try {
                  monitor.worked(1);
                  Iterator<MFMultiEditor.EditorInfo> infoIterator = MFMultiEditor.this.editorInfos.iterator();

                  while(infoIterator.hasNext()) {
                     try {
                        final MFMultiEditor.EditorInfo info = infoIterator.next();
                        // Exceptions raised inside the display-thread runnables are stored here
                        // and rethrown on the worker thread after the runnables return.
                        final Throwable[] errors = new Throwable[1];
                        final MFGraphEditor[] graphEditorHolder = new MFGraphEditor[1];
                        Displays.getDisplay().syncExec(new Runnable() {
                            public void run() {
                               try {
                                  graphEditorHolder[0] = MFMultiEditor.this.createEditorInstance(info);
                               } catch (Throwable exception) {
                                  errors[0] = exception;
                               }

                            }
                         });
                        // Shows the page title as the progress subtask, with a fixed text when the
                        // editor has no title presentation.
                        if (graphEditorHolder[0] != null) {
                           IMFTitlePresentation titlePres = graphEditorHolder[0].getTitlePresentation();
                           String grTitle = titlePres != null ? titlePres.getText(info.model) : "-unknown-";
                           monitor.subTask(grTitle);
                        } else {
                           monitor.subTask(" ");
                        }

                        if (graphEditorHolder[0] != null) {
                           // Saved view state is matched to this page by EditorInfo equality, that
                           // is, the same model object and editor class name.
                           final MFMultiEditor.EditorGraphInfo editorGraphInfo = multiEditorGraphInfo != null ? multiEditorGraphInfo.getEditorGraphInfo(info) : null;
                           Displays.getDisplay().syncExec(new Runnable() {
                               public void run() {
                                  try {
                                     MFMultiEditor.this.populateGraphEditor(graphEditorHolder[0], info, editorGraphInfo);
                                  } catch (Throwable exception) {
                                     errors[0] = exception;
                                  }

                               }
                            });
                        }

                        if (errors[0] != null) {
                           throw errors[0];
                        }

                        // Drops the descriptor of an editor that could not be created, keeping
                        // editorInfos aligned with the tabs that exist.
                        if (graphEditorHolder[0] == null) {
                           infoIterator.remove();
                        }
                     } catch (Throwable e) {
                        // A failure after cancellation ends quietly; otherwise the unit is counted
                        // and the error goes to the outer catch, which wraps it in
                        // InvocationTargetException and stops creating further pages.
                        if (monitor.isCanceled()) {
                           return;
                        }

                        monitor.worked(1);
                        throw e;
                     }

                     if (monitor.isCanceled()) {
                        return;
                     }

                     monitor.worked(1);
                  }
               } catch (Throwable e) {
                  throw new InvocationTargetException(e);
               } finally {
                  // As in init, cancellation always surfaces here as an InterruptedException.
                  monitor.done();
                  if (monitor.isCanceled()) {
                     throw new InterruptedException("Opening was canceled by the user.");
                  }
               }
            }
         };
         if (this.loadingProgressBarRequired) {
            (new ProgressMonitorDialog(this.getSite().getShell())).run(true, true, runnableWithProgress);
         } else {
            runnableWithProgress.run(new NullProgressMonitor());
         }
      } catch (InvocationTargetException e) {
         // Runtime causes are rethrown as they are; checked ones are wrapped with an "Error: "
         // prefix on their message.
         Logs.logError(e, MFUIPlugin.getDefault().getBundle());
         Throwable cause = e.getCause();
         if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
         }

         if (cause != null) {
            throw new RuntimeException(new StringBuilder("Error: ").append(cause.getLocalizedMessage()).toString(), cause);
         }

         throw new RuntimeException(new StringBuilder("Error: ").append(e.getLocalizedMessage()).toString(), e);
      } catch (InterruptedException e) {
         // Cancellation becomes a RuntimeException with the cancel text and an empty stack trace,
         // which createPages logs and rethrows.
         RuntimeException exception = new RuntimeException(e.getLocalizedMessage());
         exception.setStackTrace(new StackTraceElement[0]);
         throw exception;
      }

      try {
         IEditorPart newEditor = null;
         // The saved index is used only when it falls within the pages actually created; any
         // failure while activating is ignored.
         if (multiEditorGraphInfo != null && multiEditorGraphInfo.selectedIndex >= 0 && multiEditorGraphInfo.selectedIndex < this.getPageCount()) {
            newEditor = this.getEditor(multiEditorGraphInfo.selectedIndex);
         }

         if (newEditor != null) {
            this.activateEditor(newEditor);
         }
      } catch (Throwable e) {
      }

      this.updateEditDomainPalette();
      this.updateContentOutline();
      ((CTabFolder)this.getContainer()).addCTabFolder2Listener(new CTabFolder2Adapter() {
          // Closing a tab notifies and disposes its graph editor; the dispose listener installed
          // in addPage then clears the editor list cache.
          public void close(CTabFolderEvent event) {
             try {
                CTabItem tabItem = (CTabItem)event.item;
                MFGraphEditor graphEditor = (MFGraphEditor)tabItem.getData();
                graphEditor.notifyClosed();
                graphEditor.dispose();
             } catch (Throwable e) {
                Logs.logError(e, MFUIPlugin.getDefault().getBundle());
             }

          }
       });
      ((CTabFolder)this.getContainer()).addSelectionListener(new SelectionListener() {
          // Changing tabs refreshes the new active editor's selection handler.
          public void widgetSelected(SelectionEvent e) {
             MFMultiEditor.this.refreshActiveGraphEditor();
          }

          public void widgetDefaultSelected(SelectionEvent e) {
             this.widgetSelected(e);
          }
       });
      // Posted so that the page activates this editor only after page creation has finished.
      Runnable requireFocusRunnable = new Runnable() {

          public void run() {
             try {
               Workbenches.getActivePage().activate(MFMultiEditor.this);
             } catch (Throwable exception) {
                Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
             }

          }
       };
      Displays.getDisplay().asyncExec(requireFocusRunnable);
      // lastState starts at -1, so the first resize or move only records the state. A change from
      // IWorkbenchPage.STATE_MAXIMIZED (1) to STATE_RESTORED (2) shows the outline view again.
      this.getContainer().addControlListener(new ControlListener() {
         private int lastState = -1;

         private void controlChanged() {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            IWorkbenchPart part = MFMultiEditor.this;
            if (part != null && page.getReference(part) != null) {
               int currentState = page.getPartState(page.getReference(part));
               if (this.lastState == 1 && 2 == currentState) {
                  MFMultiEditor.this.showOutline();
               }

               this.lastState = currentState;
            }
         }

         public void controlResized(ControlEvent e) {
            this.controlChanged();
         }

         public void controlMoved(ControlEvent e) {
            this.controlChanged();
         }
      });
   }

   public final void refreshActiveGraphEditor() {
      try {
         MFGraphEditor graphEditor = this.getActiveGraphEditor();
         if (graphEditor != null)
            graphEditor.refreshSelectionHandler((MFElementChangedEvent)null);
      } catch (Throwable exception) {
         Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
      }
   }

   /**
    * Read-only editors save nothing. The active tab's viewport is cached first so it is part of
    * the value, and a non-blank value replaces any existing marker, keeping one per file. Core
    * exceptions while writing are ignored, and a blank value leaves the old marker untouched.
    */
   private void saveMarkerClientAreaInfo() {
      if (this.isReadOnlyEditor()) {
         return;
      }

      try {
        this.updateLastClientAreaGraphInfoCache();
        String markerValue = null;

        try {
           markerValue = MFMultiEditor.MultiEditorGraphInfo.createMultiEditorGraphInfoAsMarkerValue(this);
         } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            return;
         }

         if (StringUtils.isNotBlank(markerValue)) {
            IFile file = ((IFileEditorInput)this.getEditorInput()).getFile();
            file.deleteMarkers("com.cyderex.commons.mf.ui.clientAreaInfo", false, IResource.DEPTH_ZERO);
            IMarker marker = file.createMarker("com.cyderex.commons.mf.ui.clientAreaInfo");
            marker.setAttribute("message", markerValue);
         }
      } catch (CoreException e) {
      }

   }

   /**
    * Uses the path recorded at the last page change, so it targets the editor that was active then
    * even after the tab selection has moved on.
    */
   private void updateLastClientAreaGraphInfoCache() {
      try {

         MFGraphEditor lastEditor = this.getGraphEditorByPath(this.lastGraphEditorPath);
         if (lastEditor != null) {
            lastEditor.updateCurrentClientAreaGraphInfoCache();
         }
      } catch (Throwable e) {
         Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }

   }

   /**
    * Falls back to page 0 when no page is active.
    */
   private final MFGraphEditor getActiveOrFirstEditor() {
      int index = this.getActivePage();
      return index != -1 ? this.getEditor(index) : this.getEditor(0);
   }

   /**
    * Null when no page is active or the active page is not a graph editor.
    */
   public final MFGraphEditor getActiveGraphEditor() {
      int index = this.getActivePage();
      IEditorPart editorPart = index != -1 ? this.getEditor(index) : null;
      return editorPart instanceof MFGraphEditor ? (MFGraphEditor)editorPart : null;
   }

   /**
    * The site id doubles as the tabbed property sheet contributor id.
    */
   public final String getContributorId() {
      return this.getSite().getId();
   }

   protected abstract List<MFMultiEditor.EditorInfo> getEditorInfos();

   /**
    * Adds one descriptor per element by delegating to the single-element variant, which may skip
    * some elements.
    */
   protected final void addEditorInfos(List<MFMultiEditor.EditorInfo> infos, List<? extends IMFElement> modelElements, Class<? extends MFGraphEditor> editorClass, Class<? extends TreeNodeWrapper.IExtraChildrenProvider> extraChildrenProviderClass) {
      Iterator elementIterator = modelElements.iterator();

      while(elementIterator.hasNext()) {
         IMFElement elem = (IMFElement)elementIterator.next();
         this.addEditorInfos(infos, elem, editorClass, extraChildrenProviderClass);
      }

   }

   /**
    * Skips null elements and elements whose ownerProjectId attribute is non-empty. The extra
    * children provider is created with its no-argument constructor; if that fails the error is
    * logged and the page gets no provider.
    */
   protected final void addEditorInfos(List<MFMultiEditor.EditorInfo> infos, IMFElement elem, Class<? extends MFGraphEditor> editorClass, Class<? extends TreeNodeWrapper.IExtraChildrenProvider> extraChildrenProviderClass) {
      if (elem != null && Strings.isNullOrEmpty(elem.valueOf("@ownerProjectId"))) {
         String editorClassName = editorClass.getName();
         TreeNodeWrapper.IExtraChildrenProvider extraChildrenProvider = null;
         if (extraChildrenProviderClass != null) {
            try {
               extraChildrenProvider = (TreeNodeWrapper.IExtraChildrenProvider)extraChildrenProviderClass.newInstance();
            } catch (Exception exception) {
               Logs.logError(exception, new StringBuilder("Cannot create ").append(extraChildrenProviderClass).toString(), MFUIPlugin.getDefault().getBundle());
            }
         }

         infos.add(new MFMultiEditor.EditorInfo(elem, editorClassName, extraChildrenProvider));
      }

   }

   /**
    * Adds the editor as a new tab through the overridden addPage, titles it from the editor's
    * title presentation when there is one, and re-binds the palette. A PartInitException shows a
    * dialog and leaves no tab for this editor.
    */
   private final void createPage(IMFElement elem, MFGraphEditor graphEditor, TreeNodeWrapper.IExtraChildrenProvider extraChildrenProvider) {
      IEditorInput newEditorInput = MFUIPlugin.getDefault().createEditorInput(elem);

      try {
         graphEditor.setExtraChildrenProvider(extraChildrenProvider);
         int index = this.addPage(graphEditor, newEditorInput);
         IMFTitlePresentation titlePres = graphEditor.getTitlePresentation();
         if (titlePres != null) {
            this.setPageText(index, titlePres.getText(elem));
            this.setPageImage(index, titlePres.getImage(elem));
         }

         this.updateEditDomainPalette();
      } catch (PartInitException e) {
         ExceptionDialog.openException(this.getSite().getShell(), "Error", "Unable to create editor page", e);
      }

   }

   /**
    * The page is added first, then the saved input element and viewport are restored; without
    * saved state the viewer is revealed at the neutral position (0, 0, zoom 1). Connections are
    * routed last. Failures are logged, and the finally block marks the viewport map initialized in
    * every case.
    */
   private void populateGraphEditor(MFGraphEditor graphEditor, MFMultiEditor.EditorInfo info, MFMultiEditor.EditorGraphInfo editorGraphInfo) {
      this.doPopulateGraphEditor(info, graphEditor);

      try {
         MFScrollingGraphicalViewer graphicalViewer = graphEditor.getGraphicalViewer();
         if (editorGraphInfo != null) {
            if (!Strings.isNullOrEmpty(editorGraphInfo.initialGraphEditorInputPath)) {
               IMFElement initialGraphEditorInput = info.model.getRootElement().selectSingleElement(editorGraphInfo.initialGraphEditorInputPath);
               if (initialGraphEditorInput != null) {
                  graphEditor.changeInput(initialGraphEditorInput);
               }
            }

            graphEditor.setClientAreaGraphInfoMap(editorGraphInfo.clientAreaGraphInfoMap);
            graphicalViewer.reveal(editorGraphInfo.initialClientAreaGraphInfo);
         } else {
            graphicalViewer.reveal(MFMultiEditor.ClientAreaGraphInfo.getNeutral());
         }

         try {
            graphEditor.routeAll(false);
         } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
         }

      } catch (Throwable e) {
         Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      } finally {
         graphEditor.setClientAreaGraphInfoMapInitialized();
      }

   }

   /**
    * A null model yields no editor. If the helper supplies a model converter exception handler for
    * the model, a page presenting that handler is created instead of the configured class.
    * Otherwise the class is loaded by name through the concrete editor class's loader and built
    * with its no-argument constructor. Any failure shows an error dialog later and returns null,
    * so the page is skipped.
    */
   private MFGraphEditor createEditorInstance(MFMultiEditor.EditorInfo info) {
      if (info.model == null) {
         return null;
      } else {
         String modelId = this.getModelId();

         try {
            final IModelConverterExceptionHandler modelConverterExceptionHandler = multiEditorHelper.buildModelConverterExceptionHandler(info.model.getRootElement(), modelId);
            if (modelConverterExceptionHandler != null) {
               MFGraphEditor editor = new ModelConveterExceptionGraphEditor() {
                  protected IModelConverterExceptionHandler createModelConverterExceptionHandler() {
                     return modelConverterExceptionHandler;
                  }
               };
             editor.setMultiEditor(this);
             return editor;
            } else {
              Class<?> editorClass = this.getClass().getClassLoader().loadClass(info.editorClassName);
              MFGraphEditor editor = (MFGraphEditor)editorClass.newInstance();
              editor.setMultiEditor(this);
              return editor;
            }
        } catch (final Throwable e) {
            final Shell shell = Workbenches.getActiveShell();
            shell.getDisplay().asyncExec(new Runnable() {
                public void run() {
                   try {
                      ExceptionDialog.openException(shell, "Error", "Unable to open editor", e);
                   } catch (Throwable exception) {
                      Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
                   }

                }
            });
            return null;
         }

      }
   }

   private void doPopulateGraphEditor(MFMultiEditor.EditorInfo info, MFGraphEditor graphEditor) {
      this.createPage(info.model, graphEditor, info.fExtraChildrenProvider);
   }

   /**
    * Read-only editors ignore save requests. The save processor may veto; then, as after a failure
    * before writing, the listener's saved notification in the finally block receives null changed
    * resources.
    */
   public void doSave(IProgressMonitor monitor) {
      if (this.isReadOnlyEditor())
         return;
      IProject project = null;
      Set<IFile> changedResources = null;

      try {
         IFileEditorInput editorInput = (IFileEditorInput)this.getEditorInput();
         IFile file = editorInput.getFile();
         project = file.getProject();
         IMFSaveProcessor saveProcessor = this.getSaveProcessor();
         if (!saveProcessor.aboutToSave(this.getInputModel(), file)) {
            return;
         }

         if (this.partListener instanceof IMFMultiEditorSaveListener) {
            ((IMFMultiEditorSaveListener)this.partListener).aboutToSave(project);
         }

         changedResources = this.doSave(editorInput, monitor);
      } finally {
         if (this.partListener instanceof IMFMultiEditorSaveListener) {
            ((IMFMultiEditorSaveListener)this.partListener).saved(changedResources, project);
         }

      }

   }

   /**
    * Clears the forced dirty flag before saving and marks the command stack's save location after
    * a successful write, so isDirty turns false. IO and core failures are shown in a dialog, and
    * the resources collected up to that point are returned.
    */
   private Set<IFile> doSave(IFileEditorInput editorInput, IProgressMonitor monitor) {
      if (MFUIDebug.BUG_3944.isEnabled()) {
         MFUIDebug.BUG_3944.debug(this.getClass() + ".doSave %s", new Object[] { editorInput });
      }

      this.forceDirty = false;
      Set<IFile> changedResources = new HashSet<IFile>();

      try {
         IMFRootElement rootElement = this.getInputModel();
         IMFSaveProcessor saveProcessor = this.getSaveProcessor();
         IModelPersister modelPersister = this.getModelPersister();
         IFile file = editorInput.getFile();
         MFUIPlugin.saveProject(rootElement, saveProcessor, modelPersister, file, changedResources, true);
         this.getCommandStack().markSaveLocation();
         this.resetFileChanged();
         this.checkReferencedProjects(file);
      } catch (IOException e) {
         ExceptionDialog.openException(this.getSite().getShell(), "Error", "Unable to save the project", e);
      } catch (CoreException e) {
         ExceptionDialog.openException(this.getSite().getShell(), "Error", "Unable to save the project", e);
      }

      return changedResources;
   }

   /**
    * Enables the referenced-project check run after saves and on later activations.
    */
   public final void setCheckReferencedProjectsEnabled(boolean checkReferencedProjectsEnabled) {
      this.checkReferencedProjectsEnabled = checkReferencedProjectsEnabled;
   }

   /**
    * Prompts a reload when the referenced projects stored with the saved model differ from the
    * last known ones. The same array instance counts as unchanged, one null side as changed, and
    * two arrays are compared as sets, ignoring order and duplicates. For example, [A, B] against
    * [B, A] is unchanged, while null against [A] triggers the reopen prompt. Placeholder models
    * always produce null.
    */
   @Deprecated
   private void checkReferencedProjects(IFile file) {
      if (RunningMode.isTestsMode()) return;

      if (!this.checkReferencedProjectsEnabled) {
         return;
      }
      IProject[] newReferencedProjects = !this.fIsFakeInputModel ? MFPlugin.getSavedReferencedProjects(file) : null;
      boolean changed = false;
      if (newReferencedProjects != this.fReferencedProjects) {
         if (this.fReferencedProjects != null && newReferencedProjects != null) {
            if (!Sets.newHashSet(this.fReferencedProjects).equals(Sets.newHashSet(newReferencedProjects))) {
               changed = true;
            }
         } else {
            changed = true;
         }
      }

      if (!changed) {
         return;
      }
      this.fReferencedProjects = newReferencedProjects;
      String prjName = file.getProject().getName();
      MFEditorHelper.reopenEditor(this, "Referenced Projects Changed", new StringBuilder("Projects referenced by ").append(prjName).append(" have been changed.\n").append(prjName).append(" must be reloaded for changes to take effect.").toString(), null, 2, null, this.modelFile.getFullPath());
   }

   /**
    * Saves the model to the editor input provided by the resource provider, then closes this
    * editor and opens a new one on that input.
    */
   public void doSaveAs() {
      // A missing resource provider or a null new input does nothing. The save runs synchronously;
      // closing skips the save prompt, and reopening uses the concrete class name as the editor
      // id.
      if (this.isReadOnlyEditor()) {
         return;
      }
      IMFResourceProvider resourceProvider = getResourceProvider();
      if (resourceProvider == null) {
         return;
      }
      final IFileEditorInput newEditorInput = resourceProvider.getNewEditorInputDueSaveAs(this);
      if (newEditorInput == null) {
         return;
      }

      IProgressMonitor monitor = new NullProgressMonitor();
      this.doSave(newEditorInput, monitor);
      this.getSite().getShell().getDisplay().asyncExec(new Runnable() {
          public void run() {
             IWorkbenchPage workbenchPage = MFMultiEditor.this.getSite().getWorkbenchWindow().getActivePage();
             workbenchPage.closeEditor(MFMultiEditor.this, false);
             try {
                workbenchPage.openEditor(newEditorInput, MFMultiEditor.this.getClass().getName());
             } catch (PartInitException e) {
                ExceptionDialog.openException(MFMultiEditor.this.getSite().getShell(), "Open Error", "Unable to open the copied project", e);
             }

          }
       });
   }

   /**
    * Returns whether the contents of this editor have changed since the last save operation.
    * 
    * @return <code>true</code> if the contents have been modified and need saving, and
    *         <code>false</code> if they have not changed since the last save
    */
   public final boolean isDirty() {
      // Read-only editors are never dirty; otherwise the forced flag or a dirty command stack
      // makes the editor dirty.
      if (this.isReadOnlyEditor())
         return false;

      if (!this.forceDirty && !this.getCommandStack().isDirty())
         return false;

      return true;
   }

   /**
    * Returns whether the "save as" operation is supported by this editor.
    * 
    * @return <code>true</code> if "save as" is supported
    */
   public boolean isSaveAsAllowed() {
      return false;
   }

   public final boolean isReadOnlyEditor() {
      // Read-only unless the input is a file whose model was read (not the placeholder of one that
      // could not be, which is never written over the file) and no pre-check forced read-only mode.
      return !this.forceReadOnly && !this.fIsFakeInputModel && this.getEditorInput() instanceof IFileEditorInput ? false : true;
   }

   /**
    * Only editor pages are allowed, so every tab's data can be cast to MFGraphEditor elsewhere.
    */
   public void addPage(int index, Control control) {
      throw new RuntimeException("Unexpected call");
   }

   /**
    * The superclass stores the page editor as the tab's data, read back here to decide whether the
    * tab shows a close button. The list cache is cleared now and again when the tab is later
    * disposed.
    */
   public void addPage(int index, IEditorPart editor, IEditorInput input) throws PartInitException {
      super.addPage(index, editor, input);
      CTabItem tabItem = ((CTabFolder)this.getContainer()).getItem(index);
      MFGraphEditor graphEditor = (MFGraphEditor)tabItem.getData();
      tabItem.setShowClose(graphEditor.canBeClosed());
      tabItem.addDisposeListener(new DisposeListener() {
          public void widgetDisposed(DisposeEvent e) {
             MFMultiEditor.this.editorsListChanged();
          }
       });
      this.editorsListChanged();
   }

   private void editorsListChanged() {
      this.fEditors = null;
   }

   /**
    * Rebuilt lazily after each change to the pages; callers get an unmodifiable snapshot.
    */
   public final List<MFGraphEditor> getGraphEditorList() {
      if (this.fEditors == null) {
         this.fEditors = this.computeEditorsList();
      }

      return this.fEditors;
   }

   private List<MFGraphEditor> computeEditorsList() {
      int n = this.getPageCount();
      List<MFGraphEditor> list = Lists.newArrayListWithCapacity(n);

      for(int i = 0; i < n; ++i) {
         list.add(this.getEditor(i));
      }

      return Collections.unmodifiableList(list);
   }

   protected final MFGraphEditor getEditor(int pageIndex) {
      return (MFGraphEditor)super.getEditor(pageIndex);
   }

   /**
    * Returns the first page whose graph editor element equals the given one, or null.
    */
   public final MFGraphEditor getEditor(IMFElement graphEditorElement) {
      if (graphEditorElement == null) {
         return null;
      } else {
         Iterator graphEditorIterator = this.getGraphEditorList().iterator();

         MFGraphEditor graphEditor;
         do {
            if (!graphEditorIterator.hasNext()) {
               return null;
            }

            graphEditor = (MFGraphEditor)graphEditorIterator.next();
         } while(!graphEditor.getGraphEditorElement().equals(graphEditorElement));

         return graphEditor;
      }
   }

   /**
    * Matches pages by the XPath of their graph editor element; a blank path returns null without
    * searching.
    */
   public MFGraphEditor getGraphEditorByPath(String graphEditorPath) {
      if (StringUtils.isBlank(graphEditorPath)) {
         return null;
      } else {
         Iterator graphEditorIterator = this.getGraphEditorList().iterator();

         MFGraphEditor graphEditor;
         do {
            if (!graphEditorIterator.hasNext()) {
               return null;
            }

            graphEditor = (MFGraphEditor)graphEditorIterator.next();
         } while(!graphEditorPath.equals(graphEditor.getGraphEditorElement().getXPath()));

         return graphEditor;
      }
   }

   /**
    * Finds the page by identity and selects it, logging when a different page ends up active. The
    * argument is returned even when it is not one of the pages.
    */
   public IEditorPart activateEditor(IEditorPart editor) {
      if (editor == null) {
         return null;
      } else {
         int n = this.getPageCount();
         int index = -1;

         int foundIndex;
         for(foundIndex = 0; foundIndex < n; ++foundIndex) {
            if (editor == this.getEditor(foundIndex)) {
               index = foundIndex;
               break;
            }
         }

         if (index != -1) {
            this.setActivePage(index);
            foundIndex = this.getActivePage();
            if (foundIndex != index) {
               Logs.logError(new StringBuilder("Seleced index : ").append(foundIndex).append(" instead of ").append(index).toString(), MFUIPlugin.getDefault().getBundle());
            }
         }

         return editor;
      }
   }

   /**
    * Editor that was active after the most recent pageChange, set in its finally block.
    */
   @Deprecated
   public MFGraphEditor getLastActiveGraphEditor() {
      return this.lastActiveGraphEditor;
   }

   private MFGraphEditor lastActiveGraphEditor;

   /**
    * On each tab switch the palette and outline are re-bound to the new editor, and the graph
    * viewer's selection is mirrored into the outline viewer. The listener and aerial view are
    * informed, and the previously active editor's view state is cached before lastGraphEditorPath
    * moves on.
    */
   protected void pageChange(int newPageIndex) {
      try {
         super.pageChange(newPageIndex);
         this.updateEditDomainPalette();
         this.updateContentOutline();
         IEditorPart activeEditor = this.getActiveEditor();
         if (activeEditor instanceof MFGraphEditor) {
            GraphicalViewer graphicalViewer = (GraphicalViewer)activeEditor.getAdapter(EditPartViewer.class);
            IContentOutlinePage outlinePage = activeEditor.getAdapter(IContentOutlinePage.class);
            EditPartViewer outlinePartViewer = outlinePage instanceof IAdaptable ? ((IAdaptable)outlinePage).getAdapter(EditPartViewer.class) : null;
            if (graphicalViewer != null && outlinePartViewer != null) {
               ISelection oldSelection = graphicalViewer.getSelection();
               ISelection newSelection = SelectionHelper.createNewSelection(oldSelection, outlinePartViewer);
               // The outline viewer's selection is derived from the graph viewer's current
               // selection, so both show the same elements after the switch.
               outlinePartViewer.setSelection(newSelection);
            }
         }

         try {
            if (this.partListener instanceof IMFMultiEditorSaveListener) {
               MFGraphEditor graphEditor = activeEditor instanceof MFGraphEditor ? (MFGraphEditor)activeEditor : null;
               ((IMFMultiEditorSaveListener)this.partListener).activeGraphEditorChanged(graphEditor);
            }
         } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
         }

         this.updateAerialView();

         // Must run before the path below is updated, since it locates the editor through the old
         // path.
         this.updateLastClientAreaGraphInfoCache();

         try {
            // No active graph editor, or one without an element, leaves the path null.
            this.lastGraphEditorPath = this.getActiveGraphEditor().getGraphEditorElement().getXPath();
         } catch (Throwable e) {
            this.lastGraphEditorPath = null;
         }

      } finally {
         this.lastActiveGraphEditor = this.getActiveGraphEditor();
      }

   }

   /**
    * Points the aerial view at the viewer of the active page, or page 0 when none is active.
    */
   private void updateAerialView() {
      if (this.aerialView == null)
         return;
      IEditorPart editor = this.getActiveOrFirstEditor();
      if (editor != null) {
         this.aerialView.showOverview(editor.getAdapter(EditPartViewer.class));
      }
   }

   /**
    * Connects the edit domain to the active page's palette viewer and root and clears the viewer's
    * active tool.
    */
   private final void updateEditDomainPalette() {
      IEditorPart editor = this.getActiveOrFirstEditor();
      if (editor instanceof GraphicalEditorWithPalette) {
         GraphicalEditorWithPalette activeEditor = (GraphicalEditorWithPalette)editor;
         PaletteViewer paletteViewer = (PaletteViewer)activeEditor.getAdapter(PaletteViewer.class);
         PaletteRoot paletteRoot = (PaletteRoot)activeEditor.getAdapter(PaletteRoot.class);
         EditDomain editDomain = (EditDomain)activeEditor.getAdapter(EditDomain.class);
         if (editDomain != null) {
            editDomain.setPaletteViewer(paletteViewer);
            editDomain.setPaletteRoot(paletteRoot);
            paletteViewer.setActiveTool(null);
         }
      }

   }

   public void updatedTitleImage(Image image) {
      this.setTitleImage(image);
   }

   /**
    * Switches the shared outline page to the active page's outline; a page without one is logged
    * as a warning.
    */
   public void updateContentOutline() {
      MFGraphEditor graphEditor = this.getActiveOrFirstEditor();
      IContentOutlinePage outlinePage = graphEditor.getOutlinePage();
      if (outlinePage == null) {
         Logs.logWarning(new StringBuilder("Missing content outline page for editor ").append(graphEditor).toString(), MFUIPlugin.getDefault().getBundle());
      } else {
         this.updateContentOutline(outlinePage);
      }

   }

   public void updateContentOutline(IContentOutlinePage outlinePage) {
      this.contentOutlinePage.setPageActive(outlinePage);
   }

   /**
    * Null until init has stored the edit domain; the stack is cast to MFCommandStack.
    */
   public final MFCommandStack getCommandStack() {
      return this.inputEditDomain != null ? (MFCommandStack)this.inputEditDomain.getCommandStack() : null;
   }

   /**
    * CommandStackListener interface.
    */
   public void commandStackChanged(EventObject event) {
      // 257 is IEditorPart.PROP_DIRTY, so the workbench re-reads isDirty after every command stack
      // change.
      this.firePropertyChange(257);
   }


   /**
    * Opens the file with the given editor id, or with the default editor when the id is null;
    * returns null when opening fails or the opened editor is not a multi-editor.
    */
   public static final MFMultiEditor openMultiEditor(IFile file, String editorId) {
      IEditorPart editorPart = null;

      try {
         IWorkbenchPage workbenchPage = Workbenches.getActivePage();
         IEditorReference[] editorReferences = workbenchPage.getEditorReferences();
         int length = editorReferences.length;

         for(int i = 0; i < length; ++i) {
            IEditorReference editorRef = editorReferences[i];
            editorRef.getEditorInput();
         }

         editorPart = editorId != null ? IDE.openEditor(workbenchPage, file, editorId) : IDE.openEditor(workbenchPage, file);
         if (!(editorPart instanceof MFMultiEditor)) {
           return null;
         }
      } catch (PartInitException e) {

      }

      return (MFMultiEditor)editorPart;
   }

   /**
    * @deprecated fare riferimento a
    *             {@link #gotoOpeningEditor(IFile, String, String, Function, Function, boolean)}
    */
   @Deprecated
   public static final MFMultiEditor gotoOpeningEditor(final IFile projectFile, final String editorId, String locations, final String graphEditorPath, final String graphEditorInputPath, final boolean deletingMarker) throws CoreException {
    // Wraps the fixed paths into functions that ignore the model and delegates to the
    // function-based variant.
    Function<IMFRootElement, String> graphEditorPathProvider = new Function<IMFRootElement, String>() {
        public String apply(IMFRootElement input) {
            return graphEditorPath;
        }
     };
     Function<IMFRootElement, String> graphEditorInputPathProvider = new Function<IMFRootElement, String>() {
        public String apply(IMFRootElement input) {
            return graphEditorInputPath;
        }
     };
     return gotoOpeningEditor(projectFile, editorId, locations, graphEditorPathProvider, graphEditorInputPathProvider, deletingMarker);
   }

   /**
    * Reuses the active multi-editor when it already shows this file, otherwise opens one.
    * Navigation goes through a temporary project marker carrying the locations and paths, which
    * gotoMarker reads; with deletingMarker it is deleted afterwards. Must run on the display
    * thread, where Display.getCurrent is not null. A CoreException raised inside is rethrown after
    * the runnable.
    */
   public static final MFMultiEditor gotoOpeningEditor(final IFile projectFile, final String editorId, final String locations, final Function<IMFRootElement, String> graphEditorPathProvider, final Function<IMFRootElement, String> graphEditorInputPathProvider, final boolean deletingMarker) throws CoreException {
      final MFMultiEditor[] multiEditor = new MFMultiEditor[1];
      MFMultiEditor activeMultiEditor = MFUIPlugin.getActiveMultiEditor();
      if (activeMultiEditor != null && projectFile.equals(MFPlugin.getDefault().getFile(activeMultiEditor.getInputModel()))) {
         multiEditor[0] = activeMultiEditor;
         activeMultiEditor.setFocus();
      } else {
         multiEditor[0] = openMultiEditor(projectFile, editorId);
      }

      if (multiEditor[0] == null) {
         return null;
      } else {
         final CoreException[] exceptionHolder = new CoreException[1];
         Display.getCurrent().syncExec(new Runnable() {
            public void run() {
               IMarker marker = null;

               try {
                  try {
                     IMFRootElement model = multiEditor[0].getInputModel();
                     marker = projectFile.getProject().createMarker("com.cyderex.commons.mf.ui.marker");
                     marker.setAttribute("LOCATIONS", locations);
                     // The paths are computed from the model of the editor reached above, whether
                     // reused or newly opened.
                     marker.setAttribute("GRAPHEDITOR_PATH", graphEditorPathProvider.apply(model));
                     marker.setAttribute("GRAPHEDITOR_INPUT_PATH", graphEditorInputPathProvider.apply(model));
                     multiEditor[0].gotoMarker(marker);
                  } catch (CoreException e) {
                     exceptionHolder[0] = e;
                  }
               } catch (Throwable e) {
                  if (deletingMarker && marker != null) {
                     try {
                        marker.delete();
                     } catch (CoreException e1) {
                     }
                     throw e;
                  }
                  return;
               }

               if (deletingMarker && marker != null) {
                  try {
                     marker.delete();
                  } catch (CoreException e) {
                  }
               }
            }
         });
         if (exceptionHolder[0] != null) {
            throw exceptionHolder[0];
         } else {
            return multiEditor[0];
         }
     }
   }

   /**
    * Navigation location recording is switched off so that tab switches made here do not enter
    * history; it is restored just before the final graph editor navigation and again in the
    * finally block. Missing paths are recomputed from the model, and a custom info may override
    * every target. If both paths stay empty nothing happens. Failures are logged as warnings.
    */
   public final void gotoMarker(IMarker marker) {
      boolean oldEnabledNavigationLocationFactory = MFSelectionValidatorManager.getDefault().isEnabledNavigationLocationFactory();
      MFSelectionValidatorManager.getDefault().setEnabledNavigationLocationFactory(false);

      try {
         MFNavigationLocationProvider.MFNavigationMarkerModel navigationMarkerModel = this.multiEditorNavigationLocationProvider.createMFNavigationMarkerModel(marker);
         if (navigationMarkerModel == null) {
            return;
         }

         IMFRootElement inputModel = this.getInputModel();
         String graphEditorPath = navigationMarkerModel.getGraphEditorPath();
         if (Strings.isNullOrEmpty(graphEditorPath)) {
            graphEditorPath = navigationMarkerModel.recomputeGraphEditorPath(inputModel);
         }

         IMFElement graphEditorElement = inputModel.selectSingleElement(graphEditorPath);
         String graphEditorInputPath = navigationMarkerModel.getGraphEditorInputPath();
         if (Strings.isNullOrEmpty(graphEditorInputPath)) {
            graphEditorInputPath = navigationMarkerModel.recomputeGraphEditorInputPath(inputModel);
         }

         if (!Strings.isNullOrEmpty(graphEditorPath) || !Strings.isNullOrEmpty(graphEditorInputPath)) {
            // The editor is found by its graph editor element, so a path that no longer resolves
            // leaves no editor unless the custom info supplies one.
            MFGraphEditor graphEditor = graphEditorElement != null ? this.getEditor(graphEditorElement) : null;
            if (graphEditor != null) {
               graphEditor.getSelectionHandler().handlePreGotoMarker(navigationMarkerModel, graphEditor);
            }

            MFNavigationLocationProvider.MFNavigationMarkerModel.CustomInfo customInfo = navigationMarkerModel.getCustomInfo(this, graphEditor, graphEditorPath, graphEditorInputPath);
            if (customInfo != null) {
               graphEditorPath = customInfo.graphEditorPath;
               graphEditorElement = customInfo.graphEditorElement;
               graphEditor = customInfo.graphEditor;
               graphEditorInputPath = customInfo.graphEditorInputPath;
            }

            if (graphEditor != null) {
               this.activateEditor(graphEditor);
               Set<IMFElement> candicatedInputElements = new HashSet<IMFElement>();
               Set<IMFElement> elementsToSelect = new HashSet<IMFElement>();
               Iterator locationIterator = navigationMarkerModel.getLocations().iterator();

               while(locationIterator.hasNext()) {
                  String location = (String)locationIterator.next();
                  IMFElement element = inputModel.selectSingleElement(location);
                  if (element != null) {
                     elementsToSelect.add(element);
                     // Every location that resolves is selected, and the graph editor proposes the
                     // input element that would show it.
                     IMFElement newInputElement = graphEditor.computeNewGraphEditorInputElement(element);
                     if (newInputElement != null) {
                        candicatedInputElements.add(newInputElement);
                     }
                  }
               }

               // The input element is chosen in order: the explicit input path, else the only
               // candidate computed from the locations, else the graph editor element itself.
               // Example: two locations with different candidate input elements and no input path
               // fall back to the graph editor element.
               IMFElement graphEditorInputElement = null;
               if (StringUtils.isNotBlank(graphEditorInputPath)) {
                  graphEditorInputElement = inputModel.selectSingleElement(graphEditorInputPath);
               } else if (candicatedInputElements.size() == 1) {
                  graphEditorInputElement = candicatedInputElements.iterator().next();
               }

               if (graphEditorInputElement == null) {
                  graphEditorInputElement = graphEditorElement;
               }

               // A null input element throws here, and the outer catch turns it into a logged
               // warning.
               Preconditions.checkNotNull(graphEditorInputElement, "GraphEditorInputPath not found (graphEditorInputPath='%s')", new Object[] { graphEditorInputPath });
               boolean changed = graphEditor.changeInput(graphEditorInputElement);
               MFMultiEditor.ClientAreaGraphInfo clientAreaGraphInfo = navigationMarkerModel.getClientAreaGraphInfo();
               // When the input changed and the marker carries no viewport, a value with no
               // position and zoom 1.0 is used.
               if (changed && clientAreaGraphInfo == null) {
                  clientAreaGraphInfo = MFMultiEditor.ClientAreaGraphInfo.createNoZoomGraphInfo();
               }

               String propertyTabId = navigationMarkerModel.getPropertyTabId();
               MFSelectionValidatorManager.getDefault().setEnabledNavigationLocationFactory(oldEnabledNavigationLocationFactory);
               graphEditor.gotoMarker(elementsToSelect, propertyTabId, clientAreaGraphInfo, navigationMarkerModel.getExtraInfo());
               if (this.getActiveGraphEditor() != null) {
                  this.getActiveGraphEditor().getSelectionHandler().handlePostGotoMarker(navigationMarkerModel, this.getActiveGraphEditor());
               }
            }

            return;
         }

      } catch (Throwable e) {
         Logs.logWarning(e, "Go to marker problem", MFUIPlugin.getDefault().getBundle());
      } finally {
         MFSelectionValidatorManager.getDefault().setEnabledNavigationLocationFactory(oldEnabledNavigationLocationFactory);
      }

   }

   /**
    * Implementation of {@link IMFElementChangedListener}: keeps the pages of this editor in sync
    * with the model.
    */
   public final void elementChanged(MFElementChangedEvent event) {
      // The new page list is diffed against the old one: the common prefix stays, later pages are
      // removed from the end and the new ones added. Example: old [A, B, C] with C active, new [A,
      // C, D]: the prefix length is 1, so C and B are removed, then C and D added, and C is
      // reselected at index 1, because EditorInfo equality uses the model object and class name.
      if (event.isRootAffected(this.getInputModel())) {
         int currentIndex = this.getActivePage();
         if (currentIndex == -1) {
            currentIndex = 0;
         }

         MFMultiEditor.EditorInfo currentInfo = this.editorInfos.get(currentIndex);
         List<MFMultiEditor.EditorInfo> newEditorInfos = this.getEditorInfos();

         int i;
         for(i = 0; i < newEditorInfos.size() && (i < this.editorInfos.size() && this.editorInfos.get(i).equals(newEditorInfos.get(i))); ++i) {
         }

         boolean removed = false;

         // Removing from the end keeps the lower indexes, and the descriptors at them, valid
         // during the loop.
         for(int j = this.editorInfos.size() - 1; j >= i; --j) {
            if (this.editorInfos.get(j).equals(currentInfo)) {
               // Page-change handling runs for page 0 before the current page's tab is removed.
               this.pageChange(0);
            }

            this.removePage(j);
            removed = true;
            this.editorInfos.remove(j);
         }

         for(int j = i; j < newEditorInfos.size(); ++j) {
            MFMultiEditor.EditorInfo newInfo = newEditorInfos.get(j);
            MFGraphEditor graphEditor = this.createEditorInstance(newInfo);
            // Editors that cannot be created are not added, so editorInfos stays aligned with the
            // pages.
            if (graphEditor != null) {
               this.doPopulateGraphEditor(newInfo, graphEditor);
               this.editorInfos.add(newInfo);
            }
         }

         // An equal descriptor matches even after its page was recreated, so the previous tab is
         // found at its new index; -1 means it is gone.
         currentIndex = this.editorInfos.indexOf(currentInfo);
         if (currentIndex != -1 && currentIndex != this.getActivePage()) {
            this.pageChange(currentIndex);
         }

         Set<String> viewIds = new HashSet();

         for(int j = 0; j < this.getPageCount(); ++j) {
            IEditorPart editor = this.getEditor(j);
            if (editor instanceof MFGraphEditor) {
               MFGraphEditor graphEditor = (MFGraphEditor)editor;
               IMFElement graphEditorElement = graphEditor.getGraphEditorElement();
               IMFElement graphEditorInputElement = graphEditor.getGraphEditorInputElement();
               boolean refreshTitle = false;

               // Walks from the input element, or the graph editor element when there is none, up
               // through the parents, stopping at the graph editor element or at the first element
               // whose change needs a title refresh. Example: an input two levels below the graph
               // editor element is checked, then its parent, then the graph editor element.
               for(IMFElement elem = graphEditorInputElement != null ? graphEditorInputElement : graphEditorElement; !refreshTitle && elem != null; elem = elem.getParentElement()) {
                  refreshTitle = graphEditor.getRefreshStrategy().refreshTitle(elem, event);
                  if (elem == graphEditorElement) {
                     break;
                  }
               }

               if (refreshTitle) {
                  this.refreshGraphEditorTitle(graphEditor, j);
               }

               // View ids from all pages are merged so each explorer view is refreshed at most
               // once per event.
               Set<String> viewIdsToRefresh = graphEditor.getRefreshStrategy().getExplorerViewsToRefresh(graphEditor.getGraphEditorElement(), event);
               if (viewIdsToRefresh != null) {
                  viewIds.addAll(viewIdsToRefresh);
               }

               boolean refreshBookmarkRootFigure = graphEditor.getRefreshStrategy().refreshBookmarkRootFigure(graphEditor.getGraphEditorElement(), event);
               if (refreshBookmarkRootFigure) {
                   graphEditor.reinitBookmarkRootFigure();
               }
            }
         }

         this.refreshExplorerViews(viewIds);
         // After removals page-change handling is run again for the active page, so palette,
         // outline and cached state follow the remaining tabs.
         if (removed) {
            this.pageChange(this.getActivePage());
         }

      }
   }

   /**
    * A negative index asks for the page to be found by identity; the loop stops once it is found,
    * since the index then becomes non-negative. Example: j = -1 with the editor at page 3 sets j
    * to 3. Only editors with a title presentation are updated, and their breadcrumb is refreshed
    * too.
    */
   final void refreshGraphEditorTitle(MFGraphEditor graphEditor, int j) {
      IMFTitlePresentation titlePres = graphEditor != null ? graphEditor.getTitlePresentation() : null;
      if (titlePres != null) {
         for(int j2 = 0; j < 0 && j2 < this.getPageCount(); ++j2) {
            IEditorPart editor = this.getEditor(j2);
            if (graphEditor == editor) {
               j = j2;
            }
         }

         IMFElement model = graphEditor.getGraphEditorElement();
         this.setPageText(j, titlePres.getText(model));
         this.setPageImage(j, titlePres.getImage(model));

         try {
            graphEditor.refreshBreadcrumb();
         } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
         }
      }

   }

   /**
    * Refreshes, in the active page, the open explorer views with the given ids for this model's
    * file. The id set is copied because found ids are removed, letting the search stop once all
    * are handled. Views not yet created are skipped, and nothing happens when the file does not
    * exist.
    */
   final void refreshExplorerViews(Set<String> viewIds) {
      if (viewIds != null && !viewIds.isEmpty()) {
         IFile file = MFPlugin.getDefault().getFile(this.getInputModel());
         if (file != null && file.exists()) {
            viewIds = new HashSet<String>(viewIds);
            IWorkbenchPage page = Workbenches.getActivePage();
            IViewReference[] viewReferences = page.getViewReferences();
            int length = viewReferences.length;

            for(int i = 0; i < length; ++i) {
               IViewReference viewRef = viewReferences[i];
               String id = viewRef.getId();
               if (viewIds.contains(id)) {
                  try {
                     IViewPart viewPart = viewRef.getView(false);
                     if (viewPart instanceof MFExplorerView) {
                        ((MFExplorerView)viewPart).getViewer().refresh(file);
                     }
                  } catch (Throwable e) {
                     Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                  }

                  viewIds.remove(id);
                  if (viewIds.isEmpty()) {
                     break;
                  }
               }
            }

         }
      }
   }

   /**
    * Listeners are removed and the layer gates closed before the superclass disposes the pages, so
    * no late event reaches disposed viewers. Then the editor detaches from its command stack and
    * operation manager, leaves the working-editor registry if it had joined, unregisters the model
    * loaded for its file, disposes the helper and empties the model's DOM tree. The disposed flag
    * is set even if a step throws.
    */
   public final void dispose() {
      try {
        DebugPlugin.getDefault().getBreakpointManager().removeBreakpointManagerListener(this);
        MFMultiEditorListenerManager.INSTANCE.notifyMultiEditorPreDispose(this);
        this.setEnableApplyGraphEditorBreakpointChanges(false);
        DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this.breakpointsListener);
        this.setEnableApplyGraphEditorWarningChanges(false);

       ResourcesPlugin.getWorkspace().removeResourceChangeListener(this.warningResourceChangeListener);
       this.aerialView = null;
       if (this.partListener != null) {
          this.getSite().getWorkbenchWindow().getPartService().removePartListener(this.partListener);
       }

       if (this.clientAreaPartListener != null) {
          this.getSite().getWorkbenchWindow().getPartService().removePartListener(this.clientAreaPartListener);
       }

       if (this.errorTickUpdater != null) {
          this.errorTickUpdater.dispose();
       }

       super.dispose();
       if (this.getCommandStack() != null) {
          this.getCommandStack().removeCommandStackListener(this);
       }

       MFOperationManager opMgr = MFRegistry.getOperationManager(this.getModelId());
       if (opMgr != null) {
          opMgr.removeElementChangedListener(this);
       }

       if (!this.fIsFakeInputModel) {
          MFUIPlugin.getDefault().removeWorkingEditor(this, this.getInputModel());
       }

       try {
          // Set only when this editor had to read the model itself, so a model already loaded when
          // the editor opened stays registered.
          if (this.ensureNoModelForFile != null) {
             IMFRootElement current = MFPlugin.getDefault().getModel(this.ensureNoModelForFile);
             if (current != null) {
                MFUIPlugin.getDefault().unregister(current);
             }
          }
       } catch (Throwable exception) {
         Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
       }

       this.multiEditorHelper.dispose(this);
       // Empties the model's tree only when the workbench is not closing.
       cleanInputModel(this);
       } finally {
         this.disposed = true;
      }
   }

   public final boolean isDisposed() {
      return this.disposed;
   }

   public final MFMultiContentOutlinePage getContentOutlinePage() {
      return this.contentOutlinePage;
   }

   /**
    * Fixed adapters are answered first, and the property sheet page is newly created on each
    * request. Other types go to the active page's editor, only when called on the display thread,
    * and then to the superclass.
    */
   public Object getAdapter(Class type) {
      Object adapter;
      if (type == IMFTabbedPropertySheetSelectionConverter.class) {
         return this.multiEditorNavigationLocationProvider.getTabbedPropertySheetSelectionConverter();
      } else if (type == IPropertySheetPage.class) {
         return new MFTabbedPropertySheetPage(this, this.getCommandStack());
      } else if (type == IContentOutlinePage.class) {
         return this.getContentOutlinePage();
      } else if (type == ClipboardManager.class) {
         return this.clipboardManager;
      } else if (type == CommandStack.class) {
         return this.getCommandStack();
      } else if (type == EditDomain.class) {
         return MFUIPlugin.getDefault().getEditDomain(this.inputModel);
      } else {
         adapter = null;
         if (Display.getCurrent() != null) {
            IEditorPart activeEditor = this.getActiveEditor();
            if (activeEditor != null) {
               if (type == IEditorPart.class) {
                  adapter = activeEditor;
               } else {
                  adapter = activeEditor.getAdapter(type);
               }
            }
         }

         if (adapter == null) {
            adapter = super.getAdapter(type);
         }

         return adapter;
      }
   }

   /**
    * True when every object of the given selection is also selected in the active graph viewer. An
    * empty selection is valid, while a non-empty one against an empty viewer selection is not. For
    * example, [a] against viewer selection [a, b] is valid, [c] is not.
    */
   @Deprecated
   public final boolean isValidSelection(IStructuredSelection selection) {
      if (selection == null) {
         return false;
      } else {
         MFGraphEditor graphEditor = this.getActiveGraphEditor();
         if (graphEditor == null) {
            return false;
         } else {
            MFScrollingGraphicalViewer scrollingGraphicalViewer = graphEditor.getGraphicalViewer();
            if (scrollingGraphicalViewer == null) {
               Logs.logError("Missing graphical viewer", MFUIPlugin.getDefault().getBundle());
               return false;
            } else {
               IStructuredSelection sel = Selections.toStructuredSelection(scrollingGraphicalViewer.getSelection());
               if (!selection.isEmpty() && sel.isEmpty()) {
                  return false;
               } else {
                  Set<Object> set = Sets.newHashSet(sel.toArray());
                  Object[] selectedObjects = selection.toArray();
                  int length = selectedObjects.length;

                  for(int i = 0; i < length; ++i) {
                     Object obj = selectedObjects[i];
                     if (!set.contains(obj)) {
                        return false;
                     }
                  }

                  return true;
               }
            }
         }
      }
   }

   public final INavigationLocation createEmptyNavigationLocation() {
      return this.createNavigationLocation();
   }

   /**
    * Returns null while gotoMarker has disabled the factory, when no provider exists, or when
    * there is no current location to record.
    */
   public final INavigationLocation createNavigationLocation() {
      if (this.multiEditorNavigationLocationProvider == null) {
         return null;
      } else if (!MFSelectionValidatorManager.getDefault().isEnabledNavigationLocationFactory()) {
         return null;
      } else {
         MFNavigationLocationProvider.MFNavigationMarkerModel markerModel = this.multiEditorNavigationLocationProvider.getCurrentNavigationMarkerModel(this);
         if (markerModel == null) {
            return null;
         } else {
            return new MFNavigationLocation(this, markerModel);
         }
      }
   }

   /**
    * The static checker is created once, with the model id and contributor id of the first editor
    * that calls this; errors are only printed.
    */
   public final void checkMemoryLeak() {
      try {
         if (MEMORY_LEAK_CHECKER == null) {
            MEMORY_LEAK_CHECKER = new MFMemoryLeakChecker(MFRegistry.getModelFactory(this.getModelId()).getRootTypeFullClassName(), this.getContributorId());
         }

         MEMORY_LEAK_CHECKER.check();
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   /**
    * Null unless the action bar contributor is an EditorActionBarContributor.
    */
   private final IStatusLineManager doGetStatusLineManager() {
      IEditorActionBarContributor contributor = this.getEditorSite().getActionBarContributor();
      return contributor instanceof EditorActionBarContributor ? ((EditorActionBarContributor)contributor).getActionBars().getStatusLineManager() : null;
   }

   /**
    * Any failure, including an active editor that is not a multi-editor or no active page, yields
    * null.
    */
   public static final IStatusLineManager getStatusLineManager() {
      try {
         MFMultiEditor multiEditor = (MFMultiEditor)Workbenches.getActivePage().getActiveEditor();
         return multiEditor.doGetStatusLineManager();
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * A null message is shown as empty text; false means no status line manager could be reached.
    */
   public static final boolean setStatusLineMessage(String message) {
      try {
         getStatusLineManager().setMessage(StringUtils.defaultString(message));
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   public abstract ExportDiagramImageAction getExportDiagramImageAction();

   public abstract AbstractGenerateModelDocAction getGenerateModelDocAction();

   public abstract MFPrintAction createPrintAction(IWorkbenchPart p0);

   protected abstract MFNavigationLocationProvider createMFNavigationLocationProvider();

   /**
    * Describes one property tab: its id, property group, label, and enabled and disabled images.
    */
   public interface IPropertyTab {
      public String getId();

      public IPropertyGroup getPropertyGroup();

      public String getLabel();

      public Image getImage();

      public Image getDisabledImage();
   }

   /**
    * With debug location layers disabled globally there is no manager, so
    * refreshBreakpointsLayersVisibility returns at once and needsToBeVisible is false. Otherwise
    * the subclass hook decides, and by default it returns null.
    */
   private final IMFDebugLocationManager fCreateMFDebugLocationManager() {
      return !MFDebugLocationLayer.ENABLED ? null : this.createMFDebugLocationManager();
   }

   protected IMFDebugLocationManager createMFDebugLocationManager() {
      return null;
   }

   /**
    * Re-binds the outline to the active page and shows the outline view when the editor is not
    * maximized.
    */
   final public void handleProjectEditorActivated() {

      this.updateContentOutline();
      if (this.isNotMaximized()) {
         this.showOutline();
      }
   }

   final public boolean isNotMaximized() {
      return true;
   }

   /**
    * A part listener can turn automatic outline showing off. Otherwise the outline view is shown
    * later on the display thread with IWorkbenchPage.VIEW_VISIBLE (2), which makes it visible
    * without activating it, unless the page is zoomed; failures are ignored.
    */
   public final void showOutline() {
      if (this.partListener instanceof AbstractMultiEditorPartListener && !((AbstractMultiEditorPartListener)this.partListener).enableOutlineAutoShowing()) {
         return;
      }

      final IWorkbenchPartSite site = this.getSite();
      site.getShell().getDisplay().asyncExec(new Runnable() {
          public void run() {
             try {
                IWorkbenchPage page = site.getPage();
                if (page != null && !page.isPageZoomed()) {
                   page.showView("org.eclipse.ui.views.ContentOutline", (String)null, 2);
                }
             } catch (Exception e) {
             }

          }
       });
   }

   public static boolean PRINTOUT_MFMultiContentOutlinePage = false;
   public static boolean PRINTOUT_Helper_getRootXPath = false;

   protected int getZoomToolBarComboBoxPosition() {
      return -1;
   }

   protected boolean isEnableLeftToolText() {
      return true;
   }

   public int getFloatingMenuAlpha() {
      return 200;
   }

   /**
    * Copy actions, alpha figure keys and default filter values all come from the clipboard helper
    * created at construction.
    */
   public CopyAction createCopyAction(IWorkbenchPart editor) {
      return this.multiEditorClipboardHelper.createCopyAction(editor);
   }

   protected abstract MFMultiEditorClipboardHelper createMFMultiEditorClipboardHelper();

   public String[] getAlphaFigureManagerKeys() {
      return this.multiEditorClipboardHelper.getAlphaFigureManagerKeys();
   }

   public int getDefaultFilterValue(String key) {
      return this.multiEditorClipboardHelper.getDefaultFilterValue(key);
   }

   protected abstract IMFMultiEditorHelper createMFMultiEditorHelper();

   /**
    * Saved view state of one page, encoded as '$'-separated tokens: graph editor element XPath,
    * editor class name, input element XPath, then pairs of input XPath and viewport value.
    * Example: "/m/g$a.Ed$/m/g/s$/m/g/s$10,20,1.0" gives one map entry for /m/g/s, which is also
    * the initial viewport.
    */
   private static final class EditorGraphInfo {
      public final String inputModelXPath;
      public final String editorClassName;
      public final String initialGraphEditorInputPath;
      public final MFMultiEditor.ClientAreaGraphInfo initialClientAreaGraphInfo;
      private static final char SEP = '$';
      public final Map<String, MFMultiEditor.ClientAreaGraphInfo> clientAreaGraphInfoMap;

      /**
       * The initial viewport is looked up in the map, so it is null when the input path has no
       * entry.
       */
      private EditorGraphInfo(String inputModelXPath, String editorClassName, Map<String, MFMultiEditor.ClientAreaGraphInfo> map, String initialGraphEditorInputPath) {
         this.inputModelXPath = inputModelXPath;
         this.editorClassName = editorClassName;
         this.initialGraphEditorInputPath = initialGraphEditorInputPath;
         this.clientAreaGraphInfoMap = Collections.unmodifiableMap(map);
         this.initialClientAreaGraphInfo = this.clientAreaGraphInfoMap.get(initialGraphEditorInputPath);
      }

      /**
       * StringUtils.split treats adjacent separators as one and drops empty tokens. The loop reads
       * only complete pairs, so a trailing unpaired token is ignored, and fewer than three tokens
       * fail with an index exception.
       */
      private static final EditorGraphInfo createEditorGraphInfo(String markerValue) {
         Map<String, MFMultiEditor.ClientAreaGraphInfo> map = new HashMap<String, MFMultiEditor.ClientAreaGraphInfo>();
         String[] tokens = StringUtils.split(markerValue, '$');
         int i = 0;
        String inputModelXPath = tokens[i++];
         String editorClassName = tokens[i++];
         String initialGraphEditorInputPath = tokens[i++];

         while(i < tokens.length - 1) {
            String graphEditorInputPath = tokens[i++];
             MFMultiEditor.ClientAreaGraphInfo clientAreaGraphInfo = MFMultiEditor.ClientAreaGraphInfo.createClientAreaGraphInfo(tokens[i++]);
            map.put(graphEditorInputPath, clientAreaGraphInfo);
         }

         return new EditorGraphInfo(inputModelXPath, editorClassName, map, initialGraphEditorInputPath);
      }

      /**
       * Entries with a blank key or value are left out so that every written pair reads back as a
       * pair.
       */
      private static final String createEditorGraphInfoAsMarkerValue(MFGraphEditor graphEditor) {
         List<String> tokens = Lists.newArrayList();
         String inputModelXPath = graphEditor.getGraphEditorElement().getXPath();
         tokens.add(inputModelXPath);
         String editorClassName = graphEditor.getClass().getName();
         tokens.add(editorClassName);
         String initialGraphEditorInputPath = graphEditor.getGraphEditorInputElement().getXPath();
         tokens.add(initialGraphEditorInputPath);
         Iterator entryIterator = graphEditor.getClientAreaGraphInfoMap().entrySet().iterator();

         while(entryIterator.hasNext()) {
         Map.Entry<String, MFMultiEditor.ClientAreaGraphInfo> entry = (Map.Entry)entryIterator.next();
            String k = entry.getKey();
            String v = entry.getValue().getMarkerValue();
            if (StringUtils.isNotBlank(k) && StringUtils.isNotBlank(v)) {
               tokens.add(k);
               tokens.add(v);
            }
         }

         return StringUtils.join(tokens, '$');
      }
   }

   /**
    * Saved view state of the whole editor, encoded as '|'-separated tokens: the active page index,
    * then one EditorGraphInfo value per page in tab order.
    */
   private static final class MultiEditorGraphInfo {
      private static final char SEP = '|';
      public int selectedIndex = -1;
      private final Map<MFMultiEditor.EditorInfo, MFMultiEditor.EditorGraphInfo> editorGraphInfoList = Maps.newHashMap();

      /**
       * Matched by EditorInfo equality, that is, the same model object and editor class name.
       */
      public MFMultiEditor.EditorGraphInfo getEditorGraphInfo(MFMultiEditor.EditorInfo info) {
         return this.editorGraphInfoList.get(info);
      }

      /**
       * Entries whose graph editor element no longer resolves are skipped, and malformed entries
       * are logged and skipped. With no active page saved the value starts with the separator, the
       * empty token is dropped and parsing the index fails; createMultiEditorGraphInfo then
       * returns null and nothing is restored.
       */
      static final MFMultiEditor.MultiEditorGraphInfo createMultiEditorGraphInfo(String markerValue, @Nonnull IMFRootElement rootElement) {
         MFMultiEditor.MultiEditorGraphInfo multiEditorGraphInfo = new MFMultiEditor.MultiEditorGraphInfo();
         String[] tokens = StringUtils.split(markerValue, '|');
         multiEditorGraphInfo.selectedIndex = Integer.parseInt(tokens[0].trim());

         for(int i = 1; i < tokens.length; ++i) {
            try {
               String token = tokens[i];
               MFMultiEditor.EditorGraphInfo editorGraphInfo = MFMultiEditor.EditorGraphInfo.createEditorGraphInfo(token);
               IMFElement model = rootElement.selectSingleElement(editorGraphInfo.inputModelXPath);
               if (model != null) {
                  MFMultiEditor.EditorInfo info = new MFMultiEditor.EditorInfo(model, editorGraphInfo.editorClassName, null);
                  if (editorGraphInfo != null) {
                     multiEditorGraphInfo.editorGraphInfoList.put(info, editorGraphInfo);
                  }
               }
            } catch (Throwable exception) {
               Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
            }
         }

         return multiEditorGraphInfo;
      }

      /**
       * Null for read-only editors; with no active page an empty index precedes the first
       * separator.
       */
      static final String createMultiEditorGraphInfoAsMarkerValue(MFMultiEditor multEditor) {
         if (multEditor != null && !multEditor.isReadOnlyEditor()) {
            int activePage = multEditor.getActivePage();
            String markerValue = activePage >= 0 ? Integer.toString(activePage) : "";

            int n = multEditor.getPageCount();

            for(int i = 0; i < n; ++i) {
               MFGraphEditor graphEditor = multEditor.getEditor(i);
               markerValue = new StringBuilder(String.valueOf(markerValue)).append('|').append(MFMultiEditor.EditorGraphInfo.createEditorGraphInfoAsMarkerValue(graphEditor)).toString();
            }

            return markerValue;
         } else {
            return null;
         }
      }
   }

   /**
    * Viewport of a graph viewer: a scroll position whose coordinates may be null, and a zoom that
    * is a number or one of the ZoomManager fit constants.
    */
   public static final class ClientAreaGraphInfo {
      private static final char SEP = ',';
      private static final Set<String> AVAILABLE_ZOOM_CONSTANT_VALUES;
      public final Integer x;
      public final Integer y;
      public final Object zoom;

      public ClientAreaGraphInfo(Integer x, Integer y, Object zoom) {
         this.x = x;
         this.y = y;
         this.zoom = zoom;
      }

      /**
       * Leaves the position unset and zooms to 1.0.
       */
      public static MFMultiEditor.ClientAreaGraphInfo createNoZoomGraphInfo() {
         return new MFMultiEditor.ClientAreaGraphInfo((Integer)null, (Integer)null, 1.0D);
      }

      public String toString() {
         return new StringBuilder("Info(x=").append(this.x).append("  y=").append(this.y).append("  zoom=").append(this.zoom).append(")").toString();
      }

      /**
       * Written as "x,y,zoom"; null coordinates become the text "null", which
       * createClientAreaGraphInfo maps back to null.
       */
      public String getMarkerValue() {
         return new StringBuilder().append(this.x).append(',').append(this.y).append(',').append(this.zoom).toString();
      }

      /**
       * Needs exactly three comma-separated tokens, else null. Example: "null,null,1.0" gives no
       * position and zoom 1.0, while "5,7" gives null. A non-numeric coordinate, or a zoom that is
       * neither a number nor a fit constant, is logged and gives null.
       */
      public static final MFMultiEditor.ClientAreaGraphInfo createClientAreaGraphInfo(String markerValue) {
         try {
            String[] tokens = StringUtils.split(StringUtils.defaultString(markerValue), ',');
            if (tokens.length != 3) {
               return null;
            } else {
               String xStr = tokens[0].trim();
               Integer x = null;
               if (!new StringBuilder().append((Object)null).toString().equals(xStr)) {
                  x = new Integer(xStr);
               }

               String yStr = tokens[1].trim();
               Integer y = null;
               if (!new StringBuilder().append((Object)null).toString().equals(yStr)) {
                  y = new Integer(yStr);
               }

               String zoomStr = tokens[2].trim();
               Object zoom = null;
               if (AVAILABLE_ZOOM_CONSTANT_VALUES.contains(zoomStr)) {
                  zoom = zoomStr;
               } else {
                  zoom = new Double(zoomStr);
               }

               return new MFMultiEditor.ClientAreaGraphInfo(x, y, zoom);
            }
         } catch (NumberFormatException e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            return null;
         }
      }

      /**
       * Origin with zoom 1 stored as an Integer, so it does not equal a value read back with zoom
       * 1.0, which is a Double.
       */
      public static final MFMultiEditor.ClientAreaGraphInfo getNeutral() {
         return new MFMultiEditor.ClientAreaGraphInfo(0, 0, 1);
      }

       /**
        * Compares the three components, each allowing null; the zoom comparison also depends on
        * the zoom's type.
        */
       public boolean equals(Object obj) {
           if (!(obj instanceof MFMultiEditor.ClientAreaGraphInfo)) {
               return false;
           } else {
               if (!ObjectUtils.equals(this.x, ((MFMultiEditor.ClientAreaGraphInfo)obj).x)) {
                   return false;
               } else if (!ObjectUtils.equals(this.y, ((MFMultiEditor.ClientAreaGraphInfo)obj).y)) {
                   return false;
               } else if (!ObjectUtils.equals(this.zoom, ((MFMultiEditor.ClientAreaGraphInfo)obj).zoom)) {
                   return false;
               } else {
                   return true;
               }
           }
       }

      static {
         // Zoom texts kept as strings instead of being parsed as numbers.
         Set<String> set = new HashSet<String>();
        set.add(ZoomManager.FIT_WIDTH);
         set.add(ZoomManager.FIT_HEIGHT);
         set.add(ZoomManager.FIT_ALL);
         AVAILABLE_ZOOM_CONSTANT_VALUES = Collections.unmodifiableSet(set);
      }
   }

   /**
    * Describes one page: the model element it shows, the editor class by name and an optional
    * extra children provider. Equality uses the model object's identity and the class name,
    * ignoring the provider.
    */
   public static final class EditorInfo {
      private final TreeNodeWrapper.IExtraChildrenProvider fExtraChildrenProvider;
      private final IMFElement model;
      private final String editorClassName;

      /**
       * A non-null model and a non-empty class name are required.
       */
      private EditorInfo(IMFElement model, String editorClassName, TreeNodeWrapper.IExtraChildrenProvider extraChildrenProvider) {
         this.model = Preconditions.checkNotNull(model);
         this.editorClassName = editorClassName;
         Preconditions.checkArgument(!Strings.isNullOrEmpty(editorClassName));
         this.fExtraChildrenProvider = extraChildrenProvider;
      }

      public boolean equals(Object obj) {
         if (obj instanceof MFMultiEditor.EditorInfo) {
            MFMultiEditor.EditorInfo info = (MFMultiEditor.EditorInfo)obj;
            return this.model != info.model ? false : Objects.equal(this.editorClassName, info.editorClassName);
         } else {
            return false;
         }
      }

      /**
       * Consistent with equals: equal descriptors share the same model object and class name,
       * hence the same hash.
       */
      public int hashCode() {
         int code = this.model.hashCode();
         code ^= this.editorClassName.hashCode();
         return code;
      }
   }

   /**
    * Non-file inputs keep the previous modelFile; the title image is refreshed whenever a model
    * file is known.
    */
   protected void setInput(IEditorInput input) {
      super.setInput(input);
      if (input instanceof IFileEditorInput) {
         this.modelFile = ((IFileEditorInput)input).getFile();
      }

      if (this.errorTickUpdater != null && this.modelFile != null) {
         this.errorTickUpdater.updateEditorImage(this.modelFile);
      }

   }

   public final IMFRootElement getInputModel() {
      return this.inputModel;
   }

   public final boolean isFakeInputModel() {
      return this.fIsFakeInputModel;
   }

   /**
    * Re-setting the same model must keep the same placeholder flag. A new model is announced to
    * listeners and the graph post-updater moves from the old model's updater to the new one. The
    * referenced-project snapshot is re-read, or set to null for placeholders and inaccessible
    * files.
    */
   private final void setInputModel(IMFRootElement inputModel, boolean isFakeInputModel) {
      IMFRootElement oldInputModel = this.inputModel;
      this.inputModel = inputModel;
      if (oldInputModel == inputModel) {
         Preconditions.checkState(this.fIsFakeInputModel == isFakeInputModel);
      } else {
         this.fIsFakeInputModel = isFakeInputModel;
         MFMultiEditorListenerManager.INSTANCE.notifyMultiEditorInputChanged(this, oldInputModel, inputModel);
         MFUpdater oldUpdate = oldInputModel != null ? oldInputModel.getModelUpdater() : null;
         if (oldUpdate != null) {
            oldUpdate.removeUpdaterListener(this.fGraphPostUpdater);
         }

         MFUpdater newUpdate = inputModel != null ? inputModel.getModelUpdater() : null;
         if (newUpdate != null) {
            newUpdate.addUpdaterListener(this.fGraphPostUpdater);
         }

         this.fReferencedProjects = !isFakeInputModel && this.modelFile != null && this.modelFile.isAccessible() ? MFPlugin.getSavedReferencedProjects(this.modelFile) : null;
      }
   }

   /**
    * Builds one configured action per palette action descriptor; descriptors whose action is null
    * are skipped, and failures are logged and skipped.
    */
   public List<IAction> createGlobalActionHandlers(IWorkbenchPart part) {
      List<IAction> actions = new ArrayList<IAction>();
      IAction action = null;
      Iterator infoIterator = this.getToolBarPaletteActionInfoList().iterator();

      while(infoIterator.hasNext()) {
         ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo info = (ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo)infoIterator.next();
         try {
            action = info.createAction(part);
            if (action != null) {
               action.setId(info.id);
               action.setText(info.label);
               action.setDescription(info.description);
               action.setImageDescriptor(info.getImageDescriptor());
               action.setDisabledImageDescriptor(info.getDisabledImageDescriptor());
               actions.add(action);
            }
         } catch (Throwable e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
         }
      }

      return actions;
   }

   /**
    * Copied once from the contributor and cached as an unmodifiable list.
    */
   protected final List<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo> getToolBarPaletteActionInfoList() {
      if (this.toolBarPaletteActionInfo == null) {
         MFMultiEditorContributor editorContributor = this.getEditorContributor();
         this.toolBarPaletteActionInfo = Collections.unmodifiableList(new ArrayList<ToolBarPaletteToolEntryAction.ToolBarPaletteToolEntryActionInfo>(editorContributor.getToolBarPaletteActionInfoList()));
      }

      return this.toolBarPaletteActionInfo;
   }

   /**
    * Editable only when the first working editor registered for the element's root model is a
    * multi-editor that is not read-only. A null element or root, or no working editor, gives
    * false.
    */
   public static final boolean isEditableProject(IMFElement model) {
      if (model == null) {
         return false;
      } else {
         IMFRootElement rootElem = model.getRootElement();
         if (rootElem == null) {
            return false;
         } else {
            boolean isEditableProject = false;
            Set<IEditorPart> workingEditors = MFUIPlugin.getDefault().getWorkingEditors(rootElem);
            if (!workingEditors.isEmpty()) {
               IEditorPart editPart = workingEditors.iterator().next();
               if (editPart instanceof MFMultiEditor) {
                  isEditableProject = !((MFMultiEditor)editPart).isReadOnlyEditor();
               }
            }

            return isEditableProject;
         }
      }
   }

   public MFAerialView getAerialView() {
      return this.aerialView;
   }

   public void setAerialView(MFAerialView aerialView) {
      this.aerialView = aerialView;
   }

   public final IFile getModelFile() {
      return this.modelFile;
   }

   /**
    * File whose model this editor loaded itself in init; null otherwise.
    */
   private IFile ensureNoModelForFile;

   /**
    * Detaches every child of the root DOM element of the editor's model, iterating over a copy
    * because removal changes the child list. Skipped while the workbench is closing, when its
    * state cannot be read, or when there is no model; failures are logged.
    */
   private static void cleanInputModel(final IMFEditorPart editor) {
      long t = System.currentTimeMillis();
      int removedElements = 0;

      try {
         try {
            if (PlatformUI.getWorkbench().isClosing()) return;
          } catch (Throwable e) {
             return;
          }

         final MFElement rootElement = (MFElement)((MFMultiEditor)editor).getInputModel();
         if (rootElement == null) return;

         final Element root = rootElement.getDOMElement();

         for(Object child : Lists.newArrayList(root.elements())) {
            root.remove((Element)child);
            ++removedElements;
          }
       } catch (Throwable exception) {
         Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
       } finally {
            if (MFDebugHelper.ENABLED && "".equals("x")) {
               System.out.println("Disposed " + removedElements + " elements in " + (System.currentTimeMillis() - t) + " [ms]");
            }

        }
     }

    /* get version of model, checking whether it is supported */
    private static final void preCheckModelVersion(@Nonnull IFile file, @Nonnull String modelId, @Nullable IModelCreationPreChecker modelCreationPreChecker) throws IMFModelConverter.ModelConverterException, IOException {
       // The project nature is checked before the version. The version read from the file must be
       // non-empty. An unsupported one becomes a converter exception carrying the handler class
       // name and a filler holding both the found and the latest version. The converter must
       // extend AbstractMFModelConverter.
       IProject prj = file.getProject();
       if (!UnsupportedProjectNatureExceptionHandler.supportProjectNature(prj)) {
          throw UnsupportedProjectNatureExceptionHandler.createModelConverterException(prj);
       } else {
          IMFModelConverter modelConverter = MFRegistry.getModelConverter(modelId);
          String version = ((AbstractMFModelConverter)modelConverter).readVersion(file);
          Preconditions.checkState(!Strings.isNullOrEmpty(version));
          if (!modelConverter.isSupportedVersion(version)) {
             String lastVersion = modelConverter.getLastVersion();
             throw new IMFModelConverter.ModelConverterException(new StringBuilder("Unsupported version ").append(version).toString(), file.getProject(), new UnsupportedVersionModelFiller(version, lastVersion), UnsupportedModelVersionConverterExceptionHandler.class.getName(), null);
         }
     }
    }

    /**
     * Writes the unsupported version and the latest supported version onto a placeholder root
     * element under the two attribute names below.
     */
    public static final class UnsupportedVersionModelFiller implements IMFModelConverter.ModelConverterException.IModelFiller {
        public static final String CURRENT_VERSION_ATTRIBUTE_NAME = "_currentVersion";
        public static final String LAST_VERSION_ATTRIBUTE_NAME = "_lastVersion";
        private final String version;
        private final String lastVersion;

       /**
        * Both versions must be non-empty, else construction fails the state check.
        */
       private UnsupportedVersionModelFiller(String version, String lastVersion) {
          this.version = version;
          this.lastVersion = lastVersion;
          Preconditions.checkState(!Strings.isNullOrEmpty(version));
          Preconditions.checkState(!Strings.isNullOrEmpty(lastVersion));
      }

         public void fill(@Nonnull IMFRootElement rootElement) {
             ((MFElement)rootElement).setAttribute("_currentVersion", this.version);
             ((MFElement)rootElement).setAttribute("_lastVersion", this.lastVersion);
         }
   }
}
