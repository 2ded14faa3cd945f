/*
 * Imports a diagram made with the Eclipse BPM editor into a target project by running a Groovy
 * template bundled with the plugin. The page collects the source .bpmn_diagram file, and
 * computeTargetFileName places the output under the project's Processes folder. doImport evaluates
 * the template in a forked, cancelable workspace operation, with a binding that exposes the source
 * files and a UUID helper. It then resolves the id placeholders and writes the result. Failures
 * inside the operation are logged and raised as CoreException, which reaches the caller unwrapped.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyClassLoader2;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.osgi.framework.Bundle;

/**
 * Eclipse BPM Import {@link Wizard}.
 * 
 */
public class EclipseBPMImportWizard extends AbstractBPMImportWizard {

    /**
     * Path inside the com.cyderex.bpm.ui bundle, resolved through Bundle.getEntry.
     */
    private static final String templateFileName = "Projects/Import.template";
    
    /**
     * Constructor.
     */
    public EclipseBPMImportWizard() {
        super("Import Eclipse Process");
    }

    /* (non-Javadoc)
     * @see com.cyderex.bpm.ui.wizards.AbstractBPMImportWizard#createBPMImportWizardPage()
     */
    @Override
    protected BPMImportWizardPage createBPMImportWizardPage(IStructuredSelection selection) {
        // The filter extension is "bpmn_diagram", the same suffix that computeTargetFileName
        // strips.
        return new BPMImportWizardPage(selection, this.getWizardContext(), this, "Import a Process made with the original Eclipse BPM editor.",
                "bpmn_diagram", "Select the diagram file: ");
    }

    /* (non-Javadoc)
     * @see com.cyderex.bpm.ui.wizards.AbstractBPMImportWizard#computeTargetFileName(java.io.File, org.eclipse.core.resources.IProject)
     */
    @Override
    protected String computeTargetFileName(File sourceFile,
            IProject targetProject) {
        // Creates the Processes folder if it is absent. A failure is only logged and the path is
        // still returned, so the later write fails instead.
        try {
            BusinessModelingProjectWizard.ensureSubFolderExists(
                    targetProject, "Processes", true);
        } catch (CoreException e) {
            WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
        }
        // Returns a project-relative path, e.g. "order.bpmn_diagram" becomes
        // "Processes/order.bpm". A name without the suffix stays whole, so "order.xml" gives
        // "Processes/order.xml.bpm".
        return "Processes"
                + "/"
                + StringUtils.chomp(sourceFile.getName(), ".bpmn_diagram")
                + ".bpm";
    }
    
    /**
     * Computes the binding
     * @param sourceFile
     * @param template
     * @return
     */
    private Binding computeBinding(File sourceFile, GroovyTemplate template) {
        Binding binding = new Binding();

        // Groovy finds doCall by reflection, hence the unused warning. The template calls
        // getUUID(obj) and gets BPMHelper's id for that object.
        Closure<Object> getUUID = new Closure<Object>(template) {
            @SuppressWarnings("unused")
            public String doCall(Object object) {
                return BPMHelper.computeUUID(object);
            }
        };

        binding.setProperty("getUUID", getUUID);
        binding.setProperty("sourceGMFFile", sourceFile);
        // The semantic model is expected beside the diagram with the same base name, e.g.
        // /tmp/order.bpmn_diagram pairs with /tmp/order.bpmn.
        File sourceBPMFile = new File(sourceFile.getParentFile(), StringUtils.chomp(sourceFile.getName(), ".bpmn_diagram") + ".bpmn");
        binding.setProperty("sourceBPMFile", sourceBPMFile);
        
        return binding;
    }
    
    /**
     * Recomputes the temlate result to substitute all wrong object identifiers
     * with their right correspondent ones
     * @param templateResult
     * @param binding
     * @return
     */
    private String recomputeResult(String templateResult, Binding binding) {
        // Relies on the template having stored a map under "idMap" in the binding during
        // evaluation. Each "#id#" + key + "#id#" is replaced by its value, e.g. key 7 mapped to
        // "a1" turns "#id#7#id#" into "a1". Values must be Strings or the cast fails.
        @SuppressWarnings("unchecked")
        Map<Object, Object> idMap = (Map<Object, Object>) binding.getProperty("idMap");

        for (Map.Entry<Object, Object> entry : idMap.entrySet()) {
            templateResult = StringUtils.replace(templateResult, "#id#" + entry.getKey() + "#id#", (String) entry.getValue());
        }
        
        return templateResult;
    }

    /* (non-Javadoc)
     * @see com.cyderex.bpm.ui.wizards.AbstractBPMImportWizard#doImport(java.io.File, org.eclipse.core.resources.IFile)
     */
    @Override
    protected boolean doImport(final File sourceFile, final IFile targetFile) throws Throwable {

        WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {
          protected void execute(IProgressMonitor monitor) throws CoreException {

            try {
                monitor.beginTask("Importing", 100);
                
                Bundle bundle = Platform.getBundle("com.cyderex.bpm.ui");
                // FileLocator.toFileURL gives a file: URL for the bundle entry, extracting it to
                // disk when the bundle is packed, so the registry can read it as a File.
                File templateFile = new File(FileLocator.toFileURL(bundle.getEntry(templateFileName)).getFile());

                GroovyRegistry registry = new GroovyRegistry();
                ClassLoader threadClassLoader = Thread.currentThread()
                        .getContextClassLoader();
                // Template classes load through a Groovy loader whose parent is the thread's
                // context loader.
                GroovyClassLoader2 groovyClassLoader = new GroovyClassLoader2(
                        threadClassLoader);
                GroovyTemplate template = registry.getGroovyTemplate(templateFile,
                        null, groovyClassLoader);

                StringWriter writer = new StringWriter();
                Binding binding = computeBinding(sourceFile, template);
                // Evaluation fills the writer and, through the binding, the id map that is used
                // next.
                template.evaluate(binding, null, writer);
                
                String templateResult = recomputeResult(writer.toString(), binding);

                if (templateResult != null) {
                    // Overwrites an existing target, forcing the write and keeping history, or
                    // creates the file new.
                    if (targetFile.exists())
                        targetFile.setContents(IOUtils.toInputStream(templateResult), true, true, null);
                    else
                        targetFile.create(IOUtils.toInputStream(templateResult), true, null);
                }

                monitor.worked(100);
            } catch (IOException e) {
                WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
                throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.bpm.ui",
                        0, e.getMessage(), e));
            } catch (TransformException e) {
                WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
                throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.bpm.ui",
                        0, e.getMessage(), e));
            } finally {
                monitor.done();
            }

          }
        };

        try {
            // Runs forked and cancelable. A cancel arrives as InterruptedException and returns
            // false. A CoreException from execute is unwrapped from InvocationTargetException and
            // rethrown.
            getContainer().run(true, true, op);
            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            throw realException;
        }
    }

}
