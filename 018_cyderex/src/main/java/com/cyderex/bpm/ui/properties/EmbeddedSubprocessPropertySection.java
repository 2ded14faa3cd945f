/*
 * Builds the property sheet for an embedded subprocess node: identity fields, input and output
 * parameter coupling, multi-instance settings, the expanded flag, rollback policy, and the note
 * and attachment transfer flags. createControls creates every item once and keeps it in a field.
 * refresh then loads the selection into each item and enables or disables items from the
 * multiInstance attribute, so it depends on createControls having run. The expanded flag is
 * special: it writes through an expand/collapse command, reads the model's isExpanded instead of a
 * plain attribute, and carries a link that opens the embedded process in its own editor.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.ui.actions.AbstractExpandCollapseEmbeddedProcessAction;
import com.cyderex.bpm.ui.actions.EditEmbeddedProcessStandaloneAction;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.bpm.ui.properties.items.ParametersCouplingPropertyItem;
import com.cyderex.bpm.ui.properties.items.ProcessParametersPropertyItem;
import com.cyderex.bpm.ui.properties.items.ScriptPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class EmbeddedSubprocessPropertySection extends AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
    private TextFieldPropertyItem nameItem;
	private ParametersCouplingPropertyItem inputCouplingItem;
	private ParametersCouplingPropertyItem outputCouplingItem;
    private ComboPropertyItem multiInstanceItem;
    private ScriptPropertyItem whileConditionItem;
    private ComboPropertyItem testTimeItem;
    private ProcessParametersPropertyItem countParameterItem;
    private NewBooleanPropertyItem useValue;
    private InstanceNamePropertyItem instanceNameItem;
    private NewBooleanPropertyItem expandedPropertyItem;
    private NewBooleanPropertyItem exportNotes;
    private NewBooleanPropertyItem importNotes;
    private NewBooleanPropertyItem exportAttachments;
    private NewBooleanPropertyItem importAttachments;
    private ComboPropertyItem rollbackPolicyItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite composite = getWidgetHelper().createMainGridComposite(parent);

		// The same count goes to every item below and to appendShowCommentItem at the end.
		int externalEditorsCount = 2;
		
		this.idItem = new IdPropertyItem(externalEditorsCount);
		this.idItem.createControls(composite, this);

		this.codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
		this.codeItem.createControls(composite, this);
		
		this.nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		this.nameItem.createControls(composite, this);
		
		this.inputCouplingItem = new ParametersCouplingPropertyItem(ParameterClipboardHandler.Type.INPUT, "Input Coupling", 
				externalEditorsCount);
		this.inputCouplingItem.createControls(composite, this);

		this.outputCouplingItem = new ParametersCouplingPropertyItem(ParameterClipboardHandler.Type.OUTPUT, "Output Coupling", 
				externalEditorsCount);
		this.outputCouplingItem.createControls(composite, this);

		this.multiInstanceItem = new ComboPropertyItem("multiInstance", "Multi-Instance", externalEditorsCount, false);
		this.multiInstanceItem.createControls(composite, this);
		// Stored values come first and display labels second. The empty first entry stands for no
		// multi-instance. refresh keys its enabling rules off the stored strings loop, parallel
		// and serial, so renaming a value here must be matched there.
		multiInstanceItem.setItems(new String[]{"", "loop", "parallel", "serial"}, new String[]{"", "Loop", "Parallel", "Serial"}, "", "", "");
		
		this.whileConditionItem = new ScriptPropertyItem("While Condition", externalEditorsCount);
		whileConditionItem.createControls(composite, this);
		
		this.testTimeItem = new ComboPropertyItem("testTime", "Test Time", externalEditorsCount, false);
		this.testTimeItem.createControls(composite, this);
		// Test time offers only before and after, with before as the default. refresh passes the
		// same before/Before pair when it sets the text.
		testTimeItem.setItems(new String[]{"before", "after"}, new String[]{"Before", "After"}, "before", "before", "Before");
		
		this.countParameterItem = new ProcessParametersPropertyItem("countParameter", "countPropertyParameter", 
				"Count Parameter", "com.cyderex.bpm.ui.CountParameterDialog", externalEditorsCount);
		countParameterItem.createControls(composite, this);

		this.useValue = new NewBooleanPropertyItem("useValueForCount", "Use Value", externalEditorsCount);
		this.useValue.createControls(composite, this);
		
		this.instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		this.instanceNameItem.createControls(composite, this);
		// The default is the literal text ${activityName}; nothing in this section expands it.
		instanceNameItem.setDefaultValue("${activityName}");

		// This anonymous subclass stores the flag under gr:expanded. It overrides three hooks: it
		// adds an Edit Standalone link, writes through a command, and reads the state from
		// isExpanded.
		this.expandedPropertyItem = new NewBooleanPropertyItem("gr:expanded", "Expanded", externalEditorsCount) {
			protected org.eclipse.ui.forms.widgets.ImageHyperlink createImageHyperlink(
					org.eclipse.swt.widgets.Composite parent,
					final MFPropertySection propSection, int index) {
				// Only the first hyperlink slot gets the link; every other index returns null.
				if (index != 0) {
					return null;
				}
				ImageHyperlink hyperlink = createImageHyperlink(parent, propSection, "Edit Standalone",
						EditEmbeddedProcessStandalonePropertyItem.IMG, 
						EditEmbeddedProcessStandalonePropertyItem.IMG);
				hyperlink.addHyperlinkListener(new HyperlinkAdapter() {
					public void linkActivated(HyperlinkEvent e) {
						IMFElement model = propSection.getSingleModel();
						// Without a single selected model the click does nothing.
						if (model == null) {
							return;
						}
						// Any failure while opening the standalone editor, including a runtime
						// error, is logged under the commons UI plug-in id instead of escaping the
						// listener.
						try {
							GoToMFElementAction action = new EditEmbeddedProcessStandaloneAction(
									propSection.getPart(), model);
							action.run();
						} catch (Throwable exception) {
							WRUIStartupPlugin.logException(exception, "com.cyderex.commons.mf.ui");
						}
					}
				});
				return hyperlink;
			};

			@Override
			protected void applyChanges(boolean newValue, MFPropertySection propSection) {
				try {
					// The cast assumes the selection is an embedded subprocess. A wrong type or a
					// null model throws inside the try, so the error is only logged and
					// valueChanged is skipped.
					IEmbeddedSubprocess embeddedSubprocess = (IEmbeddedSubprocess) propSection.getSingleModel();
					// Expanding or collapsing goes through a command built for the diagram viewer,
					// not a plain attribute write. The command and its label are then handed to
					// valueChanged under this item's attribute name.
					AbstractMFCommand cmd = AbstractExpandCollapseEmbeddedProcessAction.createExpandCollapseCommand(embeddedSubprocess, propSection.getEditPartViewer(), newValue);
					propSection.valueChanged(attrName, cmd, cmd.getLabel());
				} catch (Throwable exc) {
					WRUIStartupPlugin.logException(exc, "com.cyderex.bpm.ui");
				}
			}

			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				// Only checked or unchecked is returned here, never the third state, and the data
				// argument is ignored.
				if (((IEmbeddedSubprocess)model).isExpanded()) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				} else {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
			}
		};
		this.expandedPropertyItem.createControls(composite, this);
		
		this.rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy", externalEditorsCount, false);
		this.rollbackPolicyItem.createControls(composite, this);
		// Values and labels come from constants inherited through the base section.
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", "");
		
		// Separators only group the rows. They are not kept in fields because refresh never
		// touches them.
		new SeparatorPropertyItem("Notes").createControls(composite, this);
		this.exportNotes = new NewBooleanPropertyItem("exportNotes", "Export to Subprocess", externalEditorsCount);
		this.exportNotes.createControls(composite, this);
		
		this.importNotes = new NewBooleanPropertyItem("importNotes", "Import from Subprocess", externalEditorsCount);
		this.importNotes.createControls(composite, this);
		
		new SeparatorPropertyItem("Attachments").createControls(composite, this);
		this.exportAttachments = new NewBooleanPropertyItem("exportAttachments", "Export to Subprocess", externalEditorsCount);
		this.exportAttachments.createControls(composite, this);
		this.importAttachments = new NewBooleanPropertyItem("importAttachments", "Import from Subprocess", externalEditorsCount);
		this.importAttachments.createControls(composite, this);
		
		appendShowCommentItem(composite, externalEditorsCount);
	}
	
    @Override
    protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base section is refreshed first, with null as its third argument, before each item
		// loads the selection.
		super.refresh(models, model, null);
		this.idItem.refresh(models, model, commonParent, null);
		this.codeItem.refresh(models, model, commonParent, null);
		this.nameItem.refresh(models, model, commonParent, null);
		this.expandedPropertyItem.refresh(models, model, commonParent, null);
		this.inputCouplingItem.refresh(models, model, commonParent, null);
		this.outputCouplingItem.refresh(models, model, commonParent, null);
		multiInstanceItem.refresh(models, model, commonParent, null);
		whileConditionItem.refresh(models, model, commonParent, null);
		testTimeItem.refresh(models, model, commonParent, null);
		countParameterItem.refresh(models, model, commonParent, null);
		useValue.refresh(models, model, commonParent, null);
    	// With no model the attribute reads as null. That fails every equals check below and so
    	// disables the dependent items.
    	String multiInstance = model != null ? model.valueOf("@multiInstance") : null;
    	// Only a loop uses a while condition and a test time.
    	whileConditionItem.setEnabled("loop".equals(multiInstance));
    	// Sets up the proposal provider for the current element; the cast assumes a BPM element.
    	whileConditionItem.initProposalProvider((IBPMElement) model, isEditableProject);
    	testTimeItem.setEnabled("loop".equals(multiInstance));
    	// For loops the item gets the stored testTime, with before and Before passed as fallbacks.
    	// Otherwise its text is left as refreshed.
    	if ("loop".equals(multiInstance)) {
    		testTimeItem.setText(model.valueOf("@testTime"), "before", "Before");
    	}
    	// Parallel and serial instances turn on indexing in the input coupling and enable the
    	// count parameter.
    	inputCouplingItem.eneblaIndexing("parallel".equals(multiInstance)	|| "serial".equals(multiInstance));
    	countParameterItem.setEnabled("parallel".equals(multiInstance) || "serial".equals(multiInstance));
    	// Use Value also needs a non-blank count parameter. Because && short-circuits,
    	// model.valueOf is reached only when multiInstance is parallel or serial, which requires a
    	// non-null model. Example: serial with a blank countParameter enables the count picker but
    	// keeps Use Value disabled.
    	useValue.setEnabled(("parallel".equals(multiInstance) || "serial".equals(multiInstance)) && !StringUtils.isBlank(model.valueOf("@countParameter")));
		
		instanceNameItem.refresh(models, model, commonParent, null);
		// The instance name is set disabled in a non-editable project, on top of being made
		// non-editable below.
		instanceNameItem.setEnabled(isEditableProject);
		
		exportNotes.refresh(models, model, commonParent, null);
		importNotes.refresh(models, model, commonParent, null);
		
		exportAttachments.refresh(models, model, commonParent, null);
		importAttachments.refresh(models, model, commonParent, null);

		// The fallback policy is resolved from the parent element, with an empty default. The
		// combo then gets the element's own rollbackPolicy, that fallback and the label None.
		// Unlike the checks above, this step calls model directly and so expects a selection.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
		
		// A non-editable project locks the editable items. Text fields use setReadOnly, the others
		// setEditable(false), and nothing in this method sets them editable again.
		if (!isEditableProject) {
			this.codeItem.setReadOnly(true);
			this.nameItem.setReadOnly(true);
			this.multiInstanceItem.setEditable(false);
			this.testTimeItem.setEditable(false);
			this.countParameterItem.setEditable(false);
			this.useValue.setEditable(false);
			this.instanceNameItem.setEditable(false);
			this.expandedPropertyItem.setEditable(false);
			this.inputCouplingItem.setEditable(false);
			this.outputCouplingItem.setEditable(false);
			this.rollbackPolicyItem.setEditable(false);
		}
    }
}
