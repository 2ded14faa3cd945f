/*
 * Builds the tree that the Eclipse compare framework diffs, for one compare input at a time.
 * getStructure reads a model from a stream-backed input through the persister registered for the
 * manager's model id. It lets the manager accept or reject the root, finds a project and an id
 * provider key, and passes all of these to the manager's comparator factory. Any failure along
 * that path is logged and yields null. getContents gives the framework the text of property and
 * structure comparators; the name shown is the manager's title.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.compare.comparators.IMFPropertyComparator;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;

import java.io.InputStream;

import org.dom4j.DocumentException;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.xml.sax.SAXParseException;

public class MFStructureCreator implements IStructureCreator, IEditableContent {

	private final CompareConfiguration compareConfiguration;
	private final IMFCompareManager<?> compareManager;
	
	public MFStructureCreator(CompareConfiguration compareConfiguration,
			IMFCompareManager<?> compareManager) {
		this.compareConfiguration = compareConfiguration;
		this.compareManager = compareManager;
	}

	@Override
	public final String getName() {
		return getCompareManager().getTitle();
	}
	
	public final IMFCompareManager<?> getCompareManager() {
		return compareManager;
	}

	@Override
	public final IStructureComparator getStructure(Object input) {
		// Inputs that are not stream accessors are never parsed: an already built structure
		// comparator is returned unchanged, and anything else gets no structure.
		if (!(input instanceof IStreamContentAccessor)) {
			if (input instanceof IStructureComparator) {
				return (IStructureComparator) input;
			}
			return null;
		}
		try {
			InputStream inputStream = ((IStreamContentAccessor) input)
					.getContents();
			// A side with no stream has no structure, so null is returned before any model is
			// read.
			if (inputStream == null) {
				return null;
			}
			String modelId = getCompareManager().getModelId();
			IMFRootElement root = null;
			try {
				root = MFRegistry.getModelPersister(modelId).readModel(
						inputStream, null);	
			} catch (Throwable e) {
				// A parse failure whose cause is a dom4j DocumentException wrapping a
				// SAXParseException with the message "Premature end of file." is swallowed, so an
				// empty document leaves root null and returns null without logging. Every other
				// throwable is rethrown and then logged by the outer catch.
				if (e.getCause() instanceof DocumentException) {
					DocumentException dex = (DocumentException) e.getCause();
					Throwable ne = dex.getNestedException();
					if(ne instanceof SAXParseException && 
							"Premature end of file.".equals(
									((SAXParseException)ne).getLocalizedMessage())){
						e = null;
					}
				}
				if(e != null) throw e;
			}
			if (root == null) {
				return null;
			}
			root.setElementExpander(null);	
			// The manager can veto the model; false means this input gets no structure.
			if(!getCompareManager().handleReadModel(root)) {
				return null;
			}
			IFile file = null;
			IProject project = null;
			// The project comes from the file behind a workspace ResourceNode; otherwise it comes
			// from the configuration's "LEFT_PROJECT" property, and it may still end up null.
			if (input instanceof ResourceNode) {
				ResourceNode node = (ResourceNode) input;
				if (node.getResource() instanceof IFile) {
					file = (IFile) node.getResource();
				}
			}
			if (file != null) {
				project = file.getProject();
			}
			if (project == null && compareConfiguration != null) {
				project = (IProject) compareConfiguration
						.getProperty("LEFT_PROJECT"); //$NON-NLS-1$
			}

			// The key is the provider's hashCode as a decimal string, or null when there is no
			// provider. When initialization fails, the error is logged and the comparator is still
			// built with a null key.
			String idProviderKey = null;
			try {
				IMFIdProvider idProvider = MFUIPlugin.initIdProvider(root, project);
				idProviderKey = idProvider != null
						? String.valueOf(idProvider.hashCode())
						: null;
			} catch (MFException e) {
				Logs.logError(e, "Unable initialize id provider", 
						MFComparePlugin.getDefault().getBundle());
			}
			return getCompareManager().getComparatorFactory().createRootComparator(
					idProviderKey,
					root,
					project,
					inputStream);
		} 
		catch (Throwable e) {
			Logs.logError(e, "Unable to parse project", 
					  MFComparePlugin.getDefault().getBundle());
		}
		return null;
	}

	@Override
	public final IStructureComparator locate(Object path, Object input) {
		return null;
	}

	@Override
	public final boolean isEditable() {
		return true;
	}

	@Override
	public final ITypedElement replace(ITypedElement dest, ITypedElement src) {
		return null;
	}

	@Override
	public final void setContent(byte[] newContent) {

	}

	@Override
	public final void save(IStructureComparator node, Object input) {
	}

	@Override
	public final String getContents(Object node, boolean ignoreWhitespace) {
		// A property comparator gives its own text. A structure comparator recurses once through
		// this method with its property comparator. Anything else, including a null property
		// comparator, gives an empty string.
		if (node instanceof IMFPropertyComparator) {
			return ((IMFPropertyComparator) node).getComparatorContents();
		}
		if (node instanceof IMFStructureComparator) {
			IMFStructureComparator strComparator = (IMFStructureComparator) node;
			return getContents(strComparator.getPropertyComparator(), ignoreWhitespace);
		}
		return ""; //$NON-NLS-1$
	}
}
