/*
 * Eclipse UI plugin singleton that loads MF models from workspace files and keeps, per root model,
 * one edit domain and the set of open editors working on it. When the last of those editors is
 * removed, the model's edit domain and id provider are disposed, and a file-backed model is also
 * unregistered from MFPlugin. As a workspace listener it closes the editors of affected models
 * when a project is about to close or a model file is deleted, posting the close calls to the UI
 * thread. On start, a background thread polls every five seconds and, once a workbench window
 * exists, has the UI thread run the contributed uiInitializer extensions a single time. Static
 * helpers cover an id provider table keyed by hash code, saving models, building placeholder
 * models from a minimal document, opening files, finding editors, priority-sorted contributors and
 * elapsed-time status messages.
 */
package com.cyderex.commons.mf.ui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFLoadProcessor;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IMFSaveProcessor;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.contributors.IMFExecutableExtension;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.contributors.PerspectiveContributorHelper;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptClasspathInfo;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.resources.ResourceChangeListenerTester;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditDomain;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * MF UI Plugin.
 */
public final class MFUIPlugin extends AbstractUIPlugin implements IResourceChangeListener, IResourceDeltaVisitor {

    /**
     * Each constant carries an int code, a file extension without the dot and a display label. The
     * codes do not follow declaration order (JPEG is ordinal 0 but code 4), so callers must read
     * code rather than ordinal().
     */
    public enum ImageFormat {

        JPEG(4, "jpg", "JPEG format"), //$NON-NLS-1$ //$NON-NLS-2$
        BMP(0, "bmp", "BMP format"), //$NON-NLS-1$ //$NON-NLS-2$
        GIF(2, "gif", "GIF format"), //$NON-NLS-1$ //$NON-NLS-2$
        PNG(5, "png", "PNG format"); //$NON-NLS-1$ //$NON-NLS-2$

        public final int code;
        public final String extension;
        public final String label;

        private ImageFormat(int code, String extension, String label) {
            this.code = code;
            this.extension = extension;
            this.label = label;
        }
    }

    /**
     * Plugin id
     */
    public static final String PLUGIN_ID = "com.cyderex.commons.mf.ui"; //$NON-NLS-1$

    /**
     * Set by the constructor and cleared in stop, so getDefault returns null before activation and
     * after the bundle has stopped.
     */
    private static MFUIPlugin instance;

    /**
     * Set at the start of runInitializers, so that a second call, including one queued by the
     * polling thread, returns at once instead of running the initializers again.
     */
    private boolean inited = false;
    /**
     * Set only after every initializer has been tried. The polling thread and its queued UI
     * runnables stop scheduling work once they read it as true.
     */
    private boolean initDone = false;

    /**
     * One edit domain per registered root. It is filled by createEditDomain and emptied by
     * removeEditDomain. An anonymous MFEditDomain counts as valid only while it is still a value
     * in this map.
     */
    private Map<IMFRootElement, MFEditDomain> editDomainsByModels;

    /**
     * Editors currently working on each root. The entry is dropped as soon as its set becomes
     * empty, so a present entry always holds at least one editor.
     */
    private Map<IMFRootElement, Set<IEditorPart>> workingEditorsByModels;

    /**
     * Shared across all models and keyed by the decimal string of each provider's hashCode. A
     * later provider with the same hash code replaces the earlier entry.
     */
    private static final Map<String, IMFIdProvider> idProviders;

