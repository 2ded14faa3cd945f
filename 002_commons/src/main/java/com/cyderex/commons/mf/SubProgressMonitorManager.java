/*
 * Maps a caller's raw step count onto an Eclipse SubMonitor with a capped number of visible ticks.
 * The constructor derives a group size, worked accumulates raw steps and forwards one tick per
 * full group, and newChild hands out child monitors scaled the same way. Reporting calls check for
 * cancellation afterwards and throw OperationCanceledException, so callers must expect it from
 * worked, done, newChild and startSubTask. The counters are not synchronized.
 */
package com.cyderex.commons.mf;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public final class SubProgressMonitorManager {

    private static final boolean DEBUG = "".equals("xx");
    
    static {
    	if (DEBUG)
    		MFDebugHelper.printOutPending();
    }    
    
    private static final int DEFAULT_VIEW_STEPS = 1000;
    
    /**
     * A shared public generator seeded from the clock; here it only supplies the instance id
     * suffix.
     */
    public static final Random RANDOM_GENERATOR = new Random(System.currentTimeMillis());

    private final SubMonitor fSubMonitor;
    private final int fGroupSize;
    private final int fViewSteps;
    
    /**
     * Raw steps not yet forwarded; always below fGroupSize once worked returns.
     */
    private int cnt = 0;
    private int absCnt = 0;
    
    private String fTaskName;
    private String fCurrentSubTask;
    
    /**
     * The creation time in hex plus a random value below 10000, uppercased; toString uses it to
     * label the instance.
     */
    private final String internalId = 
    				new StringBuilder(Long.toHexString(System.currentTimeMillis()))
    					.append(Long.toHexString(RANDOM_GENERATOR.nextInt(10000)))
    					.toString()
    					.toUpperCase();
    
    private String asString;
    
    /**
     * 
     * @param monitor se nullo, ignora tutti i segnali, altrimenti tiene conto di 
     * 	    chiamate appartenenti a stesso thread, ma non sincronizza invocazioni multiple thread-safe. 
     * 
     * @param steps
     */
    public SubProgressMonitorManager(IProgressMonitor monitor, int steps) {
    	this(monitor, "", steps, DEFAULT_VIEW_STEPS);
    }

    public SubProgressMonitorManager(IProgressMonitor monitor, String stepsName, int steps, int viewSteps) {
        
    	Preconditions.checkArgument(viewSteps >= 0);
    	Preconditions.checkArgument(steps >= 0);
    	
        // Example: steps 5000 with viewSteps 1000 gives group size 5, so five raw steps make one
        // visible tick. Steps 300 with viewSteps 1000 shrinks the visible total to 300 with group
        // size 1. The group size is therefore always at least 1.
        if (steps < viewSteps) {
        	viewSteps = steps;
            fGroupSize = 1;
        } 
        else if (viewSteps != 0) {
            fGroupSize = steps / viewSteps;
        }
        else {
            fGroupSize = 1;
        }
        
        this.fTaskName = Strings.nullToEmpty(stepsName);
        this.fViewSteps = viewSteps;
        // The monitor is sized in visible ticks, not raw steps.
        this.fSubMonitor = SubMonitor.convert(monitor, fTaskName, viewSteps);
        
        if (DEBUG)
	        System.err.println(
				    	new StringBuilder("<Monitor>\n")
	        				.append(this)
	        				.append(".create: ").append(fTaskName)
	        				.append(" steps=").append(steps)
	        				.append(" viewSteps=").append(fViewSteps)
	        				.append(" groupSize=").append(fGroupSize)
	        				.toString());
        
    }

    public void setTaskName(String taskName) {
	    this.fTaskName = Strings.nullToEmpty(taskName);
	    this.fSubMonitor.setTaskName(this.fTaskName);	    
        if (DEBUG)
			System.err.println(this + ".setTaskName: " + fTaskName);	    
    }    
    
    public final void startSubTask(String stepName) {
    	checkCancelledMonitor(fSubMonitor);
    	this.fCurrentSubTask = Strings.nullToEmpty(stepName);
    	this.fSubMonitor.subTask(this.fCurrentSubTask);
    	
        if (DEBUG)
		System.err.println(
			new StringBuilder("Start sub task: ").append(fCurrentSubTask)
			.toString());
    }
    
    public final void worked(int work) {
    	cnt += Math.max(0,work);
    	if (cnt >= fGroupSize && fGroupSize>0) {
    		// Example with group size 5: worked(7) forwards one tick and resets the counter, so
    		// the two leftover steps are dropped rather than carried over.
    		int w = (cnt / fGroupSize);
    		absCnt +=w;
    		this.fSubMonitor.worked(w);
    		cnt=0;
    	}
    	// Checked after reporting, so the work is recorded before a cancellation is thrown.
    	checkCancelledMonitor(fSubMonitor);
    }
    
    public final void done() {
        if (DEBUG)
		System.err.println(this + ".done\n</Monitor>");
    	this.fSubMonitor.done();
    	checkCancelledMonitor(fSubMonitor);
    }

    
	public SubMonitor newChild(int totalWork) {
		SubMonitor res;
		// Example with group size 5: newChild(12) allocates 2 ticks and newChild(3) allocates
		// none.
		if (totalWork >= fGroupSize && fGroupSize>0) {
    		int w = (totalWork / fGroupSize);
			res = this.fSubMonitor.newChild(w);
    	} else 
			res = this.fSubMonitor.newChild(0);
		
		// Pending raw steps from earlier worked calls are discarded as well.
		cnt =0; //skip portion of totalWork less than fGroupSize
    	checkCancelledMonitor(fSubMonitor);
		return res;
	}
    
    public static void checkCancelledMonitor(final IProgressMonitor monitor) {
    	if (monitor == null)
    		return;
    	if (monitor.isCanceled()) {
            if (DEBUG)
    			System.err.println("Operation canceled");
    		throw new OperationCanceledException("Operation Canceled");
    	}
    	
    }
    
    private String computeAsString() {
    	return new StringBuilder(getClass().getSimpleName()).append("@").append(internalId).toString();
    }    
    
    @Override
    public final String toString() {
    	if (this.asString == null)
    		this.asString = computeAsString();
    	if (this.asString == null)
    		this.asString = super.toString();
    	return this.asString;
    }

}
