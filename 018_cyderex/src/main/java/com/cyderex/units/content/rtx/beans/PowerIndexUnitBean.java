/*
 * Keeps the state of an index unit (current index, sort settings, scroller and the checked and key
 * arrays) as entries stored under property names through the inherited put and get, with typed
 * getters and setters around them. The constructor seeds currentIndex with -1 and sortMask with an
 * empty HashMap before any setter runs. The String getters go through ObjectUtils.toString, so an
 * entry that was never set reads as an empty string rather than null.
 */
package com.cyderex.units.content.rtx.beans;

import com.cyderex.rtx.beans.ExtendedContentUnitBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class PowerIndexUnitBean extends ExtendedContentUnitBean {

	private static final long serialVersionUID = 1316385651046589153L;
	
	public PowerIndexUnitBean() 
	{
		// getCurrentIndex casts and unboxes this entry, so it is seeded here with -1 for a bean
		// whose index was never set.
		put("currentIndex", new Integer(-1)); 
		put("sortMask", new HashMap()); 
	}
	
	public int getCurrentIndex()        
	{ 
		return ((Integer) get("currentIndex")).intValue(); 
	} 
	public void setCurrentIndex(int currentIndex) 
	{ 
		put("currentIndex", new Integer(currentIndex)); 
	} 

	public String getSortCriteria()
	{
		// ObjectUtils.toString turns a null entry into "", so callers never get null from this
		// getter or the other two String getters.
		return ObjectUtils.toString(get("sortCriteria"));
	}
	
	public void setSortCriteria(String sortCriteria) 
	{ 
		put("sortCriteria", sortCriteria); 
	} 

	public String getSortAttribute()
	{
		return ObjectUtils.toString(get("sortAttribute"));
	}
	
	public void setSortAttribute(String sortAttribute) 
	{ 
		put("sortAttribute", sortAttribute); 
	} 
	
	public String getCurrentSorting()
	{
		return ObjectUtils.toString(get("currentSorting"));
	}
	
	public void setCurrentSorting(String currentSorting) 
	{ 
		put("currentSorting", currentSorting); 
	} 
	
	public Map getSortMask()
	{
		return (Map)get("sortMask");
	}
	
	public void setSortMask(Map sortMask) 
	{ 
		put("sortMask", sortMask); 
	} 

	public Object getScroller() {
		return get("scroller");
	}

	public void setScroller(Object scroller) {
		put("scroller", scroller);
	}

	public String[] getChecked() {
		return (String[])get("checked");
	}

	public void setChecked(String[] checked) {
		put("checked", checked);
	}

	public String[] getKey() {
		return (String[])get("key");
	}

	public void setKey(String[] key) {
		put("key", key);
	}
	
}
