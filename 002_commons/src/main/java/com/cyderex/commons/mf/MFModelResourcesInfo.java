package com.cyderex.commons.mf;

import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Path;

/**
 * Keeps several information about model resources.<br>
 * This class provides:<br>
 * <ul> 
 * <li>rapid access to a model by path
 * <li>rapid access to a file path by model
 * <li>rapid access to an {@link IMFRootElement} by its path
 * <li>rapid access to every resource of a model
 * <li>change notification
 * </ul>
 * To ensure both thread safe and atomic operations, all methods are synchronized. 
 */
public final class MFModelResourcesInfo {
    /**
     * Each registered model has one entry here and one in filesByModels. register adds to both
     * maps and unregister removes from both, so checkMapSize can require equal sizes after every
     * change.
     */
    private final Map<String, IMFRootElement> modelsByPaths = new HashMap<String, IMFRootElement>();
    private final Map<IMFRootElement, IFile> filesByModels = new HashMap<IMFRootElement, IFile>();
    private final Map<IMFRootElement, MFModelResourcesInfo.ResourcesInfo> resourcesInfoByModels = new HashMap<IMFRootElement, MFModelResourcesInfo.ResourcesInfo>();
    
    /**
     * Constructor 
     */
    public MFModelResourcesInfo() {
        
    }
    
    /**
     * A size mismatch means one of the two maps was changed without the other; Assert.isTrue then
     * throws instead of letting the maps drift apart.
     */
    private synchronized void checkMapSize(){
        int size1 = this.modelsByPaths.size();
        int size2 = this.filesByModels.size();
        Assert.isTrue( size1 == size2, "Invalid map sizes: " +
                "modelsByPaths.size="+size1+
                "  pathsByModels.size="+size2
        );
    }
    
    /**
     * Updates the path-model association
     * @param path
     * @param model
     */
    private void updateModelsByPaths(String path, IMFRootElement model){
        // A null model means removal. Listeners are notified in both cases, but the event carries
        // only the path, so a listener must call getModel to learn the new state.
        if(model == null){
            this.modelsByPaths.remove(path);
        } else {
            this.modelsByPaths.put(path, model);
        }
        // Listeners run on the calling thread while the lock on this instance is held, because
        // both callers are synchronized.
        notifyModelsByPathChanged(new ModelsByPathChangedEvent(path));
    }
    
    /**
     * Registers a model.
     * @param path relative path are computed relative to the workspace root
     * @param model
     * @throws IllegalArgumentException if path or model are null
     * @throws IllegalArgumentException if a model is already associated with the given path
     * @throws IllegalArgumentException if a path is already associated with the given model
     */
    public synchronized void register(String path, IMFRootElement model){
        //invalid arguments
        if(path == null){
            throw new IllegalArgumentException("Invalid null path");
        }
        if(model == null){
            throw new IllegalArgumentException("Invalid null model");
        }
        // Both directions are checked before anything is written, so a rejected call leaves every
        // map untouched.
        IMFRootElement oldModel = this.modelsByPaths.get(path);
        if(oldModel != null){
            throw new IllegalArgumentException("A model is already associated with the given path: "+path);
        }
        IFile oldFile = this.filesByModels.get(model);
        if(oldFile != null){
            throw new IllegalArgumentException("A path is already associated with the given model:"+oldFile);
        }
        
        //model-to-path association
        this.updateModelsByPaths(path, model);
        // The key in modelsByPaths is the string exactly as given. getModel(IFile) looks up the
        // file's full path string, for example "/proj/a.xml". A model registered as "proj/a.xml"
        // resolves to the same IFile but is not found by file.
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
        this.filesByModels.put(model, file);
        this.checkMapSize();
    }
    
    /**
     * Unregisters a model
     * @param model
     */
    public synchronized void unregister(IMFRootElement model){
        if(model == null){
            return;
        }
        String path = null;
        // This is a linear scan by identity (==), since there is no reverse index from model to
        // path. Its cost grows with the number of registered models.
        for(Map.Entry<String, IMFRootElement> entry : this.modelsByPaths.entrySet()){
            if(model == entry.getValue()){
                path = entry.getKey();
                break;
            }
        }
        
        // Even when no path refers to this instance, the error is only logged. The file entry and
        // the resources info are still removed below.
        if(path == null){
            Logs.logError("Path not found for "+this.filesByModels.get(model), MFPlugin.getDefault().getBundle());
        } else {
            this.updateModelsByPaths(path, null);
        }
        
        this.filesByModels.remove(model);
        // This also disposes the model's ResourcesInfo, so any later lookup on that instance
        // throws.
        this.unregisterResourcesMap(model);
        this.checkMapSize();
    }
    
