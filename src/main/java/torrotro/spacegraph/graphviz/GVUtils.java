package torrotro.spacegraph.graphviz;

import java.util.regex.Pattern;

/**
 * Makes text safe for the places it takes in Graphviz DOT code.
 */
public class GVUtils {
	/**
	 * Matches DOT plain names and numerals, e.g. "a_1", "-3", ".5", "2."; anything else gets
	 * quoted.
	 */
	private static final Pattern PLAIN_ID = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*|-?(\\.[0-9]+|[0-9]+(\\.[0-9]*)?)");

	/**
	 * @return the trimmed id when it is a plain DOT name or number (so keywords like "node" pass), else a quoted string.
	 */
	public static String sanitizeId(String id) {
		String trimmed = id.trim();
		return PLAIN_ID.matcher(trimmed).matches() ? trimmed : "\"" + sanitizeString(trimmed) + "\"";
	}

	/** @return the text escaped to go between double quotes; newlines become DOT line breaks. */
	public static String sanitizeString(String text) {
		// Backslashes are escaped first; otherwise the backslashes added before quotes would be
		// doubled too.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	/** @return the HTML label with stray ampersands escaped and newlines as line breaks. */
	public static String sanitizeHtml(String html) {
		// Entities like "&amp;" or "&#38;" are kept; a lone "&" becomes "&amp;".
		return html.replaceAll("&(?!#?\\w+;)", "&amp;").replace("\n", "<br/>");
	}
}
