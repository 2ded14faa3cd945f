/*
 * Declares what a model converter provides: reading and writing the version kept in a document's
 * processing instruction, comparing versions, converting a document up to the last version either
 * to a bound root element or to a converted document, and an access check that can be switched
 * off. Failures that need their own display are reported through ModelConverterException.
 */
package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFFactory;

import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Converts the documents of a model from the version they were saved with to the last version, and
 * guards the changes of its elements.
 */
public interface IMFModelConverter {

	/**
	 * Filled while converting: whether the converted document still has to be bound to model
	 * elements.
	 */
	public static final class ModelConvertionReport {
		/**
		 * False until the converter sets it during conversion.
		 */
		private boolean requireBinding;

		public boolean isRequireBinding() {
			return requireBinding;
		}

		public void setRequireBinding(boolean requireBinding) {
			this.requireBinding = requireBinding;
		}
	}

	/**
	 * A model that can't be converted or opened. It names the handler (a class name) that shows the
	 * problem in place of the model, and fills the placeholder model that handler reads.
	 */
	public static class ModelConverterException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * Writes what the handler shows into the placeholder root element.
		 */
		public interface IModelFiller {
			void fill(IMFRootElement rootElement);
		}

		/**
		 * These fields are transient, so project and filler are dropped if the exception is
		 * serialized, which keeps the message, the cause and the handler name.
		 */
		private final transient IProject project;
		private final transient IModelFiller modelFiller;
		private final String exceptionHandler;

		public ModelConverterException(String message, IProject project, IModelFiller modelFiller,
				String exceptionHandler, Throwable cause) {
			super(message, cause);
			this.project = project;
			this.modelFiller = modelFiller;
			this.exceptionHandler = exceptionHandler;
		}

		public final IProject getProject() {
			return project;
		}

		public final String getExceptionHandler() {
			return exceptionHandler;
		}

		public final void fillModel(IMFRootElement rootElement) {
			// A null filler leaves the placeholder root untouched.
			if (modelFiller != null) {
				modelFiller.fill(rootElement);
			}
		}
	}

	String getModelId();

	/**
	 * @return the name of the processing instruction that holds the version in the document
	 */
	String getProcessingInstruction();

	/**
	 * @return the class name of the handler to run before converting from the given version, or
	 *         null when none is needed
	 */
	String getManualConversionHandlerClassName(String version);

	boolean isEnabledCheckModifyAccess();

	void setEnabledCheckModifyAccess(boolean enabled);

	/**
	 * Throws a {@link ModelAccessException} when the element may not be changed.
	 */
	void checkModifyAccess(IMFElement mfElement);

	/**
	 * convert yields a root element, while convertDocument yields only the converted DOM document;
	 * both take the monitor for binding progress.
	 */
	IMFRootElement convert(Document doc, MFFactory factory, IProject project,
			ModelConvertionReport modelConvertionReport, SubMonitor bindingSubMonitor)
			throws MFException, ModelConverterException;

	Document convertDocument(Document doc, MFFactory factory, IProject project, SubMonitor bindingSubMonitor)
			throws MFException, ModelConverterException;

	/**
	 * getVersion reads the version from a parsed document and may throw MFException, while
	 * readVersion reads it straight from a file.
	 */
	String getVersion(Document doc) throws MFException;

	String readVersion(IFile file) throws IOException;

	/**
	 * setVersion writes the given version into the document; it is the counterpart of getVersion.
	 */
	void setVersion(Document doc, String version);

	String getLastVersion();

	List<String> getVersions();

	boolean isSupportedVersion(String version);

	int compareVersions(String version1, String version2) throws MFException;
}
