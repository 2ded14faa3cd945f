/*
 * Lets the user pick a style for the model from a read-only combo, and offers a link that opens
 * the chosen style's layout configuration. setItems fills the labels and stores the parallel value
 * array. The combo selection listener maps an index into that array and reports the value under
 * the id given at construction. The link resolves the combo text to a style project. A workspace
 * project opens its Layout.xml file; any other project opens a layout configuration editor input.
 * Failures are logged rather than shown.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditorInput;
import com.cyderex.ide.styles.ui.viewers.StylesLabelProvider;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.ide.IDE;

public final class StylePropertyItem extends AbstractPropertyItem
{

	private String id;
	/**
	 * Parallel to the combo labels; set by setItems and indexed by the selection listener.
	 */
	private String[] values;

	public StylePropertyItem(String id, String labelText, int externalEditorsCount)
	{
		super(labelText, externalEditorsCount);
		this.id = id;
	}

	@Deprecated
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data)
	{
	}

	public void setItems(String[] comboValues, String[] comboLabels, String currentValue, String inheritedValue)
	{
		// Both values null marks a multi-selection with differing values and selects the
		// "<Different Values>" placeholder.
		boolean hasDifferentValues = currentValue == null && inheritedValue == null;
		currentValue = StringUtils.defaultString(currentValue);
		inheritedValue = StringUtils.defaultString(inheritedValue);
		
		values = comboValues;
		CCombo2 combo = ((CCombo2) ctrl);
		combo.setItems(comboLabels);
		
		String errMsg = null;
		// Precedence is explicit value, then inherited value, then placeholder; a name missing
		// from comboValues sets an error status, and setErrorStatus(null) clears it otherwise.
		if (!currentValue.equals("")) { //$NON-NLS-1$
			combo.setText(currentValue);
			
			int index = ArrayUtils.indexOf(comboValues, currentValue);
			if (index == -1) {
				combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
				errMsg = "Style not found";
			} else {
				combo.setTextForeground(combo.getForeground());
			}
		} else if (!inheritedValue.equals("")) { //$NON-NLS-1$
			// The trailing space marks an inherited value that was found; it is stripped before
			// the style lookup.
			combo.setText(inheritedValue+' '); //$NON-NLS-1$
			int index = ArrayUtils.indexOf(comboValues, inheritedValue);
			if (index == -1) {
				combo.setText(inheritedValue);
				combo.setTextForeground(ComboPropertyItem.INHERITED_ERROR_COLOR);
				errMsg = "Inherited style not found";
			} else {
				combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			}
		} else {
			combo.setText(hasDifferentValues? "<Different Values>" : "<Undefined>");
			combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		
		setErrorStatus(errMsg);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index)
	{
		// The link takes slot 0 and is the only hyperlink this item creates.
		if(index==0){
			final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.setToolTipText("Open Style");
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					openLayoutXML();
				}
				
			});
			return editLink;
		}
		return null;
	}

	private final void openLayoutXML()
	{
		// Any failure, including a runtime one from the lookup, is logged instead of propagating
		// into the hyperlink event handler.
		try {
			CCombo2 combo = ((CCombo2) ctrl);
			// trim drops the trailing space appended to inherited values, so the style name
			// matches the stored name.
			String text = combo.getText().trim();
			openLayoutXML(text);		
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
	}
	
	private static final void openLayoutXML(String styleName)
	{
		IStyleProject styleProject = StylesPlugin.getStyleModel().getStyleProject(styleName, null);
		// An unknown style name yields no project, and then nothing is opened.
		if(styleProject!=null){
			try {
				if(styleProject.isWorkspaceProject()){
					// A style project in the workspace is edited through its Layout.xml file with
					// the default editor for that file.
					IFile file = styleProject.getProject().getFile("Layout.xml");
					IDE.openEditor(Workbenches.getActivePage(), file);
				}else{
					// A project outside the workspace has no workspace file to open, so an editor
					// input wrapping the project is opened in the layout configuration editor by
					// its id.
					IDE.openEditor(Workbenches.getActivePage(), new LayoutConfigurationEditorInput(styleProject), LayoutConfigurationEditor.class.getName());
				}
			} catch (PartInitException e) {
				WRUIStartupPlugin.logException(
					e, 
					"Unable to open the layout configuration editor for the style: "+styleProject.getName(), 
					"com.cyderex.ide.styles");
			}
		}
	}

	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection)
	{
		final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
		SelectionListener comboListener = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event) {
				int index = combo.getSelectionIndex();
				// An index of -1 (no selection) or one beyond the stored values is ignored.
				if(index>=0 && index < values.length){
					String choosenValue = null;
					choosenValue = values[index];
					// A null value writes nothing; refreshing the section resets the combo to the
					// model's value.
					if(choosenValue!=null){
						propSection.valueChanged(id, choosenValue, "Change "+getLabelText());
					}else{
						propSection.refresh();
					}
				}
				
			}
		};
		combo.addSelectionListener(comboListener);
		return combo;
	}
	
	/**
	 * Labels style elements with the inherited text unchanged, but gives IStyleProject elements
	 * the style project icon; other elements use the inherited image.
	 */
	public class StyleProjectLabelProvider extends StylesLabelProvider
	{
		@Override
		public String getText(Object element)
		{
			return super.getText(element);
		}
		@Override
		public Image getImage(Object element)
		{
			if(element instanceof IStyleProject){
				return StylesImages.get(StylesImages.Key.STYLE_PROJECT);
			}
			return super.getImage(element);
		}
	}

}
