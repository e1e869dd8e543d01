/*
 * Builds a Graphviz node statement for one id, with chainable setters for shape, peripheries and
 * fill style.
 */
package torrotro.spacegraph.graphviz;

public class GvNode extends GvObject<GvNode> {
	private final String id;

	public enum Shape {
		point, circle, hexagon, house, invhouse, Mdiamond;
	}

	public enum Style {
		filled;
	}

	public GvNode(String id) {
		this.id = id;
	}

	public GvNode shape(Shape aShape) {
		// The enum name is written as is, so Mdiamond keeps its capital M.
		return add("shape", aShape.name());
	}

	public GvNode peripheries(int count) {
		return add("peripheries", Integer.toString(count));
	}

	public GvNode style(Style aStyle) {
		return add("style", aStyle.name());
	}

	@Override protected String dotElementCode() {
		return GVUtils.sanitizeId(id);
	}
}
