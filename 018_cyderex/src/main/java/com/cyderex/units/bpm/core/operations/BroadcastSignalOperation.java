/*
 * Forwards a stored process signal to the process controller of the "_bpm" manager, passing both
 * contexts along.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.ProcessSignal;
import com.cyderex.units.bpm.core.ProcessTransition;

import java.util.Map;

public class BroadcastSignalOperation extends AbstractProcessOperation{

  private ProcessSignal processSignal;
  
  public BroadcastSignalOperation(final ProcessSignal processSignal) {
    this.processSignal = processSignal;
  }
  
  @Override
  public ProcessTransition execute(Map localContext, Map sessionContext, RTXService service) throws RTXException {
    try{
      final BPManager bpManager = (BPManager) service.getManager().getService("_bpm");
      bpManager.getProcessController().handleProcessSignal(processSignal, localContext,sessionContext);
    }catch (final Throwable e) {
      throw new RTXException(new StringBuffer("An error occurred handling the broadcast signal:'")
                .append(processSignal)
                .append("'").toString(),e);
    }
    // Null means no transition follows; any failure above is rethrown with the signal named in the
    // message.
    return null;
  }

}
