package torrotro.util;

/**
 * Helpers for naming files.
 */
public class FileUtils {

	/**
	 * @param name a name to use as a file or folder name.
	 * @param replaceSpaces whether white space is replaced too.
	 * @return the name, with each character that cannot stand in a file name replaced by {@code _}.
	 */
	public static String removeIllegalCharacters(String name, boolean replaceSpaces) {
		// Replaced one for one, so the name keeps its length.
		String legal = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
		return replaceSpaces ? legal.replaceAll("\\s", "_") : legal;
	}

	/**
	 * @param mimeType a MIME type, such as {@code image/png}.
	 * @return the file name suffix for that type, with its dot.
	 */
	public static String mimeTypeToSuffix(String mimeType) {
		// Parameters after ';' are dropped first, e.g. "text/plain; charset=UTF-8" gives ".txt".
		String type = mimeType.replaceAll(";.*", "").trim();
		switch (type) {
			case "text/plain": return ".txt";
			case "image/jpeg": return ".jpg";
			case "image/svg+xml": return ".svg";
			default:
				// The subtype up to its first non-alphanumeric character, e.g.
				// "application/vnd.ms-excel" gives ".vnd"; a type without '/' is used whole.
				return "." + type.substring(type.indexOf('/') + 1).replaceAll("[^A-Za-z0-9].*", "");
		}
	}
}
