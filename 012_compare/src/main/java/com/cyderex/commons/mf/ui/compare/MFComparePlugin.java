/*
 * Runs the compare feature as an Eclipse UI plugin. The platform-created instance is kept in a
 * static field that is set by the constructor, cleared on stop and returned by getDefault.
 * Starting the plugin seeds the USE_MF_COMPARE preference default. The plugin keeps an ordered
 * list of structure diff listeners and tells each of them when a diff starts and ends. It fills
 * the image registry with the descriptors that MFCompareImages later looks up by the same key
 * strings. useMFCompare combines the configuration-level availability check with that preference.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin UI class that manages the compare feature.
 * 
 * @see AbstractUIPlugin
 */
public class MFComparePlugin extends AbstractUIPlugin {

  /**
   * Listeners in registration order, with no nulls and no duplicates, because
   * addWRStructureDiffListener filters both out. The notify methods walk this list with an
   * iterator, so a listener that adds or removes listeners during preDiff or postDiff would get a
   * ConcurrentModificationException from the loop.
   */
  private final List<MFStructureDiffViewer.MFStructureDiffListener> structureDiffListener = new ArrayList<MFStructureDiffViewer.MFStructureDiffListener>();
  /**
   * Preference key read by useMFCompare. Its default of true is set on every start.
   */
  public static final String USE_MF_COMPARE = "USE_MF_COMPARE";
  /**
   * The plugin id.
   */
  public static final String PLUGIN_ID = "com.cyderex.commons.mf.ui.compare";

  // The shared instance.
  private static MFComparePlugin plugin;

  /**
   * Constructs a new Plugin object.
   */
  public MFComparePlugin() {
    // The platform creates this instance, and getDefault hands it out from here on. Static helpers
    // such as MFCompareImages and useMFCompare dereference it, so they need the plugin to have
    // been constructed and not yet stopped.
    plugin = this;
  }

  @Override
  public void start(BundleContext context) throws Exception {
    // The bundle-level start must finish first. After that, the preference store of this plugin
    // can be used to register defaults.
    super.start(context);
    // setDefault only changes the default layer. A value the user has stored, for example false,
    // still wins over the true set here.
    initializeDefaultValues(getPreferenceStore());
  }
  
  private static final void initializeDefaultValues(IPreferenceStore prefStore){
    // Only the default is written, and repeating this at every start has no effect on stored
    // values.
    prefStore.setDefault(USE_MF_COMPARE, true);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // The shared instance is cleared before the base stop runs. From then on getDefault returns
    // null, so callers that dereference it fail with a NullPointerException.
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   * 
   * @return the plugin.
   */
  public static MFComparePlugin getDefault() {
    return plugin;
  }

  /**
   * Adds a {@link MFStructureDiffViewer.MFStructureDiffListener}.
   * 
   * @param listener the listener to add.
   */
  public void addWRStructureDiffListener(MFStructureDiffViewer.MFStructureDiffListener listener) {
    // contains uses equals, so registering an equal listener twice keeps a single entry, and a
    // null listener is ignored. This is what keeps each listener to one preDiff and one postDiff
    // call per diff.
    if (listener != null && !this.structureDiffListener.contains(listener)) {
      this.structureDiffListener.add(listener);
    }
  }

  /**
   * Removes a {@link MFStructureDiffViewer.MFStructureDiffListener}.
   * 
   * @param listener the listener to remove.
   */
  public void removeWRStructureDiffListener(MFStructureDiffViewer.MFStructureDiffListener listener) {
    if (listener != null) {
      // Only the first equal entry is removed. Because adds reject duplicates, there is at most
      // one such entry. A listener that was never added leaves the list unchanged.
      this.structureDiffListener.remove(listener);
    }
  }

  /**
   * Notifies to all registered listeners the start of a diff operation.
   * 
   * @param viewer the viewer.
   * @param monitor the monitor.
   * @see MFStructureDiffViewer.MFStructureDiffListener#preDiff(MFStructureDiffViewer, IProgressMonitor)
   */
  public void notifyPreDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor) {
    // Listeners are called in the order they were added. Each call is wrapped on its own, so a
    // listener that throws, even an Error, is logged and the remaining listeners are still
    // notified.
    for (MFStructureDiffViewer.MFStructureDiffListener l : this.structureDiffListener) {
      try {
        l.preDiff(viewer, monitor);
      } catch (Throwable th) {
        // The failure is logged against this bundle, and the exception is not passed on to the
        // code that started the diff.
        Logs.logError(th, getDefault().getBundle());
      }
    }
  }

