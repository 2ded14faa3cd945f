/*
 * Carries the state of one process-engine execution: the Hibernate session, local and session
 * context maps, the RTX service and the BPM manager registered as "_bpm". It also acts as a lazy
 * factory for the handler objects that do the work. Each getter builds its handler on the first
 * call and returns that same instance afterwards, so every handler obtained from one context
 * shares its maps and session. Most handlers receive this context itself; the scheduler receives
 * only the manager and the helper only the service.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;

import java.security.InvalidParameterException;
import java.util.Map;

import org.hibernate.Session;

public class ExecutionContext {

    /**
     * Public and final so handlers can read the shared state directly, as the conditional
     * evaluator does with localCtx, sessionCtx and service.
     */
    public final Session hbSession;
    public final Map localCtx;
    public final Map sessionCtx;
    public final RTXService service;
    public final BPManager bpManager;

    /**
     * The handler fields stay null until their getter first runs; code in this class reads them
     * only through the getters.
     */
    private ProcessObjectsFactory processObjectsFactory;
    private ProcessObjectsDisposer processObjectsDisposer;
    private ProcessHandler processHandler;
    private ActivityHandler activityHandler;
    private StatusHandler statusHandler;
    private ParametersHandler parametersHandler;
    private LinkedProcessHandler linkedProcessHandler;
    private GatewayEvaluator gatewayEvaluator;
    private ConditionalEventEvaluator conditionalEventEvaluator;
    private MessageResolver messageResolver;
    private NoteHandler noteHandler;
    private ActivityDistributor activityDistributor;
    private Notifier notifier;
    private Scheduler scheduler;
    private RollbackHandler rollbackHandler;
    private BPHelper helper;

    /**
     * InvalidParameterException is unchecked, so null maps or a null session fail at construction
     * without a checked exception; service has no explicit check but is dereferenced at once
     * below.
     */
    public ExecutionContext(Map localCtx, Map sessionCtx, Session hbSession,
            RTXService service) throws RTXException {
        if (localCtx == null) {
            throw new InvalidParameterException(
                    "Invalid localCtx parameter null value");
        }
        if (sessionCtx == null) {
            throw new InvalidParameterException(
                    "Invalid sessionCtx parameter null value");
        }
        if (hbSession == null) {
            throw new InvalidParameterException(
                    "Invalid hbSession parameter null value");
        }
        this.hbSession = hbSession;
        this.localCtx = localCtx;
        this.sessionCtx = sessionCtx;
        this.service = service;
        // The manager is looked up under "_bpm" from the service's manager and cast, so a service
        // registered under that name with another type makes construction fail.
        this.bpManager = (BPManager) service.getManager().getService("_bpm");
    }

    public ProcessHandler getProcessHandler() throws RTXException {
        if (processHandler == null) {
            processHandler = new ProcessHandler(this);
        }
        return processHandler;
    }

    public StatusHandler getStatusHandler() throws RTXException {
        if (statusHandler == null) {
            statusHandler = new StatusHandler(this);
        }
        return statusHandler;
    }

    public ParametersHandler getParametersHandler() throws RTXException {
        if (parametersHandler == null) {
            parametersHandler = new ParametersHandler(this);
        }
        return parametersHandler;
    }

    public MessageResolver getMessageResolver() throws RTXException {
        if (messageResolver == null) {
            messageResolver = new MessageResolver(this);
        }
        return messageResolver;
    }

    public GatewayEvaluator getGatewayEvaluator() throws RTXException {
        if (gatewayEvaluator == null) {
            gatewayEvaluator = new GatewayEvaluator(this);
        }
        return gatewayEvaluator;
    }

    public NoteHandler getNoteHandler() throws RTXException {
        if (noteHandler == null) {
            noteHandler = new NoteHandler(this);
        }
        return noteHandler;
    }

    public ProcessObjectsFactory getProcessObjectsFactory() throws RTXException {
        if (processObjectsFactory == null) {
            processObjectsFactory = new ProcessObjectsFactory(this);
        }
        return processObjectsFactory;
    }

    public ProcessObjectsDisposer getProcessObjectsDisposer()
            throws RTXException {
        if (processObjectsDisposer == null) {
            processObjectsDisposer = new ProcessObjectsDisposer(this);
        }
        return processObjectsDisposer;
    }

    public ActivityDistributor getActivityDistributor() throws RTXException {
        if (activityDistributor == null) {
            activityDistributor = new ActivityDistributor(this);
        }
        return activityDistributor;
    }

    public Notifier getNotifier() throws RTXException {
        if (notifier == null) {
            notifier = new Notifier(this);
        }
        return notifier;
    }

    public Scheduler getScheduler() throws RTXException {
        if (scheduler == null) {
            // Unlike the other handlers, the scheduler is built from the manager alone, not from
            // this context.
            scheduler = new Scheduler(bpManager);
        }
        return scheduler;
    }

    public ConditionalEventEvaluator getConditionalEventEvaluator()
            throws RTXException {
        if (conditionalEventEvaluator == null) {
            // Construction looks up the script helper service, so the first call can throw
            // RTXException; once an evaluator exists, later calls return it without another
            // lookup.
            conditionalEventEvaluator = new ConditionalEventEvaluator(this);
        }
        return conditionalEventEvaluator;
    }

    public RollbackHandler getRollbackHandler() throws RTXException {
        if (rollbackHandler == null) {
            rollbackHandler = new RollbackHandler(this);
        }
        return rollbackHandler;
    }

    public ActivityHandler getActivityHandler() throws RTXException {
        if (activityHandler == null) {
            activityHandler = new ActivityHandler(this);
        }
        return activityHandler;
    }

    public LinkedProcessHandler getLinkedProcessHandler() throws RTXException {
        if (linkedProcessHandler == null) {
            linkedProcessHandler = new LinkedProcessHandler(this);
        }
        return linkedProcessHandler;
    }
    
    public BPHelper getHelper() throws RTXException {
        if (helper == null) {
            // The helper gets only the service, so it does not see this context's maps or session.
            helper = new BPHelper(service);
        }
        return helper;
    }

}
