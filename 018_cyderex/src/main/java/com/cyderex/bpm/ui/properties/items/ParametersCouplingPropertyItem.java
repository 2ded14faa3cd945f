/*
 * Shows how many parameter couplings a BPM element has, lets the user edit them in a dialog, and
 * writes the changes back as one command. The direction given at construction picks which coupling
 * list is read and which side supplies values. The local side is the parameters of the enclosing
 * embedded process or pool. The other side is a signal's parameters for signal events, or
 * otherwise the parameters of the embedded process or target pool. editParameters builds two equal
 * lists of rows keyed by names and hands one to the dialog. updateCoupling then diffs it against
 * the untouched copy, mapping names back to ids through name-to-id maps built beforehand.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler.Type;
import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalException;
import com.cyderex.bpm.core.signal.SignalHelper;
import com.cyderex.bpm.core.signal.SignalParameter;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IEmbeddedProcess;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IInputCoupling;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.IMessageFlow;
import com.cyderex.bpm.model.IOutputCoupling;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.IParameters;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.ui.dialogs.ParametersCouplingDialog;
import com.cyderex.bpm.ui.dialogs.ParametersCouplingInfo;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.MFCompositeCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ParametersCouplingPropertyItem extends AbstractPropertyItem {
	private ImageHyperlink clearLink;
	
    /**
     * Coupling direction: it picks input or output coupling lists for subprocesses, and for OUTPUT
     * the source and target sides are swapped in editParameters.
     */
    private ParameterClipboardHandler.Type type;
	/**
	 * Passed to the dialog's setEnabledIndexing each time the editor opens; false until
	 * eneblaIndexing is called.
	 */
	private boolean eneblaIndexing;
	
    public ParametersCouplingPropertyItem(Type type, String label,
            int hyperlinkCount) {
        super(label, hyperlinkCount);
        this.type = type;
    }

	public void eneblaIndexing(boolean b) {
		eneblaIndexing = b;
	}

    /**
     * Shows the count of existing couplings, e.g. 1 gives "1 Coupled Parameter" and 3 gives "3
     * Coupled Parameters". For non-signal elements the item is enabled only if the external
     * parameters resolve without any exception.
     */
    public void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, Object data) {
        List<ParametersCouplingInfo> couplingInfo = getParameterCouplingInfo((IBPMElement) model);
        String text = couplingInfo.size() + " Coupled Parameter"
                + (couplingInfo.size()==1 ? "" : "s");
        ((Text) ctrl).setText(text);
        if(isSignalCoupling(model)){
        	
        }else{
        	try {
        		getExternalParameters(model);
        		setEnabled(true);
        	}catch (Throwable e) {
        		setEnabled(false);
			}	
        }
    }

    @Override
    protected ImageHyperlink createImageHyperlink(Composite parent,
            final MFPropertySection propSection, int index) {
        // Hyperlink 0 opens the coupling editor, and an MFException from it is shown in an error
        // dialog rather than escaping the SWT listener; indices not handled here yield null.
        if (index == 0) {
        	final ImageHyperlink editLink = createSelectHyperlink(parent, propSection);
        	editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					try {
						editParameters(propSection);
					} catch (MFException exc) {
						ExceptionDialog.openException(editLink.getShell(),
								"Error", exc.getMessage(), null, false);
					}
				}
			});
            return editLink;
        } else if (index == 1 && "".equals("no clear link")) {
        	clearLink = createClearHyperlink(parent, propSection);
        	clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					try {
						clearAllParameters(propSection);
					} catch(Throwable exc) {
						ExceptionDialog.openException(clearLink.getShell(),
								"Error", exc.getMessage(), null, false);
					}
				}
			});
        	return clearLink;
        }
        return null;
    }

    @Override
    protected Control createPropertyControl(Composite parent,
            MFPropertySection propSection) {
        return propSection.getWidgetFactory().createText(parent, "");
    }
    
	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		if (clearLink != null) {
			// Besides the requested state, the link stays disabled while the text is blank or
			// reports zero couplings, e.g. "0 Coupled Parameters", so this depends on the exact
			// text built in refresh.
			clearLink.setEnabled(btnEditable && !((Text) ctrl).getText().startsWith("0 ") && !StringUtils.isBlank(((Text) ctrl).getText()));
		}
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// The text only displays a count, so it is kept read-only whatever state is requested.
		super.setEnabledCtrl(false);
	}

	/**
	 * Deletes every child selected by the direction's qualified name with one DeleteCommand routed
	 * through the section; nothing happens without a single selection or when no such children
	 * exist.
	 */
	private void clearAllParameters(MFPropertySection propSection) {
        IBPMElement elem = (IBPMElement) propSection.getSingleModel();
        if (elem == null) {
            return;
        }
        List<IMFElement> elements = elem.selectElements(type.qName);
        if (!elements.isEmpty()) {
        	propSection.valueChanged("", new DeleteCommand(elements),
        			"Clear Coupled Parameters");
		}
    }

    private void editParameters(MFPropertySection propSection) throws MFException {
    	IBPMElement elem = (IBPMElement) propSection.getSingleModel();
    	if (elem == null) {
    		return;
    	}
    	List<ParametersCouplingInfo> couplingInfo = getParameterCouplingInfo(elem);

    	List<IParameter> parameters = getPoolParameters(elem);

    	// Id-to-name maps turn stored couplings into display names, and name-to-id maps turn the
    	// dialog's names back into ids in updateCoupling; parameters sharing a name keep only the
    	// last id put.
    	Map<String, String> sourceIdName = new HashMap<String, String>();
    	Map<String, String> targetIdName = new HashMap<String, String>();
    	Map<String, String> sourceNameId = new HashMap<String, String>();
    	Map<String, String> targetNameId = new HashMap<String, String>();
    	
    	List<String> sourceParams = new ArrayList<String>();
    	List<String> targetParams = new ArrayList<String>();
    	for (IParameter par : parameters) {
    		sourceIdName.put(par.valueOf("@id"), par.valueOf("@name"));
    		sourceNameId.put(par.valueOf("@name"), par.valueOf("@id"));
    		sourceParams.add(par.valueOf("@name"));
    	}

    	if (isSignalCoupling(elem)) {
    		for (SignalParameter par : getSignalParameters(elem)) {
    			// Signal parameter ids are qualified by their signal, e.g. signal S and parameter
    			// P give "S.P".
    			String uuid = par.getSignal().getUUID() + "." + par.getUUID();
    			targetIdName.put(uuid, par.getName());
    			targetNameId.put(par.getName(), uuid);
    			targetParams.add(par.getName());
    		}
    	} else {
    		List<IParameter> externalList = null;
			// A failure to resolve external parameters leaves the target side empty, so the dialog
			// still opens with the existing couplings.
			try {
				externalList = getExternalParameters(elem);
			} catch (Throwable e) {
			}
    		if (externalList != null) {
				for (IParameter par : externalList) {
	    			targetIdName.put(BPMHelper.getQualifiedUUID(par), par.valueOf("@name"));
	    			targetNameId.put(par.valueOf("@name"), BPMHelper.getQualifiedUUID(par));
	    			targetParams.add(par.valueOf("@name"));
	    		}
			}
		}
    	
    	// For OUTPUT all lists and maps are swapped, so the external or signal parameters become
    	// the sources and the local parameters the targets.
    	if (type.equals(Type.OUTPUT)) {
    		List<String> temp = new ArrayList<String>();
    		temp = sourceParams;
    		sourceParams = targetParams;
    		targetParams = temp;
    		Map<String, String> mapTemp = new HashMap<String, String>();
    		mapTemp = sourceIdName;
    		sourceIdName = targetIdName;
    		targetIdName = mapTemp;
    		mapTemp = sourceNameId;
    		sourceNameId = targetNameId;
    		targetNameId = mapTemp;
		}

		// The blank first entry gives the dialog's source choices an empty option.
		sourceParams.add(0, "");

		// Each target not used by an existing coupling gets an empty row with no id, source or
		// value, so the dialog lists all targets. Targets are compared by name, e.g. targets a, b,
		// c with one coupling to b add rows for a and c.
		Set<String> targets = new HashSet<String>(targetParams);
		for (ParametersCouplingInfo pci : couplingInfo) {
			targets.remove(targetIdName.get(pci.target));
		}

		for (String remainingTarget : targets) {
			couplingInfo.add(new ParametersCouplingInfo("", "", "", targetNameId.get(remainingTarget)));
		}

		// Sorting happens before both copies are built, so a row has the same index in each list,
		// which updateCoupling relies on.
		Collections.sort(couplingInfo);
		
		List<ParametersCouplingInfo> infosOldName = new ArrayList<ParametersCouplingInfo>();
		List<ParametersCouplingInfo> infosNewName = new ArrayList<ParametersCouplingInfo>();
		
		// Rows now carry names instead of ids. The indexed flag is read from the stored coupling
		// element, so it is false for the added empty rows. infosNewName goes to the dialog while
		// infosOldName keeps the state before editing.
		for (Iterator<ParametersCouplingInfo> iterator = couplingInfo.iterator(); iterator.hasNext();) {
			ParametersCouplingInfo parametersCouplingInfo = iterator.next();
			String id = parametersCouplingInfo.id;
			IMFElement element = elem.getElementById(id);
			String sourceName = sourceIdName.get(parametersCouplingInfo.source);
			String targetName = targetIdName.get(parametersCouplingInfo.target);
			boolean indexed = element != null && "true".equals(element.valueOf("@indexed"));
			infosOldName.add(new ParametersCouplingInfo(id, sourceName, parametersCouplingInfo.sourceValue, targetName, indexed));
			infosNewName.add(new ParametersCouplingInfo(id, sourceName, parametersCouplingInfo.sourceValue, targetName, indexed));
		}

		ParametersCouplingDialog dialog = new ParametersCouplingDialog(
				MFUIPlugin.getActiveWorkbenchShell(), infosNewName, sourceParams,
				"com.cyderex.bpm.ui.ParametersCouplingDialog");
		// For signal elements the dialog is told whether the signal parameters are targets (INPUT)
		// or sources.
		if (isSignalCoupling(elem)) {
			dialog.setSignalCouplingType(
					type.equals(Type.INPUT) ? true : false);
		}
		dialog.setEnabledIndexing(eneblaIndexing);
		// Changes are applied only when the dialog closes with OK.
		if(dialog.open() == Dialog.OK) {
			updateCoupling(infosOldName, infosNewName, propSection, sourceNameId, targetNameId);
		}
    }
	
	/**
	 * Uses the embedded process of the nearest enclosing EmbeddedSubprocess if there is one,
	 * otherwise the element's pool. It returns an empty list when the embedded process or
	 * parameters node is missing.
	 */
	private List<IParameter> getPoolParameters(IBPMElement elem) {
		IParameters parametersNode = null;
		IEmbeddedSubprocess parentEmbeddedSubprocess = (IEmbeddedSubprocess) elem.selectSingleElement("ancestor::EmbeddedSubprocess[1]");
		if (parentEmbeddedSubprocess != null) {
			IEmbeddedProcess embeddedProcess = parentEmbeddedSubprocess.getEmbeddedProcess();
			if (embeddedProcess != null) {
				parametersNode = embeddedProcess.getParameters(); 
			}
		} else {
			parametersNode = elem.getPool().getParameters();
		}

		if (parametersNode != null) {
			return parametersNode.getParameterList();
		}
		return new ArrayList<IParameter>();
	}
	
	/**
	 * An embedded subprocess uses its own embedded process. Any other element follows its child
	 * MessageFlow to the target, or else resolves its targetId attribute by UUID, and uses that
	 * element's pool. A missing link at any step gives an empty list rather than null.
	 */
	private List<IParameter> getExternalParameters(IMFElement elem)
			throws MFException {
		IParameters parameters = null;
		if (elem instanceof IEmbeddedSubprocess) {
			IEmbeddedProcess embeddedProcess = ((IEmbeddedSubprocess)elem).getEmbeddedProcess();
			parameters = embeddedProcess != null ? embeddedProcess
					.getParameters() : null;
		} else {
			IMessageFlow outgoingMessageFlow = (IMessageFlow)elem.selectSingleElement("MessageFlow");
			IBPMElement bpmElement = null;
			if (outgoingMessageFlow != null) {
				bpmElement = outgoingMessageFlow != null ? outgoingMessageFlow.getTarget() : null;
			} else {
				String targetId = elem.valueOf("@targetId");
				bpmElement = BPMHelper.getBPMElementByUUID(targetId);
				// Resolves the same targetId a second way, split at the first dot into project and
				// element UUID, and logs when the two XPaths differ. The returned element is
				// unchanged.
				if (DiagramsResourceCache.ENABLE_TEST) {
					String uuidProject = StringUtils.substringBefore(targetId, ".");
					String uuid = StringUtils.substringAfter(targetId, ".");
					IFile file = BPMHelper.getBPMFileByUUID(uuidProject);
					IBPMElement oldBPMElement = null;
					if (file != null) {
						IBPMProject bpmProject = BPMHelper.oldGetBPMProject(file);
						oldBPMElement = (IBPMElement) (bpmProject != null ? bpmProject.selectSingleElement("key('elementsByUUID','" + uuid + "')") : null);
					}
					String oldXPath = oldBPMElement != null ? oldBPMElement.getXPath() : "";
					String newXPath = bpmElement != null ? bpmElement.getXPath() : "";
					if (!oldXPath.equals(newXPath)) {
						WRUIStartupPlugin.logException(new RuntimeException("oldXPath=" + oldXPath + "\n" + "newXPath=" + newXPath), "com.cyderex.bpm.ui");
					}
				}
			}
			IPool pool = bpmElement != null ? bpmElement.getPool() : null;
			parameters = pool != null ? pool.getParameters() : null;	
		}
		return parameters != null ? parameters.getParameterList() : new ArrayList<IParameter>();
	}

	/**
	 * A blank signal attribute, an unknown signal or a SignalException all yield an empty list.
	 */
	private List<SignalParameter> getSignalParameters(IMFElement elem)
			throws MFException {
		List<SignalParameter> parameters = new ArrayList<SignalParameter>();
    	String uuid = elem.valueOf("@signal");
    	if (StringUtils.isBlank(uuid)) return parameters;
    	try {
			Signal signal = SignalHelper.getSignalByUUID(uuid);
			if(signal!=null){
				parameters.addAll(signal.getParameterList());
			}
		} catch (SignalException e) {
		}
		return parameters;
	}
    
	/**
	 * Subprocesses and embedded subprocesses use input or output couplings by direction. Throwing
	 * message, end message, throwing signal and end signal always use input couplings, and start
	 * and catching signals always use output couplings. Any other element gives an empty list.
	 */
	private List<ParametersCouplingInfo> getParameterCouplingInfo(IBPMElement elem) {
		List<ParametersCouplingInfo> infos = new ArrayList<ParametersCouplingInfo>();
		if (elem instanceof ISubprocess) {
			if (!type.equals(Type.OUTPUT)) {
				List<IInputCoupling> inputCouplingList = ((ISubprocess)elem).getInputCouplingList();
				infos = ParametersCouplingInfo.createCouplingInfo(elem, inputCouplingList);
			} else {
				List<IOutputCoupling> outputCouplingList = ((ISubprocess)elem).getOutputCouplingList();
				infos = ParametersCouplingInfo.createCouplingInfo(elem, outputCouplingList);
			}
		} else if (elem instanceof IEmbeddedSubprocess) {
			if (!type.equals(Type.OUTPUT)) {
				List<IInputCoupling> inputCouplingList = ((IEmbeddedSubprocess)elem).getInputCouplingList();
				infos = ParametersCouplingInfo.createCouplingInfo(elem, inputCouplingList);
			} else {
				List<IOutputCoupling> outputCouplingList = ((IEmbeddedSubprocess)elem).getOutputCouplingList();
				infos = ParametersCouplingInfo.createCouplingInfo(elem, outputCouplingList);
			}
		} else if (elem instanceof IIntermediateThrowingMessage ) {
			List<IInputCoupling> inputCouplingList = ((IIntermediateThrowingMessage)elem).getInputCouplingList();
			infos = ParametersCouplingInfo.createCouplingInfo(elem, inputCouplingList);
		} else if (elem instanceof IEndMessage ) {
			List<IInputCoupling> inputCouplingList = ((IEndMessage)elem).getInputCouplingList();
			infos = ParametersCouplingInfo.createCouplingInfo(elem, inputCouplingList);
		} else if (elem instanceof IStartSignal ) {
				List<IOutputCoupling> outputCouplingList = ((IStartSignal)elem).getOutputCouplingList();
				infos = ParametersCouplingInfo.createCouplingInfo(elem, outputCouplingList);
		} else if (elem instanceof IIntermediateThrowingSignal ) {
				List<IInputCoupling> inputCouplingList = ((IIntermediateThrowingSignal)elem).getInputCouplingList();
				infos = ParametersCouplingInfo.createCouplingInfo(elem, inputCouplingList);
		} else if (elem instanceof IIntermediateCatchingSignal ) {
				List<IOutputCoupling> outputCouplingList = ((IIntermediateCatchingSignal)elem).getOutputCouplingList();
				infos = ParametersCouplingInfo.createCouplingInfo(elem, outputCouplingList);
		} else if (elem instanceof IEndSignal ) {
				List<IInputCoupling> inputCouplingList = ((IEndSignal)elem).getInputCouplingList();
				infos = ParametersCouplingInfo.createCouplingInfo(elem, inputCouplingList);
		}
		return infos;
	}

	/**
	 * Compares each edited row with the row at the same index in the unedited list and queues the
	 * changes in one composite command. A row losing its source deletes its coupling, a row
	 * gaining one adds a coupling of the direction's class, and a row keeping one updates only the
	 * changed source, value or indexed flag.
	 */
	private void updateCoupling(List<ParametersCouplingInfo> infosOldName, List<ParametersCouplingInfo> infosNewName, MFPropertySection propertySection, Map<String, String> sourceNameId, Map<String, String> targetNameId) {
    	IMFElement elem = propertySection.getSingleModel();
    	if (elem == null) {
    		return;
    	}
		String sourceAttr = "source";
		String targetAttr = "target";
		boolean signalCoupling = isSignalCoupling(elem);
		Class<? extends IMFElement> myClass = null ;
		// Signal couplings store the signal-side id in a separate attribute, the target for INPUT
		// and the source for OUTPUT.
		if(type.equals(ParameterClipboardHandler.Type.INPUT)) {
			myClass = IInputCoupling.class;
			if (signalCoupling) {
				targetAttr = "targetSignalParameter";
			}
		} else {
			myClass = IOutputCoupling.class;
			if (signalCoupling) {
				sourceAttr = "sourceSignalParameter";
			}
		}
		MFCompositeCommand command = new MFCompositeCommand(elem.getRootElement());
		for (int i = 0; i < infosNewName.size(); i++) {
			ParametersCouplingInfo newInfo = infosNewName.get(i);
			ParametersCouplingInfo oldInfo = infosOldName.get(i);  
			if (!newInfo.hasSource() && oldInfo.hasSource()) {
				command.deleteElement(elem.getElementById(newInfo.id));
			}

			if (newInfo.hasSource() && !oldInfo.hasSource()) {
				IMFElement newEl = command.addElement(myClass, elem);
				String sourceUUID = sourceNameId.get(newInfo.source);
				String targetUUID = targetNameId.get(newInfo.target);
				// A source name with no id in the map is stored as a literal sourceValue instead
				// of a source reference.
				if (sourceUUID != null) {
					command.setAttributeValue(newEl, sourceAttr, sourceUUID);	
				} else {
					command.setAttributeValue(newEl, "sourceValue", newInfo.sourceValue);	
				}
				command.setAttributeValue(newEl, targetAttr, targetUUID);
				command.setAttributeValue(newEl, "indexed", newInfo.indexed ? "true" : "false");
			}

			if (newInfo.hasSource() && oldInfo.hasSource()) {
				// The existing coupling is found by the id carried through the dialog; only
				// source, sourceValue and indexed are compared, never the target.
				IMFElement el = elem.getElementById(newInfo.id);
				if (!ObjectUtils.equals(newInfo.source,	oldInfo.source)) {
					String sourceUUID = sourceNameId.get(newInfo.source);
					command.changeAttributeValue(el, sourceAttr, sourceUUID);	
				}
				if (!ObjectUtils.equals(newInfo.sourceValue, oldInfo.sourceValue)) {
					command.changeAttributeValue(el, "sourceValue", newInfo.sourceValue);	
				}
				if (newInfo.indexed != oldInfo.indexed) {
					command.changeAttributeValue(el, "indexed", newInfo.indexed ? "true" : "false");	
				}
			}
		}
		// Nothing is executed unless something was queued, so an unchanged dialog adds no step to
		// the command stack.
		if(command.isDirty()) {
			 MFUIPlugin.getDefault().getEditDomain(elem).getCommandStack().execute(command);
		}
	
    }

	/**
	 * True for the four signal event kinds, whose couplings refer to signal parameters instead of
	 * external pool parameters.
	 */
	private static boolean isSignalCoupling(IMFElement element) {
		if(element instanceof IStartSignal
				|| element instanceof IIntermediateThrowingSignal
				|| element instanceof IIntermediateCatchingSignal
				|| element instanceof IEndSignal) {
			return true;
		}
		return false;
	}

}
