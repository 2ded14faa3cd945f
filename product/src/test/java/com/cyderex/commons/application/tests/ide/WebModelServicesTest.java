/*
 * Drives the web model's workbench services from a test thread: a quick fix on a problem marker,
 * the web search page, the model folder decorator, the CydeRex classpath container and its page,
 * and the browser control server. Work that touches widgets or models runs through ui(...) or Ui
 * helpers. The test thread waits and asserts. Dialogs opened by a test are closed after it, so one
 * test's leftovers cannot block the next.
 */
package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlManager;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.buildpath.CydeRexClasspathContainerInitializer;
import com.cyderex.ide.ui.search.SearchResult;
import com.cyderex.ide.ui.search.SearchResultProject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.search.ui.IQueryListener;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;
import org.junit.After;
import org.junit.Test;

/**
 * The web model's services that the workbench reaches through their registrations: the quick fix of a web model
 * problem (Problems view, Ctrl+1), Search > Search... > Web Modeling, the decorator of the model's files, the CydeRex
 * Library of a Java project (Java Build Path > Add Library) and the browser control server that the IDE starts.
 * Web models are read behind the licence check, as the other product tests read them.
 */
public class WebModelServicesTest {

	/**
	 * Runs after every test, including failed ones.
	 */
	@After
	public void closeDialogs() throws Exception {
		Ui.closeDialogs();
	}

