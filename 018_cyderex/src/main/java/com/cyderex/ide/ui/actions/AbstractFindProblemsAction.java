/*
 * Find-problems actions reuse the generation base, and runImmediately simply calls run directly on
 * the calling thread.
 */
package com.cyderex.ide.ui.actions;

import java.io.IOException;

import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractFindProblemsAction extends AbstractGenerateAction {
    public AbstractFindProblemsAction(IWorkbenchPart part) {
        super(part);
    }

    public void runImmediately() throws IOException {
        run();
    }
}
