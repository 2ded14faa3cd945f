/*
 * Sets up the BPM modelling UI at start-up by registering its pieces with the shared static
 * MFUIRegistry; this class keeps no state of its own. init runs a fixed sequence: it creates the
 * "bpm" image registry, fills it through registerImages, then hands over new load, save and
 * persistence processors, creates palette preferences, and registers the id-provider class and a
 * root-XPath function. After that it touches the element label provider. The string "bpm" is the
 * key shared by the image registry, the palette preferences and both providers. Every image call
 * passes the same owner id and registry name, and differs only in the file path and the
 * BPMImages.Key constant.
 */
package com.cyderex.bpm.ui;

import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.IMFUIInitializer;
import com.cyderex.commons.mf.ui.MFUIRegistry;

/**
 * BPM UI initializer
 * 
 */
public class BPMUIInitializer implements IMFUIInitializer {

	/**
	 * {@inheritDoc}
	 */
	public final void init() {
		// The registry named "bpm" is created before anything else because every registerImage
		// call in registerImages targets that name. The label-provider step at the end of init
		// also reads images from it. Moving this line below registerImages would leave those calls
		// without the registry they name.
		MFUIRegistry.createImageRegistry( "bpm" );
		// Puts one entry per listed BPMImages.Key constant into the "bpm" registry. It has to come
		// after the registry is created and before the label-provider step that ends init, so that
		// the images exist by the time that class loads.
		registerImages();
		// Each processor is a new object built here and passed straight to MFUIRegistry. This
		// class keeps no reference to it, so any state the loader needs lives inside that object.
		MFUIRegistry.registerLoadProcessor(new BPMLoadProcessor());
		// This is the save counterpart of the loader registered just above, built the same way as
		// a fresh instance at init time.
		MFUIRegistry.registerSaveProcessor(new BPMSaveProcessor());
		// The model persister is registered in the same way. As far as this method shows, the
		// three processor registrations do not depend on each other or on the images set up above.
		MFUIRegistry.registerModelPersister(new BPMModelPersister());
		// The palette preferences are created under the same "bpm" name as the image registry, the
		// id provider and the root-XPath provider. Keep that string identical in all of these
		// calls so they stay tied to one model.
		MFUIRegistry.createPaletteViewerPreferences( "bpm" );
		// The Class object is passed, not an instance, so when and how a BPMIdProvider is created
		// is left to MFUIRegistry.
		MFUIRegistry.registerIdProviderClass("bpm", BPMIdProvider.class);
		// The diagram that shows an element (the project's or a standalone embedded process):
		// the validator's markers and the go-to actions open it.
		MFUIRegistry.registerRootXPathProvider("bpm", IMFElement::getRootXPath);
		// The element labels take their images from the "bpm" registry as their class loads, and register themselves
		// (AbstractMFElementLabelProvider): loaded here, on the UI thread where images are made, before a validator on
		// the build thread asks them for a text.
		BPMElementLabelProvider.INSTANCE.getModelId();
	}
	
