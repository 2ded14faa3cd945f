/*
 * Builds a WSDL description of the SOAP operations offered by the process engine, starting from a
 * template WSDL loaded from the classpath. The constructor groups, per process, the start-message
 * and catch-message activities that accept SOAP calls into a multi-valued map. When generate runs,
 * it appends types, messages, port types, bindings and services to the template root in that
 * order. Every section after types walks the same map, so each grouped process gets a matching
 * message set, port type, binding and port, while the fixed Root port type and binding carry
 * abort, cancel and signal operations.
 */
package com.cyderex.units.bpm.servlets;

import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Process;
import com.cyderex.units.bpm.model.Signal;
import com.cyderex.units.bpm.model.WSModel;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.wsdl.WSDLException;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class WSDLGenerator 
{
    /**
     * Source of the process model (processes, signals) walked by the constructor and by each
     * section builder.
     */
    private BPManager bpManager;
    /**
     * Holds the flags read here (enableSOAP, secureSOAP, protectSOAP) and the normalized names
     * used for every WSDL element name and reference.
     */
    private WSModel wsModel;
    
    /**
     * Parsed template; generate appends its sections to this document's root element.
     */
    private Document doc;
    
    
    /**
     * Namespace given to the soap:binding, soap:operation, soap:body, soap:header and soap:address
     * elements.
     */
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    /**
     * Used as the schema target namespace and as the namespace of every soap:body.
     */
    private static final String TARGET_NS = "http://www.webml.org/webservices/bpm";
    private static final String TRANSPORT = "http://schemas.xmlsoap.org/soap/http";
    
    //process to process wsactivity (start list)
    private MultiValueMap processMessages = new MultiValueMap();
    
    /**
     * Throws DocumentException if the template cannot be parsed.
     */
    public WSDLGenerator(BPManager bpManager) throws DocumentException
    {
        this.bpManager = bpManager;
        this.wsModel = bpManager.getWSModel();
        
        // Starts as null so the finally block can run even if the lookup never assigned it;
        // closeQuietly accepts null.
        InputStream is = null;
        try
        {
          is = this.getClass().getResourceAsStream("EmptyWSDL.xml");
        
          SAXReader xmlReader = new SAXReader(); //NOSONAR
          // The resource name is resolved relative to this class's package.
          doc = xmlReader.read(is);
        }
        finally 
        {
          // Closing here releases the stream whether parsing succeeded or threw.
          IOUtils.closeQuietly(is);
        }
        
        // With SOAP disabled the map stays empty, and generate adds no sections anyway.
        if(wsModel.enableSOAP)
        {

            //selection of the SOAP activity  
            for (Iterator p = bpManager.getBPModel().getProcesses().iterator(); p.hasNext();)
            {
                Process process = (Process) p.next();
               
                // Start-message activities are added before catch-message ones, so within each
                // process's collection, and thus in its port type and binding, start operations
                // come first.
                Collection a = process.getActivitiesByType("startmessage");
                for (Iterator i = a.iterator(); i.hasNext();)
                {
                    Activity activity = (Activity) i.next();
                    // Activities that refuse SOAP get no entry. The key is the activity's own
                    // process, and one process can collect several activities.
                    if(activity.supportSOAPInvocation()) //soap support
                      processMessages.put(activity.getProcess(), activity);
                }
                Collection a2 = process.getActivitiesByType("catchmessage");
                for (Iterator i = a2.iterator(); i.hasNext();)
                {
                    Activity activity = (Activity) i.next();
                    // Same filter as above, for activities that resume a running instance.
                    if(activity.supportSOAPInvocation()) //soap support
                       processMessages.put(activity.getProcess(), activity);
                }
              
            }
       
        }
    }

    /**
     * Returns the template root; when SOAP is disabled it comes back without any added sections.
     */
    public Element generate(HttpServletRequest request) throws Exception 
    {
      Element root = doc.getRootElement();
      
      // Sections are appended in WSDL order. Later sections refer by name to elements built
      // earlier, such as messages in port types and port types in bindings.
      if(wsModel.enableSOAP)
      {
          addTypes(root);
          addMessages(root);
          addPortTypes(root);
          addBindings(root);
          // The request is used only to compute the endpoint address written into the service
          // ports.
          addServices(root, getBaseURI(request));
      }
      
      return root;
    }
    
    private String getBaseURI(HttpServletRequest request) 
    {
      ServletContext sc = request.getSession().getServletContext();
      StringBuffer buf = new StringBuffer();
      buf.append(wsModel.secureSOAP ? "https://" : "http://");
      buf.append(request.getServerName());
      buf.append(':');
      // Both ports come from servlet context attributes; an unset attribute is appended as the
      // text "null".
      buf.append(wsModel.secureSOAP ? sc.getAttribute("com.cyderex.struts.HTTPS_PORT") : sc.getAttribute("com.cyderex.struts.HTTP_PORT"));
      buf.append(request.getContextPath());
      // The servlet path attribute gets a leading slash, which ties this service to that servlet's
      // mapping.
      buf.append(new StringBuffer("/").append(request.getSession().getServletContext().getAttribute("BPWS_SERVLET_PATH_KEY")).toString());
      return buf.toString();
    }
    
    /**
     * Maps a model variable type to an XML Schema type. The literal is compared first, so a null
     * type is handled.
     */
    private String getXSDType(String varType)
    {
        if("date".equals(varType))
        {
            return "xsd:date";
        }    
        else if("time".equals(varType))
        {
            return "xsd:time";
        }
        else if("timestamp".equals(varType))
        {
            return "xsd:dateTime";
        }    
        else if("boolean".equals(varType))
        {
            return "xsd:boolean";
        }
        else if ("integer".equals(varType))
        {
            return "xsd:integer";
        }
        else if ("float".equals(varType) || "decimal".equals(varType))
        {
            // Both float and decimal map to xsd:decimal.
            return "xsd:decimal";
        }
        // Any type not listed above, including "string" and null, becomes xsd:string.
        return "xsd:string";
    }
    
    /**
     * The types element is always added. It holds a schema only when requests must carry an
     * authorization header.
     */
    private void addTypes(Element rootElement)
    {        
        rootElement.addComment("TYPES");
        Element e = rootElement.addElement("types");
        
        if(wsModel.protectSOAP)
        {
            Element s = e.addElement(QName.get("schema", "http://www.w3.org/2001/XMLSchema"));
            s.addAttribute("targetNamespace", TARGET_NS);
            // Declares the element that the AuthorizationHeader message's tns:Authorization part
            // points at.
            s.addElement("element").addAttribute("name", "Authorization").addAttribute("type", "string");
        }
    }
    
    /**
     * Messages for abort and cancel are fixed. Signal messages come from the BP model, and each
     * process in the map gets three messages.
     */
    private void addMessages(Element rootElement)
    {
        rootElement.addComment("MESSAGES");
        
        Element e;
        
        //authorization header
        if(wsModel.protectSOAP)
        {
            // Emitted only under protectSOAP, matching the soap:header that addInputAndOutput adds
            // under the same flag.
            e = rootElement.addElement("message");
            e.addAttribute("name", "AuthorizationHeader");
            
            e.addElement("part").addAttribute("name", "Authorization").addAttribute("element", "tns:Authorization");
        }
        
        //abort and cancel messages
        e = rootElement.addElement("message");
        // Abort takes the instance id plus a reason; cancel, below, takes only the id.
        e.addAttribute("name", "AbortProcessRequest");
        e.addElement("part").addAttribute("name", "ProcessInstanceOid").addAttribute("type", "xsd:string");
        e.addElement("part").addAttribute("name", "reason").addAttribute("type", "xsd:string");
        
        e = rootElement.addElement("message");
        e.addAttribute("name", "CancelProcessRequest");
        e.addElement("part").addAttribute("name", "ProcessInstanceOid").addAttribute("type", "xsd:string");
        
        
        //process signals
        for (Iterator i = bpManager.getBPModel().getSignals().iterator(); i.hasNext();)
        {
            Signal signal = (Signal) i.next();
            
            e = rootElement.addElement("message");
            // Named "<signal>Request", the name that addPortTypes references. String.valueOf turns
            // a null normalized name into "null".
            e.addAttribute("name", new StringBuffer(String.valueOf(wsModel.getNormalizedName(signal))).append("Request").toString());
            for (Iterator j = signal.getParameters().iterator(); j.hasNext();)
            {
                Signal.SignalParameter param = (Signal.SignalParameter) j.next();
               
                // One part per signal parameter, typed through getXSDType.
                e.addElement("part").addAttribute("name", wsModel.getNormalizedName(param))
                .addAttribute("type", getXSDType(param.type));
            }
        }
    
        //process messages
        for (Iterator k = processMessages.keySet().iterator(); k.hasNext();)
        {
            // For a process normalized as "Order", this builds OrderStartRequest,
            // OrderResumeRequest and OrderResponse.
            Process p = (Process) k.next();

            e = rootElement.addElement("message");
            e.addAttribute("name", new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).append("StartRequest").toString());
            // The start message carries only the process parameters, since no instance exists yet.
            for (Iterator j = p.getParameters().iterator(); j.hasNext();)
            {
                Parameter parameter = (Parameter) j.next();
               
                e.addElement("part").addAttribute("name", wsModel.getNormalizedName(parameter))
                .addAttribute("type", getXSDType(parameter.getType()));
            }
            e = rootElement.addElement("message");
            e.addAttribute("name", new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).append("ResumeRequest").toString());
            // The resume message names the instance first and then repeats the process parameters;
            // "string" falls through to xsd:string.
            e.addElement("part").addAttribute("name", "ProcessInstanceOid").addAttribute("type", getXSDType("string"));
            for (Iterator j = p.getParameters().iterator(); j.hasNext();)
            {
                Parameter parameter = (Parameter) j.next();
               
                e.addElement("part").addAttribute("name", wsModel.getNormalizedName(parameter))
                .addAttribute("type", getXSDType(parameter.getType()));
            }
            
            e = rootElement.addElement("message");
            e.addAttribute("name", new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).append("Response").toString());
            // One untyped anyType part whose name matches the message name.
            e.addElement("part").addAttribute("name", new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).append("Response").toString()).addAttribute("type", "xsd:anyType");    
        }
    }
    
    /**
     * Root_PortType covers abort, cancel and one operation per signal. Each process in the map
     * gets its own "<process>_PortType".
     */
    private void addPortTypes(Element rootElement)
    {
        rootElement.addComment("PORT TYPES");
        Element e = rootElement.addElement("portType");
        e.addAttribute("name", "Root_PortType");
        Element o = e.addElement("operation").addAttribute("name", "AbortProcess");
        o.addElement("input").addAttribute("message", "tns:AbortProcessRequest");
        o.addElement("output").addAttribute("message", "tns:AbortProcessResponse");
        o = e.addElement("operation").addAttribute("name", "CancelProcess");
        o.addElement("input").addAttribute("message", "tns:CancelProcessRequest");
        o.addElement("output").addAttribute("message", "tns:CancelProcessResponse");
        
        //process signals
        for (Iterator i = bpManager.getBPModel().getSignals().iterator(); i.hasNext();)
        {
            // Each signal operation sends "<signal>Request" and shares the SignalResponse output.
            Signal signal = (Signal) i.next();
            Element op1 = e.addElement("operation").addAttribute("name", wsModel.getNormalizedName(signal));
            
            op1.addElement("input")
            .addAttribute("message", new StringBuffer("tns:").append(wsModel.getNormalizedName(signal)).append("Request").toString());
            op1.addElement("output")
            .addAttribute("message", "tns:SignalResponse");        
        }
        
        //process messages
        for (Iterator k = processMessages.keySet().iterator(); k.hasNext();)
        {
            // A new portType per process; its name is what the matching binding's type attribute
            // refers to.
            e = rootElement.addElement("portType");
            Process p = (Process) k.next();
            e.addAttribute("name", new StringBuffer(String.valueOf(wsModel.getNormalizedName(p))).append("_PortType").toString());
            
            Collection c = processMessages.getCollection(p);
            for (Iterator i = c.iterator(); i.hasNext();)
            {
                Activity activity = (Activity) i.next();
                String m = new StringBuffer("tns:").append(wsModel.getNormalizedName(p)).toString();
                // The input message follows the activity type. For process "Order", a startmessage
                // activity uses tns:OrderStartRequest and a catchmessage activity uses
                // tns:OrderResumeRequest.
                if (activity.getType().equals("startmessage"))
                    m = new StringBuffer(m).append("StartRequest").toString();
                else if (activity.getType().equals("catchmessage"))
                    m = new StringBuffer(m).append("ResumeRequest").toString();
                // Operation names come from the activity, not the process, so one process can
                // expose several start or resume operations.
                Element op1 = e.addElement("operation").addAttribute("name", wsModel.getNormalizedName(activity));
                op1.addElement("input")
                .addAttribute("message", m);
                // All of a process's operations share one response message.
                op1.addElement("output")
                .addAttribute("message", new StringBuffer("tns:").append(wsModel.getNormalizedName(p)).append("Response").toString());
            }
        }
        
    }
    
    /**
     * The bindings mirror the port types one to one. Operations are added in the same order, with
     * the same names, in rpc style over HTTP.
     */
    private void addBindings(Element rootElement)
    {
        rootElement.addComment("BINDINGS");
        Element e = rootElement.addElement("binding ");
        e.addAttribute("name", "Root");
        // Ties this binding to Root_PortType; the Root_Port service port refers back to it as
        // tns:Root.
        e.addAttribute("type", "tns:Root_PortType");
        e.addElement(QName.get("soap:binding", SOAP_NS))
        .addAttribute("style", "rpc")
        .addAttribute("transport", TRANSPORT);
        
        Element o = e.addElement("operation").addAttribute("name", "AbortProcess");
        // Every operation here gets an empty soapAction.
        o.addElement(QName.get("soap:operation", SOAP_NS)).addAttribute("soapAction", "");
        addInputAndOutput(o);
        o = e.addElement("operation").addAttribute("name", "CancelProcess");
        o.addElement(QName.get("soap:operation", SOAP_NS)).addAttribute("soapAction", "");
        addInputAndOutput(o);
        
        //process signals
        for (Iterator i = bpManager.getBPModel().getSignals().iterator(); i.hasNext();)
        {
            Signal signal = (Signal) i.next();
            Element op1 = e.addElement("operation").addAttribute("name", wsModel.getNormalizedName(signal));
            op1.addElement(QName.get("soap:operation", SOAP_NS)).addAttribute("soapAction", "");
            addInputAndOutput(op1);
        }
        
        //process messages
        for (Iterator k = processMessages.keySet().iterator(); k.hasNext();)
        {
            // One binding per process, named by its normalized process name, which addServices
            // uses as the port's binding reference.
            e = rootElement.addElement("binding ");
            Process p = (Process) k.next();
            e.addAttribute("name", wsModel.getNormalizedName(p));
            // Points at "<process>_PortType", built in addPortTypes.
            e.addAttribute("type", new StringBuffer("tns:").append(wsModel.getNormalizedName(p)).append("_PortType").toString());
            e.addElement(QName.get("soap:binding", SOAP_NS))
            .addAttribute("style", "rpc")
            .addAttribute("transport", TRANSPORT);
            Collection c = processMessages.getCollection(p);
            for (Iterator i = c.iterator(); i.hasNext();)
            {
                Activity activity = (Activity) i.next();
                Element op1 = e.addElement("operation").addAttribute("name", wsModel.getNormalizedName(activity));
                op1.addElement(QName.get("soap:operation", SOAP_NS)).addAttribute("soapAction", "");
                addInputAndOutput(op1);
            }
        }
    }
    
    /**
     * Adds the SOAP input and output for one binding operation.
     */
    private void addInputAndOutput(Element operation)
    {
        Element e = operation.addElement("input");
        // With protectSOAP, each input also declares the literal Authorization header from the
        // AuthorizationHeader message.
        if(wsModel.protectSOAP)
        e.addElement(QName.get("soap:header", SOAP_NS)).addAttribute("use", "literal").addAttribute("message", "tns:AuthorizationHeader").addAttribute("part", "Authorization");
        e.addElement(QName.get("soap:body", SOAP_NS))
        .addAttribute("use", "literal")
        .addAttribute("namespace", TARGET_NS);
        
        
        
        e = operation.addElement("output");
      
        // The output body carries the target namespace.
        e.addElement(QName.get("soap:body", SOAP_NS))
        .addAttribute("namespace", TARGET_NS);
    }
    
    /**
     * One service named bpws. Its Root_Port serves the fixed operations, and each process in the
     * map gets its own port.
     */
    private void addServices(Element rootElement, String baseUri) throws WSDLException
    {
        rootElement.addComment("SERVICES");
        Element e = rootElement.addElement("service").addAttribute("name", "bpws");
        Element p = e.addElement("port");
        p.addAttribute("binding", "tns:Root");
        p.addAttribute("name", "Root_Port");
        p.addElement(QName.get("soap:address", SOAP_NS))
        .addAttribute("location", new StringBuffer(String.valueOf(baseUri)).append("/SOAP").toString());
            
        for (Iterator k = processMessages.keySet().iterator(); k.hasNext();)
        {
            Process process = (Process) k.next();
            String pName = wsModel.getNormalizedName(process);
            p = e.addElement("port");
            p.addAttribute("binding", new StringBuffer("tns:").append(wsModel.getNormalizedName(process)).toString());
            p.addAttribute("name", new StringBuffer(String.valueOf(pName)).append("_Port").toString());
            // A process normalized as "Order" gets port "Order_Port", bound to tns:Order at
            // ".../bpws/SOAP/Order".
            p.addElement(QName.get("soap:address", SOAP_NS))
            .addAttribute("location", new StringBuffer(String.valueOf(baseUri)).append("/SOAP/").append(pName).toString());
        }
    }

}
