/*
 * Gives a state-space graph its base look and marks notable states. style puts an HTML title with
 * a timestamp on the graph, creates the start node from the state space's start snapshot and draws
 * it as a coloured circle. It also makes plain nodes black points and sets the edge font. The node
 * visitor then styles each visited snapshot node as either hot or invalid.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.time.LocalDateTime;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.DateTimeUtils;
import torrotro.util.StringUtils;

public class BaseStyler implements Styler {
	private static final String BASE_EDGE_FONT = "Courier";
	private static final GvNode.Shape BASE_NODE_SHAPE = GvNode.Shape.point;
	private static final String BASE_NODE_COLOR = "#000000";

	private final BProgramStateSpace stateSpace;

	private static final GvNode.Shape START_NODE_SHAPE = GvNode.Shape.circle;
	private static final String START_NODE_COLOR = "#338866";
	private static final String START_NODE_LABEL = "start";

	private static final String INVALID_NODE_COLOR = "red";
	private static final GvNode.Shape INVALID_NODE_SHAPE = GvNode.Shape.hexagon;
	private static final int HOT_NODE_PERIPHERIES = 2;
	private static final String HOT_NODE_COLOR = "#FF5454";

	public BaseStyler(BProgramStateSpace stateSpace) {
		this.stateSpace = stateSpace;
	}

	@Override public void style(GvGraph graph) {
		graph.concentrate(true)
			.labelloc(GvGraph.LabelLoc.Top)
			.label(getGraphTitle(graph.getName()));

		// If a start node already exists, addStartNode returns it unchanged, and the styling below
		// is still applied to it.
		graph.addStartNode(stateSpace.idOf(stateSpace.getStartNode()));

		graph.getStartNode()
			.label(START_NODE_LABEL)
			.shape(START_NODE_SHAPE)
			.color(START_NODE_COLOR)
			.fontColor(START_NODE_COLOR);

		graph.getDefaultNode()
			.shape(BASE_NODE_SHAPE)
			.color(BASE_NODE_COLOR);

		graph.getDefaultEdge()
			.fontName(BASE_EDGE_FONT);
	}

	@Override public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
		return new StateSpaceNode.Visitor() {
			@Override public void visit(BpssNode node) {
				BProgramSyncSnapshot bpss = node.getBpss();

				// Hot is checked first, so a snapshot that is both hot and invalid gets only the
				// hot colour and the double outline.
				if (bpss.isHot()) {
					nodeAttributes.color(HOT_NODE_COLOR).peripheries(HOT_NODE_PERIPHERIES);
				} else if (!bpss.isStateValid()) {
					SafetyViolationTag tag = bpss.getViolationTag();
					// If there is no violation tag, the label reads "Invalid State". The message
					// is broken into lines of at most NODE_TEXT_MAX_WIDTH, escaped, and wrapped in
					// angle brackets to form an HTML label.
					String message = tag != null ? tag.getMessage() : "Invalid State";

					nodeAttributes.color(INVALID_NODE_COLOR)
						.fontColor(INVALID_NODE_COLOR)
						.shape(INVALID_NODE_SHAPE)
						.label("<" + StringUtils.htmlSanitize(StringUtils.hyphenate(message, Styler.NODE_TEXT_MAX_WIDTH, "\n"), true) + ">");
				}
			}

			@Override public void visit(BpssListNode node) {
				throw new UnsupportedOperationException("missing implementation exception");
			}
		};
	}

	private String getGraphTitle(String title) {
		// The outer angle brackets make this an HTML label, which GvGraph.dotStart writes
		// unquoted. The timestamp comes from now(), so each rendering gets a different title.
		return String.format("<<font point-size='24'>%s</font> <font point-size='15'><br/>%s</font>>",
			StringUtils.htmlSanitize(title, true), DateTimeUtils.format(LocalDateTime.now()));
	}
}