	/**
	 * Registers all the BPM images in the "bpm" image registry.
	 */
	private void registerImages() {
		// wizard
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/wizban/add_business_prj_wiz.png", BPMImages.Key.ADD_BUSINESS_MODELING_PROJECT_WIZBAN.toString(), "bpm"); //$NON-NLS-1$
		// Wizard banners are taken from icons/full/wizban. Every call in this method has the same
		// four arguments: the owner id "com.cyderex.bpm.ui", a path relative to it, the key string
		// from BPMImages.Key.toString(), and the registry name "bpm" created in init. Only the
		// path and the key change from call to call. The key string is the name other code uses to
		// look an image up, so changing a constant's toString value changes that name.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/wizban/add_bo_wiz.png", BPMImages.Key.ADD_BUSINESS_OBJECT_WIZBAN.toString(), "bpm"); //$NON-NLS-1$
		// This method adds only the files it names. A new banner file puts nothing in the registry
		// until it has its own BPMImages.Key constant and its own call like this one.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/wizban/add_diagram_wiz.png", BPMImages.Key.ADD_DIAGRAM_WIZBAN.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/wizban/add_gt_wiz.png", BPMImages.Key.ADD_GLOBAL_TASK_WIZBAN.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/wizban/add_roles_wiz.png", BPMImages.Key.ADD_ROLES_WIZBAN.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/wizban/add_signal_wiz.png", BPMImages.Key.ADD_SIGNAL_WIZBAN.toString(), "bpm"); //$NON-NLS-1$
		
		// The block starting here mixes model objects, folders and action icons drawn from
		// ctool16, obj16, elcl16, dlcl16 and wizban. The folder is part of the path, so two files
		// with the same name in different folders are separate images.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_bo.png", BPMImages.Key.BUSINESS_OBJECT.toString(), "bpm"); //$NON-NLS-1$
		// Folder icons come from the model_*_folder files and sit next to the item they group:
		// BUSINESS_OBJECT with BUSINESS_OBJECTS_FOLDER, GLOBAL_TASK with GLOBAL_TASKS_FOLDER and
		// SIGNAL with SIGNALS_FOLDER. PROCESSES_FOLDER and VERSION_FOLDER have no item key beside
		// them.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_bo_folder.png", BPMImages.Key.BUSINESS_OBJECTS_FOLDER.toString(), "bpm"); //$NON-NLS-1$
		// BUSINESS_OBJECT_PROPERTY loads obj16/bo_property.png, the same file that
		// PROPERTY_PARAMETER registers among the tree icons further down. One picture is held
		// under two keys, so editing or replacing that file changes both.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/bo_property.png", BPMImages.Key.BUSINESS_OBJECT_PROPERTY.toString(), "bpm"); //$NON-NLS-1$
		// BUSINESS_OBJECT_BIG comes from the wizban folder even though it sits among the small
		// model icons. What decides where it shows up is its key, not its place in this method.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/wizban/bo_big.png", BPMImages.Key.BUSINESS_OBJECT_BIG.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_proc_folder.png", BPMImages.Key.PROCESSES_FOLDER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_gt.png", BPMImages.Key.GLOBAL_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_gt_folder.png", BPMImages.Key.GLOBAL_TASKS_FOLDER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_roles.png", BPMImages.Key.ROLES.toString(), "bpm"); //$NON-NLS-1$
		// ROLE and PARTICIPANT are obj16 object icons, while the ROLES collection icon just above
		// is the ctool16 file model_roles.png.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/role.png", BPMImages.Key.ROLE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/participant.png", BPMImages.Key.PARTICIPANT.toString(), "bpm"); //$NON-NLS-1$
		// Action icons from here on come in enabled/disabled pairs. The plain key loads the elcl16
		// file and the matching _DIS key loads the file with the same name under dlcl16. The pairs
		// are OPEN_BUSINESS_OBJECT, OPEN_GLOBAL_TASK, OPEN_ROLES, OPEN_SIGNAL and, a little
		// further down, EDIT_CASEVALUE. Add or rename both files of a pair together so the two
		// keys stay matched.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/open_bo.png", BPMImages.Key.OPEN_BUSINESS_OBJECT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/open_bo.png", BPMImages.Key.OPEN_BUSINESS_OBJECT_DIS.toString(), "bpm"); //$NON-NLS-1$
		// This is the second open-action pair, global task. It follows the same elcl16/dlcl16 rule
		// as the business-object pair above it.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/open_gt.png", BPMImages.Key.OPEN_GLOBAL_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/open_gt.png", BPMImages.Key.OPEN_GLOBAL_TASK_DIS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/open_roles.png", BPMImages.Key.OPEN_ROLES.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/open_roles.png", BPMImages.Key.OPEN_ROLES_DIS.toString(), "bpm"); //$NON-NLS-1$
		// OPEN_PROPERTY_DIALOG has a single ctool16 file and no _DIS partner, unlike the open
		// actions around it.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/open_prop_dialog.png", BPMImages.Key.OPEN_PROPERTY_DIALOG.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_signal.png", BPMImages.Key.SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_signals_folder.png", BPMImages.Key.SIGNALS_FOLDER.toString(), "bpm"); //$NON-NLS-1$
		// OPEN_SIGNAL and OPEN_SIGNAL_DIS are the fourth open-action pair, placed after the SIGNAL
		// and SIGNALS_FOLDER object icons rather than with the other three pairs.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/open_signal.png", BPMImages.Key.OPEN_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/open_signal.png", BPMImages.Key.OPEN_SIGNAL_DIS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/model_version_folder.png", BPMImages.Key.VERSION_FOLDER.toString(), "bpm"); //$NON-NLS-1$
		// SCENARIO_CHECKED is an obj16 object icon. The plain SCENARIO object icon is registered
		// among the tree icons below, and the scenario toolbar icon TOOL_SCENARIO at the end of
		// the method uses a different file, ctool16/scenario.png.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/scenario_checked.png", BPMImages.Key.SCENARIO_CHECKED.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/contextual_help.png", BPMImages.Key.CONTEXTUAL_HELP.toString(), "bpm"); //$NON-NLS-1$
		// COLLAPSE_EMBEDDED_PROCESS and EXPAND_EMBEDDED_PROCESS (two lines down) are ctool16
		// action icons. The expand and collapse markers drawn on the diagram are separate grobj
		// files, registered later as FIGURE_EXPAND_EMBEDDED_SUBPROCESS and
		// FIGURE_COLLAPSE_EMBEDDED_SUBPROCESS.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/collapse_em_process.png", BPMImages.Key.COLLAPSE_EMBEDDED_PROCESS.toString(), "bpm"); //$NON-NLS-1$
		// EDIT_CASEVALUE is the last enabled/disabled action pair, with elcl16 for the plain key
		// and dlcl16 for _DIS. CASEVALUE itself, the object icon, comes from obj16 among the tree
		// icons.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/edit_casevalue.png", BPMImages.Key.EDIT_CASEVALUE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/edit_casevalue.png", BPMImages.Key.EDIT_CASEVALUE_DIS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/conv_to_elem.png", BPMImages.Key.CONVERT_TO_ANOTHER_ELEMENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/expand_em_process.png", BPMImages.Key.EXPAND_EMBEDDED_PROCESS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/search.png", BPMImages.Key.SEARCH.toString(), "bpm"); //$NON-NLS-1$
		// SHOW_ALL_ACTIVITY_PARAMETERS and HIDE_ALL_ACTIVITY_PARAMETERS load two different ctool16
		// files. The figure keys FIGURE_SHOW_PARAMETERS and FIGURE_HIDE_PARAMETERS further down
		// both load one grobj file.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/show_all_activity_parameters.png", BPMImages.Key.SHOW_ALL_ACTIVITY_PARAMETERS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/hide_all_activity_parameters.png", BPMImages.Key.HIDE_ALL_ACTIVITY_PARAMETERS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/show_tooltip.png", BPMImages.Key.SHOW_TOOLTIP.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/edit_process_parameter.png", BPMImages.Key.EDIT_PROCESS_PARAMETERS.toString(), "bpm"); //$NON-NLS-1$
		// PASTE ends the action group. The element icons that follow come from obj16, with COMMENT
		// as the one elcl16 file among them.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/paste.png", BPMImages.Key.PASTE.toString(), "bpm"); //$NON-NLS-1$
		
		// elements
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_event.png", BPMImages.Key.START_EVENT.toString(), "bpm"); //$NON-NLS-1$
		// The start-event object icons are ten keys: START_EVENT, its service, manual and user
		// variants, a disabled START_EVENT_DIS, then signal, message, timer, conditional and
		// multiple. The grobj figure set repeats nine of them, all but the disabled form. The
		// large and small tool sets carry six: the plain event, signal, message, timer,
		// conditional and multiple. A start variant added here therefore gets no TOOL_LARGE_ or
		// TOOL_SMALL_ image from this method unless lines are added to those groups too.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_service_event.png", BPMImages.Key.START_SERVICE_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_manual_event.png", BPMImages.Key.START_MANUAL_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_user_event.png", BPMImages.Key.START_USER_EVENT.toString(), "bpm"); //$NON-NLS-1$
		// START_EVENT_DIS is the only disabled start form. It is an obj16 file with a _dis suffix,
		// not a dlcl16 copy as in the action pairs above.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_event_dis.png", BPMImages.Key.START_EVENT_DIS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_signal.png", BPMImages.Key.START_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_message.png", BPMImages.Key.START_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_timer.png", BPMImages.Key.START_TIMER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_conditional.png", BPMImages.Key.START_CONDITIONAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/start_multiple.png", BPMImages.Key.START_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// The intermediate catching events are ten keys here: signal, error, message, timer,
		// conditional, cancel, compensation, link, a disabled link and multiple. The figure,
		// large-tool and small-tool sets each carry the same nine without the disabled link.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_signal.png", BPMImages.Key.INTERMEDIATE_CATCHING_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_error.png", BPMImages.Key.INTERMEDIATE_CATCHING_ERROR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_message.png", BPMImages.Key.INTERMEDIATE_CATCHING_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_timer.png", BPMImages.Key.INTERMEDIATE_CATCHING_TIMER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_conditional.png", BPMImages.Key.INTERMEDIATE_CATCHING_CONDITIONAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_cancel.png", BPMImages.Key.INTERMEDIATE_CATCHING_CANCEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_compensation.png", BPMImages.Key.INTERMEDIATE_CATCHING_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_link.png", BPMImages.Key.INTERMEDIATE_CATCHING_LINK.toString(), "bpm"); //$NON-NLS-1$
		// INTERMEDIATE_CATCHING_LINK_DIS follows the same _dis-in-obj16 pattern as
		// START_EVENT_DIS, and no figure or tool key mirrors it.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_link_dis.png", BPMImages.Key.INTERMEDIATE_CATCHING_LINK_DIS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_catching_multiple.png", BPMImages.Key.INTERMEDIATE_CATCHING_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// The intermediate throwing events are eight keys: the plain event, its service and manual
		// variants, signal, message, compensation, link and multiple. The grobj figures have all
		// eight. The large and small tools have six, without the service and manual variants, the
		// same split the start events show.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_throwing_event.png", BPMImages.Key.INTERMEDIATE_THROWING_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_throwing_service_event.png", BPMImages.Key.INTERMEDIATE_THROWING_SERVICE_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_throwing_manual_event.png", BPMImages.Key.INTERMEDIATE_THROWING_MANUAL_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_throwing_signal.png", BPMImages.Key.INTERMEDIATE_THROWING_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_throwing_message.png", BPMImages.Key.INTERMEDIATE_THROWING_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_throwing_compensation.png", BPMImages.Key.INTERMEDIATE_THROWING_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_throwing_link.png", BPMImages.Key.INTERMEDIATE_THROWING_LINK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/intermediate_throwing_multiple.png", BPMImages.Key.INTERMEDIATE_THROWING_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// The end events are eight keys: plain, signal, error, message, cancel, compensation,
		// multiple and terminate. The same eight appear in the figure, large-tool and small-tool
		// sets, which makes this the one event family whose four sets match key for key.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/end_event.png", BPMImages.Key.END_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/end_signal.png", BPMImages.Key.END_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/end_error.png", BPMImages.Key.END_ERROR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/end_message.png", BPMImages.Key.END_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/end_cancel.png", BPMImages.Key.END_CANCEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/end_compensation.png", BPMImages.Key.END_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/end_multiple.png", BPMImages.Key.END_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/end_terminate.png", BPMImages.Key.END_TERMINATE.toString(), "bpm"); //$NON-NLS-1$
		
		// The gateways are seven keys here and in the grobj figures: complex, inclusive service,
		// inclusive user, exclusive service, exclusive user, exclusive event and parallel. The two
		// tool sets use five: complex, exclusive event, parallel, and a single EXCLUSIVE_GATEWAY
		// and INCLUSIVE_GATEWAY with no service/user split.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/complex_gtway.png", BPMImages.Key.COMPLEX_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/inclusive_service_gtway.png", BPMImages.Key.INCLUSIVE_SERVICE_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/inclusive_user_gtway.png", BPMImages.Key.INCLUSIVE_USER_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/exclusive_service_gtway.png", BPMImages.Key.EXCLUSIVE_SERVICE_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/exclusive_user_gtway.png", BPMImages.Key.EXCLUSIVE_USER_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/exclusive_event_gtway.png", BPMImages.Key.EXCLUSIVE_EVENT_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/parallel_gtway.png", BPMImages.Key.PARALLEL_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		
		// PROJECT, POOL and POOL_DISABLED follow. The disabled pool key ends in DISABLED rather
		// than _DIS, so code looking it up has to use that exact constant.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/prj.png", BPMImages.Key.PROJECT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/pool.png", BPMImages.Key.POOL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/pool_dis.png", BPMImages.Key.POOL_DISABLED.toString(), "bpm"); //$NON-NLS-1$
		
		// GENERIC_EVENT_MESSAGE_DIS is registered on its own, with no partner key lacking _DIS
		// anywhere in this method.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/generic_event_message_dis.png", BPMImages.Key.GENERIC_EVENT_MESSAGE_DIS.toString(), "bpm"); //$NON-NLS-1$
		
		// LANE and GROUP have object icons here and large and small tool icons further down, but
		// no grobj figure key.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/lane.png", BPMImages.Key.LANE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/group.png", BPMImages.Key.GROUP.toString(), "bpm"); //$NON-NLS-1$
		
		// The task family as object icons is TASK, MANUAL_TASK, USER_TASK, SERVICE_TASK,
		// EMBEDDED_SUBPROCESS, PROCESS and SUBPROCESS. The figure set has FIGURE_MANUAL,
		// FIGURE_USER and FIGURE_SERVICE plus the two subprocess figures. The tool sets have user
		// task, service task and both subprocesses, with no manual-task or plain-task tool.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/task.png", BPMImages.Key.TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/manual_task.png", BPMImages.Key.MANUAL_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/user_task.png", BPMImages.Key.USER_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/service_task.png", BPMImages.Key.SERVICE_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/em_subprocess.png", BPMImages.Key.EMBEDDED_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		// PROCESS has an object icon only. No figure or tool key in this method refers to a
		// process file.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/process.png", BPMImages.Key.PROCESS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/subprocess.png", BPMImages.Key.SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		
		// TEXT_ANNOTATION is the object icon. Its large and small tool icons come later, and there
		// is no figure key for it.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/text_annotation.png", BPMImages.Key.TEXT_ANNOTATION.toString(), "bpm"); //$NON-NLS-1$
		// MEASUREMENT has an object icon only. MEASUREMENT_START and MEASUREMENT_STOP, on the next
		// two lines, recur in all four sets: obj16 here, grobj figures, large tools and small
		// tools.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/measurement.png", BPMImages.Key.MEASUREMENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/measurement_start.png", BPMImages.Key.MEASUREMENT_START.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/measurement_stop.png", BPMImages.Key.MEASUREMENT_STOP.toString(), "bpm"); //$NON-NLS-1$
		// COMMENT loads elcl16/comment.png, the same file TAB_COMMENT registers among the tabs, so
		// both keys show one picture.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/comment.png", BPMImages.Key.COMMENT.toString(), "bpm"); //$NON-NLS-1$
		
		// Project documentation has four keys: a FULL and an EMPTY form of the collection icon,
		// the plain collection PROJECT_DOCUMENTATIONS and the single PROJECT_DOCUMENTATION.
		// Choosing between the full and empty forms happens outside this method.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/prj_docs_full.png", BPMImages.Key.PROJECT_DOCUMENTATIONS_FULL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/prj_docs_empty.png", BPMImages.Key.PROJECT_DOCUMENTATIONS_EMPTY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/prj_docs.png", BPMImages.Key.PROJECT_DOCUMENTATIONS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/prj_doc.png", BPMImages.Key.PROJECT_DOCUMENTATION.toString(), "bpm"); //$NON-NLS-1$
		// DESCRIPTION is the obj16 file. TAB_DESCRIPTION below loads a separate elcl16 file that
		// has the same name.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/description.png", BPMImages.Key.DESCRIPTION.toString(), "bpm"); //$NON-NLS-1$
		
		// analyst notes
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/analyst_notes.png", BPMImages.Key.ANALYST_NOTES.toString(), "bpm"); //$NON-NLS-1$
		// ANALYST_NOTES and ANALYST_NOTE are the collection and item pair, both from obj16.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/analyst_note.png", BPMImages.Key.ANALYST_NOTE.toString(), "bpm"); //$NON-NLS-1$
		
		// tree
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/pool_parameter.png", BPMImages.Key.PARAMETER.toString(), "bpm"); //$NON-NLS-1$
		// PARAMETER and PARAMETERS use the pool_parameter and pool_parameters files.
		// SIMPLE_PARAMETERS and SIMPLE_PARAMETER register those same two files a few lines down,
		// plural first, so each file is held under two keys.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/pool_parameters.png", BPMImages.Key.PARAMETERS.toString(), "bpm"); //$NON-NLS-1$

		// CASEVALUE and PROPERTY are obj16 icons. The only property tool is TOOL_SMALL_PROPERTY
		// from grtoolsmall, and there is no large-tool property key.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/casevalue.png", BPMImages.Key.CASEVALUE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/property.png", BPMImages.Key.PROPERTY.toString(), "bpm"); //$NON-NLS-1$
		// FLOW_CONNECTOR and MESSAGE_FLOW are the connection object icons. Both also have large
		// and small tool images, but no figure key.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/flow_connector.png", BPMImages.Key.FLOW_CONNECTOR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/message_flow.png", BPMImages.Key.MESSAGE_FLOW.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/trigger.png", BPMImages.Key.TRIGGER.toString(), "bpm"); //$NON-NLS-1$

		// These are the second registrations of the pool_parameters and pool_parameter files,
		// under the SIMPLE_ keys.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/pool_parameters.png", BPMImages.Key.SIMPLE_PARAMETERS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/pool_parameter.png", BPMImages.Key.SIMPLE_PARAMETER.toString(), "bpm"); //$NON-NLS-1$

		// BUSINESS_OBJECT_PARAMETER has its own file, bo_param.png. PROPERTY_PARAMETER on the next
		// line reuses obj16/bo_property.png, already registered as BUSINESS_OBJECT_PROPERTY.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/bo_param.png", BPMImages.Key.BUSINESS_OBJECT_PARAMETER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/bo_property.png", BPMImages.Key.PROPERTY_PARAMETER.toString(), "bpm"); //$NON-NLS-1$

		// SCENARIO is the obj16 object icon. INDEXED_PARAM, SOURCE_PARAM, TARGET_PARAM and
		// GUESS_COUPLING that follow are ctool16 files, even though they sit in the tree group.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/obj16/scenario.png", BPMImages.Key.SCENARIO.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/indexed_param.png", BPMImages.Key.INDEXED_PARAM.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/source_param.png", BPMImages.Key.SOURCE_PARAM.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/target_param.png", BPMImages.Key.TARGET_PARAM.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/guess_coupling.png", BPMImages.Key.GUESS_COUPLING.toString(), "bpm"); //$NON-NLS-1$

		// checkbox table column
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/checkbox_dis.png", BPMImages.Key.CHECKBOX_DISABLED.toString(), "bpm"); //$NON-NLS-1$
		// The checkbox column uses seven keys. Three enabled states, false, true and unknown, come
		// from elcl16. Their _DIS forms come from dlcl16 files with the same names, and
		// CHECKBOX_DISABLED comes from its own dlcl16 file, checkbox_dis.png. Whoever draws a cell
		// needs both the tri-state value and the enabled flag to pick one of these seven.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/checkbox_false.png", BPMImages.Key.CHECKBOX_FALSE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/checkbox_true.png", BPMImages.Key.CHECKBOX_TRUE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/checkbox_unknown.png", BPMImages.Key.CHECKBOX_UNKNOWN.toString(), "bpm"); //$NON-NLS-1$
		// The _DIS trio pairs with the elcl16 trio by file name, the same rule as the open-action
		// pairs: checkbox_false, checkbox_true and checkbox_unknown under dlcl16.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/checkbox_false.png", BPMImages.Key.CHECKBOX_FALSE_DIS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/checkbox_true.png", BPMImages.Key.CHECKBOX_TRUE_DIS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/dlcl16/checkbox_unknown.png", BPMImages.Key.CHECKBOX_UNKNOWN_DIS.toString(), "bpm"); //$NON-NLS-1$

		// bookmarks
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_fr0_a.png", BPMImages.Key.BOOKMARK_LYR_LANE_FR_0_ACT.toString(), "bpm");  //$NON-NLS-1$
        // The lane bookmark layer is fifteen keys. In the file names, fr0 and fr1 with _a or _i
        // map to FR_0 and FR_1 with ACT or INACT, and fr4 maps to a single FR_4. The s and b
        // pieces map to START and BASE, again with ACT or INACT. The j_x2y pieces map to
        // JOIN_x_2_y, where a is ACT, i is INACT and n is NULL.
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_fr1_a.png", BPMImages.Key.BOOKMARK_LYR_LANE_FR_1_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_fr0_i.png", BPMImages.Key.BOOKMARK_LYR_LANE_FR_0_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_fr1_i.png", BPMImages.Key.BOOKMARK_LYR_LANE_FR_1_INACT.toString(), "bpm");  //$NON-NLS-1$
        // FR_4 is the one bookmark piece with a single file and no active/inactive split.
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_fr4.png", BPMImages.Key.BOOKMARK_LYR_LANE_FR_4.toString(), "bpm");  //$NON-NLS-1$
        // START and BASE each take an _a and an _i file, ACT and INACT, making four keys across
        // these four lines.
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_s_a.png", BPMImages.Key.BOOKMARK_LYR_LANE_START_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_s_i.png", BPMImages.Key.BOOKMARK_LYR_LANE_START_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_b_a.png", BPMImages.Key.BOOKMARK_LYR_LANE_BASE_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_b_i.png", BPMImages.Key.BOOKMARK_LYR_LANE_BASE_INACT.toString(), "bpm");  //$NON-NLS-1$
        // The JOIN pieces cover every combination from ACT or INACT to ACT, INACT or NULL: 2 × 3 =
        // 6 keys, a2a through i2n.
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_j_a2a.png", BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_ACT_2_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_j_a2i.png", BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_ACT_2_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_j_a2n.png", BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_ACT_2_NULL.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_j_i2a.png", BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_INACT_2_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_j_i2i.png", BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_INACT_2_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_lane_j_i2n.png", BPMImages.Key.BOOKMARK_LYR_LANE_JOIN_INACT_2_NULL.toString(), "bpm");  //$NON-NLS-1$

        // The pool bookmark layer repeats the lane list piece for piece, with pool in the file
        // name and POOL in the key, so there are 15 + 15 = 30 bookmark keys. A piece added to one
        // layer needs a matching line in the other for the two lists to stay in step.
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_fr0_a.png", BPMImages.Key.BOOKMARK_LYR_POOL_FR_0_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_fr1_a.png", BPMImages.Key.BOOKMARK_LYR_POOL_FR_1_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_fr0_i.png", BPMImages.Key.BOOKMARK_LYR_POOL_FR_0_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_fr1_i.png", BPMImages.Key.BOOKMARK_LYR_POOL_FR_1_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_fr4.png", BPMImages.Key.BOOKMARK_LYR_POOL_FR_4.toString(), "bpm");  //$NON-NLS-1$
        // Pool START and BASE follow the same _a/_i to ACT/INACT rule as the lane pieces above.
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_s_a.png", BPMImages.Key.BOOKMARK_LYR_POOL_START_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_s_i.png", BPMImages.Key.BOOKMARK_LYR_POOL_START_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_b_a.png", BPMImages.Key.BOOKMARK_LYR_POOL_BASE_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_b_i.png", BPMImages.Key.BOOKMARK_LYR_POOL_BASE_INACT.toString(), "bpm");  //$NON-NLS-1$
        // Pool JOIN is the same six combinations as the lane JOIN, with NULL as the only target
        // that has no inactive or active form.
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_j_a2a.png", BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_ACT_2_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_j_a2i.png", BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_ACT_2_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_j_a2n.png", BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_ACT_2_NULL.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_j_i2a.png", BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_INACT_2_ACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_j_i2i.png", BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_INACT_2_INACT.toString(), "bpm");  //$NON-NLS-1$
        MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/bkm/bkmlyr_pool_j_i2n.png", BPMImages.Key.BOOKMARK_LYR_POOL_JOIN_INACT_2_NULL.toString(), "bpm");  //$NON-NLS-1$

		// tabs
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/general.png", BPMImages.Key.TAB_GENERAL.toString(), "bpm"); //$NON-NLS-1$
		// The property tabs are ten keys with the TAB_ prefix, all loaded from elcl16.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/publish.png", BPMImages.Key.TAB_PUBLISH.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/duration.png", BPMImages.Key.TAB_DURATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/notification.png", BPMImages.Key.TAB_NOTIFICATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/condition.png", BPMImages.Key.TAB_CONDITION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/appearance.png", BPMImages.Key.TAB_APPEARANCE.toString(), "bpm"); //$NON-NLS-1$
		// TAB_DESCRIPTION and TAB_PROJECT_DOCUMENTATION (next line) use elcl16 files whose names
		// match the obj16 DESCRIPTION and PROJECT_DOCUMENTATION files, but they are different
		// files.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/description.png", BPMImages.Key.TAB_DESCRIPTION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/prj_doc.png", BPMImages.Key.TAB_PROJECT_DOCUMENTATION.toString(), "bpm"); //$NON-NLS-1$
		// TAB_COMMENT is the second key on elcl16/comment.png, shared with COMMENT.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/comment.png", BPMImages.Key.TAB_COMMENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/elcl16/xml.png", BPMImages.Key.TAB_XML.toString(), "bpm"); //$NON-NLS-1$

		// figures
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/em_subprocess.png", BPMImages.Key.FIGURE_EMBEDDED_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		// The diagram figures are keys with the FIGURE_ prefix, loaded from icons/full/grobj. This
		// group opens with the subprocess and task-kind markers.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/subprocess.png", BPMImages.Key.FIGURE_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/service.png", BPMImages.Key.FIGURE_SERVICE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/user.png", BPMImages.Key.FIGURE_USER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/manual.png", BPMImages.Key.FIGURE_MANUAL.toString(), "bpm"); //$NON-NLS-1$
		// FIGURE_HIDE_PARAMETERS and FIGURE_SHOW_PARAMETERS both load grobj/parameters.png, so the
		// two keys show the same picture. Replacing that file changes both.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/parameters.png", BPMImages.Key.FIGURE_HIDE_PARAMETERS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/parameters.png", BPMImages.Key.FIGURE_SHOW_PARAMETERS.toString(), "bpm"); //$NON-NLS-1$
		
		// FIGURE_LOOP, FIGURE_PARALLEL and FIGURE_SERIAL are single grobj files with no object or
		// tool counterpart in this method.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/loop.png", BPMImages.Key.FIGURE_LOOP.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/parallel.png", BPMImages.Key.FIGURE_PARALLEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/serial.png", BPMImages.Key.FIGURE_SERIAL.toString(), "bpm"); //$NON-NLS-1$
		// These are the figure expand and collapse markers for embedded subprocesses, separate
		// from the ctool16 EXPAND_EMBEDDED_PROCESS and COLLAPSE_EMBEDDED_PROCESS action icons.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/expand_em_subprocess.png", BPMImages.Key.FIGURE_EXPAND_EMBEDDED_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/collapse_em_subprocess.png", BPMImages.Key.FIGURE_COLLAPSE_EMBEDDED_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		
		// The gateway figures are the same seven kinds as the obj16 gateway icons, including the
		// service and user splits, listed in a different order.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/complex_gtway.png", BPMImages.Key.FIGURE_COMPLEX_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/exclusive_event_gtway.png", BPMImages.Key.FIGURE_EXCLUSIVE_EVENT_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/parallel_gtway.png", BPMImages.Key.FIGURE_PARALLEL_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/exclusive_service_gtway.png", BPMImages.Key.FIGURE_EXCLUSIVE_SERVICE_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/inclusive_service_gtway.png", BPMImages.Key.FIGURE_INCLUSIVE_SERVICE_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/exclusive_user_gtway.png", BPMImages.Key.FIGURE_EXCLUSIVE_USER_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/inclusive_user_gtway.png", BPMImages.Key.FIGURE_INCLUSIVE_USER_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		
		// The start figures are nine keys, the obj16 start set without START_EVENT_DIS.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_event.png", BPMImages.Key.FIGURE_START_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_service_event.png", BPMImages.Key.FIGURE_START_SERVICE_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_user_event.png", BPMImages.Key.FIGURE_START_USER_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_manual_event.png", BPMImages.Key.FIGURE_START_MANUAL_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_signal.png", BPMImages.Key.FIGURE_START_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_message.png", BPMImages.Key.FIGURE_START_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_timer.png", BPMImages.Key.FIGURE_START_TIMER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_conditional.png", BPMImages.Key.FIGURE_START_CONDITIONAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/start_multiple.png", BPMImages.Key.FIGURE_START_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// The end figures are the same eight kinds as the object, large-tool and small-tool end
		// sets.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/end_event.png", BPMImages.Key.FIGURE_END_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/end_signal.png", BPMImages.Key.FIGURE_END_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/end_error.png", BPMImages.Key.FIGURE_END_ERROR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/end_message.png", BPMImages.Key.FIGURE_END_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/end_cancel.png", BPMImages.Key.FIGURE_END_CANCEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/end_compensation.png", BPMImages.Key.FIGURE_END_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/end_multiple.png", BPMImages.Key.FIGURE_END_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/end_terminate.png", BPMImages.Key.FIGURE_END_TERMINATE.toString(), "bpm"); //$NON-NLS-1$

		// The intermediate catching figures are nine keys, the obj16 set without the disabled
		// link.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_signal.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_error.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_ERROR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_message.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_timer.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_TIMER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_conditional.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_CONDITIONAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_cancel.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_CANCEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_compensation.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_link.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_LINK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_catching_multiple.png", BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// The intermediate throwing figures are the full eight, including the service and manual
		// variants that the tool sets leave out.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_throwing_event.png", BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_throwing_service_event.png", BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_SERVICE_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_throwing_manual_event.png", BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_MANUAL_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_throwing_signal.png", BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_throwing_message.png", BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_throwing_compensation.png", BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_throwing_link.png", BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_LINK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/intermediate_throwing_multiple.png", BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// The measurement start and stop figures close the grobj group.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/measurement_start.png", BPMImages.Key.FIGURE_MEASUREMENT_START.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grobj/measurement_stop.png", BPMImages.Key.FIGURE_MEASUREMENT_STOP.toString(), "bpm"); //$NON-NLS-1$
				
		// large tools
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/pool.png", BPMImages.Key.TOOL_LARGE_POOL.toString(), "bpm"); //$NON-NLS-1$
		// The large palette tools are keys with the TOOL_LARGE_ prefix, loaded from
		// icons/full/grtoollarge. This group opens with pool, lane, group, text annotation and the
		// two connection tools.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/lane.png", BPMImages.Key.TOOL_LARGE_LANE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/group.png", BPMImages.Key.TOOL_LARGE_GROUP.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/text_annotation.png", BPMImages.Key.TOOL_LARGE_TEXT_ANNOTATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/flow_connector.png", BPMImages.Key.TOOL_LARGE_FLOW_CONNECTOR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/message_flow.png", BPMImages.Key.TOOL_LARGE_MESSAGE_FLOW.toString(), "bpm"); //$NON-NLS-1$

		// These are four task tools: user task, service task, embedded subprocess and subprocess.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/user_task.png", BPMImages.Key.TOOL_LARGE_USER_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/service_task.png", BPMImages.Key.TOOL_LARGE_SERVICE_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/em_subprocess.png", BPMImages.Key.TOOL_LARGE_EMBEDDED_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/subprocess.png", BPMImages.Key.TOOL_LARGE_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$

		// The measurement start and stop tools are the large-tool copies of the figures with the
		// same names.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/measurement_start.png", BPMImages.Key.TOOL_LARGE_MEASUREMENT_START.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/measurement_stop.png", BPMImages.Key.TOOL_LARGE_MEASUREMENT_STOP.toString(), "bpm"); //$NON-NLS-1$

		// There are five gateway tools. EXCLUSIVE_GATEWAY and INCLUSIVE_GATEWAY each stand for
		// both the service and user kinds that the object and figure sets keep apart.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/complex_gtway.png", BPMImages.Key.TOOL_LARGE_COMPLEX_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/exclusive_event_gtway.png", BPMImages.Key.TOOL_LARGE_EXCLUSIVE_EVENT_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/exclusive_gtway.png", BPMImages.Key.TOOL_LARGE_EXCLUSIVE_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/inclusive_gtway.png", BPMImages.Key.TOOL_LARGE_INCLUSIVE_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/parallel_gtway.png", BPMImages.Key.TOOL_LARGE_PARALLEL_GATEWAY.toString(), "bpm"); //$NON-NLS-1$

		// There are six start tools: the plain event, signal, message, timer, conditional and
		// multiple. The service, manual and user start variants have no tool key.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/start_event.png", BPMImages.Key.TOOL_LARGE_START_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/start_signal.png", BPMImages.Key.TOOL_LARGE_START_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/start_message.png", BPMImages.Key.TOOL_LARGE_START_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/start_timer.png", BPMImages.Key.TOOL_LARGE_START_TIMER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/start_conditional.png", BPMImages.Key.TOOL_LARGE_START_CONDITIONAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/start_multiple.png", BPMImages.Key.TOOL_LARGE_START_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// There are eight end tools, matching the end figures key for key.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/end_event.png", BPMImages.Key.TOOL_LARGE_END_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/end_signal.png", BPMImages.Key.TOOL_LARGE_END_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/end_error.png", BPMImages.Key.TOOL_LARGE_END_ERROR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/end_message.png", BPMImages.Key.TOOL_LARGE_END_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/end_cancel.png", BPMImages.Key.TOOL_LARGE_END_CANCEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/end_compensation.png", BPMImages.Key.TOOL_LARGE_END_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/end_multiple.png", BPMImages.Key.TOOL_LARGE_END_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/end_terminate.png", BPMImages.Key.TOOL_LARGE_END_TERMINATE.toString(), "bpm"); //$NON-NLS-1$

		// There are nine intermediate catching tools, matching the catching figures.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_signal.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_error.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_ERROR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_message.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_timer.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_TIMER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_conditional.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_CONDITIONAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_cancel.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_CANCEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_compensation.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_link.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_LINK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_catching_multiple.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_CATCHING_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// There are six intermediate throwing tools, without the service and manual variants.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_throwing_event.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_throwing_signal.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_throwing_message.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_throwing_compensation.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_throwing_link.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_LINK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoollarge/intermediate_throwing_multiple.png", BPMImages.Key.TOOL_LARGE_INTERMEDIATE_THROWING_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// small tools
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/pool.png", BPMImages.Key.TOOL_SMALL_POOL.toString(), "bpm"); //$NON-NLS-1$
		// The small palette tools are keys with the TOOL_SMALL_ prefix, loaded from
		// icons/full/grtoolsmall. They mirror the large set group by group, so a tool added to one
		// size needs a matching line in the other.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/lane.png", BPMImages.Key.TOOL_SMALL_LANE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/group.png", BPMImages.Key.TOOL_SMALL_GROUP.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/text_annotation.png", BPMImages.Key.TOOL_SMALL_TEXT_ANNOTATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/flow_connector.png", BPMImages.Key.TOOL_SMALL_FLOW_CONNECTOR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/message_flow.png", BPMImages.Key.TOOL_SMALL_MESSAGE_FLOW.toString(), "bpm"); //$NON-NLS-1$

		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/user_task.png", BPMImages.Key.TOOL_SMALL_USER_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/service_task.png", BPMImages.Key.TOOL_SMALL_SERVICE_TASK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/em_subprocess.png", BPMImages.Key.TOOL_SMALL_EMBEDDED_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/subprocess.png", BPMImages.Key.TOOL_SMALL_SUBPROCESS.toString(), "bpm"); //$NON-NLS-1$
		// TOOL_SMALL_PROPERTY is the one small tool with no TOOL_LARGE_ counterpart in this
		// method.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/property.png", BPMImages.Key.TOOL_SMALL_PROPERTY.toString(), "bpm"); //$NON-NLS-1$
		
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/measurement_start.png", BPMImages.Key.TOOL_SMALL_MEASUREMENT_START.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/measurement_stop.png", BPMImages.Key.TOOL_SMALL_MEASUREMENT_STOP.toString(), "bpm"); //$NON-NLS-1$

		// The small gateway tools are the same five as the large ones, with no service/user split.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/complex_gtway.png", BPMImages.Key.TOOL_SMALL_COMPLEX_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/exclusive_event_gtway.png", BPMImages.Key.TOOL_SMALL_EXCLUSIVE_EVENT_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/exclusive_gtway.png", BPMImages.Key.TOOL_SMALL_EXCLUSIVE_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/inclusive_gtway.png", BPMImages.Key.TOOL_SMALL_INCLUSIVE_GATEWAY.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/parallel_gtway.png", BPMImages.Key.TOOL_SMALL_PARALLEL_GATEWAY.toString(), "bpm"); //$NON-NLS-1$

		// The small start tools are the same six kinds as the large start tools.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/start_event.png", BPMImages.Key.TOOL_SMALL_START_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/start_signal.png", BPMImages.Key.TOOL_SMALL_START_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/start_message.png", BPMImages.Key.TOOL_SMALL_START_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/start_timer.png", BPMImages.Key.TOOL_SMALL_START_TIMER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/start_conditional.png", BPMImages.Key.TOOL_SMALL_START_CONDITIONAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/start_multiple.png", BPMImages.Key.TOOL_SMALL_START_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// The small end tools are the full eight end kinds.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/end_event.png", BPMImages.Key.TOOL_SMALL_END_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/end_signal.png", BPMImages.Key.TOOL_SMALL_END_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/end_error.png", BPMImages.Key.TOOL_SMALL_END_ERROR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/end_message.png", BPMImages.Key.TOOL_SMALL_END_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/end_cancel.png", BPMImages.Key.TOOL_SMALL_END_CANCEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/end_compensation.png", BPMImages.Key.TOOL_SMALL_END_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/end_multiple.png", BPMImages.Key.TOOL_SMALL_END_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/end_terminate.png", BPMImages.Key.TOOL_SMALL_END_TERMINATE.toString(), "bpm"); //$NON-NLS-1$

		// The small intermediate catching tools are nine keys, matching the large set.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_signal.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_error.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_ERROR.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_message.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_timer.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_TIMER.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_conditional.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CONDITIONAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_cancel.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_CANCEL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_compensation.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_link.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_LINK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_catching_multiple.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_CATCHING_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$
		
		// The small intermediate throwing tools are six keys, matching the large set.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_throwing_event.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_EVENT.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_throwing_signal.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_SIGNAL.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_throwing_message.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MESSAGE.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_throwing_compensation.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_COMPENSATION.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_throwing_link.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_LINK.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/grtoolsmall/intermediate_throwing_multiple.png", BPMImages.Key.TOOL_SMALL_INTERMEDIATE_THROWING_MULTIPLE.toString(), "bpm"); //$NON-NLS-1$

		// graph
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/show_warnings_layer.png", BPMImages.Key.SHOW_GRAPH_WARNINGS_LAYER.toString(), "bpm"); //$NON-NLS-1$

		// scenarios
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/scenario.png", BPMImages.Key.TOOL_SCENARIO.toString(), "bpm"); //$NON-NLS-1$
		// TOOL_ADD_TO_SCENARIO and TOOL_REMOVE_FROM_SCENARIO follow TOOL_SCENARIO. All the
		// scenario tools load ctool16 files, not files from the grtool folders.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/add_to_scenario.png", BPMImages.Key.TOOL_ADD_TO_SCENARIO.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/remove_from_scenario.png", BPMImages.Key.TOOL_REMOVE_FROM_SCENARIO.toString(), "bpm"); //$NON-NLS-1$
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/save_scenario.png", BPMImages.Key.TOOL_SAVE_SCENARIO.toString(), "bpm"); //$NON-NLS-1$
		// TOOL_FINISH_SCENARIO is the last registration. init moves on only after this method
		// returns, so every image above is already in the "bpm" registry when the processors and
		// providers are registered and the label provider loads.
		MFUIRegistry.registerImage("com.cyderex.bpm.ui", "icons/full/ctool16/finish_scenario.png", BPMImages.Key.TOOL_FINISH_SCENARIO.toString(), "bpm"); //$NON-NLS-1$
	}
}
