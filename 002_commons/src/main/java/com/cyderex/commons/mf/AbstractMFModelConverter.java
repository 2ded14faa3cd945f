/*
 * Upgrades an XML model document one step at a time, from the version stored in a named processing
 * instruction up to the newest version, then binds it into a root model element. Subclasses return
 * an ordered list of sub-converters, and the constructor keys each one by the version it upgrades
 * from. Each pass of doConvertDocument reads the current version, looks up that converter, runs it
 * and stamps its target version, stopping once the document reaches the last version. The same
 * list order drives compareVersions and the search for manual conversion handlers.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.ProcessingInstruction;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractMFModelConverter implements IMFModelConverter {

	/**
	 * Name of the processing instruction whose version pseudo-attribute holds the document's model
	 * version.
	 */
	private final String processingInstruction;
	/**
	 * Sub-converters in upgrade order; the version of the final one is the newest version.
	 */
	private final List<SubModelConverter> converters = new ArrayList<>();
	/**
	 * Target version of each converter, in the same order; list position is what compareVersions
	 * compares.
	 */
	private final List<String> versions = new ArrayList<>();
	/**
	 * Maps a source version to the converter that upgrades from it; a repeated version overwrites
	 * the earlier entry.
	 */
	private final Map<String, SubModelConverter> converterMap = new HashMap<>();
	private boolean checkModifyAccessEnabled = true;
	private final String fModelId;

	/**
	 * Reported for a document with no instruction or an empty version value, and used as the key
	 * of the first converter.
	 */
	public static final String UNKNOWN_VERSION = "UNKNOWN_VERSION";
	
	private static final String VERSION = "version";

	/**
	 * For the models whose processing instruction is named after the model id.
	 */
	protected AbstractMFModelConverter(String processingInstruction) {
		this(processingInstruction, processingInstruction);
	}

	protected AbstractMFModelConverter(String processingInstruction, String modelId) {
		this.fModelId = modelId;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(modelId));
		this.processingInstruction = processingInstruction;
		// Called from the constructor, before subclass field initialisers have run; a null result
		// is treated as no converters.
		List<SubModelConverter> list = createConverters();
		if (list != null) {
			converters.addAll(list);
		}
		// each converter is registered under the version it converts from;
		// the first one converts a model without any version
		String version = UNKNOWN_VERSION;
		for (SubModelConverter converter : converters) {
			// Throws if the converter already has an owner, so one instance cannot be listed twice
			// or shared between model converters.
			converter.setModelConverter(this);
			// For converters A("1") and B("2"), A is keyed by UNKNOWN_VERSION and B by "1", and
			// versions becomes ["1", "2"].
			converterMap.put(version, converter);
			version = converter.version;
			versions.add(converter.version);
		}
	}
	
	/**
	 * @see com.cyderex.commons.mf.IMFModelConverter#getModelId()
	 */
	@Override
	public final String getModelId() {
		return fModelId;
	}

	/**
	 * Step that leaves the document alone apart from the version stamp, so a version can be added
	 * without changing content.
	 */
	protected final static class EmptyConverter extends SubModelConverter {

		@Override
		protected final void subConvert(Document doc, MFFactory factory, IProject project, String currentVersion,
				String lastVersion) throws Throwable {
			// no-op, just a mark
		}

		public EmptyConverter(String version) {
			super(version);
		}

	}

	/**
	 * One upgrade step: version is its target, and convertDocument runs subConvert and then stamps
	 * that version.
	 */
	protected static abstract class SubModelConverter implements ISubModelConverter {

		/**
		 * Null by default, meaning this step needs no manual conversion handler.
		 */
		public String getManualConversionHandlerClassName() {
			return null;
		}

		private IMFModelConverter fModelConverter;
		private String fId;

		public SubModelConverter(String version) {
			this.version = version;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.version));
		}

		final public String version;

		private void setModelConverter(IMFModelConverter modelConverter) {
			Preconditions.checkState(fModelConverter == null);
			fModelConverter = Preconditions.checkNotNull(modelConverter);
		}

		@Override
		public final String getVersion() {
			return version;
		}

		@Override
		public final String getId() {
			// Built once from the owner's string form and the version, then cached.
			if (fId == null) {
				fId = fModelConverter + "@" + getVersion();
				Preconditions.checkState(!Strings.isNullOrEmpty(fId));
			}
			return fId;
		}

		@Override
		public final IMFModelConverter getModelConverter() {
			return Preconditions.checkNotNull(fModelConverter);
		}

		public final Document convertDocument(Document doc, MFFactory factory, IProject project,
				AbstractMFModelConverter modelConverter, String currentVersion, String lastVersion)
				throws MFException {
			try {
				// A root that already carries a bound model object is unbound first, so subConvert
				// works on plain XML.
				Object data = doc.getRootElement().getData();
				if (data instanceof IMFRootElement) {
					doc = factory.unbindDocument((IMFRootElement) data);
				}
				subConvert(doc, factory, project, currentVersion, lastVersion);
				modelConverter.setVersion(doc, version);
				return doc;
			} catch (Throwable e) {
				throw new MFException(e);
			}
		}

		protected abstract void subConvert(Document doc, MFFactory factory, IProject project, String currentVersion,
				String lastVersion) throws Throwable;
	}

	/**
	 * @see com.cyderex.commons.mf.IMFModelConverter#getProcessingInstruction()
	 */
	@Override
	public final String getProcessingInstruction() {
		return processingInstruction;
	}

	/**
	 * @see com.cyderex.commons.mf.IMFModelConverter#getManualConversionHandlerClassName(java.lang.String)
	 */
	@Override
	public final String getManualConversionHandlerClassName(String version) {
		// Walks the converters from newest down to the given version and returns the first handler
		// class name found.
		String lastVersion = getLastVersion();

		if (lastVersion.equals(version)) {
			// if we pass last version we don't need to convert anything
			return null;
		}

		List<String> versions = getVersions();
		if (versions.contains(version)) {
			// Newest first, checks the converter registered under each version from the given
			// one on, skipping the last version. With ["1","2","3"] and "1", the converters under
			// "2" and "1" are consulted.
			ListIterator<String> it = versions.listIterator(versions.size());
			while (it.hasPrevious()) {
				String v = it.previous();
				if (lastVersion.equals(v)) {
					continue;
				}
				SubModelConverter converter = getSubModelConverter(v);
				Preconditions.checkNotNull(converter);
				String className = converter.getManualConversionHandlerClassName();
				if (!Strings.isNullOrEmpty(className)) {
					return className;
				} else {
					// no handler...going on
				}
				if (v.equals(version)) {
					// reached my conversion point, so no conversion needed
					return null;
				}
			}

			/*
			 * this should never happen since 'version' is in the version list
			 */
			return null;

		} else {
			// A version that is not in the list is rejected with an unchecked exception;
			// UNKNOWN_VERSION counts as listed only if some converter targets it.
			throw new RuntimeException("Unsupported project version " + version);
		}
	}

	/**
	 * @see com.cyderex.commons.mf.IMFModelConverter#isEnabledCheckModifyAccess()
	 */
	@Override
	public final boolean isEnabledCheckModifyAccess() {
		return checkModifyAccessEnabled;
	}

	/**
	 * @see com.cyderex.commons.mf.IMFModelConverter#setEnabledCheckModifyAccess(boolean)
	 */
	@Override
	public final void setEnabledCheckModifyAccess(boolean enabled) {
		checkModifyAccessEnabled = enabled;
	}

	/**
	 * @see com.cyderex.commons.mf.IMFModelConverter#checkModifyAccess(com.cyderex.commons.mf.IMFElement)
	 */
	@Override
	public final void checkModifyAccess(IMFElement mfElement) {
		if (!checkModifyAccessEnabled) {
			return;
		}
		doCheckModifyAccess(mfElement);
	}

	/**
	 * No-op by default; checkModifyAccess calls it only while checking is enabled.
	 */
	public void doCheckModifyAccess(IMFElement mfElement) {
	}

	/**
	 * Must return steps in upgrade order, each target version different from the others.
	 */
	protected abstract List<SubModelConverter> createConverters();

	@Override
	public final IMFRootElement convert(Document doc, MFFactory factory, IProject project,
			ModelConvertionReport modelConvertionReport, SubMonitor bindingSubMonitor)
					throws MFException, ModelConverterException {
		Document convertedDoc = convertDocument(doc, factory, project, bindingSubMonitor);
		try {
			// Runs on the fully upgraded XML, before any binding.
			postConvert(convertedDoc, project);
			Object data = convertedDoc.getRootElement().getData();
			// A root that still holds a model object is returned as is, for example when no step
			// ran to unbind it; otherwise the converted XML is bound through the factory.
			if (data instanceof IMFRootElement) {
				if (modelConvertionReport != null) {
					modelConvertionReport.setRequireBinding(true);
				}
				return (IMFRootElement) data;
			} else {
				if (modelConvertionReport != null) {
					modelConvertionReport.setRequireBinding(false);
				}
				return factory.bindDocument(convertedDoc);
			}
		} catch (DocumentException e) {
			throw new MFException(e);
		}
	}

	@Override
	public final Document convertDocument(Document doc, MFFactory factory, IProject project, SubMonitor bindingSubMonitor)
			throws MFException, ModelConverterException {
		String lastVersion = getLastVersion();
		// Always upgrades to the newest version.
		return doConvertDocument(doc, factory, project, lastVersion, bindingSubMonitor);
	}

	public final Document doConvertDocument(Document doc, MFFactory factory, IProject project, String lastVersion, SubMonitor bindingSubMonitor)
			throws MFException, ModelConverterException {
		try {
			int loopCnt = 0;
			// The version is read only when the root element name matches the factory's root type;
			// any other document is treated as already at lastVersion, so it comes back unchanged.
			boolean isValidProject = factory.getRootTypeClassQualifiedName().equals(doc.getRootElement().getQualifiedName());
			int requiredSubModelConvertersSize = 0;
			// Without a monitor, currentVersion equals lastVersion and the count below stays zero;
			// the count is used only for progress.
			String currentVersion = bindingSubMonitor != null && isValidProject ? getVersion(doc, this): lastVersion;
			if (!Strings.isNullOrEmpty(currentVersion)) {
				// Counts list entries newer than the current version. With ["1","2","3"] and "1",
				// it counts "3" and "2", giving 2. A version not in the list, such as
				// UNKNOWN_VERSION, counts every entry.
				ListIterator<String> it = versions.listIterator(versions.size());
				while (it.hasPrevious()) {
					String v = it.previous();
					if (currentVersion.equals(v)) {
						break;
					} else {
						requiredSubModelConvertersSize++;
					}
				}
			}
			SubMonitor sub = null;
			if (bindingSubMonitor != null) {
				// The monitor gets one unit per pending step plus two more; this method reports
				// only the per-step units.
				sub = SubMonitor.convert(bindingSubMonitor, requiredSubModelConvertersSize + 2);
				String s;
				if (project != null) {
					s = "of " + project.getName();
				} else {
					s = "...";
				}
				sub.setTaskName("Building " + ((requiredSubModelConvertersSize > 0) ? "and converting " : "") + "model " + s);
			}
			try {
				while (true) {
					// The version is re-read on every pass, because the step just run stamped its
					// own target version.
					String version = isValidProject ? getVersion(doc, this): lastVersion;
					if (lastVersion.equals(version)) {
						return doc;
					}
					// Looks up the converter by the version the document is at now, i.e. its
					// source version.
					SubModelConverter converter = getSubModelConverter(version);
					if (converter == null) {
						MFException exception = new MFException("Missing converter: unable to convert version '" + version + "'.");
						// The stack trace is cleared before logging, so the log shows only the
						// message.
						exception.setStackTrace(new StackTraceElement[0]);
						Logs.logError(exception, MFPlugin.getDefault().getBundle());
						throw exception;
					}
					if (sub != null) {
						sub.subTask("Converting to " + converter.version + " version");
					}
					try {
						doc = converter.convertDocument(doc, factory, project, this, version, lastVersion);
					} catch (MFException e) {
						throw new MFException("Exception occurred converting from '" + version + "' to '" + converter.version + "'", e);
					}
					// Stops a chain that never reaches lastVersion, for example two steps that
					// stamp each other's source version, after 1000 steps.
					if (++loopCnt > 1000) {
						throw new MFException("Loop occurred!");
					}
					if (sub != null && requiredSubModelConvertersSize > 0) {
						sub.worked(1);
						--requiredSubModelConvertersSize;
					}
				}
			} finally {
				if (sub != null) {
					// Clears the subtask text on return or failure alike.
					sub.subTask("");
				}
			}
		} catch (MFException e) {
			// Searches the cause chain for a ModelConverterException. Only a match below the top
			// of the chain counts, and it is rethrown directly with its stack trace cleared.
			int index = ExceptionUtils.indexOfThrowable(e, ModelConverterException.class);
			ModelConverterException convExc = null;
			if (index > 0) {
				convExc = (ModelConverterException) ExceptionUtils.getThrowableList(e).get(index);
			}
			if (convExc != null) {
				convExc.setStackTrace(new StackTraceElement[0]);
				throw convExc;
			} else {
				// Otherwise only the message is kept: the new exception carries no cause and no
				// trace.
				MFException rethrown = new MFException(convExc != null ? convExc.getMessage() : e.getMessage());
				rethrown.setStackTrace(new StackTraceElement[0]);
				throw rethrown;
			}
		} catch (Throwable e) {
			// Any other throwable is printed and then wrapped.
			e.printStackTrace();
			throw new MFException(e);
		}

	}

	protected final SubModelConverter getSubModelConverter(String version) {
		return converterMap.get(version);
	}

	/**
	 * Extension point to perform additional operations on the document after
	 * the convertion and before the binding steps.
	 */
	protected void postConvert(Document doc, IProject project) throws ModelConverterException {
	}
 
	@Override
	public final String getVersion(Document doc) throws MFException {
		try {
			return getVersion(doc, this);
		} catch (Throwable e) {
			throw new MFException(e);
		}
	}

	protected static final String getVersion(Document doc, AbstractMFModelConverter modelConverter) {
		ProcessingInstruction prInstr = doc.processingInstruction(modelConverter.getProcessingInstruction());
		// A missing instruction or an empty version value yields UNKNOWN_VERSION.
		return StringUtils.defaultIfEmpty(prInstr != null ? prInstr.getValue(VERSION) : "", UNKNOWN_VERSION);
	}

	public final String readVersion(IFile file) throws IOException {
		// Scans the raw text for the first line containing "<?name " and takes the characters
		// between the quote after version= and the next double quote, without parsing XML. For
		// <?name version="2"?> the +2 skips =" and yields "2". Returns null if no line matches.
		final String[] versionHolder = new String[1];
		CharSource source = Workspaces.asCharSource(file);
		// The processor's own result is unused; the value comes back through the one-element
		// array, and returning false stops reading at the first match.
		Boolean.TRUE.equals(source.readLines(new LineProcessor<Boolean>() {

			final private String TAG = "<?" + AbstractMFModelConverter.this.getProcessingInstruction() + " ";

			@Override
			public boolean processLine(String line) throws IOException {
				if (line != null) {
					int index = line.indexOf(this.TAG);
					if (index < 0) {
						return true;
					}

					String subString = line.substring(index + this.TAG.length());
					subString = subString.substring(subString.indexOf(VERSION) + VERSION.length() + 2);
					versionHolder[0] = subString.substring(0, subString.indexOf('"'));
					return false;
				} else {
					return true;
				}
			}

			@Override
			public Boolean getResult() {
				return null;
			}

		}));
		return versionHolder[0];
	}

	public final void setVersion(Document doc, String version) {
		// The instruction must already be in the document, since the lookup result is dereferenced
		// directly; its whole text is replaced.
		ProcessingInstruction prInstr = doc.processingInstruction(getProcessingInstruction());
		prInstr.setText(VERSION + "=\"" + version + "\"");
	}

	@Override
	public final String getLastVersion() {
		// Version of the final converter; needs at least one converter.
		return converters.get(converters.size() - 1).version;
	}

	public final List<String> getVersions() {
		return Collections.unmodifiableList(versions);
	}

	@Override
	public final boolean isSupportedVersion(String version) {
		// Listed target versions only; UNKNOWN_VERSION is supported only if some converter targets
		// it.
		if (versions.indexOf(version) >= 0) {
			return true;
		}
		return false;
	}

	@Override
	public final int compareVersions(String version1, String version2) throws MFException {
		// Sign follows list position: with ["1","2","3"], comparing "1" to "3" gives 0 - 2 = -2.
		// An unlisted version throws.
		int index1 = versions.indexOf(version1);
		int index2 = versions.indexOf(version2);
		if (index1 < 0 || index2 < 0) {
			throw new MFException("version1='" + version1 + "' version2='" + version2 + "'");
		}
		return index1 - index2;
	}

}