    /**
     * Registers a model's resources.
     * @param resourcesInfo must not represent an already registered map
     * @throws IllegalArgumentException if resourcesInfo or its model are null
     * @throws IllegalArgumentException if a resources map is already associated with the model
     * @throws IllegalArgumentException if the model is not registered
     */
    public synchronized void register(ResourcesInfo resourcesInfo){
        //invalid arguments
        if(resourcesInfo == null){
            throw new IllegalArgumentException("Invalid null resources map");
        }
        IMFRootElement model = resourcesInfo.rootElement;
        if(model == null){
            throw new IllegalArgumentException("Invalid null model");
        }
        MFModelResourcesInfo.ResourcesInfo oldResourcesInfo = this.resourcesInfoByModels.get(model);
        if(oldResourcesInfo != null){
            throw new IllegalArgumentException("A resources map is already associated");
        }
        // The model must already be registered with a path, so resourcesInfoByModels never holds a
        // model that is missing from filesByModels.
        Set<IMFRootElement> models = this.getRootElements();
        if(!models.contains(model)){
            throw new IllegalArgumentException("Unknown given model");
        }
        this.resourcesInfoByModels.put(model, resourcesInfo);
        // From here on the ResourcesInfo refuses new files, so all files must be registered on it
        // before this call.
        resourcesInfo.setRegistered(true);
    }
    
    /**
     * Unregisters a model's result map
     * @param model
     */
    public synchronized void unregisterResourcesMap(IMFRootElement model){
        if(model == null){
            return;
        }
        MFModelResourcesInfo.ResourcesInfo resourcesInfo = this.resourcesInfoByModels.get(model);
        if(resourcesInfo != null){
            resourcesInfo.dispose();
        }
        this.resourcesInfoByModels.remove(model);
    }
    
    /**
     * @param file
     * @return the {@link IMFRootElement} associated with the given file; 
     *          null if file is null or is a non-registered model
     */
    public synchronized IMFRootElement getModel(IFile file){
        if(file == null){
            return null;
        }
        return this.getModel(file.getFullPath().toString());
    }
    
    /**
     * @param path the absolute path
     * @return the {@link IMFRootElement} associated with the given path;
     *          null if path is null or is associated with a non-registered model
     */
    public synchronized IMFRootElement getModel(String path){
        if(path == null){
            return null;
        }
        return this.modelsByPaths.get(path);
    }
    
    /**
     * 
     * @param model
     * @return the {@link IFile} associated with the given model;
     *          null if model is null or is a non-registered model
     */
    public synchronized IFile getFile(IMFRootElement model){
        if(model == null){
            return null;
        }
        IFile file = this.filesByModels.get(model);
        // A mapped file that is not accessible gives null, the same answer as for an unregistered
        // model.
        if(file != null && file.isAccessible()){
            return file;
        } else {
            return null;
        }
    }
    
    /**
     * @return models
     */
    public synchronized Set<IMFRootElement> getRootElements(){
        // A copy is returned, so callers can iterate without holding the lock and cannot alter the
        // map.
        return new HashSet<IMFRootElement>(this.filesByModels.keySet());
    }
    
    /**
     * @param mainElement
     * @return the file where the given MFMainElement is declared;
     * <br>null if mainElement is null or the mapping does not contains the mainElement
     */
    public synchronized IFile getFileByMainElement(IMFElement mainElement){
        if(mainElement == null){
            return null;
        }
        IMFRootElement root = mainElement.getRootElement();
        if(root == null){
            return null;
        }
        MFModelResourcesInfo.ResourcesInfo resourcesInfo = this.resourcesInfoByModels.get(root);
        if(resourcesInfo == null){
            return null;
        }
        return resourcesInfo.getFileByMainElement(mainElement);
    }
    
    /**
     * @param file
     * @return the main element associated with the given file;
     * <br>null there is no main element declared in the file.
     */
    public synchronized IMFElement getMainElementByFile(IFile file){
        if(file == null){
            return null;
        }
        // The first match in HashMap iteration order wins. If two models listed the same file,
        // which one is returned is not fixed.
        Iterator<MFModelResourcesInfo.ResourcesInfo> iter = this.resourcesInfoByModels.values().iterator();
        while(iter.hasNext()){
            MFModelResourcesInfo.ResourcesInfo resourcesInfo = iter.next();
            IMFElement mainElement = resourcesInfo.getMainElementByFile(file);
            if(mainElement != null){
                return mainElement;
            }
        }
        return null;
    }
    