  /**
   * Notifies to all registered listeners the end of a diff operation.
   * 
   * @param viewer the viewer.
   * @param monitor the monitor.
   * @see MFStructureDiffViewer.MFStructureDiffListener#postDiff(MFStructureDiffViewer, IProgressMonitor)
   */
  public void notifyPostDiff(MFStructureDiffViewer viewer, IProgressMonitor monitor) {
    // Same contract as notifyPreDiff: registration order, and each failing listener is logged
    // without stopping the rest.
    for (MFStructureDiffViewer.MFStructureDiffListener l : this.structureDiffListener) {
      try {
        l.postDiff(viewer, monitor);
      } catch (Throwable th) {
        Logs.logError(th, getDefault().getBundle());
      }
    }
  }

  /**
   * Retrieves a section of dialog settings and, if not present, a new section with this name will
   * be created.
   * 
   * @param dialogSettingsKey the name of the dialog settings to retrieve.
   * @return the retrieved section of dialog settings.
   */
  public IDialogSettings retrieveDialogSettings(final String dialogSettingsKey) {
    IDialogSettings globalSettings = getDialogSettings();
    // An existing section with this name is reused. For example, two calls with "X" return the
    // same section, and values put into it the first time are seen the second time.
    IDialogSettings settings = globalSettings.getSection(dialogSettingsKey);
    if (settings == null) {
      // A missing section is created inside the global settings, so this method never hands back
      // null. The new section is stored together with the global settings.
      settings = globalSettings.addNewSection(dialogSettingsKey);
    }
    return settings;
  }

