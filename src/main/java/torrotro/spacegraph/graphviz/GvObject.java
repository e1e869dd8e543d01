package torrotro.spacegraph.graphviz;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A Graphviz element with its DOT attributes, kept in the order they were set.
 * @param <T> the concrete element type, returned by the setters for chaining.
 */
public abstract class GvObject<T extends GvObject<T>> {
	/**
	 * Setting a key again replaces its value but keeps its first position.
	 */
	protected final Map<String, String> atts = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public T add(String key, String value) {
		atts.put(key, value);
		// The cast holds only while each subclass names itself as T, as GvNode and GvEdge do.
		return (T) this;
	}

	public T label(String label) {
		return add("label", label);
	}

	public T color(String color) {
		return add("color", color);
	}

	public T fillColor(String color) {
		return add("fillcolor", color);
	}

	public T fontColor(String color) {
		return add("fontcolor", color);
	}

	public T fontName(String name) {
		return add("fontname", name);
	}

	public T fontSize(int size) {
		return add("fontsize", Integer.toString(size));
	}

	/** @return the DOT code that names this element (a node id, an edge, a keyword). */
	protected abstract String dotElementCode();

	/** @return this element as a DOT statement; labels starting with "&lt;" are HTML labels and stay unquoted. */
	public String toDot() {
		// Other values are trimmed and quoted, HTML labels neither; e.g. node "n" with color red
		// gives n [color="red"], and with no attributes n [].
		return atts.entrySet().stream()
			.map(e -> e.getKey() + "=" + (("label".equals(e.getKey()) && e.getValue().startsWith("<"))
				? GVUtils.sanitizeHtml(e.getValue())
				: "\"" + GVUtils.sanitizeString(e.getValue().trim()) + "\""))
			.collect(Collectors.joining(", ", dotElementCode() + " [", "]"));
	}
}
