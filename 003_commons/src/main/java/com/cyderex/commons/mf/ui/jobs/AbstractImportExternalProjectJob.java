/*
 * Background job that copies an external directory into a new workspace project and then connects
 * to a local event socket. runExternal calls the pre-import hook, creates and opens the project,
 * and lets the subclass adjust its nature file. It then imports the directory's contents, rewrites
 * the name in .project and opens a socket client on the given port. Cancellation deletes the
 * partly built project and reports OK, while other failures become the subclass's error status.
 * Static helpers copy files and folders into workspace containers and read project references from
 * a .project file.
 */
package com.cyderex.commons.mf.ui.jobs;

import com.google.common.base.Preconditions;
import com.google.common.io.CharSink;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.net.EventSocketClient;
import com.cyderex.commons.net.JobCanceledException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.wizards.datatransfer.FileSystemStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;
import org.xml.sax.SAXException;

public abstract class AbstractImportExternalProjectJob extends ExternalJob {
    /**
     * Both filters feed importDirectory: one lists subdirectories, the other lists regular files
     * other than .project, so that helper never copies a .project file at any level.
     */
    private static final FileFilter DIR_FILTER = FileFilterUtils.makeDirectoryOnly(null);
    private static final FileFilter FILE_FILTER = FileFilterUtils.makeFileOnly(new AbstractFileFilter() {

        @Override
        public boolean accept(File file) {
            if (file != null
                    && file.isFile()
                    && !file.getName().equals(".project")) {
                return true;
            }
            return false;
        }
    });

    protected final String projectName;
    protected final File sourceDir;

    public AbstractImportExternalProjectJob(String jobName, String projectName, File sourceDir) {
        super(jobName);
        setUser(true);
        this.projectName = projectName;
        this.sourceDir = sourceDir;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * A cancel is recognised either as JobCanceledException or as any other throwable whose
     * message contains that class's simple name, such as one wrapping it; both delete the project
     * and return OK. The finally block ends the monitor and runs handlePostImport on every path,
     * errors included.
     */
    protected final IStatus runExternal(IProgressMonitor monitor, int port) {
        try {
            handlePreImport();
            importProject(monitor, port);
        } catch (JobCanceledException e) {
            removeWorkspaceProject();
            return Status.OK_STATUS;
        } catch (CoreException e) {
            return e.getStatus();
        } catch (Throwable e) {
            if (StringUtils.defaultString(e.getMessage()).contains(JobCanceledException.class.getSimpleName())) {
                removeWorkspaceProject();
                return Status.OK_STATUS;
            } else {
                return createErrorStatus(e);
            }
        } finally {
            monitor.done();
            handlePostImport();
        }
        return Status.OK_STATUS;
    }

    protected void handlePreImport() {
    }

    protected void handlePostImport() {
    }

    protected abstract IStatus createErrorStatus(Throwable e);

    private void importProject(IProgressMonitor monitor, final int port) throws CoreException, IOException,
            SAXException, ParserConfigurationException, TransformerException, InvocationTargetException,
            InterruptedException {
        InputStream xslInStream = null;
        InputStream xmlInStream = null;
        EventSocketClient eventSocketClient = null;
        // The task has 200 units: 10 are reported after the project is set up, 5 after the import,
        // and 100 go to the main sub-monitor.
        monitor.beginTask(getName(), 200);
        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IProject targetProject = workspace.getRoot().getProject(projectName);
            targetProject.create(null);
            targetProject.open(null);
            // The subclass hook runs after the project is open and before any file is imported, so
            // a file of the same name in sourceDir can overwrite what it writes.
            manageNatureFile(targetProject);
            monitor.worked(10);
            ImportOperation operation = new ImportOperation(targetProject.getFullPath(), sourceDir,
                    FileSystemStructureProvider.INSTANCE, new IOverwriteQuery() {

                        @Override
                        public String queryOverwrite(String pathString) {
                            // Answering ALL overwrites every existing resource without asking the
                            // user.
                            return ALL;
                        }
                    }, FileSystemStructureProvider.INSTANCE.getChildren(sourceDir));
            operation.setContext(Workbenches.getActiveShell());
            operation.setOverwriteResources(true);
            // The children of sourceDir go straight under the project root instead of being nested
            // under the folders of the source path.
            operation.setCreateContainerStructure(false);
            operation.run(monitor);
            monitor.worked(5);
            // import finished, write the project name into the .project file
            final IFile dotProjectFile = targetProject.getFile(".project");
            Writer writer = null;
            try {
                // The imported .project is parsed and its name element set to projectName, so the
                // file matches the workspace project.
                Document doc = Documents.parse(Workspaces.asByteSource(dotProjectFile),
                        new FastDocumentFactory.Builder().build());
                Element rootElement = doc.getRootElement();
                Node name = rootElement.selectSingleNode("name");
                name.setText(projectName);
                final CharSink out = Workspaces.asCharSink(dotProjectFile, dotProjectFile.getCharset());
                writer = out.openStream();
                Preconditions.checkNotNull(writer);
                final OutputFormat outFormat = OutputFormat.createPrettyPrint();
                outFormat.setEncoding("UTF-8");
                XMLWriter xmlWriter = Documents.newFilteredXmlWriter(outFormat, null, null);
                xmlWriter.setWriter(writer);
                // Characters above code 127 are written as character references, so the written
                // text stays ASCII.
                xmlWriter.setMaximumAllowedCharacter(127);
                xmlWriter.write(doc);
                xmlWriter.flush();
            } catch (Throwable e) {
                Logs.logError(e, MFUIPlugin.getDefault().getBundle());
            } finally {
                Closeables2.closeQuietly(writer);
            }

            // initMainMonitor receives the 100-unit share before the socket client connects to
            // localhost on the given port. The finally block disconnects the client and ignores
            // any error from the disconnect.
            initMainMonitor(new SubProgressMonitor(monitor, 100));
            eventSocketClient = new EventSocketClient(port);
            eventSocketClient.connect("localhost");
        } finally {
            if (eventSocketClient != null) {
                try {
                    eventSocketClient.disconnect();
                } catch (Throwable e) {
                }
            }
            IOUtils.closeQuietly(xslInStream);
            IOUtils.closeQuietly(xmlInStream);
            monitor.done();
        }
    }

