package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

final class RTFHeaderFooterFixer {

	/**
	 * Matches \clcbpat, the next non-letter and the text up to and including the next backslash.
	 * The replacement restores that backslash, so "\clcbpat3\cell" becomes "\cell".
	 */
	private static final Pattern BACKGROUND_COLOR_OF_THE_BACKGROUND_PATTERN = Pattern.compile("\\\\clcbpat[^A-Za-z][^\\\\]*\\\\");
	private static final String REPLACEMENT = Matcher.quoteReplacement("\\");
	
	private RTFHeaderFooterFixer() {
		super();
	}

	/**
	 * Keeps only the first header and the first footer block of the given RTF file, removing their cell background colors,
	 * and drops all the following ones
	 * 
	 * @param rtfFile
	 *            the RTF file to fix in place
	 * @throws Exception
	 *             if an exception occurs
	 */
	public static void fix(File rtfFile) throws Exception {
		File debugRtfFile = null;
		// The original is renamed to a backup, read from there and rewritten under its own name.
		// The backup is deleted in finally.
		File numberingRtfFile = new File(rtfFile + "_hf.bk");
		rtfFile.renameTo(numberingRtfFile);
		try {
			File inputRtfFile = numberingRtfFile;
			File outputRtfFile = rtfFile;

			// A null encoding means the platform default for both reading and writing.
			String encoding = null;
			
			String text = FileUtils.readFileToString(inputRtfFile, encoding);
			
			// All header blocks are handled before any footer block. The first block of each is
			// kept with its cell colors stripped, and every later block is removed whole.
			for(String tag : new String[]{"\\header", "\\footer"}){
				int startPos = 0;
				
				int maxLoop = 9000;
				
				while(true){
					if(debugRtfFile != null){
						FileUtils.writeStringToFile(debugRtfFile, text, encoding);
						System.out.println("Process from " + startPos);
					}
					// The search is case-insensitive and also hits longer control words starting
					// with the same letters.
					int found = StringUtils.indexOfIgnoreCase(text, tag, startPos);
					while(found >= 0 && found + tag.length() < text.length()
							&& Character.toLowerCase(text.charAt(found + tag.length())) == 'y')
						found = StringUtils.indexOfIgnoreCase(text, tag, found + tag.length());
					if(found < 0)
						break;
					
					if(debugRtfFile != null)
						System.out.println("Found " + tag + " in " + found + " reading from " + startPos);
					
					int endLength = text.length();
					int startingIndex = findStartingIndex(text, endLength, found);
					int endingIndex = findEndingIndex(text, endLength, startingIndex);
					
					if(debugRtfFile != null)
						System.out.println("Block " + startingIndex + " - " + endingIndex);
					
					String begin = text.substring(0, startingIndex);
					String end = text.substring(endingIndex + 1, endLength);

					String foundText = "";
					// startPos is still 0 only for the first occurrence. After that it is nonzero,
					// so later blocks are dropped.
					if(startPos == 0){	// if it is the first that I found I keep it
						foundText = text.substring(startingIndex, endingIndex + 1);
						foundText = BACKGROUND_COLOR_OF_THE_BACKGROUND_PATTERN.matcher(foundText).replaceAll(REPLACEMENT);
						
						startPos = startingIndex + foundText.length();
					}
					
					text = begin + foundText + end;
					// Each tag is allowed at most 9000 iterations before an IllegalStateException.
					Preconditions.checkState(maxLoop-- > 0, "Loop occurred");
				}
			}
			
			FileUtils.writeStringToFile(outputRtfFile, text, encoding);
		} catch (Exception e) {
			if(numberingRtfFile.exists()){
				rtfFile.delete();
				numberingRtfFile.renameTo(rtfFile);
			}
			throw e;
		} finally {
			numberingRtfFile.delete();
		}
	}
	
	/**
	 * Finds the index of the brace closing the group opened at the given index
	 * 
	 * @param text
	 * @param endLength
	 * @param startingIndex
	 * @return the index of the closing brace
	 */
	private static int findEndingIndex(String text, int endLength, int startingIndex) {
		// Counts braces from the opening brace and returns the brace that brings the count back to
		// zero. Unbalanced text throws.
		int openedCount = 0;
		for(int i = startingIndex; i < endLength; i++){
			char charAt = text.charAt(i);
			if(charAt == '{'){
				++openedCount;
			} else if(charAt == '}') {
				--openedCount;
			} else {
				continue;
			}
			Preconditions.checkState(openedCount >= 0);
			if(openedCount == 0){
				return i;
			}
		}
		throw new RuntimeException("Missing char }");
	}

	/**
	 * Finds the index of the nearest opening brace before the given index
	 * 
	 * @param text
	 * @param endLength
	 * @param found
	 * @return the index of the opening brace
	 */
	private static int findStartingIndex(String text, int endLength, int found) {
		// Walks back from just before the tag to the nearest '{'. For "{\header ...}", that is the
		// group's own brace.
		for(int i = found - 1; i >= 0; i--){
			char charAt = text.charAt(i);
			if(charAt == '{'){
				return i;
			}
		}
		throw new RuntimeException("Missing char {");
	}
}