    /**
     * 
     * @return true if this instance does not keep any information about models and its resources.
     */
    public synchronized boolean isEmpty(){
        // Only the path map is consulted; by the size invariant, filesByModels is then empty as
        // well.
        return this.modelsByPaths.isEmpty();
    }
    
    /**
     * Disposes this {@link MFModelResourcesInfo} instance
     */
    public synchronized void dispose(){
        // Listeners are not notified of these removals.
        this.modelsByPaths.clear();
        this.filesByModels.clear();
    }
    
    
    /**
     * Keeps every relevant {@link IResource} of a model.
     * <ul>
     * <li> Every file can be accessed by its main element
     * <li> Every main element can be accessed by its file
     * </ul>  
     */
    public static final class ResourcesInfo {
        /**
         * Never null, which the constructor asserts. It is the key this instance is stored under
         * in resourcesInfoByModels.
         */
        public final IMFRootElement rootElement;
        
        /**
         * These two maps form a one-to-one mapping between files and main elements. register
         * rejects a duplicate on either side, so their sizes stay equal.
         */
        private final Map<IFile, IMFElement> mainElementsByFiles = new HashMap<IFile, IMFElement>();
        private final Map<IMFElement, IFile> filesByMainElements = new HashMap<IMFElement, IFile>();
        
        
        /**
         * Lifecycle: files are added while the instance is unregistered. The outer register then
         * seals it with setRegistered(true). After dispose, every access throws.
         */
        private boolean registered = false;
        private boolean disposed = false;
        
        /**
         * Constructor
         * @param rootElement
         */
        public ResourcesInfo(IMFRootElement rootElement){
            this.rootElement = rootElement;
            Assert.isNotNull(rootElement);
        }
        
        private synchronized void setRegistered(boolean registered){
            // The flag only moves from false to true. Going back to false throws, while setting
            // true again is allowed.
            if(this.registered && ! registered){
                throw new IllegalArgumentException("Cannot set as unregisterd a "+
                        ResourcesInfo.class.getSimpleName()+" already registered" );
            }
            this.registered = registered;
        }
        
        private synchronized boolean isRegistered(){
            return this.registered;
        }
        
        private synchronized void checkMapSize(){
            int size1 = this.mainElementsByFiles.size();
            int size2 = this.filesByMainElements.size();
            Assert.isTrue( size1 == size2, "Invalid map sizes: " +
                    "mainElementsByFiles.size="+size1+
                    "  filesByMainElements.size="+size2
            );
        }
        
        
        /**
         * Registers an association between a file and a main mfmodel element
         * @param file
         * @param mainElement
         * @throws IllegalArgumentException if this instance is disposed
         * @throws IllegalArgumentException if file or element are null
         * @throws IllegalArgumentException if itsn't possible to register a new file 
         *      because the registering step is completed
         * @throws IllegalArgumentException if a main element is already associated with the given file
         * @throws IllegalArgumentException if a file is already associated with the given main element
         */
        public synchronized void register(IFile file, IMFElement mainElement){
            // The disposed state is checked before the sealed state, and both before the
            // arguments.
            if(disposed){
                throw new IllegalArgumentException(ResourcesInfo.class.getSimpleName()+" si disposed" );
            }
            if(this.isRegistered()){
                throw new IllegalArgumentException(
                        "Cannot register a new file: registering step is completed" );
            }
            if(file == null){
                throw new IllegalArgumentException("Invalid null file");
            }
            if(mainElement == null){
                throw new IllegalArgumentException("Invalid null main element");
            }
            IMFElement oldMainElement = this.mainElementsByFiles.get(file);
            if(oldMainElement != null){
                throw new IllegalArgumentException("A main element is already associated with the given file: "+file);
            }
            IFile oldFile = this.filesByMainElements.get(mainElement);
            if(oldFile != null){
                throw new IllegalArgumentException("A file is already associated with the given main element:"+oldFile);
            }
                        
            // Both maps are written only after every check has passed, so a rejected call changes
            // nothing.
            this.mainElementsByFiles.put(file, mainElement);
            this.filesByMainElements.put(mainElement, file);
            this.checkMapSize();
        }
        
