/*
 * Builds and refreshes the property sheet section for a subprocess node. createControls lays out
 * one item per attribute in a shared grid, and refresh reloads each item from the selected element
 * and then enables fields according to the multi-instance mode. createControls must run before
 * refresh, because refresh dereferences every field that createControls assigns. In "loop" mode
 * the while condition and test time are enabled. In "parallel" and "serial" modes, input-coupling
 * indexing and the count parameter are enabled, and so is the use-value flag once a count
 * parameter is set.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.helpers.BPMSelectionHelper;
import com.cyderex.bpm.ui.properties.items.BPMElementRefPropertyItem;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.bpm.ui.properties.items.ParametersCouplingPropertyItem;
import com.cyderex.bpm.ui.properties.items.ProcessParametersPropertyItem;
import com.cyderex.bpm.ui.properties.items.ScriptPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class SubprocessPropertySection extends AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private BPMElementRefPropertyItem processItem;
	private ParametersCouplingPropertyItem inputCouplingItem;
	private ParametersCouplingPropertyItem outputCouplingItem;
	private ComboPropertyItem multiInstanceItem;
	private ScriptPropertyItem whileConditionItem;
	private ComboPropertyItem testTimeItem;
	private ProcessParametersPropertyItem countParameterItem;
	private NewBooleanPropertyItem useValue;
	private InstanceNamePropertyItem instanceNameItem;
	private NewBooleanPropertyItem exportNotes;
	private NewBooleanPropertyItem importNotes;
	private NewBooleanPropertyItem exportAttachments;
	private NewBooleanPropertyItem importAttachments;
	private ComboPropertyItem rollbackPolicyItem;

	/**
	 * @see com.cyderex.bpm.ui.properties.AbstractBPMNodePropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// A single value is handed to every item and to appendShowCommentItem, so changing it here
		// changes every row of the section together.
		final int externalEditorsCount = 3;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
		codeItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		// An anonymous subclass swaps only the image shown for a disabled browse link, so the pool
		// reference shows the disabled pool icon.
		processItem = new BPMElementRefPropertyItem("targetId", "Pool", BPMSelectionHelper.SelectionType.SUBPROCESS_EXT_POOL, "com.cyderex.bpm.ui.PoolSelectionDialog", externalEditorsCount) {
			@Override
			protected Image getBrowseLinkDisableImage() {
				return BPMImages.get(BPMImages.Key.POOL_DISABLED);
			}
		};
		processItem.createControls(gridComposite, this);
		
		inputCouplingItem = new ParametersCouplingPropertyItem(ParameterClipboardHandler.Type.INPUT, "Input Coupling", externalEditorsCount);
		inputCouplingItem.createControls(gridComposite, this);
		
		outputCouplingItem = new ParametersCouplingPropertyItem(ParameterClipboardHandler.Type.OUTPUT, "Output Coupling", externalEditorsCount);
		outputCouplingItem.createControls(gridComposite, this);
		
		multiInstanceItem = new ComboPropertyItem("multiInstance", "Multi-Instance", externalEditorsCount, false);
		multiInstanceItem.createControls(gridComposite, this);
		// Values and labels are matched by position, so both arrays must keep the same order and
		// length. The leading empty entry lets an element have no multi-instance mode, which
		// refresh treats as matching no mode.
		multiInstanceItem.setItems(new String[]{
				"",
				"loop", 
				"parallel", 
				"serial"}, 
				new String[]{
					"",
					"Loop", 
					"Parallel", 
					"Serial"}, "", "", "");
		
		whileConditionItem = new ScriptPropertyItem("While Condition", externalEditorsCount);
		whileConditionItem.createControls(gridComposite, this);
		
		testTimeItem = new ComboPropertyItem("testTime", "Test Time", externalEditorsCount, false);
		testTimeItem.createControls(gridComposite, this);
		// Unlike multi-instance, this combo offers no empty choice. The last two arguments are the
		// same "before"/"Before" pair that refresh passes to setText in loop mode.
		testTimeItem.setItems(new String[]{
				"before", 
				"after"}, 
				new String[]{
					"Before", 
					"After"}, "", "before", "Before");
		
		countParameterItem = new ProcessParametersPropertyItem("countParameter", "countPropertyParameter", "Count Parameter", "com.cyderex.bpm.ui.CountParameterDialog", externalEditorsCount);
		countParameterItem.createControls(gridComposite,this);
		
		useValue = new NewBooleanPropertyItem("useValueForCount", "Use Value", externalEditorsCount);
		useValue.createControls(gridComposite, this);
		
		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");
		
		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy", externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		// ROLLBACK_POLICY_VALUES and ROLLBACK_POLICY_LABELS are not declared in this class, so
		// they come from the superclass chain.
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", "");
		
		new SeparatorPropertyItem("Notes").createControls(gridComposite, this);
		
		exportNotes = new NewBooleanPropertyItem("exportNotes", "Export to Subprocess", externalEditorsCount);
		exportNotes.createControls(gridComposite, this);
		
		importNotes = new NewBooleanPropertyItem("importNotes", "Import from Subprocess", externalEditorsCount);
		importNotes.createControls(gridComposite, this);		

		new SeparatorPropertyItem("Attachments").createControls(gridComposite, this);
		
		exportAttachments = new NewBooleanPropertyItem("exportAttachments", "Export to Subprocess", externalEditorsCount);
		exportAttachments.createControls(gridComposite, this);
		
		importAttachments = new NewBooleanPropertyItem("importAttachments", "Import from Subprocess", externalEditorsCount);
		importAttachments.createControls(gridComposite, this);
		
		// The comment item is added after every attribute row, so it always sits at the bottom of
		// the grid.
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models,
			IMFElement model,
			IMFElement commonParent,
			boolean isEditableProject,
			IMFRootElement rootElement,
			IProject[] referencedProjects) {
		// The superclass gets only the selection and the single element; the commonParent, project
		// and root arguments stay local to this section.
		super.refresh(models, model, null);
		
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		processItem.refresh(models, model, commonParent, null);
		inputCouplingItem.refresh(models, model, commonParent, null);
		outputCouplingItem.refresh(models, model, commonParent, null);
		multiInstanceItem.refresh(models, model, commonParent, null);
		whileConditionItem.refresh(models, model, commonParent, null);
		testTimeItem.refresh(models, model, commonParent, null);
		countParameterItem.refresh(models, model, commonParent, null);
		useValue.refresh(models, model, commonParent, null);
		
		// A null model gives a null mode, and null equals none of "loop", "parallel" or "serial",
		// so every mode-dependent item below is disabled.
		final String multiInstance = model != null ? model.valueOf("@multiInstance") : null;
		whileConditionItem.setEnabled("loop".equals(multiInstance));
		// The cast requires the selected element to be an IBPMElement whenever this section is
		// refreshed.
		whileConditionItem.initProposalProvider((IBPMElement) model, isEditableProject);
		
		testTimeItem.setEnabled("loop".equals(multiInstance));
		
		// Outside loop mode the combo keeps whatever its own refresh showed. In loop mode,
		// @testTime is shown, with "before"/"Before" passed as the fallback pair.
		if("loop".equals(multiInstance)){
			testTimeItem.setText(model.valueOf("@testTime"), "before", "Before");
		}
		
		// With "serial" or "parallel", indexing and the count parameter are turned on. With "loop"
		// or an empty mode, both are turned off.
		inputCouplingItem.eneblaIndexing("parallel".equals(multiInstance) || "serial".equals(multiInstance));
		
		countParameterItem.setEnabled("parallel".equals(multiInstance) || "serial".equals(multiInstance));
		
		// StringUtils.isBlank treats null, "" and whitespace alike. So with mode "serial" and
		// @countParameter set to "  ", Use Value stays disabled. When the mode check fails, the &&
		// short-circuits and model is not read.
		useValue.setEnabled(("parallel".equals(multiInstance) || "serial".equals(multiInstance)) && !StringUtils.isBlank(model.valueOf("@countParameter")));
		
		instanceNameItem.refresh(models, model, commonParent, null);
		// This item is enabled by project editability alone, independent of the multi-instance
		// mode.
		instanceNameItem.setEnabled(isEditableProject);
		
		exportNotes.refresh(models, model, commonParent, null);
		importNotes.refresh(models, model, commonParent, null);
		exportAttachments.refresh(models, model, commonParent, null);
		importAttachments.refresh(models, model, commonParent, null);

		// The lookup starts at the parent element with "" as the default. Its result is passed to
		// setText together with the element's own @rollbackPolicy and the label "None".
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"),
				rollbackPolicy,
				"None");
		
		// Only the listed items are locked. Id, pool, while condition and the notes and
		// attachments flags are not changed here, and nothing in this method turns the locked
		// items back on when the project is editable.
		if(!isEditableProject){
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			multiInstanceItem.setEditable(false);
			testTimeItem.setEditable(false);
			countParameterItem.setEditable(false);
			useValue.setEditable(false);
			inputCouplingItem.setEditable(false);
			outputCouplingItem.setEditable(false);
			instanceNameItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}
	}
}
