/*
 * An Eclipse action that works out which generated artifacts belong to the selected model elements
 * and opens each one found on disk in an editor. The artifacts are layout JSPs, descriptor files,
 * entity Java classes, Hibernate mappings and Hibernate configurations. calculateEnabled caches
 * the selection in elements, and run reads that cache later. Each GeneratedCodeRef subclass
 * decides whether it applies to an element and yields pairs of candidate file names; the shared
 * computeFileStores resolves them against the project output path. getIds builds those names,
 * expanding elements inside modules once per module instance and recording the names per instance,
 * so that computeFileStores can ask the user which instances to keep before the files are sorted
 * and opened.
 */
package com.cyderex.ide.ui.actions;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.remove;
import static org.apache.commons.lang.StringUtils.removeEnd;
import static org.apache.commons.lang.StringUtils.replace;
import static org.apache.commons.lang.StringUtils.replaceOnce;
import static org.apache.commons.lang.StringUtils.split;
import static org.apache.commons.lang.StringUtils.substringBeforeLast;
import static org.apache.commons.lang.SystemUtils.FILE_SEPARATOR;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.dialogs.ChooseModuleInstanceUnitsDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;

public final class OpenSingleGeneratedCodeAction extends LazySelectionAction {
	
	/**
	 * Relative folder for the .descr, .params.descr and .link.descr files; it ends with a
	 * separator so generated names can be appended directly.
	 */
	private static final String DESCR_PATH = "WEB-INF" + FILE_SEPARATOR + "descr" + FILE_SEPARATOR;
	/**
	 * Relative folder for entity sources, mappings and Hibernate configurations; it ends with a
	 * separator, and for entities a package path is appended after it.
	 */
	private static final String CLASSES_PATH = "WEB-INF" + FILE_SEPARATOR + "classes" + FILE_SEPARATOR;
	/**
	 * Registry of every ref kind. The running index passed to each constructor becomes its
	 * orderIndex, so a ref's position here sets the sort order of its files.
	 */
	private static final List<GeneratedCodeRef> TRANSFORMERS = new ArrayList<OpenSingleGeneratedCodeAction.GeneratedCodeRef>();
	static {
		int index = 0;
		TRANSFORMERS.add(new LayoutPage(index++));
		TRANSFORMERS.add(new LayoutAjaxPage(index++));
		TRANSFORMERS.add(new LogicDescriptor(index++));
		TRANSFORMERS.add(new ParametersDescriptor(index++));
		TRANSFORMERS.add(new LinkDescriptor(index++));
		TRANSFORMERS.add(new EntityJavaClass(index++));
		TRANSFORMERS.add(new EntityHibernateMapping(index++));
		TRANSFORMERS.add(new AttributeJavaClass(index++));
		TRANSFORMERS.add(new AttributeHibernateMapping(index++));
		TRANSFORMERS.add(new RelationshipJavaClass(index++));
		TRANSFORMERS.add(new RelationshipHibernateMapping(index++));
		TRANSFORMERS.add(new HibernateConfiguration(index++));
	}
	
	/**
	 * The returned list is a read-only view over the static registry.
	 */
	public static final List<GeneratedCodeRef> getAllTransformers() {
		return Collections.unmodifiableList(TRANSFORMERS);
	}

	/** All genCodeRefs */
	private final List<GeneratedCodeRef> genCodeRefs;

	/** The selected elements */
	private List<IMFElement> elements;
	
	/**
	 * Open All Generated Codes Action
	 * 
	 * @param part
	 * @param genCodeRefs All supported genCodeRefs
	 */
	public OpenSingleGeneratedCodeAction(IWorkbenchPart part, List<GeneratedCodeRef> genCodeRefs) {
		super(part);
		setText("Open All Generated Codes");
		// The list is wrapped as a read-only view rather than copied.
		this.genCodeRefs = Collections.unmodifiableList(genCodeRefs);
	}

	/**
	 * Open The Selected GeneratedCodeRef Code Action
	 * 
	 * @param part
	 * @param genCodeRef Target genCodeRef
	 */
	public OpenSingleGeneratedCodeAction(IWorkbenchPart part, GeneratedCodeRef genCodeRef) {
		super(part);
		// The single ref's label becomes the menu text, for example "Layout Ajax Page".
		setText(genCodeRef.label);
		genCodeRefs = Collections.singletonList(genCodeRef);
	}