  /**
   * AbstractUIPlugin calls this once, when getImageRegistry is first used. Two-state entries are
   * stored as "<KEY>/true" for enabled and "<KEY>/false" for disabled. This matches
   * MFCompareImages.get(key, enabled), which builds key.toString() + '/' + enabled. For example,
   * NEXT_DIFF with false becomes "NEXT_DIFF/false". Entries without a suffix are only found
   * through get(Key) or getDescriptor(String).
   */
  @Override
  protected void initializeImageRegistry(final ImageRegistry imgRegistry) {
    // append diff left to right images
    String key = MFCompareImages.Key.APPEND_DIFF_LEFT_TO_RIGHT.toString() + "/true";
    // Enabled variants come from the elcl16 folder and disabled ones from dlcl16. Each toggle key
    // gets one of each.
    final ImageDescriptor appendDiffElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/appendcont_r_co.png");
    imgRegistry.put(key, appendDiffElcl16);
    key = MFCompareImages.Key.APPEND_DIFF_LEFT_TO_RIGHT.toString() + "/false";
    final ImageDescriptor appendDiffDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/appendcont_r_co.png");
    imgRegistry.put(key, appendDiffDlcl16);

    // append diff right to left images
    key = MFCompareImages.Key.APPEND_DIFF_RIGHT_TO_LEFT.toString() + "/true";
    final ImageDescriptor appendDiffRightToLeftElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/appendcont_l_co.png");
    imgRegistry.put(key, appendDiffRightToLeftElcl16);
    key = MFCompareImages.Key.APPEND_DIFF_RIGHT_TO_LEFT.toString() + "/false";
    final ImageDescriptor appendDiffRightToLeftDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/appendcont_l_co.png");
    imgRegistry.put(key, appendDiffRightToLeftDlcl16);

    // copy diff left to right images
    key = MFCompareImages.Key.COPY_DIFF_LEFT_TO_RIGHT.toString() + "/true";
    final ImageDescriptor copyDiffElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/copycont_r_co.png");
    imgRegistry.put(key, copyDiffElcl16);
    key = MFCompareImages.Key.COPY_DIFF_LEFT_TO_RIGHT.toString() + "/false";
    final ImageDescriptor copyDiffDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/copycont_r_co.png");
    imgRegistry.put(key, copyDiffDlcl16);

    // copy diff right to left images
    key = MFCompareImages.Key.COPY_DIFF_RIGHT_TO_LEFT.toString() + "/true";
    final ImageDescriptor copyDiffRightToLeftElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/copycont_l_co.png");
    imgRegistry.put(key, copyDiffRightToLeftElcl16);
    key = MFCompareImages.Key.COPY_DIFF_RIGHT_TO_LEFT.toString() + "/false";
    final ImageDescriptor copyDiffRightToLeftDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/copycont_l_co.png");
    imgRegistry.put(key, copyDiffRightToLeftDlcl16);

    // next diff images
    key = MFCompareImages.Key.NEXT_DIFF.toString() + "/true";
    final ImageDescriptor nextDiffElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/next_nav.png");
    imgRegistry.put(key, nextDiffElcl16);
    key = MFCompareImages.Key.NEXT_DIFF.toString() + "/false";
    final ImageDescriptor nextDiffDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/next_nav.png");
    imgRegistry.put(key, nextDiffDlcl16);

    // prev diff images
    key = MFCompareImages.Key.PREV_DIFF.toString() + "/true";
    // Only the enabled PREV_DIFF entry is registered here; its disabled entry follows after
    // PROPERTIES. Since all keys are distinct, the order of put calls does not change the result.
    final ImageDescriptor prevDiffElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/prev_nav.png");
    imgRegistry.put(key, prevDiffElcl16);
    
    //properties images
    key = MFCompareImages.Key.PROPERTIES.toString();
    // PROPERTIES is stored under the bare enum name. So get(PROPERTIES) finds it, while
    // get(PROPERTIES, true) looks up "PROPERTIES/true", finds nothing and returns null.
    final ImageDescriptor props16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/obj16/props_obj.png");
    imgRegistry.put(key, props16);
    
    key = MFCompareImages.Key.PREV_DIFF.toString() + "/false";
    final ImageDescriptor prevDiffDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/prev_nav.png");
    imgRegistry.put(key, prevDiffDlcl16);
    
    // filter incoming images
    key = MFCompareImages.Key.FILTER_INCOMING.toString() + "/true";
    final ImageDescriptor filterIncomingElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/incoming_synch.png");
    imgRegistry.put(key, filterIncomingElcl16);
    key = MFCompareImages.Key.FILTER_INCOMING.toString() + "/false";
    final ImageDescriptor filterIncomingDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/incoming_synch.png");
    imgRegistry.put(key, filterIncomingDlcl16);
    
    // filter outgoing images
    key = MFCompareImages.Key.FILTER_OUTGOING.toString() + "/true";
    final ImageDescriptor filterOutgoingElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/outgoing_synch.png");
    imgRegistry.put(key, filterOutgoingElcl16);
    key = MFCompareImages.Key.FILTER_OUTGOING.toString() + "/false";
    final ImageDescriptor filterOutgoingDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/outgoing_synch.png");
    imgRegistry.put(key, filterOutgoingDlcl16);
    
    // filter changing images
    key = MFCompareImages.Key.FILTER_CHANGING.toString() + "/true";
    final ImageDescriptor filterChangingElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/change_synch.png");
    imgRegistry.put(key, filterChangingElcl16);
    key = MFCompareImages.Key.FILTER_CHANGING.toString() + "/false";
    final ImageDescriptor filterChangingDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/change_synch.png");
    imgRegistry.put(key, filterChangingDlcl16);
    
    // filter conflicting images
    key = MFCompareImages.Key.FILTER_CONFLICTING.toString() + "/true";
    final ImageDescriptor filterConflictingElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/conflict_synch.png");
    imgRegistry.put(key, filterConflictingElcl16);
    key = MFCompareImages.Key.FILTER_CONFLICTING.toString() + "/false";
    final ImageDescriptor filterConflictingDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/conflict_synch.png");
    imgRegistry.put(key, filterConflictingDlcl16);
    
    //export compare projects
    key = MFCompareImages.Key.EXPORT_COMPARE_PROJECTS.toString() + "/true";
    // EXPORT_COMPARE_PROJECTS follows the same enabled/disabled pairing as the diff navigation
    // keys.
    final ImageDescriptor exportComparePrjsElcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/elcl16/export_compare_prjs.png");
    imgRegistry.put(key, exportComparePrjsElcl16);
    key = MFCompareImages.Key.EXPORT_COMPARE_PROJECTS.toString() + "/false";
    final ImageDescriptor exportComparePrjsDlcl16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/dlcl16/export_compare_prjs.png");
    imgRegistry.put(key, exportComparePrjsDlcl16);
    
    //addition images
     //addition left
    key = MFCompareImages.Key.OVR_ADDITION_LEFT.toString();
    // The OVR_ keys have a single state and come from the ovr16 folder. LEFT keys use the inc_
    // files, RIGHT keys the out_ files, and CONFLICTING keys the conf files.
    final ImageDescriptor incAddOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/inc_add_ov.png");
    imgRegistry.put(key, incAddOv16);
     //addition right
    key = MFCompareImages.Key.OVR_ADDITION_RIGHT.toString();
    final ImageDescriptor outAddOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/out_add_ov.png");
    imgRegistry.put(key, outAddOv16);
     //addition conflicting
    key = MFCompareImages.Key.OVR_ADDITION_CONFLICTING.toString();
    final ImageDescriptor confAddOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/confadd_ov.png");
    imgRegistry.put(key, confAddOv16);
    
    //deletion images
     //deletion left
    key = MFCompareImages.Key.OVR_DELETION_LEFT.toString();
    final ImageDescriptor incDelOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/inc_del_ov.png");
    imgRegistry.put(key, incDelOv16);
     //deletion right
    key = MFCompareImages.Key.OVR_DELETION_RIGHT.toString();
    final ImageDescriptor outDelOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/out_del_ov.png");
    imgRegistry.put(key, outDelOv16);
     //deletion conflicting
    key = MFCompareImages.Key.OVR_DELETION_CONFLICTING.toString();
    final ImageDescriptor confDelOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/confdel_ov.png");
    imgRegistry.put(key, confDelOv16);
    
    //change images
     //change left
    key = MFCompareImages.Key.OVR_CHANGE_LEFT.toString();
    final ImageDescriptor incChgOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/inc_chg_ov.png");
    imgRegistry.put(key, incChgOv16);
     //change right
    key = MFCompareImages.Key.OVR_CHANGE_RIGHT.toString();
    final ImageDescriptor outChgOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/out_chg_ov.png");
    imgRegistry.put(key, outChgOv16);
     //change conflicting
    key = MFCompareImages.Key.OVR_CHANGE_CONFLICTING.toString();
    final ImageDescriptor confChgOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/confchg_ov.png");
    imgRegistry.put(key, confChgOv16);
    //property change images
     //property change left
    key = MFCompareImages.Key.OVR_CHANGE_PROP_LEFT.toString();
    // The property-change overlays repeat the left, right and conflicting pattern with their own
    // _prop_ files.
    final ImageDescriptor incChgPropOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/inc_chg_prop_ov.png");
    imgRegistry.put(key, incChgPropOv16);
     //property change right
    key = MFCompareImages.Key.OVR_CHANGE_PROP_RIGHT.toString();
    final ImageDescriptor outChgPropOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/out_chg_prop_ov.png");
    imgRegistry.put(key, outChgPropOv16);
     //property change conflicting
    key = MFCompareImages.Key.OVR_CHANGE_PROP_CONFLICTING.toString();
    final ImageDescriptor confChgPropOv16 = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ovr16/confchg_prop_ov.png");
    imgRegistry.put(key, confChgPropOv16);

    //exchange ancestor to right images
    key = MFCompareImages.Key.EXCHANGE_ANCESTOR_TO_RIGHT.toString();
    
    // The exchange keys are also registered without a suffix, from the ctool16 folder. They
    // therefore have no disabled variant, and only get(Key) returns them.
    final ImageDescriptor exchangeAncestorToRightImg = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ctool16/exchange_ancestor_to_right.png");
    
    imgRegistry.put(key, exchangeAncestorToRightImg);
    
    //exchange left to ancestor images
    key = MFCompareImages.Key.EXCHANGE_LEFT_TO_ANCESTOR.toString();
    
    final ImageDescriptor exchangeLeftToAncestorImg = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ctool16/exchange_left_to_ancestor.png");
    
    imgRegistry.put(key, exchangeLeftToAncestorImg);
    
    //exchange left to right images
    key = MFCompareImages.Key.EXCHANGE_LEFT_TO_RIGHT.toString();
    
    final ImageDescriptor exchangeLeftToRightImg = imageDescriptorFromPlugin(
     PLUGIN_ID,
     "icons/full/ctool16/exchange_left_to_right.png");
    
    imgRegistry.put(key, exchangeLeftToRightImg);
  }
  
  public static final boolean useMFCompare(){
    // When the feature is not available, this returns false without reading the preference store.
    if (!isAvailableMFCompare()){
      return false;
    }
    // Returns the stored preference, or the default of true when nothing is stored. This requires
    // the shared instance to be non-null, meaning the plugin has started and not stopped.
    return getDefault().getPreferenceStore().getBoolean(USE_MF_COMPARE);
  }
  
  public static final boolean isAvailableMFCompare(){
    // Availability depends only on ConfigurationOptionsHelper.supportTeamWorking, not on any state
    // of this plugin.
    return ConfigurationOptionsHelper.supportTeamWorking();
  }
}
