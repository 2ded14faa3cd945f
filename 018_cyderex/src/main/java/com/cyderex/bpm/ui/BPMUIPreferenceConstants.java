/*
 * Registers the default values of this plugin's preferences. These are a short name prefix for
 * each model element interface, stored under a key built from the interface's qualified name, plus
 * the perspective layout and the unsupported-events dialog flag. The plugin calls
 * initializeDefaultValues with its preference store at start. Only the default layer is written,
 * so values a user has saved still take precedence over everything set here.
 */
package com.cyderex.bpm.ui;

import com.cyderex.bpm.model.IBusinessObjectParameter;
import com.cyderex.bpm.model.ICaseValue;
import com.cyderex.bpm.model.IComplexGateway;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndCancel;
import com.cyderex.bpm.model.IEndCompensation;
import com.cyderex.bpm.model.IEndError;
import com.cyderex.bpm.model.IEndEvent;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndMultiple;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IEndTerminate;
import com.cyderex.bpm.model.IExclusiveEventGateway;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IGroup;
import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IIntermediateCatchingCancel;
import com.cyderex.bpm.model.IIntermediateCatchingCompensation;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingError;
import com.cyderex.bpm.model.IIntermediateCatchingLink;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingMultiple;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.bpm.model.IIntermediateThrowingCompensation;
import com.cyderex.bpm.model.IIntermediateThrowingLink;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingMultiple;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IProperty;
import com.cyderex.bpm.model.IPropertyParameter;
import com.cyderex.bpm.model.IScenario;
import com.cyderex.bpm.model.ISimpleParameter;
import com.cyderex.bpm.model.ISimpleParameters;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartMultiple;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.model.ITrigger;
import com.cyderex.bpm.ui.BPMPerspectiveFactory.BPMPerspectiveType;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.jface.preference.IPreferenceStore;

public class BPMUIPreferenceConstants {

	/**
	 * Holds the name() of a BPMPerspectiveType constant rather than an ordinal. A reader converts
	 * it back with valueOf, and renaming a constant leaves previously stored values that no longer
	 * match any constant.
	 */
	public static final String BPM_PERSPECTIVE_TYPE_KEY = "BPM_PERSPECTIVE_TYPE";
	/**
	 * Boolean flag for the unsupported-events warning dialog, true by default.
	 */
	public static final String BPM_SHOW_UNSUPPORTED_EVENTS_WARNING_DIALOG = "BPM_SHOW_UNSUPPORTED_EVENTS_WARNING_DIALOG";
	
