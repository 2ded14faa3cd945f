/*
 * Edits an attribute that references a web service provider element by id, and adds a "Select
 * Operation" link that fills the endpoint, method name and namespace attributes from that
 * provider's WSDL. The link handler reads the provider's wsdlURL and parses it with WSDL4J. It
 * then shows a two-level tree of ports and their binding operations, built by TreeContentProvider
 * and labelled by TreeLabelProvider. The chosen operation is mapped back to its port through the
 * same content provider, and the derived values reach the model as one command through the
 * property section.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.commands.SetWebServiceAttributesCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class WebServiceProviderPropertyItem extends WebMLIdRefPropertyItem {

	private ImageHyperlink selectOpLink;
	/**
	 * Names of the three attributes the operation picker writes; the public constructor leaves all
	 * three empty, which makes selectOperation return before doing anything.
	 */
	private String endpointURLAttribute;
	private String methodNameAttribute;
	private String methodNSURIAttribute;

	protected WebServiceProviderPropertyItem(String attrName, String labelText,
			String endpointURLAttribute, String methodNameAttribute,
			String methodNSURIAttribute, int externalEditorsCount) {
		super(attrName, labelText,
				"Choose a web service provider",
				2, externalEditorsCount);

		this.endpointURLAttribute = endpointURLAttribute;
		this.methodNameAttribute = methodNameAttribute;
		this.methodNSURIAttribute = methodNSURIAttribute;
	}
	public WebServiceProviderPropertyItem(String attrName, String labelText,
			int externalEditorsCount) {
		this(attrName, labelText, "", "", "", externalEditorsCount);
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		// The candidates offered for the reference are the project's web service providers; elem
		// must be an IWebMLElement or the cast fails.
		return ((IWebMLElement) elem).getWebProject().getServiceDataProviders()
				.getWebServiceProviderList();
	}

	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {

		// Slot 1 becomes the operation picker; every other slot keeps the base class link.
		if (index == 1) {
			selectOpLink = createImageHyperlink(parent, propSection,
					"Select Operation", WebMLImages.get(Key.SELECT_WS_OPERATION),
					WebMLImages.get(Key.SELECT_WS_OPERATION_DIS));
			selectOpLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					selectOperation(propSection);
				}
			});
			return selectOpLink;
		}
		return super.createImageHyperlink(parent, propSection, index);
	}
	
	@Override
	protected void setEnabledBtns(boolean btnEditable) {
		super.setEnabledBtns(btnEditable);
		if (selectOpLink != null) {
			// The picker's state comes from enableClearLink() and isEnabled(), not from
			// btnEditable directly.
			selectOpLink.setEnabled(enableClearLink() && isEnabled());
		}
	}

	private void selectOperation(MFPropertySection propSection) {
		// Proceeds when at least one target attribute name is set; with all three empty there is
		// nowhere to write a result.
		if (StringUtils.isEmpty(endpointURLAttribute)
				&& StringUtils.isEmpty(methodNameAttribute)
				&& StringUtils.isEmpty(methodNSURIAttribute)) {
			return;
		}

		IMFElement model = propSection.getSingleModel();
		if (model==null) {
			return;
		}
		// The reference attribute holds the provider's id, resolved through getElementById; a
		// missing or unresolved id ends the action silently.
		IMFElement wsProvider = model.getElementById(model.valueOf("@" + getAttributeName()));
		if (wsProvider==null) {
			return;
		}
		String wsdlURL = wsProvider.valueOf("@wsdlURL");
		if (StringUtils.isEmpty(wsdlURL)) {
			return;
		}
		try {
			WSDLFactory wsdlFactory = WSDLFactory.newInstance();
			WSDLReader reader = wsdlFactory.newWSDLReader();
			// Turns off WSDL4J's progress output; readWSDL then fetches and parses the document at
			// the URL, and any failure lands in the catch block below.
			reader.setFeature("javax.wsdl.verbose", false);
			Definition definition = reader.readWSDL(wsdlURL);
			TreeContentProvider contentProvider = new TreeContentProvider(definition);
			// Definition is the tree input, so getElements returns the ports as roots, with their
			// binding operations beneath.
			NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
					selectOpLink.getShell(), "Operation Selection",
					"Choose an operation:",
					WebMLElementLabelProvider.INSTANCE,
					contentProvider,
					definition, Collections.EMPTY_LIST);
			selDialog.setLabelProvider(new TreeLabelProvider());
			selDialog.setHelpContextId("com.cyderex.ide.ui."
					+ this.getClass().getSimpleName() + "Dialog");
			selDialog.setWidthChars(50);
			selDialog.setAutoExpandLevel(true);
			// OK is accepted only for exactly one selected BindingOperation; a port or a multiple
			// selection is rejected.
			selDialog.setSelectionValidation(new Predicate() {
				public boolean evaluate(Object object) {
					if (object instanceof IStructuredSelection) {
						IStructuredSelection sSel = (IStructuredSelection) object;
						if (sSel != null && sSel.size() == 1 
								&& sSel.getFirstElement() instanceof BindingOperation) {
							return true;
						}
					}
					return false;
				}
			});
			if (selDialog.open() == Window.OK) {
				Object[] res = selDialog.getResult();
				if (res != null && (res.length > 0)
						&& (res[0] instanceof BindingOperation)) {
					BindingOperation op = (BindingOperation) res[0];
					// The port is looked up in the map the content provider built while walking
					// services and ports.
					Port port = contentProvider.getPort(op);
					String methodName = StringUtils.defaultString(op.getName());
					String methodNSURI = null;
					// The namespace comes from a SOAP 1.1 or 1.2 body extension on the operation's
					// input; if several are present the last one wins, and with none it becomes an
					// empty string.
					for (Iterator<?> bindingExtIt = op.getBindingInput().getExtensibilityElements().iterator(); bindingExtIt.hasNext();) {
						Object ext = (Object) bindingExtIt.next();
						if (ext instanceof SOAPBody) {
							SOAPBody body = (SOAPBody)ext;
							methodNSURI = body.getNamespaceURI();
						} else if (ext instanceof SOAP12Body) {
							SOAP12Body body = (SOAP12Body)ext;
							methodNSURI = body.getNamespaceURI();
						}
					}
					methodNSURI = StringUtils.defaultString(methodNSURI);
					String endpointURL = null;
					// The endpoint is the location of the port's SOAP 1.1 or 1.2 address, with the
					// same rule of last match wins and none giving an empty string.
					for (Iterator<?> portExtIt = port.getExtensibilityElements().iterator(); portExtIt.hasNext();) {
						Object ext = (Object) portExtIt.next();
						if (ext instanceof SOAPAddress) {
							SOAPAddress address = (SOAPAddress)ext;
							endpointURL = address.getLocationURI();
						} else if (ext instanceof SOAP12Address) {
							SOAP12Address address = (SOAP12Address)ext;
							endpointURL = address.getLocationURI();
						}
					}
					endpointURL = StringUtils.defaultString(endpointURL);
					
					// Attribute names and values are paired by position: endpoint, method name,
					// namespace.
					SetWebServiceAttributesCommand cmd = new SetWebServiceAttributesCommand(
							model, 
							new String[] { endpointURLAttribute, methodNameAttribute, methodNSURIAttribute }, 
							new String[] { endpointURL, methodName, methodNSURI }, 
							propSection.getEditPartViewer());
					// A change is dispatched only when the command reports a differing value, so
					// picking the operation already stored changes nothing.
					if (cmd.hasNewValues()) {
						propSection.valueChanged("", cmd, "Change Web Service Attributes");
					}
				}
			}
		} catch (Throwable e) {
			// Any throwable, from the factory, the read, parsing or the extraction above, is shown
			// in a dialog instead of escaping the hyperlink listener.
			ExceptionDialog.openException(Workbenches.getActiveShell(), "WSDL Problem", "Unable to read the WSDL", e);
		}
	}

	/**
	 * Labels ports and operations by their WSDL name with their own icons; anything else gets no
	 * text or image.
	 */
	private static final class TreeLabelProvider extends LabelProvider {

		public Image getImage(Object element) {
			if (element instanceof Port) {
				return WebMLImages.get(Key.PORT);
			} else if (element instanceof BindingOperation) {
				return WebMLImages.get(Key.SELECT_WS_OPERATION);
			}
			return null;
		}

		public String getText(Object element) {
			if (element instanceof Port) {
				return ((Port)element).getName();
			} else if (element instanceof BindingOperation) {
				return ((BindingOperation)element).getName();
			}
			return null;
		}
	}
	
	/**
	 * Builds the whole port and operation tree once in the constructor, so the viewer callbacks
	 * are plain lookups and dispose and inputChanged have nothing to do.
	 */
	private static final class TreeContentProvider implements ITreeContentProvider {
		
		private Definition definition;
		private List<Port> ports = new ArrayList<Port>();
		private Map<BindingOperation, Port> portsByOperation = new HashMap<BindingOperation, Port>();
		private Map<Port, List<BindingOperation>> operationsByPorts = new HashMap<Port, List<BindingOperation>>();

		public TreeContentProvider(Definition definition) {
			this.definition = definition;

			for (Iterator<?> serviceIt = definition.getAllServices().values().iterator(); serviceIt.hasNext();) {
				Object serviceObj = (Object) serviceIt.next();
				if (serviceObj instanceof Service) {
					Service service = (Service) serviceObj;
					for (Iterator<?> portIt = service.getPorts().values().iterator(); portIt.hasNext();) {
						Object portObj = (Object) portIt.next();
						if (portObj instanceof Port) {
							Port port = (Port) portObj;
							ports.add(port);
							// Every port gets a list, even one without a binding, so getChildren
							// always finds an entry for a port of this definition.
							List<BindingOperation> operations = new ArrayList<BindingOperation>();
							operationsByPorts.put(port, operations);
							if (port.getBinding() != null)
							for (Iterator<?> opIt = port.getBinding().getBindingOperations().iterator(); opIt.hasNext();) {
								Object opObj = (Object) opIt.next();
								if (opObj instanceof BindingOperation) {
									BindingOperation op = (BindingOperation) opObj;
									operations.add(op);
									// A binding shared by several ports yields the same operation
									// objects, so this map keeps the last port visited for them,
									// while each port's list still holds them.
									portsByOperation.put(op, port);
								}
							}
						}
					}
				}
			}
		}

		public Port getPort(BindingOperation op) {
			return portsByOperation.get(op);
		}

		public Object[] getChildren(Object parentElement) {
			// Two levels: the definition's children are the ports, a port's children are its
			// operations, and operations are leaves.
			if (parentElement instanceof Definition) {
				return ports.toArray();
			} else if (parentElement instanceof Port) {
				return ((List<?>) operationsByPorts.get(parentElement)).toArray();
			} else {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
		}

		public Object getParent(Object element) {
			if (element instanceof Port) {
				return definition;
			} else if (element instanceof BindingOperation) {
				return portsByOperation.get(element);
			} else {
				return null;
			}
		}

		public boolean hasChildren(Object element) {
			Object[] children = getChildren(element);
			if (children != null && children.length > 0)
				return true;
			return false;
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}
}