    static {
        // The map is created before anything else in this block, so it exists even if installing
        // the debug listener fails.
        idProviders = new HashMap<String, IMFIdProvider>();
        // Every Throwable is caught and printed here. An exception escaping a static initializer
        // would leave the class unusable for the rest of the session.
        try {
            if (MFUIDebug.PRINTOUT_LOGS.isEnabled()) {
                installLogDebugTracingListener();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a listener to the core runtime bundle's log. For each logged status that carries an
     * exception, it prints a timestamp line followed by the stack trace to stderr. Statuses
     * without an exception are ignored.
     */
    private static void installLogDebugTracingListener() {
        ILogListener logListener = new ILogListener() {
            // Pattern gives a 24-hour clock to the second. One formatter serves every call of this
            // listener.
            private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

            public void logging(IStatus status, String plugin) {
                try {
                    Throwable exc = status.getException();
                    if (exc != null) {
                        System.err.println(">>> " + sdf.format(new Date())); //$NON-NLS-1$
                        exc.printStackTrace();
                    }
                } catch (Throwable e) {
                }
            }
        };
        ILog log = Platform.getLog(Platform.getBundle("org.eclipse.core.runtime")); //$NON-NLS-1$
        log.addLogListener(logListener);
    }

    /**
     * Creates the plugin instance.
     */
    public MFUIPlugin() {
        // The platform creates the activator. Publishing it here makes getDefault usable from the
        // constructor onward, before start has run.
        instance = this;
        editDomainsByModels = new HashMap<IMFRootElement, MFEditDomain>();
        workingEditorsByModels = new HashMap<IMFRootElement, Set<IEditorPart>>();
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public final void start(BundleContext ctx) throws Exception {
        // Calls super.start first so that the bundle, the preference store and the dialog settings
        // are available to the steps below.
        super.start(ctx);

        MFUIPreferenceConstants.initializeDefaultValues(this.getPreferenceStore());
        // Only POST_CHANGE and PRE_CLOSE are requested. resourceChanged treats PRE_CLOSE specially
        // and walks the delta for every other event.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE);
        PerspectiveContributorHelper.install();
        if ("".equals("2")) { //$NON-NLS-1$ //$NON-NLS-2$
            MFDebugHelper.printOutTraceLine();
            ResourceChangeListenerTester rlt = new ResourceChangeListenerTester();
            ResourcesPlugin.getWorkspace()
                           .addResourceChangeListener(rlt, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_BUILD
                                   | IResourceChangeEvent.POST_BUILD | IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_REFRESH);
        }
        // Scheduled last so that the listeners and defaults above are in place before any
        // initializer can run.
        scheduleRunInitializers();
    }

    /**
     * A separate thread sleeps five seconds, then posts a check to the UI thread and loops until
     * initDone is true. Because asyncExec does not wait, one extra check may be posted. For
     * example, if a window first appears at 12 s, the checks at 5 s and 10 s do nothing. The check
     * posted at 15 s runs the initializers. The loop tests initDone before that check has run, so
     * it posts once more at 20 s, and that check finds initDone set. Only after that does the
     * thread exit.
     */
    private void scheduleRunInitializers() {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    while (!isInitDone()) {
                        Thread.sleep(5000);
                        Displays.getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                try {
                                    // Requires an active window because the initializers may need
                                    // the workbench. Re-checking initDone skips checks that were
                                    // queued before the run finished.
                                    if (Workbenches.getActiveWindow() != null && !isInitDone()) {
                                        runInitializers();
                                    }
                                } catch (Throwable t) {
                                    Logs.logError(t, null);
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    // An interrupt, or a failure to reach the display, ends the loop after
                    // logging. This thread then posts no further checks.
                    Logs.logError(e, null);
                }
            }
        };
        new Thread(runnable, "Run MF-Initializers").start(); //$NON-NLS-1$
    }

    /** The greyed form of an image (null when the image itself is missing). */
    private static ImageDescriptor disabledDescriptor(ImageDescriptor enabled) {
        return enabled == null ? null : ImageDescriptor.createWithFlags(enabled, org.eclipse.swt.SWT.IMAGE_DISABLE);
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse.jface.resource.ImageRegistry)
     */
    @Override
    protected void initializeImageRegistry(ImageRegistry reg) {
        // AbstractUIPlugin calls this when the image registry is first requested. Keys are the
        // MFImages.Key names, and each descriptor is loaded from this bundle's icons folder.
        reg.put(MFImages.Key.ALPHABETIC_SORT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/alphabetic_sort.png"));
        reg.put(MFImages.Key.ATTRIBUTE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/attr_obj.png"));
        reg.put(MFImages.Key.ATTRIBUTE_REQUIRED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/attr_req_obj.png"));
        reg.put(MFImages.Key.BLANK.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/blank_obj.png"));
        reg.put(MFImages.Key.WHITE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/white_obj.png"));
        reg.put(MFImages.Key.BROWSE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/browse.png"));
        // Each _DIS entry is derived from the enabled descriptor stored just above, so it must
        // follow that entry. If the enabled icon was not found, disabledDescriptor passes the null
        // on.
        reg.put(MFImages.Key.BROWSE_DIS.toString(), disabledDescriptor(reg.getDescriptor(MFImages.Key.BROWSE.toString())));
        reg.put(MFImages.Key.CENTER_IN_WINDOW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/center_in_window.png"));
        reg.put(MFImages.Key.COLLAPSE_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/clcl16/collapse_all.png"));
        reg.put(MFImages.Key.COMMENT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/comment.png"));
        reg.put(MFImages.Key.COMMENT_VALUE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/comment_value.png"));
        reg.put(MFImages.Key.COMMENT_VALUE_DIS.toString(), disabledDescriptor(reg.getDescriptor(MFImages.Key.COMMENT_VALUE.toString())));
        reg.put(MFImages.Key.DIRECTIVE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/directive_obj.png"));
        reg.put(MFImages.Key.EDIT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/edit.png"));
        reg.put(MFImages.Key.EDIT_DIS.toString(), disabledDescriptor(reg.getDescriptor(MFImages.Key.EDIT.toString())));
        reg.put(MFImages.Key.EMPTY_1x16.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/empty_1x16.png"));
        reg.put(MFImages.Key.EMPTY_16x1.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/empty_16x1.png"));
        reg.put(MFImages.Key.ERROR_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/error_ovr.png"));
        reg.put(MFImages.Key.NEW_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/new_ovr.png"));
        reg.put(MFImages.Key.EXPAND_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/clcl16/expand_all.png"));
        reg.put(MFImages.Key.EXPRESSION.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/expr_obj.png"));
        reg.put(MFImages.Key.FILTER.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/filter_obj.png"));
        reg.put(MFImages.Key.FIT_IN_WINDOW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/fit_in_window.png"));
        reg.put(MFImages.Key.GROOVY_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/groovy_ext_ovr.png"));
        reg.put(MFImages.Key.GROOVY_SCRIPT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/groovy_script.png"));
        reg.put(MFImages.Key.INSERT_HORIZONTAL_SPACE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/insert_horizontal_space.png"));
        reg.put(MFImages.Key.INSERT_VERTICAL_SPACE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/insert_vertical_space.png"));
        reg.put(MFImages.Key.MOVE_TO_FILE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/move_to_file.png"));
        reg.put(MFImages.Key.NO_ERROR_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/no_error_ovr.png"));
        reg.put(MFImages.Key.NO_ZOOM.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/no_zoom.png"));
        reg.put(MFImages.Key.PAN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/pan.png"));
        reg.put(MFImages.Key.PARAM_TYPE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/param_type.gif"));
        reg.put(MFImages.Key.PRIVATE_VARIABLE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/pri_variable_obj.png"));
        reg.put(MFImages.Key.SCRIPT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/script_obj.png"));
        reg.put(MFImages.Key.SCRIPT_INPUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/script_input_obj.png"));
        reg.put(MFImages.Key.SCROLLED_FORM.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/scrolled_form.png"));
        reg.put(MFImages.Key.SPACE_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/space_ovr.png"));
        reg.put(MFImages.Key.STATEMENT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/stmt_obj.png"));
        reg.put(MFImages.Key.TAG.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/tag_obj.png"));
        reg.put(MFImages.Key.TEMPLATE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/template_obj.png"));
        reg.put(MFImages.Key.VARIABLE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/variable_obj.png"));
        reg.put(MFImages.Key.WR_TAG.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/wr_tag_obj.png"));
        reg.put(MFImages.Key.WR_DEPRECATED_TAG.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/wr_deprecated_tag_obj.png"));
        reg.put(MFImages.Key.FIGURE_WARNING_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/fig_warning_ovr.png"));
        reg.put(MFImages.Key.FIGURE_ERROR_OVR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ovr16/fig_error_ovr.png"));
        reg.put(MFImages.Key.ZOOM_IN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/zoom_in.png"));
        reg.put(MFImages.Key.ZOOM_OUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/zoom_out.png"));
        reg.put(MFImages.Key.ZOOM_TO_RECTANGLE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/zoom_to_rect.png"));
        reg.put(MFImages.Key.SHOW_WORKING_SETS.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/cview16/working_sets.png"));
        reg.put(MFImages.Key.GOTO_NEXT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/goto_next.png"));
        reg.put(MFImages.Key.GOTO_PREVIOUS.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/goto_previous.png"));
        reg.put(MFImages.Key.REMOVE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/remove.png"));
        reg.put(MFImages.Key.REMOVE_ALL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/remove_all.png"));
        reg.put(MFImages.Key.TOOL_LARGE_SELECTION.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/selection.png"));
        reg.put(MFImages.Key.TOOL_LARGE_PAN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/pan.png"));
        reg.put(MFImages.Key.TOOL_LARGE_MARQUEE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/marquee.png"));
        reg.put(MFImages.Key.TOOL_LARGE_ZOOM_IN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/zoom_in.png"));
        reg.put(MFImages.Key.TOOL_LARGE_ZOOM_OUT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/zoom_out.png"));
        reg.put(MFImages.Key.TOOL_LARGE_ZOOM_TO_RECTANGLE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/zoom_to_rectangle.png"));
        reg.put(MFImages.Key.TOOL_LARGE_NO_ZOOM.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/no_zoom.png"));
        reg.put(MFImages.Key.TOOL_LARGE_FIT_IN_WINDOW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/fit_in_window.png"));
        reg.put(MFImages.Key.TOOL_LARGE_CENTER_IN_WINDOW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/center_in_window.png"));
        reg.put(MFImages.Key.TOOL_LARGE_INSERT_HORIZONTAL_SPACE.toString(),
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/insert_horizontal_space.png"));
        reg.put(MFImages.Key.TOOL_LARGE_INSERT_VERTICAL_SPACE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/insert_vertical_space.png"));
        reg.put(MFImages.Key.TOOL_LARGE_UNDO_ENABLED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/undo_enabled.png"));
        reg.put(MFImages.Key.TOOL_LARGE_REDO_ENABLED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/redo_enabled.png"));
        reg.put(MFImages.Key.TOOL_LARGE_UNDO_DISABLED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/undo_disabled.png"));
        reg.put(MFImages.Key.TOOL_LARGE_REDO_DISABLED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/redo_disabled.png"));
        reg.put(MFImages.Key.LEFT_TOOL_BAR_TOP.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/lefttb/ltb_top.png"));
        reg.put(MFImages.Key.LEFT_TOOL_BAR_CENTER.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/lefttb/ltb_center.png"));
        reg.put(MFImages.Key.LEFT_TOOL_BAR_BOTTOM.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/lefttb/ltb_bottom.png"));
        reg.put(MFImages.Key.LEFT_TOOL_BAR_BUTTON_SELECTED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/lefttb/ltb_btn_sel.png"));
        reg.put(MFImages.Key.LEFT_TOOL_BAR_BUTTON_UNSELECTED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/lefttb/ltb_btn_unsel.png"));
        reg.put(MFImages.Key.TOP_TOOL_BAR_BACKGROUND.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/toptb/ttb_background.png"));
        reg.put(MFImages.Key.TOP_TOOL_BAR_SHADOW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/toptb/ttb_shadow.png"));
        reg.put(MFImages.Key.TOP_TOOL_BAR_BUTTON_SELECTED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/toptb/ttb_btn_sel.png"));
        reg.put(MFImages.Key.TOP_TOOL_BAR_BUTTON_UNSELECTED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/toptb/ttb_btn_unsel.png"));
        reg.put(MFImages.Key.TOOL_ALIGN_BOTTOM.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/align_bottom.png"));
        reg.put(MFImages.Key.TOOL_ALIGN_CENTER.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/align_center.png"));
        reg.put(MFImages.Key.TOOL_ALIGN_LEFT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/align_left.png"));
        reg.put(MFImages.Key.TOOL_ALIGN_MIDDLE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/align_middle.png"));
        reg.put(MFImages.Key.TOOL_ALIGN_RIGHT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/align_right.png"));
        reg.put(MFImages.Key.TOOL_ALIGN_TOP.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/align_top.png"));
        reg.put(MFImages.Key.TOOL_ALIGN_MENU.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/align_menu.png"));
        reg.put(MFImages.Key.TOOL_DISTRUBUTE_HORIZONTAL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/distr_horizontal.png"));
        reg.put(MFImages.Key.TOOL_DISTRUBUTE_VERTICAL.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/gltool/distr_vertical.png"));
        reg.put(MFImages.Key.QUICK_FIX.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/quick_fix.png"));
        reg.put(MFImages.Key.QUICK_FIX_WARNING.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/quick_fix_warning.png"));
        reg.put(MFImages.Key.QUICK_FIX_ERROR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/quick_fix_error.png"));
        reg.put(MFImages.Key.EXCHANGE_LEFT_TO_RIGHT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/exchange_left_to_right.png"));
        reg.put(MFImages.Key.PROJECT_OBJECT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/prj_obj.png"));
        reg.put(MFImages.Key.CHECKBOX_DISABLED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/dlcl16/checkbox_dis.png"));
        reg.put(MFImages.Key.CHECKBOX_FALSE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/checkbox_false.png"));
        reg.put(MFImages.Key.CHECKBOX_TRUE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/checkbox_true.png"));
        reg.put(MFImages.Key.CHECKBOX_UNKNOWN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/checkbox_unknown.png"));
        reg.put(MFImages.Key.TREE_MODE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/tree_mode.png"));
        reg.put(MFImages.Key.FLAT_MODE.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/flat_mode.png"));
        reg.put(MFImages.Key.ERROR_OBJ.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/error_obj.png"));
        reg.put(MFImages.Key.WARNING_OBJ.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/warning_obj.png"));
        reg.put(MFImages.Key.DEBUG_OBJ.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/debug_obj.png"));
        reg.put(MFImages.Key.INFO_OBJ.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/info_obj.png"));
        reg.put(MFImages.Key.TODAY_OBJ.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/today_obj.png"));
        reg.put(MFImages.Key.NEXT_NAV.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/next_nav.png"));
        // Enabled-state variants are built as the key name plus "/true" or "/false". The "/true"
        // variant reuses the enabled icon from elcl16, and the "/false" variant loads the greyed
        // copy from dlcl16.
        reg.put(MFImages.Key.NEXT_NAV.toString() + "/true",
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/next_nav.png"));
        reg.put(MFImages.Key.NEXT_NAV.toString() + "/false",
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/dlcl16/next_nav.png"));
        reg.put(MFImages.Key.PREV_NAV.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/prev_nav.png"));
        reg.put(MFImages.Key.PREV_NAV.toString() + "/true",
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/prev_nav.png"));
        reg.put(MFImages.Key.PREV_NAV.toString() + "/false",
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/dlcl16/prev_nav.png"));
        reg.put(MFImages.Key.LOG_EVENT_FOUND.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/log_event_found.png"));
        reg.put(MFImages.Key.TOOLBAR_BUTTON_CHECKED.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/toptb/ttb_btn_checked.png"));
        reg.put(MFImages.Key.TOOLBAR_BUTTON_DROPDOWN.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/toptb/ttb_btn_dropdown.png"));
        reg.put(MFImages.Key.BREAKPOINT.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/elcl16/breakpoint.png"));
        reg.put(MFImages.Key.RIGHT_ARROW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/right_arrow_obj.png"));
        reg.put(MFImages.Key.UP_ARROW.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/obj16/up_arrow_obj.png"));
        reg.put(MFImages.Key.WR.toString(), imageDescriptorFromPlugin(PLUGIN_ID, "icons/full/ctool16/wr.png"));

    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public final void stop(BundleContext context) throws Exception {
        // Disposal runs inside try so that the finally block still clears the singleton and calls
        // super.stop even when removing the listener or disposing the registry throws.
        try {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
            MFUIRegistry.dispose();
        } finally {
            instance = null;
            super.stop(context);
        }
    }

    /**
     * @return MF UI plugin instance.
     */
    public static final MFUIPlugin getDefault() {
        return instance;
    }

    /**
     * Thin static delegates. getActiveMultiEditor and getPerspectiveId below treat a null page
     * from Workbenches as meaning there is no active editor or perspective.
     */
    public static Shell getActiveWorkbenchShell() {
        return Workbenches.getActiveShell();
    }

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        return Workbenches.getActiveWindow();
    }

    public static IWorkbenchPage getActiveWorkbenchPage() {
        return Workbenches.getActivePage();
    }

    public static IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    /**
     * The projects the model refers to, as MFPlugin computes them; null (not known) for no model, as for a file whose
     * model is not loaded (an editor showing a placeholder).
     */
    public final IProject[] getReferencedProjects(IMFRootElement root) {
        return root == null ? null : MFPlugin.getDefault().getReferencedProjects(root);
    }

    /**
     * Get-or-create: the first call with a key adds a new section to the plugin's dialog settings,
     * and later calls return that same section.
     */
    public IDialogSettings retrieveDialogSettings(String dialogSettingsKey) {
        IDialogSettings globalSettings = this.getDialogSettings();
        IDialogSettings settings = globalSettings.getSection(dialogSettingsKey);
        if (settings == null) {
            settings = globalSettings.addNewSection(dialogSettingsKey);
        }
        return settings;
    }

    /**
     * Return the {@link MFMultiEditor} corresponding to the active editor or null otherwise.
     * 
     * @return The active {@link MFMultiEditor} corresponding to the active editor or null otherwise.
     */
    public static MFMultiEditor getActiveMultiEditor() {
        final IWorkbenchPage activePage = Workbenches.getActivePage();
        if (activePage == null)
            return null;
        // The active editor is taken directly when it is itself a multi-editor.
        IEditorPart activeEditor = activePage.getActiveEditor();
        if (activeEditor instanceof MFMultiEditor)
            return (MFMultiEditor) activeEditor;
        // Otherwise the active part, for example a view tied to an editor, is asked to adapt. It
        // yields null when it cannot.
        IWorkbenchPart workbenchPart = activePage.getActivePart();
        if (workbenchPart != null)
            return workbenchPart.getAdapter(MFMultiEditor.class);
        return null;
    }

    /**
     * Return the {@link MFGraphEditor} corresponding to the active editor or null otherwise.
     * 
     * @return The active {@link MFGraphEditor} corresponding to the active editor or null otherwise.
     */
    public static MFGraphEditor getActiveGraphEditor() {
        // Null when there is no active multi-editor. Otherwise the multi-editor decides which of
        // its graph editors is active.
        MFMultiEditor activeEditor = getActiveMultiEditor();
        return activeEditor != null ? activeEditor.getActiveGraphEditor() : null;
    }

    /**
     * Return the id of the active perspective, if any.
     * 
     * @return the id of the active perspective, if any.
     */
    public static final String getPerspectiveId() {
        // With no active page or no perspective on it, the result is null rather than an
        // exception.
        IWorkbenchPage workbenchPage = Workbenches.getActivePage();
        if (workbenchPage == null) {
            return null;
        }
        IPerspectiveDescriptor perspective = workbenchPage.getPerspective();

        return perspective != null ? perspective.getId() : null;
    }

    /**
     * Load The model from the given String path. The model is saved in the registered plugins of the plugin for future retrivals. This method is synchronized.
     * 
     * @param file
     *            The file containing the project.
     * @param modelId
     *            The id of the model.
     * @return the model loaded.
     * @throws MFException
     *             Exception loading the model.
     * @throws CoreException
     *             Exception refreshing the given file.
     * @deprecated use {@link #createModel(IFile, String, boolean, IProgressMonitor)} instead
     */
    @Deprecated
    public final synchronized IMFRootElement createModel(IFile file, String modelId) throws MFException, CoreException {
        // Logs an error on every call as a reminder, then registers the model with no progress
        // monitor.
        Logs.logError("MFUIPlugin.createModel() is deprecated");
        return createModel(file, modelId, true, null);
    }

    /**
     * Load The model from the given String path. The model is saved in the registered plugins of the plugin for future retrivals. This method is synchronized.
     * 
     * @param file
     *            The file containing the project.
     * @param modelId
     *            The id of the model.
     * @param registering
     *            true if the model have to be registered in {@link MFPlugin}, false otherwise.
     * @return the model loaded.
     * @throws MFException
     *             Exception loading the model.
     * @throws CoreException
     *             Exception refreshing the given file.
     */
    public final synchronized IMFRootElement createModel(IFile file, String modelId, boolean registering, IProgressMonitor monitor) throws MFException, CoreException {
        // The registry key is the full workspace path of the file, for example
        // "/Proj/models/a.xml". When registering, a path that already has a model is rejected
        // before the file is read. Steps run in this order: read, load processing, registration
        // with its edit domain, then the id provider. The id provider is set up even when
        // registering is false.
        String path = file.getFullPath().toString();
        if (registering && MFPlugin.getDefault().getModel(path) != null) {
            throw new IllegalArgumentException("A model is already associated with the given path: " + path);
        }
        IProject project = file.getProject();
        // The persister for modelId reads the file and returns the root together with its resource
        // information. Both are handed to MFPlugin when the model is registered.
        MFModelResourcesInfo.ResourcesInfo resourcesInfo = MFRegistry.getModelPersister(modelId).readModel(file, monitor);
        IMFRootElement root = resourcesInfo.rootElement;
        IMFLoadProcessor loadProcessor = MFRegistry.getLoadProcessor(modelId);
        // Load processing is optional per model id and runs before registration, so other code
        // only ever sees a processed root.
        if (loadProcessor != null) {
            loadProcessor.process(root);
        }
        if (registering) {
            // Registration comes before the edit domain is created. After return, both
            // MFPlugin.getModel(path) and getEditDomain find the model.
            MFPlugin.getDefault().register(path, root, resourcesInfo);
            createEditDomain(root);
        }
        // Returns null when the root already has a provider. The value is not needed here because
        // the provider is reachable from the root.
        initIdProvider(root, project);
        return root;
    }

    /**
     * Create the edit domain associated with the given model.
     *
     * @param root
     *            the model.
     */
    public void createEditDomain(IMFRootElement root) {
        // isValid scans the current values of the map, so a domain stops reporting valid once
        // removeEditDomain drops it or a later call for the same root replaces it. The check costs
        // one pass over all registered models.
        MFEditDomain editDomain = new MFEditDomain() {
            @Override
            public boolean isValid() {
                return editDomainsByModels.values().contains(this);
            }
        };
        // Replaces any earlier domain for the same root. The earlier one then reports isValid as
        // false.
        editDomainsByModels.put(root, editDomain);

    }

    /**
     * Create a new id provider instance for the given model's type. See
     * {@link IMFIdProvider#init(IMFRootElement, IProject)} for a description of the returned object. This method is protected by a critical section.
     *
     * @param root
     *            model element.
     * @param project
     *            the current project.
     * @return a new id provider instance for the given model's type.
     * @throws MFException
     *             when there is problems creating the new instance.
     */
    public static final synchronized IMFIdProvider initIdProvider(IMFRootElement root, IProject project) throws MFException {
        // Returning null tells the caller that nothing new was created. The provider already on
        // the root stays in use.
        if (root.getIdProvider() != null) {
            // already inited: exit
            return null;
        }
        String modelId = root.getModelId();
        // The provider class is looked up per model id. A model id without one causes an
        // IllegalArgumentException rather than a null result.
        Class<? extends IMFIdProvider> idProviderClass = MFUIRegistry.getIdProviderClass(modelId);
        if (idProviderClass == null) {
            throw new IllegalArgumentException("An id provider is not associated with the given model: "
                    + modelId);
        }
        IMFIdProvider idProvider = null;
        try {
            // Needs an accessible no-argument constructor. Failures to instantiate are wrapped in
            // MFException.
            idProvider = idProviderClass.newInstance();
        } catch (InstantiationException e) {
            throw new MFException(e);
        } catch (IllegalAccessException e) {
            throw new MFException(e);
        }
        // init runs before the provider is published in the table, so getIdProvider never hands
        // out an uninitialised provider.
        idProvider.init(root, project);
        // A provider whose hashCode is 305419896 is stored under the key "305419896". The same
        // string is what getIdProvider expects.
        String key = String.valueOf(idProvider.hashCode());
        if (MFDebugHelper.ENABLED && "".equals("xxx")) {
            new Exception(">>> put " + key).printStackTrace();
        }
        idProviders.put(key, idProvider);

        // The root is updated last. If init throws, the root keeps no provider and a later call
        // can try again.
        root.setIdProvider(idProvider);
        return idProvider;
    }

    public static final IMFIdProvider getIdProvider(String key) {
        // A null key and an unknown key both give null.
        if (key != null) {
            return idProviders.get(key);
        }
        return null;
    }

    /**
     * Keys are derived from hash codes, so the entry is found by scanning for the identical
     * instance. Only the first match is removed. Errors are logged, not thrown.
     */
    public static final void removeIdProvider(IMFIdProvider idProvider) {
        if (idProvider == null) {
            return;
        }
        try {
            String key = null;
            for (Map.Entry<String, IMFIdProvider> entry : idProviders.entrySet()) {
                if (entry.getValue() == idProvider) {
                    key = entry.getKey();
                    break;
                }
            }
            if (MFDebugHelper.ENABLED && "".equals("xxx")) {
                System.err.println(">>> remove " + key);
            }
            if (key != null) {
                idProviders.remove(key);
            }
        } catch (Throwable e) {
            Logs.logError(e, getDefault().getBundle());
        }
    }

    /**
     * Wait for any running builds.
     * 
     * @param monitor
     *            a progress monitor
     * @throws InterruptedException
     *             if the wait was interrupted
     */
    public static void waitForBuilds(IProgressMonitor monitor) throws InterruptedException {
        // Joins the auto-build family, then the manual-build family, blocking the calling thread
        // until both are idle. Two of the three declared units are consumed by the sub-monitors,
        // and done() completes the rest. The monitor must not be null.
        monitor.beginTask("", 3); //$NON-NLS-1$
        Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, new SubProgressMonitor(monitor, 1));
        Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, new SubProgressMonitor(monitor, 1));
        monitor.done();
    }

    /**
     * Return the edit domain for the model to which element belongs to.
     * 
     * @param element
     * @return The edit domain for the model to which element belongs to.
     */
    public final MFEditDomain getEditDomain(IMFElement element) {
        // Looks the domain up by the element's root. It is null for models that never went through
        // createEditDomain or whose domain has since been removed. The element itself must not be
        // null.
        return editDomainsByModels.get(element.getRootElement());
    }

    /**
     * Returns a copy of the set of editors working on the given model.
     */
    public final synchronized Set<IEditorPart> getWorkingEditors(IMFRootElement model) {
        // A copy is returned so that callers can iterate while editors are added or removed. For
        // an unknown model the shared empty set is returned, and it cannot be modified.
        Set<IEditorPart> workingEditors = workingEditorsByModels.get(model);
        if (workingEditors != null) {
            return new HashSet<IEditorPart>(workingEditors);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Add an working editor to a given root model element.
     * 
     * @param editor
     * @param model
     */
    public final synchronized void addWorkingEditor(IEditorPart editor, IMFRootElement model) {
        // The set is created on first use. Adding the same editor twice leaves a single entry.
        Set<IEditorPart> workingEditors = workingEditorsByModels.get(model);
        if (workingEditors == null) {
            workingEditors = new HashSet<IEditorPart>();
            workingEditorsByModels.put(model, workingEditors);
        }
        workingEditors.add(editor);
    }

    /**
     * Removes and working editor from a given root model element.
     * 
     * @param editor
     * @param model
     */
    public final synchronized void removeWorkingEditor(IEditorPart editor, IMFRootElement model) {
        // With no set for the model, only its edit domain is removed. When the editor removed is
        // the last one, the set, the edit domain and the id provider are disposed. The model is
        // unregistered only when that last editor's input is a file input, so an editor opened on
        // an EditorInput from createEditorInput leaves the registration in place.
        Set<IEditorPart> workingEditors = workingEditorsByModels.get(model);
        if (workingEditors == null) {
            removeEditDomain(model);
            return;
        }
        // remove returns false for an editor that was never added, and nothing else happens then.
        if (workingEditors.remove(editor)) {
            if (workingEditors.isEmpty()) {
                workingEditorsByModels.remove(model);
                removeEditDomain(model);
                if (model.getIdProvider() != null) {
                    model.getIdProvider().dispose();
                }
                IEditorInput input = editor.getEditorInput();
                if (input instanceof IFileEditorInput) {
                    MFPlugin.getDefault().unregister(model);
                }
            }
        }
    }

    /**
     * Remove the data structures mapping the current model.
     *
     * @param model
     *            the model being unregistered.
     */
    public synchronized void unregister(IMFRootElement model) {
        // Full teardown that does not look at the working editors. Any entry for the model in
        // workingEditorsByModels is left as it is.
        removeEditDomain(model);
        if (model.getIdProvider() != null) {
            model.getIdProvider().dispose();
        }
        MFPlugin.getDefault().unregister(model);

    }

    /**
     * The domain is disposed before it leaves the map. The removal runs even when there was no
     * domain.
     */
    private void removeEditDomain(IMFRootElement model) {
        MFEditDomain editDomain = editDomainsByModels.get(model);
        if (editDomain != null) {
            editDomain.dispose();
        }
        editDomainsByModels.remove(model);
    }

    /**
     * Creates the editor input the represent the given node.
     * 
     * @param element
     * @return The new editor input corresponding to the given element.
     */
    public final IEditorInput createEditorInput(IMFElement element) {
        // Pairs the element with its model's current edit domain, which is null for an
        // unregistered model.
        return new EditorInput(element, getEditDomain(element));
    }

    /**
     * Open the given IFile in the workbench. If the file is already opened this method activate the corresponding editor.
     *
     * @param file
     *            The file to be opened.
     */
    public static void openFile(final IFile file, final boolean ensureSaved, Display display) {
        // Defaults to not waiting, so the open is queued on the display and the call returns at
        // once.
        openFile(file, ensureSaved, false, display);
    }

    /**
     * Open the given IFile in the workbench. If the file is already opened this method activate the corresponding editor.
     * 
     * @param file
     *            The file to be opened.
     * @param wait
     *            wait for the action to be concluded.
     * @param display
     *            The current display.
     */
    public static void openFile(final IFile file, final boolean ensureSaved, boolean wait, final Display display) {

        // Expects an active workbench window when it runs, and returns quietly when that window
        // has no active page. The file is first selected and revealed in the active part if it
        // supports that, for example a navigator. openEditor then activates an existing editor on
        // the file or opens a new one. With ensureSaved set, a dirty editor is saved with no
        // progress monitor. A PartInitException ends the runnable without any message.
        Runnable runnable = new Runnable() {
            public void run() {
                IWorkbenchWindow window = Workbenches.getActiveWindow();
                IWorkbenchPage page = window.getActivePage();
                if (page == null) {
                    return;
                }
                IWorkbenchPart part = page.getActivePart();
                if (part instanceof ISetSelectionTarget) {
                    ISelection selection = new StructuredSelection(file);
                    ((ISetSelectionTarget) part).selectReveal(selection);
                }
                try {
                    IEditorPart editor = IDE.openEditor(page, file, true);
                    if (ensureSaved && editor != null && editor.isDirty()) {
                        editor.doSave(null);
                    }
                } catch (PartInitException e) {
                }
            }
        };

        // syncExec blocks the caller until the editor is open. asyncExec queues the work and
        // returns.
        if (wait) {
            display.syncExec(runnable);
        } else {
            display.asyncExec(runnable);
        }
    }

    /**
     * Editor input for a model element that is not backed by a file. exists() is false and
     * getPersistable() is null, so the workbench neither lists it among recent files nor restores
     * it on restart. Equality follows the element, so a second request for the same element
     * matches the open editor.
     */
    private static final class EditorInput implements IEditorInput, IAdaptable {

        private IMFElement element;

        private MFEditDomain editDomain;

        public EditorInput(IMFElement element, MFEditDomain editDomain) {
            this.element = element;
            this.editDomain = editDomain;
        }

        /**
         * Both edit domain adapter types return the same instance. Any other type gives null.
         */
        public final Object getAdapter(Class adapter) {
            if (adapter == IMFElement.class) {
                return this.element;
            }
            if (adapter == MFEditDomain.class) {
                return this.editDomain;
            }
            if (adapter == EditDomain.class) {
                return this.editDomain;
            }
            return null;
        }

        public final boolean exists() {
            return false;
        }

        public final ImageDescriptor getImageDescriptor() {
            return null;
        }

        /**
         * Name and tooltip both come from the element's toString.
         */
        public final String getName() {
            return this.element.toString();
        }

        public final IPersistableElement getPersistable() {
            return null;
        }

        public final String getToolTipText() {
            return this.element.toString();
        }

        public final boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof EditorInput)) {
                return false;
            }
            return this.element.equals(((EditorInput) obj).element);
        }
    }

    /**
     * Get List of PluginSelectionAction which are contributed by the plugin
     * 
     * @param part
     *            {@link IWorkbenchPart} in which the menu will be opened.
     * @return List of PluginSelectionAction which are contributed by the plugin
     */
    public List<PluginSelectionAction> createPluginActions(IWorkbenchPart part) {
        // Scans every popupMenus extension whose targetID is the MF popup menu and creates new
        // action instances on each call. When the part is a graph editor, only actions for its
        // model id are kept. For other parts, every action is kept. For example, for an editor on
        // model "X", an action declaring "Y" is dropped.
        String modelId = null;
        if (part instanceof MFGraphEditor) {
            IMFRootElement root = ((MFGraphEditor) part).getRootModelElement();
            modelId = root.getModelId();
        }
        List<PluginSelectionAction> actionList = new ArrayList<PluginSelectionAction>();
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("org.eclipse.ui.popupMenus");
        if (point != null) {
            // Get all of the configuration elements
            IExtension[] extensions = point.getExtensions();
            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] elems = extensions[i].getConfigurationElements();
                for (int j = 0; j < elems.length; j++) {
                    String targetID = elems[j].getAttribute("targetID");
                    if (!"com.cyderex.commons.mf.ui.PopupMenu".equals(targetID)) {
                        continue;
                    }
                    IConfigurationElement[] actions = elems[j].getChildren("action");
                    if (actions == null || actions.length == 0) {
                        continue;
                    }
                    for (int k = 0; k < actions.length; k++) {
                        try {
                            // A class that is not a PluginSelectionAction fails the cast. That
                            // error, like a failed instantiation, is printed and the action is
                            // skipped.
                            PluginSelectionAction selAction = (PluginSelectionAction) actions[k].createExecutableExtension("class");
                            // The part is set before filtering, so actions that are then dropped
                            // have also been given it.
                            selAction.setWorkbenchPart(part);
                            if (modelId == null || modelId.equals(selAction.getModelId())) {
                                actionList.add(selAction);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return actionList;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
     */
    public void resourceChanged(IResourceChangeEvent event) {
        // For PRE_CLOSE the event's resource is the closing project. Every registered persister is
        // asked for its editable files in that project, and the editors on each file's model are
        // closed. Any other event type is walked with this object as the delta visitor.
        if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
            // Close the editors of the model files of the project being closed
            IProject project = (IProject) event.getResource();
            for (IModelPersister modelPersister : MFRegistry.getAllModelPersisters()) {
                // A persister may return null, meaning it has no files in that project.
                Collection<IFile> files = modelPersister.getEditableFiles(project);
                if (files != null) {
                    for (IFile fileToClose : files) {
                        closeEditors(fileToClose);
                    }
                }
            }
        } else {
            try {
                event.getDelta().accept(this);
            } catch (CoreException e) {
                Logs.logError(e, getDefault().getBundle());
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.core.resources.IResourceDeltaVisitor#visit(org.eclipse.core.resources.IResourceDelta)
     */
    public boolean visit(IResourceDelta delta) throws CoreException {
        // Files have no children, so false stops descent after handling one. Folders and projects
        // return true so that the walk reaches the files beneath them.
        if (delta == null) {
            return true;
        }
        IResource resource = delta.getResource();
        if (resource instanceof IFile) {
            handleFileDelta((IFile) resource, delta);
            return false;
        }
        return true;
    }

    private void handleFileDelta(IFile file, IResourceDelta delta) {
        // Only removals are handled. A removal flagged MOVED_TO comes from a move or rename, so
        // the editors stay open. Otherwise the first persister that reports the file as affected
        // triggers one closeEditors call, and the break prevents a second. For example, a deleted
        // model file that persister A claims closes its editors once.
        if ((delta.getKind() & IResourceDelta.REMOVED) != 0) {
            if ((delta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
                return;
            }
            for (IModelPersister modelPersister : MFRegistry.getAllModelPersisters()) {
                if (modelPersister.isAffectedByDelete(file)) {
                    closeEditors(file);
                    break;
                }
            }
        }
    }

    /**
     * Only models registered in MFPlugin under the file's full path are affected. Each editor's
     * close is queued on its own display and asks to save dirty contents. Because the closes run
     * only after this loop ends, any resulting removeWorkingEditor calls cannot change the set
     * while it is being iterated.
     */
    private void closeEditors(IFile projectFile) {
        String path = projectFile.getFullPath().toString();
        IMFRootElement rootElem = MFPlugin.getDefault().getModel(path);
        if (rootElem != null) {
            final Set<IEditorPart> editors = workingEditorsByModels.get(rootElem);
            if (editors != null) {
                for (final IEditorPart editor : editors) {
                    editor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            IWorkbenchPage workbenchPage = editor.getSite().getWorkbenchWindow().getActivePage();
                            workbenchPage.closeEditor(editor, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the {@link IClasspathInfo} for the scripts of the given model.
     */
    public static final IClasspathInfo createClasspathInfo(IMFRootElement rootElement) {
        // Referenced projects are always passed. The Groovy model and the parameter adapter are
        // looked up only when the model's file exists and is accessible, and are null otherwise,
        // as for a placeholder model.
        IProject[] refProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);
        IGroovyModel model = null;
        IGroovyParameterAdapter parameterAdapter = null;
        IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
        if (modelFile != null && modelFile.isAccessible()) {
            IModelPersister persister = MFRegistry.getModelPersister(rootElement.getModelId());
            model = persister.getGroovyModel(modelFile.getProject());
            parameterAdapter = persister.getScriptParameterAdapter(modelFile.getProject());
        }
        return new ScriptClasspathInfo(true, refProjects, model, parameterAdapter);
    }

    public static boolean canInitImage(Device device, Dimension clipDim) {
        return _canInitImage(device, clipDim);
    }

    /**
     * Probes whether an image 1.2 times the clip size can be created and read back. A 1000×800
     * clip tries 1200×960, and 333×333 tries 399×399 because the cast truncates. Any Throwable,
     * such as running out of graphics resources, yields false. The probe image is always disposed,
     * and errors from that dispose are ignored.
     */
    public static boolean _canInitImage(Device device, Dimension clipDim) {
        Image image = null;
        float threshold = 1.2f;
        try {
            image = new Image(device, (int) (clipDim.width * threshold), (int) (clipDim.height * threshold));
            image.getImageData();
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                if (image != null) {
                    image.dispose();
                }
            } catch (Throwable th) {
            }
        }
        return true;
    }

    /**
     * Both processors are looked up by model id. The persister is required, and its absence raises
     * an AssertionFailedException. The save processor is optional. This entry point always saves
     * with registering set to true.
     */
    public static final void saveProject(IMFRootElement rootElement, IFile file, final Set<IFile> changedResources) throws IOException, CoreException {
        String modelId = rootElement.getModelId();
        IMFSaveProcessor saveProcessor = MFRegistry.getSaveProcessor(modelId);
        IModelPersister modelPersister = MFRegistry.getModelPersister(modelId);

        Assert.isNotNull(modelPersister, IModelPersister.class.getSimpleName() + " not found for model " + modelId);

        MFUIPlugin.saveProject(rootElement, saveProcessor, modelPersister, file, changedResources, true);
    }

    public static final void saveProject(IMFRootElement rootElement, IMFSaveProcessor saveProcessor, IModelPersister modelPersister, IFile file,
            final Set<IFile> changedResources, boolean registering) throws IOException, CoreException {
        final IProject project = file.getProject();
        // The save processor runs first so that the written document reflects its changes.
        if (saveProcessor != null) {
            saveProcessor.process(rootElement);
        }
        // When the persister keeps models in a folder that does not yet exist in a team-shared
        // project, the user is told asynchronously that the project structure changed. The save
        // does not wait for that dialog, and creating the folder is left to writeModel.
        String folderName = modelPersister.getModelFolderName();
        if (folderName != null) {
            IFolder folder = project.getFolder(folderName);
            if (folder == null || (!folder.exists())) {
                RepositoryProvider teamProvider = RepositoryProvider.getProvider(project);
                if (teamProvider != null) {
                    // saving the file would create a new folder for the model.
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openInformation(Workbenches.getActiveShell(), "Team Working", "The structure of the shared project changed."
                                    + SystemUtils.LINE_SEPARATOR + "Please commit the project as soon as possible");
                        }
                    });
                }
            }
        }
        // writeModel returns any extra files it wrote. They are added to the caller's set only
        // when both that set and the result are non-null, so callers may pass null for
        // changedResources.
        Set<IFile> tempFiles = modelPersister.writeModel(rootElement, file, registering);
        if (changedResources != null && tempFiles != null) {
            changedResources.addAll(tempFiles);
        }
    }

    /**
     * Returns an empty model carrying the exception handler of the given converter exception, filled by the exception.
     */
    public static final IMFRootElement getFakeProjectElementWithExceptionHandler(String modelId,
            IMFModelConverter.ModelConverterException modelConverterException) {
        // An empty or null handler fails with IllegalArgumentException. The model is built empty
        // with the handler attribute set, and the converter exception then fills it.
        String exceptionHandler = modelConverterException.getExceptionHandler();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(exceptionHandler));
        IMFRootElement rootElement = getFakeProjectElement(modelId, false, null, exceptionHandler);
        modelConverterException.fillModel(rootElement);
        return rootElement;
    }

    /**
     * Returns the model read from the given stream, or an empty model if the stream is null.
     * 
     * @param modelId
     * @param initIdProviderFlag
     * @param inStream
     * @return the model, or null on failure.
     */
    public static final IMFRootElement getFakeProjectElement(String modelId, boolean initIdProviderFlag, InputStream inStream) {
        return getFakeProjectElement(modelId, initIdProviderFlag, inStream, null);
    }

    /**
     * Given a handler, the stream must be null. Otherwise the IllegalStateException is caught
     * below, and the result is null.
     */
    private static final IMFRootElement getFakeProjectElement(String modelId, boolean initIdProviderFlag, InputStream inStream, String exceptionHandler) {
        try {
            if (exceptionHandler != null) {
                Preconditions.checkState(inStream == null);
            }
            // Without a stream, a minimal document is built from the converter and the factory.
            // For a processing instruction "pi", version "3" and root "a.B", it is <?pi
            // version="3"?><a.B/>. With a handler the root element also carries the
            // wrModelConverterExceptionHandler attribute.
            if (inStream == null) {
                IMFModelConverter modelConverter = MFRegistry.getModelConverter(modelId);
                String rootQualifiedName = MFRegistry.getModelFactory(modelId).getRootTypeClassQualifiedName();
                String lastVersion = modelConverter.getLastVersion();
                String processingInstruction = modelConverter.getProcessingInstruction();
                StringBuilder sb = new StringBuilder();
                sb.append("<?" + processingInstruction + " version=\"" + lastVersion + "\"?>");
                if (!Strings.isNullOrEmpty(exceptionHandler)) {
                    sb.append("<" + rootQualifiedName + " " + "wrModelConverterExceptionHandler" + "=\"" + exceptionHandler + "\" />");
                } else {
                    sb.append("<" + rootQualifiedName + "/>");
                }
                inStream = IOUtils.toInputStream(sb.toString());
            }
            IModelPersister modelPersister = MFRegistry.getModelPersister(modelId);
            Assert.isNotNull(modelPersister, IModelPersister.class.getSimpleName() + " not found for model " + modelId);
            IMFRootElement rootElement = modelPersister.readModel(inStream, null);
            // The id provider is set up without a project, because a placeholder model has no
            // workspace file.
            if (initIdProviderFlag) {
                initIdProvider(rootElement, null);
            }
            return rootElement;
        } catch (Throwable th) {
            Logs.logError(th, getDefault().getBundle());
            return null;
        } finally {
            // The stream is closed here in every case, including one supplied by the caller. The
            // method takes ownership of it.
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Collects editor references from every page of every workbench window. References whose input
     * cannot be obtained, or is null, are left out.
     */
    public static final List<IEditorReference> getEditors() {
        List<IEditorReference> editors = new ArrayList<IEditorReference>();
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (int i = 0; windows != null && i < windows.length; i++) {
            IWorkbenchPage[] pages = windows[i].getPages();
            for (int j = 0; pages != null && j < pages.length; j++) {
                IWorkbenchPage page = pages[j];
                for (IEditorReference ref : page.getEditorReferences()) {
                    IEditorInput input = null;
                    try {
                        input = ref.getEditorInput();
                    } catch (Throwable th) {
                    }
                    if (input != null) {
                        editors.add(ref);
                    }
                }
            }
        }
        return editors;
    }

    /**
     * A null editorId keeps every editor. Otherwise only references with that id are kept.
     * File-backed editors are grouped by IFile, so two editors on the same file share one set.
     */
    public static final Map<IFile, Set<IEditorReference>> getEditorsByFile(String editorId) {
        Map<IFile, Set<IEditorReference>> map = new HashMap<IFile, Set<IEditorReference>>();
        for (IEditorReference ref : getEditors()) {
            String id = ref.getId();
            if (editorId != null && !editorId.equals(id)) {
                continue;
            }
            IEditorInput input = null;
            try {
                input = ref.getEditorInput();
            } catch (PartInitException ex) {
                continue;
            }
            if (!(input instanceof IFileEditorInput)) {
                continue;
            }
            IFile file = ((IFileEditorInput) input).getFile();
            if (file != null) {
                Set<IEditorReference> set = map.get(file);
                if (set == null) {
                    set = new HashSet<IEditorReference>();
                    map.put(file, set);
                }
                set.add(ref);
            }
        }
        return map;
    }

    /**
     * Dispatches pending UI events until readAndDispatch reports none left. It must be called on
     * the display's own thread, as SWT requires.
     */
    public static void consumeUIEvents() {
        Display display = PlatformUI.getWorkbench().getDisplay();
        if (display != null) {
            while (display.readAndDispatch()) {
            }
        }
    }

    /**
     * Return all the MF UI contributors of the given type, sorted by priority.
     * 
     * @param clazz
     *            the contributor type.
     * @return the contributors of the given type.
     */
    @SuppressWarnings("unchecked")
    public static final <E extends IMFExecutableExtension> List<E> getMFUIContributorsByType(Class<E> clazz) {
        // Reads the public static CONTRIBUTOR_NAME field of the type by reflection and creates
        // every contribution with that name. Instances that fail to create are logged and skipped.
        // The rest are sorted by ascending priority, so priorities 10, -5 and 3 come out as -5, 3,
        // 10. A missing field or other failure is logged and leaves an empty or partial list.
        List<E> list = new ArrayList<E>();
        try {
            Field field = clazz.getField("CONTRIBUTOR_NAME");
            String elementName = (String) field.get(null);
            List<IConfigurationElement> elementList = MFPlugin.getMFContributorsByName("com.cyderex.commons.mf.ui.mfuiContributors", elementName);
            for (IConfigurationElement extension : elementList) {
                try {
                    E contributor = (E) extension.createExecutableExtension("class");
                    // A null contributor raises an AssertionFailedException, which the inner catch
                    // does not handle. It ends the loop, skips sorting and is logged by the outer
                    // catch.
                    Assert.isNotNull(contributor);
                    list.add(contributor);
                } catch (CoreException e) {
                    Logs.logError(e, "Unable to instantiate the extension " + extension, getDefault().getBundle());
                }
            }
            Collections.sort(list, new Comparator<E>() {
                public int compare(E o1, E o2) {
                    return o1.getPriority() - o2.getPriority();
                }
            });
        } catch (Throwable th) {
            Logs.logError(th, getDefault().getBundle());
        }
        return list;
    }

    /**
     * Return image from Eclipse ide
     * 
     * @param relativePath
     *            the path of the image relative to the IDE plugin.
     * @return the image descriptor.
     */
    public static ImageDescriptor getEclipseIDEImageDescriptor(String relativePath) {
        return IDEWorkbenchPlugin.getIDEImageDescriptor(relativePath);
    }

    /**
     * Show a message in the status bar at the bottom of the Platform window.
     * Show a successfull message with the time elapsed.
     * 
     * @param prefix
     *            the prefix of the message to be shown.
     * @param deltaTime
     *            the elapsed time.
     */
    public static final void showTimeMessage(String prefix, long deltaTime) {
        // Under 120000 ms the time is shown in whole truncated seconds, so 95500 ms gives "95
        // seconds". Under 7200000 ms it is shown in total minutes, so 750000 ms gives "12
        // minutes". Beyond that it is shown as hours and minutes, so 9000000 ms gives "2:30
        // hours". The text "prefix done in ..." is then posted to the status line.
        try {
            StringBuffer sb = new StringBuffer(prefix);
            sb.append(" done in ");
            if (deltaTime < 2 * 60 * 1000) {
                sb.append(deltaTime / 1000);
                sb.append(" seconds");
            } else if (deltaTime < 2 * 60 * 60 * 1000) {
                sb.append(DurationFormatUtils.formatDuration(deltaTime, "m"));
                sb.append(" minutes");
            } else {
                sb.append(DurationFormatUtils.formatDuration(deltaTime, "H:m"));
                sb.append(" hours");
            }
            final String msg = sb.toString().trim();
            // Uses the calling thread's display when there is one, otherwise the default display.
            // The message is always posted asynchronously, so this can be called from any thread.
            final Display[] display = new Display[] { Display.getCurrent() };
            if (display[0] == null) {
                display[0] = Display.getDefault();
            }
            display[0].asyncExec(new Runnable() {
                public void run() {
                    try {
                        MFMultiEditor.setStatusLineMessage(msg);
                    } catch (Throwable th) {
                        Logs.logError(th, getDefault().getBundle());
                    }
                }
            });
        } catch (Throwable th) {
            Logs.logError(th, getDefault().getBundle());
        }
    }

    /**
     * Show the generation time in the status bar.
     * 
     * @param deltaTime
     *            the elapsed time.
     */
    public static final void showGenerationTimeMessage(long deltaTime) {
        showTimeMessage("Generation", deltaTime);
    }

    /**
     * Execute the initialization from the registered initializers.
     */
    public synchronized final void runInitializers() {
        // Synchronized and run at most once, because inited is set before any work. Each
        // uiInitializer element is created and its init() called in extension order. A failing
        // initializer is logged and does not stop the others. initDone is set at the end, which
        // stops the polling thread.
        if (inited) {
            return;
        }
        inited = true;
        MFUIRegistry.createImageRegistry("");
        MFUIRegistry.registerImage(MFUIPlugin.PLUGIN_ID, "icons/full/clcl16/outline_nav.gif", "outline", "");
        MFUIRegistry.registerImage(MFUIPlugin.PLUGIN_ID, "icons/full/clcl16/overview_nav.gif", "overview", "");

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint("com.cyderex.commons.mf.ui.uiInitializer");
        if (point != null) {
            // Get all of the configuration elements
            IExtension[] extensions = point.getExtensions();
            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] elems = extensions[i].getConfigurationElements();
                for (int j = 0; j < elems.length; j++) {
                    IConfigurationElement elem = elems[j];
                    // Other element names under the extension point are ignored.
                    if ("uiInitializer".equals(elem.getName())) {
                        try {
                            if (MFDebug.MF_INITIALIZER.isEnabled()) {
                                System.err.println(MFDebug.MF_INITIALIZER.name() + ": " + "Try to initialize "
                                        + elem.getAttribute("class"));
                            }
                            IMFUIInitializer initializer = (IMFUIInitializer) elem.createExecutableExtension("class");
                            initializer.init();
                            if (MFDebug.MF_INITIALIZER.isEnabled()) {
                                System.err.println(MFDebug.MF_INITIALIZER.name() + ": " + elem.getAttribute("class")
                                        + " init done!");
                            }
                        } catch (Throwable e) {
                            if (MFDebug.MF_INITIALIZER.isEnabled()) {
                                System.err.println(MFDebug.MF_INITIALIZER.name() + ": " + elem.getAttribute("class")
                                        + " init failed!");
                            }
                            Logs.logError(e, "Could not run " + elem.getAttribute("class") + ".init()", getDefault().getBundle());
                        }
                    }
                }
            }
        }
        initDone = true;
    }

    /**
     * Read by the polling thread and by the UI runnables it posts, to decide whether more checks
     * are needed.
     */
    public boolean isInitDone() {
        return initDone;
    }
}
