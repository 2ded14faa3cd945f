/*
 * Builds an Eclipse forms details page that edits a script stored as the text of a dom4j element
 * selected in a tree viewer. The static factory returns a script page for six node type strings
 * and null for any other. createContents lays out a titled section and leaves the fields to a
 * subclass hook. selectionChanged records the selected element, points problem reporting at it
 * when the input is a file, then calls adjustValues to copy the element's values into the widgets,
 * while key listeners write edits back through the helper and mark the page dirty.
 */
package com.cyderex.ide.units.internal.editors;

import com.cyderex.commons.mf.ui.core.resources.NodeSlot;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class LayoutDetailsFormPart extends AbstractFormPart implements
		IDetailsPage {

	/**
	 * Element currently being edited; set to null whenever the selection is not exactly one item.
	 */
	protected Element propElem;
	protected UnitEditorPage editorPage;
	/**
	 * Keyed by attribute name; filled by createStringField and read by updateStringField, which
	 * therefore needs that name registered first.
	 */
	protected Map<String, Text> stringControls = new HashMap<String, Text>();
	protected Map<String, Button> checkBoxControls = new HashMap<String, Button>();
	protected Map<String, Combo> comboControls = new HashMap<String, Combo>();
	protected Map<String, Label> normalizedLabelControls = new HashMap<String, Label>();
	/**
	 * Created only in createScriptTextField, yet selectionChanged, selectAndReveal and dispose all
	 * call it, so they rely on createTypeContents having built it.
	 */
	private ScriptViewer scriptText;
	protected TreeViewer treeViewer;

	/**
	 * Matches the type by exact string, and type must be non-null because equals is called on it;
	 * "LayoutFields" yields a ScriptPage wired to both viewers, while "Layout" yields null, which
	 * callers must handle.
	 */
	public static LayoutDetailsFormPart newPage(String type, UnitEditorPage editorPage, TreeViewer treeViewer) {
		if (type.equals("LayoutAttributes") || type.equals("LayoutAttributeItem")
				|| type.equals("LayoutFields") || type.equals("LayoutLinks") || type.equals("I18NLabels")
				|| type.equals("SubmitLinkIds")) {
			LayoutDetailsFormPart page = new ScriptPage();
			page.setEditorPage(editorPage);
			page.setTreeViewer(treeViewer);
			return page;
		} 
		
		return null;
	}

	private void setTreeViewer(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	public void setEditorPage(UnitEditorPage editorPage) {
		this.editorPage = editorPage;
	}

	/**
	 * The outer grid has no margins so the section fills the parent; the client grid has two
	 * columns to hold the label and text pairs made by createStringField.
	 */
	public void createContents(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION
				| Section.EXPANDED | Section.TWISTIE);
		section.setText("Layout Script");
		section.setDescription(getDescription());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite client = toolkit.createComposite(section, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		client.setLayout(gridLayout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		// Runs last so subclass widgets land inside the section's client composite.
		createTypeContents(client);
	}

	protected abstract String getDescription();

	protected abstract void createTypeContents(Composite parent);

	protected abstract void adjustValues();

	protected void createStringField(Composite parent, final String attrName, String label) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		toolkit
				.createLabel(parent, label)
				.setForeground(
						toolkit.getColors().getColor(IFormColors.TITLE));

		final Text text = toolkit.createText(parent, "", SWT.SINGLE);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The helper's boolean result gates the dirty flag, so a key release that leaves the value
		// unchanged does not dirty the editor; a "label" change also refreshes the tree so node
		// text updates.
		text.addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				if (UnitTypeConfigurationHelper.setAttribute(propElem, attrName, text.getText())) {
					editorPage.setDirty();
					adjustValues();
					if (attrName.equals("label")) {
						treeViewer.refresh();
					}
				}
			}
		});
		// Read-only pages still show the value but block edits.
		text.setEditable(!editorPage.isReadOnly());
		stringControls.put(attrName, text);
	}

	protected void createScriptTextField(Composite parent) {
		// Read-only pages get a viewer with no proposal override; editable ones add a "unit"
		// variable of type Element to the provider returned by the superclass.
		if (editorPage.isReadOnly()) {
			scriptText = new ScriptViewer(false, true);
		} else {
			scriptText = new ScriptViewer(true, true) {
				@Override
				protected IScriptProposalProvider getProposalProvider() {
					IScriptProposalProvider proposalProvider = super.getProposalProvider();
					VariableProposal elementVar = new VariableProposal("unit", "Element", "The unit element", UnitsImages.get(UnitsImages.Key.UNIT));
					proposalProvider.addVariableProposal(elementVar);
					return proposalProvider;
				}
			};
		}
		scriptText.createControl(parent, SWT.BORDER);
		// Every key release pushes the whole script into the element's text, marking dirty only
		// when the helper reports a change.
		scriptText.addKeyListener(new KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				if (UnitTypeConfigurationHelper.setText(propElem, scriptText.getScript())) {
					editorPage.setDirty();
				}
			}
		});
	}

	protected void updateScriptText() {
		String textValue = UnitTypeConfigurationHelper.getText(propElem);
		// Sets the viewer only when its script differs from the element text, leaving matching
		// content untouched.
		if (!textValue.equals(scriptText.getScript())) {
			scriptText.setScript(textValue);
		}
	}

	protected void updateStringField(String attrName) {
		// Same guard as for the script: the text widget is rewritten only when it differs from the
		// attribute.
		if (!UnitTypeConfigurationHelper.getAttribute(propElem, attrName).equals(stringControls.get(attrName).getText())) {
			stringControls.get(attrName).setText(UnitTypeConfigurationHelper.getAttribute(propElem, attrName));
		}
	}

	public void selectionChanged(IFormPart part, ISelection selection) {
		// Assumes the selection is structured; the cast fails otherwise.
		IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.size() == 1) {
			propElem = (Element) sel.getFirstElement();
			if (editorPage.getEditorInput() instanceof IFileEditorInput) {
				IFile file = ((IFileEditorInput) editorPage.getEditorInput()).getFile();
				scriptText.setProblemSource(file, new NodeSlot(propElem));
			}
		} else {
			propElem = null;
		}
		adjustValues();
	}

	/**
	 * Returning false means form input is ignored; content follows selectionChanged only.
	 */
	public boolean setFormInput(Object input) {
		return false;
	}

	public void selectAndReveal(IMarker marker) {
		// A null marker is ignored.
		if (marker != null) {
			scriptText.gotoMarker(marker);
		}
	}

	@Override
	public void dispose() {
		// Releases the script viewer before the part itself is disposed.
		scriptText.dispose();
		super.dispose();
	}

	/**
	 * Shows one script field, refreshes it from the element's text, and puts "Script" under the
	 * "Layout Script" title.
	 */
	protected final static class ScriptPage extends LayoutDetailsFormPart {

		@Override
		protected void createTypeContents(Composite parent) {
			createScriptTextField(parent);
		}

		@Override
		protected void adjustValues() {
			updateScriptText();
		}

		@Override
		protected String getDescription() {
			return "Script";
		}
	}
}
