/*
 * Adds two string arrays, the modules added and the modules deleted, to the login form bean,
 * exposed through plain getters and setters that Struts can fill.
 */
package com.cyderex.struts.admin;

import com.cyderex.struts.LoginFormBean;

public class AdminFormBean extends LoginFormBean {
    private static final long serialVersionUID = 4427417894502688351L;

    /**
     * Stays null until set; the setters keep the caller's array itself, not a copy.
     */
    private String[] addedModules;

    private String[] deletedModules;
    
    public String[] getAddedModules() {
        return this.addedModules;
    }
    
    public void setAddedModules(String[] addedModules) {
        this.addedModules = addedModules;
    }
    
    public String[] getDeletedModules() {
        return this.deletedModules;
    }
    
    public void setDeletedModules(String[] deletedModules) {
        this.deletedModules = deletedModules;
    }
}
