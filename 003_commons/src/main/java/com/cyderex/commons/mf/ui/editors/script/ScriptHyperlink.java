/*
 * Hyperlink to the source file of a Groovy code unit. It reports the region it was given and the
 * unit's qualified name, and open() launches an editor on the unit's source file in the active
 * workbench page.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.model.groovymodel.ICodeUnit;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

class ScriptHyperlink implements IHyperlink {
	private IRegion				region;
	private ICodeUnit			codeUnit;

	/**
	 * Constructs a new Hyperlink
	 * 
	 * @param region
	 *            the region of the hyperlink
	 * @param codeUnit
	 *            the link target
	 */
	public ScriptHyperlink( final IRegion region, final ICodeUnit codeUnit ) {
		this.region = region;
		this.codeUnit = codeUnit;
	}

	public IRegion getHyperlinkRegion() {
		return region;
	}

	public String getHyperlinkText() {
		return codeUnit.getQualifiedName();
	}

	public String getTypeLabel() {
		return "Groovy code unit";
	}

	public void open() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();

		// With no active page, nothing is opened and no error is reported.
		if ( page == null ) {
			return;
		}
		try {
			IDE.openEditor( page, codeUnit.getSourceFile() );
		} catch ( PartInitException e ) {
			// A failure to open the editor is logged against the plug-in bundle instead of being
			// thrown to the caller.
			Logs.logError( e, "Unable to open editor for link target: " + codeUnit.getSourceFile(), MFUIPlugin.getDefault().getBundle() );
		}
	}

}
