/*
 * Edits one term of a derivation expression through a tree of model elements, an aggregate combo
 * and a constant text field, all supplied by a CalculatedDerivedElementComposite. The input term
 * is split by DerivationQueryParser into an aggregate part and an element part, which initControls
 * uses to preselect the tree node, the constant and the combo. Every selection change writes into
 * the shared prevCond, which decides readiness and later yields the stored value and a readable
 * label for setSelectionResult. The manager argument is cast to DerivationTreeManager and reset on
 * construction.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.CalculatedDerivedElementComposite;
import com.cyderex.ide.ui.wizards.DerivationQueryParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class EditExpressionItemDialog extends AbstractEditItemDialog {
	private CalculatedDerivedElementComposite mainComp;
	private DerivationTreeManager treeMgr;
	/**
	 * Built with the no-argument constructor, so every part starts as an empty string and the
	 * dialog is not ready until the composite reports a selection.
	 */
	private PreviewCondition prevCond = new PreviewCondition();
	private String input;
	private static final boolean DEBUG = false;
	
	/**
	 * Holds the aggregate, element and constant parts of one term, each with a value and a label;
	 * a non-empty constant takes precedence over the other two when a result is built.
	 */
	private static class PreviewCondition{

		String aggregateValue = "";
		String elementValue = "";
		String constantValue = "";
		String aggregateLabel = "";
		String elementLabel = "";		
		String[] res = null;
		
		public PreviewCondition(String input, IWebMLElement entryElement, Map<String, String> aliasMap) {
			if(input==null) return;
			try{
				res = DerivationQueryParser.splitAggregateOp(input);
			}
			 catch (Throwable e1){
				WRUIStartupPlugin.logException(
					e1,
					"Could not parse the following term '" + input + "'",
					"com.cyderex.ide.ui");
				// Fallback so that res[0] and res[1] can still be read below when parsing throws.
				res = new String[]{"", "", "", "", ""};
				
			}
			String s = getAggregateLabel(res[0]);
			if(s!=null)
				setAggregateValue(res[0], s);

			// A null label means the text does not start with any alias, so it is kept as a
			// constant instead; for example a term "3" ends up in constantValue.
			s = getElementLabel(res[1], entryElement, aliasMap);
			if(s!=null)
				setElementValue(res[1], s);
			else if(res[1]!=null)
				setConstantValue(res[1]);
		}

		public String[] toRes() {
			return res;
		}

		/**
		 * Builds a readable label for a path expression, or returns null if the
		 * value does not start with a reserved alias or a known alias.
		 */
		private String getElementLabel(String value, IWebMLElement entryElement, Map<String, String> aliasMap) {
			if(value == null)
				return null;
			List<String> validStarting = new ArrayList<String>();
			for(int i = 0; i<DerivationTreeManager.RESERVED_ALIAS.length ; i++){
				validStarting.add(DerivationTreeManager.RESERVED_ALIAS[i]);
			}
			if( aliasMap!=null){
				validStarting.addAll(aliasMap.values());
			}
				boolean found = false;
			// Only a prefix test is done here and the loop stops at the first match.
			for(Iterator i = validStarting.iterator(); !found && i.hasNext();){
				String s = (String)i.next();
				found = s!=null && value.startsWith(s);
			}
			if(!found)
				return null;
			StringBuffer sb = new StringBuffer();
			// Each dot-separated segment is either kept as an alias or looked up as an element id;
			// a trailing "(...)" part is cut off before the lookup and appended again, so "a.x(y)"
			// becomes "a." plus the label of x plus "(y)".
			StringTokenizer st = new StringTokenizer(value, ".");
			while(st.hasMoreTokens()){
				String s = st.nextToken();
				if(validStarting.contains(s)){
					sb.append(s);
				}
				else{
					String id = s;
					String asAlias = "";
					int i = id.indexOf('(');
					if(i>=0){
						id = s.substring(0, i);
						asAlias = s.substring(i);
					}
					IWebMLElement elem = (IWebMLElement) entryElement.getElementById(id);
					// Ids not found in the model keep their raw text.
					String s1 = elem!=null ? WebMLElementLabelProvider.INSTANCE.getText(elem) : s;
					sb.append(s1 + asAlias);
				}
				if(st.hasMoreTokens()){
					sb.append(".");
				}
					
			}
			
			return sb.toString();
		}

		private String getAggregateLabel(String value) {
			for(int i = 0; i<DerivationTreeManager.AGGREGATE_VALUES.length; i++){
				if(DerivationTreeManager.AGGREGATE_VALUES[i].equals(value))
					return DerivationTreeManager.AGGREGATE_LABELS[i];
			}
			return null;
		}

		public PreviewCondition(){
			super();
		}
		
		public void setConstantValue(String constant) {
			constantValue = constant;
		}

		public void setAggregateValue(String aggregateValue, String aggregateLabel) {
			this.aggregateValue = aggregateValue;
			this.aggregateLabel = aggregateLabel;
		}

		public void setElementValue(String element, String elementLabel) {
			this.elementValue = element;
			this.elementLabel = elementLabel;
		}

		/**
		 * An aggregate alone is not enough; an element or a constant must be present.
		 */
		public boolean isReady() {
			if(elementValue.equals("") && constantValue.equals(""))
				return false;
			return true;
		}

		public String getResult() {
			StringBuffer sb = new StringBuffer();
			// With aggregate value A and element a.b this yields "A(a.b)"; a constant replaces
			// both.
			if(!constantValue.equals("")){
				sb.append(constantValue);
			}
			else if(!aggregateValue.equals("")){
				sb.append(aggregateValue + "(" + elementValue+ ")");
			}
			else{
				sb.append(elementValue);
			}
			return sb.toString();
		}

		public String getResultAsLabel() {
			StringBuffer sb = new StringBuffer();
			if(!this.constantValue.equals("")){
				sb.append(constantValue);
			}
			else if(!aggregateLabel.equals("")){
				sb.append(aggregateLabel+ "(" + elementLabel + ")");
			}
			else{
				sb.append(elementLabel);
			}
			return sb.toString();
		}	
	}
	
	public EditExpressionItemDialog(Shell parentShell, Object manager, String input) {
		super(parentShell, manager, "Edit Expression Term"); //$NON-NLS-1$
		setShellStyle(getShellStyle()|SWT.RESIZE);
		// Null input is normalized so initControls always has a string to parse.
		this.input = input!=null ? input : "";
		treeMgr = (DerivationTreeManager)manager;
		treeMgr.reset();
	}
	
	private void initControls(){
		mainComp.initControls(input);
	}	
	
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}
	
	private Composite createSelectionComponent(Composite parent){
		final Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();		
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;		
		composite.setLayout(gridLayout);
		
		mainComp = new CalculatedDerivedElementComposite(treeMgr, composite) {

			/* (non-Javadoc)
			 * @see com.cyderex.ide.ui.wizards.CalculatedDerivedElementComposite#selectionChanged()
			 */
			@Override
			protected void selectionChanged() {
				if(prevCond==null)
					return;
				
				DerivationTreeManager.TreeNode treeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				if(treeNode!=null){
					String elementValue = treeNode.getValue();
					IWebMLElement element = treeNode.getElement();
					// Without an aggregate, an attribute reached through a role whose maxCard is
					// "N" is rejected: the walk checks the node and each ancestor, and on a match
					// clears the element value so the term is not ready unless a constant is
					// given.
					if(element instanceof IAttribute && StringUtils.isBlank(prevCond.aggregateValue)){
						// it can not be a free attribute
						DerivationTreeManager.TreeNode treeNodeTemp = treeNode;
						do{
							IMFElement elementTemp = element.getElementById(treeNodeTemp.getBrowserId());
							if(elementTemp instanceof IRelationshipRole && "N".equals(elementTemp.valueOf("@maxCard"))){
								elementValue="";
								break;
							}
							treeNodeTemp = treeNodeTemp.getParent();
						}while(treeNodeTemp!=null);
					}
					// The label is stored even when the value was cleared above.
					prevCond.setElementValue(elementValue, treeNode.getLabel());
				}
				
				
				// The aggregate is only overwritten when the combo reports a choice; index 0 is
				// the value and index 1 the label.
				String[] s = DerivationTreeManager.getAggregateChosenItem(getCombo());
				if(s!=null)
					prevCond.setAggregateValue(s[0], s[1]);
				
				// The constant is always overwritten, so clearing the text field clears it here
				// too.
				prevCond.setConstantValue(getConstant());
				// The status is OK only when prevCond is ready; updateStatus receives ERROR
				// otherwise.
				IStatus status = new Status(prevCond.isReady()?IStatus.OK : IStatus.ERROR, "com.cyderex.ide.ui", 0, "", //$NON-NLS-1$
						null);				
				updateStatus(status);
			}

			/* (non-Javadoc)
			 * @see com.cyderex.ide.ui.wizards.CalculatedDerivedElementComposite#isReady()
			 */
			@Override
			protected boolean isReady() {
				if(prevCond != null && prevCond.isReady())
					return true;
				return false;
			}
			
			public void initControls(String input){
				// A separate PreviewCondition is built only to split the input; prevCond itself is
				// filled by the change handlers called below.
				String[] res = new PreviewCondition(input, treeMgr.getEntryElement(), treeMgr.getAliasMap()).toRes();
				// The alias is removed before matching a tree node; if a node is selected the
				// constant field is emptied, otherwise the element text is shown as a constant.
				boolean selected = DerivationTreeManager.selectTreeNode(getTreeViewer(), DerivationQueryParser.removeAlias(res[1]));
				// Each programmatic change is followed by its handler call so prevCond follows the
				// widgets, in tree, constant, combo order.
				_treeSelectionChanged();
				selectConstant(selected?"":res[1]);
				_constantTextChanged();
				DerivationTreeManager.selectAggregateValue(getCombo(), res[0]);
				_comboChanged();
				forceConstantFieldFocus();
			}

			/* (non-Javadoc)
			 * @see com.cyderex.ide.ui.wizards.CalculatedDerivedElementComposite#createRootTreeNode()
			 */
			@Override
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return treeMgr.createCalculatedAttributeRootTreeNode();
			}
			
		};
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Size hints for the composite's initial layout.
		gd.widthHint = 350;
		gd.heightHint = 400;
		mainComp.setLayoutData(gd);
		// The help context id is the plug-in prefix plus this class's simple name.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui."+this.getClass().getSimpleName());

		return composite;
	}
	
	/**
	 * Reapplies the original input and recomputes the result from the refreshed prevCond.
	 */
	public void resetWidgets() {
		initControls();
		computeResult();
	}
	
	public boolean isValid() {
		if(prevCond!=null && prevCond.isReady())
			return true;
		return false;
	}
	
	/**
	 * The result is a two-element array: the expression value first, then its readable label.
	 */
	protected void computeResult() {
		String value = prevCond.getResult();
		String label = prevCond.getResultAsLabel();
		setSelectionResult(new Object[]{value, label});		
	}

}
