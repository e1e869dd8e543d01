/*
 * Draws selected edges darker and thicker than the rest. style sets a title with the graph name,
 * the highlight source and a timestamp, and makes grey the default colour for every edge. The edge
 * visitor then gives edges in the highlight set black and pen width 2. Nodes are handled by the
 * NULL_NODE_VISITOR constant.
 */
package torrotro.spacegraph.stylers;

import java.time.LocalDateTime;
import java.util.HashSet;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.DateTimeUtils;
import torrotro.util.StringUtils;

public class HighlightStyler implements Styler {
	public final BProgramStateSpace stateSpace;
	/**
	 * The set is stored by reference, not copied. Membership checks depend on how StateSpaceEdge
	 * defines equals and hashCode.
	 */
	private final HashSet<StateSpaceEdge> highlightEdges;
	private final String source;

	private final String HIGHLIGHT_EDGES_COLOR = "#000000";
	private final String NON_HIGHLIGHT_EDGES_COLOR = "#A9A9A9";

	public HighlightStyler(BProgramStateSpace stateSpace, HashSet<StateSpaceEdge> highlightEdges, String source) {
		this.stateSpace = stateSpace;
		this.highlightEdges = highlightEdges;
		this.source = source;
	}

	@Override
	public void style(GvGraph stateSpaceAttributes) {
		// The title has three lines: the name in large text, "highlights:" with the source in
		// italics, and the timestamp, separated by a tiny spacer line.
		stateSpaceAttributes.label(getGraphTitle(stateSpaceAttributes.getName(), source));

		stateSpaceAttributes.getDefaultEdge()
				.color(NON_HIGHLIGHT_EDGES_COLOR);
	}

	@Override
	public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
		return NULL_NODE_VISITOR;
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> {
			if (highlightEdges.contains(bEventEdge)) {
				// Edges outside the set keep the grey default edge colour set in style.
				attributes.color(HIGHLIGHT_EDGES_COLOR).penwidth(2.00);
			}
		};
	}

	private String getGraphTitle(String title, String source) {
		return String.format("<<font point-size='24'>%s</font><br/>" +
						"<font point-size='17'><i>highlights: %s</i></font><br/><font point-size='5'>&nbsp;<br/>" +
						"</font><font point-size='15'>%s</font>>",
				StringUtils.htmlSanitize(title, true), StringUtils.htmlSanitize(source, true),
				DateTimeUtils.format(LocalDateTime.now()));
	}
}
