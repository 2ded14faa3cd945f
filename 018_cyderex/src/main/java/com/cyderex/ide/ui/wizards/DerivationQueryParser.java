package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;
import com.cyderex.ide.ui.expressioneditor.DefaultTokenExpInfo;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

/**
 * Turns derivation queries and conditions into parts and tokens for the expression editor, keeping
 * aliases, aggregate calls and quoted constants whole.
 */
public class DerivationQueryParser {
	
	private static final boolean ENABLE_BUG_FIX_532 = true;
	private static final boolean ENABLE_BUG_FIX_2303 = true;
	private static final boolean ENABLE_BUG_FIX_3358 = true;
	
	
	/**
	 * Matches an alias group such as "(as p)": "(as", a blank, then text up to the first closing
	 * parenthesis.
	 */
	private static final Pattern ALIAS_PATTERN = Pattern.compile("\\x28as[\\s][A-Za-z0-9\\s]+.*?\\x29");
	
	/**
	 * Stands in for blanks inside quoted constants while tokenizing; fixPlaceholders turns it back
	 * into a blank, including any such character already in the input.
	 */
	private static final char PLACEHOLDER_SPACE = '\u2341';
	
	private static final List<Pair<String, Pattern>> AGGREGATED_PATTERNS = new ArrayList<Pair<String,Pattern>>();
	/**
	 * Filled on first call with one pattern per non-empty aggregate value, matching "name(" up to
	 * a later ")". The value is used as regex text.
	 */
	private static List<Pair<String, Pattern>> getAggregatedPatterns() {
		if( AGGREGATED_PATTERNS.isEmpty() ) {
			
			String[] values = DerivationTreeManager.AGGREGATE_VALUES;
			for (int j = 0; j < values.length; j++) {
				String aggr = values[j];
				if ( !aggr.equals("") ) {
					AGGREGATED_PATTERNS.add(new Pair(aggr, Pattern.compile(aggr + "\\x28[A-Za-z0-9\\s]+.*?\\x29")));
				}			
			}
		}		
		return AGGREGATED_PATTERNS;
	}
	
