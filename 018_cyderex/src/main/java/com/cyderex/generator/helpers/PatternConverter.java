/*
 * Translates a Java date pattern made of SimpleDateFormat letters into strftime-style %
 * directives. convert splits the pattern into runs of one repeated pattern letter and stretches of
 * other text, then maps each run through TRANSLATION_RULES. Some converters there choose a
 * directive by run length, while text is copied unchanged. Letters in the symbol list with no rule
 * (G, W, k, K, S, z and Z) produce no output at all.
 */
package com.cyderex.generator.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class PatternConverter {
  /**
   * Only these characters start a symbol run; everything else, quote characters included, is
   * literal text.
   */
  private static final char[] JAVA_PATTERN_SYMBOLS = {
    'G', 'y', 'M', 'w', 'W', 'D', 'd', 'F', 'E', 'a', 'H', 'k', 'K', 'h', 'm', 's', 'S', 'z', 'Z', '%'
  };
  
  private static final Map<String, TokenConverter> TRANSLATION_RULES = 
      new HashMap<String, TokenConverter>();
  
  static {
    TokenConverter converter = new TokenConverter() {
      public String convert(Token token) {
	    // One or two y give a two-digit year (%y), and three or more give the full year (%Y).
	    return token.size <= 2? "%y" : "%Y";
	  }	  
	};
	TRANSLATION_RULES.put("y", converter);
	converter = new TokenConverter() {
      public String convert(Token token) {
	    // MM gives the month number (%m), MMM the abbreviated name (%b), and four or more the full
	    // name (%B).
	    return token.size <= 2? "%m" : token.size == 3? "%b" : "%B";
	  }	  
	};
	TRANSLATION_RULES.put("M", converter);
	TRANSLATION_RULES.put("w", new TokenConverter("%W"));
	TRANSLATION_RULES.put("D", new TokenConverter("%j"));
	converter = new TokenConverter() {
      public String convert(Token token) {
	    // A single d maps to %e, and any longer run to %d.
	    return token.size == 1? "%e" : "%d";
	  }	  
	};
	TRANSLATION_RULES.put("d", converter);
	TRANSLATION_RULES.put("F", new TokenConverter("%u"));
	converter = new TokenConverter() {
      public String convert(Token token) {
	    // Up to three E give the abbreviated weekday (%a); longer runs give the full name (%A).
	    return token.size <= 3? "%a" : "%A";
	  }	  
	};
	TRANSLATION_RULES.put("E", converter);
	TRANSLATION_RULES.put("a", new TokenConverter("%p"));
	converter = new TokenConverter() {
      public String convert(Token token) {
	    // A single H gives %k and HH gives %H; the h rule below makes the same choice between %l
	    // and %I.
	    return token.size == 1? "%k" : "%H";
	  }	  
	};
	TRANSLATION_RULES.put("H", converter);
	converter = new TokenConverter() {
      public String convert(Token token) {
	    return token.size == 1? "%l" : "%I";
	  }	  
	};
	TRANSLATION_RULES.put("h", converter);
	TRANSLATION_RULES.put("m", new TokenConverter("%M"));
	TRANSLATION_RULES.put("s", new TokenConverter("%S"));
	// A run of any length of '%' yields a single literal "%%".
	TRANSLATION_RULES.put("%", new TokenConverter("%%"));
  }
  
  private static class Token {
    public  String value = "";
    public boolean isSymbol = false;
    /**
     * For symbol tokens, the number of consecutive repeats of the letter, at least 1.
     */
    public int size = 0;
    
    public String toString() {
    	return isSymbol? "[" + value + "," + size +"]" : value;
    }
  }

  /**
   * The constructor that takes an argument fixes the result for any token; the anonymous
   * subclasses above override convert and leave result null.
   */
  private static class TokenConverter {
  	private String result;
  	
  	public TokenConverter() {
  		
  	}
  	
  	public TokenConverter(String result) {
  		this.result  = result;
  	}
  	
  	public String convert(Token token) {
  	  return result;	
  	}
  }


  /**
   * Example: "dd/MM/yyyy HH:mm" tokenizes to [d,2] / [M,2] / [y,4] space [H,2] : [m,2] and
   * converts to "%d/%m/%Y %H:%M".
   */
  public String convert(String javaPattern) {
    List<Token> tokens = new ArrayList<Token>();
    Token textToken = new Token();
    
    for (int i = 0; i < javaPattern.length(); i++) {
      char c = javaPattern.charAt(i);
      if (!ArrayUtils.contains(JAVA_PATTERN_SYMBOLS, c)) {
        textToken.value += c;
      } else {
        if (textToken.value.length() > 0) {
          tokens.add(textToken);
          textToken = new Token();
        }
        Token symbolToken = getSymbolToken(javaPattern, i);
        // Skips the rest of the run; the loop's own increment then moves past its last letter.
        i += symbolToken.size - 1;
        tokens.add(symbolToken);
      }
    }
    if (textToken.value.length() > 0) {
      tokens.add(textToken);
    }
    
    StringBuffer buf = new StringBuffer();
    for (Token token : tokens) {
      if (token.isSymbol) {
        TokenConverter converter = TRANSLATION_RULES.get(token.value);
        // Symbols without a rule are dropped instead of copied.
        if (converter != null) {
          buf.append(converter.convert(token));
        }
      } else {
        buf.append(token.value);
      }
    }
    
    return buf.toString();
  }
  
  /**
   * Counts how many times the character at pos repeats from pos onward, which is always at least
   * 1.
   */
  private Token getSymbolToken(String javaPattern, int pos) {
    char c = javaPattern.charAt(pos);
    int size = 0;
    for (int i = pos; i < javaPattern.length(); i++) {
      if (javaPattern.charAt(i) == c) {
        size++;
      } else {
        break;
      }
    }
    Token token = new Token();
    token.isSymbol = true;
    token.value = Character.toString(c);
    token.size = size;
    return token;
  }
}
