package torrotro.spacegraph;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state space of a b-program: nodes connected by edges, from a start node.
 * Nodes get ids ("0", "1", ...) in the order they are first seen.
 */
public class BProgramStateSpace {
	/**
	 * Linked, so ids and getNodes follow first-sight order.
	 */
	private final Map<StateSpaceNode, String> ids = new LinkedHashMap<>();
	private final Map<StateSpaceNode, Set<StateSpaceEdge>> outEdges = new HashMap<>();
	private final Map<StateSpaceNode, Set<StateSpaceEdge>> inEdges = new HashMap<>();
	private StateSpaceNode startNode;

	public void setStartNode(StateSpaceNode node) {
		startNode = node;
		// Registers the start node, so it gets id "0" when no node was seen before.
		idOf(node);
	}

	public StateSpaceNode getStartNode() {
		return startNode;
	}

	/**
	 * Both ends get ids before the edge is stored, so getNodes includes every edge end; an equal
	 * edge added twice is kept once.
	 */
	public void addEdge(StateSpaceEdge edge) {
		idOf(edge.getSource());
		idOf(edge.getDest());
		outEdges.computeIfAbsent(edge.getSource(), n -> new LinkedHashSet<>()).add(edge);
		inEdges.computeIfAbsent(edge.getDest(), n -> new LinkedHashSet<>()).add(edge);
	}

	public String idOf(StateSpaceNode node) {
		// The id is the count of nodes already seen, e.g. the third new node gets "2"; a known
		// node keeps its id.
		return ids.computeIfAbsent(node, n -> Integer.toString(ids.size()));
	}

	/** @return all nodes, the start node included, in order of first sight. */
	public Set<StateSpaceNode> getNodes() {
		return ids.keySet();
	}

	public Set<StateSpaceEdge> getOutgoingEdges(StateSpaceNode node) {
		// A node without edges gives an empty, immutable set.
		return outEdges.getOrDefault(node, Set.of());
	}

	public Set<StateSpaceEdge> getInEdges(StateSpaceNode node) {
		return inEdges.getOrDefault(node, Set.of());
	}
}
