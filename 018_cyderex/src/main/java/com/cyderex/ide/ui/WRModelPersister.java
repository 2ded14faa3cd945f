/*
 * Loads, saves and describes the "webml" model for a workspace project. Reading asks the
 * registered converter whether the project is multi-file; if so the model is assembled from
 * several files and each file is registered with the element built from it, otherwise only the
 * given file is parsed. Writing always goes through the multi-file saver, which splits the model
 * using the factory's constructor names. The other methods supply project details: the Groovy
 * library folder, a script parameter adapter created once and reused, referenced Java projects
 * when dependencies are enabled, and the editable model file.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.AbstractModelPersister;
import com.cyderex.commons.mf.model.groovymodel.IGroovyModel;
import com.cyderex.commons.mf.ui.editors.script.ScriptClasspathInfo;
import com.cyderex.commons.eclipse.core.resources.Storages;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.rtx.groovy.RuntimeGroovyParameterAdapter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * This class is the model persister for the "webml" model.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public final class WRModelPersister extends AbstractModelPersister {
	// Project-relative folder passed to the Groovy model as its only library folder.
	private static final IPath GROOVY_LIBRARY_PATH = new Path("WebContent/WEB-INF/groovy");

	// Null until the first getScriptParameterAdapter call creates it; after that the same instance
	// is returned on every call.
	private static IGroovyParameterAdapter SCRIPT_PARAMETER_ADAPTER = null;
	
	/**
	 * Public constructor.
	 */
	public WRModelPersister() {
		super("webml");
	}

	@Override
	public String getModelFolderName() {
		return "Model";
	}

	// File-backed inputs get their project's name, so every file in one project shows the same
	// title; other inputs use their own name, and a null input yields an empty string.
	public String getModelTitle(final IEditorInput editorInput) {
		final IFileEditorInput fileEditorInput = editorInput instanceof IFileEditorInput ? (IFileEditorInput)editorInput : null;
		if (fileEditorInput != null) {
			IFile file = fileEditorInput.getFile();
			return file.getProject().getName();
		}
		if (editorInput != null) {
			return editorInput.getName();
		}
		return "";
	}
	
	@Override
	public final MFModelResourcesInfo.ResourcesInfo readModel(IFile projectFile, IProgressMonitor monitor)	throws MFException, CoreException {
		long t = System.currentTimeMillis();
		IMFModelConverter converter = MFRegistry.getModelConverter(getModelId());
		// The multi-file check is only possible when the registered converter is a
		// WebMLModelConverter; any other converter falls through to single-file parsing.
		if (converter instanceof WebMLModelConverter) {
			if (((WebMLModelConverter) converter)
					.isMultiFileProject(projectFile)) {
				t = System.currentTimeMillis();
				return readModelFromMultiFile(projectFile.getProject(), getModelId());
			}
		}

		// Parses the contents of the given file alone through the inherited reader.
		final IMFRootElement oldRootElement = readModel(projectFile.getContents(), projectFile.getProject());
		IMFRootElement root = oldRootElement;
		return new MFModelResourcesInfo.ResourcesInfo(root);
	}

	private static final MFModelResourcesInfo.ResourcesInfo readModelFromMultiFile(IProject project,
			String modelId) throws MFException, CoreException {
		try {
			// The loader fills this map with the top dom4j element read from each file, keyed by
			// that file.
			Map<IFile, Element> dom4jElementsByFiles = new HashMap<IFile, Element>();
			Document doc = MultiFileProjectLoader.readModel(project,
					MFPlugin.createReader(), dom4jElementsByFiles);
			Element dom4jRootElement = doc.getRootElement();
			MFPlugin.setNamespaceToTop(dom4jRootElement, modelId);
			IMFRootElement rootElement = convert(doc, modelId, project, null);
			// registers the main element of each loaded file
			MFModelResourcesInfo.ResourcesInfo resourcesInfo = new MFModelResourcesInfo.ResourcesInfo(rootElement);
			// The cast expects each file's element to hold, as its data, the model element built
			// from it during convert.
			for (Map.Entry<IFile, Element> entry : dom4jElementsByFiles.entrySet()) {
				Element dom4jElement = entry.getValue();
				IMFElement mainElement = (IMFElement) dom4jElement
						.getData();
				resourcesInfo.register(entry.getKey(),
						mainElement);
			}
			return resourcesInfo;
		} catch (DocumentException e) {
			throw new MFException(e);
		} catch (IMFModelConverter.ModelConverterException e) {
			throw new MFException(e);
		}
	}

	@Override
	public Set<IFile> writeModel(IMFRootElement inputModel, IFile file, boolean registering)
			throws IOException, CoreException {
		// The given file only supplies the project; the whole model is saved across the project's
		// files, and the saver's file set is returned.
		IProject project = file.getProject();
		String modelId = inputModel.getModelId();
		MFFactory factory = MFRegistry.getModelFactory(modelId);
		// These root and leaf-root constructor names tell the saver how to split the model into
		// files.
		List<String> folderQualifiedNames = factory
				.getRootConstructorQualifiedNames();
		Set<String> leafRootQualifiedNames = factory
				.getLeafRootConstructorQualifiedNames();

		return MultiFileProjectSaver.saveAsMultiFileProject(inputModel, project,
				folderQualifiedNames, leafRootQualifiedNames, registering);
	}

	@Override
	public IGroovyModel getGroovyModel(IProject project) {
		return MFPlugin.getGroovyModel(project, new IFolder[] { project.getFolder(GROOVY_LIBRARY_PATH) });
	}

	@Override
	public IGroovyParameterAdapter getScriptParameterAdapter(IProject project) {
		// The project argument is ignored; one adapter, built with a null argument, serves every
		// project.
		if (SCRIPT_PARAMETER_ADAPTER == null) {
			SCRIPT_PARAMETER_ADAPTER = new RuntimeGroovyParameterAdapter(null);
		}
		return SCRIPT_PARAMETER_ADAPTER;
	}

	@Override
	public List<IJavaProject> getReferencedJavaProjects(IProject project) throws IOException, CoreException {
		// Returns null rather than an empty list when Model.wr is missing or dependencies are not
		// enabled.
		IFile modelFile = project.getFile("Model.wr");
		if (modelFile==null || !modelFile.exists())
			return null;
		if (!projectDependenciesEnabled(modelFile))
			return null;
		return ScriptClasspathInfo.filterJavaProjects(project.getReferencedProjects());
	}

	// checks the raw model text for the enabled project dependencies attribute
	private boolean projectDependenciesEnabled(IFile modelFile)
			throws IOException {
		// The text is decoded with the platform default charset and scanned as plain text, without
		// parsing XML.
		String modelString = Storages.newByteSource(modelFile).asCharSource(Charset.defaultCharset()).read();
		// The match is exact: enableProjectDependencies='true', a missing leading space or spaces
		// around the equals sign all read as disabled.
		if (modelString.indexOf(" enableProjectDependencies=\"true\"") == -1)
			return false;
		return true;
	}

	@Override
	public boolean isAffectedByDelete(IFile file) {
			// Any file with the .wr extension counts, not only Model.wr.
			return file.getName().endsWith(".wr");
	}

	@Override
	public Collection<IFile> getEditableFiles(IProject project) {
		// Only Model.wr is offered for editing, even though writeModel can return several files.
		return Collections.singleton(project.getFile("Model.wr"));
	}

	@Override
	public IMFCommentProvider getCommentProvider() {
		return WebMLCommentProvider.INSTANCE;
	}

}
