package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * A state-space node for a single b-program snapshot. Nodes are interned: equal snapshots
 * (a revisited state) give the same node.
 */
public class BpssNode implements StateSpaceNode {
	/**
	 * Static and never cleared, so every node made stays reachable as long as the class is loaded.
	 */
	private static final Map<BProgramSyncSnapshot, BpssNode> NODES = new HashMap<>();

	private final BProgramSyncSnapshot bpss;

	private BpssNode(BProgramSyncSnapshot bpss) {
		this.bpss = bpss;
	}

	public static BpssNode getNode(BProgramSyncSnapshot bpss) {
		// Equal snapshots map to the node first made for them, so a revisit gives the identical
		// object.
		return NODES.computeIfAbsent(bpss, BpssNode::new);
	}

	public BProgramSyncSnapshot getBpss() {
		return bpss;
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean equals(Object o) {
		// Compares snapshots, so equality does not rely on interning.
		return o instanceof BpssNode && bpss.equals(((BpssNode) o).bpss);
	}

	@Override
	public int hashCode() {
		return bpss.hashCode();
	}
}
