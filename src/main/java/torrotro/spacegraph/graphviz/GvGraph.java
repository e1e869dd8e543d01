package torrotro.spacegraph.graphviz;

import java.util.Map;

public class GvGraph extends GvObject<GvGraph> {
	private final GvNode defaultNode = new GvNode("node ");
	/**
	 * Overriding dotElementCode makes this edge use the DOT keyword "edge", which sets default
	 * attributes for every edge in the graph.
	 */
	private final GvEdge defaultEdge = new GvEdge("", "") {
		@Override protected String dotElementCode() {
			return "edge";
		}
	};
	private GvNode startNode;
	private final String name;

	public enum Style {
		Solid, Dashed, Dotted, Bold, Invis;
	}

	public enum LabelLoc {
		Top("t"), Center("c"), Bottom("b");
		public final String dotValue;

		LabelLoc(String aDotValue) {
			dotValue = aDotValue;
		}
	}

	public GvGraph(String aName) {
		name = aName;
	}

	public static GvGraph stateSpace(String title) {
		return new GvGraph(title);
	}

	/**
	 * Only the first call creates the node. Later calls return that same node and ignore their id.
	 */
	public GvNode addStartNode(String id) {
		if (startNode == null) {
			startNode = new GvNode(id).label("start");
		}
		return startNode;
	}

	public GvNode getDefaultNode() {
		return defaultNode;
	}

	public GvEdge getDefaultEdge() {
		return defaultEdge;
	}

	public GvGraph style(Style aStyle) {
		// The DOT value is the constant's name in lowercase; for example, Dashed becomes "dashed".
		return add("style", aStyle.name().toLowerCase());
	}

	public GvGraph concentrate(boolean concentrate) {
		return add("concentrate", Boolean.toString(concentrate));
	}

	public GvGraph labelloc(LabelLoc aLoc) {
		return add("labelloc", aLoc.dotValue);
	}

	@Override protected String dotElementCode() {
		return GVUtils.sanitizeString(name);
	}

	public String dotStart() {
		StringBuilder sb = new StringBuilder();
		sb.append("digraph ").append(GVUtils.sanitizeId(getName())).append("{\n");
		if (!atts.isEmpty()) {
			for (Map.Entry<String, String> e : atts.entrySet()) {
				sb.append(e.getKey()).append("=");
				// A label starting with "<" is an HTML-like label and is written without quotes.
				// Every other value is trimmed and put in double quotes, for example
				// concentrate="true";.
				if ("label".equals(e.getKey()) && e.getValue().startsWith("<")) {
					sb.append(GVUtils.sanitizeHtml(e.getValue())).append(";");
				} else {
					sb.append("\"").append(GVUtils.sanitizeString(e.getValue().trim())).append("\";");
				}
			}
		}
		sb.append("\n");
		sb.append(startNode.toDot()).append("\n");
		sb.append(defaultNode.toDot()).append("\n");
		sb.append(defaultEdge.toDot()).append("\n");
		return sb.toString();
	}

	public String dotEnd() {
		return "\n}";
	}

	public GvNode getStartNode() {
		return startNode;
	}

	public String getName() {
		return name;
	}
}
