/*
 * Shows one multi-line comment for the selected model element in a property section and turns
 * edits into undoable commands. createControls builds the text box and a listener that reports
 * each edit through valueChanged. refresh recomputes the comment XPath from the root element,
 * reads the stored value and loads it into the box. getCommand compares the edited text with the
 * stored text and builds an UpdateTextPropertyCommand only when they differ. Subclasses supply the
 * element type and the XPath.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractCommentPropertySection extends
		MFPropertySection {

	private Text commentText;
	private Composite gridComposite;
	private TextChangeHelper textListener;
	/**
	 * Set on each refresh. getTextValue and getCommandDescription both read it, so they rely on
	 * refresh having run first.
	 */
	private String commentXPath;

	@Override
	public final void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		gridComposite = getWidgetHelper().createMainGridComposite(parent, false);
		
		// The bordered composite spans both columns of the main grid and takes extra space both
		// ways, so the text fills the section.
		Composite commentComposite = getWidgetHelper().getCompositeWithBorder(gridComposite, SWT.NONE, -1, 0, 0, true);
		commentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		commentComposite.setLayout(getWidgetHelper().getGridLayout(1, false));
		
		commentText = this.getWidgetFactory().createText(
				commentComposite,
				"", SWT.MULTI | SWT.WRAP
						| SWT.V_SCROLL | SWT.H_SCROLL);
		commentText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		textListener = new TextChangeHelper() {
			@Override
			public void textChanged(final Control control) {
				// Reports the whole current text, keyed by the comment XPath.
				valueChanged(getCommentXPath(), commentText.getText(), getCommandDescription());
			}
		};
		
		this.textListener.startListeningTo(this.commentText);
	}
	
	protected String getCommandDescription () {
		return "Change " +StringUtils.capitalize(getCommentXPath());
	}

	protected final String getCommentXPath() {
		return commentXPath;
	}

	@Override
	protected final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The XPath is computed before the value is read because getTextValue builds its query
		// from it.
		commentXPath = this.computeCommentXPath(model.getRootElement());
		String txt = getTextValue(model);
		try {
			// The setText call is bracketed as a non-user change. The finally ends that state even
			// if setting the text throws.
			this.textListener.startNonUserChange();
			this.commentText.setEditable(isEditableProject);
			this.commentText.setText(txt);
		} finally {
			this.textListener.finishNonUserChange();
		}
	}

	protected final String getTextValue(IMFElement model) {
		if (model == null) {
			return "";
		}
		// Wrapping the path in string() makes the query return the node's text. An empty or
		// whitespace-only result becomes "".
		String txt = StringUtils.defaultIfEmpty(model.valueOf("string(" + getCommentXPath() + ")"), "");
		txt = StringUtils.isWhitespace(txt) ? "" : txt;
		return txt;
	}
	
	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		String txt = StringUtils.defaultIfEmpty((String)value, "");
		
		txt = StringUtils.isWhitespace(txt) ? "" : txt;
		txt = MFElementHelper.normalizeLineSeparator(txt);
		String oldTxt = getTextValue(model);
		String oldTxtNorm = MFElementHelper.normalizeLineSeparator(oldTxt);
		// Line separators are normalized on both sides, so a change in line endings alone yields
		// no command. For example, a new value of "  " becomes "", and if nothing is stored, null
		// is returned.
		if (oldTxtNorm.equals(txt)) {
			return null;
		}
		Class<? extends IMFElement> publicType = getPublicType();
		// The qualified element name comes from the model's factory, looked up by the subclass's
		// public type.
		String commentElementQName = MFRegistry.getModelFactory(model.getModelId()).getQualifiedNameByPublicType(publicType);
		return new UpdateTextPropertyCommand(model, txt, commentElementQName, publicType, leaveEmptyNode(model));
	}
	
	/**
	 * @return <code>true</code> if the empty node should be kept, <code>false</code> otherwise.
	 */
	protected boolean leaveEmptyNode(IMFElement model) {
		// The empty node is kept only when the model's show-comment attribute is exactly "true".
		String showCommentAttr = AbstractMFClipboardHandler.SHOW_COMMENT_ATTRIBUTE.getAttributeName();
		return "true".equals(model.valueOf("@" + showCommentAttr));
	}

	protected abstract Class<? extends IMFElement> getPublicType();

	protected abstract String computeCommentXPath(IMFRootElement rootElement);
	

}
