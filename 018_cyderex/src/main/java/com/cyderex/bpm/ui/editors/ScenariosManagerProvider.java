/*
 * Keeps one ScenariosManager per bpm model root element, created and removed in response to
 * multi-editor events. When a "bpm" editor receives an input, a manager is built from ids read
 * back from the file marker; before the editor is disposed its manager is disposed and dropped; on
 * close, if ScenariosManager.ENABLED, the active ids are saved to the marker. Editors with other
 * model ids are ignored, and listener failures are logged rather than thrown.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditorListenerManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

public final class ScenariosManagerProvider {
	
	private static ScenariosManagerProvider singleton;
	/**
	 * Creating the instance registers the editor listener, so managers exist only for editors
	 * whose input changes after the first call here.
	 */
	public static final ScenariosManagerProvider getDefault() {
		if (singleton==null) singleton = new ScenariosManagerProvider();
		return singleton;
	}
	
	
	
	/**
	 * Keyed by root element through HashMap, so lookups depend on IMFRootElement's equals and
	 * hashCode.
	 */
	private final Map<IMFRootElement, ScenariosManager> managers = new HashMap<IMFRootElement, ScenariosManager>();


	
	private ScenariosManagerProvider() {
		// add multi editor listener
		MFMultiEditorListenerManager.INSTANCE.addMultiEditorListener(new MFMultiEditorListenerManager.IMultiEditorListener() {
			
			@Override
			public void multiEditorCreated(MFMultiEditor multiEditor) {}
			
			// The new input must be the very object the editor now reports; a second input for a
			// root that already has a manager logs a warning and keeps the existing one.
			@Override
			public void multiEditorInputChanged(MFMultiEditor multiEditor, IMFRootElement oldInputModel, IMFRootElement inputModel) {
				try {
					if (multiEditor==null) return;
					
					// only for model id "bpm"
					if (!"bpm".equals(multiEditor.getModelId())) return;
					
					final IMFRootElement rootElement = multiEditor.getInputModel();
					if (inputModel==null) throw new RuntimeException("Root element not found");
					if (rootElement!=inputModel) throw new RuntimeException("Root element mismatch");
					
					if (managers.keySet().contains(rootElement)) {
						Throwable ex = new RuntimeException(MessageFormat.format("{0} already created for {1}", 
								ScenariosManager.class.getSimpleName(), multiEditor));
						WRUIStartupPlugin.logException(ex, ex.getLocalizedMessage(), "com.cyderex.bpm.ui", IStatus.WARNING);
						return;
					}
					
					final Set<String> activeScenarios = ScenariosMarkerManager.getActiveScenarioIds(multiEditor);
					managers.put(rootElement, new ScenariosManager(multiEditor, activeScenarios));
				} catch (Throwable ex) {
					WRUIStartupPlugin.logException(ex, "com.cyderex.bpm.ui");
				}
			}
			
			// A failing dispose is logged and the entry is still removed from the map.
			@Override
			public void multiEditorPreDispose (MFMultiEditor multiEditor) {
				try {
					if (multiEditor==null) return;
					
					// only for model id "bpm"
					if (!"bpm".equals(multiEditor.getModelId())) return;
					
					final IMFRootElement rootElement = multiEditor.getInputModel();
					if (rootElement==null) throw new RuntimeException("Root element not found");
					
					final ScenariosManager mgr = managers.get(rootElement);
					if (mgr==null) return;
					
					try {
						mgr.dispose();
					} catch (Throwable ex) {
						WRUIStartupPlugin.logException(ex, "com.cyderex.bpm.ui");
					}
					
					managers.remove(rootElement);
				} catch (Throwable ex) {
					WRUIStartupPlugin.logException(ex, "com.cyderex.bpm.ui");
				}
			}
			
			@Override
			public void multiEditorClosed(MFMultiEditor multiEditor) {
				// only for model id "bpm"
				if (multiEditor==null || !"bpm".equals(multiEditor.getModelId())) return;
				
				if (ScenariosManager.ENABLED) {
					ScenariosMarkerManager.saveScenarioMarker(multiEditor);
				}
			}
		});
	}
	
	
	
	/**
	 * Returns null for a null root, for a root without a manager, or if the lookup throws.
	 */
	public final ScenariosManager getScenariosManager(IMFRootElement rootElement) {
		try {
			if (rootElement==null) return null;
			return managers.get(rootElement);
		} catch (Throwable ex) {
			WRUIStartupPlugin.logException(ex, "com.cyderex.bpm.ui");
			return null;
		}
	}
	

}