    protected abstract void manageNatureFile(IProject targetProject) throws CoreException;

    /**
     * Deletes the project by name with force set, and only when it is accessible; a failed delete
     * is ignored.
     */
    private void removeWorkspaceProject() {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject targetProject = workspace.getRoot().getProject(projectName);
        if (targetProject.isAccessible()) {
            try {
                targetProject.delete(true, null);
            } catch (CoreException e1) {
            }
        }
    }

    /**
     * File.listFiles returns null when the path is not a directory or cannot be read; this turns
     * that into an empty array.
     */
    private static final File[] toFileArray(File[] files) {
        if (files == null) {
            return FileUtils.EMPTY_FILE_ARRAY;
        }
        return files;
    }

    /**
     * Copies src recursively into destFolder, handling subdirectories depth-first before the
     * files. A CoreException from creating the folder, for example when it already exists, is
     * ignored so copying continues.
     */
    public static final void importDirectory(File src, IFolder destFolder) {
        // create the destination folder if it does not exist
        try {
            destFolder.create(true, true, null);
        } catch (CoreException e) {
        }
        for (File dir : toFileArray(src.listFiles(DIR_FILTER))) {
            importDirectory(dir, destFolder.getFolder(dir.getName()));
        }
        for (File file : toFileArray(src.listFiles(FILE_FILTER))) {
            importFile(file, destFolder.getFile(file.getName()));
        }
    }

    /**
     * Creates targetIFile from the file's bytes. If opening or creating fails, the error is
     * dropped and nothing is copied, so an existing target stays as it was.
     */
    public static final void importFile(File sourceFile, IFile targetIFile) {
        InputStream inStream = null;
        try {
            inStream = FileUtils.openInputStream(sourceFile);
            try {
                targetIFile.create(inStream, true, null);
            } catch (CoreException e) {
            }
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Returns null when dotProjectFile is not a regular file. When parsing fails it returns the
     * list built so far, often empty, because exceptions are only printed. The parser refuses any
     * DOCTYPE declaration.
     */
    public static final List<IProject> getReferencedProjects(File dotProjectFile) {
        if (!dotProjectFile.isFile()) {
            return null;
        }
        List<IProject> res = new ArrayList<IProject>();
        SAXReader xmlReader = new SAXReader();
        InputStream inStream = null;
        try {
            xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            inStream = new FileInputStream(dotProjectFile);
            Document doc = xmlReader.read(inStream);
            List<?> prjNodes = doc.selectNodes("/projectDescription/projects/project");
            if (prjNodes != null) {
                for (Object node : prjNodes) {
                    if (node instanceof Element) {
                        Element eNode = (Element) node;
                        String prjName = eNode.getText();
                        // getProject returns a handle without checking that the project exists, so
                        // the list can hold projects missing from the workspace.
                        IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(prjName);
                        if (prj != null) {
                            res.add(prj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inStream);
        }

        return res;
    }
}
