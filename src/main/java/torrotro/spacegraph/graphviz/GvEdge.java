/*
 * Builds a Graphviz edge statement from a source id to a destination id, with chainable setters
 * for edge-only attributes.
 */
package torrotro.spacegraph.graphviz;

public class GvEdge extends GvObject<GvEdge> {
	private final String src;
	private final String dst;

	public enum Style {
		Solid, Dashed, Dotted, Bold, Invis;
	}

	public GvEdge(String src, String dst) {
		this.src = src;
		this.dst = dst;
	}

	public GvEdge style(Style aStyle) {
		// The enum name is lower-cased, so Dashed becomes dashed.
		return add("style", aStyle.name().toLowerCase());
	}

	public GvEdge labelToolTip(String toolTip) {
		return add("labeltooltip", toolTip);
	}

	public GvEdge penwidth(double width) {
		return add("penwidth", Double.toString(width));
	}

	@Override protected String dotElementCode() {
		// Each end is quoted only when it is not a plain DOT id.
		return GVUtils.sanitizeId(src) + " -> " + GVUtils.sanitizeId(dst);
	}
}
