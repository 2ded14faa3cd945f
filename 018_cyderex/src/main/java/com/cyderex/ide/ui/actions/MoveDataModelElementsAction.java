/*
 * Moves data model elements into a package or data model that the user chooses. The surrounding
 * logic is reused from SurroundWithPackageAction. The last chosen target's XPath is kept in dialog
 * settings and offered again as the default next time.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IWorkbenchPart;

public class MoveDataModelElementsAction extends SurroundWithPackageAction {
	/**
	 * Set only for the length of run, so that getTargetElement can supply it to super.run. It is
	 * reset to null in the finally block.
	 */
	private IMFElement choosenTargetElement;

	private final IDialogSettings settings = WRUIPlugin.getDefault()
			.retrieveDialogSettings(MoveDataModelElementsAction.class.getName()+".chooseTargetElementDialog");

	private static final String LAST_CHOOSEN_TARGET_ELEMENT_XPATH = "LAST_CHOOSEN_TARGET_ELEMENT_XPATH";

	public MoveDataModelElementsAction(IWorkbenchPart part) {
		super(part, false);
	}

	public void run() {
		choosenTargetElement = null;
		choosenTargetElement = chooseTargetPackage();
		// Cancelling, or choosing an unsuitable element, ends the run before any move. Exceptions
		// from the move are logged rather than propagated.
		try {
			if (choosenTargetElement == null) {
				return;
			}
			super.run();
		} catch (Throwable exception) {
			WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
			return;
		} finally {
			choosenTargetElement = null;
		}
	}

	@Override
	protected IMFElement getTargetElement() {
		return choosenTargetElement;
	}

	private IMFElement chooseTargetPackage() {
		String lastChoosenTargetElementXPath = settings
				.get(LAST_CHOOSEN_TARGET_ELEMENT_XPATH);
		IMFElement elem = MoveElementsAction.chooseTargetElement(getElementsToSurround(), lastChoosenTargetElementXPath);
		// Only a package or data model is accepted, and its XPath is saved. Any other choice
		// returns null without updating the settings.
		if(elem instanceof IPackage || elem instanceof IDataModel){
			lastChoosenTargetElementXPath = elem.getXPath();
			settings.put(LAST_CHOOSEN_TARGET_ELEMENT_XPATH,lastChoosenTargetElementXPath);
			return elem;
		}
		return null;

	}

}