	/**
	 * Returns five parts: [0] aggregate and [1] operand of the left side, [2] comparator, [3]
	 * aggregate and [4] operand of the right side. Parts not found stay empty.
	 */
	public static final String[] parseCondition(String condition) {
		String[] res = new String[] { "", "", "", "", ""};
		
		int indexComp = -1;
		String comparator  = "";
		List<String> temp = new ArrayList<String>(Arrays.asList(DerivationTreeManager.COMPARATOR_VALUES));
		// Longest first, so a shorter comparator that begins a longer one cannot match first.
		Collections.sort(temp, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// search first for the longer
				int l1 = o1.length();
				int l2 = o2.length();
				if ( l1 == l2 ) {
					return 0;
				}
				return (l1 < l2) ? 1 : -1;
			}
		});
		// A comparator is only found when a blank precedes it; empty values are skipped.
		for (int i = 0; indexComp < 0 && i < temp.size(); i++) {
			String t = temp.get(i);
			comparator  = " " + t;			
			int index = condition.indexOf(comparator);
			if ( index >= 0 && !t.equals("") ) {
				indexComp = index;
			}
		}		
		// When nothing matched, this holds the last value tried, which is the shortest.
		res[2] = comparator.trim();
		
		String first = condition.trim();
		String second = "";
		// A match at index 0 keeps the whole trimmed condition as the left side and leaves the
		// right side empty.
		if ( indexComp > 0 ) {
			first = condition.substring(0, indexComp).trim();
			second = condition.substring(indexComp + comparator.length()).trim();
		}
		
		String[] ss = splitAggregateOp(first);
		res[0] = ss[0];
		res[1] = ss[1];
		ss = splitAggregateOp(second);
		res[3] = ss[0];
		res[4] = ss[1];
		
		return res;
	}
	
	/**
	 * @return index=0: aggr operator, index=1: attr
	 */
	public static final String[] splitAggregateOp(String op) {
		// The first aggregate in AGGREGATE_VALUES order whose "name(" occurs in op is used.
		String[] res = new String[] { "", ""};
		
		int indexAggr = -1;
		String aggr = "";
		for (int i = 0; indexAggr < 0 && i < DerivationTreeManager.AGGREGATE_VALUES.length; i++) {
			String t = DerivationTreeManager.AGGREGATE_VALUES[i];
			aggr = t + "(";
			int index = op.indexOf(aggr);
			if ( index >= 0 && !t.equals("") ) {
				indexAggr = index;
			}
		}		
		if ( indexAggr < 0 ) {
			// no aggr. op
			res[1] = op;
		} else {
			res[0] = aggr.substring(0, aggr.length() - 1); // without "("
			// The cut counts from the start of op, so the call is expected to begin op and end
			// with its ")". Example: for an aggregate value N, "N(x)" gives {"N", "x"}.
			String s = op.substring(aggr.length());
			// remove "(" at beginning and ")" at end
			s = s.substring(0, s.length() -1 );
			res[1] = s;
		}			
		res[1] = removeAlias(res[1]);
		return res;
	}
	
	/**
	 * Deletes every alias group; e.g. "price(as p)" becomes "price".
	 */
	public static final String removeAlias(String input) {
		Matcher matcher = ALIAS_PATTERN.matcher(input);
		StringBuffer sb = new StringBuffer();
		while( matcher.find() ) {
			matcher.appendReplacement(sb, "");
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	// Collects the indices reserved by aliases and by aggregate operators;
	// aliases are masked first so they are not matched by the aggregate patterns
	public static final Set<Integer> getReservedIndeces(String input) {
		
		
		// Remove the indices for the alias from consideration
		Set<Integer>  set = new HashSet<Integer>();
		Matcher matcher = ALIAS_PATTERN.matcher(input);
		int start = 0;

		while(matcher.find()){	
			start = matcher.start();
			int end = matcher.end();
			for (int i=start; i < end; i++){
				set.add(i);
			}
			
		}
		
		// replace the alias ranges with Xs so they are not confused with legit indices
		matcher = ALIAS_PATTERN.matcher(input);
		
		StringBuffer sb = new StringBuffer();

		while( matcher.find() ) {
			start = matcher.start();
			int end = matcher.end();
			String temp = "";
			for(int i = start; i < end; ++i){
				temp += "X";	
			}
			// Each alias becomes as many X characters, so indices in the masked string still match
			// the original input.
			matcher.appendReplacement(sb, temp);
		}
		matcher.appendTail(sb);
		input = sb.toString();
		
		// restart and handle all of the other ones
		for (Pair<String, Pattern> pair : getAggregatedPatterns()) {
			String aggr = pair.first;
			Pattern pattern = pair.second;		
			matcher = pattern.matcher(input);
			start = 0;
			while( matcher.find() ) {		
				start = matcher.start();
				// Reserves the name and its "(", and the closing ")" below. Example: a 3-letter
				// name at index 5 reserves 5 to 8 plus the index of the ")".
				int end = start + aggr.length() + 1;
				for (int i = start; i < end; ++i) {
					set.add(i);
				}
				end = matcher.end() - 1;
				set.add(end);
			}
		}
		
		return set;
	}	
	
	/**
	 * 
	 * @param inputValue for ex.: TeamPars.Nome='Example'
	 * @param inputOps: list of pairs: first is the operator. For ex: " in "; second is the modified operator. For YEAR in second is IN.
	 * @param opLabels: list of the formatted operator
	 */
	public static List<ExpressionEditorDesktop.ITokenExpInfo> getExpressionList(String inputValue, Pair[] inputOps, String[] opLabels, String[] opValues) {
		List<ExpressionEditorDesktop.ITokenExpInfo> tokenList = new ArrayList<ExpressionEditorDesktop.ITokenExpInfo>();
		
		//	sort Pair from the shortest op to the longest one (pair.first)
		String[] ops = new String[inputOps.length];
		String[] newOps = new String[inputOps.length];
		List<Pair<String, String>> list = new ArrayList<Pair<String,String>>(Arrays.<Pair<String, String>>asList(inputOps));
		Collections.sort(list, new Comparator<Pair<String, String>>() {
			@Override
			public int compare(Pair<String, String> o1, Pair<String, String> o2) {
				int a = o1.first.length();
				int b = o2.first.length();
				return new Integer(a).compareTo(new Integer(b));
			}
		});
		int i = 0;
		for (Pair<String, String> pair : list) {
			ops[i] = pair.first;
			newOps[i] = pair.second;
			
			i++;
		}

		
		try {	
			// Any failure, such as a "(" left open or an extra ")", is logged rather than thrown.
			// Empty input gives a root without children, so the list holds one empty token.
			Node root = Node.parse(inputValue, opValues);
			List<String> ss = new ArrayList<String>(root.toList());
			// remove the outer "(" at beginning and ")" at end
			if ( ss.get(0).equals("(") ) {
				ss.remove(0);
			}
			if ( ss.get(ss.size() - 1).equals(")") ) {
				ss.remove(ss.size() - 1);
			}				

			for (String s : ss) {
				tokenList.add(new DefaultTokenExpInfo(s, opLabels, opValues));
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, e.getLocalizedMessage()
					+ " inputValue='" + inputValue + "' ", "com.cyderex.ide.ui");
		}
		return tokenList;
	}
	
	

	
	private static Pair<Integer, String> getIndexOf(String inputValue, String[] ops) {
		
		Set<String> chars = new HashSet<String>();
		chars.add(" ");
		for (String s : ops) {
			if ( s.length() == 1 ) {
				chars.add(s);
			}
		}
		
		Set<Integer> reservedIndeces = getReservedIndeces(inputValue);
		Pair<Integer, String> p = new Pair(inputValue.length(), "");
		for (int i = 0; i < ops.length; i++) {
			String op = ops[i];
			int startingSearch = 0;
			boolean done = false;
			while (!done) {
				int j = inputValue.indexOf(op, startingSearch);
				done = true;
				// if op has been found and it is before
				if ( (j >= 0) && (j < p.first) ) {
					if (ENABLE_BUG_FIX_2303) {
						
						// check that the chars before and after the op are valid
						// delimiters (blank usually), otherwise the op is part of a word
						if(j > 0) {
							char c0 = inputValue.charAt(j-1);
							if (!chars.contains(""+c0)) {
								break;// cancel this search and go to the next one
								}
						}
						
						// the char right after the op
						int j2 = j + op.length();
						if(j2 < p.first) {
							char c0 = inputValue.charAt(j2);
							if (!chars.contains(""+c0)) {
								break;// cancel this search and go to the next one
								}
							}
							
						}
			

					if (ENABLE_BUG_FIX_532) {
						startingSearch = j;
						while (true) {
							if (!reservedIndeces.contains(startingSearch)) {
								// save operand values:
								if (done) {
									p.first = j;
									p.second = op;
								}
								break;
							}
							// skip reserved indices and search again from there
							done = false;
							startingSearch++;
						}
					}
								        							
				} // end if
			}
		} // end for
		return p;
	}
	
	/**
	 * Parse tree: each parenthesised group is a child one level deeper than its parent, and every
	 * other token is a leaf at its parent's level.
	 */
	private static final class Node {
		private int level;
		private String val;
		private final List<Node> children;
		private Node parent;
		
		
		public static final Node parse(String inputValue, String[] opValues) throws Exception {
			String input = StringUtils.defaultIfEmpty(inputValue, "").trim();
			
			// Values like '1,123' must be treated as a single value,
			// otherwise the tokenizer splits them at the comma.
			// Need to:
			// - Get content between quotes
			// - if the content is made by two numbers separated by a comma, replace it with a placeholder
			String tokenToReplaceOld = "";
			String tokenToReplaceNew = "";
			if (ENABLE_BUG_FIX_3358) {
				int firstQuote = input.indexOf("'");
				// Only the first quoted constant is examined, and not when the quote opens the
				// input.
				if ((firstQuote > 0) && (firstQuote < (input.length() - 1))) {
					int secondQuote = input.indexOf("'", firstQuote + 1);
					if (secondQuote > firstQuote) {
						String prefix = input.substring(0, firstQuote + 1);
						String suffix = input.substring(secondQuote);
						
						String content = input.substring(firstQuote + 1, secondQuote);
						int commaIndex = content.indexOf(',');
						// Example: '1,123' becomes '###1###123###', one word since '#' is a word
						// character, and is put back below. Both sides must parse as int, so '1,
						// 2' or '1.5,2' keep their comma.
						if ((commaIndex > 0) && (commaIndex < (content.length() - 1))) {
							tokenToReplaceOld = content;
							
							String leftPart = content.substring(0, commaIndex);
							String rightPart = content.substring(commaIndex + 1);

							boolean test = false;
							try {
								Integer.parseInt(leftPart);
								Integer.parseInt(rightPart);
								test = true;
							} catch (Throwable e) {
								// nothing to do
							}

							if (test) {
								String replacement = "###" + leftPart + "###"
										+ rightPart + "###";
								tokenToReplaceNew = replacement;
								input = prefix + replacement + suffix;
							}
						}
					}
				}
			}
			tokenToReplaceOld = StringUtils.defaultString(tokenToReplaceOld);
			tokenToReplaceNew = StringUtils.defaultString(tokenToReplaceNew);
			
			Node currentNode = new Node();
			
			// The tokenizer treats all blanks as delimiters, so blanks inside quoted
			// constants are replaced with a placeholder to keep each constant a single word
			int index = 0;
			char[] newChars = new char[input.length()];
			
			// Convert the spaces within the quotes
			boolean constantState = false;
			// Observe the characters that make up the input one by one
			for (char c : input.toCharArray()) {
				// Quotes are expected to pair up; after an unmatched quote every later blank
				// becomes the placeholder.
				if (c == '\'') {
					// Invert the state each time find a ' - this assumes quotes are matched within a given expression
					constantState = !constantState; // opening or closing part of the constant
				}
				if (constantState && (c == ' ')) {
					c = PLACEHOLDER_SPACE;
				}
				newChars[index] = c;
				index++;
			}
			
			// Convert back to a string form
			input = new String(newChars);
			
			// '.' and '/' are ordinary, so Team.Name and 1.5 split at the dot and '/' starts no
			// comment. The quote is ordinary, so it arrives as its own token instead of swallowing
			// the constant. Characters above 255, like the placeholder, count as word characters.
			StreamTokenizer st = new StreamTokenizer(new StringReader(input));
			st.wordChars('#', '#');
			st.ordinaryChars('0', '9');
			st.wordChars('0', '9');
			st.ordinaryChar('/');
			st.ordinaryChar('.');
			st.ordinaryChar('\'');
			
			Stack<Node> stack = new Stack<Node>();
			while(st.nextToken() != StreamTokenizer.TT_EOF) {	
				String token = null;
				// A positive type is one ordinary character such as "(" or "=".
				if (st.ttype > 0) {
					token = Character.toString((char) st.ttype);
				} 
				else if (st.ttype == StreamTokenizer.TT_NUMBER) {
					// Digits are word characters, but "-" still starts a number when a digit or "."
					// follows it, and the number arrives as a double: -12 gives "-12", but -007
					// gives "-7", -10000000000 gives "-1.0E10" and -.5 gives "-0.5". "-" stays in
					// the numeric class because it also continues words, so a-b stays one token.
					token = StringUtils.removeEnd(Double.toString(st.nval), ".0");
				} else {
					token = StringUtils.trim(st.sval);
				}
				token = token.trim();
				
				// join "|" with the following character
				if (token.equals("|")) {
					// "|" takes the next character with it, so "||" stays one token.
					st.nextToken();
					token = token + Character.toString((char) st.ttype);
				}
				
				if (token.equals("(")) {
					stack.push(currentNode);
					currentNode = currentNode.createNewNode();					
				} else if (token.equals(")")) {
					currentNode = stack.pop();
				} else {
					
					
					// restore the original quoted value replaced above
					if (ENABLE_BUG_FIX_3358 && 
							StringUtils.isNotBlank(tokenToReplaceOld) && StringUtils.isNotBlank(tokenToReplaceNew)
							&& !ObjectUtils.equals(tokenToReplaceOld, tokenToReplaceNew)) {
						if (tokenToReplaceNew.equals(token)) {
							token = tokenToReplaceOld;
						}
					}
					
					currentNode.addString(token);					
				}   
			}
			
			// Every "(" must be closed; an extra ")" has already thrown from pop.
			Assert.isTrue(stack.isEmpty());
			// Order matters. Blanks are restored first, and comparators are merged before joining,
			// so a merged comparator is matched against opValues as one token.
			currentNode.fixPlaceholders();
			currentNode.fixComparatorValues();
			currentNode.fixTokenJoins(opValues);
			currentNode.fixAggregates(opValues);			
			return currentNode;
		}
		
		private Node() {
			this("", null, 0);
		}
		
		private Node(String val, Node parent, int level) {
			// A null value is stored as "null".
			this.val = val + "";
			this.level = level;
			this.parent = parent;
			this.children = new ArrayList<Node>();
		}
		
		private boolean isEmpty() {
			return children.isEmpty();
		}
		
		public List<Node> getChildren() {
			return Collections.unmodifiableList(children);
		}

		private Node createNewNode() {
			int newLevel = this.level + 1;
			Node node = new Node("", this, newLevel);
			addNode(node);
			return node;
		}
		
		private Node addString(String val) {
			Node node = new Node(val, this, level);
			addNode(node);
			return node;
		}
		
		private void addNode(Node node) {
			children.add(node);
		}
		
		/**
		 * Detaches this node from its parent and returns its value; a root is left in place.
		 */
		private String remove() {
			if ( parent != null ) {
				parent.children.remove(this);
				parent = null;
			}
			return val;
		}
		
		/**
		 * In every group, merges "!", "<" or ">" with a following "=" into one leaf; e.g. "<" "="
		 * becomes "<=".
		 */
		private void fixComparatorValues() {
			Node lastNode = null;
			for (Iterator<Node> i = children.iterator(); i.hasNext();) {
				Node n = i.next();
				if ( !n.isEmpty() ) {
					n.fixComparatorValues();
				}
				if ("=".equals(n.val) && lastNode != null
							&& ("!".equals(lastNode.val) || "<".equals(lastNode.val) || ">".equals(lastNode.val)) ) {
					String val = lastNode.val;
					lastNode.val = val + n.val;
					i.remove();
				} else {
					lastNode = n;
				}
			
			}
			
		}
		
	
		
		private void fixPlaceholders() {
			val = StringUtils.replaceChars(val, PLACEHOLDER_SPACE, ' ');
			for (Node n : children) {
				if ( n != null ) {
					n.fixPlaceholders();
				}
			}
		}
	
		/**
		 * Rebuilds text split by the tokenizer. An alias group is appended to the token before it,
		 * a one-child group becomes a call such as "f(x)", and adjacent leaves merge unless one is
		 * an operator.
		 */
		private void fixTokenJoins(String[] opValues) {
			for (int i = 0; i < children.size(); i++) {
				Node n = children.get(i);
				if ( !n.isEmpty() ) {
					// An alias group is expected to follow another child; as the first child,
					// get(i - 1) throws.
					if ( n.children.size() == 2 && n.children.get(0).val.equalsIgnoreCase("as") ) {
						// join the last one
						Node prevNode = children.get(i - 1);
						String val = prevNode.val;
						prevNode.val = val + "(" + n.children.get(0).val + " " + n.children.get(1).val + ")";
						n.remove();
						i--; // check again the same index after the removal
					} else {	
						n.fixTokenJoins(opValues);
						// Nested groups are collapsed first, then this group is tested for a
						// single child.
						if ( i > 0 && n.children.size() == 1 ) {
							// join the last one
							Node prevNode = children.get(i - 1);
							String val = prevNode.val;
							prevNode.val = val + "(" + n.children.get(0).val + ")";
							n.remove();
							i--; // check again the same index after the removal
						}
					}
				} else if ( i > 0 ) {
					// check again if the last one and this one is not a special VALUE (*, ',' and so on)
					Node prevNode = children.get(i - 1);
					if ( prevNode.isEmpty() ) {
						String v = n.val;
						String prevNodeVal = prevNode.val;
						// if the prevNode or this is a OPERATOR, no fix this
						boolean flag = false;
						for (int j = 0; !flag && j < opValues.length; j++) {
							String t = opValues[j].trim();
							flag = v.trim().equals(t) || prevNodeVal.endsWith(t);
						}
						if ( !flag ) {
							// if a word after a dot, no empty space
							boolean dotFlag = v.equals(".") || prevNodeVal.endsWith(".");
							// same for quotes of string constants
							boolean quoteFlag = v.equals("'") || prevNodeVal.endsWith("'");
							// Examples: "Team" "." "Name" gives "Team.Name", "'" "abc" "'" gives
							// "'abc'", and "a" "b" gives "a b".
							if ( dotFlag || quoteFlag ) {
								prevNodeVal += v;
							} else {
								prevNodeVal += " " + v;
							}
							prevNode.val = prevNodeVal;
							n.remove();
							i--; // check again the same index after the removal
						}
						
					}
				}
			}
		}

		/**
		 * An aggregate leaf absorbs the next sibling as flat text; e.g. N before the group (a + b)
		 * gives "N(a + b)" when "+" is in opValues. It must not be the last child.
		 */
		private void fixAggregates(String[] opValues) {
		    if ( parent != null && !StringUtils.isBlank(val) 
		    		&& ArrayUtils.contains(DerivationTreeManager.AGGREGATE_VALUES, val) ) {
		    	// aggragate
		        int i = parent.children.indexOf(this);
		        Node next = parent.children.get(i + 1);
		        String v2 = next.getAll(opValues);
		        next.remove();
		        val = val + v2;
		    } else {
		    	// check for others
		        for (int i = 0; i < children.size(); i++) {
		        	Node n = children.get(i);
		            n.fixAggregates(opValues);
		        }
		    }
		}
		
		/**
		 * Renders this subtree flat: groups in parentheses, with leaves found in opValues padded
		 * by blanks.
		 */
		private String getAll(String[] opValues) {
		    StringBuffer sb = new StringBuffer(val);
		    if ( !isEmpty() ) {
		        sb.append("(");
		    }
		    for (Node child : children) {
		    	String v2 = "";
		        if( child.isEmpty() ) {
		        	v2 = child.val;
		        	if ( ArrayUtils.contains(opValues, v2) ) {
		        		v2 = " " + v2 + " ";
		        	}		        	
		        } else {
		            v2 = child.getAll(opValues);
		        }
		        sb.append(v2);
		    }
		    if ( !isEmpty() ) {
		        sb.append(")");
		    }
		    
		    return sb.toString();
		}		
		
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			boolean isBlank = StringUtils.isBlank(val);
			if (!isEmpty()) {						
				// Debug layout: a group header indents 6 blanks per level minus 2, a leaf 6 per
				// level. A blank leaf prints nothing but still adds a line.
				String row = StringUtils.repeat(" ", (level + 1) * 6 - 2);

				sb.append(row + "[L" + level + "  size=" + children.size() + "]");
			} else if ( !isBlank ) {
				String row = StringUtils.repeat(" ", (level + 1) * 6);
				sb.append(row + val);
			}
			
			for (int i = 0; i < children.size(); i++) {
				Node child = children.get(i);
				sb.append("\n" + child.toString());
			}
			return sb.toString();
		}
		
		/**
		 * Groups are wrapped in "(" and ")"; blank leaves stay as empty tokens.
		 */
		public List<String> toList() {
			List<String> list = new ArrayList<String>();
			if ( !isEmpty() ) {
				list.add("(");
				for (Node child : children) {
					list.addAll(child.toList());
				}
				list.add(")");
				return list;
			} else {
				list.add(val);
				return list;
			}
		}
	}
}