	@Override
	protected boolean calculateEnabled() {
		try {
			elements = SelectionHelper.getModelElements(getSelection(), false);
			// Only the first element's project is checked for editability. Clearing elements makes
			// a later run find nothing.
			if (elements == null || elements.isEmpty() || !MFMultiEditor.isEditableProject(elements.get(0))) {
				elements = null;
				return false;
			}
			if (genCodeRefs == null || genCodeRefs.isEmpty()) {
				return false;
			}
			// Non-WebML selections are skipped, so a mixed selection is judged only by its WebML
			// elements.
			for (IMFElement elem : elements) {
				if (!(elem instanceof IWebMLElement)) {
					continue;
				}
				IWebMLElement element = (IWebMLElement) elem;
				for (GeneratedCodeRef ref : genCodeRefs) {
					if (!ref.isAvailable(element)) {
						continue;
					}
					// This raw XPath does not apply the activity-view or blank contentPage
					// exclusions of getAncestorContentOrHybridModule, so any module ancestor
					// counts here. File existence is not checked for module members, since their
					// names depend on module instances.
					IMFElement contentModule = element.selectSingleElement(
							"ancestor-or-self::*[self::ContentModule or self::HybridModule]");
					if (contentModule != null) {
						// For a module member, the first available ref decides. A sub page inside
						// a module enables the action only if that ref is a layout ref; any other
						// member enables it at once.
						if (element instanceof IPage && !((IPage) element).isTopLevelPage()) {
							return ref instanceof AbstractLayoutPage;
						} else {
							return true;
						}
					}
					// A null map skips module-instance bookkeeping during this check; existing
					// files are all that matter here.
					Pair<List<FileStoreWrapper>, List<String>> fileStorePair = ref.computeFileStores(element, null);
					if (!fileStorePair.first.isEmpty()) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// A failure while evaluating is logged and leaves the action disabled.
			WRUIStartupPlugin.logException(e, "Unable to evaluate available"
					+ " resources for the selected elements", "com.cyderex.ide.ui");
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// Shows a busy cursor while _run executes on the UI thread.
		BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(), new Runnable() {

			public void run() {
				OpenSingleGeneratedCodeAction.this._run();
			}
		});
	}

	/**
	 * Gathers the files of every available ref for every cached element into a set, which merges
	 * duplicates by absolute path. It then filters the set by module instance and returns it
	 * sorted. It returns null when the user cancels the instance dialog or chooses nothing.
	 */
	private List<FileStoreWrapper> computeFileStores() {
		Set<FileStoreWrapper> fileStoreSet = new HashSet<FileStoreWrapper>();
		if(elements!=null && !elements.isEmpty()){
			Map<String, Set<FileStoreWrapper>> moduleId2fileStoreWrapper = new HashMap<String, Set<FileStoreWrapper>>();
			// Maps a module instance id to the generated names (normalized and final) that getIds
			// derived for that instance.
			Map<String, Set<String>> moduleFileMap = new HashMap<String, Set<String>>();

			// Taken from the first WebML element and passed to the instance dialog.
			IWebProject webProject = null;
			
			for (IMFElement elem : elements) {
				if (!(elem instanceof IWebMLElement)) {
					continue;
				}
				IWebMLElement element = (IWebMLElement) elem;
				if(webProject==null){
					webProject = element.getWebProject();
				}
				
				for (GeneratedCodeRef ref : genCodeRefs) {
					if(!ref.isAvailable(element)){
						continue;
					}
					
					Pair<List<FileStoreWrapper>, List<String>> p = ref.computeFileStores(
							element, moduleFileMap);

					IMFElement contentModule = getAncestorContentOrHybridModule(element);
					
					Set<FileStoreWrapper> newSet = new HashSet<OpenSingleGeneratedCodeAction.FileStoreWrapper>(p.first);
					
					if(contentModule!=null){
						String moduleId = contentModule.valueOf("@id");
						Set<FileStoreWrapper> set = moduleId2fileStoreWrapper.get(moduleId);
						if(set==null){
							set = new HashSet<OpenSingleGeneratedCodeAction.FileStoreWrapper>();
							moduleId2fileStoreWrapper.put(moduleId, set);
						}
						
						set.addAll(newSet);
					}
					// HashSet.add keeps the wrapper added first, so its elementInfo and orderIndex
					// win when several refs or elements reach the same file.
					fileStoreSet.addAll(newSet);
				}
			}

			// The dialog appears only when names from more than one module instance were recorded;
			// with a single instance all its files are kept without asking.
			if(moduleFileMap.size() > 1){
				// ask for all not selected module references:
				Set<String> chooseModuleInstanceIds = new HashSet<String>();
				ChooseModuleInstanceUnitsDialog dialog = new ChooseModuleInstanceUnitsDialog(
									Workbenches.getActiveShell(),
									moduleFileMap.keySet(), webProject);
				// On Cancel the set stays empty, so the check below returns null and _run does
				// nothing.
				if (dialog.open() == Window.OK) {
					chooseModuleInstanceIds = dialog.getChooseModuleInstanceUnitIds();
	            }
				
				if((chooseModuleInstanceIds==null || chooseModuleInstanceIds.isEmpty())){
					return null;
				}
				
				// Collects every derived name of each instance the user did not choose.
				Set<String> namesToRemove = new HashSet<String>();
				for (String moduleInstanceId : new HashSet<String>(moduleFileMap.keySet())) {
					if(!chooseModuleInstanceIds.contains(moduleInstanceId)){
						namesToRemove.addAll(moduleFileMap.get(moduleInstanceId));
					}
				}

				// The scan stops early once there is nothing left to remove.
				Iterator<FileStoreWrapper> i = fileStoreSet.iterator();
				while(i.hasNext() && !namesToRemove.isEmpty()){
					FileStoreWrapper fileStoreWrapper = i.next();
					String ss = fileStoreWrapper.fileName;
					
					// Only the file name is matched, not its folder. For "X.params.descr" this
					// step gives "X.params", which the split below turns into the tokens "X" and
					// "params". For "Y_ajax.jsp" it gives "Y", because "_ajax" is stripped next.
					ss = substringBeforeLast(ss, ".");
					ss = removeEnd(ss, "_ajax");
					
					// split treats each character of its second argument as a separator, so a file
					// is dropped as soon as any dot-separated token equals a name of an unchosen
					// instance.
					for (String token : split(ss , "." + FILE_SEPARATOR)) {
						if(namesToRemove.contains(token)){
							// Removal goes through the iterator so the set can change during the
							// scan. The break prevents a second remove on the same element.
							i.remove();
							break;
						}
					}
				}
			}
		}

		List<FileStoreWrapper> fileStores = new ArrayList<OpenSingleGeneratedCodeAction.FileStoreWrapper>(fileStoreSet);
		
		Collections.sort(fileStores, new Comparator<FileStoreWrapper>(){

			public int compare(FileStoreWrapper o1, FileStoreWrapper o2) {
				// o2 minus o1 gives descending order; for example 501 sorts before 500, and 500
				// before 0.
				return o2.orderIndex - o1.orderIndex;
			}
			
		});
		
		return fileStores;
	}
	
	/**
	 * A null result means the user cancelled, so nothing is shown. At the first editor that fails
	 * to open, an error dialog appears and the remaining files are not opened.
	 */
	public void _run() {
		List<FileStoreWrapper> fileStores = computeFileStores();
		if(fileStores==null){
			return;
		}
		if (fileStores.isEmpty()) {
			MessageDialog.openInformation(Workbenches.getActiveShell(),
					"Information", "No generated code found.");
			return;
		}
		for (FileStoreWrapper w : fileStores) {
			IFileStore fileStore = w.getFileStore();
			try {
				IWorkbenchPage page = Workbenches.getActivePage();
				String editorId = getEditorId(fileStore);
				IEditorInput editorInput = new FileStoreEditorInput(fileStore);
				page.openEditor(editorInput, editorId);
			} catch (PartInitException e) {
				ExceptionDialog.openException(Workbenches.getActiveShell(),
						"Open Generated Code Error",
						"Unable to open the generated code of " + w.elementInfo, e);
				return;
			}
		}
	}

	/**
	 * Public entry point that builds id pairs without layout handling and without recording module
	 * instances.
	 */
	public static final List<Pair<String, String>> getIds(IMFElement element) {
		return getIds(element, null, false);
	}

	private static final List<Pair<String, String>> getIds(IMFElement element, Map<String, Set<String>> moduleFileMap,
			boolean calledByLayout) {
		// Every '#' is removed, so "a#b" becomes "ab"; the final id is used as the model returns
		// it.
		String normalizedElementId = remove(element.valueOf("@id"), '#');
		String elementFinalId = element.getFinalId();

		IMFElement contentModule = getAncestorContentOrHybridModule(element);
		IHybridModule hybridModuleWithoutContentPageAttribute = null;
		// Layout callers also look for a hybrid module with a blank contentPage, which
		// getAncestorContentOrHybridModule excludes.
		if(contentModule==null && calledByLayout){
			hybridModuleWithoutContentPageAttribute = getAncestorHybridModuleWithoutContentPageAttribute(element);			
		}

		return getIds(element, moduleFileMap, null, normalizedElementId, elementFinalId, contentModule,
				hybridModuleWithoutContentPageAttribute, calledByLayout);
	}

	private static final IMFElement getAncestorContentOrHybridModule(IMFElement element) {
		IMFElement view = WebModelHelper.getTopLevelWebView(element);
		if(view!=null && "true".equals(view.valueOf("@bpm:activityView"))){
			return null;
		}
		
		IMFElement module = element.selectSingleElement("ancestor-or-self::*[self::ContentModule or self::HybridModule]");
		if(module!=null && module.getQName().getName().equals("HybridModule") && isBlank(module.valueOf("@contentPage"))){
			return null;
		}
		return module;
	}

	private static final IHybridModule getAncestorHybridModuleWithoutContentPageAttribute(IMFElement element) {
		IMFElement view = WebModelHelper.getTopLevelWebView(element);
		if(view!=null && "true".equals(view.valueOf("@bpm:activityView"))){
			return null;
		}

		IHybridModule module = (IHybridModule) element.selectSingleElement("ancestor-or-self::*[self::HybridModule]");
		if(module!=null && isBlank(module.valueOf("@contentPage"))){
			return module;
		}
		
		return null;
	}

	/**
	 * Returns (normalized name, final name) pairs. An element outside any module yields one pair.
	 * Otherwise each instance that references the module via the 'moduleIdRef' key yields names
	 * with the instance id spliced in. When that instance itself lies in a module, the recursion
	 * continues with the spliced ids as the new base.
	 */
	private static final List<Pair<String, String>> getIds(IMFElement element, Map<String, Set<String>> moduleFileMap,
			Set<String> visitedModuleIds, String normalizedElementId, String finalId, IMFElement contentModule,
			IHybridModule hybridModuleWithoutContentPageAttribute, boolean calledByLayout) {
		
		List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();

		// Hybrid modules without a content page count only on the layout path; elsewhere such an
		// element is treated as outside any module.
		if (contentModule == null && (!calledByLayout || hybridModuleWithoutContentPageAttribute==null)) {
				res.add(new Pair<String, String>(normalizedElementId, finalId));
		} else {
			String moduleId = contentModule != null ? contentModule.valueOf("@id") :
						hybridModuleWithoutContentPageAttribute.valueOf("@id");
			// visitedModuleIds holds the module ids on the current path of the expansion. A module
			// id is not expanded again on the same path, which stops cycles between modules that
			// use each other. A module reached again along the same path adds no ids.
			if (visitedModuleIds == null || !visitedModuleIds.contains(moduleId)) {
				if (visitedModuleIds == null) {
					visitedModuleIds = new HashSet<String>();
				}

				visitedModuleIds.add(moduleId);
				// Hybrid splicing applies only when the expansion goes through a hybrid module
				// without a content page and no content module.
				boolean hybridType = hybridModuleWithoutContentPageAttribute != null &&
										contentModule == null;
				for (IMFElement moduleInstance : element.selectElements(
						"key('moduleIdRef','" + moduleId + "')")) {
					
					String moduleInstanceId = moduleInstance.valueOf("@id");
					String normalizedModuleInstanceId = remove(moduleInstanceId, '#');
					String moduleInstanceFinalId = moduleInstance.getFinalId();
						
					String normalizedIdForInstance = null;
					String finalIdForInstance = null;
					
					if(!hybridType){
						// The splice goes after the first underscore, and only when that
						// underscore is not at index 0. With finalId "a_b" and instance "m3", the
						// content form is "a_m3b" and the hybrid form is "a_m3_b". Without such an
						// underscore, "ab" becomes "m3ab" or "ab_m3".
						if (finalId.indexOf('_') > 0) {
							normalizedIdForInstance = replaceOnce(finalId, "_", "_" + normalizedModuleInstanceId);
							finalIdForInstance = replaceOnce(finalId, "_", "_" + moduleInstanceFinalId);
						} else {
							normalizedIdForInstance = normalizedModuleInstanceId + finalId;
							finalIdForInstance = moduleInstanceFinalId + finalId;
						}
					}else{
						if (finalId.indexOf('_') > 0) {
							normalizedIdForInstance = replaceOnce(finalId, "_", "_"
									+ normalizedModuleInstanceId + "_");
							finalIdForInstance = replaceOnce(finalId, "_", "_"
									+ moduleInstanceFinalId + "_");
						} else {
							normalizedIdForInstance = finalId + '_'
									+ normalizedModuleInstanceId;
							finalIdForInstance = finalId + '_'
									+ moduleInstanceFinalId;
						}						
					}

					// The instance's own module location decides between stopping here and
					// recursing for an outer module.
					contentModule = getAncestorContentOrHybridModule(moduleInstance);
					if(contentModule==null && calledByLayout){
						hybridModuleWithoutContentPageAttribute = getAncestorHybridModuleWithoutContentPageAttribute(moduleInstance);
					}

					// The instance lies outside any further module, so its names are final. Two
					// pairs are emitted, one keyed by the instance's normalized id and one by its
					// final id.
					if (contentModule == null && hybridModuleWithoutContentPageAttribute==null) {
						if(!hybridType){
							if (normalizedElementId.indexOf('_') > 0) {
								res.add(new Pair<String, String>(replaceOnce(normalizedElementId, "_", "_"
										+ normalizedModuleInstanceId), normalizedIdForInstance));

								res.add(new Pair<String, String>(replaceOnce(normalizedElementId, "_", "_"
										+ moduleInstanceFinalId), finalIdForInstance));
							} else {
								res.add(new Pair<String, String>(normalizedModuleInstanceId + normalizedElementId,
										normalizedIdForInstance));
								res.add(new Pair<String, String>(moduleInstanceFinalId + normalizedElementId,
										finalIdForInstance));
							}
						}else{
							if (normalizedElementId.indexOf('_') > 0) {
								res.add(new Pair<String, String>(replaceOnce(normalizedElementId, "_", "_"
										+ normalizedModuleInstanceId + "_"), normalizedIdForInstance));

								res.add(new Pair<String, String>(replaceOnce(normalizedElementId, "_", "_"
										+ moduleInstanceFinalId + "_"), finalIdForInstance));
							} else {
								res.add(new Pair<String, String>(normalizedElementId + '_' + normalizedModuleInstanceId,
										normalizedIdForInstance));
								res.add(new Pair<String, String>(normalizedElementId + '_' + moduleInstanceFinalId,
										finalIdForInstance));
							}
						}

						// Both derived names are recorded under the instance id; computeFileStores
						// matches them against file-name tokens when the user deselects instances.
						if(moduleFileMap!=null){
							Set<String> set = moduleFileMap.get(moduleInstanceId);
							if (set == null) {
								set = new HashSet<String>();
								moduleFileMap.put(moduleInstanceId, set);
							}
							
							set.add(normalizedIdForInstance);
							set.add(finalIdForInstance);
						}
					} else {
						// Passing a copy of the visited set scopes the cycle check to this path,
						// so sibling instances can still expand the same module.
						res.addAll(getIds(moduleInstance, moduleFileMap, new HashSet<String>(visitedModuleIds), normalizedIdForInstance,
								finalIdForInstance, contentModule, hybridModuleWithoutContentPageAttribute, calledByLayout));
					}
				}
			}
		}

		return res;
	}

	/**
	 * GeneratedCodeRef defines a generated code reference
	 */
	public abstract static class GeneratedCodeRef {

		/** the generated code id */
		public final String id;

		/** the generated code label */
		public final String label;

		/** Sort files */
		public final int orderIndex;

		/**
		 * Constructor
		 * 
		 * @param label Label of generated code
		 * @param orderIndex Sort Index
		 */
		GeneratedCodeRef(String label, int orderIndex) {
			// The simple class name, for example "LayoutPage". It tells refs apart even where
			// labels repeat, since "Java Class" and "Hibernate Mapping" each appear twice.
			this.id = getClass().getSimpleName();
			this.label = label;
			this.orderIndex = orderIndex;
		}

		/**
		 * Generate a pair <fileName, fileFinalName> for each generated file.
		 * They are generated files' names relative to the deploy path.
		 * 
		 * @param element view element
		 * @param moduleFileMap the map linking module instance names to files
		 * @return a non null list of generated file pairs
		 */
		abstract List<Pair<String, String>> genFiles(IWebMLElement element, Map<String, Set<String>> moduleFileMap);

		/**
		 * Gates both enablement and computeFileStores; for an unavailable element no files are
		 * produced.
		 */
		public abstract boolean isAvailable(IWebMLElement element);

		/**
		 * Compute generated file pairs
		 * 
		 * @param element view element
		 * @param moduleFileMap the map linking module instance names to files
		 * @return a new ArrayList of generated file pairs
		 */
		private final List<Pair<String, String>> _genFiles(IWebMLElement element, Map<String, Set<String>> moduleFileMap) {
			// A null result from genFiles becomes an empty list. Null pairs and pairs already
			// present, as judged by Pair.equals, are dropped while the first-seen order is kept.
			List<Pair<String, String>> files = genFiles(element, moduleFileMap);

			List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();
			if (files == null) {
				return res;
			}

			for (Pair<String, String> filePair : files) {
				if (filePair == null || res.contains(filePair)) {
					continue;
				}

				res.add(filePair);
			}

			return res;
		}

		/**
		 * Extract all file stores coupled with the generated code files for the
		 * passed element
		 * 
		 * @param element view element
		 * @param moduleFileMap if view element is not part of a module instance
		 *        then moduleFileMap is used to aggregate file names and module
		 *        instanance names may be null if you do not need to couple file
		 *        names with module instance names
		 * @return a pair <list of file stores, list of missing files>
		 */
		final Pair<List<FileStoreWrapper>, List<String>> computeFileStores(
				IWebMLElement element,
				Map<String, Set<String>> moduleFileMap) {

			List<FileStoreWrapper> fileStores = new ArrayList<OpenSingleGeneratedCodeAction.FileStoreWrapper>();
			List<String> missingFile = new ArrayList<String>();
			
			if(isAvailable(element)){
				// The deploy path is the project's @outputPath, with variables resolved, plus a
				// trailing separator; each generated name is appended to it.
				IWebProject webProject = (IWebProject) element.getRootElement();
				String deployPath = WRVariablesUtils.resolveVariables(
						webProject.valueOf("@outputPath"), webProject) + FILE_SEPARATOR;
				String elementInfo = WebMLElementLabelProvider.INSTANCE.getText(element);

				// Each pair gets a sort key of the ref's index times 100 plus the pair's position.
				// The third pair of the ref at index 3 gets 302. The key advances even when no
				// file is found, and a ref with more than 100 pairs runs into the next ref's
				// range.
				int fileStoreOrderIndex = this.orderIndex * 100;
				
				for(Pair<String, String> filePair : _genFiles(element, moduleFileMap)){
					boolean fileFound = false;

					// The first name of the pair is tried first. If it exists, the second name is
					// skipped, so at most one file per pair is opened.
					for(String file : new String[]{ filePair.first, filePair.second }){
						if(file==null || fileFound){
							continue;
						}

						File f = new File(deployPath + file);
						if(f.isFile()){
							FileStoreWrapper w = new FileStoreWrapper(f, elementInfo, fileStoreOrderIndex);
							if (f.isFile()) {
								fileStores.add(w);
								fileFound = true;
							}
						}

						// A name that did not match is listed as missing, even when the pair's
						// other name is later found.
						if(!fileFound){
							missingFile.add(file);
						}
					}
					fileStoreOrderIndex++;
				}
			}

			return new Pair<List<FileStoreWrapper>, List<String>>(fileStores, missingFile);
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "GeneretedCodeRef id='" + id + "' label='" + label + "' orderIndex='" + orderIndex + "'";
		}

	}

	/**
	 * Builds entity-based file paths of the form classes folder, package path, class name and
	 * suffix, for whichever entities the subclass derives from the selected element.
	 */
	private abstract static class EntityGeneretedCodeRef extends GeneratedCodeRef {

		private String suffix;

		public EntityGeneretedCodeRef(String label, String suffix, int orderIndex) {
			super(label, orderIndex);
			this.suffix = suffix;
		}

		private static final Pair<String, List<Pair<String, String>>> getExtraInfo(IEntity entity) {
			String basePath = CLASSES_PATH + DataModelHelper.getPackageName(entity);
			basePath = replace(basePath, ".", FILE_SEPARATOR);
			String validClassNameForName = ClassHelper.toValidClassName(entity.valueOf("@name"));
			List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
			if (StringUtils.isEmpty(validClassNameForName)) {
				for (Pair<String, String> idPair : getIds(entity)) {
					list.add(idPair);
				}
			} else {
				list.add(new Pair<String, String>(validClassNameForName, null));
			}
			return new Pair<String, List<Pair<String, String>>>(basePath, list);
		}
		
		@Override
		final List<Pair<String, String>> genFiles(IWebMLElement element, Map<String, Set<String>> moduleFileMap) {
			// A relationship supplies two entities. If both are the same entity, the duplicate
			// pairs are dropped later by _genFiles.
			IEntity[] entities = getEntities(element);
			List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();

			for (int i = 0; entities != null && i < entities.length; i++) {
				IEntity entity = entities[i];
				
				Pair<String, List<Pair<String, String>>> eInfo = getExtraInfo(entity);
				String basePath = eInfo.first;

				for (Pair<String, String> classNamePair : eInfo.second) {
					String s1 = classNamePair.first;
					if (s1 != null) {
						// basePath has no trailing separator, so one is inserted, giving for
						// example ".../a/b/Foo.java".
						s1 = basePath + FILE_SEPARATOR + s1 + suffix;
					}
					String s2 = classNamePair.second;
					if (s2 != null) {
						s2 = basePath + FILE_SEPARATOR + s2 + suffix;
					}
					res.add(new Pair<String, String>(s1, s2));
				}
			}

			return res;
		}

		/**
		 * @param input the view element
		 * @return all entities needed for genCodeRef calculations
		 */
		protected abstract IEntity[] getEntities(Object input);
	}
	
	/**
	 * Applies only when the element's public type is exactly IEntity and yields that entity's
	 * source file.
	 */
	private static class EntityJavaClass extends EntityGeneretedCodeRef {

		public EntityJavaClass(int orderIndex) {
			super("Java Class", ".java", orderIndex);
		}

		@Override
		protected IEntity[] getEntities(Object input) {
			return new IEntity[] { (IEntity) input};
		}

		public boolean isAvailable(IWebMLElement element) {
			if(element.getPublicType()==IEntity.class){
				return true;
			}
			return false;
		}

	}

	/**
	 * Applies only to elements whose public type is exactly IEntity and yields that entity's
	 * mapping file.
	 */
	private static class EntityHibernateMapping extends EntityGeneretedCodeRef {

		public EntityHibernateMapping(int orderIndex) {
			super("Hibernate Mapping", ".hbm.xml", orderIndex);
		}

		@Override
		protected IEntity[] getEntities(Object input) {
			return new IEntity[] { (IEntity) input};
		}

		public boolean isAvailable(IWebMLElement element) {
			if(element.getPublicType()==IEntity.class){
				return true;
			}
			return false;
		}

	}

	/**
	 * Applies to attributes; the attribute's parent is taken as the entity, so its owning class is
	 * opened.
	 */
	private static class AttributeJavaClass extends EntityGeneretedCodeRef {

		public AttributeJavaClass(int orderIndex) {
			super("Java Class", ".java", orderIndex);
		}

		@Override
		protected IEntity[] getEntities(Object input) {
			return new IEntity[] {(IEntity) ((IAttribute)input).getParentElement()};
		}

		public boolean isAvailable(IWebMLElement element) {
			if(element.getPublicType()==IAttribute.class){
				return true;
			}
			return false;
		}

	}

	/**
	 * Applies to attributes; it opens the mapping file of the attribute's parent entity.
	 */
	private static class AttributeHibernateMapping extends EntityGeneretedCodeRef {

		public AttributeHibernateMapping(int orderIndex) {
			super("Hibernate Mapping", ".hbm.xml", orderIndex);
		}

		@Override
		protected IEntity[] getEntities(Object input) {
			return new IEntity[] { (IEntity) ((IAttribute)input).getParentElement()};
		}

		public boolean isAvailable(IWebMLElement element) {
			if(element.getPublicType()==IAttribute.class){
				return true;
			}
			return false;
		}

	}

	/**
	 * Applies to relationships and yields the Java source of both the source and the target
	 * entity.
	 */
	private static class RelationshipJavaClass extends EntityGeneretedCodeRef {

		public RelationshipJavaClass(int orderIndex) {
			super("Java Classes", ".java", orderIndex);
		}

		@Override
		protected IEntity[] getEntities(Object input) {
			IRelationship rel = (IRelationship) input;
			return new IEntity[] { rel.getSourceEntity(), rel.getTargetEntity()};
		}

		public boolean isAvailable(IWebMLElement element) {
			if(element.getPublicType()==IRelationship.class){
				return true;
			}
			return false;
		}

	}

	/**
	 * Applies to relationships and yields the mapping files of both the source and the target
	 * entity.
	 */
	private static class RelationshipHibernateMapping extends EntityGeneretedCodeRef {

		public RelationshipHibernateMapping(int orderIndex) {
			super("Hibernate Mappings", ".hbm.xml", orderIndex);
		}

		@Override
		protected IEntity[] getEntities(Object input) {
			IRelationship rel = (IRelationship) input;
			return new IEntity[] { rel.getSourceEntity(), rel.getTargetEntity()};
		}

		public boolean isAvailable(IWebMLElement element) {
			if(element.getPublicType()==IRelationship.class){
				return true;
			}
			return false;
		}

	}

	/**
	 * Builds JSP names for pages, with ext appended to each generated id.
	 */
	private abstract static class AbstractLayoutPage extends GeneratedCodeRef {
		private final String ext;

		/**
		 * Constructor
		 * 
		 * @param label Label of generated code
		 * @param orderIndex Sort Index
		 */
		public AbstractLayoutPage(String label, int orderIndex, String ext) {
			super(label, orderIndex);
			this.ext = ext;
		}

		@Override
		final List<Pair<String, String>> genFiles(IWebMLElement element, Map<String, Set<String>> moduleFileMap) {
			List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();

			IPage page = (IPage) element;
			boolean isTopLevelPage = page.isTopLevelPage();
			
			// Only top-level pages take the layout path of getIds.
			List<Pair<String, String>> ids = getIds(page, moduleFileMap, isTopLevelPage);
			
			if(!isTopLevelPage){
				IGenericPage topLevelPage = WebModelHelper.getTopLevelGenericPage(page);
				
				int []indices = getSubPageIndices(page, topLevelPage);

				if ((topLevelPage instanceof IPage) &&
						topLevelPage.valueOf("@layout:splitSubPages").equals("true")) {
					// The top-level page's ids are rebuilt for each index, and each build records
					// its module-instance names into the same map again.
					for (int index : indices) {
						for (Pair<String, String> topLevelPair : getIds(topLevelPage, moduleFileMap, true)) {
							String topLevelNormalizedId = topLevelPair.first;
							String topLevelFinalId = topLevelPair.second;

							for (Pair<String, String> ss : ids) {
								String s1 = ss.first;
								String s2 = ss.second;

								// Both names of each top-level pair are used as prefixes, so one
								// sub-page pair can give two result pairs per index.
								for (String t : new String[] {
									topLevelNormalizedId, topLevelFinalId }) {
									if (t == null) {
										continue;
									}
									
									String s1New = s1;
									if (s1 != null) {
										s1New = t + "_" + s1 + "_" + index + ext;
									}

									String s2New = s2;
									if (s2 != null) {
										s2New = t + "_" + s2 + "_" + index + ext;
									}
									res.add(new Pair<String, String>(s1New, s2New));
								}
							}
						}
					}
					return res;
				}
				// sub pages that are not split have no files of their own
				return res;
			}

			for (Pair<String, String> ss : ids) {
				String s1 = ss.first;
				if (s1 != null) {
					s1 = s1 + ext;
				}

				String s2 = ss.second;
				if (s2 != null) {
					s2 = s2 + ext;
				}

				res.add(new Pair<String, String>(s1, s2));
			}

			return res;
		}

		/**
		 * Every IPage qualifies except content pages.
		 */
		public final boolean isAvailable(IWebMLElement element) {
			if (!(element instanceof IPage)) {
				return false;
			}
			return !((IPage) element).isContentPage();
		}

		private int[] getSubPageIndices(IPage subPage, IGenericPage topLevelPage) {
			List<Integer> indices = new ArrayList<Integer>();
			String subPageId = subPage.valueOf("@id");
			int index = 0;

			if (topLevelPage != null) {

				for (IMFElement layoutSubPage : topLevelPage.selectElements(".//layout:SubPage")) {
					if (subPageId.equals(layoutSubPage.valueOf("@pageId"))) {
						indices.add(index);
					}
					index++;
				}
			}
			return ArrayUtils.toPrimitive(indices.toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY));
		}
	}

	private static class LayoutPage extends AbstractLayoutPage {

		public LayoutPage(int orderIndex) {
			super("Layout Page", orderIndex, ".jsp");
		}

	}

	private static class LayoutAjaxPage extends AbstractLayoutPage {

		public LayoutAjaxPage(int orderIndex) {
			// The "_ajax" suffix is stripped again in computeFileStores before tokens are matched,
			// so ajax pages of unchosen instances are removed like plain pages.
			super("Layout Ajax Page", orderIndex, "_ajax.jsp");
		}

	}

	/**
	 * Yields DESCR_PATH + id + ".descr" for each id pair of the element types listed below,
	 * matched by exact public type.
	 */
	private static class LogicDescriptor extends GeneratedCodeRef {
		private static Set<Class<?>> availableClasses = new HashSet<Class<?>>();
		static {
			availableClasses.add(IPage.class);
			availableClasses.add(IMasterPage.class);
			availableClasses.add(IContentUnit.class);
			availableClasses.add(IOperationUnit.class);
			availableClasses.add(IOKLink.class);
			availableClasses.add(IKOLink.class);
			availableClasses.add(ILink.class);
			availableClasses.add(IOperationModule.class);
		}

		public LogicDescriptor(int orderIndex) {
			super("Logic Descriptor", orderIndex);
		}

		List<Pair<String, String>> genFiles(IWebMLElement element, Map<String, Set<String>> moduleFileMap) {
			List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();
			for (Pair<String, String> s : getIds(element, moduleFileMap, false)) {
				String s1 = s.first;
				if (s1 != null) {
					s1 = DESCR_PATH + s1 + ".descr";
				}
				String s2 = s.second;
				if (s2 != null) {
					s2 = DESCR_PATH + s2 + ".descr";
				}
				res.add(new Pair<String, String>(s1, s2));
			}
			return res;
		}

		@Override
		public boolean isAvailable(IWebMLElement element) {
			if(!availableClasses.contains(element.getPublicType())){
				return false;
			}
			// A ModuleInstanceUnit under a ContentUnits parent qualifies only when the module
			// named by its @moduleId is an operation module.
			if (element != null && element.getQName().getName().equals("ModuleInstanceUnit")
					&& (element.getParentElement() instanceof IContentUnits)) {
				return element.getElementById(element.valueOf("@moduleId")) instanceof IOperationModule;
			}
			return true;
		}

	}
	
	/**
	 * Yields ".params.descr" files for pages, master pages and operation units, matched by exact
	 * public type.
	 */
	private static class ParametersDescriptor extends GeneratedCodeRef {
		private static Set<Class<?>> availableClasses = new HashSet<Class<?>>();
		static {
			availableClasses.add(IPage.class);
			availableClasses.add(IMasterPage.class);
			availableClasses.add(IOperationUnit.class);
		}

		public ParametersDescriptor(int orderIndex) {
			super("Parameters Descriptor", orderIndex);
		}

		List<Pair<String, String>> genFiles(IWebMLElement element, Map<String, Set<String>> moduleFileMap) {
			List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();
			for (Pair<String, String> s : getIds(element, moduleFileMap, false)) {
				String s1 = s.first;
				if (s1 != null) {
					s1 = DESCR_PATH + s1 + ".params.descr";
				}
				String s2 = s.second;
				if (s2 != null) {
					s2 = DESCR_PATH + s2 + ".params.descr";
				}
				res.add(new Pair<String, String>(s1, s2));
			}
			return res;
		}

		@Override
		public boolean isAvailable(IWebMLElement element) {
			return availableClasses.contains(element.getPublicType());
		}

	}

	private static class LinkDescriptor extends GeneratedCodeRef {
		private static Set<Class<?>> availableClasses = new HashSet<Class<?>>();
		static {
			availableClasses.add(IPage.class);
			availableClasses.add(IOperationUnit.class);
		}

		public LinkDescriptor(int orderIndex) {
			super("Link Descriptor", orderIndex);
		}

		List<Pair<String, String>> genFiles(IWebMLElement element, Map<String, Set<String>> moduleFileMap) {
			List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();
			for (Pair<String, String> s : getIds(element, moduleFileMap, false)) {
				String s1 = s.first;
				if (s1 != null) {
					s1 = DESCR_PATH + s1 + ".link.descr";
				}
				String s2 = s.second;
				if (s2 != null) {
					s2 = DESCR_PATH + s2 + ".link.descr";
				}
				res.add(new Pair<String, String>(s1, s2));
			}
			return res;
		}
		
		@Override
		public boolean isAvailable(IWebMLElement element) {
			if(availableClasses.contains(element.getPublicType())
					&& element.valueOf("@landmark").equals("true")){
				return true;
			}
			return false;
		}
	}

	/**
	 * Yields a ".hibernate.cfg.xml" under the classes folder for database elements, named after
	 * the database's id pairs.
	 */
	private static class HibernateConfiguration extends GeneratedCodeRef {

		public HibernateConfiguration(int orderIndex) {
			super("Hibernate Configuration", orderIndex);
		}

		List<Pair<String, String>> genFiles(IWebMLElement element, Map<String, Set<String>> moduleFileMap) {
			List<Pair<String, String>> res = new ArrayList<Pair<String, String>>();
			for (Pair<String, String> s : getIds(element, moduleFileMap, false)) {
				String s1 = s.first;
				if (s1 != null) {
					s1 = CLASSES_PATH + s1 + ".hibernate.cfg.xml";
				}
				String s2 = s.second;
				if (s2 != null) {
					s2 = CLASSES_PATH + s2 + ".hibernate.cfg.xml";
				}
				res.add(new Pair<String, String>(s1, s2));
			}
			return res;
		}
		
		@Override
		public boolean isAvailable(IWebMLElement element) {
			if(element.getPublicType()==IDatabase.class){
				return true;
			}
			return false;
		}

	}

	/**
	 * Equality and hash use the absolute path, so the same file reached through several refs or
	 * elements collapses to one entry in a set.
	 */
	private static class FileStoreWrapper {
		private final File file;
		public final String elementInfo;
		public final int orderIndex;
		private IFileStore fileStore;
		/**
		 * Holds only the last path segment; computeFileStores matches module-instance names
		 * against it.
		 */
		public final String fileName;

		FileStoreWrapper(File file, String elementInfo, int orderIndex) {
			this.file = file;
			this.elementInfo = elementInfo;
			this.orderIndex = orderIndex;
			
			this.fileName = file.getName();
		}

		/**
		 * The Eclipse file store is created on first use and reused afterwards.
		 */
		public IFileStore getFileStore() {
			if (fileStore == null) {
				fileStore = EFS.getLocalFileSystem().getStore(new Path(file.getAbsolutePath()));
			}
			return fileStore;
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "FileStoreWrapper[" + orderIndex + "] file='" + file + "' elementInfo='" + elementInfo + "'";
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return file.getAbsolutePath().hashCode();
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof FileStoreWrapper)) {
				return false;
			}
			
			return this.file.getAbsolutePath().equals(
					((FileStoreWrapper) obj).file.getAbsolutePath());
		}
	}

	/**
	 * Picks the workbench default editor for the file name and sniffed content type. It falls back
	 * to the system in-place editor when one is available, and otherwise to the plain text editor
	 * id.
	 */
	private String getEditorId(IFileStore file) {
		IWorkbench workbench = Workbenches.getActiveWindow().getWorkbench();
		IEditorRegistry editorRegistry = workbench.getEditorRegistry();
		IEditorDescriptor descriptor = editorRegistry.getDefaultEditor(file.getName(), getContentType(file));
		if (descriptor == null && editorRegistry.isSystemInPlaceEditorAvailable(file.getName())) {
			descriptor = editorRegistry.findEditor(IEditorRegistry.SYSTEM_INPLACE_EDITOR_ID);
		}
		return descriptor != null ? descriptor.getId() : "org.eclipse.ui.DefaultTextEditor";
	}

	/**
	 * Reads the file's content to detect its type. Any failure gives null, so the editor lookup
	 * then relies on the file name alone. closeQuietly also accepts a null stream.
	 */
	private IContentType getContentType(IFileStore fileStore) {
		InputStream stream = null;
		try {
			stream = fileStore.openInputStream(EFS.NONE, null);
			return Platform.getContentTypeManager().findContentTypeFor(stream, fileStore.getName());
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(stream);
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + "  text='" + getText() + "'" +
				"\n   GenCodeRefs=" + genCodeRefs;
	}
}
