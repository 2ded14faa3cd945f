/*
 * Splits script documents into default and directive partitions, using a single rule that starts
 * at the "#" delimiter to produce DIRECTIVE partitions.
 */
package com.cyderex.commons.mf.ui.editors.script;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

public class ScriptPartitionScanner extends RuleBasedPartitionScanner {
	public static final String	DEFAULT				= IDocument.DEFAULT_CONTENT_TYPE;
	public static final String	DIRECTIVE			= "__script_directive";
	/**
	 * ScriptConfiguration reports this array as its configured content types, so any partition
	 * type added here also needs a damager, repairer and assist processor there.
	 */
	public static final String[]	PARTITION_TYPES		= new String[] { DEFAULT, DIRECTIVE };
	public static final String   DIRECTIVE_START_DEL = "#";

	public ScriptPartitionScanner() {
		List<IPredicateRule> ruleList = new ArrayList<IPredicateRule>();
		ruleList.add( new OnlyOnLineRule( DIRECTIVE_START_DEL, new Token( DIRECTIVE ) ) );
		IPredicateRule[] rules = ruleList.toArray( new IPredicateRule[ ruleList.size() ] );
		setPredicateRules( rules );
	}

}
