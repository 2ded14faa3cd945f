/*
 * Holds the appendix pages of one documentation run and writes each one to XML through
 * ModelDoc.writeToFile. Pages are added one id at a time, and each id resolves to an
 * AppendixInfoKind that the context turns into a page. The id-to-kind map is built from the first
 * context passed and reused on later calls, even if a different context is passed.
 */
package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.model.IModelDocElement;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.Assert;

public final class ModelDocAppendix {

	private final List<AbstractAppendixPage> children = new ArrayList<AbstractAppendixPage>();
	public final IGenerationMode mode;
	public final String title;
	/**
	 * Stays null until the first successful addModelDocAppendixSheet call with non-null arguments.
	 */
	private Map<String, AppendixInfoKind> appendixInfoKindMap;

	public ModelDocAppendix(String title, IGenerationMode mode) {
		this.title = StringUtils.defaultString(title);
		this.mode = mode;
	}

	/**
	 * Same scheme as ModelDoc.createPages with the prefix ModelDocAppendix_; pages whose element
	 * is null are skipped.
	 */
	public final List<File> createPages(File targetDir) {
		targetDir.mkdirs();
		List<File> tempFiles = new ArrayList<>();
		for (IModelDocElement page : children) {
			Element appendixPage = page.createElement();
			if (appendixPage != null) {
				String id = appendixPage.valueOf("@id");
				File file = new File(targetDir, "ModelDocAppendix_" + id + ".xml");
				file.getParentFile().mkdirs();
				ModelDoc.writeToFile(file, appendixPage);
				tempFiles.add(file);
			}
		}
		return tempFiles;
	}

	/**
	 * Null arguments are ignored silently, while a blank or unknown id fails an Assert and throws.
	 */
	public final void addModelDocAppendixSheet(IModelDocContext modelDocContext, IModelDocContext.AppendixInfo appendixInfo) {
		if (modelDocContext == null || appendixInfo == null)
			return;
		if (appendixInfoKindMap == null) {
			appendixInfoKindMap = new HashMap<>();
			for (AppendixInfoKind appendixInfoKind : modelDocContext.getAppendixInfoKindValues()) {
				appendixInfoKindMap.put(appendixInfoKind.id, appendixInfoKind);
			}
		}
		String id = appendixInfo.id;
		Assert.isTrue(!StringUtils.isBlank(id), "Invalid blank id");
		AppendixInfoKind appendixInfoKind = appendixInfoKindMap.get(id);
		Assert.isNotNull(appendixInfoKind, AppendixInfoKind.class.getSimpleName() + " not found for id='" + id + "'");
		AbstractAppendixPage createAppendixPage = modelDocContext.createAppendixPage(appendixInfoKind);
		if (createAppendixPage != null) {
			children.add(createAppendixPage);
		} else {
			// Reached only when the page is null, so this assertion always fails and reports the
			// kind.
			Assert.isNotNull(createAppendixPage, "Cannot create Appendix Page for " + appendixInfoKind);
		}
	}
}