	@Test
	public void quickFixRemovesTheElementOfAProblem() throws Exception {
		IProject project = Ui.shop("QuickFixShop", null);
		IWebProject model = Ui.model(project);
		IFile file = project.getFile("Model.wr");
		// a problem as FindProblemsJob marks it, with one resolution
		IMarker marker = file.createMarker("com.cyderex.ide.core.problem");
		marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		marker.setAttribute(IMarker.MESSAGE, "The index unit Products is not used");
		// The XPath of the element that the resolution removes. The assertion after the run checks
		// that the same XPath finds nothing.
		marker.setAttribute("LOCATIONS", "//IndexUnit[@id='iu1']");
		String generator = "com.cyderex.ide.ui.resources.RemoveElementResolutionGenerator";
		// Resolutions are numbered from 1. Each names its generator, and the description is keyed
		// by that generator, so the single resolution found below must carry the label "Remove the
		// unit".
		marker.setAttribute("resolution.1", generator);
		marker.setAttribute("resolution.1." + generator + ".description", "Remove the unit");
		// The marker is found with the PROBLEM type and subtypes included (depth 0), so this
		// passes only if the custom marker type is registered as a problem marker subtype.
		assertTrue(file.findMarkers(IMarker.PROBLEM, true, 0).length > 0);

		IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker);
		assertEquals(1, resolutions.length);
		assertEquals("Remove the unit", resolutions[0].getLabel());
		// The resolution runs on the UI thread. It returns null only because ui(...) expects a
		// result.
		ui(() -> {
			((WorkbenchMarkerResolution) resolutions[0]).run(new IMarker[] { marker }, new NullProgressMonitor());
			return null;
		});
		assertEquals(0, model.getRootElement().selectElements("//IndexUnit[@id='iu1']", null).size());
		// The resolution removes the marker as well as the element.
		assertFalse(marker.exists());
	}

	@Test
	public void searchPageFindsAnElementOfAWebProject() throws Exception {
		Ui.shop("SearchShop", null);
		List<ISearchQuery> finished = new ArrayList<ISearchQuery>();
		// Only finished queries are recorded. The search runs in the background, so this list is
		// how the test thread learns it is done.
		IQueryListener listener = new IQueryListener() {
			public void queryAdded(ISearchQuery query) {
			}

			public void queryRemoved(ISearchQuery query) {
			}

			public void queryStarting(ISearchQuery query) {
			}

			public void queryFinished(ISearchQuery query) {
				finished.add(query);
			}
		};
		// The listener is registered before the dialog opens so that a fast finish is not missed.
		NewSearchUI.addQueryListener(listener);
		try {
			// The shells open before the dialog are remembered, so the dialog can be found as the
			// one that appears.
			Set<Shell> before = Ui.shells();
			// Opened asynchronously because a modal dialog's open does not return until the dialog
			// closes.
			Ui.async(() -> NewSearchUI.openSearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
					"com.cyderex.ide.ui.search.SearchPage"));
			Shell dialog = Ui.newShell(before);
			ui(() -> {
				// The message carries the shell's title and data, to tell which shell was taken if
				// it has no combo.
				assertFalse(dialog.getText() + " " + dialog.getData(), Ui.find(dialog, Combo.class).isEmpty());
				// The first combo holds the text searched for.
				Ui.find(dialog, Combo.class).get(0).setText("Products");
				return null;
			});
			Ui.press(Ui.button(dialog, "Search"));
			// Waits at most 600 × 100 ms = 60 s for the query to finish.
			for (int i = 0; i < 600 && finished.isEmpty(); i++) {
				Thread.sleep(100);
			}
		} finally {
			// Removed in finally, so a failed search leaves no listener behind.
			NewSearchUI.removeQueryListener(listener);
		}
		// If no query finished, get(0) throws and the test fails there.
		SearchResult result = (SearchResult) finished.get(0).getSearchResult();
		List<String> found = new ArrayList<String>();
		for (SearchResultProject project : result.getResultProjects()) {
			// Only elements of this test's project count, because other tests leave their own shop
			// projects in the workspace.
			if (project.getWorkspaceProject().getName().equals("SearchShop")) {
				project.getResultElements().forEach(element -> found.add(element.getName()));
			}
		}
		assertTrue(found.toString(), found.contains("Products"));
	}

	@Test
	public void decoratorShowsTheModelFolder() throws Exception {
		IProject project = Ui.shop("DecoratedShop", null);
		// saved as the web project editor saves: one file per element in the folder Model
		MFRegistry.getModelPersister(IWebMLElement.MODEL_ID).writeModel(Ui.model(project), project.getFile("Model.wr"), true);
		// The folder that the write produced is the resource handed to the decorator.
		IFolder folder = project.getFolder("Model");
		assertTrue(folder.exists());
		ILightweightLabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager()
				.getLightweightLabelDecorator("com.cyderex.ide.ui.team.WRLightweightDecorator");
		assertNotNull(decorator);
		List<ImageDescriptor> overlays = new ArrayList<ImageDescriptor>();
		// A minimal decoration that only collects overlays. Both addOverlay overloads record them,
		// so the quadrant chosen does not matter.
		decorator.decorate(folder, new IDecoration() {
			private final DecorationContext context = new DecorationContext();

			public void addPrefix(String prefix) {
			}

			public void addSuffix(String suffix) {
			}

			public void addOverlay(ImageDescriptor overlay) {
				overlays.add(overlay);
			}

			public void addOverlay(ImageDescriptor overlay, int quadrant) {
				overlays.add(overlay);
			}

			public void setForegroundColor(Color color) {
			}

			public void setBackgroundColor(Color color) {
			}

			public void setFont(Font font) {
			}

			public IDecorationContext getDecorationContext() {
				// The same context is returned on every call.
				return context;
			}
		});
		// Any overlay at all is enough for the test to pass.
		assertFalse(overlays.isEmpty());
	}

	@Test
	public void javaProjectGetsTheCydeRexLibrary() throws Exception {
		// A plain project that is given only the Java nature, so the container comes solely from
		// the library page and its initializer.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("JavaWithCydeRexLibrary");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);

		// Add Library > CydeRex Library: the registered page gives the entry (commons libraries and runtime chosen)
		IClasspathEntry entry = ui(() -> {
			IClasspathContainerPage page = null;
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("org.eclipse.jdt.ui.classpathContainerPage")) {
				if (CydeRexClasspathContainerInitializer.CYDEREX_CONTAINER_ID.equals(element.getAttribute("id"))) {
					page = (IClasspathContainerPage) element.createExecutableExtension("class");
				}
			}
			// A temporary child shell to host the page's control, disposed in finally even when
			// finish fails.
			Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			try {
				// A null selection makes the page start a new entry rather than edit an existing
				// one.
				page.setSelection(null);
				page.createControl(shell);
				assertTrue(page.finish());
				return page.getSelection();
			} finally {
				shell.dispose();
			}
		});
		// The entry's path must be the container id followed by the single segment "2".
		assertEquals(new Path(CydeRexClasspathContainerInitializer.CYDEREX_CONTAINER_ID).append("2"), entry.getPath());
		javaProject.setRawClasspath(new IClasspathEntry[] { entry, JavaCore.newSourceEntry(project.getFullPath()) }, null);

		// The container is resolved through the initializer registered for the entry's path. Every
		// library it lists must exist on disk.
		IClasspathContainer container = JavaCore.getClasspathContainer(entry.getPath(), javaProject);
		assertEquals("CydeRex Library", container.getDescription());
		assertTrue(container.getClasspathEntries().length > 0);
		for (IClasspathEntry library : container.getClasspathEntries()) {
			assertTrue(library.getPath().toString(), library.getPath().toFile().exists());
		}
		// The drivers classpath variable must point at the database plugin's driver location.
		assertEquals(new Path(DBPlugin.getDefault().getDriverLocationPath()), JavaCore.getClasspathVariable("CYDEREX_DRIVERS"));
	}

	@Test
	public void browserControlServerAnswersAndSelectsAWebElement() throws Exception {
		IProject project = Ui.shop("BrowsedShop", null);
		Ui.model(project);
		// the deploy path that the generation leaves in the project
		IFolder temp = project.getFolder(".Temp~");
		// The folder is created with force and local flags set, then the file is filled with the
		// deploy path text.
		temp.create(true, true, null);
		temp.getFile(".deployPath").create(new ByteArrayInputStream("/srv/apps/shop".getBytes(StandardCharsets.UTF_8)), true, null);

		// A null port means no browser control server is running.
		Integer port = BrowserControlManager.INSTANCE.getCurrentPort();
		assertNotNull("the browser control server runs", port);
		String identity = get(port, "/GetIdentity");
		// (?s) lets .* span the header lines, so the check is a 200 status line followed somewhere
		// by "CydeRex ".
		assertTrue(identity, identity.matches("(?s)HTTP/1.1 200 OK.*CydeRex .*"));
		// Asks the server to select the element with id iu1 in project "shop", which matches the
		// deploy path written above.
		String selected = get(port, "/SelectWebElement?project=shop&id=iu1");
		assertTrue(selected, selected.startsWith("HTTP/1.1 200 OK"));
		// the unit is selected in the web project editor that the request opened: in its diagram, or in the outline
		// where the diagram doesn't show it
		List<String> selectedIds = ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			List<String> ids = new ArrayList<String>();
			ContentOutline outline = (ContentOutline) page.findView(IPageLayout.ID_OUTLINE);
			for (ISelection selection : new ISelection[] { ((EditPartViewer) page.getActiveEditor().getAdapter(EditPartViewer.class)).getSelection(),
					outline != null ? outline.getSelection() : StructuredSelection.EMPTY }) {
				for (Object editPart : ((IStructuredSelection) selection).toList()) {
					// Each selected item is cast to an EditPart whose model is an IMFElement, so
					// any other kind of selection fails the test with a ClassCastException.
					ids.add(((IMFElement) ((EditPart) editPart).getModel()).valueOf("@id"));
				}
			}
			return ids;
		});
		assertTrue(selectedIds.toString(), selectedIds.contains("iu1"));
	}

	/** What the server answers a browser's GET of the path, from 127.0.0.1. */
	private static String get(int port, String path) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A 60 s read timeout makes a silent server fail the test instead of hanging it.
			socket.setSoTimeout(60000);
			OutputStream out = socket.getOutputStream();
			// A minimal HTTP/1.1 request: the Host header that HTTP/1.1 requires, and a blank line
			// that ends the headers.
			out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			// Reads to the end of the stream, so the call returns only when the server closes the
			// connection. Otherwise the read times out after 60 s.
			return IOUtils.toString(in, "UTF-8");
		}
	}
}