	/**
	 * The store must not be null. Calling this again only re-applies the same defaults, since
	 * setDefault touches the default layer and never a value the user saved.
	 */
	public static final void initializeDefaultValues(IPreferenceStore store) {
		// Each interface gets its own key, built from the exact type given here, so an interface
		// not listed has no prefix default. For example, IEndSignal and IEndEvent get separate
		// keys, "endsig" and "endevt". Nothing checks that two prefixes differ.
		setDefaultPrefix(IPool.class,"pool",store);
		setDefaultPrefix(ILane.class,"lane",store);
		setDefaultPrefix(ITask.class,"task",store);
		setDefaultPrefix(ISubprocess.class,"spr",store);
		setDefaultPrefix(IEmbeddedSubprocess.class,"espr",store);
		// Event prefixes combine a stem (end, intc, intt, str) with a three-letter kind, as in
		// "intcsig" versus "inttsig". "intcom" for catching compensation and "strev" for the plain
		// start event do not follow this pattern.
		setDefaultPrefix(IEndSignal.class,"endsig",store);
		setDefaultPrefix(IEndError.class,"enderr",store);
		setDefaultPrefix(IEndMessage.class,"endmes",store);
		setDefaultPrefix(IEndEvent.class,"endevt",store);
		setDefaultPrefix(IIntermediateCatchingSignal.class,"intcsig",store);
		setDefaultPrefix(IIntermediateCatchingError.class,"intcerr",store);
		setDefaultPrefix(IIntermediateCatchingMessage.class,"intcmes",store);
		setDefaultPrefix(IIntermediateCatchingTimer.class,"intctim",store);
		setDefaultPrefix(IIntermediateCatchingConditional.class,"intccon",store);
		setDefaultPrefix(IIntermediateThrowingSignal.class,"inttsig",store);
		setDefaultPrefix(IIntermediateThrowingMessage.class,"inttmes",store);
		// Most gateway prefixes begin with "gate", as in "gateex", "gatein", "gatepa" and
		// "gateee", but the complex gateway uses "gatcom".
		setDefaultPrefix(IExclusiveGateway.class,"gateex",store);
		setDefaultPrefix(IInclusiveGateway.class,"gatein",store);
		setDefaultPrefix(IParallelGateway.class,"gatepa",store);
		setDefaultPrefix(IIntermediateEvent.class,"intemp",store);
		setDefaultPrefix(IStartEvent.class,"strev",store);
		setDefaultPrefix(IStartSignal.class,"strsig",store);
		setDefaultPrefix(IStartMessage.class,"strmes",store);
		setDefaultPrefix(IStartTimer.class,"strtim",store);
		setDefaultPrefix(IStartConditional.class,"strcon",store);
		setDefaultPrefix(IStartMultiple.class,"strmul",store);
		setDefaultPrefix(IComplexGateway.class,"gatcom",store);
		setDefaultPrefix(IExclusiveEventGateway.class,"gateee",store);
		setDefaultPrefix(IIntermediateCatchingCancel.class,"intccan",store);
		setDefaultPrefix(IIntermediateCatchingCompensation.class,"intcom",store);
		setDefaultPrefix(IIntermediateCatchingLink.class,"intclnk",store);
		setDefaultPrefix(IIntermediateCatchingMultiple.class,"intcmul",store);
		setDefaultPrefix(IIntermediateThrowingCompensation.class,"inttcom",store);
		setDefaultPrefix(IIntermediateThrowingLink.class,"inttlnk",store);
		setDefaultPrefix(IIntermediateThrowingMultiple.class,"inttmul",store);
		setDefaultPrefix(IEndCancel.class,"endcan",store);
		setDefaultPrefix(IEndCompensation.class,"endcom",store);
		setDefaultPrefix(IEndMultiple.class,"endmul",store);
		setDefaultPrefix(IEndTerminate.class,"endter",store);
		setDefaultPrefix(IFlowConnector.class,"fcon",store);
		setDefaultPrefix(IMessageFlow.class,"msgf",store);
		setDefaultPrefix(IProperty.class,"prop",store);
		setDefaultPrefix(IParameter.class,"prm",store);
		setDefaultPrefix(IInputCoupling.class,"inc",store);
		setDefaultPrefix(IOutputCoupling.class,"outc",store);
		setDefaultPrefix(ITextAnnotation.class,"txa",store);
		setDefaultPrefix(ICaseValue.class,"cv",store);
		setDefaultPrefix(ITrigger.class,"trg",store);
		setDefaultPrefix(IGroup.class,"group",store);
		setDefaultPrefix(ISimpleParameters.class,"smpars",store);
		setDefaultPrefix(ISimpleParameter.class,"smpar",store);
		setDefaultPrefix(IBusinessObjectParameter.class,"bopar",store);
		setDefaultPrefix(IPropertyParameter.class,"boppar",store);
		setDefaultPrefix(IMeasurement.class,"msrm",store);
		setDefaultPrefix(IScenario.class,"scn",store);
		
        store.setDefault(BPM_PERSPECTIVE_TYPE_KEY, BPMPerspectiveType.PANE_LAYOUT_5.name());
        // Stored as a boolean default, so it should be read back with getBoolean.
        store.setDefault(BPM_SHOW_UNSUPPORTED_EVENTS_WARNING_DIALOG, true);
	}
	
	/**
	 * Sets only the default layer under the key from getPrefixPreferenceName. For example, ITask
	 * maps to "MODELING_com.cyderex.bpm.model.ITask_PREFIX" with default "task".
	 */
	private static void setDefaultPrefix( Class<? extends IMFElement> publicType, String value,IPreferenceStore store) {
		store.setDefault(getPrefixPreferenceName(publicType),value);
	}
	
	/**
	 * The key embeds the fully qualified interface name. IPool gives
	 * "MODELING_com.cyderex.bpm.model.IPool_PREFIX", so renaming or moving an interface changes
	 * its key, and values saved under the old key are no longer read. publicType must not be null.
	 */
	public static final String getPrefixPreferenceName(Class<? extends IMFElement> publicType) {
		return "MODELING"+"_"+publicType.getName()+"_"+"PREFIX";
	}
}