        /**
         * Unregisters
         * @param mainElement the main element to unregister
         * @throws IllegalArgumentException if this instance is disposed
         * @throws IllegalArgumentException if itsn't possible to unregister a file 
         *      because the registering step is completed
         */
        @SuppressWarnings("unused")
        private synchronized void unregister(IMFElement mainElement){
            if(disposed){
                throw new IllegalArgumentException(ResourcesInfo.class.getSimpleName()+" si disposed" );
            }
            if(this.isRegistered()){
                throw new IllegalArgumentException(
                        "Cannot unregister a new file: registering step is completed" );
            }
            if(mainElement == null){
                return;
            }
            // For an unmapped element, file is null and removing a null key from a HashMap does
            // nothing.
            IFile file = this.filesByMainElements.get(mainElement);
            this.mainElementsByFiles.remove(file);
            this.filesByMainElements.remove(mainElement);
            this.checkMapSize();
        }
        
        /**
         * @param mainElement
         * @return the file where the given MFMainElement is declared;
         * <br>null if mainElement is null or the mapping does not contains the mainElement
         * @throws IllegalArgumentException if this instance is disposed
         */
        private synchronized IFile getFileByMainElement(IMFElement mainElement){
            if(disposed){
                throw new IllegalArgumentException(ResourcesInfo.class.getSimpleName()+" si disposed" );
            }
            //invalid arguments
            if(mainElement == null){
                return null;
            }
            
            return this.filesByMainElements.get(mainElement);
        }
        
        /**
         * @param file
         * @return the main element associated with the given file;
         * <br>null there is no main element declared in the file
         * @throws IllegalArgumentException if this instance is disposed
         */
        private synchronized IMFElement getMainElementByFile(IFile file){
            if(disposed){
                throw new IllegalArgumentException(ResourcesInfo.class.getSimpleName()+" si disposed" );
            }
            //invalid arguments
            if(file == null){
                return null;
            }
            
            return this.mainElementsByFiles.get(file);
        }
        
        /**
         * 
         * @return files
         *      without taking account possibility that elements are removed from the model
         */
        private synchronized Set<IFile> getFiles(){
            if(disposed){
                throw new IllegalArgumentException(ResourcesInfo.class.getSimpleName()+" si disposed" );
            }
            // A copy is returned, so later changes to the map do not reach the caller.
            return new HashSet<IFile>(mainElementsByFiles.keySet());
        }
        
        /**
         * Disposes this {@link ResourcesInfo} instance
         */
        private synchronized void dispose(){
            // The flag is set before the maps are cleared, so any later call throws rather than
            // answering from empty maps.
            this.disposed = true;
            this.mainElementsByFiles.clear();
            this.filesByMainElements.clear();
        }
    }
    
    
    /**
     * The list keeps insertion order. addMFModelResourceInfoLister refuses null and duplicates, so
     * each listener is called at most once per event.
     */
    private final List<IMFModelResourceInfoLister> modelResourceInfoListers = new ArrayList<IMFModelResourceInfoLister>();

    /**
     * Adds a new listener
     * @param listener
     */
    public final void addMFModelResourceInfoLister(IMFModelResourceInfoLister listener){
        if(modelResourceInfoListers == null || listener == null || modelResourceInfoListers.contains(listener)){
            return;
        }
        modelResourceInfoListers.add(listener);
    }
    
    /**
     * Removes a listener
     * @param listener
     */
    public final void removeMFModelResourceInfoLister(IMFModelResourceInfoLister listener){
        if(modelResourceInfoListers == null || listener == null || ! modelResourceInfoListers.contains(listener)){
            return;
        }
        modelResourceInfoListers.remove(listener);
    }
    
    /**
     * Notifies listeners that the models by path mapping has changed
     * @param event
     */
    protected final void notifyModelsByPathChanged(ModelsByPathChangedEvent event){
        // Iteration runs over a copy, so a listener may add or remove listeners during the
        // callback. A listener that throws is logged and the remaining ones still run.
        for(IMFModelResourceInfoLister listener : new ArrayList<IMFModelResourceInfoLister>(modelResourceInfoListers)){
            try{
                listener.modelsByPathChanged(event); 
            } catch(Throwable thr){
                Logs.logError(thr, MFPlugin.getDefault().getBundle());
            }
        }
    }
    
    
    /**
     * Monitor changes of the models by path mapping
     */
    public static interface IMFModelResourceInfoLister {
        
        /**
         * @param event
         */
        void modelsByPathChanged(ModelsByPathChangedEvent event);
    }
    
    
    /**
     * This event keeps info about a change related with the models by path mapping
     */
    public static final class ModelsByPathChangedEvent {
        /**
         * This is the path whose mapping was added or removed. It is never null, since register
         * rejects null paths and unregister passes an existing key.
         */
        public final String path;
        
        /**
         * Constructor
         * @param path a not null value
         */
        private ModelsByPathChangedEvent(String path){
            this.path = path;
        }
    }
}
