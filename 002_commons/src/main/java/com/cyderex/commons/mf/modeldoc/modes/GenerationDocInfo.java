/*
 * Carries the document metadata used during generation. The model id and style folder are fixed at
 * construction, while the title, author, company and logo are set later. The source file name and
 * revision are filled in by setProjectFile. The getters for title, author and source name return
 * an empty string when the value is unset, but company and logo may return null.
 */
package com.cyderex.commons.mf.modeldoc.modes;

import com.cyderex.commons.mf.MFPlugin;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;

public final class GenerationDocInfo {

	private final boolean bulk;
	
	private String title;
	private String author;
	private String projectRevision = null;
	private String companyName = null;
	private String logoFilePath = null;
	
	/**
	 * Captured once when the object is built: the month name in US English, then a two-digit day
	 * and a four-digit year.
	 */
	public final String creationDateAsString = DateFormatUtils.format(new Date(), "MMMM dd yyyy", Locale.US);
	public final String modelId;
	public final String styleFolderName;
	private String sourceFileName = null;

	public GenerationDocInfo(String modelId, String styleFolderName, boolean bulk) {
		this.modelId = modelId;
		this.styleFolderName = styleFolderName;
		this.bulk = bulk;
	}

	public boolean isBulk() {
		return this.bulk;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return StringUtils.defaultString(this.author);
	}
	
	public String getTitle() {
		return StringUtils.defaultString(this.title);
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Must run before getProjectRevision, which asserts that the revision is set. A revision of 12
	 * becomes 'rev. 12', and a blank or null revision is stored as an empty string.
	 */
	public final void setProjectFile(IFile projectFile) {
		String rev;
		this.sourceFileName = projectFile.getName();

		rev = MFPlugin.getWorkspaceFileRevision(projectFile);
		if(!StringUtils.isBlank(rev)) {
			rev = new StringBuilder().append("rev. ").append(rev).toString();
		}else {
			rev = "";
		}
		this.projectRevision = StringUtils.defaultString(rev);
	}

	public String getProjectRevision() {
		Assert.isNotNull(this.projectRevision);
		return this.projectRevision;
	}
	
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return this.companyName;
	}
	
	public void setLogoFilePath(String logoFilePath) {
		this.logoFilePath = logoFilePath;
	}
	
	public String getLogoFilePath() {
		return this.logoFilePath;
	}
	
	public String getSourceFileName() {
		return StringUtils.defaultString(this.sourceFileName);
	}
	
}
