/*
 * Lets the user edit a condition expression in a resizable dialog with content assist and hands
 * the edited text back through getValue. The script viewer is built in createDialogArea and filled
 * with the initial text when the buttons are created. Its text is read back in buttonPressed, and
 * the viewer is disposed once open returns, so getValue is meaningful only after open. Completion
 * proposals merge the viewer's defaults with several sources, then sort them: the page's
 * variables, its master page's variables, the project's context parameters and a fixed
 * positionValues entry. When a page is given, a side button opens a variables editor. Its changes
 * run on the page's command stack, and the variable it has selected is inserted into the script.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;
import com.cyderex.commons.mf.ui.viewers.AbstractScriptViewer;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IMasterPage;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.UpdateVariablesPropertyCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ConditionExpressionDialog extends TrayDialog {
	private static final String[] NORMAL_CONTEXT_PARAMETERS = new String[] {
			"GroupCtxParam", "UserCtxParam" };
	private static final Image VARIABLE_IMAGE = WebMLImages
			.get(WebMLImages.Key.VARIABLE);
	private static final Image CONTEXT_PARAMETER = WebMLImages
			.get(WebMLImages.Key.CONTEXT_PARAMETER);
	private String title;
	private String message;
	/**
	 * Holds the initial text until it is loaded into the viewer, then the result: the script on
	 * OK, null on any other button; closing the window without a button leaves it unchanged.
	 */
	private String value = "";
	private Button okButton;
	private AbstractScriptViewer scriptViewer;
	private String helpContextId;
	private IAbstractPage abstractPage;
	private IWebProject webProject;
	private String language;

	public ConditionExpressionDialog(Shell parentShell, String dialogTitle,
			String dialogMessage, String initialValue,
			IAbstractPage abstractPage, IWebProject webProject, String language) {
		super(parentShell);
		this.abstractPage = abstractPage;
		this.webProject = webProject;
		this.language = language;
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.title = dialogTitle;
		this.message = dialogMessage;
		// A null initial value becomes "", so setScript in createButtonsForButtonBar always
		// receives non-null text.
		this.value = StringUtils.defaultString(initialValue);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The script is read before super.buttonPressed, which closes the dialog for OK and
		// Cancel.
		if (buttonId == IDialogConstants.OK_ID) {
			this.value = scriptViewer.getScript();
		} else {
			this.value = null;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	public int open() {
		int result = super.open();
		// open blocks until the dialog closes, so the viewer is disposed only after buttonPressed
		// has captured its text.
		scriptViewer.dispose();
		return result;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// setHelpContextId must be called before open, because configureShell runs when the shell
		// is created.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
		if (title != null)
			shell.setText(title);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// The dialog area is built before the buttons, so scriptViewer already exists here; the
		// initial text is loaded last.
		scriptViewer.setFocus();
		if (value != null) {
			scriptViewer.setScript(value);
		}
	}

	/**
	 * Subclasses may override this to supply a classpath; null makes the viewer's override fall
	 * back to its own default.
	 */
	protected IClasspathInfo getClasspathInfo() {
		return null;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Two columns: message and script on the left, the optional variables button on the right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);

		Composite centerComposite = new Composite(composite, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		centerComposite.setLayout(layout);
		centerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (message != null) {
			Label label = new Label(centerComposite, SWT.WRAP);
			label.setText(message);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
			label.setLayoutData(data);
			label.setFont(parent.getFont());
		}
		scriptViewer = new AbstractScriptViewer(true) {
			@Override
			protected TextViewer createTextViewer(Composite parent) {
				// For language "EL" a plain TextViewer is used; any other language, including
				// null, gets a SourceViewer with no vertical ruler.
				if ("EL".equals(language)) {
					return new TextViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
				} else {
					return new SourceViewer(parent, null, SWT.H_SCROLL
							| SWT.V_SCROLL);
				}
			}
			
			protected IScriptProposalProvider getProposalProvider() {
				return new ScriptProposalProvider(
						ScriptKind.of("rtx", "cexpr")) {
					@Override
					public List<VariableProposal> getVariableProposals() {
						// The defaults come first, then page, master page and context parameter
						// proposals; all are sorted by VariableProposal's natural order before
						// being returned.
						List<VariableProposal> vars = new ArrayList<VariableProposal>(
								super.getVariableProposals());
						vars.addAll(getVariables());
						vars.add(TemplateEditorHelper
								.getVariableProposal(
										"positionValues",
										"int[]",
										"Position index values to be used for evaluating the condition or <code>null</code> if the condition is not being evaluated in an indexed context.",
										null));
						Collections.sort(vars);
						return vars;
					}
				};
			}

			@Override
			protected IClasspathInfo getClasspathInfo() {
				IClasspathInfo classpathInfo = ConditionExpressionDialog.this
						.getClasspathInfo();
				return classpathInfo != null ? classpathInfo : super
						.getClasspathInfo();
			}
		};
		Composite scriptComp = scriptViewer.createControl(centerComposite,
				SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Twenty text lines tall, so the script area has room before the dialog is resized.
		gd.heightHint = convertHeightInCharsToPixels(20);
		scriptComp.setLayoutData(gd);
		// With no page this is null and the second column stays empty.
		Composite rightComposite = createRightComposite(composite);
		if (rightComposite != null) {
			rightComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL
					| GridData.VERTICAL_ALIGN_BEGINNING));
		}
		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Builds variable proposals in order: the page's variables, then its master page's variables
	 * when the page is not itself a master page, then every context parameter. webProject is used
	 * without a null check, so it must be set whenever proposals are requested.
	 */
	private List<VariableProposal> getVariables() {
		List<VariableProposal> result = new ArrayList<VariableProposal>();
		if (abstractPage != null) {
			List<IVariable> pageVars = abstractPage.getVariableList();
			for (IVariable var : pageVars) {
				VariableProposal varProposal = TemplateEditorHelper
						.getVariableProposal(var.valueOf("@name"), null, null,
								VARIABLE_IMAGE);
				result.add(varProposal);
			}
			if (!(abstractPage instanceof IMasterPage)) {
				// Add variables of activated master page if necessary:
				IMasterPage masterPage = WebModelHelper
						.getMasterPage(abstractPage);
				if (masterPage != null) {
					pageVars = masterPage.getVariableList();
					for (IVariable var : pageVars) {
						VariableProposal varProposal = TemplateEditorHelper
								.getVariableProposal(var.valueOf("@name"),
										null, null, VARIABLE_IMAGE);
						result.add(varProposal);
					}
				}
			}
		}

		// add context parameters
		List<IContextParameter> ctxParams = webProject.getWebModel()
				.getContextParameterList();
		for (IContextParameter ctxParam : ctxParams) {
			String name = ctxParam.valueOf("@name");
			VariableProposal varProposal = null;

			// Example: a parameter with id "UserCtxParam" is proposed by name only, with no type.
			if (ArrayUtils.contains(NORMAL_CONTEXT_PARAMETERS, ctxParam
					.valueOf("@id"))) {
				varProposal = TemplateEditorHelper.getVariableProposal(name,
						null, null, CONTEXT_PARAMETER);
			} else {
				if (!ctxParam.valueOf("@type").equals("entity")) {
					varProposal = TemplateEditorHelper.getVariableProposal(
							name, ctxParam.valueOf("@type"), null,
							CONTEXT_PARAMETER);
				} else {
					// For an entity parameter, @entity holds the id of an element that is cast to
					// IEntity; if no element is found, no proposal is made.
					IEntity entity = (IEntity) webProject.getElementById(ctxParam
							.valueOf("@entity"));
					if (entity != null) {
						varProposal = TemplateEditorHelper.getVariableProposal(
								name, entity.valueOf("@name"), null,
								CONTEXT_PARAMETER);
						// Each key attribute becomes a field proposal on the parameter's proposal,
						// so completion after the parameter name lists those keys.
						List<IAttribute> keyAttrs = DataModelHelper
								.getKeyAttributes(entity);
						for (IAttribute attribute : keyAttrs) {
							String fieldName = ClassHelper
									.toValidFieldName(attribute
											.valueOf("@name"));
							// Any "java.lang." prefix is dropped from the resolved type; for
							// example, "java.lang.Integer" becomes "Integer", while other packages
							// stay qualified.
							String type = StringUtils.removeStart(ClassHelper
									.getJavaType(attribute.valueOf("@type")),
									"java.lang.");
							MethodProposal mp = TemplateEditorHelper
									.getFieldProposal(fieldName, type, null);
							varProposal.addMethodProposal(mp);
						}
					}
				}
			}

			// no proposal when the referenced entity is missing
			if (varProposal != null) {
				result.add(varProposal);
			}
		}
		return result;
	}

	/**
	 * The variables editor works on a page, so without one no right column is built and
	 * createDialogArea skips its layout data.
	 */
	protected Composite createRightComposite(Composite parent) {
		if (abstractPage == null) {
			return null;
		}
		Composite rightComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		rightComposite.setLayout(layout);

		Button editVarsBtn = new Button(rightComposite, SWT.NONE);
		editVarsBtn.setText(" Variables... "); //$NON-NLS-1$
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		gd.verticalAlignment = GridData.BEGINNING;
		editVarsBtn.setLayoutData(gd);
		editVarsBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				VariablesDialog dialog = new VariablesDialog(getShell(),
						abstractPage);
				if (dialog.open() == Window.OK) {
					VariablesDialog.VarInfo[] varInfos = (VariablesDialog.VarInfo[]) dialog
							.getResult();
					// Variable changes are applied only through this command, and only if
					// canExecute allows it; the selected name below is inserted whether or not the
					// command ran.
					UpdateVariablesPropertyCommand cmd = new UpdateVariablesPropertyCommand(
							abstractPage, varInfos);
					if (cmd.canExecute()) {
						cmd.setLabel("Change Variables");
						MFUIPlugin.getDefault().getEditDomain(abstractPage).getCommandStack().execute(cmd);
					}
					VariablesDialog.VarInfo selVarInfo = dialog.getSelectedVarInfo();
					if (selVarInfo != null) {
						String varName = selVarInfo.getName();
						// A blank selected name inserts nothing at the caret.
						if (!StringUtils.isBlank(varName)) {
							scriptViewer.insertText(varName);
						}
					}
				}
			}
		});

		return rightComposite;
	}

	/**
	 * Null until createButtonsForButtonBar has run.
	 */
	protected Button getOkButton() {
		return okButton;
	}

	public String getValue() {
		return value;
	}

	public void setHelpContextId(String helpContextId) {
		this.helpContextId = helpContextId;
	}
}
