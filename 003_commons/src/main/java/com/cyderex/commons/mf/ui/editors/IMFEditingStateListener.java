/*
 * Reports changes of editing state to listeners, with the old and new states; a state enables
 * toolbar buttons and the property panel, and DEFAULT enables all of them.
 */
package com.cyderex.commons.mf.ui.editors;

public interface IMFEditingStateListener {
	interface IMFEditingState {
		IMFEditingState DEFAULT = new IMFEditingState() {
			@Override
			public boolean isEnable(AbstractGraphToolBarGenericButton b) {
				return true;
			}
			@Override
			public boolean isEnablePropertyPanel() {
				return true;
			}
		};
		
		boolean isEnable(AbstractGraphToolBarGenericButton b);
		boolean isEnablePropertyPanel();
	}
	
	void editingStateChanged(IMFEditingState oldState, IMFEditingState newState);
}
