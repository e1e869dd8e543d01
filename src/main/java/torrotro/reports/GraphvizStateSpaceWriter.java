/*
 * Writes the graph header, then one line for each node, then one line for each outgoing edge of
 * each node, then the footer. Every node comes before any edge, and each element is styled by all
 * stylers in list order, so a later styler can override an attribute set by an earlier one.
 */
package torrotro.reports;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.spacegraph.stylers.Styler;

/**
 * Writes a state space as Graphviz DOT code. The stylers, in list order, set the
 * attributes of the graph, of each node and of each edge.
 */
public class GraphvizStateSpaceWriter implements BProgramStateSpaceWriter {
	private final String name;
	private final List<Styler> stylers;

	public GraphvizStateSpaceWriter(String name, List<Styler> stylers) {
		this.name = name;
		this.stylers = stylers;
	}

	@Override
	public void write(BProgramStateSpace space, BufferedWriter out) throws IOException {
		GvGraph graph = GvGraph.stateSpace(name);
		stylers.forEach(s -> s.style(graph));
		out.write(graph.dotStart());

		for (StateSpaceNode node : space.getNodes()) {
			GvNode gvNode = new GvNode(space.idOf(node));
			// The node accepts the visitor each styler binds to this GvNode, which is how the
			// styler sets its attributes.
			stylers.forEach(s -> node.accept(s.visitorWith(gvNode)));
			out.write(gvNode.toDot());
			out.newLine();
		}

		for (StateSpaceNode node : space.getNodes()) {
			for (StateSpaceEdge edge : space.getOutgoingEdges(node)) {
				// Edges use the same idOf ids as the node lines, so each DOT edge joins two
				// declared nodes.
				GvEdge gvEdge = new GvEdge(space.idOf(edge.getSource()), space.idOf(edge.getDest()));
				stylers.forEach(s -> edge.accept(s.visitorWith(gvEdge)));
				out.write(gvEdge.toDot());
				out.newLine();
			}
		}

		out.write(graph.dotEnd());
		out.newLine();
	}
}
