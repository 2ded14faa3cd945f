package com.cyderex.commons.mf.ui.search;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;

public class SearchHelper {


	public static void appendPattern(IMFElement element, StringBuilder patterns, boolean appendFinal) {
		Preconditions.checkNotNull(patterns);
		if(element == null) {
			return;
		}
	    String id = element.valueOf("@id");
	    if(Strings.isNullOrEmpty(id)) {
	    	return;
	    }
	    if(patterns.length() > 0) {
	    	patterns.append("|");
	    }
	    patterns.append(id);
	    if(appendFinal) {
			String finalId = element.getFinalId();
			if(!id.equals(finalId)) {
				patterns.append("|");
				patterns.append(finalId);
			}
	    }
	}

}
