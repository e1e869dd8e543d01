/*
 * String helpers for blank checks, wrapping text to a width, printing maps, HTML escaping and
 * replacing non-word characters. hyphenate splits on newlines and wraps each line. A line is
 * broken at whitespace or a listed punctuation character found in the back half of the width, or
 * cut with a hyphen otherwise.
 */
package torrotro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StringUtils {

	public static boolean nonBlank(String s) {
		if ( s == null )
			return false;
		return !s.isBlank();
	}

	/**
	 * Breaks are not searched for closer than half the width to the line start.
	 */
	private static final float HYPHENATION_THRESHOLD = 0.5f;

	public static String hyphenate(String src, int width, String newLine) {
		return String.join(newLine, hyphenate(src,width));
	}
	
	public static List<String> hyphenate(String src, int width) {
		// Input no longer than width is returned whole, untrimmed, with any newlines kept.
		if ( src.length() <= width ) {
			return List.of(src);
		}
		List<String> initialList = List.of(src.split("\n"));

		return initialList.stream().flatMap(line -> hyphenateLine(line, width)).collect(Collectors.toList());
	}

	/**
	 * The character found at a break starts the next line. Whitespace is trimmed away, but
	 * punctuation is carried over.
	 */
	private static final Set<Character> HYPHENATABLES = Set.of('-', '=', '!', ',', '/', ')',
			']', '>', '*');

	private static Stream<String> hyphenateLine(String in, int width) {
		in = in.trim();
		if ( in.length() <= width )
		{
			return Stream.of(in);
		}
		
		List<String> lines = new ArrayList<>();
		
		char[] chars = in.toCharArray();
		
		int curLineStart = 0;
		// With width 10, the threshold is 5.
		int hyphenThreshold = (int) (width*HYPHENATION_THRESHOLD);
		
		while ( curLineStart < chars.length )
		{
			int breakPoint = curLineStart + width;
			// The remainder fits, so it becomes the last line. MAX_VALUE then ends the loop.
			if ( breakPoint >= chars.length )
			{
				lines.add(new String(chars, curLineStart, chars.length - curLineStart).trim());
				curLineStart = Integer.MAX_VALUE;
			}
			else
			{
				// Width 10, "abc defgh ijk": the search back from index 10 stops at the space at
				// 9, giving "abc defgh" and then "ijk".
				int hyphenPoint = curLineStart + hyphenThreshold;
				// Go back to the nearest whitespace, basically
				while ( ! Character.isWhitespace(chars[breakPoint]) && ! HYPHENATABLES.contains(chars[breakPoint]) ) 
				{
					if ( breakPoint <= hyphenPoint )
						break;
					breakPoint --;
				}
				// Landing exactly on the threshold point cuts with a hyphen, even if a space sits
				// there. Width 10, "hello world again" gives "hello wor-" then "ld again".
				if ( breakPoint == hyphenPoint ) {
					// width - 1 characters plus the hyphen make the line exactly width long before
					// trimming.
					breakPoint = curLineStart + width - 1;
					StringBuilder sb = new StringBuilder();
					sb.append(chars, curLineStart, breakPoint - curLineStart);
					sb.append('-');
					lines.add(sb.toString().trim());
				} else {
					lines.add(new String(chars, curLineStart, breakPoint - curLineStart).trim());
				}
				curLineStart = breakPoint;
			}
		}
		return lines.stream();
	}

	public static String mapToString(Map<?,?> map){
		// Entries follow the map's iteration order, and each value is wrapped in single quotes.
		return map.keySet().stream()
				.map(key->key + ": '" + map.get(key) + "'")
				.collect(Collectors.joining(", ", "{", "}"));
	}
	
	/**
	 * Sanitizes a string for HTML output by encoding special characters like &lt; and &gt;.
	 * Newlines become {@code <br/>} when {@code translateNewlines} is set.
	 * @param string
	 * @param translateNewlines
	 * @return
	 */
	public static String htmlSanitize(String string, boolean translateNewlines) {
	    // Escaping goes one character at a time, so the ampersands it inserts are never escaped
	    // again.
	    StringBuilder escapedTxt = new StringBuilder(string.length());
	    for(int i = 0; i < string.length(); i++) {
	        final char tmp = string.charAt(i);
	        switch(tmp) {
	        case '&':
	            escapedTxt.append("&amp;");
	            break;
	        case '\'':
	            escapedTxt.append("&#x27;");
	            break;
	        case '>':
	            escapedTxt.append("&gt;");
	            break;
	        case '<':
	            escapedTxt.append("&lt;");
	            break;
	        case '/':
	            escapedTxt.append("&#x2F;");
	            break;
	        case '"':
	            escapedTxt.append("&quot;");
	            break;
	        case '\n':
	        	escapedTxt.append(translateNewlines ? "<br/>" : "\n");
	        	break;
	        default:
	            escapedTxt.append(tmp);
	        }
	    }
	    return escapedTxt.toString();
	}
	
	/**
	 * Replaces every non-word character with an underscore, giving a version suitable for
	 * JS identifiers and file-names.
	 * @param string the string to clean
	 * @return
	 */
	public static String cleanString(String string) {
		StringBuilder escapedTxt = new StringBuilder();
	    for(int i = 0; i < string.length(); i++) {
	        final String tmp = "" + string.charAt(i);
	        // \w matches ASCII letters, digits and underscore, so "my-file 1.txt" becomes
	        // "my_file_1_txt".
	        if ( !tmp.matches("\\w") ) {
	        	escapedTxt.append("_");
	        } else {
	        	escapedTxt.append(tmp);
	        }
	    }
	    return escapedTxt.toString();
	}
	
	
}
