package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.ide.model.IWebMLElement;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Base wizard page for derived elements, sharing its state with the other
 * pages through a wizard context map.
 */
public abstract class AbstractDerivedElementWizardPage extends SelectionWizard.Page {
	
	/**
	 * Keys into the wizard context map. All pages built with the same map read and write the same
	 * values, which is how one page's result reaches the next.
	 */
	public static final String WEBMLELEMENT = "WEBMLELEMENT";
	public static final String PRE_QUERY = "PRE_QUERY";
	public static final String CONDITION = "CONDITION";
	public static final String CURRENT_RESULT = "CURRENT_RESULT";
	public static final String RESULT = "RESULT";
	public static final String ALIAS_MAP = "ALIAS_MAP";
	public static final String EXTRA_DATA = "EXTRA_DATA";
		
	private Map<String, Object> wizardContext; 


	/** changed: indicates if the result (qualifier for derived entities) changed */
	private boolean changed = false;


	protected AbstractDerivedElementWizardPage(String newTitle, String description, Map<String, Object> wizardContext) {
		super(newTitle);		
		setTitle(getName());
		setDescription(description);	
		setWizardContext(wizardContext);
		setChanged(false);
	}
	
	/**
	 * @see org.eclipse.jface.wizard.WizardPage#WizardPage(String)
	 */
	public AbstractDerivedElementWizardPage(String pageName) {
		// This constructor sets no wizard context. The context accessors need a page built with
		// the other constructor.
		super(pageName);
		setPageComplete(false);
		setChanged(false);
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#setControl(org.eclipse.swt.widgets.Control)
	 */
	protected void setControl(Control newControl) {
		super.setControl(newControl);
	}
		
	
	
	/**
	 * Indicates if user changed the result.
	 * @return boolean
	 */
	public boolean isChanged() {
		return changed;
	}
	
	/**
	 * Set the 'changed' status. Note that this method will do nothing
	 * if changed is already set to true.
	 * @param changed
	 */
	public void setChanged(boolean changed) {
		// The flag is sticky. Once true it stays true, and passing false never resets it.
		this.changed = this.changed || changed;
	}
		
		
	// ----------------------------------------------------------------------------------------------------
	// wizard context methods - start
	// ----------------------------------------------------------------------------------------------------
	
	/**
	 * Fills the wizard context with the element and with the pre-query and
	 * condition parsed from the starting value.
	 * @param startingValue
	 */
	public static void initContext(String startingValue, IWebMLElement elem, Map<String, Object> wizardContext) {		
		wizardContext.put(WEBMLELEMENT, elem);
		
		// A null or empty starting value is parsed as "".
		String currentResult = StringUtils.defaultIfEmpty(startingValue, "");		

		// The original value is stored, which may be null, not the defaulted one.
		wizardContext.put(CURRENT_RESULT, startingValue);
		// Matching is case-insensitive. If "where" occurs more than once, temp has more than two
		// parts and both pre-query and condition stay empty.
		String temp[] = StringUtils.splitByWholeSeparator(currentResult.toLowerCase(), "where");

		String preQuery = "";
		String condition = "";
		if (temp.length <= 2) {
			int whereIndex = currentResult.toLowerCase().indexOf("where");
			// A value starting with "where" (index 0) is kept whole as the pre-query. Example:
			// "Entity where a=1" gives whereIndex 7, pre-query "Entity" and condition "a=1".
			if (whereIndex > 0) {
				preQuery = currentResult.substring(0, whereIndex - 1).trim();
				condition = currentResult.substring(whereIndex + 5).trim();
			} else {
				preQuery = currentResult;
			}
		}
		wizardContext.put(PRE_QUERY, preQuery);
		wizardContext.put(CONDITION, condition);
		// Extra data is reset so nothing left over from an earlier run is carried into this one.
		wizardContext.put(EXTRA_DATA, null);
	}
	
	private final void setWizardContext(Map<String, Object> wizardContext) {
		this.wizardContext = wizardContext;
	}
	
	/**
	 * Use symbolic constants to get values (in order to minimize the risk of typos).
	 * @param key
	 * @return
	 */
	public final Object getValue(String key) {
		return this.wizardContext.get(key);		
	}
	
	/**
	 * Use symbolic constants to set values
	 * @param key
	 * @param value
	 */
	public final void setValue(String key, Object value) {
		this.wizardContext.put(key, value);		
	}
	
	/**
	 * 
	 * @return The iWebMLElement which the result of this wizard will be referred to.
	 */
	public final IWebMLElement getWebMLElement() {
		return (IWebMLElement) this.getValue(WEBMLELEMENT);
	}
	
	/**
	 * Sets from external (via 'wizardContext')
	 */
	protected final void setResult(String result) {		
		this.setValue(RESULT, result);
	}
		
	/**
	 * Gets from external (via 'wizardContext')
	 */
	protected final String getResult() {		
		return (String) this.getValue(RESULT);
	}
	
	/**
	 * Must be called after setting preQuery/condition.
	 */
	public final void recomputeCurrentResult() {
		this.setCurrentResult(getPreviewCurrentResult());
	}
	
	private final String getPreviewCurrentResult() {
		
		String preQuery = StringUtils.defaultIfEmpty((String)this.getValue(PRE_QUERY), "").trim();
		String condition = StringUtils.defaultIfEmpty((String)this.getValue(CONDITION), "").trim();

		// Example: pre-query "Entity" and condition "a=1" give "Entity where a=1". An empty
		// condition yields the pre-query alone.
		if (!"".equals(condition)) {
			condition = " where " + condition;
		}

		return preQuery + condition;		

	}
	
	/**
	 * Indicates whether the result differs from the given value.
	 * @param  que
	 * @return true if currentResult has changed
	 */
	public final boolean hasChanged(String que) {
		// The sticky flag wins. Otherwise the preview is compared with que after trimming, with
		// null que treated as "".
		if (isChanged() || !getPreviewCurrentResult().trim().equals(StringUtils.defaultIfEmpty(que, "").trim())) {
			return true;
		}
		return false;
	}

	
	/**
	 * Sets from internal to the page.
	 */
	protected final void setCurrentResult(String currentResult) {		
		this.setValue(CURRENT_RESULT, currentResult);
	}
	
	/**
	 * Gets from internal to the page.
	 */
	protected final String getCurrentResult() {
		return (String) this.getValue(CURRENT_RESULT);
	}
	
	/**
	 * Sets from internal to the page.
	 */
	protected final void setCondition(String condition) {
		this.setValue(CONDITION, condition);
	}
	
	/**
	 * Gets from internal to the page.
	 */
	protected final String getCondition() {
		return (String) this.getValue(CONDITION);
	}
	
	/**
	 * Sets from internal to the page.
	 * It is changed after choosing a tree selection, and conceptually it corresponds to the part before the 'where' clause.
	 */
	protected final void setPreQuery(String preQuery) {
		this.setValue(PRE_QUERY, preQuery);
	}
	
	/**
	 * Gets from internal to the page.
	 * It is changed after choosing a tree selection, and conceptually it corresponds to the part before the 'where' clause.
	 */
	protected final String getPreQuery() {
		return (String) this.getValue(PRE_QUERY);	
	}
	
	protected final void setExtraData(Object extraData) {
		this.setValue(EXTRA_DATA, extraData);
	}
	
	protected final Object getExtraData() {
		return this.getValue(EXTRA_DATA);
	}
	
	/**
	 * The alias map changes from page to page, so it is kept in the wizard
	 * context to propagate it.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected final Map<String, String> getAliasMap() {
		Map map = (Map) this.getValue(ALIAS_MAP);
		// The map is created on first access and stored in the context, so later pages get the
		// same instance.
		if (map==null) {
			map = new HashMap();
			this.setValue(ALIAS_MAP, map);
		}
		return map;
	}
	
	/**
	 * Copies the current result into the result.
	 * @return always true
	 */
	protected final boolean updateResult() {
		// RESULT changes only here. The current result may be recomputed many times without
		// touching it.
		this.setResult(this.getCurrentResult());
		return true;	
	}
	
	
	// ----------------------------------------------------------------------------------------------------
	// wizard context methods - end
	// ----------------------------------------------------------------------------------------------------

	
	protected abstract void updateCurrentResult();

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible) {
			// The help id is built from the subclass's simple name, so renaming a page class
			// changes its help context.
			PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(getWizard().getContainer().getShell(), 
					"com.cyderex.ide.ui." + this.getClass().getSimpleName());
		}
	}
}
