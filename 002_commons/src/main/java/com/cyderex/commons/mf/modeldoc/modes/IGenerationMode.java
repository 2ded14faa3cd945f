/*
 * Contract for one output mode of the documentation generator, plus the job callback that renders
 * a Groovy template to a Writer. An implementation reports its identity and kind and names its
 * target files. It renders a template per sheet number with a bindings map, is told when
 * generation ends, and can adjust a bulk run given its zip file.
 */
package com.cyderex.commons.mf.modeldoc.modes;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.transform.TransformException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IGenerationMode {
	public IGenerationModeKindFactory.Kind getKind();
	public String getId();
	public String getLabel();
	public String getCreatorValue();
	public IGenerationModeKindFactory getGenerationModeKindFactory();
	public IGenerationModeKind getGenerationModeKind();
	public String computeTargetFileName(String baseFileName);
	public void notifyEndGeneration(IModelDocContext modelDocContext, GenerationSettings generationSettings, IProgressMonitor monitor);
	public void generate(
			String templateFileName,
			int sheetNumber,
			Map<String, Object> bindings,
			IProgressMonitor progressMonitor);
	public void openCreateFile(File file);
	public void adjustBulkGeneration(File zipFile) throws IOException;
	
	public interface IGeneratorJob{
	    /**
	     * Renders templateFile with params into out, and failures surface as TransformException or
	     * IOException.
	     */
	    public void runGroovyTemplate(File templateFile, Map<String, Object> params, Writer out, IProgressMonitor monitor, int namelen, Writer log) throws TransformException, IOException;
	}
}
