/*
 * Delivers process signals to the process controller on a background thread, so run() returns as
 * soon as the thread is started. One constructor takes a set of signals and the other takes a
 * single signal. The thread looks up the "_bpm" service and builds one local context and one
 * service-session context, which every signal in the batch shares. Each signal is handled only if
 * it is blank or its UUID is found in the process model. A failing signal is logged and the loop
 * moves on, while a failure before the loop is logged and nothing is delivered.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.IProcessController;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class SignalBroadcaster {
    static Log log = LogFactory.getLog(SignalBroadcaster.class);
    final Set processSignals;
    final RTXManager rtx;

    /**
     * The set is stored by reference and read only when the thread runs, so later changes to it by
     * the caller can affect what gets broadcast.
     */
    public SignalBroadcaster(Set processSignals, RTXManager rtx) {
        this.processSignals = processSignals;
        this.rtx = rtx;
    }

    public SignalBroadcaster(ProcessSignal processSignal, RTXManager rtx) {
        this.processSignals = new HashSet();
        this.rtx = rtx;
        this.processSignals.add(processSignal);
    }

    public void run() {
        Thread runnable = new Thread() {

            public void run() {
                try {
                    BPManager bpManager = (BPManager) rtx.getService("_bpm");
                    IProcessController controller = bpManager.getProcessController();
                    Map localContext = Contexts.newLocalContext();
                    Map sessionContext = Contexts.newServiceSessionContext();
                    Iterator i = processSignals.iterator();
                    while (i.hasNext()) {
                        ProcessSignal processSignal =
                                (ProcessSignal) i.next();
                        try {
                            // A signal that is neither blank nor known to the model is skipped
                            // without any log entry.
                            if (processSignal.isBlankSignal() || bpManager.getBPModel().getSignalByUUID((processSignal).getUUID()) != null) {
                                controller.handleProcessSignal(processSignal, localContext, sessionContext);
                            }
                        } catch (Exception e) {
                            log.error("An error occurred broadcasting a process signal", e);
                        }
                    }
                } catch (Exception e) {
                    log.error("An error occurred broadcasting one or more process signals", e);
                }
            }
        };
        runnable.start();
    }
}
