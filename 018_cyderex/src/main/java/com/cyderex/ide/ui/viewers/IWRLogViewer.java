/*
 * Contract for a log viewer that builds its SWT control, loads a log file, offers find/replace and
 * tracks disposal; log and config files both use ISO-8859-1.
 */
package com.cyderex.ide.ui.viewers;

import java.io.File;

import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.widgets.Composite;

public interface IWRLogViewer {

    String LOG_FILE_ENCONDING = "ISO-8859-1";

    String LOG_CONFIG_FILE_ENCONDING = "ISO-8859-1";

    String getId();

    Composite createPartControl(Composite parent);

    IFindReplaceTarget getFindReplaceTarget();

    void setFocus();

    void readLogFile(File logFile, boolean showNewLines, boolean updateFilterPreferences);

    void notifyWebProjectChanged();

    void dispose();

    boolean isDisposed();
    
    void checkNotDisposed();
}
