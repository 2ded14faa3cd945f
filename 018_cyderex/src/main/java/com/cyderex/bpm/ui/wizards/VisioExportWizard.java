/*
 * Exports a BPM process file as Visio template XML (.vtx). The process model is loaded from the
 * diagram cache, and its pools, lanes, nodes and flow connectors are turned into rows of Object
 * arrays and ray descriptors. A Groovy template shipped in the bundle then renders those rows to
 * the target file. The instance doExport builds the parameter map on the calling thread and runs
 * exportAsVisio in the wizard container. Any throwable from that run is carried back in a
 * one-element array and rethrown. computeElementsPositions and fillList also grow a page-bounds
 * pair that doExport turns into the page size. The static doExport(IProject, File) drives the
 * wizard through test helpers for every .bpm file in a project's Processes folder.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMCommentProvider;
import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.model.IEndError;
import com.cyderex.bpm.model.IEndEvent;
import com.cyderex.bpm.model.IEndMessage;
import com.cyderex.bpm.model.IEndSignal;
import com.cyderex.bpm.model.IExclusiveGateway;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IInclusiveGateway;
import com.cyderex.bpm.model.IIntermediateCatching;
import com.cyderex.bpm.model.IIntermediateCatchingConditional;
import com.cyderex.bpm.model.IIntermediateCatchingError;
import com.cyderex.bpm.model.IIntermediateCatchingMessage;
import com.cyderex.bpm.model.IIntermediateCatchingSignal;
import com.cyderex.bpm.model.IIntermediateCatchingTimer;
import com.cyderex.bpm.model.IIntermediateEvent;
import com.cyderex.bpm.model.IIntermediateThrowingMessage;
import com.cyderex.bpm.model.IIntermediateThrowingSignal;
import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IParallelGateway;
import com.cyderex.bpm.model.IPool;
import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.bpm.model.IStartMessage;
import com.cyderex.bpm.model.IStartSignal;
import com.cyderex.bpm.model.IStartTimer;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.model.ITextAnnotation;
import com.cyderex.bpm.ui.figures.FlowConnectorFigure;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.wizards.LogTestHelper;
import com.cyderex.commons.mf.ui.wizards.WizardTestHelper;
import com.cyderex.commons.mf.ui.wizards.WorkspaceTestHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyClassLoader2;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;

import groovy.lang.Binding;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;

public class VisioExportWizard extends AbstractBPMExportWizard {
    /**
     * Formats the creationTime template parameter as local date and time with no zone suffix.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		private static final String VTX_FILE_EXTENSION = "vtx";
		private static final String MAIN_TEMPLATE_FILE = "VisioExport/Main.template";

		private static final float XRatio = 80; 
		private static final float YRatio = 200; 

		/**
		 * fillList adds this twice to every element's x, and half of it (0.2) to its y, to clear
		 * the lane title band.
		 */
		private static final float LANE_TITLE_WIDTH = 0.4f; // in inches
		private static final float POOL_TITLE_HEIGHT = 0.25f; // in inches

		private static final Map<Class<? extends IMFElement>, String> TEMPLATES; 

    static {
        Map<Class<? extends IMFElement>, String> map = new HashMap<Class<? extends IMFElement>, String>();
        // Gateways
        map.put(IParallelGateway.class, "ParallelGateway");
        map.put(IExclusiveGateway.class, "ExclusiveGateway");
        map.put(IInclusiveGateway.class, "InclusiveGateway");
        // Start Events
        map.put(IStartEvent.class, "StartEvent");
        map.put(IStartMessage.class, "StartMessage");
        map.put(IStartTimer.class, "StartTimer");
        map.put(IStartConditional.class, "StartConditional");
        map.put(IStartSignal.class, "StartSignal");
        // Intermediate Events
        map.put(IIntermediateEvent.class, "IntermediateEvent");
        map.put(IIntermediateCatchingMessage.class, "IntermediateCMessage");
        map.put(IIntermediateCatchingTimer.class, "IntermediateCTimer");
        map.put(IIntermediateCatchingError.class, "IntermediateCError");
        map.put(IIntermediateCatchingConditional.class, "IntermediateCConditional");
        map.put(IIntermediateCatchingSignal.class, "IntermediateCSignal");
        map.put(IIntermediateThrowingMessage.class, "IntermediateTMessage");
        map.put(IIntermediateThrowingSignal.class, "IntermediateTSignal");
        // End Events
        map.put(IEndEvent.class, "EndEvent");
        map.put(IEndMessage.class, "EndMessage");
        map.put(IEndError.class, "EndError");
        map.put(IEndSignal.class, "EndSignal");
        // Subprocess
        map.put(ISubprocess.class, "Subprocess");
        // Text Annotation
        map.put(ITextAnnotation.class, "TextAnnotation");
        TEMPLATES = Collections.unmodifiableMap(map);
    }

    public VisioExportWizard() {
        super("Export Microsoft Visio Template XML");
    }

    protected BPMExportWizardPage createBPMExportWizardPage(IStructuredSelection selection) {
        return new BPMExportWizardPage(selection, getWizardContext(), this, "Export a Process as Microsoft Visio Template XML.",
            "Select the target folder: ", true);
    }

    /**
     * chomp strips ".bpm" only when it ends the name. For example, "order.bpm" becomes
     * "order.vtx", but "order.xml" becomes "order.xml.vtx".
     */
    protected File computeTargetFile(File targetFolder, IFile sourceFile) {
        return new File(targetFolder, new StringBuilder().append(StringUtils.chomp(sourceFile.getName(), ".bpm")).append('.')
            .append(VTX_FILE_EXTENSION).toString());
    }

    /**
     * Returns false when the model cannot be loaded or the container run fails. Returns true after
     * the template has been written. Any other throwable is logged and rethrown.
     */
    protected boolean doExport(IFile sourceFile, final File targetFile) throws Throwable {
        final Bundle bundle = Platform.getBundle("com.cyderex.bpm.ui");
        File file;
        try {
            // Resolves the Main.template bundle entry to a local file URL, so the Groovy registry
            // can read it as a plain File.
            file = new File(FileLocator.toFileURL(bundle.getEntry(MAIN_TEMPLATE_FILE)).getFile());
        } catch (IOException e1) {
            throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.bpm.ui", IStatus.OK, "Could not read " + MAIN_TEMPLATE_FILE, e1));
        }
        final File templateFile = file;

        // The anonymous runnable cannot assign a local variable, so this one-element array carries
        // its throwable back out.
        final Throwable[] exceptions = new Throwable[1];
        try {
            DiagramsResourceCache.DiagramCachedResource cachedResource = DiagramsResourceCache.INSTANCE.getCachedResourceByFile(sourceFile);
            IBPMProject bpmProject = cachedResource != null ? cachedResource.getModel() : null;
	          // In test mode, the string form of the cached model is compared with a freshly
	          // loaded one. A mismatch is only logged, and the export goes on with the cached
	          // model.
	          if (DiagramsResourceCache.ENABLE_TEST) {
	       			IBPMProject oldBPMProject = BPMHelper.oldGetBPMProject(sourceFile);
							if (!(oldBPMProject + "").equals(bpmProject + "")) {
	       				WRUIStartupPlugin.logException(new RuntimeException("Different content"), "com.cyderex.bpm.ui");
	       			}
	          }

	          if (bpmProject == null) {
	          	WRUIStartupPlugin.logException(new Exception(new StringBuilder("Cannot load Process for '").append(sourceFile.getFullPath()).append("'").toString()), "com.cyderex.bpm.ui");
	          	return false;
	          }
            
	        // Shared with computeElementsPositions, which sets first to the widest lane extent and
	        // accumulates the total height into second.
	        Pair<Float, Float> pageBounds = new Pair<Float, Float>(0f, 0f);
	        final List<Object[]> elementsInfo = computeElementsPositions(bpmProject, pageBounds);
	        final List<Object[]> flowConnectors = computeFlowConnectors(bpmProject, pageBounds);
	        final Map<String, List<Object>> sourceRays = computeSourceRays(bpmProject);
	  
	        // Work budget for beginTask: one unit per element row and two per connector. The
	        // monitor itself is placed in params, so the template can report against it.
	        final int monitorSteps = elementsInfo.size() + flowConnectors.size() * 2;
	  
	        final Map<String, Object> params = new HashMap<String, Object>();
	        params.put("pageName", StringUtils.substringBeforeLast(sourceFile.getName(), "."));
	        params.put("creationTime", DATE_FORMAT.format(new Date()));
	        params.put("uiPluginDir", new File(FileLocator.toFileURL(bundle.getEntry("/")).getFile()).getAbsolutePath());
	        params.put("elementsInfo", elementsInfo);
	        params.put("flowConnectors", flowConnectors);
	        // Three units are added beyond the widest lane's largest scaled x. Height is used as
	        // accumulated.
	        params.put("pageWidth", pageBounds.first + 3);
	        params.put("pageHeight", pageBounds.second);
	        params.put("laneTitleWidth", LANE_TITLE_WIDTH);
	        params.put("poolTitleHeight", POOL_TITLE_HEIGHT);
	        params.put("gatewayDiameter", GATEWAY_DIAMETER);
	        params.put("gatewayTextWidth", GATEWAY_TEXT_WIDTH);
	        params.put("gatewayTextHeight", GATEWAY_TEXT_HEIGHT);
	        params.put("eventDiameter", EVENT_DIAMETER);
	        params.put("eventTextWidth", EVENT_TEXT_WIDTH);
	        params.put("eventTextHeight", EVENT_TEXT_HEIGHT);
	        params.put("sourceRays", sourceRays);
	  
	        try {
	            // fork is true and cancelable is false, so the export runs off the calling thread
	            // and cannot be cancelled. run blocks until it finishes.
	            getContainer().run(true, false, new IRunnableWithProgress() {
	                public void run(IProgressMonitor monitor) {
	                    try {
	                        exportAsVisio(targetFile, templateFile, monitor, monitorSteps, params);
	                    } catch (Throwable e) {
	                        exceptions[0] = e;
	                    }
	                }
	            });
	        } catch (InvocationTargetException e) {
	            WRUIStartupPlugin.logException(e, "Unable to export", "com.cyderex.bpm.ui");
	            return false;
	        }
	        // Rethrows what the runnable caught. The surrounding catch logs it before passing it
	        // on.
	        if (exceptions[0] != null) {
	            throw exceptions[0];
	        }
	        
            return true;
        } catch (Throwable t) {
            WRUIStartupPlugin.logException(t, "com.cyderex.bpm.ui");
            throw t;
        }
    }

    /**
     * Puts the monitor into the caller's params map before evaluating the template. done() sits in
     * finally, so the monitor is closed even when the template or the write fails.
     */
    public static final void exportAsVisio(File targetFile, File templateFile, IProgressMonitor monitor, int monitorSteps, Map<String, Object> params) throws OperationCanceledException, CoreException {
        monitor.beginTask("Exporting...", monitorSteps);
        try {
	        params.put("monitor", monitor);
	        runTemplate(targetFile, params, templateFile);
        } finally {
        	monitor.done();
        }
    }

		/**
		 * Keys are "sourceId targetId". A node with one outgoing connector gets RIGHT. With two or
		 * more, the first target gets TOP, the second DOWN and the rest RIGHT. For example, A→B,
		 * A→C, A→D yields "A B"=TOP, "A C"=DOWN, "A D"=RIGHT. Two connectors to the same target
		 * share one key, so the later one wins.
		 */
		private static Map<String, List<Object>> computeSourceRays(IBPMProject bpmProject) {
      Map<String, List<Object>> sourceRays = new HashMap<String, List<Object>>();
			List<IBPMNode> nodes = new ArrayList<IBPMNode>();
      // Nodes are gathered from every Lane element in the project through getAllBPMNodeList.
      for (IMFElement lane: bpmProject.getElementsByQName("Lane")) {
      	nodes.addAll(((ILane)lane).getAllBPMNodeList());
      }
      for (IBPMNode node : nodes) {
      	try {
	        String srcId = node.valueOf("@id");
	        List<IFlowConnector> connectors = node.getOutgoingFlowConnectorList();
	        int size = connectors.size();
	        if (size <= 0) continue;
	        if (size == 1) {
	        	IBPMNode tgxNode = connectors.get(0).getTargetBPMNode();
	        	sourceRays.put(new StringBuilder(String.valueOf(srcId)).append(" ").append(tgxNode.valueOf("@id")).toString(), createRightRay());
	        } else if (size > 1) {
	        	IBPMNode firstTarget = connectors.get(0).getTargetBPMNode();
	        	sourceRays.put(new StringBuilder(String.valueOf(srcId)).append(" ").append(firstTarget.valueOf("@id")).toString(), createTopRay());
	        	IBPMNode secondTarget = connectors.get(1).getTargetBPMNode();
	        	sourceRays.put(new StringBuilder(String.valueOf(srcId)).append(" ").append(secondTarget.valueOf("@id")).toString(), createDownRay());
	        	for (int i = 2; i < size; i++) {
	        		IBPMNode tgxNode = connectors.get(i).getTargetBPMNode();
		        	sourceRays.put(new StringBuilder(String.valueOf(srcId)).append(" ").append(tgxNode.valueOf("@id")).toString(), createRightRay());
	        	}
	        }
      	} catch (Throwable t) {
      		// A failure on one node is printed and that node gets no rays. The remaining nodes are
      		// still processed.
      		t.printStackTrace();
      	}
      }
			return sourceRays;
		}

		/**
		 * [0] - ratio for position, [1] - extra height, [2] - ambit, [3] - short name  
		 */
		private static final List<Object> createRightRay() {
		 	List<Object> list = new ArrayList<Object>();
		 	// Autoboxing stores Integer for 1 and Double for 0.5d. Slots [0] and [1] therefore
		 	// hold different boxed types across the three ray kinds.
		 	list.add(1);
		 	list.add(0.5d);
		 	list.add(1);
		 	list.add("RIGHT");
		 	return list;
		}

		private static final List<Object> createDownRay() {
		 	List<Object> list = new ArrayList<Object>();
		 	list.add(0.5d);
		 	list.add(0);
		 	list.add(3);
		 	list.add("DOWN");
		 	return list;
		}

		private static final List<Object> createTopRay() {
		 	List<Object> list = new ArrayList<Object>();
		 	list.add(0.5d);
		 	list.add(1);
		 	list.add(4);
		 	list.add("TOP");
		 	return list;
		}

		/**
		 * Every row is [id, template name, x, y, label, extra width, height, comment]. A pool row
		 * precedes its lanes, and a lane row follows its own elements. offsetX stays 0, so
		 * everything is placed from the left edge. For example, the first pool sits at y 0 and its
		 * first lane at 0.25. If that lane's height is 3, the next lane starts at 3.25.
		 */
		private static final List<Object[]> computeElementsPositions(IBPMProject bpmProject, Pair<Float, Float> pageBounds) {
	  	List<Object[]> list = new ArrayList<Object[]>();
	  	float offsetX = 0;
	  	float offsetY = 0;
	  	for(IPool pool : bpmProject.getGraphPoolList()) {
	      list.add(new Object[]{
	      		pool.valueOf("@id"),
	      		"Pool",
	      		offsetX,
	      		offsetY,
	      		getText(pool),
	      		0,
	      		0,
	      		getComment(pool)
	      });
	      offsetY += POOL_TITLE_HEIGHT;
	      for(ILane lane : pool.getGraphLaneList()) {
	      	float offsetLaneX = offsetX;
	      	float offsetLaneY = offsetY;
		      Pair<Float, Float> laneBounds = new Pair<Float, Float>(0f, 0f);
		      List<IBPMElement> elements = new ArrayList<IBPMElement>();
		      elements.addAll(lane.getBPMNodeList());
		      elements.addAll(lane.getTextAnnotationList());
		      // Nodes are laid out before text annotations. laneBounds collects the lane-local
		      // maximum x and height from each of them.
		      for(IBPMElement element : elements) {
		      	fillList(offsetX, offsetY, element, list, laneBounds);
		      }
		      // Heuristic
		      laneBounds.second += 0f;
	        // The lane row's height slot holds the largest lane-local y plus one, as computed in
	        // fillList.
	        list.add(new Object[]{
	        		lane.valueOf("@id"),
	        		"Lane",
	        		offsetLaneX,
	        		offsetLaneY,
	        		getText(lane),
	        		0,
	        		laneBounds.second,
	        		getComment(lane)
	        });
	      	offsetY += laneBounds.second;
	    		// Page width tracks the widest lane. Page height adds each lane's height.
	    		pageBounds.first = Math.max(pageBounds.first, laneBounds.first);
	    		pageBounds.second += laneBounds.second;
	      }
	      offsetY += POOL_TITLE_HEIGHT;
    		// Matches the two POOL_TITLE_HEIGHT steps of offsetY, so each pool adds 0.5 beyond its
    		// lanes.
    		pageBounds.second += 2 * POOL_TITLE_HEIGHT;
	    }
	    return list;
	  }

		private static final void fillList(float offsetX, float offsetY, IBPMElement element, List<Object[]> list, Pair<Float, Float> bounds) {
      float grx = 0;
      float gry = 0;
    	try {
        grx = Float.parseFloat(element.valueOf("@gr:x"));
        gry = Float.parseFloat(element.valueOf("@gr:y"));
    	} catch (NumberFormatException nfe) {
    		return;
    	}
      // Example: gr:x 400 and gr:y 300 scale to 5 and 1.5. The bounds then become at least 5 wide
      // and 2.5 high, and the placed point is (5 + offsetX + 0.8, 1.5 + offsetY + 0.2).
      grx /= XRatio;
      gry /= YRatio;
    	// Heuristic
  		bounds.first = Math.max(bounds.first, grx);
  		bounds.second = Math.max(bounds.second, gry + 1);
    	// end of Heuristic
      grx += offsetX + LANE_TITLE_WIDTH + LANE_TITLE_WIDTH;
      gry += offsetY + LANE_TITLE_WIDTH / 2;
      String template = null;
      // The task template comes from @execution. Any value other than the three known ones drops
      // the task.
      if (element instanceof ITask) {
      	String execution = element.valueOf("@execution");
      	if ("userExecution".equals(execution)) {
      		template = "UserTask";
      	} else if ("serviceExecution".equals(execution)) {
      		template = "ServiceTask";
      	} else if ("manualExecution".equals(execution)) {
      		template = "ManualTask";
      	} else {
      		return;
      	}
      } else {
      	template = TEMPLATES.get(element.getPublicType());
      }
      if (template == null) {
      	return;
      }
      // Tasks and subprocesses reserve extra width of EVENT_DIAMETER per attached event. Only an
      // IAbstractTask contributes events. Event rows follow the parent row and start at the
      // parent's x. Each is placed at y = gry - 0.12 + 0.5 and steps one diameter to the right, so
      // with two events they sit at grx and grx + 0.24.
      if (element instanceof ITask || element instanceof ISubprocess) {
      	float childX = grx;
      	float childY = gry - EVENT_DIAMETER / 2 + EVENT_TEXT_HEIGHT / 2;
      	List<IIntermediateCatching> children = new ArrayList<IIntermediateCatching>();
      	if (element instanceof IAbstractTask) {
	      	children.addAll(((IAbstractTask)element).getAssociatedEventList());
      	}
	      list.add(new Object[]{
	      		element.valueOf("@id"),
	      		template,
	      		grx,
	      		gry,
	      		getText(element),
	      		EVENT_DIAMETER * children.size(),
	      		0,
	      		getComment(element)
	      });
	      for (IIntermediateCatching child : children) {
		      list.add(new Object[]{
		      		child.valueOf("@id"),
		      		TEMPLATES.get(child.getPublicType()),
		      		childX,
		      		childY,
		      		getText(child),
	      			0,
	      			0,
	      			getComment(child)
		      });
		      childX += EVENT_DIAMETER;
	      }
      } else {
	      list.add(new Object[]{
	      		element.valueOf("@id"),
	      		template,
	      		grx,
	      		gry,
	      		getText(element),
	      		0,
	      		0,
	      		getComment(element)
	      });
      }      
	  }

		private static List<Object[]> computeFlowConnectors(IBPMProject bpmProject, Pair<Float, Float> pageBounds) {
      List<Object[]> list = new ArrayList<Object[]>();
      for(IMFElement flowConnector : bpmProject.getElementsByQName("FlowConnector")) {
        float bendpointX = 0;
        float bendpointY = 0;
				try {
	  			String[] bendpoints = StringUtils.split(flowConnector.valueOf("@gr:bendpoints"));
        	bendpointX = Float.parseFloat(bendpoints[0]) / XRatio;
        	bendpointY = Float.parseFloat(bendpoints[1]) / YRatio;
				} catch (Throwable t) {}
        list.add(new Object[]{
        		flowConnector.valueOf("@id"),
        		flowConnector.valueOf("../@id"),
        		flowConnector.valueOf("@to"),
        		getText(flowConnector),
        		bendpointX,
        		bendpointY
        });
      }
      return list;
	  }

	  private static String getText(IMFElement element) {
	  	if (element instanceof IFlowConnector) {
	  		return FlowConnectorFigure.prepareName(element);
	  	}
	  	String str = BPMElementLabelProvider.INSTANCE.getText(element);
	  	if (!(element instanceof ITextAnnotation) && "".equals(element.valueOf("@name"))) {
	  		str = "";
	  	}
  		String code = element.valueOf("@code").trim();
  		if (StringUtils.isNotBlank(code)) {
  			code = code + " - ";
  		}
      str = code + WordUtils.wrap(str, 50);
	  	// A subprocess with a resolved external target gets a second line. It holds the external
	  	// pool's code as "code - " followed by the external element's label, or nothing when that
	  	// element has no name.
	  	if (element instanceof ISubprocess) {
	  		BPMHelper.TargetEventInfo externalSignalInInfo = BPMHelper.getTargetEventInfo(element);
	  		if (externalSignalInInfo != null && externalSignalInInfo.extElement != null) {
	  			String extPoolCode = externalSignalInInfo.extPool.valueOf("@code");
	  			String temp = !"".equals(externalSignalInInfo.extElement.valueOf("@name"))? 
	  					BPMElementLabelProvider.INSTANCE.getText(externalSignalInInfo.extElement) : 
	  						"";
	  			if (StringUtils.isNotBlank(extPoolCode)) {
	  				extPoolCode = extPoolCode + " - ";
	  			}
	  			str = str + "\n" + extPoolCode + temp;
	  		}
	  	}
	  	return str;
	  } 

	  private static String getComment(IMFElement element) {
		  // Wrapping the comment XPath in string() makes valueOf return its text content. That
		  // text is then wrapped at 50 columns.
		  String text = element.valueOf(new StringBuilder("string(").append(BPMCommentProvider.INSTANCE.getGraphicalCommentXPath(element.getRootElement())).append(")").toString());
      return WordUtils.wrap(text, 50);
	  }

	  /**
	   * The Binding starts empty and the parameters are passed separately to evaluate. The whole
	   * result is buffered in memory before writing. Write and transform failures are both turned
	   * into CoreException with an ERROR status.
	   */
	  private static void runTemplate(File targetFile, Map<String, Object> params, File templateFile) throws CoreException, OperationCanceledException {
	    try {
	      Binding binding = new Binding();
	      GroovyRegistry registry = new GroovyRegistry();
	  
	      ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
	      // Loads template classes through the current thread's context class loader, which is the
	      // worker thread when called from the wizard run.
	      GroovyClassLoader2 gcl = new GroovyClassLoader2(contextClassLoader);
	  
	      GroovyTemplate template = registry.getGroovyTemplate(templateFile, null, gcl);
	      StringWriter writer = new StringWriter();
	      template.evaluate(binding, params, writer);
	      String templateResult = writer.toString();
	      try {
	        FileUtils.writeStringToFile(targetFile, templateResult);
	      } catch (IOException e) {
	        throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.bpm.ui", IStatus.OK, "Could not write result file", e));
	      }
	    } catch (TransformException e) {
	      throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.bpm.ui", IStatus.OK, "Could not execute " + templateFile, e));
	    }
	  }

	  /**
	   * Sizes passed to the template. EVENT_DIAMETER also spaces attached events in fillList.
	   */
	  private static final float GATEWAY_DIAMETER = 0.3f;
	  private static final float GATEWAY_TEXT_WIDTH = 2f;
	  private static final float GATEWAY_TEXT_HEIGHT = 1f;
	  private static final float EVENT_DIAMETER = 0.24000001f;
	  private static final float EVENT_TEXT_WIDTH = 2f;
	  private static final float EVENT_TEXT_HEIGHT = 1f;

	  /**
	   * Batch export of a project's processes. Each export failure is logged with the file and
	   * target, and the loop continues. In finally, the project is refreshed to infinite depth,
	   * and any refresh error is ignored.
	   */
	  public static final void doExport(IProject sourcePrj, File targetDir) {
      try {
        try {
          if (targetDir.exists()) {
            targetDir.delete();
          }
          // mkdirs makes sure the target directory and its parents exist before any file is
          // written there.
          targetDir.mkdirs();
          IContainer folder = BusinessModelingProjectWizard.ensureSubFolderExists(sourcePrj, "Processes", true);
          IResource[] members = folder.members();
          for (IResource member : members) {
          	// Only existing files whose lower-cased name ends with ".bpm" are exported. Subfolders
          	// are not descended into.
          	if (member.exists() && member instanceof IFile && member.getName().toLowerCase().endsWith(".bpm")) {
              try {
              	testWizard(targetDir.getPath(), (IFile)member);
              } catch (Throwable ex) {
                WRUIStartupPlugin.logException(new Exception("Failed exporting '" + member + "' in '" + targetDir + "'", ex), "com.cyderex.bpm.ui");
              }
          	}
          }
        } catch (Exception e) {
          WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
        }	
      } finally { 
        try	{
        	if (sourcePrj != null) {
            sourcePrj.refreshLocal(IResource.DEPTH_INFINITE, null);
        	}
        } catch (Throwable t) {}
      }
    }

		/**
		 * Clears the log and opens the export wizard on sourceFile. It types targetDirPath into
		 * the first text field, finishes, and waits for the workspace refresh and pending UI
		 * events. It then runs the LogTestHelper log check and returns the path unchanged.
		 */
		private static final String testWizard(String targetDirPath, IFile sourceFile) throws Exception {
			LogTestHelper.deleteLogFile();
			WizardTestHelper.WizardInfo wzInfo = WizardTestHelper.createExportWizard(VisioExportWizard.class.getName(), new StructuredSelection(sourceFile));
			Text first = WizardTestHelper.getFirstText(wzInfo.getShell());
			first.setText(targetDirPath);
			wzInfo.performFinish();
			WorkspaceTestHelper.waitForRefresh();
			MFUIPlugin.consumeUIEvents();
			LogTestHelper.checkLogFile();
			return targetDirPath;
		}
}
